package tw.drasazo.phv541_r1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.LinkedList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import tw.drasazo.peter.EhomeFeibit.EhomeFeibitPrs;
import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Var.SIPCmd;
import tw.drasazo.privatedoorcomm.ld_sender;

/**
 * Runs the app under Robolectric as the device runs it: lays the device's storage, points the
 * fixed addresses at this machine, launches LogoActivity from the launcher intent, starts each
 * activity the app starts, ends the ones it finishes, and moves the main looper's clock on with
 * real time so that the back end's threads and timers keep pace.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final LinkedList<ActivityController<? extends Activity>> stack = new LinkedList<>();
    public final File internalSd, externalSd, ioRoot;

    public AppHost() {
        File ext = Environment.getExternalStorageDirectory();
        ext.mkdirs();
        internalSd = new File(ext.getParentFile(), "internal_sd");
        externalSd = new File(ext.getParentFile(), "external_sd");
        ioRoot = new File(ext.getParentFile(), "io");
        internalSd.mkdirs();
        externalSd.mkdirs();
        ioRoot.mkdirs();
        EntryData.IORoot = ioRoot.getPath();
        EntryData.LocalIP = "127.0.0.1";
        EntryData.LOG_SERVER_IP = "127.0.0.1";
        EntryData.SipDomain = "127.0.0.1";
        EntryData.SipPxIP = "127.0.0.1";
        SIPCmd.LOG_SERVER = "127.0.0.1";
        ld_sender.broadcastIP = "127.0.0.1";
        EhomeFeibitPrs.BroadCastIP = "127.0.0.1";
        // The host's audio: every sound file plays for 200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // The device is on Ethernet; the system's sticky broadcast tells the receivers so.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Starts the app from its launcher intent. */
    public AppHost launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return this;
    }

    @SuppressWarnings("unchecked")
    void start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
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

    /** Lets the app run for ms of real time. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null)
                start(next);
            ActivityController<? extends Activity> top = stack.peek();
            if (top != null && top.get().isFinishing()) {
                stack.pop();
                top.pause().stop().destroy();
                if (stack.peek() != null) {
                    stack.peek().restart().resume();
                    System.out.println("screen: " + stack.peek().get().getClass().getSimpleName());
                }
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
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            run(20);
            if (stack.peek() != null && cls.isInstance(stack.peek().get()))
                return (T) stack.peek().get();
        }
        throw new AssertionError("no " + cls.getSimpleName() + " shown; top is "
                + (stack.peek() == null ? "nothing" : stack.peek().get().getClass().getSimpleName()));
    }

    /** The activity on top. */
    public Activity top() {
        return stack.peek() == null ? null : stack.peek().get();
    }
}
