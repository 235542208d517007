/*
 * Every send_r1 overload funnels into send_r1(R1Data), which logs only when disp is set and then
 * queues the message. The caller never waits for the message to be handled, and messages sent from
 * one thread arrive in send order.
 */
package tw.drasazo.peter.Entry;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * R1 event channel: each send_r1 wraps its arguments in an R1Data and hands it to the handler
 * given by EntryPrs, as a Message whose what is the command and obj the R1Data.
 */
public class R1Prs extends EntryData {
    private static final String LOG_TAG = R1Prs.class.getSimpleName();
    Handler hdl;

    public R1Prs(Looper looper, Handler hdl) {
        this.hdl = hdl;
        register_prs(this);
    }

    public void send_r1(int vdp_cmd, int d1) {
        send_r1(new R1Data(vdp_cmd, d1));
    }

    public void send_r1(int vdp_cmd, int d1, int d2) {
        send_r1(new R1Data(vdp_cmd, d1, d2));
    }

    public void send_r1(int vdp_cmd, int d1, int d2, int d3) {
        send_r1(new R1Data(vdp_cmd, d1, d2, d3));
    }

    public void send_r1(int vdp_cmd, int d1, byte[] b1) {
        send_r1(new R1Data(vdp_cmd, d1, b1));
    }

    public void send_r1(int vdp_cmd, String s1) {
        send_r1(new R1Data(vdp_cmd, s1));
    }

    public void send_r1(int vdp_cmd, String s1, int d1) {
        send_r1(new R1Data(vdp_cmd, s1, d1));
    }

    public void send_r1(int vdp_cmd, String s1, int d1, int d2) {
        send_r1(new R1Data(vdp_cmd, s1, d1, d2));
    }

    public void send_r1(int vdp_cmd, String s1, String s2) {
        send_r1(new R1Data(vdp_cmd, s1, s2));
    }

    public void send_r1(int vdp_cmd, byte[] b1) {
        send_r1(new R1Data(vdp_cmd, b1));
    }

    public void send_r1(R1Data r1) {
        if (r1.disp)
            sysLog(LOG_TAG, "send:" + r1.pkt);
        // Message.obtain takes a pooled message bound to hdl, and sendMessage queues it behind
        // earlier ones.
        Message m = Message.obtain(hdl, r1.cmd);
        m.obj = r1;
        hdl.sendMessage(m);
    }
}
