package tw.drasazo.phv541_r1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.drasazo.peter.Entry.EntryData;

/**
 * Job 4: TestIpTableActivity lists the table's devices and cameras and fetches the table from the
 * CMS at the configured CmsIp over HTTP (the CMS is played by a server on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class IpTableJobTest {
    /**
     * The first entry, ModelID 230, is expected in the device list, and the second, ModelID 240
     * with an RTSP address, in the camera list.
     */
    static final String NEW_TABLE = "{\"IpTable\":["
            + "{\"ModelID\":230,\"ModelSubID\":2,\"ID\":\"00000005\",\"SubID\":2,\"IP\":\"127.0.0.5\"},"
            + "{\"ModelID\":240,\"ModelSubID\":1,\"ID\":\"00000006\",\"SubID\":1,\"IP\":\"127.0.0.6\",\"RTSP\":\"rtsp://127.0.0.6:5544/av0\"}]}";
    final AppHost host = new AppHost();
    final File ipTableFile = new File(host.internalSd, "r1/sys_iptable.json");
    /**
     * The server adds to this list on its own thread. Tests read it only after fetch's wait, once
     * the request has been answered.
     */
    final List<String> requests = new ArrayList<>();
    HttpServer cms;
    /**
     * status and body are read on each request, so changing them between two fetches changes only
     * the next answer.
     */
    int status = 200;
    String body = NEW_TABLE;
    /** Whether the CMS compresses its answer for a client that accepts gzip, as web servers do. */
    boolean gzip = false;

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system pick a free port. The chosen port is read back from getAddress()
        // for CmsIp.
        cms = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cms.createContext("/", ex -> {
            requests.add(ex.getRequestURI().toString());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
            // The answer is compressed only when the test turned gzip on and the request's
            // Accept-Encoding includes gzip. A client that does not send the header gets plain
            // bytes even with gzip set.
            boolean zip = gzip && accept != null && accept.contains("gzip");
            if (zip)
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            // A length of 0 asks for a chunked body, because the compressed size is not known
            // before writing. Plain answers send their exact byte count.
            ex.sendResponseHeaders(status, zip ? 0 : bytes.length);
            // Closing the GZIPOutputStream writes the gzip trailer and closes the exchange's body.
            // Without the close, the client would never see the end of the answer.
            try (OutputStream out = zip ? new GZIPOutputStream(ex.getResponseBody()) : ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        cms.start();
        // A unit set up as PV540 whose CMS is the server above, with the CMS's earlier table
        File r1 = new File(host.internalSd, "r1");
        AppHost.write(new File(r1, "test_model_type1.txt"), "PV540");
        // Writing the current CNFG_VERSION keeps the start from taking the restore-defaults path,
        // which would replace this config with the asset's.
        AppHost.write(new File(r1, "sys_cnfg_ver1.txt"), MainActivity.CNFG_VERSION);
        AppHost.write(new File(r1, "sys_cnfg.json"), new JSONObject(host.asset("pv540.json"))
                .put("CmsIp", "127.0.0.1:" + cms.getAddress().getPort()).toString());
        // The earlier table is what the lists must show before any fetch, and what
        // failedFetchKeepsTable expects to stay on disk.
        AppHost.write(ipTableFile, AppHost.IP_TABLE);
    }

    @After
    public void tearDown() {
        host.stop();
        cms.stop(0);
    }

    static List<String> labels(Spinner s) {
        List<String> l = new ArrayList<>();
        // The adapter's items are cast to String, so each entry is the text the spinner shows.
        for (int i = 0; i < s.getAdapter().getCount(); i++)
            l.add((String) s.getAdapter().getItem(i));
        return l;
    }

    TestIpTableActivity open() {
        host.launch().waitFor(MainActivity.class, 20000);
        host.tapLabel("IPTABLE");
        return host.waitFor(TestIpTableActivity.class, 10000);
    }

    void fetch(TestIpTableActivity screen) {
        AppHost.findText(screen.getWindow().getDecorView(), "取得\nIPTABLE").performClick();
        host.waitUntil(() -> ShadowToast.showedToast("更新iptable"), 10000);
    }

    @Test
    public void listsTableAndFetchesNewOneFromCms() throws IOException {
        TestIpTableActivity screen = open();
        // The list is passed as the message so that a failure prints what the spinner did hold.
        assertTrue(labels(screen.spinnerDevices).toString(), labels(screen.spinnerDevices).contains("室內機,00000002,127.0.0.1"));
        assertEquals(List.of("IPCAM,00000003,127.0.0.1"), labels(screen.spinnerCamera));

        fetch(screen);
        assertTrue(ShadowToast.showedToast("更新iptable"));
        // Exactly one request was made, and it went to this path and query.
        assertEquals(List.of("/Common/DMZ/Device/DownloadFile.ashx?option=ipTable"), requests);
        assertEquals(List.of("室內機,00000005,127.0.0.5"), labels(screen.spinnerDevices));
        assertEquals(List.of("IPCAM,00000006,127.0.0.6"), labels(screen.spinnerCamera));
        assertEquals(NEW_TABLE, AppHost.read(ipTableFile));
    }

    /** Back on the screen after the table changed, the lists show the new table and pick from it. */
    @Test
    public void returnAfterTableChangeListsTheNewTable() {
        TestIpTableActivity screen = open();
        // The last device of the old table is selected first. After the restart idxForDevice must
        // point into the new table, which has one device.
        screen.spinnerDevices.setSelection(screen.listDevices.size() - 1);
        host.run(100);
        host.stack.peek().pause().stop();
        // The table is replaced in memory while the screen is stopped, so only the restart can
        // bring the new lists onto the screen.
        EntryData.cnfg_prs.set_json("test", NEW_TABLE);
        host.stack.peek().restart().resume();
        host.run(100);
        assertEquals(List.of("室內機,00000005,127.0.0.5"), labels(screen.spinnerDevices));
        assertEquals(List.of("IPCAM,00000006,127.0.0.6"), labels(screen.spinnerCamera));
        assertEquals("00000005", screen.listDevices.get(screen.idxForDevice).id);
    }

    /** A unit with no table yet (no model chosen): call and monitor have nothing to reach. */
    @Test
    public void callAndMonitorWithNoTable() {
        // Without the model file the unit has no model and so no table to call or monitor.
        new File(host.internalSd, "r1/test_model_type1.txt").delete();
        TestIpTableActivity screen = open();
        host.tap(AppHost.findText(screen.getWindow().getDecorView(), "呼叫"));
        host.tap(AppHost.findText(screen.getWindow().getDecorView(), "監視"));
        // After both taps the IP table screen is still on top, so no call or monitor screen was
        // started.
        assertEquals(screen, host.top());
    }

    @Test
    public void fetchFromCmsThatCompressesSavesTheTable() throws IOException {
        gzip = true;
        TestIpTableActivity screen = open();
        fetch(screen);
        assertEquals(List.of("室內機,00000005,127.0.0.5"), labels(screen.spinnerDevices));
        assertEquals(NEW_TABLE, AppHost.read(ipTableFile));
    }

    @Test
    public void failedFetchKeepsTable() throws IOException {
        // The first fetch gets a 404. The second gets a 200 with an HTML body, and the saved table
        // must survive both.
        status = 404;
        TestIpTableActivity screen = open();
        String saved = AppHost.read(ipTableFile);
        fetch(screen);
        status = 200; // a body that is no IP table
        body = "<html>busy</html>";
        fetch(screen);
        // Both fetches reached the server, yet no update toast appeared. The old device is still
        // found and the file is unchanged.
        assertEquals(2, requests.size());
        assertFalse(ShadowToast.showedToast("更新iptable"));
        assertNotNull(tw.drasazo.peter.Entry.EntryData.cnfg_prs.search_device("00000002", 1));
        assertEquals(saved, AppHost.read(ipTableFile));
    }
}
