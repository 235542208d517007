/*
 * Static bridge between the back end and the screens. SetVDPContext creates a Handler on the main
 * looper that appends each incoming R1Data to vdp_queue, and gives that Handler to a new EntryPrs.
 * RecvVDPData then removes one queued entry per call and spreads it into the public static fields.
 * SetVDPContext must run before setIntentData, startWdt or Destroy, because all three use
 * entry_prs, which is null until then.
 */
package tw.drasazo.phv541_r1;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;

import tw.drasazo.peter.Entry.EntryPrs;
import tw.drasazo.peter.Entry.R1Data;
import tw.drasazo.peter.Var.IntentData;

/**
 * The screens' link to the back end: builds EntryPrs, and queues the R1 messages that R1Prs
 * hands to vdp_handler until RecvVDPData takes them one at a time.
 */
public class VDPMsg {
    /**
     * These four are overwritten by each successful RecvVDPData and keep their old values when the
     * queue is empty.
     */
    public static int vpd_id;
    public static int vdp_arg_num;
    public static String[] vpd_data;
    public static byte[] vdp_byte;

    static EntryPrs entry_prs = null;
    static Handler vdp_handler = null;
    static LinkedList<R1Data> vdp_queue = new LinkedList<R1Data>();

    public static void SetVDPContext(Context context) {
        // Runs on the main looper, where RecvVDPData is polled.
        vdp_handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                vdp_queue.add((R1Data) msg.obj);
            }
        };
        entry_prs = new EntryPrs(context, vdp_handler);
    }

    public static void setIntentData(Handler activity_hdl, IntentData[] data) {
        entry_prs.setIntentData(activity_hdl, data);
    }

    public static void startWdt() {
        entry_prs.makeWdtAutoClr();
    }

    public static void Destroy() {
        entry_prs.destroy();
    }

    /**
     * Takes the next R1 message: vpd_id is its command, vpd_data its arguments split at ",",
     * vdp_byte its raw bytes. Returns false when none is waiting.
     */
    public static boolean RecvVDPData() {
        R1Data r1 = vdp_queue.poll();
        if (r1 == null)
            return false;
        vpd_id = r1.cmd;
        // A null arg gives zero arguments, but an empty arg gives one empty string, so vdp_arg_num
        // is 1. An arg of "5,1" gives {"5", "1"} and vdp_arg_num 2.
        vpd_data = (r1.arg == null) ? new String[0] : r1.arg.split(",");
        vdp_arg_num = vpd_data.length;
        vdp_byte = r1.b1;
        return true;
    }
}
