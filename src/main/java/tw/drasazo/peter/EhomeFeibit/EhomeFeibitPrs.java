/*
 * Finds gateways on the local network by UDP broadcast and keeps one FeibitConnLink per serial
 * number found in a shared list. search_controller only posts a message; the work runs on this
 * object's own handler thread, which sends the broadcast, reads up to five replies, and parses an
 * "IP:" and an "SN:" field from each. Each serial not yet in the list gets a new link, and the
 * comma-separated serials are reported through sendR1. find_link, add_link and del_link
 * synchronize on this object, and Destroy shuts the links down before it stops the handler thread.
 */
package tw.drasazo.peter.EhomeFeibit;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;

import tw.drasazo.peter.Entry.EntryData;

public class EhomeFeibitPrs extends EntryData {
    // Gateway search: sent to BroadCastIP:UDP_SERVER_PORT from local port UDP_LOCAL_PORT (settings, so a run can point them at a peer on 127.0.0.1)
    public static int UDP_SERVER_PORT = 9090;
    public static int UDP_LOCAL_PORT = 9090;
    private static final String LOG_TAG = EhomeFeibitPrs.class.getSimpleName();
    public static String BroadCastIP = "255.255.255.255";

    /**
     * Holds one entry per gateway serial; its current size also serves as the sequence number for
     * the next link's thread name.
     */
    public LinkedList<FeibitConnLink> feibit_conn_items = new LinkedList<FeibitConnLink>();
    private HandlerThread handler_thread = null;
    private Handler main_handler = null;
    private EhomeFeibitPrs cur_prs;

    /**
     * Starts a dedicated handler thread, so the blocking socket work of a search never runs on the
     * caller's thread, then registers this object with EntryData.
     */
    public EhomeFeibitPrs(Looper looper) {
        handler_thread = new HandlerThread("feibit_thread");
        handler_thread.start();
        main_handler = new MsgHandler(handler_thread.getLooper());
        cur_prs = this;

        EntryData.register_prs(this);
        load_prs();
    }

    private void load_prs() {

    }

    /**
     * Compares serials ignoring case and returns the first link that matches, or null when none
     * does; it logs every serial it checks.
     */
    private synchronized FeibitConnLink find_link(String sn) {
        for (FeibitConnLink feibit_conn : feibit_conn_items) {
            Log.d(LOG_TAG, "feibit_conn:" + feibit_conn.server_obj.server_sn);
            if(sn.compareToIgnoreCase(feibit_conn.server_obj.server_sn) == 0) {
                return feibit_conn;
            }
        }
        return null;
    }

    synchronized void add_link(FeibitConnLink feibit_conn) {
        feibit_conn_items.add(feibit_conn);
    }

    synchronized void del_link(FeibitConnLink feibit_conn) {
        feibit_conn_items.remove(feibit_conn);
    }

    /**
     * Returns at once; the result arrives later as a code 3201 report sent from the handler
     * thread.
     */
    public void search_controller() {
        main_handler.sendEmptyMessage(LocalMsg.SEARCH_CONTROLLER.ordinal());
    }

    public FeibitServer get_feibit_controller(String sn) {
        FeibitConnLink feibit_conn = find_link(sn);
        return ((feibit_conn == null) || (feibit_conn == null)) ? null : feibit_conn.server_obj;
    }

    /**
     * Destroys the links first, then stops the thread with quitSafely, which still lets messages
     * that are already due finish.
     */
    public void Destroy() {
        Log.d(LOG_TAG, "Destroy");
        for (FeibitConnLink feibit_conn : feibit_conn_items) feibit_conn.Destroy();
        if(handler_thread!=null) handler_thread.quitSafely();
        handler_thread = null;
    }

    protected enum LocalMsg {
        SEARCH_CONTROLLER,
        MAX_VALUE;
    }

    /*
        Handles the local messages on the feibit handler thread.
         */
    class MsgHandler extends Handler {
        public MsgHandler(Looper looper) {
            super (looper);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int msg_what = msg.what;
            StringBuilder dev_list = new StringBuilder("");
            int dev_cnt = 0;

            if (msg_what < 0 && msg_what >= LocalMsg.MAX_VALUE.ordinal()) return;

            LocalMsg cur_msg = LocalMsg.values()[msg_what];
            switch (cur_msg) {
                case SEARCH_CONTROLLER:
                    byte[] Data = {0x47, 0x45, 0x54, 0x49, 0x50, 0x0d, 0x0a};
                    DatagramSocket socket = null;
                    try {
                        // Binding the fixed local port fails with a SocketException if the port is
                        // taken; that case is only logged and sends no report.
                        socket = new DatagramSocket(UDP_LOCAL_PORT);

                        InetAddress serverAddr = InetAddress.getByName(BroadCastIP);
                        DatagramPacket dp_tx = new DatagramPacket(Data, Data.length, serverAddr,
                                UDP_SERVER_PORT);

                        socket.setBroadcast(true);
                        socket.send(dp_tx);

                        // The reply wait starts one second after sending; replies that arrive in
                        // the meantime are held in the socket's buffer.
                        EntryData.delay(1000);

                        String tail = "\r\n";
                        byte[] buf = new byte[100];
                        int repeat = 5;
                        String info, ip, sn;
                        int sn_hi, sn_lo, idx, idx2;
                        // Up to five receives, each with a 1 s timeout; a timeout ends the whole
                        // search through the SocketTimeoutException handler, which still reports
                        // the serials found so far.
                        while (repeat != 0) {
                            repeat--;
                            DatagramPacket dp_rx = new DatagramPacket(buf, buf.length);
                            socket.setSoTimeout(1000);
                            socket.receive(dp_rx);
                            info = new String(dp_rx.getData(), 0, dp_rx.getLength());

                            idx = info.indexOf("IP:", 0);
                            idx2 = info.indexOf(tail, 0);
                            sn_hi = info.indexOf("SN:", 0);
                            sn_lo = info.indexOf(tail, sn_hi);
                            if (idx < 0 || sn_hi < 0) continue;
                            ip = info.substring(idx + 3, idx2);
                            sn = info.substring(sn_hi + 3, sn_lo);
                            Log.d(LOG_TAG, "IP:" + ip + "," + sn);
                            // Every parsed reply is added to the report, including serials that
                            // already have a link.
                            if (dev_cnt++ != 0) dev_list.append(",");
                            dev_list.append(sn);

                            // Serials are matched ignoring case, so a gateway that answers twice,
                            // or that is already linked from an earlier search, gets no second
                            // link.
                            boolean found = false;
                            for (FeibitConnLink feibit_conn : feibit_conn_items) {
                                if(sn.compareToIgnoreCase(feibit_conn.server_obj.server_sn) == 0) {
                                    found = true;
                                    Log.d(LOG_TAG, "duplicated!");
                                    break;
                                }
                            }
                            if(!found) {
                                // Turns the first eight serial characters into four bytes in
                                // reverse pair order: "0A1B2C3D" gives {0x3D, 0x2C, 0x1B, 0x0A}.
                                // This reads buf at the string index sn_hi, which equals the byte
                                // offset only for single-byte text.
                                byte[] sn_val = new byte[4];
                                sn_val[3] = BCDToByte(buf[sn_hi + 3], buf[sn_hi + 4]);
                                sn_val[2] = BCDToByte(buf[sn_hi + 5], buf[sn_hi + 6]);
                                sn_val[1] = BCDToByte(buf[sn_hi + 7], buf[sn_hi + 8]);
                                sn_val[0] = BCDToByte(buf[sn_hi + 9], buf[sn_hi + 10]);
                                FeibitConnLink feibit_conn = new FeibitConnLink(cur_prs, sn, sn_val, ip, feibit_conn_items.size());
                                add_link(feibit_conn);
                            }
                        }
                        // Reached only after five replies are read; a report is sent only if at
                        // least one of them parsed.
                        socket.close();
                        socket = null;
                        if (dev_cnt > 0) sendR1(3201, dev_list.toString());
                    } catch (SocketException e) {
                        if (socket != null) socket.close();
                        Log.d(LOG_TAG, "SocketException:" + e);
                    } catch (SocketTimeoutException e) {
                        if (socket != null) socket.close();

                        // A search that found nothing reports "0" instead of an empty list.
                        if (dev_cnt == 0) dev_list.append("0");
                        sendR1(3201, dev_list.toString());
                        Log.d(LOG_TAG, "Find Timeout:" + e + "," + dev_cnt);
                    } catch (IOException e) {
                        if (socket != null) socket.close();
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    // Converts two ASCII hex digits into one byte
    private byte BCDToByte(byte dh, byte dl) {
        if(dh >= 'a') dh -= ('a' - 'A');
        if(dl >= 'a') dl -= ('a' - 'A');

        int hi = (dh - 'A' + 10);
        if(dh < 'A') hi = (dh - '0');

        int lo = (dl - 'A' + 10);
        if(dl < 'A') lo = (dl - '0');

        return (byte)((hi << 4) |  lo);
    }
}
