/*
 * Manages one TCP connection to a discovered gateway and the device list held in its FeibitServer.
 * Connect, disconnect and send requests are posted to a per-link handler thread, which also runs a
 * TICK every 100 ms that polls device status and counts down the new-device timeout. The object is
 * itself a Thread, started on the first successful connect, that reads the socket and splits each
 * read into frames of a type byte, a length byte and a payload, updating devices and reporting
 * changes through R1Prs. The two threads share the tcp_* fields; the reader takes a snapshot of
 * tcp_dis and leaves teardown to the handler thread.
 */
package tw.drasazo.peter.EhomeFeibit;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import tw.drasazo.peter.Comm.ExtCommPrs;
import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Entry.R1Prs;

public class FeibitConnLink extends java.lang.Thread implements Runnable {
    private String LOG_TAG = FeibitConnLink.class.getSimpleName();

    /**
     * Counted in TICKs, so about 2 s after the last device record; it runs longer while SEND_DATA
     * pauses hold up the handler.
     */
    private static final int NEW_DEV_TIMEOUT = 20;
    // The gateway's TCP port (a setting, so a run can point it at a peer's port)
    public static int TCP_SERVER_PORT = 8001;

    private ExtCommPrs ext_comm_prs;
    private R1Prs r1_prs;

    private HandlerThread handler_thread = null;
    private Handler main_handler = null;

    Socket tcp_socket = null;
    OutputStream tcp_os = null;
    DataOutputStream tcp_dos = null;
    InputStream tcp_is = null;
    DataInputStream tcp_dis = null;

    private int out_of_link_timer = 0;

    private int new_dev_timeout = 0;
    private boolean chk_new_dev_timeout = false;

    public FeibitServer server_obj;

    /**
     * The link starts unconnected; only the TICK loop is started here, with its first tick 100 ms
     * later, and connect() must be called to open the socket.
     */
    public FeibitConnLink(EhomeFeibitPrs prs, String sn, byte[] sn_val, String ip, int seq_num) {
        load_prs();
        server_obj = new FeibitServer(this, sn, sn_val, ip);
        handler_thread = new HandlerThread(LOG_TAG + seq_num);
        handler_thread.start();
        main_handler = new MsgHandler(handler_thread.getLooper());

        main_handler.sendEmptyMessageDelayed(FeibitConnLink.LocalMsg.TICK.ordinal(), 100);
    }

    /**
     * Every public request goes through the handler, so socket setup, sends and teardown all
     * happen on one thread in the order they were posted.
     */
    private void send_local_msg(FeibitConnLink.LocalMsg cmd, Object obj) {
        Message cur_msg = Message.obtain(main_handler, cmd.ordinal());
        cur_msg.obj = obj;
        main_handler.sendMessage(cur_msg);
    }

    protected enum LocalMsg {
        CONNECT, DISCONNECT, SEND_DATA,
        READ_SERVER_DEV_LIST,
        TICK,
        MAX_VALUE;
    }

    public void connect() {
        send_local_msg(FeibitConnLink.LocalMsg.CONNECT, null);
    }

    public void disconnect() {
        send_local_msg(FeibitConnLink.LocalMsg.DISCONNECT, null);
    }

    public void send_feibit_cmd(byte[] data) {
        send_local_msg(FeibitConnLink.LocalMsg.SEND_DATA, data);
    }

    private void load_prs() {
        r1_prs = (R1Prs) EntryData.find_prs(LOG_TAG, R1Prs.class);
        ext_comm_prs = (ExtCommPrs) EntryData.find_prs(LOG_TAG, ExtCommPrs.class);
    }

    /**
     * Start thread to receive data from TCP socket
     */
    private void act_recv() {
        // A Thread can be started only once; the isAlive check skips the start on a reconnect,
        // because the reader loop is still running and will pick up the new tcp_dis.
        if (!this.isAlive()) {
            this.start();
        }
    }

    /**
     * Synchronized so that the reader's check in run, which compares its snapshot with tcp_dis,
     * sees either the old streams or null. It always sends a 3203 report with the serial, even
     * when no socket was open.
     */
    private synchronized void DisConnectTCP() {
        try {
            if (tcp_socket != null) {
                tcp_socket.shutdownInput();
                tcp_socket.shutdownOutput();
                tcp_os.close();
                tcp_os = null;
                tcp_dos.close();
                tcp_dos = null;
                tcp_is.close();
                tcp_is = null;
                tcp_dis.close();
                tcp_dis = null;
                tcp_socket.close();
                tcp_socket = null;
            }
        } catch (SocketException e) {
            Log.d(LOG_TAG, "SocketException:" + e);
        } catch (IOException e) {
            e.printStackTrace();
        }
        r1_prs.send_r1(3203, server_obj.server_sn);
    }

    /**
     * interrupt only stops the reader loop at its next check; a read that is blocked is released
     * by the socket close in DisConnectTCP. The 300 ms pause comes before the handler looper is
     * stopped.
     */
    public void Destroy() {
        Log.d(LOG_TAG, "Destroy:");
        if (this.isAlive()) this.interrupt();

        DisConnectTCP();

        EntryData.delay(300);

        handler_thread.getLooper().quitSafely();
        main_handler.removeCallbacks(this);
        main_handler = null;

        Log.d(LOG_TAG, "NET Thread:" + this.isAlive());
        Log.d(LOG_TAG, "NetHandlerThread:" + handler_thread.isAlive());
        handler_thread = null;
    }


    /**
     * For receiving data from the peer
     */
    @Override
    public void run() {
        int len, pass_len, rx_len_idx = 0;
        byte[] rx_buf = new byte[1024];
        while (!Thread.currentThread().isInterrupted()) {
            // The handler thread may take the link down at any time, so the stream is read once
            DataInputStream dis = tcp_dis;
            if (dis != null) { // Only works while the TCP link is connected
                len = -1;
                try {
                    len = dis.read(rx_buf, 0, rx_buf.length);
                    if (out_of_link_timer > 0) out_of_link_timer--;

                    rx_len_idx = 0;
                    // ParseRecvData returns the bytes it consumed. Frames are taken while more
                    // than one byte remains, and a truncated or invalid frame consumes the rest.
                    // For example, a 10-byte read [t,3,p,p,p,t,3,p,p,p] yields two 5-byte frames.
                    while (len > 1) {
                        pass_len = ParseRecvData(rx_buf, rx_len_idx, len);
                        len -= pass_len;
                        rx_len_idx += pass_len;
                    }
                } catch (SocketException e) {
                    Log.d(LOG_TAG, "Rx ConnectErrSocket:" + e);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Rx Connect Controller Err:" + e);
                    e.printStackTrace();
                }
                // The controller closed the link or it failed: the handler thread takes it down,
                // unless that is already done, and reading waits until it is
                if (len < 0) {
                    synchronized (this) {
                        // The check and the posted disconnect happen under the same lock as
                        // DisConnectTCP, so a link the handler has already torn down or replaced
                        // is not disconnected again.
                        if (dis == tcp_dis) disconnect();
                    }
                    while (dis == tcp_dis) EntryData.delay(200);
                }
            } else {
                EntryData.delay(200);
            }
        }
    }

    /**
     * Runs once per TICK. While armed it counts down, and at zero it disarms and sends one 3202
     * report with the serial. Each type 1 frame resets the count, so the report comes only after
     * 20 ticks without a device record.
     */
    private void chk_new_dev() {
        if (chk_new_dev_timeout) {
            new_dev_timeout--;

            if (new_dev_timeout == 0) {
                chk_new_dev_timeout = false;
                r1_prs.send_r1(3202, server_obj.server_sn);
            }
        }
    }

    /**
     * Arms the countdown that chk_new_dev runs on each TICK.
     */
    void start_chk_new_dev() {
        chk_new_dev_timeout = true;
        new_dev_timeout = NEW_DEV_TIMEOUT;
    }

    /**
     * A frame is buf[start] as the type, buf[start+1] as the payload length, then the payload, for
     * length+2 bytes in all. The length byte is signed, so a value above 127 is negative; that
     * case, and a frame longer than the bytes left, consumes the whole remainder.
     */
    private int ParseRecvData(byte[] buf, int start_idx, int len) {
        int pass_len = len;

        int cur_payload_len = buf[start_idx + 1];
        if (cur_payload_len < 0 || cur_payload_len + 2 > len) return len;
        boolean upd = false;
        FeibitDevice new_dev;

        switch (buf[start_idx + 0]) {
            case 1: // device
                if (buf[start_idx + 1] <= len) {
                    // For a type 1 record, the first device that claims the frame updates its info
                    // and sends a 3200 report if anything changed. When no device claims it,
                    // server_obj.add_dev creates a new device.
                    for (FeibitDevice dev : server_obj.device_items) {
                        if (!dev.is_my_data(buf, start_idx, cur_payload_len)) continue;
                        upd = true;
                        if (dev.update_dev_info(buf, start_idx, cur_payload_len)) {
                            r1_prs.send_r1(3200, dev.server_sn);
                        }
                        break;
                    }
                    if (!upd) {
                        new_dev = server_obj.add_dev(buf, start_idx, cur_payload_len);
                        Log.d(LOG_TAG, "NewDev, Addr:" + new_dev.short_addr + "," + new_dev.dev_id.toString() + "," + new_dev.profile);
                    }
                    new_dev_timeout = NEW_DEV_TIMEOUT;
                    pass_len = (cur_payload_len + 2);
                }
                break;
            default:
                // For any other type, only the first device that claims the frame is updated. It
                // sends a 3204 report on change and a 3200 report every time; frames no device
                // claims are consumed and ignored.
                for (FeibitDevice dev : server_obj.device_items) {
                    if (!dev.is_my_data(buf, start_idx, cur_payload_len)) continue;
                    if (dev.update_dev_data(buf, start_idx, cur_payload_len)) {
                        r1_prs.send_r1(3204, dev.server_sn, dev.short_addr, dev.end_point);
                        Log.d(LOG_TAG, "ParaChg, Addr:" + dev.short_addr + "," + dev.dev_id);
                    }
                    r1_prs.send_r1(3200, dev.server_sn, dev.short_addr);
                    break;
                }
                pass_len = (cur_payload_len + 2);
        }
        return pass_len;
    }

    private class MsgHandler extends Handler {
        public MsgHandler(Looper looper) {
            super (looper);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int msg_what = msg.what;

            if (msg_what < 0 && msg_what >= FeibitConnLink.LocalMsg.MAX_VALUE.ordinal()) return;

            FeibitConnLink.LocalMsg cur_msg = FeibitConnLink.LocalMsg.values()[msg_what];
            switch (cur_msg) {
                // Connects with a 3 s timeout; any failure runs DisConnectTCP, which also sends
                // the 3203 report.
                case CONNECT: // Client, connect to the Server
                    try {
                        tcp_socket = new Socket();
                        tcp_socket.connect(new InetSocketAddress(InetAddress.getByName(server_obj.server_ip), TCP_SERVER_PORT), 3000);

                        tcp_os = tcp_socket.getOutputStream();
                        tcp_dos = new DataOutputStream(tcp_os);

                        tcp_is = tcp_socket.getInputStream();
                        tcp_dis = new DataInputStream(tcp_is);

                        // The reader is started only after tcp_dis is set, so its first snapshot
                        // already finds the stream.
                        act_recv();

                        out_of_link_timer = 0;
                        Log.d(LOG_TAG, "Connect:" + server_obj.server_ip);
                    } catch (SocketException e) {
                        Log.d(LOG_TAG, "Tx ConnectErrSocket:" + e);
                        DisConnectTCP();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Tx ConnectErrIO:" + e);
                        DisConnectTCP();
                        e.printStackTrace();
                    }
                    break;
                case DISCONNECT:
                    DisConnectTCP();
                    break;
                // Sends are dropped while no link is up. tx_buf needs at least 8 bytes, because
                // the handler then pauses 2000 ms when byte 7 is 0x81 and 250 ms otherwise, which
                // also holds back queued sends and TICKs.
                case SEND_DATA:
                    if (tcp_dos != null) {
                        byte[] tx_buf = (byte[]) msg.obj;
                        try {
                            tcp_dos.write(tx_buf);
                            tcp_dos.flush();
                        } catch (SocketException e) {
                            Log.d(LOG_TAG, "Tx ConnectErrSocket:" + e);
                            DisConnectTCP();
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "Tx ConnectErrIO:" + e);
                            DisConnectTCP();
                            e.printStackTrace();
                        }
                        if(tx_buf[7] == (byte)-127) EntryData.delay(2000);
                        else EntryData.delay(250);
                    }
                    break;

                // Polls each device whose chk_query_cnt returns true, then runs the countdown and
                // schedules the next tick, so ticks continue until the looper is stopped.
                case TICK:
                    for (FeibitDevice dev : server_obj.device_items) {
                        if (dev.chk_query_cnt()) dev.get_dev_status();
                    }
                    chk_new_dev();
                    main_handler.sendEmptyMessageDelayed(FeibitConnLink.LocalMsg.TICK.ordinal(), 100);
                    break;
            }
        }
    }
}
