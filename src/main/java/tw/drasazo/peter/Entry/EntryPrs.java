/*
 * Builds and owns the app's processors, runs them all on one background looper, and tears them
 * down in a fixed order. The constructor registers itself, creates the config processor first and
 * then the others, then sets up the CMS daemon links and a process-wide uncaught exception handler
 * that logs and resets the watchdog. Activity commands are posted to an activity handler given
 * later through setIntentData, with the ActivityMsg ordinal as the message code. The background
 * MainHandler gets DaemonTask events by message code and closes a client or server link once it
 * has seen data. A watchdog thread clears the IO board every second until stopWdtAutoClr, and
 * destroy stops it before releasing everything else.
 */
package tw.drasazo.peter.Entry;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.drasazo.peter.Comm.CommLinkPrs;
import tw.drasazo.peter.Comm.ExtCommPrs;
import tw.drasazo.peter.Ehome.EhomePrs;
import tw.drasazo.peter.Security.IOPrs;
import tw.drasazo.peter.Security.SecurityPrs;
import tw.drasazo.peter.Var.CnfgPrs;
import tw.drasazo.peter.Var.IntentData;
import tw.drasazo.peter.daemon.CmsCmd;
import tw.drasazo.peter.daemon.DaemonData;
import tw.drasazo.peter.daemon.DaemonTask;

public class EntryPrs extends EntryData {
    private final static String LOG_TAG = EntryPrs.class.getSimpleName();
    /**
     * Message codes for main_handler; each DaemonTask is given the code under which its events
     * come back.
     */
    static final int MSG_DAEMON_SERVER_RECV = 15000;
    static final int MSG_REQ_CMS_REG = 15001;
    static final int MSG_REQ_CMS_GET_IPTABLE = 15002;
    HandlerThread handler_thread = null;
    DaemonTask daemonServer = null;
    DaemonTask daemonClient = null;
    //The following line is for kill unused process
    String[] unusedPackageName = new String[]
            {
                    "com.shuame.mobile",
                    "com.android.email",
                    "com.kingroot.kinguser",
                    "com.shuame.mobile:xg_service_v2",
                    "com.android.settings",
                    "com.android.deskclock",
                    "com.android.exchange",
                    "com.android.printspooler",
                    "android.rockchip.update.service",
                    "com.cghs.stresstest",
                    "com.android.onetimeinitializer",
                    "com.svox.pico",
            };

    /**
     * Both this array and hdl_activity must be set through setIntentData before cmdActivityMsg
     * sends anything.
     */
    IntentData intentDataGroup[] = null;
    Handler hdl_activity = null;
    MainHandler main_handler;
    /**
     * These instance fields hide the same-named statics in EntryData: code in this class uses the
     * objects it built here, while inherited wrappers such as playMusic and sysLog use the statics
     * that register_prs fills.
     */
    CnfgPrs cnfg_prs;
    R1Prs r1_prs;
    IOPrs io_prs;
    SoundPrs play_sound;
    ExtCommPrs ext_comm_prs;
    CommLinkPrs comm_link_prs;
    EhomePrs ehome_prs;
    Context fixed_context;
    SecurityPrs security_prs;

    /**
     * Order matters: cnfg_prs and ext_comm_prs must exist before initDaemon registers triggers on
     * them, and io_prs before the uncaught handler can reset the watchdog.
     */
    public EntryPrs(Context ctx, Handler hdl) {
        // Keeping the application context stops these long-lived objects from holding on to the
        // caller's Activity.
        Context context = ctx.getApplicationContext();
        this.fixed_context = context;

        FileAccess.init();

        // The thread must be started before getLooper, which waits until the looper exists; the
        // one looper is shared, so all processors' handler work runs serially on this thread.
        handler_thread = new HandlerThread(LOG_TAG);
        handler_thread.start();
        Looper thread_looper = handler_thread.getLooper();

        main_handler = new MainHandler(thread_looper, this);

        // Registers this object so EntryData.entry_prs points at it before any processor is built.
        EntryData.register_prs(this);
        cnfg_prs = new CnfgPrs(context, thread_looper);
        DbgMsg_d(LOG_TAG, "PRS_A");

        r1_prs = new R1Prs(thread_looper, hdl);
        DbgMsg_d(LOG_TAG, "PRS_B");

        io_prs = new IOPrs();
        DbgMsg_d(LOG_TAG, "PRS_C");
        play_sound = new SoundPrs(context, thread_looper);
        DbgMsg_d(LOG_TAG, "PRS_D");
        ext_comm_prs = new ExtCommPrs(context, thread_looper);
        DbgMsg_d(LOG_TAG, "PRS_E");
        comm_link_prs = new CommLinkPrs(context, thread_looper);
        DbgMsg_d(LOG_TAG, "PRS_F");
        security_prs = new SecurityPrs(thread_looper);
        DbgMsg_d(LOG_TAG, "PRS_G");
        ehome_prs = new EhomePrs(thread_looper);
        DbgMsg_d(LOG_TAG, "PRS_H");
        initDaemon();
        DbgMsg_d(LOG_TAG, "PRS_I");

        SetUncaughtException();
        DbgMsg_d(LOG_TAG, "PRS_J");
        // This sysLog goes through the static ext_comm_prs, so it sends nothing unless ExtCommPrs
        // has registered itself by now.
        sysLog("MemoInfo", readMemory());
    }

    /**
     * Either link may be null if it was never made; no client exists until cms_reg has run at
     * least once.
     */
    void closeDaemon() {
        if (daemonServer != null)
            daemonServer.close();
        if (daemonClient != null)
            daemonClient.close();
    }

    void initDaemon() {
        // TCP listener on SERVER_PORT_DAEMON whose events reach main_handler as
        // MSG_DAEMON_SERVER_RECV.
        daemonServer = new DaemonTask(DaemonTask.DataMode.TCP, main_handler, MSG_DAEMON_SERVER_RECV, DaemonTask.SERVER_PORT_DAEMON);
        // The unit tells the CMS its own record each time its ID is loaded or its network changes.
        EntryRunnable cms_reg = new EntryRunnable(getClass(), main_handler) {
            @Override
            public void run() {
                try {
                    // The record is read from local when the runnable runs, so it carries the ID
                    // and IP current at that moment, not at setup.
                    JSONObject dev = new JSONObject();
                    dev.put("ModelID", local.model_id);
                    dev.put("ModelSubID", local.model_subid);
                    dev.put("ID", local.id);
                    dev.put("SubID", local.subid);
                    dev.put("IP", local.ip);
                    // Each run opens a fresh client to the configured CMS address with a
                    // deviceInfo command; its replies come back as MSG_REQ_CMS_REG and replace the
                    // reference kept in daemonClient.
                    daemonClient = new DaemonTask(DaemonTask.DataMode.TCP, main_handler, MSG_REQ_CMS_REG, cnfg_prs.nodeCmsIp.getValue(),
                            DaemonTask.TCP_CMS_LISTEN_PORT, new CmsCmd(CmsCmd.Action.deviceInfo, dev).s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // cms_reg was built with the EntryRunnable constructor that does not post itself, so it
        // runs only when invoked through these registrations; both triggers share one instance.
        cnfg_prs.regTriggerLoadDevID(cms_reg);
        ext_comm_prs.regTriggerNetConnect(cms_reg);
    }

    void SetUncaughtException() {
        // On an uncaught exception the handler logs the stack and memory, waits 200 ms for the log
        // to leave, asks the IO board for a watchdog reset, then waits 3 s.
        final Thread.UncaughtExceptionHandler myHandler = new MyUncaughtHandler(new UncaughtCB() {
            @Override
            public void exec(Throwable ex, String err_stack) {
                sysLog("UncaughtExceptionHandler", err_stack);
                sysLog("MemoInfo(Exception)", readMemory());
                delay(200);
                io_prs._wdt_rst();
                delay(3000);
            }

            @Override
            public void prev_log(String path, String[] prev_log_files) {

            }
        });
        Thread.setDefaultUncaughtExceptionHandler(myHandler);
    }

    public void ptoPlayMusic(int idx) {
        security_prs.testPlay(idx);
    }

    public void bellPlayMusic(int idx) {
        comm_link_prs.testPlay(idx);
    }

    /**
     * Reports the system memory figures from ActivityManager followed by this VM's heap figures
     * from Runtime, one "label:valueKB" line each.
     */
    public String readMemory() {
        String str = "";
        ActivityManager am = ((ActivityManager) fixed_context.getSystemService(Context.ACTIVITY_SERVICE));
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);// 获取系统的内存状态
        // Byte counts are turned into KB by integer division, e.g. 524288000 bytes becomes
        // 512000KB.
        long availableSpace = memoryInfo.availMem / 1024; // 可用内存

        boolean lowMemory = memoryInfo.lowMemory; // 系统是否处于低内存运行

        long thresholdFree = memoryInfo.threshold / 1024;// 当系统内存低于这个值时就要开始杀死后台进程

        long totalSpace = memoryInfo.totalMem / 1024;// 获取系统的总内存

        Runtime info = Runtime.getRuntime();
        long freeSize = info.freeMemory();
        long totalSize = info.totalMemory();
        long usedSize = totalSize - freeSize;

        str += "availMem:" + availableSpace + "KB" + "\n";
        str += "lowMemory:" + lowMemory + "\n";
        str += "threshold:" + thresholdFree + "KB" + "\n";
        str += "totalMem:" + totalSpace + "KB" + "\n";

        // This second totalMem line is the VM heap total from Runtime, not the system total
        // printed just above.
        str += "totalMem:" + totalSize / 1024 + "KB" + "\n";
        str += "usedMem:" + usedSize / 1024 + "KB" + "\n";
        str += "freeMem:" + freeSize / 1024 + "KB" + "\n";
        return str;
    }

    /**
     * Needs the background-process kill permission and can only stop processes the system treats
     * as background.
     */
    void KillUnUsedPackage() {
        sysLog("KillUnUsedPackage", "Start");
        ActivityManager activityManager = (ActivityManager) fixed_context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runProcessList = activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo runProcess : runProcessList) {
            Log.d("Process", "name:" + runProcess.processName);
            for (String pkg : unusedPackageName) {
                // Compares the full process name, service suffix included, and stops at the first
                // listed match.
                if (pkg.compareTo(runProcess.processName) == 0) {
                    sysLog("DelProcess", "Name:" + runProcess.processName);
                    // killBackgroundProcesses takes a package name, so any ":service" suffix is
                    // cut off: "a.b:svc" becomes "a.b".
                    activityManager.killBackgroundProcesses(pkg.split(":")[0]);
                    break;
                }
            }

        }
        sysLog("KillUnUsedPackage", "End");
    }

    /**
     * Until this is called, every activity command below is dropped.
     */
    public void setIntentData(Handler activity_hdl, IntentData[] data) {
        this.hdl_activity = activity_hdl;
        this.intentDataGroup = data;
    }

    public void mskeTostMsg(String msg) {
        cmdActivityMsg(IntentData.ActivityMsg.ToastMsg, msg);
    }

    public void regActivity(IntentData.ActivityTag value, Activity Obj) {
        cmdActivityMsg(IntentData.ActivityMsg.RegActivity, new IntentData(value, Obj));
    }

    public void unregActivity(IntentData.ActivityTag value) {
        cmdActivityMsg(IntentData.ActivityMsg.UnRegActivity, new IntentData(value));
    }

    public void closeActivity(IntentData.ActivityTag value) {
        cmdActivityMsg(IntentData.ActivityMsg.CloseActivity, new IntentData(value));
    }

    public void startTalkActivity(int chn) {
        cmdActivityMsg(IntentData.ActivityMsg.StartActivity, new IntentData(IntentData.ActivityTag.TalkActivity, chn, "call"));
    }

    public void closeTalkActivity(int chn) {
        // The chn form sends a "close" data message to the talk activity, while the no-argument
        // form asks for the whole activity to be closed.
        cmdActivityMsg(IntentData.ActivityMsg.SendData, new IntentData(IntentData.ActivityTag.TalkActivity, chn, "close"));
    }

    public void closeTalkActivity() {
        cmdActivityMsg(IntentData.ActivityMsg.CloseActivity, new IntentData(IntentData.ActivityTag.TalkActivity));
    }

    /**
     * The message code is the ActivityMsg ordinal, so the receiving handler must decode with the
     * same enum; reordering its constants changes the codes.
     */
    synchronized public void cmdActivityMsg(IntentData.ActivityMsg msg_param, Object msg_data) {
        if (intentDataGroup != null) {
            if (hdl_activity != null) {
                Message m = Message.obtain(hdl_activity, msg_param.ordinal());
                m.obj = msg_data;
                hdl_activity.sendMessage(m);
            }
        }
    }

    boolean isRstWhenException = true;

    public void rstWhenException() {
        this.isRstWhenException = true;
    }

    volatile boolean wdtAutoClrStop = false;

    /**
     * Each call starts another thread; each second it clears the watchdog with 10 until
     * wdtAutoClrStop is set.
     */
    public void makeWdtAutoClr() {
        new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The flag is checked after the sleep, so a thread stops within about a second
                    // of stopWdtAutoClr and skips that last clear. The flag is never reset, so a
                    // thread started after a stop ends after its first sleep without clearing.
                    if (wdtAutoClrStop)
                        break;
                    io_prs.wdt_clr(10);
                }
                Log.d(LOG_TAG, "WdtAutoClr Stop Now");
            }
        }).start();
    }

    /**
     * volatile lets the clearing thread see this write; the watchdog is then switched off directly
     * rather than left to expire.
     */
    public void stopWdtAutoClr() {
        wdtAutoClrStop = true;
        io_prs.wdt_off();
    }

    public void set_cnfg_json(String PrsTag, String json_str) {
        cnfg_prs.set_json(PrsTag, json_str);
    }

    /**
     * Closes the daemon links and destroys the processors in order, waits 200 ms, then drops
     * queued messages and stops the shared looper.
     */
    public void destroy_x() {
        Log.d(LOG_TAG, "destroy_x");
        closeDaemon();
        ehome_prs.destroy();
        play_sound.Destroy();
        comm_link_prs.Destroy();
        security_prs.Destroy();
        ext_comm_prs.destroy();
        cnfg_prs.destroy();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (main_handler != null) {
            // Clears everything queued on main_handler so no stale daemon event is handled during
            // shutdown.
            main_handler.removeCallbacksAndMessages(null);
        }
        if (handler_thread != null) {
            // quitSafely lets messages that are already due finish and drops only later ones.
            handler_thread.getLooper().quitSafely();
        }
    }

    /**
     * The watchdog is stopped before teardown so the clearing thread does not touch the IO board
     * while the processors are destroyed.
     */
    public void destroy() {
        Log.d(LOG_TAG, "destroy");
        stopWdtAutoClr();
        stopWdtAutoClr();
        stopWdtAutoClr();
        destroy_x();

    }

    /**
     * Unlike the EntryData wrappers, these two use the instance play_sound without a null check.
     */
    public int get_lang() {
        return play_sound.get_lang();

    }

    public boolean is_playing() {
        return play_sound.is_playing();
    }

    /**
     * playMusic uses the static play_sound set by registration, not the instance built in the
     * constructor.
     */
    public void play_music(int idx, int cyc, float max_val) {
        playMusic(LOG_TAG, idx, cyc, max_val);
    }

    public void play_music(String code, int cyc, float max_val) {
        playMusic(LOG_TAG, code, cyc, max_val);
    }

    public void stop_music() {
        stopMusic(LOG_TAG);
    }

    /**
     * Holds EntryPrs weakly so a queued message does not keep it alive; messages that arrive after
     * it is collected are ignored.
     */
    class MainHandler extends Handler {
        WeakReference<EntryPrs> mTarget;

        MainHandler(Looper U_looper, EntryPrs prs) {
            super(U_looper);
            mTarget = new WeakReference<EntryPrs>(prs);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (mTarget.get() == null)
                return;
            switch (msg.what) {
                // CMS registration reply: the client is closed once a DATA event arrives, and
                // START only gets logged.
                case MSG_REQ_CMS_REG: {
                    DaemonData data_in = (DaemonData) msg.obj;
                    Log.d("Daemon Status", "AA Client:" + data_in.status +
                            ",ip:" + data_in.ip + ",data:" + data_in.data);
                    if (data_in.status == DaemonData.DaemonStatus.START) {
                    }
                    if (data_in.status == DaemonData.DaemonStatus.DATA) {
                        daemonClient.close();
                        Log.d("Daemon Status", "AA Client: close");
                    }
                }
                break;

                case MSG_DAEMON_SERVER_RECV: {
                    DaemonData data_in = (DaemonData) msg.obj;
                    Log.d("Daemon Status", "HH Server:" + data_in.status +
                            ",ip:" + data_in.ip + ",data:" + data_in.data);
                    if (data_in.status == DaemonData.DaemonStatus.TCP_SERVER_START) {
                        Log.d("Daemon Status", "Create Client:");
                    }
                    // On received data the server sends a fixed reply to the loopback host and
                    // then closes itself.
                    if (data_in.status == DaemonData.DaemonStatus.DATA) {
                        daemonServer.writeData("127.0.0.1", "SERVER" + 99990);
                        daemonServer.close();
                    }
                }
                break;
                // Events under this code are only logged.
                case MSG_REQ_CMS_GET_IPTABLE: {
                    DaemonData data_in = (DaemonData) msg.obj;
                    Log.d("Daemon Status", "HTTP:" + data_in.status +
                            ",ip:" + data_in.ip + ",data:" + data_in.data);
                }

                break;
            }
        }

    }
}
