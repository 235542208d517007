/*
 * Runs the intercom call layer of the device. The constructor sets up the RTP engine, native audio
 * and the ld_sender bridge, registers the bell settings, and then routes calls, monitoring and
 * household-door events as CommRun tasks into CommLink or CommSIP objects held in commLinkedList.
 * A background thread wakes every 100 ms, and on every second wake it counts down the busy, hold,
 * remote IP camera and deferred close-all timers, so most timeouts here are counted in 200 ms
 * ticks. Audio and video transport comes from a fixed pool of ResSession and ResPortNum objects
 * guarded by lockStreaming, and closeAllComm tears every link and stream down before resetting
 * that pool. A TCP listener in PatchCommandUdp and a UDP DaemonTask take messages from other units
 * that can close SIP talks or mark a call as answered elsewhere.
 */
package tw.drasazo.peter.Comm;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

import tw.drasazo.nativeaudioLibrary.NativeAudioLibrary;
import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Entry.EntryRunnable;
import tw.drasazo.peter.Entry.SoundPrs;
import tw.drasazo.peter.Security.IOData;
import tw.drasazo.peter.Var.Cnfg;
import tw.drasazo.peter.Var.CnfgBool;
import tw.drasazo.peter.Var.CnfgInt;
import tw.drasazo.peter.Var.CnfgStr;
import tw.drasazo.peter.Var.CommObj;
import tw.drasazo.peter.Var.Const;
import tw.drasazo.peter.Var.IPTable;
import tw.drasazo.peter.daemon.DaemonData;
import tw.drasazo.peter.daemon.DaemonTask;
import tw.drasazo.peter.daemon.DeviceMsg;
import tw.drasazo.privatedoorcomm.ld_sender;
import tw.drasazo.privatedoorcomm.pvp_ret_value;
import tw.drasazo.rtplibrary.rtplib;
import tw.drasazo.rtplibrary.rtplibevent;

/**
 * Works as the single processing object for all links. The constructor stores it in cur_prs and
 * passes it to CommLink.register_prs, so every link created afterwards reports back to this
 * instance's list, pools and timers.
 */
public class CommLinkPrs extends CommLink {
    public static final int AUDIO_RTP_PORT = 50784;
    public static final int TALK_EVENT_MESSAGE = 2000;
    private static final String LOG_TAG = CommLinkPrs.class.getSimpleName();
    /**
     * Number of 200 ms ticks in one second. Timers multiply it: set_busy uses 5*3 = 15 ticks (3
     * s), the household bell delay uses 5*4 = 20 ticks (4 s) and the remote IP camera timer uses
     * 5*5 = 25 ticks (5 s).
     */
    static int COMM_LINK_MON_TICK = 5;
    /**
     * Sizes both transport pools. Sessions get ids 0x8000 to 0x800B, and there are 12 receive
     * ports.
     */
    private static int AUDIO_PORT_NUM=12;
    /**
     * Maps a configured volume index from 0 to 10 straight to a gain. For example, index 7 gives
     * 0.7, and the CnfgInt ranges below use vol_level.length-1 = 10 as their upper bound.
     */
    private static final float[] vol_level = {0.0f,0.1f,0.2f,0.3f,0.4f,0.5f,0.6f,0.7f,0.8f,0.9f, 1.0f};
    private NativeAudioLibrary nativeaudiolib = new NativeAudioLibrary();
    private SurfaceView mVideoView,mLiveVideoView;
    int default_subid=-1;
    Context context_fixed;
    /**
     * Read on each pass of the tick thread. Destroy clears it, and the thread then leaves its loop
     * after its current 100 ms sleep.
     */
    volatile boolean CommLinkMonThreadActive=true;
    /**
     * Lock shared by the tick thread, closeAllStreaming and ClearCloseAllStreamingCnt, so arming,
     * clearing and counting down CloseAllStreamingCounter never interleave.
     */
    Object MutexClearStreamCnt;
    /**
     * Deferred close-all countdown in 200 ms ticks. A value of 0 means nothing is pending. When
     * the tick thread counts it from 1 down to 0, closeAllComm runs on that thread.
     */
    int CloseAllStreamingCounter=0;
    /**
     * Chooses the branch taken in makeCall. BROADCAST_CALL has no case there, so makeCall returns
     * -1 for it once the busy and network checks pass.
     */
    public enum CallAction {
        RTSP_MON,
        SIP_MON,
        SIP_CALL,
        BROADCAST_CALL,
    }

    /**
     * Holds the four arguments of a makeCall request together in one object.
     */
    class MakeCallData{
        CallAction action;
        CommObj.ModelSimple model_s;
        String id;
        String ip;
        
        MakeCallData(CallAction action,CommObj.ModelSimple model_s,String id,String ip) {
            this.action = action;
            this.model_s = model_s;
            this.id = id;
            this.ip = ip;
        }
    }

    CommSIPPrs comm_sip_prs;
    SoundPrs.Music m1 = SoundPrs.Music.Custom1, m2 = SoundPrs.Music.Custom2;
    SoundPrs play;
    Handler activityHandler=null;
    /**
     * Ids compared case-insensitively by chkWhiteList. While the list is null, every lookup
     * answers false.
     */
    String[] idWhiteList=null;
    /**
     * Set when households_learn starts pairing. It is cleared by households_learn_cancel or by
     * LDR_LEARN_OK, and while it is set a second learn request does nothing.
     */
    private boolean hh_learn_mode=false;
    Thread monService;
    CommRun periodTick;
    PatchCommandUdp patchCommand;
    /**
     * Busy countdown in 200 ms ticks. set_busy sets it each time a link is added or recycled.
     * While it is nonzero, makeCall, busyForInter and busyForSip report busy, and patch commands
     * are ignored.
     */
    int sysBusyCnt=0;
    /**
     * Active links in the order they were added. The list's own monitor is the lock for every read
     * and change of it and of commGroupPool.
     */
    LinkedList<CommLink>commLinkedList=new LinkedList<CommLink>();
    boolean monSipStop=false;
    int cntSendTick=0;
    int testflag=0;
    /**
     * The setup order matters. Field initializers run first, so vdpHandler already exists when
     * ld_sender is built. The pools exist before rtp_init creates vdprtp. The SIP processor, the
     * patch listener and the tick thread start last, once everything they touch is in place.
     */
    public CommLinkPrs(Context context,Looper loop) {
        super(CommLinkPrs.class); 
        context_fixed=context;

        MutexClearStreamCnt=new Object();
        
        cur_prs=this;

        play=EntryData.play_sound;
        prs_handler = new Handler(loop);
        // ld_sender starts with a fixed eight-byte group id. The load-device-id trigger, and every
        // monitor or learn call, install local.id_bytes in its place before the group id matters.
        ldr = new ld_sender(new byte[]{'0','0','0','0','0','0','0','0'}, vdpHandler);
        nativeaudiolib.nativeaudio_init();
        nativeaudiolib.nativethread_nativeThreadInit();
        // Builds the session and port pools that getFreeSession, getFreePort and closeAllComm rely
        // on.
        init_av_port();
        CommLink.register_prs(this);

        load_prs();
        reg_cnfg();
        // Creates vdprtp. Until this runs, the methods that check for a null vdprtp do nothing.
        rtp_init();
     
        comm_sip_prs=new CommSIPPrs(context,loop);
        patchCommand=new PatchCommandUdp();
        startMonService();

        // 100ms tick; timers below run every 200ms
        new Thread(new Runnable() {
            @Override
            public void run() {
                int cnt_200ms=0;
                sysLog(LOG_TAG, "CommLinkMonThreadActive!");
                while(CommLinkMonThreadActive) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(RtpDelayCnt>0)
                        RtpDelayCnt--;
                    // Every second 100 ms pass, cnt_200ms resets and the 200 ms timers below
                    // advance by one tick.
                    if(++cnt_200ms>=2) {
                        cnt_200ms=0;
                        synchronized (MutexClearStreamCnt){
                            // When the counter reaches zero, closeAllComm runs while
                            // MutexClearStreamCnt is still held. Its fixed sleeps (300 ms plus
                            // four 100 ms, or plus five on Management) stall the tick thread for
                            // about 0.7 to 0.8 s, and any ClearCloseAllStreamingCnt call waits for
                            // that time too.
                            if(CloseAllStreamingCounter>0) {
                                if(--CloseAllStreamingCounter==0){
                                    closeAllComm();
                                }
                            }     
                        }
                        
                        remoteIpcamProcess();
                        HoldResumeProcess();
                        if(hhCallDelay>0) {
                            hhCallDelay--;
                        }
                        if(sysBusyCnt>0)
                            sysBusyCnt--;
                    }
                }
                Log.d(LOG_TAG, "monService Stop!");
            }
        }).start();
    }

    /**
     * Hooks two configuration triggers onto prs_handler. A new device id is copied into
     * ld_sender's group id, and losing the network closes every link and stream.
     */
    private void load_prs() {
        cnfg_prs.regTriggerLoadDevID(new EntryRunnable(getClass(),prs_handler){
            @Override
            public void run() {
                Log.i("DEV ID", local.id+","+local.id_bytes);
                ldr.setgroupid(local.id_bytes);
            }
        });
        ext_comm_prs.regTriggerNetConnect(new EntryRunnable(getClass(),prs_handler){
            @Override
            public void run() {
                Log.i(LOG_TAG,"ip change:"+local.ip+",:"+local.connected);
                // Only a change to disconnected acts. A reconnect or an IP change just logs.
                if(local.connected==false) {
                    //network down
                    closeAllComm();
                }
            }
        });
    }

    /**
     * Indexes 0 to 9 are the shared melodies and index 10 is this caller type's custom file, so a
     * configured index of 10 plays whatever updateCustomMusic last stored in Custom1.
     */
    SoundPrs.Music[] incoming_music_admin={
        SoundPrs.Music.MELODY_001, SoundPrs.Music.MELODY_002, SoundPrs.Music.MELODY_003, SoundPrs.Music.MELODY_004, SoundPrs.Music.MELODY_005,
        SoundPrs.Music.MELODY_006, SoundPrs.Music.MELODY_007, SoundPrs.Music.MELODY_008, SoundPrs.Music.MELODY_009, SoundPrs.Music.MELODY_010,
        SoundPrs.Music.Custom1,
    };
    SoundPrs.Music[] incoming_music_sysdoor={
        SoundPrs.Music.MELODY_001, SoundPrs.Music.MELODY_002, SoundPrs.Music.MELODY_003, SoundPrs.Music.MELODY_004, SoundPrs.Music.MELODY_005,
        SoundPrs.Music.MELODY_006, SoundPrs.Music.MELODY_007, SoundPrs.Music.MELODY_008, SoundPrs.Music.MELODY_009, SoundPrs.Music.MELODY_010,
        SoundPrs.Music.Custom2,
    };
    SoundPrs.Music[] incoming_music_neib={
        SoundPrs.Music.MELODY_001, SoundPrs.Music.MELODY_002, SoundPrs.Music.MELODY_003, SoundPrs.Music.MELODY_004, SoundPrs.Music.MELODY_005,
        SoundPrs.Music.MELODY_006, SoundPrs.Music.MELODY_007, SoundPrs.Music.MELODY_008, SoundPrs.Music.MELODY_009, SoundPrs.Music.MELODY_010,
        SoundPrs.Music.Custom3,
    };
    SoundPrs.Music[] incoming_music_hhdoor={
        SoundPrs.Music.MELODY_001, SoundPrs.Music.MELODY_002, SoundPrs.Music.MELODY_003, SoundPrs.Music.MELODY_004, SoundPrs.Music.MELODY_005,
        SoundPrs.Music.MELODY_006, SoundPrs.Music.MELODY_007, SoundPrs.Music.MELODY_008, SoundPrs.Music.MELODY_009, SoundPrs.Music.MELODY_010,
        SoundPrs.Music.Custom4,
    };
    SoundPrs.Music[] incoming_music_indoor={
        SoundPrs.Music.MELODY_001, SoundPrs.Music.MELODY_002, SoundPrs.Music.MELODY_003, SoundPrs.Music.MELODY_004, SoundPrs.Music.MELODY_005,
        SoundPrs.Music.MELODY_006, SoundPrs.Music.MELODY_007, SoundPrs.Music.MELODY_008, SoundPrs.Music.MELODY_009, SoundPrs.Music.MELODY_010,
        SoundPrs.Music.Custom5,
    };
    
    /**
     * When the configured path changes, the Custom1 melody's file is set to that path. If the file
     * does not exist, it is cleared to null.
     */
    CnfgStr cnfg_custom_admin = new CnfgStr("/General/BellSetting/BellForAdminMP3Path", null) {
        @Override
        public Cnfg.CnfgRC var_update(CnfgStr cnfg) {
            updateCustomMusic(SoundPrs.Music.Custom1, cnfg.v);
            Log.d(LOG_TAG, "curtom admin:"+SoundPrs.Music.Custom1.filename);
            return Cnfg.CnfgRC.Normal;
        }
    };
    /**
     * Stores the system door custom ring path in Custom2, the last entry of
     * incoming_music_sysdoor.
     */
    CnfgStr cnfg_custom_sysdoor = new CnfgStr("/General/BellSetting/BellForDoorMP3Path", null) {
        @Override
        public Cnfg.CnfgRC var_update(CnfgStr cnfg) {
            updateCustomMusic(SoundPrs.Music.Custom2, cnfg.v);
            Log.d(LOG_TAG, "curtom sysdoor:"+SoundPrs.Music.Custom2.filename);
            return Cnfg.CnfgRC.Normal;
        }
    };
    /**
     * Stores the neighbour custom ring path in Custom3, the last entry of incoming_music_neib.
     */
    CnfgStr cnfg_custom_neib = new CnfgStr("/General/BellSetting/BellForNeighborMP3Path", null) {
        @Override
        public Cnfg.CnfgRC var_update(CnfgStr cnfg) {
            updateCustomMusic(SoundPrs.Music.Custom3, cnfg.v);
            Log.d(LOG_TAG, "curtom neib:"+SoundPrs.Music.Custom3.filename);
            return Cnfg.CnfgRC.Normal;
        }
    };
    /**
     * Stores the household door custom ring path in Custom4, the last entry of
     * incoming_music_hhdoor.
     */
    CnfgStr cnfg_custom_hhdoor = new CnfgStr("/IndoorIntercom/Setting/DoorBellMP3Path", null) {
        @Override
        public Cnfg.CnfgRC var_update(CnfgStr cnfg) {
            updateCustomMusic(SoundPrs.Music.Custom4, cnfg.v);
            Log.d(LOG_TAG, "curtom hhdoor:"+SoundPrs.Music.Custom4.filename);
            return Cnfg.CnfgRC.Normal;
        }
    };
    /**
     * Stores the indoor custom ring path in Custom5, the last entry of incoming_music_indoor.
     */
    CnfgStr cnfg_custom_indoor = new CnfgStr("/IndoorIntercom/Setting/IndoorBellMP3Path", null) {
        @Override
        public Cnfg.CnfgRC var_update(CnfgStr cnfg) {
            updateCustomMusic(SoundPrs.Music.Custom5, cnfg.v);
            Log.d(LOG_TAG, "curtom indoor:"+SoundPrs.Music.Custom5.filename);
            return Cnfg.CnfgRC.Normal;
        }
    };
    

    /**
     * Melody played for calls from a system door. The range given to each CnfgInt keeps the
     * configured value within the array, from 0 to length-1 = 10.
     */
    SoundPrs.Music music_sysdoor=SoundPrs.Music.MELODY_001;
    CnfgInt cnfg_sysdoor_music = new CnfgInt("/General/BellSetting/BellForDoor",0,0,incoming_music_sysdoor.length-1) {
        @Override
        public Cnfg.CnfgRC var_update(CnfgInt cnfg) {
            music_sysdoor=incoming_music_sysdoor[cnfg.v];
            return Cnfg.CnfgRC.Normal;
        }
    };
    /**
     * Second key for the same field. The General key and this Manager key both write
     * music_sysdoor, so whichever is updated last decides the melody.
     */
    CnfgInt cnfg_sysdoor_m_music = new CnfgInt("/Manager/SysdoorphoneMusicIndex",0,0,incoming_music_sysdoor.length-1) {
        @Override
        public Cnfg.CnfgRC var_update(CnfgInt cnfg) {
            music_sysdoor=incoming_music_sysdoor[cnfg.v];
            return Cnfg.CnfgRC.Normal;
        }
    };
    /**
     * Melody for household door calls, and on an Indoor device also for Emergency calls (see
     * play_incoming_call).
     */
    SoundPrs.Music music_indoor_hh=SoundPrs.Music.MELODY_001;
    CnfgInt cnfg_indoor_hh_music = new CnfgInt("/IndoorIntercom/Setting/DoorBell",0,0,incoming_music_hhdoor.length-1) {
        @Override
        public Cnfg.CnfgRC var_update(CnfgInt cnfg) {
            music_indoor_hh=incoming_music_hhdoor[cnfg.v];
            return Cnfg.CnfgRC.Normal;
        }
    };
    /**
     * Melody for calls from another Indoor unit whose id differs from local.id.
     */
    SoundPrs.Music music_neib=SoundPrs.Music.MELODY_001;
    CnfgInt cnfg_neib_music = new CnfgInt("/General/BellSetting/BellForNeighbor",0,0,incoming_music_neib.length-1) {
        @Override
        public Cnfg.CnfgRC var_update(CnfgInt cnfg) {
            music_neib=incoming_music_neib[cnfg.v];
            return Cnfg.CnfgRC.Normal;
        }
    };
    /**
     * Melody for Indoor calls with the same id as this unit. Like the system door tone, it has a
     * General key and a Manager key.
     */
    SoundPrs.Music music_indoor=SoundPrs.Music.MELODY_001;
    CnfgInt cnfg_indoor_music = new CnfgInt("/IndoorIntercom/Setting/IndoorBell",0,0,incoming_music_indoor.length-1) {
        @Override
        public Cnfg.CnfgRC var_update(CnfgInt cnfg) {
            music_indoor=incoming_music_indoor[cnfg.v];
            return Cnfg.CnfgRC.Normal;
        }
    };
    CnfgInt cnfg_indoor_m_music = new CnfgInt("/Manager/IndoorMusicIndex",0,0,incoming_music_indoor.length-1) {
        @Override
        public Cnfg.CnfgRC var_update(CnfgInt cnfg) {
            music_indoor=incoming_music_indoor[cnfg.v];
            return Cnfg.CnfgRC.Normal;
        }
    };
    /**
     * Melody for calls from a Management unit, set from either of the two keys below.
     */
    SoundPrs.Music music_admin=SoundPrs.Music.MELODY_001;

    CnfgInt cnfg_admin_music = new CnfgInt("/General/BellSetting/BellForAdmin",0,0,incoming_music_admin.length-1) {
        @Override
        public Cnfg.CnfgRC var_update(CnfgInt cnfg) {
            music_admin=incoming_music_admin[cnfg.v];
            return Cnfg.CnfgRC.Normal;
        }
    };

    CnfgInt cnfg_admin_m_music = new CnfgInt("/Manager/ManagerMusicIndex",0,0,incoming_music_admin.length-1) {
        @Override
        public Cnfg.CnfgRC var_update(CnfgInt cnfg) {
            music_admin=incoming_music_admin[cnfg.v];
            return Cnfg.CnfgRC.Normal;
        }
    };
    
    /**
     * Bell volume, starting at vol_level[5] = 0.5 until a volume key updates it.
     */
    float volumn_incoming_music=vol_level[5];
    CnfgInt cnfg_incoming_volumn = new CnfgInt("/General/BellSetting/VolumeDoorbell",0,0,vol_level.length-1) {
        @Override
        public Cnfg.CnfgRC var_update(CnfgInt cnfg) {
            volumn_incoming_music=vol_level[cnfg.v];
            Log.d("cnfg_incoming_volumn", "cnfg_incoming_volumn:"+volumn_incoming_music);
            return Cnfg.CnfgRC.Normal;
        }
    };
    /**
     * Manager copy of the bell volume. It writes the same field as the General key.
     */
    CnfgInt cnfg_incoming_m_volumn = new CnfgInt("/Manager/BellVolume",0,0,vol_level.length-1) {
        @Override
        public Cnfg.CnfgRC var_update(CnfgInt cnfg) {
            volumn_incoming_music=vol_level[cnfg.v];
            Log.d("cnfg_incoming_volumn", "cnfg_incoming_volumn:"+volumn_incoming_music);
            return Cnfg.CnfgRC.Normal;
        }
    };
    
    /**
     * When true, play_incoming_call plays nothing. It has no update handler, so its value is read
     * directly at each call.
     */
    CnfgBool cnfg_incoming_mute = new CnfgBool("/General/BellSetting/MuteDoorbell",false);
    /**
     * Registers every bell setting. General and IndoorIntercom keys carry ModelSimple.Indoor, and
     * the Manager keys carry ModelSimple.Management. Each Manager key is paired with an Indoor key
     * that updates the same field.
     */
    private void reg_cnfg() {
        regCnfg(LOG_TAG, cnfg_incoming_mute,CommObj.ModelSimple.Indoor);
        regCnfg(LOG_TAG, cnfg_custom_admin,CommObj.ModelSimple.Indoor);
        regCnfg(LOG_TAG, cnfg_custom_sysdoor,CommObj.ModelSimple.Indoor);
        regCnfg(LOG_TAG, cnfg_custom_neib,CommObj.ModelSimple.Indoor);
        regCnfg(LOG_TAG, cnfg_custom_hhdoor,CommObj.ModelSimple.Indoor);
        regCnfg(LOG_TAG, cnfg_custom_indoor,CommObj.ModelSimple.Indoor);

        regCnfg(LOG_TAG, cnfg_sysdoor_music,CommObj.ModelSimple.Indoor);
        regCnfg(LOG_TAG, cnfg_sysdoor_m_music,CommObj.ModelSimple.Management);
        regCnfg(LOG_TAG, cnfg_indoor_music,CommObj.ModelSimple.Indoor);
        regCnfg(LOG_TAG, cnfg_indoor_m_music,CommObj.ModelSimple.Management);
        regCnfg(LOG_TAG, cnfg_admin_music,CommObj.ModelSimple.Indoor);
        regCnfg(LOG_TAG, cnfg_admin_m_music,CommObj.ModelSimple.Management);
        regCnfg(LOG_TAG, cnfg_indoor_hh_music,CommObj.ModelSimple.Indoor);
        regCnfg(LOG_TAG, cnfg_neib_music,CommObj.ModelSimple.Indoor);
        
        regCnfg(LOG_TAG, cnfg_incoming_m_volumn,CommObj.ModelSimple.Management);
        regCnfg(LOG_TAG, cnfg_incoming_volumn,CommObj.ModelSimple.Indoor);
    }

    /**
     * Shuts down in order. The tick flag stops first, then the UDP listener, ld_sender and the RTP
     * engine, then native audio, the waiting thread and the patch listener, and the SIP processor
     * last.
     */
    public void Destroy() {
        CommLinkMonThreadActive=false;
        stopRxCommLinkMsg();
        ldr.exit();
        
        rtp_exit();
        nativeaudiolib.nativeaudio_shutdown();
        closeMonService();
        patchCommand.stop();
        if(periodTick!=null)
            periodTick.remove();
        comm_sip_prs.destroy();
    }
    public synchronized void regActivityHandler(Handler h) {
        activityHandler = h;
    }
    public synchronized void unregActivityHandler() {
        activityHandler = null;
    }
    /**
     * Sends only while an activity handler is registered. The method is synchronized with register
     * and unregister, so a handler cannot be cleared between the null check and the send.
     */
    public synchronized void postActivityHandler(int msg, Object data) {
        if (activityHandler != null) {
            Message m = Message.obtain(activityHandler, msg);
            m.obj = data;
            activityHandler.sendMessage(m);
        }
    }
    
    /**
     * Case-insensitive match against idWhiteList. For example, "a01" matches an entry "A01". A
     * null list always returns false.
     */
    boolean chkWhiteList(String id) {
        if (idWhiteList != null) {
            for (String s : idWhiteList) {
                if (s.compareToIgnoreCase(id) == 0) {
                    Log.d(LOG_TAG, "chkWhiteList found" + id);
                    return true;
                }
            }
            Log.d(LOG_TAG, "chkWhiteList not found" + id);
        }
        return false;
    }
    public void addWhiteList(String[] list) {
        idWhiteList = list;
    }


    /**
     * Looks up the device by model, id and subid. It returns -1 when the device is unknown, and
     * otherwise returns whatever the SIP processor's sip_message returns.
     */
    public int make_msg(CommObj.ModelType dest_model,String id,int subid, String type,String cmd,String v) {
        IPTable dest=getDevice(dest_model, id,subid);
        if(dest==null) {
            return -1;
        }
        else {
            return comm_sip_prs.sip_message(dest,type, cmd, v);
        }
    }
    /**
     * Finds the camera by model and IP in the configuration table and hands it to the SIP
     * processor for the given line. An unknown IP returns -1.
     */
    public int setIpcam(CommObj.ModelSimple model_s,String ip,int line_id) {
        sysLog(LOG_TAG,
                "setIpcam:"+model_s+",ip:"+ip+",line:"+line_id);
        IPTable t=cnfg_prs.getDevByIp(model_s, ip);
        if(t!=null) {
            Log.d(LOG_TAG, "sel_ipcam:"+t.ip);
            return comm_sip_prs.sel_ipcam(line_id, t);
        }
        else {
            Log.e(LOG_TAG, "sel_ipcam err:"+ip);
            return -1;
        }
    }
    /**
     * Countdown decremented every 100 ms by the tick thread, unlike the 200 ms timers.
     */
    int RtpDelayCnt=0;
    /**
     * Always reports 0.
     */
    public int setIpcamResult() {
        return 0;
    }

    /**
     * Queues the monitor request and returns INTER_LINE at once, before anything is known. The
     * result comes back later through LDR_MONI_OK or LDR_MONI_FAIL in vdpHandler, which finds the
     * link through getInter.
     */
    public int monHouseHolderBySubId(int subid) {
        new CommRun(new CommLinkEvent(subid)){
            @Override
            public void run() {
                CommLinkEvent event=(CommLinkEvent)obj;
                ldr.setgroupid(local.id_bytes);
    
                ldr.monitor_ldr(event.subid);
                CommLink link=new CommLink(event.subid);
                link.hhMonInvite();
                Const.dbgBytes(this, "monHouseHolderBySubId", local.id_bytes);
                Log.d(LOG_TAG, "監視:"+event.subid);
                
            }
        };
        
        return INTER_LINE;
    }

    /**
     * Refuses with -1 while the system is busy, while a remote IP camera request is pending, or
     * while the network is down, in that order. Otherwise the chosen action sets up a SIP call, an
     * RTSP monitor or a SIP monitor.
     */
    public int makeCall(CallAction action,CommObj.ModelSimple model_s,String id,String ip) {
        Log.d("makeCall", "action:"+action+",dest_simple:"+model_s+",id:"+id+",ip:"+ip);
        if(chk_busy()) {
            Log.e("makeCall", "chk_busy:true");
            return -1;
        }
        if(remoteIpcamBusy()) {
            Log.e("busyForInter", "remoteIpcamBusy:true");
            return -1;
        }
        if(local.connected==false) {
            Log.e("makeCall", "local.connected:"+local.ip+","+local.connected);
            return -1;
        }
        switch(action) {
            case SIP_CALL:
                // Cancels any pending deferred close-all, so an earlier closeAllStreaming cannot
                // tear down this new call a few ticks later.
                ClearCloseAllStreamingCnt();
                // Without an IP, every device with the id is passed to make_call. With an IP, only
                // the one matching device is passed, and the first argument is true only when
                // calling a SystemDoor.
                if(ip==null) {
                    IPTable[] table=getDevice(model_s, id);
                    return comm_sip_prs.make_call(false,table);    
                }
                else {
                    IPTable t=cnfg_prs.getDevByIp(model_s, ip);
                    if(t==null) {
                        sysLog(LOG_TAG, "makeCall:iptable not found");
                        return -1;
                        
                    }
                    IPTable table[]={t};
                    return comm_sip_prs.make_call(model_s==CommObj.ModelSimple.SystemDoor,table);
                }
            case RTSP_MON: 
                ClearCloseAllStreamingCnt();
                IPTable t=cnfg_prs.getDevByIp(model_s, ip);
                if(t==null) {
                    sysLog(LOG_TAG, "makeCall:iptable not found");
                    return -1;
                    
                }
                // The camera invite runs later on the CommRun queue, while makeCall has already
                // returned INTER_LINE. CLIENT_RTSP_PLAY or NO_CONNECT events from rtplib then
                // drive the link.
                new CommRun(t){
                    @Override
                    public void run() {
                        
                        // Only one non-SIP link may exist at a time, so the request is dropped if
                        // one is already present when the task runs.
                        if(getInter()!=null)
                            return;
                        
                        Log.d(LOG_TAG, "Mon IPCam");
                        CommLink link=new CommLink((IPTable)obj);
                        link.ipcamInvite();
                        
                    }
                };
                return INTER_LINE;
            case SIP_MON:
                ClearCloseAllStreamingCnt();
                t=cnfg_prs.getDevByIp(model_s, ip);
                if(t==null) {
                    sysLog(LOG_TAG, "makeCall:iptable not found");
                    return -1;
                    
                }
                IPTable table[]={t};
                // SIP monitoring uses the same make_call path as a call, with the first argument
                // set to true.
                return comm_sip_prs.make_call(true,table);
        }
        // Reached only by BROADCAST_CALL.
        return -1;
    }
    public void set_aud(IOData.AudOutput act) {
        io_prs.set_aud(act);
    }
    
    public int get_hook() {
        return io_prs.get_hook();
    }
    /**
     * Starts pairing with the household unit subid, sending the current local.id_bytes as the
     * group id. Repeated calls while hh_learn_mode is set are ignored until cancel or
     * LDR_LEARN_OK.
     */
    public void households_learn(int subid) {
        new CommRun(new CommLinkEvent(subid)) {
            @Override
            public void run() {
                CommLinkEvent event=(CommLinkEvent)obj;
                if(hh_learn_mode==false) {
                    hh_learn_mode=true;
                    sysLog(LOG_TAG, "code pairs:"+local.id+", "+event.subid);
                    Const.dbgBytes(this, "對碼", local.id_bytes);
                    ldr.setgroupid(local.id_bytes);
                    ldr.learn_ldr(event.subid);
                }
            }
        };
    }
    
    public void households_learn_cancel() {
        new CommRun() {
            @Override
            public void run() {
                hh_learn_mode=false;
                ldr.cancel_learn_ldr();
                sysLog(LOG_TAG, "learn terminate");
            }
        };
    }

    /**
     * The CommLinkEvent's value field carries the seconds through to ld_sender.open_lock.
     */
    public void hh_openlock(int subid,int sec){
        new CommRun(new CommLinkEvent(subid,sec)){
            @Override
            public void run() {
                CommLinkEvent event=(CommLinkEvent)obj;
                ldr.open_lock(event.subid, event.value);
                sysLog(LOG_TAG, "OpenLock:"+event.subid+",sec:"+event.value);
            }
        };
    }
    /**
     * The CommLinkEvent's value field carries the beep argument through to ld_sender.beep.
     */
    public void hh_beep(int subid,int beep) {
        new CommRun(new CommLinkEvent(subid,beep)){
            @Override
            public void run() {
                CommLinkEvent event=(CommLinkEvent)obj;
                ldr.beep(event.subid, event.value);
            }
        };
     
    }
    public void hh_led(int subid,int value) {
        new CommRun(new CommLinkEvent(subid,value)){
            @Override
            public void run() {
                CommLinkEvent event=(CommLinkEvent)obj;
                // Any nonzero value turns the LED on, and 0 turns it off.
                ldr.armled(event.subid, event.value==0?false:true);
            }
        };
    }
    /**
     * Receives ld_sender events. It is built with the no-argument Handler constructor, so it uses
     * the Looper of the thread that constructs this object. Devices that are not Indoor ignore
     * every message. Link work is handed to CommRun tasks rather than done here.
     */
    private Handler vdpHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            
            if(local.model_simple!=CommObj.ModelSimple.Indoor)
                return;
            
            Bundle data=msg.getData();
            switch(msg.what) {
            case pvp_ret_value.LDR_MONI_OK:
                Log.i("vdpHandler:", "LDR_MONI_OK:"+data.getString("IP"));
                new CommRun(data.getString("IP")) {
                    @Override
                    public void run() {
                        CommLink link=getInter();
                        if(link!=null)
                            link.hhMonConnect((String)obj);
                    }
                };
                break;
            case pvp_ret_value.LDR_CARD_NUMBER:
                Log.d(LOG_TAG, "LDR_CARD_NUMBER 1"); 
                // Card reads are debounced to one per 1.5 s. The first read clears the flag,
                // schedules the re-enable message and fires the listeners, and any reads arriving
                // before that message are dropped.
                if(card_detect_valid) {
                    card_detect_valid=false;
                    Log.d(LOG_TAG, "LDR_CARD_NUMBER 2");
                    vdpHandler.sendEmptyMessageDelayed(1048575,1500L); 
                    execTriggerAccessCard(data);
                }
                break;
            case 1048575: // card detect re-enable
                card_detect_valid=true;
                break;
            case pvp_ret_value.LDR_TAMP_ALARM:
                Log.i("vdpHandler:", "LDR_TAMP_ALARM");
                execTriggerHHTamper(data);
                break;
            case pvp_ret_value.LDR_LEARN_OK:
                Log.i("vdpHandler:", "LDR_LEARN_OK");
                new CommRun() {
                    @Override
                    public void run() {
                        hh_learn_mode=false;
                        execCodePairResp("對碼成功");
                        sysLog(LOG_TAG, "learn success");
                        sendR1(1504,"1");
                    }
                };
                break;
            case pvp_ret_value.LDR_MONI_FAIL:
                // SUBID arrives as a string and is converted with conv_subid before the intercom
                // link is told that monitoring failed.
                new CommRun(data.getString("SUBID")) {
                    @Override
                    public void run() {
                        CommLink link=getInter();
                        if(link!=null) {
                            link.hhMonFail(conv_subid((String)obj));
                        }
                    }
                };
                break;
            case pvp_ret_value.LDR_HOME_ANSWER: // another indoor unit answered
                new CommRun(data.getString("SUBID")) {
                    @Override
                    public void run() {
                        CommLink link=getInter();
                        if(link!=null) {
                            link.hhCallOthersAns(conv_subid((String)obj));
                        }
                    }
                };
                break;
            case pvp_ret_value.LDR_CALLIN: // household door bell
                // ignore repeated bells while the delay counter runs
                if(hhCallDelay==0) {
                    // Blocks further household bells for 20 ticks, which is 4 s. The tick thread
                    // counts hhCallDelay back down.
                    hhCallDelay=COMM_LINK_MON_TICK*4;
                    new CommRun(data) {
                        @Override
                        public void run() {
                            Bundle data=(Bundle) obj;
                            String ip=data.getString("IP");
                            String sub=data.getString("SUBID");
                            boolean f=true;
                            // A bell without both IP and SUBID in its bundle is dropped. The 4 s
                            // delay already started still applies.
                            if(ip==null||sub==null) {
                                return;
                            }
                            // Starts the UDP listener, so Answer messages from other indoor units
                            // reach hdlUdpCommLinkRx while this bell rings.
                            createRxCommLinkMsg();
                            CommLink link=new CommLink(conv_subid(sub),ip);
                            CommLink prev=getLinkObj();
                            // With no active link, the bell starts at once.
                            if(prev==null) {
                                link.hhCallStart();
                                link.hhCallInvite();
                                Log.d(LOG_TAG, "住戶門口機呼叫  new");
                            }
                            else {
                                // An active SIP link is always replaced by the bell. A non-SIP
                                // link is replaced only when ldr.compare_ip returns false for the
                                // bell's IP.
                                if(prev instanceof CommSIP) {
                                    f=true;
                                }
                                else {
                                    f=ldr.compare_ip(ip)==false;
                                }
                                if(f) {
                                    // setEventWhenClose queues the new link to start once the
                                    // previous one closes. If it returns false, a link is already
                                    // queued, so this bell is logged and dropped.
                                    if(prev.setEventWhenClose(link)==true) {
                                        link.hhCallStart();
                                        prev.talk_close();
                                    }
                                    else {
                                        Log.d(LOG_TAG, "前一通已準備啟動，忽略此次住戶門口機呼叫");
                                    }
                                }
                            }
                        }
                    };
                }
                break;
            }
        }
    };


    void stop_music() {
        stopMusic(LOG_TAG, SoundPrs.Channel.SOUND_MELODY);
    }
    
    public void testPlay(int i) {
    }

    /**
     * The file must exist when the setting changes. Otherwise the melody's filename is cleared to
     * null rather than kept pointing at a missing file.
     */
    void updateCustomMusic(SoundPrs.Music m,String filename) {
        File f = new File(filename);
        if(f.exists()) {
            m.setFilename(filename);
        }
        else {
            m.setFilename(null);
        }
    }
    int hhCallDelay=0;
    /**
     * Picks the melody from the local model and the caller's model, at volumn_incoming_music. On
     * Indoor, a caller with the same id gets the indoor tone and a different id gets the neighbour
     * tone, while Emergency uses the household door tone. On Management, Emergency and unknown
     * callers use the system door tone. Other local models, or mute, play nothing.
     */
    void play_incoming_call(IPTable dest) {
        if(cnfg_incoming_mute.v==false) {
            switch(local.model_simple) {
            case Indoor:
                switch(dest.model_simple) {
                case SystemDoor:
                    playMusic(LOG_TAG,SoundPrs.Channel.SOUND_MELODY,music_sysdoor,10,volumn_incoming_music);
                    break;
                case Indoor:
                    if(local.id.compareTo(dest.id)==0) {
                        playMusic(LOG_TAG,SoundPrs.Channel.SOUND_MELODY,music_indoor,10,volumn_incoming_music);
                    }
                    else {
                        playMusic(LOG_TAG,SoundPrs.Channel.SOUND_MELODY,music_neib,10,volumn_incoming_music);
                    }
                    break;
                case HH_Door:
                    playMusic(LOG_TAG,SoundPrs.Channel.SOUND_MELODY,music_indoor_hh,10,volumn_incoming_music);
                    break;
                case Management:
                    playMusic(LOG_TAG,SoundPrs.Channel.SOUND_MELODY,music_admin,10,volumn_incoming_music);
                    break;
                case Emergency:
                    playMusic(LOG_TAG,SoundPrs.Channel.SOUND_MELODY,music_indoor_hh,10,volumn_incoming_music);
                    break;
                default:
                    playMusic(LOG_TAG,SoundPrs.Channel.SOUND_MELODY,music_sysdoor,10,volumn_incoming_music);
                    break;
                }
                break;
            case Management:
                switch(dest.model_simple) {
                    case SystemDoor:
                        playMusic(LOG_TAG,SoundPrs.Channel.SOUND_MELODY,music_sysdoor,10,volumn_incoming_music);
                        break;
                    case Indoor:
                        playMusic(LOG_TAG,SoundPrs.Channel.SOUND_MELODY,music_indoor,10,volumn_incoming_music);
                        break;
                    case Management:
                        playMusic(LOG_TAG,SoundPrs.Channel.SOUND_MELODY,music_admin,10,volumn_incoming_music);
                        break;
                    case Emergency:
                        playMusic(LOG_TAG,SoundPrs.Channel.SOUND_MELODY,music_sysdoor,10,volumn_incoming_music);
                        break;
                    default:
                        playMusic(LOG_TAG,SoundPrs.Channel.SOUND_MELODY,music_sysdoor,10,volumn_incoming_music);
                        break;
                }                
                break;
            default:
                break;
            }
        }
    }

    /**
     * Does nothing before rtp_init or after rtp_exit, when vdprtp is null. Otherwise it locks on
     * vdprtp, the same lock rtp_get_surface_view uses, while storing the view.
     */
    public void rtp_set_live_surface_view(SurfaceView mVideoView) {
        if(vdprtp!=null) {
            synchronized (vdprtp) {
                mLiveVideoView=mVideoView;
                vdprtp.setLiveSurfaceView(mVideoView);
                Log.e(LOG_TAG,"Set Live Surface View!");
            }
        }
    }
    public void rtp_clr_live_surface_view() {
    }
    /**
     * Stores the playback view under the vdprtp lock, so rtp_get_surface_view reads a consistent
     * value.
     */
    public void rtp_set_surface_view(SurfaceView mVideoView) {
        if(vdprtp!=null) {
            synchronized (vdprtp) {
                this.mVideoView=mVideoView;
                vdprtp.setPlaySurfaceView(mVideoView);
                sysLog(LOG_TAG,"Set Surface View:"+(mVideoView!=null));
            }
        }
    }
    public void rtp_clr_surface_view() {
    }
    
    /**
     * Starts receiving broadcast audio from the group. Loss of that stream is reported later
     * through RTP_BROADCAST_AUDIO_STOP in the rtplib listener.
     */
    public synchronized void setAudioMultiCastIpGroup(String ip,int port) {
        sysLog(LOG_TAG,"setAudioMultiCastIpGroup, IP:"+ip+",port:"+port);
        vdprtp.StartBroadcastAudioRxRtp(ip,port);
        sysLog(LOG_TAG,"setAudioMultiCastIpGroup end");
    }
    
    public synchronized void stopAudioMultiCast() {
        sysLog(LOG_TAG,"stopAudioMultiCast");
        vdprtp.StopBroadcastAudioRxRtp();
        sysLog(LOG_TAG,"stopAudioMultiCast end");
    }
    
    /**
     * Returns null when vdprtp is null, even if a view was set before rtp_exit.
     */
    public SurfaceView rtp_get_surface_view() {
        if(vdprtp==null)
            return null;
        synchronized (vdprtp) {
            return mVideoView;
        }
    }
    
    /**
     * Any nonzero result from h264openRecordFile counts as success. Zero, or a null vdprtp,
     * returns false.
     */
    public synchronized boolean videoRecordStart(String filename) {
        if(vdprtp!=null) 
        {   
            Log.i(LOG_TAG, "Start Record");
            if(vdprtp.h264openRecordFile(filename)!=0) {
                Log.i("H264File", "Open H264 MP4 OK!");
                return true;
            }
            else {
                Log.i("H264File", "Open H264 MP4 Error!");
                return false;
            }
        }
        return false;
    }
    public synchronized void stopRtpDisplay() {
        if(vdprtp!=null) 
        {   
            Log.i(LOG_TAG, "Stop Record");
            vdprtp.stopRtpDisplay();
        }
    }
    
    public synchronized void stopLiveDisplay() {
        if(vdprtp!=null) 
        {   
            Log.i(LOG_TAG, "Stop Record");
            vdprtp.stopLiveDisplay();
        }
    }
    
    public synchronized void videoRecordStop() {
        if(vdprtp!=null) 
        {   
            Log.i(LOG_TAG, "Stop Record");
            vdprtp.h264closeRecordFile();
        }       
    }
    public synchronized  void setMicGain(int gain) {
        vdprtp.setMicGain(gain);
    }

    /**
     * Builds the RTP engine and attaches its listener before start. Local RTSP play, teardown and
     * connect failure become CommRun tasks on the intercom link from getInter. Remote-client
     * events go to remotePlayStatus, which clears the remote IP camera wait, and audio errors or
     * broadcast loss are reported with sendR1.
     */
    public void rtp_init(){
        vdprtp=new rtplib(context_fixed,5544);
        vdprtp.setMicGain(20);
        synchronized (vdprtp) {
            vdprtp.setOnInfoListener(new rtplib.OnInfoListener() {

                @Override
                public void onStateChange(int what, int extra) {
                    System.out.println("what="+what+"  extra="+extra);
                    switch (what) {
                    // The RTSP client is playing, so the intercom link, if one still exists, is
                    // told that the stream and the camera connection are up.
                    case rtplibevent.CLIENT_RTSP_PLAY:
                        new CommRun() {
                            @Override
                            public void run() {
                                Log.d("rtplibevent", "CLIENT_RTSP_PLAY");
                                CommLink link=getInter();
                                if(link!=null) {
                                    link.rtspPlayOk();
                                    link.ipcamConnect();
                                }
                            }
                        };
                        break;
                    // The stream was torn down, so the intercom link, if one still exists, runs
                    // its RTSP and camera teardown steps.
                    case rtplibevent.CLIENT_RTSP_TEARDOWN:
                        new CommRun() {
                            @Override
                            public void run() {
                                Log.d("rtplibevent", "CLIENT_RTSP_TEARDOWN");
                                CommLink link=getInter();
                                if(link!=null) {
                                    link.rtspTearDown();
                                    link.tearDown();                       
                                }
                            }
                        };
                        break;
                    // The connection failed, so the intercom link, if one still exists, runs its
                    // RTSP and camera failure steps.
                    case rtplibevent.CLIENT_RTSP_NO_CONNECT:
                        new CommRun() {
                            @Override
                            public void run() {
                                Log.d("rtplibevent", "CLIENT RTSP_NO_CONNECT");
                                CommLink link=getInter();
                                if(link!=null) {
                                    link.rtspFail();
                                    link.ipcamFail();                   
                                }
                            }
                        };
                        break;
                    case rtplibevent.REMOTE_CLIENT_RTSP_PLAY:
                    case rtplibevent.REMOTE_CLIENT_RTSP_TEARDOWN:
                    case rtplibevent.REMOTE_CLIENT_RTSP_NO_CONNECT:
                    case rtplibevent.REMOTE_CLIENT_RTSP_CLOSE:
                        remotePlayStatus(what);
                        break;
                    // extra carries the port of the lost broadcast stream and is forwarded with
                    // sendR1.
                    case rtplibevent.RTP_BROADCAST_AUDIO_STOP: // broadcast audio rtp lost
                        System.out.println("Audio Broadcast Rtp lost, port="+extra);
                        sendR1(3404,extra);
                        break;
                    case rtplibevent.ERROR_AUDIO_RECORD:
                        System.out.println("ERROR_AUDIO_RECORD");
                        sendR1(3407,1);
                        break;
                    case rtplibevent.ERROR_AUDIO_PLAY:
                        System.out.println("ERROR_AUDIO_PLAY");
                        sendR1(3406,1);
                        break;
                    }
                }
            });
            vdprtp.start();
        }
    }

    /**
     * Exits the engine under lockStreaming, so it does not happen in the middle of a stream start
     * or stop. It then sets vdprtp to null, which turns the null-checked methods into no-ops.
     */
    public void rtp_exit() {
        sysLog(LOG_TAG,"vdprtp exit"+vdprtp);
        if(vdprtp!=null) {
            synchronized (lockStreaming) {
                sysLog(LOG_TAG,"vdprtp.exit()");
                vdprtp.exit();
            }
            vdprtp=null;
        }
    }

    /**
     * Hold or resume lockout in 200 ms ticks, counted down by the tick thread.
     */
    int hold_resume_tmr=0;
    /**
     * Decrements once per tick and clamps negative values back to 0, so HoldResumeBusy is true
     * only while ticks remain.
     */
    void HoldResumeProcess() {
        if(hold_resume_tmr>0) {
            hold_resume_tmr--;
            Log.d("HoldResumeProcess", "hold_resume_tmr:"+hold_resume_tmr);
        }
        if(hold_resume_tmr<0) {
            hold_resume_tmr=0;
        }
    }
    boolean HoldResumeBusy() {
        if(hold_resume_tmr>0)
            return true;
        return false;
    }
    //暫停200ms單位
    void HoldResumeTmr(int ms) {
        Log.d("HoldResumeProcess", "hold_resume_tmr="+hold_resume_tmr);
        // Integer division in 200 ms units. For example, 1000 ms gives 5 ticks (1 s busy), while
        // 150 ms gives 0, so HoldResumeBusy stays false. The log above shows the value being
        // replaced.
        hold_resume_tmr=ms/200;
    }
    
    /**
     * These wrappers serialize single rtplib calls with the pool start and stop code through
     * lockStreaming.
     */
    public void setVideoPath(String rtsp) {
        synchronized (lockStreaming) {
            vdprtp.setVideoPath(rtsp);
        }
    }
    public void stopPlayback() {
        synchronized (lockStreaming) {
            vdprtp.stopPlayback();
        }
    }
    public void StartAudioTxRtp(String ip,int port,int session) {
        synchronized (lockStreaming) {
            vdprtp.StartAudioTxRtp(ip, port,session);
        }
    }
    public void StopAudioTxRtp(int session) {
        synchronized (lockStreaming) {
            vdprtp.StopAudioTxRtp(session);
        }
    }

    /**
     * Remote Ipcam Play Control
     */
    String reIpcamPath=null;
    /**
     * Last remote camera target, kept only for logs. reIpcamPlay follows REMOTE_CLIENT events. The
     * two wait flags mark a pending start or stop, and the busy timer limits how long makeCall and
     * busyForSip refuse while they wait.
     */
    String reIpcamIp=null;
    int reIpcamPort;
    boolean reIpcamPlay=false;
    public int remoteIpcamBusyTimer=0;
    boolean remoteIpcamWaitPlay=false;
    boolean remoteIpcamWaitStop=false;
    /**
     * lockStreaming orders every rtplib stream call and pool allocation. lockRemote guards the
     * remote camera state and is also the monitor remoteIpcamExecStart waits on.
     */
    Object lockStreaming = new Object();
    Object lockRemote = new Object();

    /**
     * Busy while the remote camera timer is nonzero. It is set to 25 ticks (5 s) by each start or
     * stop and cleared early by the matching rtplib event.
     */
    boolean remoteIpcamBusy() {
        if(remoteIpcamBusyTimer!=0)
            return true;
        return false;
    }
    void remoteIpcamBusyTimerInit() {
        remoteIpcamBusyTimer=COMM_LINK_MON_TICK*5;
    }
    /**
     * After the 5 s timer runs out, any start or stop still awaiting an rtplib event is abandoned
     * and both wait flags are cleared. A request that never gets an answer therefore blocks new
     * calls for at most 5 s.
     */
    void remoteIpcamProcess() {
        synchronized (lockRemote) {
            if(remoteIpcamBusyTimer>0) {
                remoteIpcamBusyTimer--;
                Log.d("remoteIpcamProcess", "remoteIpcamBusyTimer:"+remoteIpcamBusyTimer);
            }
            if(remoteIpcamBusyTimer<=0) {
                if(remoteIpcamWaitStop||remoteIpcamWaitPlay) {
                    Log.d("remoteIpcamProcess", "vdprtp is not response. remoteIpcamWaitStop:"+remoteIpcamWaitStop+",remoteIpcamWaitPlay:"+remoteIpcamWaitPlay);
                }
                remoteIpcamWaitStop=false;
                remoteIpcamWaitPlay=false;
            }
        }
    }
    /**
     * Runs on the rtplib callback thread. Play sets reIpcamPlay and ends a pending start.
     * Teardown, no-connect and close clear it and end a pending stop.
     */
    void remotePlayStatus(int event) {
        synchronized (lockRemote) {
            switch(event) {
                case rtplibevent.REMOTE_CLIENT_RTSP_PLAY:
                    reIpcamPlay=true;
                    Log.d("remotePlayStatus", "REMOTE_CLIENT_RTSP_PLAY");
                    ClrTimerWhenPlay("REMOTE_CLIENT_RTSP_PLAY");
                    break;
                case rtplibevent.REMOTE_CLIENT_RTSP_TEARDOWN:
                    reIpcamPlay=false;
                    Log.d("remotePlayStatus", "REMOTE_CLIENT_RTSP_TEARDOWN");
                    ClrTimerWhenStop("REMOTE_CLIENT_RTSP_TEARDOWN");
                    break;
                case rtplibevent.REMOTE_CLIENT_RTSP_NO_CONNECT:
                    reIpcamPlay=false;
                    Log.d("remotePlayStatus", "REMOTE_CLIENT_RTSP_NO_CONNECT");
                    ClrTimerWhenStop("REMOTE_CLIENT_RTSP_NO_CONNECT");
                    break;
                case rtplibevent.REMOTE_CLIENT_RTSP_CLOSE:
                    reIpcamPlay=false;
                    Log.d("remotePlayStatus", "REMOTE_CLIENT_RTSP_CLOSE");
                    ClrTimerWhenStop("REMOTE_CLIENT_RTSP_CLOSE");
                    break;
            }
        }
    }
    /**
     * Clears the timer only if a start was awaited. A stray play event during a pending stop
     * leaves the stop's timer running.
     */
    void ClrTimerWhenPlay(String msg) {
        if(remoteIpcamWaitPlay==true) {
            remoteIpcamWaitPlay=false;
            remoteIpcamBusyTimer=0;
            Log.d("ClrTimerWhenPlay", "Clear Timer:"+msg);
        }
    }
    void ClrTimerWhenStop(String msg) {
        if(remoteIpcamWaitStop==true) {
            remoteIpcamWaitStop=false;
            remoteIpcamBusyTimer=0;
            Log.d("ClrTimerWhenStop", "Clear Timer:"+msg);
        }
    }
    /**
     * Ignores a request missing a path or IP. If a remote stream is playing, it stops it and polls
     * up to 25 times at 200 ms (5 s) for remotePlayStatus to clear reIpcamPlay, then adds a 200 ms
     * pause. The wait releases only lockRemote, so when called from txStart, lockStreaming stays
     * held throughout. If the stream is still playing after the wait, the flag is forced false and
     * the new start goes ahead.
     */
    void remoteIpcamExecStart(String path, String ip,int port) {
        synchronized (lockRemote) {
            if(path==null||ip==null) {
                Log.d("remoteIpcamExecStart", "error. Ip:"+ip+",Port:"+port+",Path:"+path);
                return ;
            }
            if(reIpcamPlay) {
                Log.d("remoteIpcamExecStart", "force stop Ip:"+reIpcamIp+",Port:"+reIpcamPort+",Path:"+reIpcamPath);
                vdprtp.StopRemoteVideoTxRtp();
                int dc=COMM_LINK_MON_TICK*5;
                while(dc>0) {
                    // wait releases lockRemote, so remotePlayStatus can clear reIpcamPlay meanwhile
                    try {
                        lockRemote.wait(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    dc--;
                    if(reIpcamPlay==false) {
                        delay(200);
                        break;
                    }
                }
                if(reIpcamPlay==true) {
                    Log.d("remoteIpcamExecStart", "Stop Ipcam Error:");
                    reIpcamPlay=false;
                }
            }
            reIpcamPath=path;
            reIpcamIp=ip;
            reIpcamPort=port;
            Log.d("remoteIpcamExecStart", "Connect to Ip:"+reIpcamIp+",Port:"+reIpcamPort+",Path:"+reIpcamPath);
            // Arms the start wait and the 5 s busy timer before asking rtplib to play, so the play
            // event can clear them even if it arrives immediately.
            remoteIpcamWaitPlay=true;
            remoteIpcamBusyTimerInit();
            vdprtp.StartRemoteVideoTxRtp(path, ip, port);
        }
    }
    /**
     * Arms the stop wait and the 5 s busy timer, then asks rtplib to stop. A teardown, no-connect
     * or close event clears both.
     */
    void remoteIpcamExecStop() {
        synchronized (lockRemote) {
            Log.d("remoteIpcamExecStop", "ipcamIp:"+reIpcamIp+",ipcamPort:"+reIpcamPort+",ipcamPath:"+reIpcamPath);
            remoteIpcamWaitStop=true;
            remoteIpcamBusyTimerInit();
            vdprtp.StopRemoteVideoTxRtp();
        }
    }
  
    
    
    /**
     * Fixed pools built by init_av_port. Slots are never replaced, only marked used or unused, and
     * a port slot's number changes whenever ResPortNum.close draws a new one.
     */
    ResSession poolSession[]=new ResSession[AUDIO_PORT_NUM];
    ResPortNum poolResPort[]=new ResPortNum[AUDIO_PORT_NUM];
    /**
     * Hands out the first unused port and marks it in use, returning null when all 12 are taken.
     * The free count is taken outside the lock and serves only the log.
     */
    ResPortNum getFreePort() {
        int freeNum=0;
        for(ResPortNum d:poolResPort) {
            if(d.used==false)
                freeNum++;
        }
        sysLog("getFreePort", "FreePortNum:"+freeNum);
        synchronized (lockStreaming) {
            for(ResPortNum d:poolResPort) {
                if(d.used==false) {
                    d.setInUsed();
                    return d; 
                }
            }
        }
        return null;
    }
    
    /**
     * All-or-nothing allocation. For example, need=3 with only 2 free returns null and marks
     * nothing, while need=3 with 5 free marks and returns the first 3 found. need=0 also returns
     * null, because the equality check only runs after a free session is counted.
     */
    ResSession[] getFreeSession(int need) {
        synchronized (lockStreaming) {
            ResSession set[]=new ResSession[need];
            int freeNum=0;
            for(ResSession d:poolSession) {
                if(d.used==false)
                    freeNum++;
            }
            sysLog("getFreeSession", "FreeSessionNum:"+freeNum+",need:"+need);
            freeNum=0;
            for(ResSession d:poolSession) {
                if(d.used==false) {
                    set[freeNum]=d;
                    freeNum++;
                    if(freeNum==need) {
                        for(ResSession dd:set)
                            dd.setInUsed();
                        return set;
                    }
                }
            }
            return null;
        }
    }
    /**
     * Gives session i the id 0x8000+i and port slot i the number 20000+2i. alloc_port immediately
     * replaces those port numbers with random ones.
     */
    void init_av_port() {   
        for(int ii=0;ii<AUDIO_PORT_NUM;ii++) {
            poolSession[ii]=new ResSession(0x8000+ii);
            poolResPort[ii]=new ResPortNum(20000+ii*2);
            Log.d("create session", "session:"+poolSession[ii].session);
        }
        alloc_port();
    }
    
    /**
     * Draws random even ports until one matches no slot in the pool. For example, Math.random() =
     * 0.5 gives 2500*2 = 5000, so port 25000 is taken unless a slot already holds it.
     */
    int get_new_port() {
        int port;
        boolean reset;
        do 
        {
            //20000 + even offset 0~9998
            port=20000+((int)(Math.random()*5000))*2;
            Log.d("get port", "port:"+port);
            reset=false;
            for(int ii=0;ii<AUDIO_PORT_NUM;ii++) {
                if(poolResPort[ii].port==port) {
                    reset=true;
                    break;
                }
            }
        }while(reset);
        return port;
    }
    
    /**
     * Zeroing every slot first means the earlier numbers cannot block a draw. Each new port is
     * then checked only against the slots already reassigned in this loop.
     */
    void alloc_port() {
        for(int ii=0;ii<AUDIO_PORT_NUM;ii++) {
            poolResPort[ii].port=0;
        }
        for(int ii=0;ii<AUDIO_PORT_NUM;ii++) {
            poolResPort[ii].port=get_new_port();
            Log.d("create port", "port:"+poolResPort[ii].port);
        }
    }
    
    
    /**
     * Marks every session and port unused and drops the port session lists, but keeps the current
     * port numbers, unlike ResPortNum.close, which draws a new one.
     */
    void reinit_av_port() {
        for(int ii=0;ii<AUDIO_PORT_NUM;ii++) {
            poolSession[ii].setUnUsed();
            poolResPort[ii].setUnUsed();
        }
        Log.d(LOG_TAG,"reinit av port");
    }


    /**
     * Called by every makeCall branch, so a close-all deferred by closeAllStreaming is cancelled
     * by a new call.
     */
    void ClearCloseAllStreamingCnt(){
        synchronized (MutexClearStreamCnt){
            CloseAllStreamingCounter=0;
            Log.i(LOG_TAG,"Clear CloseAllStreamingCounter!");
        }
    }
    /**
     * Defers closeAllComm by 15 ticks (3 s) rather than running it at once. A call placed in that
     * window cancels it.
     */
    public void closeAllStreaming() {
        synchronized (MutexClearStreamCnt){
            CloseAllStreamingCounter=15;
            Log.i(LOG_TAG,"Prevare to exec stop all streaming!");
        }
    }

    /**
     * Sends patch_talk_close to SIP links only, leaving the intercom link alone. The list lock is
     * held, so no link is added or recycled during the pass.
     */
    void closeAllSipComm() {
        synchronized (commLinkedList) {
            Log.i(LOG_TAG,"CloseAllSipComm Now!");
            for(CommLink item:commLinkedList) {
                if(item.sip_mode) {
                    CommSIP sip=(CommSIP)item;
                    sip.patch_talk_close();
                }
            }    

        }

    }

    /**
     * Holds the list lock throughout. It asks every link to close, then stops audio and video
     * transmit and receive with pauses between rtplib calls, and on Management also stops remote
     * camera transmit. The pool is reset last, so no slot stays marked in use after a lost network
     * or an expired deferred close.
     */
    void closeAllComm() {
        synchronized (commLinkedList) {   
            Log.i(LOG_TAG,"CloseAllComm Now!");
            for(CommLink item:commLinkedList) {
                item.talk_close();
            }
            try {
                Thread.sleep(300);
            } catch (Exception e) {
                e.printStackTrace();
            }
            vdprtp.StopAudioTxRtp(0);
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            vdprtp.StopVideoTxRtp(0);
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            vdprtp.StopAudioRxRtp();
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            vdprtp.StopVideoRxRtp();
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(local.model_simple==CommObj.ModelSimple.Management) {
                vdprtp.StopRemoteVideoTxRtp();
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            reinit_av_port();
            Log.i(LOG_TAG,"CloseAllComm Finish!");
        }
    }
    /**
     * The intercom path needs a fully idle system. Any link at all, SIP or not, makes it busy, as
     * do the busy timers.
     */
    boolean busyForInter() {
        synchronized (commLinkedList) {
            if(remoteIpcamBusy()) {
                Log.e("busyForInter", "remoteIpcamBusy:true");
                return true;
            }   
            if(chk_busy()) {
                Log.e("busyForInter", "chk_busy:true");
                return true;
            }
            if(commLinkedList.size()>0) {
                Log.e("busyForInter", "In Private Mode.");
                return true;
            }
            return false;
        }
    }
    /**
     * SIP can run beside other SIP links but not beside the intercom link. For example, with
     * lineMax = 2, one SIP link is still free while two are busy, and any non-SIP link is busy at
     * once.
     */
    boolean busyForSip() {
        synchronized (commLinkedList) {
            if(remoteIpcamBusy()) {
                Log.e("busyForInter", "remoteIpcamBusy:true");
                return true;
            }   
            if(chk_busy()) {
                Log.e("busyForInter", "chk_busy:true");
                return true;
            }
                int count=0;
                for(CommLink item:commLinkedList) {
                    if(item.sip_mode==false) {
                        return true;
                    }
                    count++;
                }
                if(count>=lineMax)
                    return true;
                return false;
        }
    }

    public CommLink get_comm_by_line(int line) {
        return getComm(line);
    }
    /**
     * INTER_LINE selects the non-SIP link from getInter, and any other value matches a link's
     * line_id. It returns null when nothing matches.
     */
    CommLink getComm(int line_id) {
        synchronized(commLinkedList) {
            // line 100 selects the intercom link
            if(line_id!=INTER_LINE) {
                for(CommLink item:commLinkedList) {
                    if(item.line_id==line_id)
                        return item;
                }
            }
            else {
                return getInter();
            }
            return null;
        }
    }
    /**
     * Returns the oldest link still in the list, of any kind, or null when the list is empty.
     */
    CommLink getLinkObj() {
        synchronized (commLinkedList) {
            for(CommLink item:commLinkedList) {
                return item;
            }
            return null;
        }
    }

    /**
     * Returns the first non-SIP link. Code here treats it as the only one, because RTSP monitoring
     * and busyForInter refuse a second.
     */
    CommLink getInter() {
        synchronized (commLinkedList) {
            for(CommLink item:commLinkedList) {
                if(item.sip_mode==false)
                    return item;
            }
            return null;
        }
    }
    /**
     * Matches SIP links only. A link's curMip takes precedence over its dest.ip, and links with
     * neither are skipped.
     */
    CommLink searchDest(String ip) {
        synchronized (commLinkedList) {
            for(CommLink item:commLinkedList) {
                if(item.sip_mode==false)
                    continue;
                CommSIP sip=(CommSIP)item;
                if(sip.dest.ip==null&&sip.curMip==null)
                    continue;
                if(sip.curMip!=null) {
                    if(ip.compareTo(sip.curMip)==0) {
                        return item;
                    }
                }
                else if(ip.compareTo(sip.dest.ip)==0) {
                    return item;
                }
            }
            return null;
        }
    }
    
    int getAliveLineNum() {
        synchronized (commLinkedList) {
            return commLinkedList.size();
        }
    }
    /**
     * One flag per line id. A link's line_id is its index here, so at most 10 links can be active,
     * and a freed index is reused by the next add.
     */
    boolean commGroupPool[]=new boolean[10];
    /**
     * Default limit of one SIP link, used by busyForSip and changed through setLineNum.
     */
    int lineMax=1;
    
    public void setLineNum(int num) {
        lineMax=num;
        sysLog(LOG_TAG,"setLineNum:"+lineMax);
    }
    
    /**
     * Takes the lowest free slot, stores its index in obj.line_id and appends the link. It returns
     * -1 with the link not added when all 10 slots are used, and it starts the 3 s busy window
     * either way.
     */
    int addCommGroup(CommLink obj) {
        synchronized(commLinkedList) {
            set_busy();
            for (int ii = 0; ii < commGroupPool.length; ii++) {
                if(commGroupPool[ii]==false) {
                    commGroupPool[ii]=true;
                    commLinkedList.add(obj);
                    obj.line_id=ii;
                    return ii;
                }
            }
            return -1;
        }
    }
    /**
     * Frees the slot and removes the link only when its line_id is within the pool. A null link or
     * an out-of-range id only logs, yet still restarts the busy window.
     */
    void recycleCommGroup(CommLink obj) {
        synchronized(commLinkedList) {
            set_busy();
            int line=-1;
            if(obj!=null) {
                line=obj.line_id;
            }
            sysLog(LOG_TAG, "recycleCommGroup:"+line);
            if(line>=0&&line<commGroupPool.length) {
                commGroupPool[line]=false;
                commLinkedList.remove(obj);
            }
            sysLog(LOG_TAG, "commLinkedList:"+commLinkedList.size());
        }
    }
    
    /**
     * Compares with IPTable.equals against each link's dest and returns the first match or null.
     */
    CommLink searchCommGroup(IPTable dest) {
        synchronized(commLinkedList) {
            for(CommLink item:commLinkedList) {
                if(dest.equals(item.dest))
                    return item;
            }
            return null;
        }
    }
    
    boolean chk_busy() {
        if(sysBusyCnt!=0)
            return true;
        return false;
    }
    /**
     * Busy for 15 ticks, which is 3 s, counted down by the tick thread.
     */
    void set_busy() {
        sysBusyCnt=COMM_LINK_MON_TICK*3;
    }
    void clr_busy() {
        sysBusyCnt=0;
    }
    /**
     * This thread only waits on its own monitor in 1 s steps until closeMonService sets monSipStop
     * and notifies it. The flag is checked again under the lock, so a stop request made between
     * checks is not missed.
     */
    void startMonService() {
        monService =new Thread(new Runnable() {
            @Override
            public void run() {
                while(monSipStop==false) {
                    synchronized (monService) {
                        if(monSipStop!=false)
                            break;
                        try {
                            monService.wait(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Log.d(LOG_TAG, "monService Stop!");
            }
        });
        monService.start();
    }
    void closeMonService() {
        synchronized (monService) {
            monSipStop=true;
            monService.notify();
        }
    }

    /**
     * One transmit session. getFreeSession marks it used, open attaches it to a receive port,
     * setPort gives the remote endpoint, and txStart starts sending according to its type. close,
     * a port close or the watchdog return it to the pool.
     */
    class ResSession {
        SessionType type;
        int session;
        String ip;
        String path;
        int port;
        ResPortNum res_port;
        boolean used=false;
        int wdt=0;
        boolean start=false;
        ResSession(int session){
            ip=null;
            path=null;
            port=0;
            res_port=null;
            this.session=session;
        }
        
        void setInUsed() {
            used=true;
            start=false;
            res_port=null;
            Log.d("ResSession", "InUsed Session:"+session);
        }
        void setUnUsed() {
            used=false;
            start=false;
            res_port=null;
            wdt=0;
            Log.d("ResSession", "UnUsed Session:"+session);
        }

        /**
         * Registering with the port lets ResPortNum.close close this session too. The log shows
         * this.port, which is still the previous remote port until setPort runs.
         */
        void open(CommSIP sip,ResPortNum port,SessionType type,String ip) {
            this.res_port=port;
            this.type=type;
            this.ip=ip;
            wdt=0;
            port.regSession(this);
            Log.d("ResSession", "Open Session:"+session+",Port:"+this.port+",Type:"+type); 
        }
        
        /**
         * Returns 1 when the remote IP or port differs from the stored one and 0 otherwise. For
         * example, the same IP with port 30000 stored and 30002 given returns 1. Either way, the
         * new values are stored and the watchdog is reset.
         */
        int setPort(String ip,int port) {
            int update=0;
            if(port!=this.port||ip.compareTo(this.ip)!=0) {
                update=1;
            }
            else {
                update=0;
            }
            this.port=port;
            this.ip=ip;
            wdt=0;
            sysLog("ResSession", "SetPort Session:"+session+",Port:"+port+",Type:"+type);
            return update;
        }
        /**
         * Ignored unless the session type is IPCAM, where the path later goes to
         * remoteIpcamExecStart.
         */
        void setPath(String path) {
            synchronized (lockStreaming) {
                if(type!=SessionType.IPCAM)
                    return;
                Log.d("setPath", "Path:"+path);
                this.path=path;
                wdt=0;
            }
        }
        
        /**
         * Audio and Video start only once, guarded by start. IPCAM goes through
         * remoteIpcamExecStart each time, which stops any playing remote stream first. start is
         * set after every switch arm.
         */
        void txStart() {
            synchronized (lockStreaming) {
                switch(type) {
                    case Audio:
                    {
                        if(start==true) {  
                            return ;
                        }
                        Log.d("ResSession", "StartTxAudio Session:"+session+",IP:"+ip+",Port:"+port+",Type:"+type);
                        vdprtp.StartAudioTxRtp(ip,port,session);
                    }
                    break;
                    case Video:
                    {
                        if(start==true) {  
                            return ;
                        }
                        Log.d("ResSession", "StartTxVideo Session:"+session+",IP:"+ip+",Port:"+port+",Type:"+type);
                        vdprtp.SetRtspClientDebugLevel(7);
                        vdprtp.StartVideoTxRtp(ip,port,session);
                }
                break;
                case IPCAM:
                {
                    remoteIpcamExecStart(path,ip,port);
                }
                break;
            }
            start=true;
        }
        }
        
        void txStop() {
            txStop(false);
        }
        /**
         * Does nothing unless the session was started. The start flag is cleared before the rtplib
         * stop call, so a repeated stop is a no-op.
         */
        synchronized void txStop(boolean force) {
            synchronized (lockStreaming) {
                if(start) {
                    start=false;
                    switch(type) {
                        case Audio:
                        {
                            Log.d("ResSession", "StopTxAudio Session:"+session+",Type:"+type);
                            vdprtp.StopAudioTxRtp(session);
                        }
                        break;
                        case Video:
                        {
                            Log.d("ResSession", "StopTxVideo Session:"+session+",Type:"+type);
                            vdprtp.StopVideoTxRtp(session);
                        }
                        break;
                        case IPCAM:
                        {
                            remoteIpcamExecStop();
                        }
                }   
            }
            }   
        }
        /**
         * Already-free sessions are skipped. Otherwise it stops any transmission, unregisters from
         * its port and marks itself free.
         */
        public void close(boolean ans) {
            if(used==false)
                return;
            boolean exec_txstop=true;
            Log.d("ResSession", "Close Session:"+session+",Type:"+type+",Start:"+start+",Session:"+session+",exec_txstop:"+exec_txstop);
            if(exec_txstop)
                txStop();
            if(res_port!=null) 
                res_port.unregSession(this);
            res_port=null;
            wdt=0;
            used=false;
        }
        
        /**
         * Counts only while a used session has no port attached. The eighth tick without one
         * closes it. Reaching a port through open or setInUsed stops the count.
         */
        void tickWdt() {
            if(used==false)
                return;
            if(res_port==null) {
                wdt++;
                if(wdt>7){
                    Log.d("ResSession", "WDT Timeout, Session:"+session);
                    close(true);
                }
            }
        }

    };
    /**
     * One local receive port shared by the sessions registered on it. Closing it closes those
     * sessions, stops receiving and draws a new port number for the next use.
     */
    class ResPortNum{
        CommSIP sip;
        SessionType type;
        int port=-1;
        boolean used=false;
        int wdt=0;
        boolean start=false;
        ArrayList<ResSession>sessionList=new ArrayList<ResSession>();
        ResPortNum(int port){
            this.port=port;
        }

        
        void open(CommSIP sip,SessionType type) {
            this.sip=sip;
            this.type=type;
            Log.d("ResPortNum", "Open Port:"+port+",Type:"+type);
        }
        
        void regSession(ResSession sess) {
            sessionList.add(sess);
        }
        void unregSession(ResSession sess) {
            sessionList.remove(sess);
        }
        int getPort() {
            return this.port;
        }
        void setUnUsed() {
            used=false;
            start=false;
            sessionList.clear();
            sip=null;
            wdt=0;
            Log.d("ResPortNum", "UnUsed"+port);
        }
        void setInUsed() {
            used=true;
            start=false;
            sessionList.clear();
            Log.d("ResPortNum", "InUsed Port:"+port);
        }
        /**
         * Starts the receiver once per use. IPCAM ports receive on the video path like Video
         * ports. The 300 ms delay runs with lockStreaming held, so other stream calls wait for it.
         */
        void rxStart() {
            synchronized (lockStreaming) {
                if(start==false) {
                    start=true;
                    switch(type) {
                        case Audio:
                        {
                            Log.d("ResPortNum", "StartRxAudio:"+port);
                            vdprtp.StartAudioRxRtp(port);
                        }
                        break;
                        case Video:
                        case IPCAM:
                        {
                            Log.d("ResPortNum", "StartRxVideo:"+port);
                            vdprtp.StartVideoRxRtp(port);
                        }
                        break;
                    } 
                    EntryData.delay(300);
                }   
            }           
        }
        
        /**
         * Stops only if started. The same 300 ms delay under lockStreaming follows the rtplib
         * call.
         */
        void rxStop() {
            synchronized (lockStreaming) {
                if(start==true) {
                    start=false;
                    switch(type) {
                        case Audio:
                        {
                            Log.d("ResPortNum", "StopRxAudio,Type:"+type);
                            vdprtp.StopAudioRxRtp();
                        }
                        break;
                        case Video:
                        case IPCAM:
                        {
                            Log.d("ResPortNum", "StopRxVidio,Type:"+type);
                            vdprtp.StopVideoRxRtp();
                        }
                        break;
                    }
                    EntryData.delay(300);
                }
            }
        }
        
        /**
         * Iterates over a copy because each session's close calls unregSession, which removes it
         * from sessionList. Iterating the list itself would throw ConcurrentModificationException.
         * The slot then gets a fresh random port.
         */
        void close(boolean ans) {
            if(used==false)
                return;
            for(ResSession sess:new ArrayList<ResSession>(sessionList)) {
                sess.close(ans);
            }
            sessionList.clear();
            rxStop();
            sysLog("ResPortNum", "Close Port:"+port+",Type:"+type+",Start:"+start);
            sip=null;
            start=false;
            wdt=0;
            used=false;
            port=get_new_port();
            sysLog("ResPortNum", "alloc new Port:"+port);
        }
        
        /**
         * Counts on every tick while used, unless clrWdt resets it. The 201st tick without a reset
         * closes the port and everything registered on it.
         */
        void tickWdt() {
            if(used==false)
                return;
            wdt++;
            if(wdt>200) {
                sysLog("ResPortNum", "WDT Timeout, Port:"+port);
                close(true);
            }
        }
        public void clrWdt() {
            wdt=0;
        }
    };
    /**
     * A TCP listener despite the name. It accepts one connection at a time and makes a single read
     * of up to 512 bytes. A matching Patch_IndoorAllTalkClose closes all SIP talks.
     * talk_close_string builds the same message to send, with a serial that starts random and
     * counts up.
     */
    public class PatchCommandUdp{
        boolean PatchCmdThreadActive=true;
        byte[] recevieData=new byte[512];
        int PATCH_PORT=54530;
        
        int talk_close_cnt=0;
        int serial=(int)(Math.random()*1000000);
        ServerSocket serverDaemon=null;
        public PatchCommandUdp(){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG,"PatchCommand RXThread Start!");
                    try {
                        serverDaemon = new ServerSocket(PATCH_PORT);
                        while(PatchCmdThreadActive) {
                            Socket sckTcp = serverDaemon.accept();//侦听并接受此socket的连接
                            DataInputStream sckTcpIn =new DataInputStream(new BufferedInputStream(sckTcp.getInputStream()));
                            // One read call, so a message longer than the buffer, or split across
                            // packets, is only partly seen. A read of -1 skips the message.
                            int len = sckTcpIn.read(recevieData);
                            sckTcpIn.close();
                            sckTcp.close(); 
                            if(len<0)
                                continue;
                            // On a device that is not Indoor, the first received message ends the
                            // listener thread.
                            if(local.model_simple!=CommObj.ModelSimple.Indoor)
                                return;
                            String json=new String(recevieData, 0, len);
                            Log.d(LOG_TAG, "GetPatch:"+json);
                            // Drops patches during the 3 s busy window after a link is added or
                            // recycled.
                            if(sysBusyCnt>0) {
                                Log.d(LOG_TAG, "sysbusy, ignore talk close patch");
                                continue;
                            }
                            try
                            {
                                 JSONObject json_obj = new JSONObject(json);
                                 String action = json_obj.getString("action"); 
                                 JSONObject data=json_obj.getJSONObject("data");
                                 String id=null;
                                 int subid=-1;
                                if(data!=null) {
                                    id = data.getString("ID");
                                    subid = data.getInt("SUBID");
                                }
                                  
                                Log.d(LOG_TAG,"action:"+action+",id:"+id+"subid:"+subid);
                                // Only a close for this unit's own id acts. SUBID is parsed but
                                // only logged.
                                if(action!=null&&id!=null&&action.compareTo("Patch_IndoorAllTalkClose")==0) {
                                    if(local.id.compareTo(id)==0) {
                                        closeAllSipComm();
                                    }
                                }
                                
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if(serverDaemon!=null)
                        try {
                            serverDaemon.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    Log.d(LOG_TAG,"PatchCommand Thread Stop!");
                }
            }).start();
        }
        /**
         * Builds the close message with this unit's ID and SUBID as strings and the current
         * serial. The serial is incremented on each success, and the method returns null if
         * building the JSON fails.
         */
        String talk_close_string() {
            String ret = null;
            JSONObject json_data=new JSONObject();
            JSONObject json_obj=new JSONObject();
            try
            {
                json_obj.put("ID", local.id);
                json_obj.put("SUBID", String.valueOf(local.subid));
                json_data.put("data",json_obj);
                json_data.put("serial",String.valueOf(serial));
                json_data.put("action" ,"Patch_IndoorAllTalkClose");
                Log.d(LOG_TAG,"PatchCommand talk close:!"+json_data.toString());
                serial++;
                ret = json_data.toString();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return ret;
        }
        /**
         * Sets talk_close_cnt to 15 on Indoor devices only.
         */
        void all_talk_close() {
            if(local.model_simple==CommObj.ModelSimple.Indoor) {
                talk_close_cnt=15;
            }
        }
        /**
         * Closing the ServerSocket makes a blocked accept throw IOException, which ends the loop
         * as well as the flag.
         */
        void stop() {
            PatchCmdThreadActive=false;
            try {
                if(serverDaemon!=null)
                    serverDaemon.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Chooses the rtplib calls a session or port uses. IPCAM transmits through the remote camera
     * calls and receives on the video path.
     */
    enum SessionType{
        Audio,
        Video,
        IPCAM,
    }
    
    
    
    EntryRunnable runCodePairResp=null;
    public void regCodePairResp(EntryRunnable run) {
        runCodePairResp=run;
    }
    public void clrCodePairResp() {
        runCodePairResp=null;
    }
    /**
     * Runs the single registered pairing callback, if any. vdpHandler calls it on LDR_LEARN_OK.
     */
    void execCodePairResp(Object obj) {
        if(runCodePairResp!=null)
            runCodePairResp.exec(obj);
    }
    /**
     * Card listeners, run in registration order by execTriggerAccessCard from vdpHandler.
     * Registering and running are synchronized on this object.
     */
    LinkedList<EntryRunnable> triggerAccessCard = new LinkedList<EntryRunnable>();
    public synchronized void regTriggerAccessCard(EntryRunnable evt) {
        triggerAccessCard.add(evt);
    }
    public synchronized void execTriggerAccessCard(Object data) {
        for(EntryRunnable evt:triggerAccessCard) {
            evt.exec(data);
        }
    }
    /**
     * Tamper listeners, run on LDR_TAMP_ALARM. clearTriggerHHTamper removes them all at once.
     */
    LinkedList<EntryRunnable> triggerHHTamper = new LinkedList<EntryRunnable>();
    public synchronized void regTriggerHHTamper(EntryRunnable evt) {
        triggerHHTamper.add(evt);
    }
    public synchronized void clearTriggerHHTamper() {
        triggerHHTamper.clear();
    }
    public synchronized void execTriggerHHTamper(Object data) {
        for(EntryRunnable evt:triggerHHTamper) {
            evt.exec(data);
        }
    }
  
    /**
     * Created on the first household bell by createRxCommLinkMsg. Its reference is dropped when
     * the daemon reports STOP.
     */
    DaemonTask daemonRxCommLinkMsg=null;
    /**
     * Handles UDP messages with what 0. Messages from this unit's own IP are ignored except STOP.
     * An Answer addressed to local.id tells the intercom link that the source subid answered, so
     * this unit can stop ringing.
     */
    Handler hdlUdpCommLinkRx=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case 0:
                    DaemonData d=(DaemonData) msg.obj;
                    String host_ip=d.ip;
                    Log.d("Daemon Status", "CommLinkRecv:"+d.status+",ip:"+d.ip+",data:"+d.data);
                    if(host_ip!=null) {
                        if(host_ip.compareTo(local.ip)==0) {
                            Log.d("Daemon Status", "Ignore RecvSelfMsg"+host_ip);
                            switch(d.status) {
                                case STOP:
                                    nullRxCommLinkMsg();
                                break;
                            }
                            return;
                        }
                        switch(d.status) {
                            case STOP:
                                nullRxCommLinkMsg();
                            break;
                            case DATA:
                                DeviceMsg dm=new DeviceMsg((String)d.data);
                                if(dm.valid) {
                                    switch(dm.cmd){
                                        case Answer:
                                            if(dm.destId.compareTo(local.id)==0) {
                                                new CommRun(dm) {
                                                    @Override
                                                    public void run() {
                                                        CommLink link=getInter();
                                                        if(link!=null) {
                                                            DeviceMsg dm=(DeviceMsg)obj;
                                                            link.hhCallOthersAns(dm.srcSubid);
                                                        }
                                                    }
                                                };  
                                            }
                                            break;                  
                                    }
                                }
                            break;
                        }
                    }
                break;
            }
        }
    };
    /**
     * Only forgets the daemon. The STOP status it responds to comes from the daemon itself.
     */
    synchronized void nullRxCommLinkMsg() {
        daemonRxCommLinkMsg=null;
        Log.d(LOG_TAG, "nullRxCommLinkMsg:"+daemonRxCommLinkMsg);
    }
    /**
     * Creates the UDP daemon only when none exists, so repeated bells reuse one listener.
     */
    synchronized void createRxCommLinkMsg() {
        Log.d(LOG_TAG, "createRxCommLinkMsg:"+daemonRxCommLinkMsg);
        if(daemonRxCommLinkMsg==null) {
            daemonRxCommLinkMsg=new DaemonTask(DaemonTask.DataMode.UDP,hdlUdpCommLinkRx,0,4098);
        }
    }
    /**
     * Closes the daemon before forgetting it. Destroy calls this first, so no UDP message arrives
     * after teardown starts.
     */
    synchronized void stopRxCommLinkMsg() {
        if(daemonRxCommLinkMsg!=null)
            daemonRxCommLinkMsg.close();
        daemonRxCommLinkMsg=null;
        Log.d(LOG_TAG, "stopRxCommLinkMsg:"+daemonRxCommLinkMsg);
    }

    /**
     * Card debounce flag. LDR_CARD_NUMBER clears it, and a delayed message sets it again 1.5 s
     * later.
     */
    boolean card_detect_valid=true;

}
