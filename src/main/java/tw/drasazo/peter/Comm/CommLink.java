/*
 * Models one call-layer link through its whole life: a household door monitor or call, or an IP
 * camera monitor. The link moves through CommStage by way of the hh* and ipcam* entry points, and
 * answer, talk_close and close end it. All links share the static vdprtp, ldr, cur_prs and
 * prs_handler, which must be set before any link is used. The TimeBombForException watchdog posts
 * on prs_handler and closes a link left too long in one stage. close removes the link from
 * cur_prs's group, reports an r1 code on INTER_LINE and closes the talk screen once no line is
 * alive.
 */
package tw.drasazo.peter.Comm;

import android.os.Handler;
import android.util.Log;

import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Var.IPTable;
import tw.drasazo.peter.daemon.DaemonTask;
import tw.drasazo.peter.daemon.DeviceMsg;
import tw.drasazo.privatedoorcomm.ld_sender;
import tw.drasazo.rtplibrary.rtplib;

/**
 * One link of the call layer. CommSIP (a SIP call) and CommLinkPrs extend it. Used as it is, a
 * link is a household door (a monitor, or the door's call, over ld_sender) or an IP camera
 * monitor (RTSP through vdprtp); such a link is line 100 for the screens (getComm(100)).
 */
public class CommLink extends EntryData {
    private static final String LOG_TAG = CommLink.class.getSimpleName();
    /**
     * Every non-SIP link reports its r1 codes on this line, whatever slot addCommGroup gave it.
     */
    static final int INTER_LINE = 100;

    // Set by CommLinkPrs; shared by every link.
    static rtplib vdprtp;
    static ld_sender ldr;
    static CommLinkPrs cur_prs;
    static Handler prs_handler;

    public enum CommStage {
        Invite, Incoming, Ring, Connect, Answer, CallModify, CallModifyConfirm, StopStreaming, TalkClose
    }

    /**
     * How long a link may stay in a stage, in seconds, before TimeBombForException closes it.
     */
    public enum AliveType {
        Invite(30), Incoming(60), Ring(60), Connect(180);
        final int sec;

        AliveType(int sec) {
            this.sec = sec;
        }
    }

    /**
     * Starts at -1 and is only read here, by set_stage and the watchdog log.
     */
    int line_id = -1;
    IPTable dest;
    boolean sip_mode = false;
    /**
     * Set by active_streaming and cleared by stop_streaming.
     */
    boolean active = false;
    CommStage commStage;
    TimeBombForException timeBombForException;
    boolean ipcam = false;
    /**
     * Holds at most one waiting door call; execEventWhenClose starts it and empties the slot.
     */
    CommLink eventWhenClose = null;

    CommLink(Class<?> obj_class) {
        // Only a CommSIP passes its own class, which marks the link sip_mode so that
        // CommSIPPrs.find_sip and sel_ipcam may cast it.
        sip_mode = (obj_class == CommSIP.class);
    }

    /**
     * Monitor of the household door with this sub-id.
     */
    CommLink(int subid) {
        dest = new IPTable(subid);
    }

    /**
     * Call of the household door with this sub-id and address.
     */
    CommLink(int subid, String ip) {
        dest = new IPTable(subid, ip);
    }

    /**
     * Monitor of an IP camera through its rtsp address.
     */
    CommLink(IPTable t) {
        dest = t;
        // ipcam makes answer and open_door do nothing, and makes talk_close stop playback instead
        // of hanging up the door.
        ipcam = true;
    }

    void set_stage(CommStage stage) {
        Log.d(LOG_TAG, "line:" + line_id + ", stage:" + commStage + "->" + stage);
        commStage = stage;
    }

    void resp_r1(int code, int line) {
        sendR1(code, line);
    }

    int addCommGroup() {
        return cur_prs.addCommGroup(this);
    }

    /**
     * Keeps a household door's call that is to start once this link has closed; false when one
     * already waits.
     */
    synchronized boolean setEventWhenClose(CommLink link) {
        // A second link is refused so the first queued one is kept; the caller must handle false.
        if (eventWhenClose != null)
            return false;
        eventWhenClose = link;
        return true;
    }

    synchronized void execEventWhenClose() {
        if (eventWhenClose != null) {
            // hhCallInvite runs later on prs_handler, not on this thread; the queued link must
            // still be Incoming then, or hhCallInvite ignores it.
            new CommRun(eventWhenClose) {
                @Override
                public void run() {
                    ((CommLink) obj).hhCallInvite();
                }
            };
            // Cleared right after posting, so a second stop_streaming starts nothing more.
            eventWhenClose = null;
        }
    }

    /**
     * Watchdog on prs_handler: a link that stays too long in one stage is closed.
     */
    class TimeBombForException implements Runnable {
        TimeBombForException(AliveType type) {
            set(type);
        }

        void set(AliveType type) {
            set(type.sec);
        }

        void set(int sec) {
            // Removing first turns set into a re-arm where only the latest deadline fires: set(30)
            // then set(180) leaves one callback 180 s away.
            prs_handler.removeCallbacks(this);
            prs_handler.postDelayed(this, sec * 1000L);
        }

        void close() {
            prs_handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            sysLog(LOG_TAG, "Exception timeout, line:" + line_id + ", stage:" + commStage);
            // talk_close rather than close, so the door is hung up or the camera playback stopped
            // before the link closes.
            talk_close();
        }
    }

    //===============================================================
    // Calls on a link (CommSIP overrides them)
    //===============================================================
    /**
     * Talks to the household door: TALK_ON, audio to it, and the other indoor units of this home
     * are told that the call is taken here.
     */
    public void answer() {
        // Only a door link that is ringing (Incoming) or monitoring (Connect) can be answered; a
        // repeated answer finds Answer and returns.
        if (ipcam || (commStage != CommStage.Incoming && commStage != CommStage.Connect))
            return;
        // Read before set_stage overwrites the stage, so only a taken call, not a monitor, is
        // announced.
        boolean call = (commStage == CommStage.Incoming);
        cur_prs.stop_music();
        set_stage(CommStage.Answer);
        // Re-arms the watchdog for 180 s of talk; talk_time can change that limit.
        timeBombForException.set(AliveType.Connect);
        ldr.talk_on(dest.subid);
        cur_prs.StartAudioTxRtp(dest.ip, CommLinkPrs.AUDIO_RTP_PORT, 0);
        if (call) {
            new DaemonTask(DaemonTask.DataMode.UDP, prs_handler, 0, ld_sender.broadcastIP, 4098,
                    new DeviceMsg(local.id, dest.subid, local.id, local.subid,
                            DeviceMsg.MsgType.InterComm, DeviceMsg.MsgCmd.Answer, dest.ip).pack);
        }
    }

    public void talk_close() {
        // The watchdog, a local hang-up and a remote end may all call this; the guard keeps the
        // door from being hung up twice.
        if (commStage == CommStage.TalkClose)
            return;
        if (ipcam)
            cur_prs.stopPlayback();
        else
            ldr.onhook(dest.subid);
        close(3103);
    }

    public void open_door(int act) {
        if (!ipcam)
            ldr.open_lock(dest.subid, act);
    }

    public void talk_time(int sec) {
        if (timeBombForException != null)
            timeBombForException.set(sec + 5);
    }

    public void door_state(int act) {
    }

    public void stop_streaming() {
        // Once this link's streams are stopped, a door call queued by setEventWhenClose may start.
        active = false;
        execEventWhenClose();
    }

    public void active_streaming() {
        active = true;
    }

    /**
     * Ends a household door or IP camera link here and reports r1.
     */
    void close(int r1) {
        if (commStage == CommStage.TalkClose)
            return;
        // The stage is set first, so any re-entry from the watchdog or talk_close returns at once.
        set_stage(CommStage.TalkClose);
        if (timeBombForException != null)
            timeBombForException.close();
        // Door RTP sessions are stopped only for door links.
        if (!ipcam)
            hh_rtp(false);
        cur_prs.stop_music();
        cur_prs.recycleCommGroup(this);
        resp_r1(r1, INTER_LINE);
        // The talk screen closes and 3107 is reported only when this was the last alive line; a
        // door monitor closing while another line stays alive leaves the screen open.
        if (cur_prs.getAliveLineNum() == 0) {
            entry_prs.closeTalkActivity();
            resp_r1(3107, INTER_LINE);
        }
    }

    //===============================================================
    // Household door
    //===============================================================
    /**
     * The door's audio and video come on AUDIO_RTP_PORT and the next port pair; our talk audio
     * goes to the door on session 0.
     */
    void hh_rtp(boolean on) {
        // Holding lockStreaming keeps these starts and stops from interleaving with other stream
        // changes made under the same lock.
        synchronized (cur_prs.lockStreaming) {
            if (on) {
                vdprtp.StartAudioRxRtp(CommLinkPrs.AUDIO_RTP_PORT);
                vdprtp.StartVideoRxRtp(CommLinkPrs.AUDIO_RTP_PORT + 2);
            }
            else {
                // Session 0 is the talk audio that answer started toward the door.
                vdprtp.StopAudioTxRtp(0);
                vdprtp.StopAudioRxRtp();
                vdprtp.StopVideoRxRtp();
            }
        }
    }

    /**
     * ld_sender has asked the door for its status; its reply connects the monitor.
     */
    public void hhMonInvite() {
        // When another intercom link is busy or no group slot is free, this returns with no stage
        // and no watchdog, and the caller is not told.
        if (cur_prs.busyForInter() || addCommGroup() < 0)
            return;
        set_stage(CommStage.Invite);
        // The monitor has 30 s to get the door's reply before the watchdog closes it.
        timeBombForException = new TimeBombForException(AliveType.Invite);
    }

    public void hhMonConnect(String ip) {
        // A reply that comes after the link closed or timed out is ignored.
        if (commStage != CommStage.Invite)
            return;
        // The door's address is learned only from its reply, because the monitor constructor was
        // given a sub-id alone.
        dest.set_ip(ip);
        set_stage(CommStage.Connect);
        timeBombForException.set(AliveType.Connect);
        hh_rtp(true);
        resp_r1(3102, INTER_LINE);
        entry_prs.startTalkActivity(INTER_LINE);
    }

    public void hhMonFail(int subid) {
        sysLog(LOG_TAG, "hhMonFail, subid:" + subid);
        // Only a pending invite fails; a monitor that is already connected is kept.
        if (commStage == CommStage.Invite)
            close(3104);
    }

    /**
     * The door calls: the link waits here until hhCallInvite, which may come only once an
     * earlier link has closed.
     */
    public void hhCallStart() {
        // No group slot is taken yet, so a waiting call holds no line; the 60 s watchdog still
        // closes it if hhCallInvite never comes.
        set_stage(CommStage.Incoming);
        timeBombForException = new TimeBombForException(AliveType.Incoming);
    }

    public void hhCallInvite() {
        if (commStage != CommStage.Incoming)
            return;
        cur_prs.ClearCloseAllStreamingCnt();
        // With no free slot the call is closed, which also reports 3104.
        if (addCommGroup() < 0) {
            close(3104);
            return;
        }
        // ld_sender is shared, so it is pointed at this door before ringing.
        ldr.set_linkip(dest.ip);
        ldr.ring(dest.subid);
        hh_rtp(true);
        cur_prs.play_incoming_call(dest);
        resp_r1(3101, INTER_LINE);
        entry_prs.startTalkActivity(INTER_LINE);
    }

    /**
     * Another indoor unit of this home took the door's call: it stops ringing here.
     */
    public void hhCallOthersAns(int subid) {
        sysLog(LOG_TAG, "hhCallOthersAns, subid:" + subid);
        // Only while still ringing here; a call already answered here is kept.
        if (commStage == CommStage.Incoming)
            close(3103);
    }

    //===============================================================
    // IP camera
    //===============================================================
    public void ipcamInvite() {
        if (cur_prs.busyForInter() || addCommGroup() < 0)
            return;
        set_stage(CommStage.Invite);
        timeBombForException = new TimeBombForException(AliveType.Invite);
        // The player gets the rtsp address; rtspPlayOk then extends the watchdog, and ipcamConnect
        // moves the link to Connect.
        cur_prs.setVideoPath(dest.rtsp);
    }

    public void rtspPlayOk() {
        // Playback starting gives the camera the 180 s Connect limit, even before ipcamConnect; a
        // link with no watchdog is left alone.
        if (timeBombForException != null)
            timeBombForException.set(AliveType.Connect);
    }

    public void ipcamConnect() {
        if (commStage != CommStage.Invite)
            return;
        set_stage(CommStage.Connect);
        resp_r1(3102, INTER_LINE);
        entry_prs.startTalkActivity(INTER_LINE);
    }

    public void rtspTearDown() {
        // Only logged; the link is closed by tearDown or ipcamFail.
        sysLog(LOG_TAG, "rtspTearDown:" + dest.rtsp);
    }

    public void tearDown() {
        close(3103);
    }

    public void rtspFail() {
        sysLog(LOG_TAG, "rtspFail:" + dest.rtsp);
    }

    public void ipcamFail() {
        close(3104);
    }
}
