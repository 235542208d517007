/*
 * Plays the Android system's part for the app under Robolectric. The constructor prepares storage
 * folders, local addresses, media timing, an Ethernet network and one shared SIP engine; launch()
 * resets app statics and starts the launcher activity. run() drives everything: it advances the
 * main looper in 10 ms steps in step with real time, starts whatever activities and services the
 * app requested, and retires finishing screens, keeping stack with the top screen first. The wait
 * helpers poll a condition between short run slices, and stop() ends all screens.
 */
package tw.drasazo.phv541_r1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import tw.drasazo.peter.EhomeFeibit.EhomeFeibitPrs;
import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Var.SIPCmd;
import tw.drasazo.peter.daemon.DaemonTask;
import tw.drasazo.sipengine.SipEngine;
import tw.drasazo.privatedoorcomm.ld_sender;

/**
 * Runs the app under Robolectric as the device runs it: lays the device's storage, points the
 * fixed addresses at this machine, launches LogoActivity from the launcher intent, starts each
 * activity and service the app starts, ends the activities it finishes, and moves the main
 * looper's clock on with real time so that the back end's threads and timers keep pace.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activity controllers with the top screen at the head, where push and peek work.
     */
    public final LinkedList<ActivityController<? extends Activity>> stack = new LinkedList<>();
    /** The services the app has started, each created once and given each start command. */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public final File internalSd, externalSd, ioRoot;
    /** The device's SIP engine (its stand-in), which the app's CommSIPPrs connects to; one a process. */
    public static SipEngine sipEngine;
    /** Each R1 code that awaitR1 has taken, with its arguments ("3101,0"). */
    public final List<String> r1 = new ArrayList<>();
    /** An IP table as a CMS gives it: a PV540 unit 00000002/1 and an IP camera 00000003/1 (the unit's own RTSP server), both at 127.0.0.1. */
    public static final String IP_TABLE = "{\"IpTable\":[{\"ModelID\":230,\"ModelSubID\":1,\"ID\":\"00000002\",\"SubID\":1,\"IP\":\"127.0.0.1\"},"
            + "{\"ModelID\":240,\"ModelSubID\":1,\"ID\":\"00000003\",\"SubID\":1,\"IP\":\"127.0.0.1\",\"RTSP\":\"rtsp://127.0.0.1:5544/av0\"}]}";

    public AppHost() {
        // The folders internal_sd, external_sd and io are made next to Robolectric's external
        // storage folder.
        File ext = Environment.getExternalStorageDirectory();
        ext.mkdirs();
        internalSd = new File(ext.getParentFile(), "internal_sd");
        externalSd = new File(ext.getParentFile(), "external_sd");
        ioRoot = new File(ext.getParentFile(), "io");
        internalSd.mkdirs();
        externalSd.mkdirs();
        ioRoot.mkdirs();
        // The back end's statics point at this machine before launch(), so every address it uses
        // is local.
        EntryData.IORoot = ioRoot.getPath();
        EntryData.LocalIP = "127.0.0.1";
        EntryData.LOG_SERVER_IP = "127.0.0.1";
        EntryData.SipDomain = "127.0.0.1";
        EntryData.SipPxIP = "127.0.0.1";
        EntryData.TalkForwardIP = "127.0.0.1";
        SIPCmd.LOG_SERVER = "127.0.0.1";
        ld_sender.broadcastIP = "127.0.0.1";
        EhomeFeibitPrs.BroadCastIP = "127.0.0.1";
        // The host's audio: every sound file plays for 200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // The device is on Ethernet; the system's sticky broadcast tells the receivers so.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        // Sticky, so receivers that register later still get this broadcast when they register.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        try {
            // The engine is static and is started only by the first AppHost, so later hosts in the
            // same JVM share it.
            if (sipEngine == null)
                sipEngine = SipEngine.start(DaemonTask.SERVER_PORT_SIP_CMD);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app from its launcher intent, from the statics a new process has. */
    public AppHost launch() {
        try {
            // prs_items is private, so it is cleared by reflection. Together with the flag, queue
            // and table reset below, this returns the statics to a fresh process's state, since
            // restart() launches again in the same JVM.
            java.lang.reflect.Field items = EntryData.class.getDeclaredField("prs_items");
            items.setAccessible(true);
            ((java.util.List<?>) items.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        gloOP.app_start_now = false;
        VDPMsg.vdp_queue.clear();
        EntryData.local = new tw.drasazo.peter.Var.IPTable();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return this;
    }

    @SuppressWarnings("unchecked")
    void start(Intent intent) {
        try {
            // The intent must name its component explicitly, because the activity class is loaded
            // from that name.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Follows the system's order: the old top is paused, the new activity is created,
            // started and resumed by setup(), and only then is the old one stopped.
            ActivityController<? extends Activity> top = stack.peek();
            if (top != null)
                top.pause();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            stack.push(c);
            c.setup();
            if (top != null)
                top.stop();
            System.out.println("screen: " + cls.getSimpleName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // A service is built and created once per class name; later starts only deliver
            // another start command to that same instance.
            services.computeIfAbsent(cls.getName(), k -> Robolectric.buildService(cls, intent).create()).startCommand(0, 0);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app run for ms of real time. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            // Each pass moves the looper clock 10 ms and then sleeps 10 ms of real time, so looper
            // timers and the back end's own threads advance at about the same pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent next;
            // Starts are handled in the order the app made them, and each new activity becomes the
            // top.
            while ((next = shadowOf(app).getNextStartedActivity()) != null)
                start(next);
            while ((next = shadowOf(app).getNextStartedService()) != null)
                startService(next);
            // top is taken after the new starts, so only a finishing screen can change the top
            // below.
            ActivityController<? extends Activity> top = stack.peek();
            for (ActivityController<? extends Activity> c : new LinkedList<>(stack))
                if (c.get().isFinishing()) {
                    stack.remove(c);
                    // Only the visible screen needs pause and stop; covered screens were stopped
                    // when they were covered.
                    if (c == top)
                        c.pause().stop();
                    c.destroy();
                }
            // When the top screen has finished, the screen now uncovered is restarted and resumed.
            if (top != null && stack.peek() != null && stack.peek() != top) {
                stack.peek().restart().resume();
                System.out.println("screen: " + stack.peek().get().getClass().getSimpleName());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the top screen is of cls, or fails after ms. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> cls, long ms) {
        // Checks only after each 20 ms run, so a screen that opens and closes within one run is
        // never seen.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            run(20);
            if (stack.peek() != null && cls.isInstance(stack.peek().get()))
                return (T) stack.peek().get();
        }
        throw new AssertionError("no " + cls.getSimpleName() + " shown; top is "
                + (stack.peek() == null ? "nothing" : stack.peek().get().getClass().getSimpleName()));
    }

    /** Runs until no screen of cls is on top, or fails after ms. */
    public void waitGone(Class<? extends Activity> cls, long ms) {
        if (!waitUntil(() -> !cls.isInstance(top()), ms))
            throw new AssertionError(cls.getSimpleName() + " still on top");
    }

    /** Runs the app until cond holds, or for ms at most; gives whether it holds. */
    public boolean waitUntil(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before any run, so one that already holds returns true without
        // advancing the app.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            run(20);
        }
        return true;
    }

    /** Runs the app until the back end sends R1 code (as VDPMsg.RecvVDPData gives it), and gives its arguments, or fails after ms. */
    public String[] awaitR1(int code, long ms) {
        BooleanSupplier sent = () -> {
            // Drains the queue, records every message taken in r1, and stops at the first message
            // with this code, leaving later ones queued for the next call. A recorded entry looks
            // like 3101,0 for code 3101 with the single argument 0.
            while (VDPMsg.RecvVDPData()) {
                r1.add(VDPMsg.vpd_id + "," + String.join(",", VDPMsg.vpd_data));
                if (VDPMsg.vpd_id == code)
                    return true;
            }
            return false;
        };
        if (!waitUntil(sent, ms))
            throw new AssertionError("no R1 " + code + " in " + r1);
        // This still holds the matching message's arguments, since nothing polls the queue after
        // the match.
        return VDPMsg.vpd_data;
    }

    /** Runs the app until ExtCommPrs's 5 s poll has found the network (local.ip 127.0.0.1). */
    public void awaitNetwork() {
        // Waits up to 20 s; afterwards only connected is asserted.
        waitUntil(() -> EntryData.local.connected && "127.0.0.1".equals(EntryData.local.ip), 20000);
        if (!EntryData.local.connected)
            throw new AssertionError("not connected");
    }

    /** Runs the app until v shows text, or fails after ms. */
    public void awaitText(TextView v, String text, long ms) {
        // If the wait runs out, assertEquals fails with the last text seen.
        waitUntil(() -> text.equals(v.getText().toString()), ms);
        assertEquals(text, v.getText().toString());
    }

    /** Ends every screen as the system would; LogoActivity's end shuts the back end down. */
    public void stop() {
        // Only the visible screen is paused and stopped; all screens are then destroyed from the
        // top down, and 300 ms of running lets the shutdown work finish.
        if (!stack.isEmpty())
            stack.peek().pause().stop();
        while (!stack.isEmpty())
            stack.pop().destroy();
        run(300);
    }


    /** Starts the app, chooses the model on MainActivity and Sets it, then starts again with it. */
    public MainActivity launchWithModel(String model) {
        launch();
        // The model is set on the first launch's MainActivity, and the MainActivity shown after
        // the restart is the one returned.
        setModel(waitFor(MainActivity.class, 10000), model);
        restart();
        return waitFor(MainActivity.class, 10000);
    }

    /** Chooses the model on MainActivity and taps Set. */
    static void setModel(MainActivity main, String model) {
        // model must match an entry of modelType exactly, because its index in that array becomes
        // the spinner position.
        main.spinner.setSelection(java.util.Arrays.asList(main.modelType).indexOf(model));
        main.findViewById(tw.drasazo.pk_lib.R.id.btn_set).performClick();
    }

    /** Stops the app and starts it again, as the device starts a new process. */
    public AppHost restart() {
        stop();
        return launch();
    }

    /** Touches a view (down, then up) as a finger does, and lets the app react. */
    public void tap(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        // Down at t and up 50 ms later, both at (1,1) inside the view; then 100 ms of running lets
        // the click take effect.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        run(100);
    }

    /** Taps the image button that carries the label text (a menu tile or list item). */
    public void tapLabel(String text) {
        // Only an exact TextView counts as the label, so a Button with the same text is passed
        // over. The tap goes to the first ImageView under the label's parent.
        TextView label = findText(top().getWindow().getDecorView(), text, true);
        if (label == null)
            throw new AssertionError("no label " + text + " on " + top().getClass().getSimpleName());
        ViewGroup parent = (ViewGroup) label.getParent();
        for (int i = 0; i < parent.getChildCount(); i++)
            if (parent.getChildAt(i) instanceof ImageView) {
                tap(parent.getChildAt(i));
                return;
            }
        throw new AssertionError("no button beside " + text);
    }

    /** The enabled image button at margins x, y of the layout (the screens place their buttons so). */
    public static ImageView buttonAt(RelativeLayout layout, int x, int y) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
            // Margins must match exactly and disabled views are skipped. Every child is cast to
            // RelativeLayout params.
            if (v instanceof ImageView && v.isEnabled() && p.leftMargin == x && p.topMargin == y)
                return (ImageView) v;
        }
        throw new AssertionError("no button at " + x + "," + y);
    }

    /** The first TextView under v whose text is text. */
    public static TextView findText(View v, String text) {
        return findText(v, text, false);
    }

    /** The same, or with plain the first plain TextView (a label, not a button). */
    static TextView findText(View v, String text, boolean plain) {
        // Searches depth first, parent before children, and returns the first match. With plain
        // set, the exact class must be TextView, which excludes subclasses such as Button and
        // EditText.
        if (v instanceof TextView && (!plain || v.getClass() == TextView.class)
                && text.equals(((TextView) v).getText().toString()))
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text, plain);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** The activity on top. */
    public Activity top() {
        return stack.peek() == null ? null : stack.peek().get();
    }

    /** The text of the app's asset name. */
    public String asset(String name) throws IOException {
        // Assets and files are read whole and decoded as UTF-8.
        try (InputStream in = app.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The text of file f. */
    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Writes text as file f, making its folder. */
    public static void write(File f, String text) throws IOException {
        // Creates missing folders, and Files.write replaces any existing file.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
