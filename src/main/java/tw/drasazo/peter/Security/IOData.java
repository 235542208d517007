/*
 * Carries one input or security event: a command kind plus whichever of zone, act, door status,
 * key id and status, or card bytes that kind needs. Each constructor fills only the fields for its
 * own case and leaves the rest at Java defaults, null or 0. Integer act codes are folded into the
 * two-state Act, where 0 means NORMAL and any other value means TRIG.
 */
package tw.drasazo.peter.Security;

import tw.drasazo.peter.Entry.EntryData;

public class IOData extends EntryData {
    private static final String LOG_TAG = IOData.class.getSimpleName();

    /**
     * Eight, the same count as the IN_1 to IN_8 entries of Zone.
     */
    public static final int INPUT_PIN_NUM = 8;
    public enum Zone {
        IN_1, IN_2, IN_3, IN_4, IN_5, IN_6, IN_7, IN_8, ARMIN, TAMPER, PANIC, MAX_VALUE
    }

    public enum Act {
        NORMAL, TRIG
    }

    public enum DoorStatus {
        CLOSE, OPEN
    }

    public enum AudOutput {
        Handset, Speaker
    }

    public enum TR {
        NONE, R3P6K, R2P2K
    }

    public enum InputNoNc {
        NO, NC
    }

    public enum IODataCmd {
        ZoneTrig, LowBat, ACFault, PTO, TAMPER, PANIC, PIR, PRESET, WLED, WBUZ, HOOK, KEY, MM_ACCESS_CARD, ZONE_ACTIVE
    }

    public Zone zone;
    public Act act;
    public IODataCmd cmd;
    public DoorStatus door_status;
    public int key_id;
    public int key_status;
    public byte[] card_data;
    public int card_id;

    /**
     * Sets zone IN_1 and act NORMAL, but cmd stays null.
     */
    public IOData() {
        this.zone = Zone.IN_1;
        this.act = Act.NORMAL;
    }

    public IOData(IODataCmd cmd) {
        this.cmd = cmd;
    }

    /**
     * act is derived from key_status, and the raw status is kept too. For example, key_status 0
     * gives NORMAL and 2 gives TRIG.
     */
    public IOData(IODataCmd cmd, int key_id, int key_status) {
        this.cmd = cmd;
        this.key_id = key_id;
        this.act = (key_status == 0) ? Act.NORMAL : Act.TRIG;
        this.key_status = key_status;
    }

    /**
     * The array is stored as given, not copied, so later changes by the caller show through here.
     */
    public IOData(IODataCmd cmd, byte[] card_data) {
        this.cmd = cmd;
        this.card_data = card_data;
    }

    public IOData(IODataCmd cmd, Act act) {
        this.cmd = cmd;
        this.act = act;
    }

    public IOData(IODataCmd cmd, int act) {
        this.cmd = cmd;
        this.act = (act == 0) ? Act.NORMAL : Act.TRIG;
    }

    public IOData(IODataCmd cmd, DoorStatus door_status) {
        this.cmd = cmd;
        this.door_status = door_status;
    }

    public IOData(Zone zone, Act act) {
        set_data(zone, act);
    }

    public void set_data(Zone zone, Act act) {
        this.zone = zone;
        this.act = act;
    }

    /**
     * Same folding as the int constructor: act 0 gives NORMAL, and any nonzero value, negatives
     * included, gives TRIG.
     */
    public void set_data(Zone zone, int act) {
        this.zone = zone;
        this.act = (act == 0) ? Act.NORMAL : Act.TRIG;
    }
}
