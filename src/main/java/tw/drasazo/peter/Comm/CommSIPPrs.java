/*
 * Owns the TCP connection to the local SIP engine and the pool of SIP line ids. A reader thread
 * keeps the socket open and posts each received command to the handler, where recv routes it to
 * the CommSIP that holds its line. sendCommand queues writes on the same handler, and the socket
 * stream is shared under this object's lock. make_call reserves one line per callee before
 * building the CommSIP, and frees them all on any failure. register runs again on each reconnect,
 * each network connect and each device-id load.
 */
package tw.drasazo.peter.Comm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Entry.EntryRunnable;
import tw.drasazo.peter.Var.CnfgBool;
import tw.drasazo.peter.Var.CommObj;
import tw.drasazo.peter.Var.IPTable;
import tw.drasazo.peter.Var.SIPCmd;
import tw.drasazo.peter.Var.SIPCmd.CmdTag;
import tw.drasazo.peter.Var.SIPCmd.SIPCmdOp;
import tw.drasazo.peter.Var.SIPMsg;
import tw.drasazo.peter.Var.SIPUa;
import tw.drasazo.peter.Var.SIPUrl;
import tw.drasazo.peter.daemon.DaemonTask;

/**
 * SIP process: drives the device's SIP engine, a program of this device reached on TCP
 * DaemonTask.SERVER_PORT_SIP_CMD. Both ways the text is SIPCmd's "tag=value" lines, and an empty
 * line ends each command: requests go out, the engine answers each one (op + 1000), and its
 * events (9001-9008) are routed to the CommSIP links by their SIP line (lid).
 */
public class CommSIPPrs extends EntryData {
    private static final String LOG_TAG = CommSIPPrs.class.getSimpleName();
    static final String ENGINE_IP = "127.0.0.1";
    /**
     * Size of the line-id pool: at most 10 lines can be in use at once, across all calls.
     */
    static final int SIP_LINE_NUM = 10;
    /**
     * LogoActivity sets it false at start.
     */
    public static boolean extSipService = true;

    Handler handler;
    CnfgBool cnfg_neib_call = new CnfgBool("/IndoorIntercom/Setting/NeighborCall", false);
    /**
     * true marks a line id in use; it is read and written only under this object's lock.
     */
    boolean sipLine[] = new boolean[SIP_LINE_NUM];
    Socket engine = null;
    OutputStream engineOut = null;
    /**
     * volatile, so a destroy on another thread ends the reader loop.
     */
    volatile boolean stop = false;

    public CommSIPPrs(Context context, Looper looper) {
        handler = new Handler(looper);
        // Sets the static that CommSIP uses to reach this object, so a later instance replaces an
        // earlier one.
        CommSIP.comm_sip_prs = this;
        register_prs(this);
        regCnfg(LOG_TAG, cnfg_neib_call, CommObj.ModelSimple.Indoor);
        // The engine learns our address and user again when they change.
        EntryRunnable reg = new EntryRunnable(getClass(), handler) {
            @Override
            public void run() {
                register();
            }
        };
        // The same runnable serves both triggers.
        ext_comm_prs.regTriggerNetConnect(reg);
        cnfg_prs.regTriggerLoadDevID(reg);
        // Blocking socket work runs on its own thread, off the handler's looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                link_engine();
            }
        }, LOG_TAG).start();
    }

    /**
     * Keeps the connection to the engine (retrying each second), registers on each connect and
     * hands each received command to the handler.
     */
    void link_engine() {
        while (!stop) {
            Socket s = null;
            try {
                s = new Socket(ENGINE_IP, DaemonTask.SERVER_PORT_SIP_CMD);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                // engine and engineOut are published under the lock that sendCommand and destroy
                // use.
                synchronized (this) {
                    engine = s;
                    engineOut = s.getOutputStream();
                }
                sysLog(LOG_TAG, "SIP engine connected");
                // Registration is queued after the stream is set, so its writes go to the new
                // connection.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        register();
                    }
                });
                StringBuilder b = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    // Non-empty lines accumulate, and an empty line ends the command: two tag
                    // lines and then a blank line make one SIPCmd. A blank line with nothing
                    // gathered still yields a SIPCmd of empty text.
                    if (line.length() > 0) {
                        b.append(line).append('\n');
                        continue;
                    }
                    final SIPCmd cmd = new SIPCmd(b.toString());
                    // A fresh builder for each command, because cmd is handed to the handler's
                    // thread.
                    b = new StringBuilder();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            recv(cmd);
                        }
                    });
                }
            } catch (IOException e) {
                Log.d(LOG_TAG, "SIP engine:" + e);
            }
            synchronized (this) {
                // With engineOut cleared, sendCommand skips its write, so commands sent while
                // disconnected are lost.
                engineOut = null;
            }
            try {
                if (s != null)
                    s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!stop)
                delay(1000);
        }
    }

    /**
     * Our address (the engine knows each client by it), user and user agent; with testSipServer
     * the engine also registers at the SIP proxy of the Debug settings.
     */
    void register() {
        SIPCmd cmd = new SIPCmd(SIPCmdOp.Parameter_Setting);
        cmd.append(CmdTag.LIP, local.ip);
        cmd.append(CmdTag.USR, local.user);
        cmd.append(CmdTag.UA, new SIPUa(true, true, false, true,
                (local.model_type == null) ? CommObj.ModelType.Unknown : local.model_type).ua);
        sendCommand(cmd);
        if (testSipServer) {
            cmd = new SIPCmd(SIPCmdOp.Register_to_SIP_Proxy);
            cmd.append(CmdTag.SIPD, SipDomain);
            cmd.append(CmdTag.USR, SipUsr);
            cmd.append(CmdTag.PX, SipPxIP);
            cmd.append(CmdTag.PXP, SipPort);
            sendCommand(cmd);
        }
    }

    /**
     * Written on the handler's thread, in the order of the calls.
     */
    public void sendCommand(final SIPCmd cmd) {
        // Logged at call time, while the write happens later on the handler.
        Log.d(LOG_TAG, "send:" + cmd.get_string());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The lock keeps a write from racing link_engine as it swaps or clears engineOut;
                // a failed write is only logged, and that command is lost.
                synchronized (CommSIPPrs.this) {
                    try {
                        if (engineOut != null)
                            engineOut.write((cmd.get_string() + "\n").getBytes("UTF-8"));
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "send err:" + e);
                    }
                }
            }
        });
    }

    /**
     * An engine event, routed to its link.
     */
    void recv(SIPCmd cmd) {
        // lid is read first because most events go to the CommSIP that owns that line; sip is null
        // when no link holds it, and the event is then dropped.
        int lid = cmd.get_int(CmdTag.LID);
        Log.d(LOG_TAG, "recv:" + cmd.get_string());
        CommSIP sip = find_sip(lid);
        switch (cmd.get_int(CmdTag.OP)) {
            case 9002: // Incoming_Call_Event
                // An incoming call builds its own CommSIP from the command instead of using lid's
                // link, and the neighbour-call setting is passed in.
                if (new CommSIP(cmd).incomingCall(cnfg_neib_call.v))
                    comm_link_prs.ClearCloseAllStreamingCnt();
                break;
            case 9003: // Media_Change_Event
                if (sip != null) {
                    sip.addMip(lid, cmd.get_str(CmdTag.MIP));
                    sip.media_chg(lid, cmd);
                }
                break;
            case 9004: // Call_State_Change_Event
                if (sip != null)
                    sip.callStateChg(lid, cmd);
                break;
            case 9005: // Receive_SIP_Message
                // Messages are matched by the sender's address, not by line: the ip of the FROM
                // URL is looked up among the links.
                CommLink link = comm_link_prs.searchDest(new SIPUrl(cmd.get_str(CmdTag.FROM)).ip);
                if (link != null)
                    ((CommSIP) link).sip_msg(cmd.get_str(CmdTag.MSG));
                break;
            case 9007: // Call_Transfer_State_Notice_Event
                if (sip != null)
                    sip.forward_r1_resp(cmd.get_int(CmdTag.STATE));
                break;
            case 9008: // Call_Modify_Request_Event
                if (sip != null)
                    sip.callModifyConfirm(lid, cmd);
                break;
        }
    }

    /**
     * Linear search under the list's own lock, where the first match wins; only sip_mode links are
     * cast.
     */
    CommSIP find_sip(int lid) {
        synchronized (comm_link_prs.commLinkedList) {
            for (CommLink link : comm_link_prs.commLinkedList) {
                if (link.sip_mode && ((CommSIP) link).chkSIPLineExist(lid))
                    return (CommSIP) link;
            }
            return null;
        }
    }

    /**
     * Calls every device of table at once, one SIP line each; the first to answer takes the call.
     * Gives the call's line, or -1.
     */
    public int make_call(boolean mon, IPTable[] table) {
        // Nothing is reserved when there is no callee or SIP calls are busy.
        if ((table == null) || (table.length == 0) || comm_link_prs.busyForSip())
            return -1;
        int lines[] = new int[table.length];
        for (int i = 0; i < lines.length; i++) {
            // With three callees and only two free ids, two ids are reserved, the third allocation
            // fails, and both are freed again before -1 is returned.
            lines[i] = alloc_sip_line();
            if (lines[i] < 0) {
                for (int j = 0; j < i; j++)
                    recycleSipLine(lines[j]);
                return -1;
            }
        }
        CommSIP sip = new CommSIP(mon, table, lines);
        int line = sip.addCommGroup();
        // Either failure undoes both the group entry and every reserved line.
        if ((line < 0) || !sip.sendSipInvite()) {
            comm_link_prs.recycleCommGroup(sip);
            for (int l : lines)
                recycleSipLine(l);
            return -1;
        }
        return line;
    }

    public int sip_message(IPTable dest, String type, String cmd, String v) {
        sendSipMsg(dest, new SIPMsg(type, cmd, v).str);
        // Always 0; send failures are not reported here.
        return 0;
    }

    public void sendSipMsg(IPTable t, String msg) {
        // A null destination sends nothing.
        if (t == null)
            return;
        SIPCmd cmd = new SIPCmd(SIPCmdOp.Send_SIP_Message);
        cmd.append(CmdTag.TO, new SIPUrl(t).to);
        cmd.append(CmdTag.MSG, msg);
        sendCommand(cmd);
    }

    /**
     * Relays the camera t to the peer of the call on this line (Management model).
     */
    public int sel_ipcam(int line, IPTable t) {
        CommLink link = comm_link_prs.get_comm_by_line(line);
        // Only a SIP call can relay a camera.
        if ((link == null) || !link.sip_mode)
            return -1;
        ((CommSIP) link).add_ipcam(t);
        return line;
    }

    /**
     * The lowest free id comes first: with ids 0 and 1 taken it returns 2, and it returns -1 when
     * all 10 are in use.
     */
    synchronized int alloc_sip_line() {
        for (int i = 0; i < sipLine.length; i++) {
            if (occupySipLine(i))
                return i;
        }
        return -1;
    }

    public synchronized boolean occupySipLine(int lid) {
        // Out-of-range or already taken ids are refused, so each id can be claimed only once until
        // it is recycled.
        if ((lid < 0) || (lid >= sipLine.length) || sipLine[lid])
            return false;
        sipLine[lid] = true;
        return true;
    }

    public synchronized void recycleSipLine(int lid) {
        // Freeing an out-of-range id, such as the -1 of a failed allocation, does nothing.
        if ((lid >= 0) && (lid < sipLine.length))
            sipLine[lid] = false;
    }

    public synchronized boolean isSipLineExist() {
        for (boolean used : sipLine) {
            if (used)
                return true;
        }
        return false;
    }

    public void destroy() {
        // stop is set before the socket closes, so the failing readLine ends link_engine instead
        // of reconnecting.
        stop = true;
        synchronized (this) {
            try {
                if (engine != null)
                    engine.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
