/*
 * Holds a command code and its arguments. Each constructor stores its typed fields and builds two
 * comma-separated texts: pkt, with the prefix "1000" and the command zero-padded to four digits,
 * and arg, with only the arguments. Fields the chosen constructor does not set keep their
 * defaults.
 */
package tw.drasazo.peter.Entry;

import java.util.Locale;

import tw.drasazo.peter.Var.AccessCard;

public class R1Data {
    public int cmd = 0;
    public int d1;
    public int d2;
    public int d3;
    public String s1;
    public String s2;
    public byte [] b1 = null;
    /**
     * No constructor sets disp, so it stays true unless assigned later.
     */
    public boolean disp = true;
    public String pkt;
    public String arg;

    public R1Data(int vdp_cmd, int value){
        this.cmd = vdp_cmd;
        this.d1 = value;
        // For example, command 12 with value 5 gives pkt "1000,0012,5" and arg "5"; commands above
        // 9999 widen past four digits.
        this.pkt = String.format(Locale.US, "1000,%04d,%d", vdp_cmd, value);
        this.arg = String.format(Locale.US, "%d", value);
    }

    public R1Data(int vdp_cmd, int value1, int value2){
        this.cmd = vdp_cmd;
        this.d1 = value1;
        this.d2 = value2;
        this.pkt = String.format(Locale.US, "1000,%04d,%d,%d", vdp_cmd, value1, value2);
        this.arg = String.format(Locale.US, "%d,%d", value1, value2);
    }

    public R1Data(int vdp_cmd, int value1, int value2, int value3){
        this.cmd = vdp_cmd;
        this.d1 = value1;
        this.d2 = value2;
        this.d3 = value3;
        this.pkt = String.format(Locale.US, "1000,%04d,%d,%d,%d", vdp_cmd, value1, value2, value3);
        this.arg = String.format(Locale.US, "%d,%d,%d", value1, value2, value3);
    }

    public R1Data(int vdp_cmd, int value1, byte [] payload){
        this.cmd = vdp_cmd;
        this.b1 = payload;
        this.d1 = value1;
        // The text field comes from AccessCard's id_s derived from payload; the raw bytes are kept
        // in b1 as well.
        AccessCard accessCard = new AccessCard(payload);
        this.pkt = String.format(Locale.US, "1000,%04d,%d,%s", vdp_cmd, value1, accessCard.id_s);
        this.arg = String.format(Locale.US, "%d,%s", value1, accessCard.id_s);
    }

    public R1Data(int vdp_cmd, String text){
        this.cmd = vdp_cmd;
        this.s1 = text;
        // Text goes in verbatim, so commas inside it read as extra fields; a null text becomes
        // "null" in pkt while arg stays null.
        this.pkt = String.format(Locale.US, "1000,%04d,%s", vdp_cmd, text);
        this.arg = text;
    }

    public R1Data(int vdp_cmd, String text, int value){
        this.cmd = vdp_cmd;
        this.s1 = text;
        this.d1 = value;
        this.pkt = String.format(Locale.US, "1000,%04d,%s,%d", vdp_cmd, text, value);
        this.arg = String.format(Locale.US, "%s,%d", text, value);
    }

    public R1Data(int vdp_cmd, String text, int value1, int value2){
        this.cmd = vdp_cmd;
        this.s1 = text;
        this.d1 = value1;
        this.d2 = value2;
        this.pkt = String.format(Locale.US, "1000,%04d,%s,%d,%d", vdp_cmd, text, value1, value2);
        this.arg = String.format(Locale.US, "%s,%d,%d", text, value1, value2);
    }

    public R1Data(int vdp_cmd, String text1, String text2){
        this.cmd = vdp_cmd;
        this.s1 = text1;
        this.s2 = text2;
        this.pkt = String.format(Locale.US, "1000,%04d,%s,%s", vdp_cmd, text1, text2);
        this.arg = String.format(Locale.US, "%s,%s", text1, text2);
    }

    public R1Data(int vdp_cmd, byte [] payload){
        this.cmd = vdp_cmd;
        this.b1 = payload;
        // The payload bytes are not encoded into pkt; the argument is always the fixed "1".
        this.pkt = String.format(Locale.US, "1000,%04d,1", vdp_cmd);
        this.arg = "1";
    }
}
