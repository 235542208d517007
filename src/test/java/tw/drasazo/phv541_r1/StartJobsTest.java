/*
 * Starts the app through AppHost and checks what the launch leaves behind. The first test checks
 * that every back-end part is registered with EntryData and that the logo screen's preload bar is
 * full. The second test holds the image decode back behind a task on AsyncTask's serial executor
 * and presses exit. The third writes config files under the internal SD before launch and reads
 * the unit records that the app sends to a local CMS socket. tearDown stops the host after each
 * test.
 */
package tw.drasazo.phv541_r1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.AsyncTask;

import android.widget.ProgressBar;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.drasazo.peter.Comm.CommLinkPrs;
import tw.drasazo.peter.Comm.CommSIPPrs;
import tw.drasazo.peter.Comm.ExtCommPrs;
import tw.drasazo.peter.Ehome.EhomePrs;
import tw.drasazo.peter.EhomeFeibit.EhomeFeibitPrs;
import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Entry.EntryPrs;
import tw.drasazo.peter.Entry.R1Prs;
import tw.drasazo.peter.Entry.SoundPrs;
import tw.drasazo.peter.Security.IOPrs;
import tw.drasazo.peter.Security.SecurityPrs;
import tw.drasazo.peter.Var.CnfgPrs;
import tw.drasazo.peter.daemon.DaemonTask;
import tw.drasazo.pk_lib.R;

/** Job 1: the launcher builds the whole back end, preloads the images and opens MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * A fresh host per test method, stopped in tearDown.
     */
    final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void launchBuildsBackEndPreloadsImagesAndOpensMain() {
        // MainActivity may take up to 20 s, since it opens only after the back end is built and
        // the images are preloaded.
        host.launch().waitFor(MainActivity.class, 20000);

        // find_prs must give non-null for each listed part class, or the message names the class
        // that is missing.
        for (Class<?> c : new Class<?>[] {EntryPrs.class, CnfgPrs.class, R1Prs.class, IOPrs.class, SoundPrs.class,
                ExtCommPrs.class, CommLinkPrs.class, CommSIPPrs.class, SecurityPrs.class, EhomePrs.class,
                EhomeFeibitPrs.class})
            assertNotNull(c.getSimpleName() + " registered", EntryData.find_prs("StartJobsTest", c));

        // The cast expects the last entry of host.stack to still be the LogoActivity while
        // MainActivity is up.
        LogoActivity logo = (LogoActivity) host.stack.getLast().get();
        ProgressBar bar = logo.findViewById(R.id.progressBar_logo);
        // The bar's maximum is the number of images in combine_bmp, and progress equal to the
        // maximum means each one was counted; a non-null first bmp shows the decode produced a
        // bitmap.
        assertEquals(gloOP.combine_bmp().size(), bar.getMax());
        assertEquals(bar.getMax(), bar.getProgress());
        assertNotNull(gloOP.combine_bmp().get(0).bmp);
    }

    /** Exit pressed while the images still decode: the app ends, and no MainActivity opens after. */
    @Test
    public void exitDuringPreloadEndsTheApp() {
        // SERIAL_EXECUTOR runs one task at a time, so this waiting task, queued before launch,
        // keeps the app's decode task from starting until countDown.
        CountDownLatch decodeWaits = new CountDownLatch(1); // holds the decode back until the exit
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                decodeWaits.await();
            } catch (InterruptedException e) {
            }
        });
        // The exit button is clicked on the first screen while the decode is still held.
        host.launch().top().findViewById(R.id.button_err_exit).performClick();
        host.run(500);
        // The decode is released only after 500 ms of running with the exit processed, so its
        // completion comes after the exit.
        decodeWaits.countDown();
        host.run(3000);
        // After 3 s no screen may be on top, which rules out MainActivity opening once the late
        // decode finishes.
        assertNull(host.top());
    }

    /**
     * Once the unit's ID is loaded, the unit sends the CMS (played on 127.0.0.1) its own record, and
     * again when the network poll has found its address.
     */
    @Test
    public void loadedIdIsSentToTheCms() throws Exception {
        // Model type, config version and config are written before launch; the config is the PV540
        // asset with CmsIp and SystemWho replaced.
        File r1 = new File(host.internalSd, "r1");
        AppHost.write(new File(r1, "test_model_type1.txt"), "PV540");
        AppHost.write(new File(r1, "sys_cnfg_ver1.txt"), MainActivity.CNFG_VERSION);
        AppHost.write(new File(r1, "sys_cnfg.json"), new JSONObject(host.asset("pv540.json")).put("CmsIp", "127.0.0.1")
                .put("SystemWho", new JSONObject("{\"ID\":\"00000007\",\"SubID\":\"2\"}")).toString());
        // The CMS port is bound on loopback with a backlog of 1 before launch, so the app's first
        // connection finds a listener.
        try (ServerSocket cms = new ServerSocket(DaemonTask.TCP_CMS_LISTEN_PORT, 1, InetAddress.getByName("127.0.0.1"))) {
            host.launch().waitFor(MainActivity.class, 20000);
            // Each accept waits at most 15 s; a timeout throws and fails the test.
            cms.setSoTimeout(15000);
            JSONObject unit;
            do {
                try (Socket s = cms.accept(); InputStream in = s.getInputStream()) {
                    String text = "";
                    byte[] buf = new byte[512];
                    // Chunks are appended until the text ends with "}}", the close of the data
                    // object followed by the outer command's close.
                    while (!text.endsWith("}}"))
                        text += new String(buf, 0, in.read(buf), StandardCharsets.UTF_8);
                    JSONObject cmd = new JSONObject(text);
                    assertEquals("deviceInfo", cmd.getString("action"));
                    unit = cmd.getJSONObject("data");
                    // The four fields are joined so that one assert checks them all; ID 00000007
                    // and SubID 2 come from the SystemWho written above.
                    assertEquals("00000007,2,230,1", unit.getString("ID") + "," + unit.getInt("SubID") + ","
                            + unit.getInt("ModelID") + "," + unit.getInt("ModelSubID"));
                }
            } while (!unit.getString("IP").equals("127.0.0.1"));
        }
    }
}
