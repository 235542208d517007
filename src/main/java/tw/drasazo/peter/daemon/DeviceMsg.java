/*
 * Encodes and decodes device messages as one comma-separated line:
 * DeviceMsg,destId,destSubid,srcId,srcSubid,type,cmd,s0. The field constructor fills the fields
 * and builds that line in pack. The string constructor splits a received line back into fields,
 * and sets valid only when the line has the tag and all eight parts. Type and command words map to
 * enum constants by exact, case-sensitive lookup.
 */
package tw.drasazo.peter.daemon;

import android.util.Log;

public class DeviceMsg {
    public String destId;

    public int destSubid;

    public String srcId;

    public int srcSubid;

    public MsgType type;

    public MsgCmd cmd;

    public String s0;

    /**
     * Only the parsing constructor sets this; a built message keeps false.
     */
    public boolean valid = false;

    /**
     * Set only by the field constructor; a parsed message leaves it null.
     */
    public String pack = null;

    static final String MSG_TAG = "DeviceMsg";

    public enum MsgType {
        InterComm("INTERCOMM"),
        Alarm("ALARM"),
        Deploy("DEPLOY"),
        Undefine("Undefined");

        public final String s;

        MsgType(String _s) {
            s = _s;
        }

        /**
         * Null, or text with no exact match, gives Undefine; for example "alarm" in lower case
         * gives Undefine.
         */
        public static MsgType get(String str) {
            if (str != null)
                for (MsgType d : MsgType.values()) {
                    if (str.compareTo(d.s) == 0) {
                        return d;
                    }
                }
            return MsgType.Undefine;
        }
    }

    public enum MsgCmd {
        Text("text"),
        OpenDoor("openDoor"),
        TalkTime("talkTime"),
        DoorState("doorState"),
        PTZ("ptzFunction"),
        Waiting("waiting"),
        Forward("forward"),
        Answer("answer"),
        LinkTick("linkTick"),
        Undefine("Undefined");

        public final String s;

        MsgCmd(String _s) {
            s = _s;
        }

        public static MsgCmd get(String str) {
            if (str != null)
                for (MsgCmd d : MsgCmd.values()) {
                    if (str.compareTo(d.s) == 0) {
                        return d;
                    }
                }
            return MsgCmd.Undefine;
        }
    }

    //pack format: DeviceMsg,destId,destSubid,srcId,srcSubid,type,cmd,s0
    public DeviceMsg(String destId, int destSubid, String srcId, int srcSubid, MsgType type, MsgCmd cmd, String s0) {
        // Null ids become "NotDef". Ids must not contain commas, or a parsed copy would shift its
        // fields. type and cmd must be non-null, because their text is read below.
        this.destId = (destId == null) ? "NotDef" : destId;
        this.destSubid = destSubid;
        this.srcId = (srcId == null) ? "NotDef" : srcId;
        this.srcSubid = srcSubid;
        this.type = type;
        this.cmd = cmd;
        this.s0 = s0;

        this.pack =
                "DeviceMsg" + "," +
                        this.destId + "," +
                        destSubid + "," +
                        this.srcId + "," +
                        srcSubid + "," +
                        type.s + "," +
                        cmd.s + "," +
                        s0;
    }

    //用Msg來初始化 valid = false 表示失敗
    public DeviceMsg(String msg) {
        // The limit of 8 keeps commas inside s0: "DeviceMsg,A,1,B,2,ALARM,text,hi,there" gives s0
        // "hi,there". Non-numeric subids make Integer.parseInt throw out of the constructor.
        String[] m = msg.split(",", 8);
        if (m.length >= 8 && m[0].compareTo(MSG_TAG) == 0) {
            destId = m[1];
            destSubid = Integer.parseInt(m[2]);
            srcId = m[3];
            srcSubid = Integer.parseInt(m[4]);
            type = MsgType.get(m[5]);
            cmd = MsgCmd.get(m[6]);
            s0 = m[7];
            valid = true;
            Log.d(MSG_TAG, "destId:" + destId +
                    ",destSubid:" + destSubid +
                    ",srcId:" + srcId +
                    ",srcSubid:" + srcSubid +
                    ",type:" + type +
                    ",cmd:" + cmd +
                    ",s0:" + s0);
        }
    }
}
