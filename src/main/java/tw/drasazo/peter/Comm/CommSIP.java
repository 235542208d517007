/*
 * Runs one intercom call over SIP, either as an outgoing call that rings one or more destinations
 * at once or as a single incoming call, by building SIPCmd commands and handing them to the shared
 * comm_sip_prs. Each far end is held in a ConnData with its SIP line, its own and remote media
 * profiles and its RTP sessions; all of them share one audio and one video receive port from
 * portAllocate. Events flow back in through callStateChg (ring, connect, disconnect), media_chg
 * (remote profile changes that start or stop streams), callModifyConfirm and sip_msg. The expected
 * order is construction, then sendSipInvite or incomingCall with sendSipRing, then connect or
 * answer, which fixes curConn and drops the other lines, and finally talk_close, _sendDisconnect
 * and explosion, where stopConnect frees lines, sessions and ports.
 */
package tw.drasazo.peter.Comm;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;

import tw.drasazo.peter.Comm.CommLinkPrs.ResPortNum;
import tw.drasazo.peter.Comm.CommLinkPrs.ResSession;
import tw.drasazo.peter.Comm.CommLinkPrs.SessionType;
import tw.drasazo.peter.Entry.EntryData.OnOff;
import tw.drasazo.peter.Entry.SoundPrs;
import tw.drasazo.peter.Var.CommObj.ModelSimple;
import tw.drasazo.peter.Var.IPTable;
import tw.drasazo.peter.Var.SIPCmd;
import tw.drasazo.peter.Var.SIPCmd.CmdTag;
import tw.drasazo.peter.Var.SIPCmd.RespCode;
import tw.drasazo.peter.Var.SIPCmd.SIPCmdOp;
import tw.drasazo.peter.Var.SIPMedia;
import tw.drasazo.peter.Var.SIPMedia.MediaState;
import tw.drasazo.peter.Var.SIPMsg;
import tw.drasazo.peter.Var.SIPMsg.SIPMsgOp;
import tw.drasazo.peter.Var.SIPMsg.SIPMsgType;
import tw.drasazo.peter.Var.SIPUa;
import tw.drasazo.peter.Var.SIPUrl;
import tw.drasazo.peter.daemon.DaemonTask;

public class CommSIP extends CommLink {
    private static final String LOG_TAG = CommSIP.class.getSimpleName(); 

    /**
     * Static, so every CommSIP instance sends its commands and SIP messages through the same
     * object; it must be set before any send path runs.
     */
    static CommSIPPrs comm_sip_prs; //SIP Process管控

    /**
     * Passes the class straight to CommLink and fills nothing in; comm_mode, connData and url_self
     * are left unset.
     */
    CommSIP(Class<?> obj_class) {
        super(obj_class);
    }

    /**
     * Builds the single incoming connection from the tags of the received command: UA, line id,
     * caller URL and the caller's audio and video profiles. incomingValid starts true and is
     * cleared in incomingCall if the caller's device could not be resolved.
     */
    CommSIP(SIPCmd sip_cmd) {
        super(CommSIP.class);
        comm_mode = CommMode.INCOMING;
        ConnData d = new ConnData();
        d.ua = new SIPUa(sip_cmd.get_str(CmdTag.UA));
        d.sip_line = sip_cmd.get_int(CmdTag.LID);
        d.url_dest = new SIPUrl(sip_cmd.get_str(CmdTag.FROM));
        d.apf_both = new SIPMedia(sip_cmd.get_str(CmdTag.APF));
        d.vpf_both = new SIPMedia(sip_cmd.get_str(CmdTag.VPF));
        //Dest IP位址更正
        d.dest_ip = this.getDevice(d.url_dest.ip);
        // The caller address is resolved through getDevice on the IP taken from the FROM URL, so
        // dest_ip may be null for an unknown device, which incomingCall checks before anything
        // reads it.
        url_self = new SIPUrl(local);
        //
        connData = new ConnData[1];
        connData[0] = d;
        dest = d.dest_ip;
        incomingValid = true;
        if(peterDebugSipCall) sysLog(LOG_TAG, "Recv Create:" + d.dest_ip.id + "," + d.dest_ip.subid 
                + "," + d.dest_ip.ip 
                + ",incomingValid:" + incomingValid
                + ",vpf_both:" + d.vpf_both.valid
                + ",apf_both:" + d.apf_both.valid);
    }
    /**
     * Creates one ConnData per entry of sip_line and pairs it with dest_table at the same index,
     * so dest_table needs at least sip_line.length entries. Own profiles start on port 0 and get
     * real ports in sendSipInvite; remote profiles stay empty until media_chg. Monitoring receives
     * both media, an Indoor unit sends audio and only receives video, and every other model sends
     * both.
     */
    CommSIP(boolean mon, IPTable[] dest_table, int sip_line[]) {
        super(CommSIP.class);
        comm_mode = CommMode.INVITE;
        this.mon = mon;
        MediaChangeBusy = false;
        SIPMedia.MediaState a;
        SIPMedia.MediaState v;
        if (mon) {
            a = MediaState.RecvOnly;
            v = MediaState.RecvOnly;
        }
        else {
            if (local.model_simple == ModelSimple.Indoor) {
                a = MediaState.SendOnly;
                v = MediaState.RecvOnly;
            }
            else {
                a = MediaState.SendOnly;
                v = MediaState.SendOnly;
            }
        }
        url_self = new SIPUrl(local);
        connData = new ConnData[sip_line.length];
        for (int i = 0; i < connData.length; i++) {
            connData[i] = new ConnData();
            connData[i].dest_ip = dest_table[i];
            connData[i].sip_line = sip_line[i];
            connData[i].apf_both = new SIPMedia();
            connData[i].vpf_both = new SIPMedia();
            connData[i].apf_self = new SIPMedia(a, 0);
            connData[i].vpf_self = new SIPMedia(v, 0);
            connData[i].url_dest = new SIPUrl(dest_table[i], sip_line[i]);
            sysLog(LOG_TAG, "Send Create, model_type:" + connData[i].dest_ip.model_type
                    + ",id:" + connData[i].dest_ip.id + ",id:" + connData[i].dest_ip.subid
                    + ",id:" + connData[i].dest_ip.ip);
        }
        // Until a destination answers, dest is the first destination; actConnData later replaces
        // it with the one that picked up.
        dest = connData[0].dest_ip; //for talk_time
    }


    /**
     * 對方確認媒體變更後，回覆自身媒體設定
    */
    public void callModifyConfirm(int sip_line, SIPCmd sip_cmd) {
        // Ignored unless a call is connected on the same SIP line. Each own profile's receive side
        // follows whether the remote's new profile sends that medium, and the result is echoed
        // back as Call_Modify_Confirm.
        if ((curConn == null) || (curConn.sip_line != sip_line)) {
        }
        else {
            set_stage(CommStage.CallModifyConfirm);
            Log.d(LOG_TAG, ""+SIPCmdOp.Call_Modify_Confirm);
            SIPMedia a = new SIPMedia(sip_cmd.get_str(CmdTag.APF));
            SIPMedia v = new SIPMedia(sip_cmd.get_str(CmdTag.VPF));
            curConn.apf_self.modifyRecv(a.state.isSend());
            curConn.vpf_self.modifyRecv(v.state.isSend());

            SIPCmd sip_cmd1 = new SIPCmd(SIPCmdOp.Call_Modify_Confirm);
            sip_cmd1.append(CmdTag.LID, curConn.sip_line);
            sip_cmd1.append(CmdTag.MIP, local.ip);
            sip_cmd1.append(CmdTag.APF, curConn.apf_self.profile);
            sip_cmd1.append(CmdTag.VPF, curConn.vpf_self.profile);
            comm_sip_prs.sendCommand(sip_cmd1);
        }
    }


    /**
     * Volume passed to playMusic for the ring-back tone in callStateChg.
     */
    private final float RING_BACK_VOL = 0.1f;
    //===============================================================
    //
    //===============================================================
    LinkedList<MipRecd> listMipRecd = new LinkedList<MipRecd>();
    /**
     * Set once by the first connect state in callStateChg; repeated connect reports are ignored,
     * and sip_msg only forwards InterComm messages after it is set.
     */
    boolean isAnswer = false;
    /**
     * Set to 1 when the peer sends a pCallModify message; patch_mic_mute checks for a value above
     * 0 to decide whether hold and resume use mic-mute messages instead of a Call_Modify exchange.
     */
    int pCallModify = 0; //patch for call modify
    boolean mon = false; //for monitor
    /**
     * Count of sessions still open for this call: set to connData.length in portAllocate and
     * lowered in stopConnect, where reaching 0 lets the shared ports close.
     */
    int sessionNum = 0; 
    /**
     * Cleared in incomingCall when the caller device is unknown, which makes the call get rejected
     * with BusyHere.
     */
    boolean incomingValid = false; //false:有誤,不要接收
    /**
     * Created at most once, in media_chg for incoming calls on Management or SystemDoor models; a
     * non-null value blocks a second one.
     */
    AutoCallModify manaAutoCallModify = null; //由Indoor confirm modify
    /**
     * Created for SystemDoor incoming calls, either in incomingCall when the caller has no early
     * media or in media_chg when it does; a non-null value blocks a second one.
     */
    AutoAnswer sysAutoAnswer = null; //ignore ring, and direct take
    /**
     * Null until a connection is answered (actConnData); hold, resume, modifySend, callModify,
     * media_stop and callModifyConfirm do nothing while it is null.
     */
    ConnData curConn = null;
    /**
     * Also used as the lock for the connection bookkeeping methods and the Tx/Rx getters.
     */
    ConnData connData[] = null;
    /**
     * Held by media_stop and media_chg, so a stop with its 400 ms pause and a restart with its
     * 1000 ms pause cannot overlap.
     */
    Object mutexMedia = new Object();
    SIPCmdOp cur_cmd;
    /**
     * Last usable media IP reported by the peer in media_chg; GetMsgIpt prefers it over dest when
     * sending SIP messages.
     */
    String curMip = null;
    /**
     * Own SIP URL built from the local device; its from value is the FROM of every Call_Making.
     */
    SIPUrl url_self;

    enum CommMode {
        INVITE, INCOMING,
    }
    /**
     * INVITE for calls made by this device, INCOMING for calls it received; several methods return
     * early when the mode does not match.
     */
    CommMode comm_mode;
    boolean streaming_act = false;

    ////////////////////////////////////////////////////////////////////
    //下列變數配合CallModifyConfirm之行為
    public boolean MediaChangeBusy = false;
    ////////////////////////////////////////////////////////////////////

    ResSession sessVideo[];
    /**
     * One audio session per ConnData, taken by index in sendSipInvite and sendSipRing, alongside
     * sessVideo.
     */
    ResSession sessAudio[];
    /**
     * One receive port per medium, shared by every ConnData of the call and closed only once
     * sessionNum reaches 0.
     */
    ResPortNum portAudio;
    ResPortNum portVideo;
    MediaState prev_a, prev_v;


    /**
     * STOP means the call is on hold; media_chg stops every stream while it is STOP.
     */
    enum HoldStatus {STOP, NORMAL}
    HoldStatus holdStatus = HoldStatus.NORMAL;
    /**
     * Set by hold and resume so that the next media_chg clears it instead of creating an
     * AutoCallModify, which would send SendRecv for both media right after the change.
     */
    private boolean execHoldOrResume = false;
    /**
     * 變更自身送出之Video,Audio狀態
    */
    public void modifySend(OnOff vid, OnOff aud) {
        // Ignore keeps the current own state, On maps to SendRecv, and any other value to
        // RecvOnly. For example, modifySend(On, Ignore) with audio at SendOnly calls
        // callModify(SendRecv, SendOnly); video is passed first.
        if (curConn == null) {
        }
        else {
            MediaState v;
            if (vid == OnOff.Ignore) {
                v = curConn.vpf_self.state;
            }
            else if (vid == OnOff.On) {
                v = MediaState.SendRecv;
            }
            else {
                v = MediaState.RecvOnly;
            }

            MediaState a;
            if (aud == OnOff.Ignore) {
                a = curConn.apf_self.state;
            }
            else if (aud == OnOff.On) {
                a = MediaState.SendRecv;
            }
            else {
                a = MediaState.RecvOnly;
            }
            callModify(v, a);
        }
    }

    /**
     * 送出媒體變更要求
    */
    void callModify(SIPMedia.MediaState vid, SIPMedia.MediaState aud) {
        // A null argument leaves that medium's own profile unchanged. MediaChangeBusy stays true
        // after sending until media_chg applies the remote answer.
        if (curConn == null) {
        }
        else {
            set_stage(CommStage.CallModify);
            Log.d(LOG_TAG, ""+SIPCmdOp.Call_Modify);
            if(vid != null) {
                curConn.vpf_self.mediaChange(vid);
            }
            if(aud != null) {
                curConn.apf_self.mediaChange(aud);
            }
            SIPCmd sip_cmd = new SIPCmd(SIPCmdOp.Call_Modify);
            sip_cmd.append(CmdTag.LID, curConn.sip_line);
            sip_cmd.append(CmdTag.MIP, local.ip);
            sip_cmd.append(CmdTag.APF, curConn.apf_self.profile);
            sip_cmd.append(CmdTag.VPF, curConn.vpf_self.profile);
            comm_sip_prs.sendCommand(sip_cmd);
            MediaChangeBusy = true;
        }
    }

    /**
     * 按下Hold鍵之動作訊息
     */
    public void hold() {
        // Locks on comm_link_prs, so hold and resume on all lines run one at a time. The wait loop
        // below keeps that lock while it polls every 500 ms with no upper bound until neither the
        // remote IP camera nor the hold and resume timer is busy. Any exception is swallowed.
        synchronized(comm_link_prs) {
        Log.d("HOLD_RESUME",  "ExecHold. Line:" + line_id);
            if (curConn == null) {
                Log.e("HOLD", "curConn == null");
            }
            else {
                try {
                        //===================================
                        //等待前一次動作結束
                        //===================================
                        while(true) {
                            if(comm_link_prs.remoteIpcamBusy()){
                                Log.w("HOLD",  "ignore. remoteIpcamBusy. Line:" + line_id);
                                delay(500);
                            }
                            else if(comm_link_prs.HoldResumeBusy()){
                                Log.w("HOLD",  "ignore. HoldResumeBusy. Line:" + line_id);
                                delay(500);
                            }
                            else
                                break;
                        }

                    // Only the NORMAL to STOP transition acts; a second hold just logs.
                    if (holdStatus == HoldStatus.NORMAL) {
                        holdStatus = HoldStatus.STOP;
                        execHoldOrResume = true;
                        // When the peer supports mic mute, this path stops the local receive ports
                        // and send sessions itself and reports 3120 and 3121 after 2 s, because it
                        // sends no Call_Modify whose answer would reach media_chg.
                        if(patch_mic_mute(1)) {
                            Log.d("HOLD_RESUME",  "Exec [Hold,patch]:" + curConn.dest_ip
                                + ",Line:" + curConn.sip_line);
                            portAudio.rxStop();
                            portVideo.rxStop();
                            curConn.audio.txStop();
                            curConn.video.txStop();
                            comm_link_prs.HoldResumeTmr(2000);
                            delay(2000);
                            Log.d(LOG_TAG,  "MediaChangeHold!");
                            resp_r1(3120, line_id);
                            resp_r1(3121, line_id); //for Remote Ipcam
                        }
                        else {
                            // Without mic-mute support, hold is a Call_Modify with both media
                            // Inactive; the hold report comes later from media_chg, which also
                            // resets the 4000 ms timer.
                            comm_link_prs.HoldResumeTmr(4000);
                            Log.d("HOLD_RESUME",  "Exec [Hold,normal]:" + curConn.dest_ip
                                + ",Line:" + curConn.sip_line);
                            callModify(MediaState.Inactive, MediaState.Inactive);
                        }
                    }
                    else {
                        Log.d("HOLD_RESUME",  "Already [Hold] Now:" + curConn.dest_ip
                            + ",Line:" + curConn.sip_line);
                    }
                }
                catch(Exception e){}
            }
        }
    }

    /**
     * 按下Resume鍵之動作訊息
     */
    public void resume() {
        // Mirrors hold, with the same lock, the same unbounded 500 ms polling and the same
        // swallowed exceptions.
        synchronized(comm_link_prs) { //開始HoldResume動作
        Log.d("HOLD_RESUME",  "ExecResume. Line:" + line_id);
            if (curConn == null) {
                Log.e("RESUME", "curConn == null. Line:" + line_id);
            }
            else {
                try {
                        //=====================================
                        //等待前一次動作結束
                        //=====================================
                        while(true) {
                            if(comm_link_prs.remoteIpcamBusy()){
                                Log.w("HOLD",  "ignore. remoteIpcamBusy. Line:" + line_id);
                                delay(500);
                            }
                            else if(comm_link_prs.HoldResumeBusy()){
                                Log.w("HOLD",  "ignore. HoldResumeBusy. Line:" + line_id);
                                delay(500);
                            }
                            else
                                break;
                        }

                    // Acts only on the STOP to NORMAL transition.
                    if (holdStatus == HoldStatus.STOP) {
                        holdStatus = HoldStatus.NORMAL;
                        execHoldOrResume = true;
                        if(patch_mic_mute(0)) {
                            Log.d("HOLD_RESUME", "[Resume,patch]:" + curConn.dest_ip
                                + ",Line:" + curConn.sip_line);
                            portAudio.rxStart();
                            portVideo.rxStart();
                            curConn.audio.txStart();
                            // Management models restart audio but never restart video sending
                            // here, matching media_chg.
                            if (local.model_simple != ModelSimple.Management)
                                curConn.video.txStart();
                            comm_link_prs.HoldResumeTmr(2000);
                            delay(2000);
                            Log.d(LOG_TAG,  "MediaChangeResume!");
                            resp_r1(3120, line_id);
                            resp_r1(3122, line_id); //for Remote Ipcam
                        }
                        else {
                            comm_link_prs.HoldResumeTmr(4000);
                            Log.d("HOLD_RESUME", "[Resume,normal]:" + curConn.dest_ip
                                + ",Line:" + curConn.sip_line);
                            callModify(MediaState.SendRecv, MediaState.SendRecv);
                        }
                    }
                    else {
                        Log.d("HOLD_RESUME", "Already [STOP] Now:" + curConn.dest_ip
                            + ",Line:" + curConn.sip_line);
                    }
                }
                catch(Exception e){}
            }
        }
    }

    /**
     * IP of the current forward target; a probe thread whose IP no longer matches leaves the
     * shared result untouched.
     */
    String TransferDestIp = ""; //將移交的對象
    /**
     * Set by the probe when it finishes; forward polls it with a 2 s limit.
     */
    volatile boolean CheckDestFinish = false;

    /**
     * Result 1 reports 3108 and any other value reports 3109 for TransferDestIp; forward passes 2
     * when the target could not be reached.
     */
    void forward_r1_resp(int sip_result) {
        if (sip_result == 1) {
            sendR1(3108, TransferDestIp);
        }
        else {
            sendR1(3109, TransferDestIp);
        }
    }
    /**
     * 將來電移交給指定的裝置
     * @param model_type
     * @param id
     * @param subid
     */
    public boolean forward(ModelSimple model_type, String id, int subid) {
        // Fails with false and no R1 report when the device cannot be found in the table.
        sysLog(ExtCommPrs.LogLevel.Error, LOG_TAG, "Forward:" + 
            model_type.toString() + "," + id);
        IPTable t = getDevice(model_type, id, subid);
        if (t == null) {
            sysLog(LOG_TAG, "forward error" + model_type.toString() + "," + id);
            return false;
        }
        return forward(t);
    }
    /**
     * Result of the last reachability probe; stays "error" if the probe fails or has not finished.
     */
    volatile String syncCheckDest = new String();
    /**
     * 將來電移交給指定的裝置
     * @param t
     */
    public boolean forward(IPTable t) {
        // Reset before the probe starts so an earlier forward's success cannot be read as this
        // one's.
        syncCheckDest = "error";
        CheckDestFinish = false;
        TransferDestIp = t.ip;
        // Reachability is tested by opening and immediately closing a TCP connection to the device
        // listen port with a 1000 ms connect timeout.
        new CommRun(t.ip){
            public void run() {
                String ip = (String)obj;
                String result = "error";
                Socket tcp_socket = null;
            try {
                tcp_socket = new Socket();
                tcp_socket.connect(new InetSocketAddress(
                    InetAddress.getByName(ip), DaemonTask.TCP_DEVICE_LISTEN_PORT),
                    1000);
                tcp_socket.close();
                Log.d(LOG_TAG, "Device Connect:" + ip);
                result = "success";
            }
            catch (SocketException e) {
                Log.d(LOG_TAG, "Tx ConnectErrSocket:" + e);
                try{tcp_socket.close();}
                catch(IOException e1){e1.printStackTrace();}
            }
            catch (IOException e) {
                Log.e(LOG_TAG, "Tx ConnectErrIO:" + e);
                try{tcp_socket.close();}
                catch(IOException e1){e1.printStackTrace();}
            }
            // a late probe of an earlier forward leaves this one's result alone
            if (!ip.equals(TransferDestIp)) return;
            syncCheckDest = result;
            CheckDestFinish = true;
            Log.d(LOG_TAG, "syncCheckDest notify");
            }
        };
        Log.d(LOG_TAG, "syncCheckDest wait");
        // 20 rounds of 100 ms give the probe about 2 s; on timeout the result is still "error" and
        // the forward fails with 3109.
        int cnt = 5*4; //最多等待 20 * 100ms
        while(CheckDestFinish == false) {
            try{
                Thread.sleep(100);
            }
            catch(InterruptedException e){
                e.printStackTrace();
            }
            if ((--cnt) <= 0) break;
        }
        if (syncCheckDest.compareTo("error") == 0) {
            Log.d(LOG_TAG, "Dest device not exist:" + t.ip + ",cnt:" + cnt);
            forward_r1_resp(2);
            return false;
        }
        Log.d(LOG_TAG, "Dest device exist:" + t.ip + ",cnt:" + cnt);

        SIPUrl dest = new SIPUrl(t);
        // On an answered call the media is stopped, Call_Transfer carries the target URL, and
        // after 2 s the call is closed here.
        if (curConn != null) {
            media_stop();
            SIPCmd sip_cmd = new SIPCmd(SIPCmdOp.Call_Transfer);
            sip_cmd.append(CmdTag.LID, curConn.sip_line);
            sip_cmd.append(CmdTag.RTO, dest.to);
            comm_sip_prs.sendCommand(sip_cmd);
            Log.d(LOG_TAG, "transfer waiting: 2sec");
            try{Thread.sleep(2000);}catch(InterruptedException e){e.printStackTrace();}
            talk_close();
            return true;
        }
        else if (comm_mode == CommMode.INCOMING) {
            // An incoming call not yet answered is redirected by rejecting it with
            // MovedTemporarily and the target in MTO.
            ConnData conn = connData[0];
            callReject(conn.sip_line, RespCode.MovedTemporarily, dest);
            return true;
        }
        // An outgoing call that no one answered cannot be forwarded.
        return false;
    }
    /**
     * 將來電移交給指定的裝置
     * @param model_type
     * @param id
     */
    public boolean forward(ModelSimple model_type, String id) {
        // Forwards to sub id 1.
        return forward(model_type, id, 1);
    }

    /**
     * 停止Streaming
    */
    void media_stop() {
        // Receive ports stop first, then after 400 ms the send sessions of the current connection;
        // each is skipped if not allocated.
        if (curConn == null) {
        }
        else {
            Log.d(LOG_TAG, "media_stop. Line:" + line_id);
            synchronized(mutexMedia) {
            if(portAudio != null) {
                portAudio.rxStop();
            }
            if(portVideo != null) {
                portVideo.rxStop();
            }
            delay(400);
            if (curConn.audio != null) {
                curConn.audio.txStop();
            }
            if (curConn.video != null) {
                curConn.video.txStop();
            }
            }
        }
    }

    /**
     * 修改Streaming Source
    */
    int media_chg(int line, SIPCmd sip_cmd) {
        ConnData conn = findConnData(line);
        if (conn != null) {
            String mip = sip_cmd.get_str(CmdTag.MIP);
            Log.i("media_chg", "Get MIP:" + mip + ", Line:" + line_id);
            if(mip != null) {
                if(mip.compareTo("0.0.0.0") != 0) {
                    Log.i("media_chg", "Update Valid MIP:" + mip); 
                    curMip = conn.mip = sip_cmd.get_str(CmdTag.MIP);
                }
                else {
                    Log.i("media_chg", "Invalid MIP:" + mip); 
                }
            }
            else {
                Log.i("media_chg", "MIP is gone"); 
                talk_close();
                return -1; //ignore it
            }

            //==================================
            //變更狀態:對方Video,Audio狀態
            //==================================
            boolean changeOk = true;
            // Both profiles must parse; because of the short circuit, video is not applied when
            // audio fails.
            changeOk = changeOk && conn.apf_both.mediaChange(sip_cmd.get_str(CmdTag.APF));
            changeOk = changeOk && conn.vpf_both.mediaChange(sip_cmd.get_str(CmdTag.VPF));

            if (changeOk) {
                int update = 0;
                // setPort results are OR-ed, so a non-zero update means either destination address
                // or port changed.
                update |= conn.audio.setPort(conn.mip, conn.apf_both.remote_port);
                update |= conn.video.setPort(conn.mip, conn.vpf_both.remote_port);
                synchronized(mutexMedia) {
                // A changed destination or a UA marked stopFirst forces a stop and a 1000 ms pause
                // before the streams restart.
                if ((conn.ua.stopFirst) || (update != 0)) {
                    conn.audio.txStop();
                    conn.video.txStop();
                    delay(1000);
                }
                // While held every stream stays stopped whatever the profiles say.
                if(holdStatus == HoldStatus.STOP) {
                    sysLog(LOG_TAG, "Streaming Hold:", "Line:" + line);
                    portAudio.rxStop();
                    portVideo.rxStop();
                    conn.audio.txStop();
                    conn.video.txStop();
                }
                else {
                sysLog(LOG_TAG, "Streaming Resume:", "Line:" + line);
                portAudio.rxStart();
                portVideo.rxStart();
                // A stream is sent only when the own profile sends and the remote profile receives
                // that medium; otherwise it is stopped, so a remote going receive-off stops local
                // sending.
                if ((conn.apf_self.state.isSend()) && (conn.apf_both.state.isRecv())) {
                    conn.audio.txStart();
                }
                else {
                    conn.audio.txStop();
                }
                //=====================
                //Management State
                //=====================
                if (local.model_simple != ModelSimple.Management) {
                    // Management models never start or stop video sending here; their video goes
                    // through ipcam_next.
                    if ((conn.vpf_self.state.isSend()) && (conn.vpf_both.state.isRecv())) {
                        conn.video.txStart();
                    }
                    else {
                        conn.video.txStop();
                    }
                }
                }
                }
                sysLog(LOG_TAG, "MediaChg A:", "self:" + conn.apf_self.state + ", dest:" + conn.apf_both.state);
                sysLog(LOG_TAG, "MediaChg V:", "self:" + conn.vpf_self.state + ", dest:" + conn.vpf_both.state);

                //============================================
                //系統門口機來電有early media時自動接聽
                //============================================
                if(local.model_simple == ModelSimple.SystemDoor) {
                    // With early media the SystemDoor auto-answer starts here on the first media
                    // change instead of in incomingCall.
                    if ((comm_mode == CommMode.INCOMING) && (sysAutoAnswer == null) && (conn.ua.earlyMedia) ) { //AutoAns
                        sysAutoAnswer = new AutoAnswer();
                    }
                }

                //===========================================
                //防止管理端Modify:Indoor確定後MediaChange中
                //===========================================
                if (execHoldOrResume) {
                    execHoldOrResume = false;
                }
                else {
                    // For incoming calls on Management or SystemDoor, after answer, the first
                    // media change not caused by hold or resume schedules one automatic switch of
                    // both media to SendRecv.
                    if ( (comm_mode == CommMode.INCOMING) 
                        && ( (local.model_simple == ModelSimple.Management) ||
                        (local.model_simple == ModelSimple.SystemDoor) )
                        && (manaAutoCallModify == null) 
                        && (curConn != null)) 
                    { 
                        manaAutoCallModify = new AutoCallModify();
                    }
                }

                // Clears the flag set by callModify.
                MediaChangeBusy = false;

                // After a 2 s wait the result is reported as hold (3120, 3121) when both remote
                // profiles are Inactive and as resume (3120, 3122) otherwise, and the hold/resume
                // timer is set to 0.
                if (curConn != null) {
                    delay(2000);
                    if (conn.vpf_both.state == MediaState.Inactive
                        && conn.apf_both.state == MediaState.Inactive
                    ) {
                        Log.d(LOG_TAG,  "MediaChangeHold!" + " Line:" + line_id);
                        resp_r1(3120, line_id);
                        resp_r1(3121, line_id); //for Remote Ipcam
                        comm_link_prs.HoldResumeTmr(0);
                    }
                    else {
                        Log.d(LOG_TAG,  "MediaChangeResume!" + " Line:" + line_id);
                        resp_r1(3120, line_id);
                        resp_r1(3122, line_id); //for Remote Ipcam
                        comm_link_prs.HoldResumeTmr(0);
                    }
                }
                return conn.sip_line;
            }
        }
        return -1;
    }

    /**
     * SIP 訊息狀態更新 (主程序負責呼叫)
     * @param sip_line SIP 連線索引值
     * @param sip_cmd 狀態更新內容
     */
    void callStateChg(int sip_line, SIPCmd sip_cmd) {
        // A sip_line of -1 would match an entry that is already closed, since closed entries carry
        // -1.
        ConnData conn = findConnData(sip_line);
        if (conn != null) {
            // CAUSE is only used for state 3, the disconnect.
            RespCode cause = RespCode.find_rc(sip_cmd.get_int(CmdTag.CAUSE));
            int state = sip_cmd.get_int(CmdTag.STATE);
            // The UA is replaced on every state change, so later checks such as earlyMedia and
            // stopFirst use the latest report.
            conn.ua = new SIPUa(sip_cmd.get_str(CmdTag.UA));

            // State 0 and 1 mean ringing, 2 connected and 3 disconnected; any other value is
            // ignored.
            switch(state) {
            case 0: 
            case 1:
                set_stage(CommStage.Ring);
                if (timeBombForException != null) timeBombForException.set(AliveType.Ring);
                // Ring-back plays only on the first ring of any destination and never when
                // monitoring. For example, with two destinations the first ring finds no earlier
                // ring and plays, and the second finds one and stays silent.
                boolean is_ring_before = isRingBefore(conn);
                Log.d("Ring..", "is_ring_before:" + is_ring_before + ","+mon);
                if((is_ring_before == false) && (mon == false)) 
                    playMusic(LOG_TAG, SoundPrs.Channel.SOUND_MELODY,
                        SoundPrs.Music.RINGBACK, 20, RING_BACK_VOL);
                break;
            case 2:
                // A repeated connect report must not run actConnData again or resend 3102.
                if (isAnswer) {
                    Log.d(LOG_TAG, "isAnswer is already true!");
                    break;
                }
                isAnswer = true;
                set_stage(CommStage.Connect);
                if (timeBombForException != null) {
                    timeBombForException.set(AliveType.Connect);
                }
                actConnData(conn);
                // For an outgoing call the answered device's address is replaced by the media IP
                // recorded for its line, if addMip stored one.
                if (comm_mode == CommMode.INVITE) updateCurConnIp(conn.sip_line);
                resp_r1(3102, line_id);
                comm_link_prs.stop_music();
                break;
            case 3: 
                // Handles the disconnect of that connection and, when it is the last, of the whole
                // call.
                explosion(conn, cause);
                break;
            }
        }
    }

    /**
     * 記錄IP:Line對應表 (加速IP查找用)
     * @param line 線路索引值
     * @param mip local Media IP
     */
    synchronized void addMip(int line, String mip) {
        // Keeps at most one record per line: an existing record for the line is removed before the
        // new one is added.
        MipRecd t = null;
        for(MipRecd d : listMipRecd) {
            if(d.line == line) { t = d; break;}
        }
        if(t != null) listMipRecd.remove(t);
        listMipRecd.add(new MipRecd(line, mip));
    }
    
    /**
     * 將MIP表中的IP，更新給現行連線
     * @param sip_line SIP 連線索引值
     */
    synchronized void updateCurConnIp(int sip_line) {
        // Assumes curConn is set, as it is right after actConnData, and writes the IP into both
        // dest and curConn.dest_ip, which are the same IPTable after actConnData.
        for(MipRecd d : listMipRecd) {
            if(d.line == sip_line) {
                if(d.mip != null) {
                    // The address is changed on the IPTable object itself, so anything else
                    // holding that object also sees the new IP.
                    dest.ip = curConn.dest_ip.ip = d.mip;
                }
            }
        }
    }

    /**
     * 接收SipMsg
     * @param s
     */
    void sip_msg(String s) {
        // Before answer only pCallModify is acted on and everything else is logged; after answer,
        // non-Error InterComm messages are relayed.
        SIPMsg m = new SIPMsg(s);
        if (!isAnswer) {
            if (m.cmd == SIPMsgOp.pCallModify) {
                Log.d("sip_msg(a)", "pCallModify:" + m.v0);
                pCallModify = 1;
            }
            else {
                sysLog(LOG_TAG, "RecvSipMsg(NotAns):", s);
            }
        }
        else {
        if (m.cmd != SIPMsgOp.Error) {
            if (m.type == SIPMsgType.InterComm) {
                // Each relayed message is also posted to the activity handler, so the UI hears of
                // traffic on every message.
                sendR1(m.vdp_cmd, m.getVdpStr(dest, line_id));
                comm_link_prs.postActivityHandler(CommLinkPrs.TALK_EVENT_MESSAGE, m.cmd.toString()); //每筆資料都要，確定此網路活著
                if (m.cmd == SIPMsgOp.TalkTime) {
                    Log.d(LOG_TAG, "recv talk time:" + m.v0);
                    // The watchdog is pushed to the peer's talk time plus 5 s; for example, a
                    // reported 30 arms it at 35.
                    if (timeBombForException != null) timeBombForException.set(m.v0+5);
                }
                if (m.cmd == SIPMsgOp.pCallModify) {
                    Log.d("sip_msg(b)", "pCallModify:" + m.v0);
                    pCallModify = 1;
                }
            }
        }
        }
    }

    /**
     * 抓出當下IP位址
     */
    IPTable GetMsgIpt() {
        // Prefers the media IP reported in media_chg, resolved through getDevice, and falls back
        // to dest.
        IPTable t;
        if(curMip == null) {
            t = dest;
            Log.i("GetMsgIpt", "dest:" + ((dest == null)?1:0));
        }
        else {
            Log.i("GetMsgIpt", "curMip:" + curMip);
            t = this.getDevice(curMip);
        }
        return t;
    }

    /**
     * 通話時間資訊狀態更新
     * @param sec
     */
    @Override
    public void talk_time(int sec) {
        // Clears both port watchdogs, re-arms the call watchdog at sec plus 5, and sends the same
        // talk time to the peer; the ports must be allocated.
        portAudio.clrWdt();
        portVideo.clrWdt();
        if (timeBombForException != null) {
            timeBombForException.set(sec+5);
        }
        comm_sip_prs.sendSipMsg(GetMsgIpt(), (new SIPMsg(SIPMsgType.InterComm, 
            SIPMsgOp.TalkTime, sec)).str);
    }

    /**
     * 
     * @param act
     */
    boolean patch_mic_mute(int act) {
        // Returns true only when the peer has announced pCallModify and the message was sent; hold
        // passes 1 and resume passes 0.
        if (pCallModify > 0) {
            Log.d("patch_mic_mute", "patch_mic_mute:" + act);
            comm_sip_prs.sendSipMsg(GetMsgIpt(), (new SIPMsg(SIPMsgType.InterComm, 
                	SIPMsgOp.pMicMute, act)).str);
            return true;
        }
        else {
            Log.d("patch_mic_mute", "patch_mic_mute:send nothing");
            return false;
        }
    }

    /**
     * 開門事件
     * @param act
     */
    @Override
    public void open_door(int act) {
        // Sends OpenDoor with the value 1 to the address chosen by GetMsgIpt.
        comm_sip_prs.sendSipMsg(GetMsgIpt(), (new SIPMsg(SIPMsgType.InterComm, 
        SIPMsgOp.OpenDoor, 1)).str);
    }
    /**
     * Sends Waiting with act to the address from GetMsgIpt.
     */
    public void waiting(int act) {
        comm_sip_prs.sendSipMsg(GetMsgIpt(), (new SIPMsg(SIPMsgType.InterComm, 
            SIPMsgOp.Waiting, act)).str);
    }
    //============================================================
    //玄關機傳送「大門開啟／關閉」訊號
    //============================================================
    @Override
    public void door_state(int act) {
        // Sends the door open or close state act to the peer at the address from GetMsgIpt.
        comm_sip_prs.sendSipMsg(GetMsgIpt(), (new SIPMsg(SIPMsgType.InterComm, 
            SIPMsgOp.DoorState, act)).str);
    }

    //PTZ Modify
    public void ptz(String act) {
        // Sends the PTZ command string to the peer at the address from GetMsgIpt.
        comm_sip_prs.sendSipMsg(GetMsgIpt(), (new SIPMsg(SIPMsgType.InterComm, 
        SIPMsgOp.PTZ, act)).str);
    }
    @Override
    public void stop_streaming() {
        // Marks the link inactive and sets the StopStreaming stage before running the close-time
        // events.
        active = false;
        set_stage(CommStage.StopStreaming);
        execEventWhenClose();
    }
    @Override
    public void active_streaming() {
        active = true;
    }

    /**
     * 配置Port(找一個可用的Rtp Port) Audio,Video配對
     */
    private boolean portAllocate() {
        // Management models use the IPCAM session type for video; every other model uses Video.
        SessionType vid_type;
        if (local.model_simple == ModelSimple.Management) {
            vid_type = SessionType.IPCAM;
        }
        else {
            vid_type = SessionType.Video;
        }

        // One audio and one video port are taken and opened before the sessions are requested.
        portAudio = cur_prs.getFreePort();
        portVideo = cur_prs.getFreePort();
        portAudio.open(this, SessionType.Audio);
        portVideo.open(this, vid_type);
        // Asks for one session per destination for each medium; if either request returns null,
        // both ports are closed and the call cannot start.
        sessVideo = cur_prs.getFreeSession(connData.length);
        sessAudio = cur_prs.getFreeSession(connData.length);
        if ((sessVideo == null) || (sessAudio == null)) {
            portAudio.close(false);
            portVideo.close(false);
            return false;
        }
        sessionNum = connData.length;
        return true;
    }

    /**
     * 發起語音連線
     */
    public boolean sendSipInvite() {
        // Only valid for outgoing calls, and only after portAllocate has found ports and sessions.
        if (comm_mode != CommMode.INVITE) return false;
        if (!portAllocate()) return false;

        SessionType vid_type;
        if (local.model_simple == ModelSimple.Management) {
            vid_type = SessionType.IPCAM;
        }
        else {
            vid_type = SessionType.Video;
        }
        set_stage(CommStage.Invite);
        timeBombForException = new TimeBombForException(AliveType.Invite);

        // Session i goes with connData[i], the same order used to allocate them.
        int i = 0;
        for (ConnData d : connData) {
            d.audio = sessAudio[i];
            d.video = sessVideo[i]; i++;
            d.audio.open(this, portAudio, SessionType.Audio, d.dest_ip.ip);
            d.video.open(this, portVideo, vid_type, d.dest_ip.ip);
            // Own profiles keep the state chosen in the constructor and only take the real port
            // here.
            d.apf_self.mediaChange(portAudio.port);
            d.vpf_self.mediaChange(portVideo.port);

            // The offer in Call_Making is SendRecv for both media, whatever the own profile state;
            // one Call_Making is sent per destination.
            SIPMedia apf = new SIPMedia(MediaState.SendRecv, portAudio.port);
            SIPMedia vpf = new SIPMedia(MediaState.SendRecv, portVideo.port);
            SIPCmd sip_cmd = new SIPCmd(SIPCmdOp.Call_Making);
            sip_cmd.append(CmdTag.BST, 0);
            sip_cmd.append(CmdTag.FROM, url_self.from);
            sip_cmd.append(CmdTag.MIP, local.ip);
            sip_cmd.append(CmdTag.APF, apf.profile);
            sip_cmd.append(CmdTag.VPF, vpf.profile);
            sip_cmd.append(CmdTag.TO, d.url_dest.to);
            comm_sip_prs.sendCommand(sip_cmd);
        }
        return true;
    }

    /**
     * 來電響鈴回覆
     */
    public boolean sendSipRing(boolean earlyMedia) {
        // Only valid for incoming calls, and only after portAllocate succeeds.
        if (comm_mode != CommMode.INCOMING) return false;
        if (!portAllocate()) return false;

        SessionType vid_type;
        if (local.model_simple == ModelSimple.Management) {
            vid_type = SessionType.IPCAM;
        }
        else {
            vid_type = SessionType.Video;
        }
        timeBombForException = new TimeBombForException(AliveType.Incoming);
        set_stage(CommStage.Incoming);

        ConnData d = connData[0];
        d.audio = sessAudio[0];
        d.video = sessVideo[0];
        d.audio.open(this, portAudio, SessionType.Audio, d.dest_ip.ip);
        d.video.open(this, portVideo, vid_type, d.dest_ip.ip);
        // Before answer a SystemDoor only sends and other models only receive; answer replaces
        // both profiles.
        if (local.model_simple == ModelSimple.SystemDoor) { //Door機
            d.apf_self = new SIPMedia(MediaState.SendOnly, portAudio.port);
            d.vpf_self = new SIPMedia(MediaState.SendOnly, portVideo.port);
        }
        else {
            d.apf_self = new SIPMedia(MediaState.RecvOnly, portAudio.port);
            d.vpf_self = new SIPMedia(MediaState.RecvOnly, portVideo.port);
        }

        //EarlyMedia
        SIPMedia apf = new SIPMedia(MediaState.SendRecv, portAudio.port);
        SIPMedia vpf = new SIPMedia(MediaState.SendRecv, portVideo.port);
        SIPCmd sip_cmd = new SIPCmd(SIPCmdOp.Incoming_Call_Ringing);
        sip_cmd.append(CmdTag.LID, d.sip_line);
        // Early media profiles are attached only when both the caller's UA supports early media
        // and the caller of this method asks for it; incomingCall asks only when this is the only
        // live line.
        if(d.ua.earlyMedia && earlyMedia) {
            sip_cmd.append(CmdTag.MIP, local.ip);
            sip_cmd.append(CmdTag.APF, apf.profile);
            sip_cmd.append(CmdTag.VPF, vpf.profile);
        }
        comm_sip_prs.sendCommand(sip_cmd);
        return true;
    }

    /**
     * 接聽來電
     */
    @Override
    public void answer() {
        // Runs inside a CommRun and acts only on an incoming call still in the Incoming stage, so
        // a second answer, for example from AutoAnswer after a manual answer, does nothing once
        // the stage has changed.
        new CommRun(){
            public void run() {
                if ((comm_mode != CommMode.INVITE) && (commStage == CommStage.Incoming)) {
                    comm_link_prs.stop_music();
                    set_stage(CommStage.Answer);

                    ConnData d = connData[0];
                    // Management and SystemDoor answer sending and receiving both media; other
                    // models send and receive audio but only receive video.
                    switch (local.model_simple) {
                    case Management:
                        ModelSimple model_s = d.ua.type.model_s;
                        d.apf_self = new SIPMedia(MediaState.SendRecv, portAudio.port);
                        d.vpf_self = new SIPMedia(MediaState.SendRecv, portVideo.port);
                        break;
                    case SystemDoor:
                        d.apf_self = new SIPMedia(MediaState.SendRecv, portAudio.port);
                        d.vpf_self = new SIPMedia(MediaState.SendRecv, portVideo.port);
                        break;
                    default:
                        d.apf_self = new SIPMedia(MediaState.SendRecv, portAudio.port);
                        d.vpf_self = new SIPMedia(MediaState.RecvOnly, portVideo.port);
                        break;
                    }
                    connData[0] = d;

                    SIPCmd sip_cmd = new SIPCmd(SIPCmdOp.Incoming_Call_Answer);
                    sip_cmd.append(CmdTag.LID, d.sip_line);
                    sip_cmd.append(CmdTag.MIP, local.ip);
                    sip_cmd.append(CmdTag.APF, d.apf_self.profile);
                    sip_cmd.append(CmdTag.VPF, d.vpf_self.profile);
                    comm_sip_prs.sendCommand(sip_cmd);

                    // Pauses 200 ms after sending the answer command.
                    try{Thread.sleep(200);}catch(InterruptedException e){e.printStackTrace();}
                }
            }
        };
    }

    /**
     * Before answer the first connection stands in for the current one; needs sessions to be
     * allocated.
     */
    public boolean getAudioTx() {
        synchronized(connData) {
            return (curConn == null) ? connData[0].audio.start : curConn.audio.start;
        }
    }
    /**
     * Reports whether the shared audio receive port is started.
     */
    public boolean getAudioRx() {
        synchronized(connData) {
            return portAudio.start;
        }
    }
    /**
     * Same rule as getAudioTx, for video.
     */
    public boolean getVideoTx() {
        synchronized(connData) {
            return (curConn == null) ? connData[0].video.start : curConn.video.start;
        }
    }
    /**
     * Reports whether the shared video receive port is started.
     */
    public boolean getVideoRx() {
        synchronized(connData) {
            return portVideo.start;
        }
    }

    /**
     * 處理SIP來電
     */
    boolean incomingCall(boolean neib_p) {
        // Accepts only when the system is not busy, the neighbour rule passes, the caller is known
        // and the SIP line could be occupied; otherwise the line is recycled and the call rejected
        // with BusyHere.
        if (comm_mode == CommMode.INVITE) return false;
        ConnData d = connData[0];
        boolean occupy = comm_sip_prs.occupySipLine(d.sip_line);
        boolean neib_ok = true;
        // Only an Indoor caller is checked by the neighbour rule; other callers pass it.
        if(d.dest_ip == null) incomingValid = false;
        else if (d.dest_ip.model_simple == ModelSimple.Indoor) {
            // An Indoor caller with the same id as this device is accepted; another Indoor id
            // needs neib_p or a white-list entry. For example, neib_p false and a listed id still
            // gives neib_ok true.
            if (local.id.compareToIgnoreCase(d.dest_ip.id) == 0) { //對講
                neib_ok = true;
            }
            else { //對其他Indoor
                neib_ok = neib_p;
                if (neib_ok == false) {
                    if(comm_link_prs.chkWhiteList(d.dest_ip.id)) neib_ok = true;
                }
            }
        }
        boolean sys_busy = comm_link_prs.busyForSip();
        if (!sys_busy && neib_ok && incomingValid && occupy) {
            // A negative group line means every line is in use.
            int line = addCommGroup();
            if (line < 0) {
                comm_sip_prs.recycleSipLine(d.sip_line);
                callReject(d.sip_line, RespCode.BusyHere, null);
                sysLog(ExtCommPrs.LogLevel.Error, LOG_TAG, 
                    "Line full, Reject IP:" + d.dest_ip);
                return false;
            }

            int line_num = comm_link_prs.getAliveLineNum();
            // Only the first live line plays the incoming tone and offers early media; calls
            // arriving beside it ring without early media.
            if (line_num == 1) {
                Log.d(LOG_TAG, "有early media:" + line);
                comm_link_prs.play_incoming_call(d.dest_ip);
                sendSipRing(true);
            }
            else {
                Log.d(LOG_TAG, "無early media:" + line);
                sendSipRing(false);
            }

            resp_r1(3101, line);
            entry_prs.startTalkActivity(line);

            //============================================
            //系統門口機來電無early media時自動接聽
            //============================================
            if(local.model_simple == ModelSimple.SystemDoor) {
                // A SystemDoor caller without early media is answered after 1 s; with early media
                // media_chg starts the auto-answer instead.
                if (!d.ua.earlyMedia) {
                    sysLog(LOG_TAG, "AutoAns(none early media):" + d.dest_ip.ip);
                    sysAutoAnswer = new AutoAnswer();
                }
            }
            return true;
        }
        else {
            // The SIP line is recycled before the reject is sent, in the same order as the
            // line-full case.
            comm_sip_prs.recycleSipLine(d.sip_line);
            callReject(d.sip_line, RespCode.BusyHere, null);
            Log.e("incomingCall", ",Reject ,sys_busy:" + sys_busy
                + ",neib_ok:" + neib_ok + ",incomingValid:" 
                + incomingValid + ",occupy:" + occupy);
            return false;
        }
    }

    /**
     * Sends the reject with the given response code; MTO is added only when mto is given, as for a
     * redirect.
     */
    void callReject(int sip_line, RespCode rc, SIPUrl mto) {
        SIPCmd new_cmd = new SIPCmd(SIPCmdOp.Incoming_Call_Reject_Forward);
        new_cmd.append(CmdTag.LID, sip_line);
        new_cmd.append(CmdTag.RC, rc.v);
        if (mto != null) new_cmd.append(CmdTag.MTO, mto.to);
        comm_sip_prs.sendCommand(new_cmd);
    }

    /**
     * 主程式加入IP位址(同一線路串流切換功能)
     * @param t
     */
    void add_ipcam(IPTable t) {
        // Only Management models switch the streamed source to another camera.
        if (local.model_simple == ModelSimple.Management) {
            sysLog(LOG_TAG, "Add IPCAM:" + t.ip);
            ipcam_next(t);
        }
    }

    /**
     * Inside a CommRun, points the current video session at the camera's rtsp path and restarts
     * sending; it does nothing without a current connection, while the remote IP camera is busy,
     * or when rtsp is null.
     */
    private void ipcam_next(IPTable it) {
        new CommRun(new CommLinkEvent(this, it)) {
            public void run() {
                boolean conn_null = (curConn == null) ? true : false;
                CommLinkEvent event = (CommLinkEvent) obj;
                boolean ipcam_busy = comm_link_prs.remoteIpcamBusy();
                Log.d("ipcam_next", "conn_null:" + conn_null
                    + ",ipcam_busy:" + ipcam_busy +",rtsp:" + event.table.rtsp);
                if ((curConn != null) && !ipcam_busy
                    && (event.table.rtsp != null)) {
                    curConn.video.setPath(event.table.rtsp);
                    curConn.video.txStart();
                }
            }
        };
    }

    /**
     * Posts itself on prs_handler after 500 ms and fires once; stop sets killMe and removes the
     * pending post so a run already queued does nothing.
     */
    class AutoCallModify implements Runnable {
        boolean killMe = false;
        AutoCallModify() {
            prs_handler.postDelayed(this, 500);
        }
        public void run() {
            if (!killMe) {
                Log.d(LOG_TAG, "auto modify");
                callModify(MediaState.SendRecv, MediaState.SendRecv);
            }
        }
        void stop() {
            killMe = true;
            prs_handler.removeCallbacks(this);
        }
    }

    /**
     * Same one-shot scheme as AutoCallModify, with a 1000 ms delay before calling answer.
     */
    class AutoAnswer implements Runnable {
        boolean killMe = false;
        AutoAnswer() {
            prs_handler.postDelayed(this, 1000);
        }
        public void run() {
            if (!killMe) {
                Log.d(LOG_TAG, "auto answer");
                answer();
            }
        }
        void stop() {
            killMe = true;
            prs_handler.removeCallbacks(this);
        }
    }

    /**
     * 送出斷線要求
     */
    void _talk_close() {
        // Locked on this and run once: it skips when every line is already closed or the stage is
        // already TalkClose.
        synchronized(this) {
        if (!isAllConnClose() && (commStage != CommStage.TalkClose)) {
            if (timeBombForException != null) timeBombForException.close();
            set_stage(CommStage.TalkClose);
            // Before answer every ConnData is disconnected; after answer only curConn, as
            // actConnData already disconnected the rest.
            if (curConn == null) {
                for (ConnData conn : connData) _sendDisconnect(conn);
            }
            else {
                _sendDisconnect(curConn);
            }
        }
        }
    }

    /**
     * Logs the request and then runs the same close as patch_talk_close.
     */
    @Override
    public void talk_close() {
        Log.d("talk_close","push"); 
        _talk_close();
    }
    /**
     * Same close as talk_close without the log line.
     */
    public void patch_talk_close() {
        _talk_close();
    }

    /**
     * If no disconnect report arrives within 3000 ms of a Call_Disconnect, forces explosion with
     * BusyHere; stopConnect stops it.
     */
    private class TimeBombForTalkClose implements Runnable {
        boolean killMe = false; ConnData conn;
        TimeBombForTalkClose(ConnData conn) {
            this.conn = conn;
            prs_handler.postDelayed(this, 3000);
        }
        public void run() {
            if(!killMe) {
                explosion(conn, RespCode.BusyHere);
            }
        }
        void stop() {
            killMe = true;
            prs_handler.removeCallbacks(this);
        }
    }

    /**
     * 此連線直接斷線
     */
    void _sendDisconnect(ConnData conn) {
        if((conn != null) && (conn.sip_line >= 0) && (conn.sip_line <= 9)) {
            SIPCmd sip_cmd = new SIPCmd(SIPCmdOp.Call_Disconnect);
            sip_cmd.append(CmdTag.LID, conn.sip_line);
            comm_sip_prs.sendCommand(sip_cmd);
            // Each disconnect arms its own timer on the connection, replacing any earlier one
            // without stopping it.
            conn.timeBomb = new TimeBombForTalkClose(conn);
        }
    }

    /**
     * 此連線斷線處理
     */
    void explosion(ConnData conn, RespCode cause) {
        // Locked on this; stopConnect returns early for a connection that is already closed.
        synchronized(this) {
        int r1_msg = -1;
        stopConnect(conn);

        // An outgoing call reports only when its last connection closes: cause OK gives 3103 and
        // any other cause 3104. With two destinations, the first to close leaves r1_msg at -1 and
        // nothing is reported.
        if (comm_mode == CommMode.INVITE) {
            if (isAllConnClose()) {
                r1_msg = (cause != RespCode.OK) ? 
                    3104 : 3103;
            }
        }
        else {
            // An incoming call reports on its single connection: BusyHere gives 3104 and anything
            // else 3103.
            if(cause == RespCode.BusyHere) {
                r1_msg = 3104;
            }
            else {
                r1_msg = 3103;
            }
        }

        if (r1_msg != -1) {
            if (timeBombForException != null) timeBombForException.close();

                comm_link_prs.stop_music();
                // The group line is released before its result is reported.
                comm_link_prs.recycleCommGroup(this);
                resp_r1(r1_msg, line_id);
                // When no line is left alive the whole talk screen closes and 3107 follows;
                // otherwise only this line's screen closes.
                if (comm_link_prs.getAliveLineNum() == 0) { //全部結束
                    entry_prs.closeTalkActivity();
                    resp_r1(3107, line_id);
                }
                else {
                    entry_prs.closeTalkActivity(line_id);
                }
        }

        }
    }

    /**
     * 此連線結束
     */
    void stopConnect(ConnData conn) {
        // Safe to call twice: sip_line -1 marks the entry as done, so a later call returns at
        // once.
        synchronized(connData) {
        if((conn == null) || (conn.sip_line == -1)) return; //已結束

        boolean ans = conn.answer;
        // The SIP line is released and the entry marked closed before any session is closed.
        comm_sip_prs.recycleSipLine(conn.sip_line);
        conn.sip_line = -1;
        conn.answer = false;
            if(sessionNum > 0) sessionNum--;
        Log.d("chk sip alive", "sessionNum:" + sessionNum
            + ",ans:" + ans);

        if (conn.video != null) conn.video.close(ans);
        if (conn.audio != null) conn.audio.close(ans);

        // The shared receive ports close only with the last session of this call and only if the
        // SIP process has no line in use at all.
        if(sessionNum == 0) {
            if(comm_sip_prs.isSipLineExist() == false) { 
                //SIP RTP沒在用   
                if (portAudio != null) portAudio.close(ans);
                if (portVideo != null) portVideo.close(ans);

            }
            else { 
                //SIP RTP仍在用，不可停止
                Log.d("stopConnect", "ignore close rtp rx port.");
            }
        }

        // Stops any pending disconnect timer so it cannot call explosion again for this
        // connection.
        if (conn.timeBomb != null) {
            conn.timeBomb.stop();
            conn.timeBomb = null;
        }
        }
        // The 300 ms pause runs after the lock is released, so other connData users are not held
        // up by it.
        delay(300);
    }

    /**
     * 設定此連線為現行連線，並斷開其他連線
     */
    void actConnData(ConnData conn) {
        // The first connection to connect becomes current; every other connection still open is
        // disconnected, so in a call to several destinations only one keeps the call.
        synchronized(connData) {
        conn.answer = true;
        curConn = conn; //this for talk_time()
        dest = curConn.dest_ip;
        // Entries already closed (sip_line below 0) are not sent a disconnect.
        for (ConnData d : connData) {
            if ((d.sip_line != curConn.sip_line) && (d.sip_line >= 0))
                _sendDisconnect(d);
        }
        }
    }

    /**
     * Reports whether any connection rang before this one and marks this one as rung.
     */
    boolean isRingBefore(ConnData conn) {
        synchronized(connData) {
        boolean ret = false;
        for (ConnData d : connData) {
            if (d.ring) ret = true;
        }
        conn.ring = true;
        return ret;
        }
    }

    /**
     * True when every connection's line is -1, which includes an empty array.
     */
    boolean isAllConnClose() {
        synchronized(connData) {
        for (ConnData d : connData) {
            if (d.sip_line != -1) return false;
        }
        return true;
        }
    }

    /**
     * Returns the first connection on that SIP line, or null.
     */
    ConnData findConnData(int sip_line) {
        synchronized(connData) {
        for (ConnData d : connData) {
            Log.d(LOG_TAG, "findConnData:" + d.sip_line + "," + sip_line);
            if (d.sip_line == sip_line) {
                return d;
            }
        }
        return null;
        }
    }

    /**
     * Same search as findConnData, returning only whether a match exists.
     */
    boolean chkSIPLineExist(int sip_line) {
        synchronized(connData) {
        for (ConnData d : connData) {
            if (d.sip_line == sip_line) {
                return true;
            }
        }
        return false;
        }
    }

    //======================================
    //CLASS
    //======================================
    class ConnData {
        /**
         * Set by actConnData on connect and passed on to the session close calls in stopConnect.
         */
        boolean answer = false;
        boolean ring = false;
        /**
         * -1 means not yet assigned or already closed; many checks rely on this value.
         */
        int sip_line = -1;

        IPTable dest_ip = null;
        SIPUrl url_dest = null;
        SIPUa ua = null;

        /**
         * Remote side profiles: set from the incoming command or filled in by media_chg.
         */
        SIPMedia apf_both = null;
        SIPMedia vpf_both = null;
        /**
         * Own profiles: set in the constructor, given ports in sendSipInvite or sendSipRing, and
         * changed by callModify and answer.
         */
        SIPMedia apf_self = null;
        SIPMedia vpf_self = null;
    
        /**
         * Sessions paired with this connection, opened against the shared ports.
         */
        ResSession video = null;
        ResSession audio = null;
        /**
         * Media IP last accepted for this connection in media_chg; used as the send destination in
         * setPort.
         */
        String mip = null;

        /**
         * Pending disconnect timer from _sendDisconnect, cleared in stopConnect.
         */
        TimeBombForTalkClose timeBomb = null;
    }

    /**
     * One entry in listMipRecd, linking a SIP line to the media IP recorded for it.
     */
    class MipRecd {
        int line;
        String mip;
        MipRecd(int line, String mip) {
            this.line = line;
            this.mip = mip;
        }
    }

}
