/*
 * Checks the video paths with rtplib's native stream calls replaced by MediaEngine, which records
 * each call as a line of text in a static list. The tests speak RTSP to the app's own server on
 * port 5544 through ask(), and drive the IP table and talk screens by taps. awaitCall runs the app
 * until a call with a given prefix is recorded. Management-model tests add a SipPeer and one or
 * two TestCamera servers and read the requests the app sends to them. Because the recorded calls
 * and the VDP message queue are static, the instance initializer empties both before each test.
 */
package tw.drasazo.phv541_r1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Entry.FileAccess;
import tw.drasazo.pk_lib.R;
import tw.drasazo.rtplibrary.rtplib;
import tw.drasazo.rtsp.TestCamera;

/**
 * The video jobs: the app's RTSP server, an IP camera monitor, CallSelfActivity's own stream and,
 * in a Management-model call, the chosen camera relayed to the peer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoJobsTest.MediaEngine.class)
public class VideoJobsTest {
    /**
     * A fresh host per test method, stopped in tearDown.
     */
    final AppHost host = new AppHost();

    {
        // statics outlive a test method; each starts from none
        MediaEngine.calls.clear();
        // RecvVDPData returns true while it takes a message, so looping until it returns false
        // drains messages left over from an earlier test.
        while (VDPMsg.RecvVDPData())
            ;
    }

    /** rtplib's native media engine as the RTSP parts drive it: each stream call, in order. */
    @Implements(rtplib.class)
    public static class MediaEngine {
        /**
         * App threads add to the list while tests iterate it; CopyOnWriteArrayList iterates a
         * snapshot, so the scans never throw ConcurrentModificationException.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        /**
         * Records the line and returns 0, which is the result every shadowed method gives its
         * caller.
         */
        static int call(String c) {
            calls.add(c);
            return 0;
        }

        @Implementation
        protected int setupVideoTxRtp(String ip, int port, long session) {
            return call("setupVideoTx " + ip + " " + port + " " + session);
        }

        @Implementation
        protected int setupAudioTxRtp(String ip, int port, long session) {
            return call("setupAudioTx " + ip + " " + port + " " + session);
        }

        @Implementation
        protected int playVideoTxRtp(long session) {
            return call("playVideoTx " + session);
        }

        @Implementation
        protected int playAudioTxRtp(long session) {
            return call("playAudioTx " + session);
        }

        @Implementation
        protected int stopVideoTxRtp(long session) {
            return call("stopVideoTx " + session);
        }

        @Implementation
        protected int stopAudioTxRtp(long session) {
            return call("stopAudioTx " + session);
        }

        @Implementation
        protected int startVideoRxRtp(int port) {
            return call("startVideoRx " + port);
        }

        @Implementation
        protected int startAudioRxRtp(int port) {
            return call("startAudioRx " + port);
        }
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Runs the app until the engine gets a call starting with prefix, and gives that call. */
    String awaitCall(String prefix) {
        // Scans for up to 10 s of wall time, with host.run(50) between scans so the app can make
        // more calls.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Returns the first match in recording order, so an earlier call with the same prefix
            // wins.
            for (String c : MediaEngine.calls)
                if (c.startsWith(prefix))
                    return c;
            host.run(50);
        }
        throw new AssertionError("no " + prefix + " in " + MediaEngine.calls);
    }

    /** Sends one RTSP request on s and gives the whole reply. */
    static String ask(Socket s, String request, String... headers) throws Exception {
        // Every request carries CSeq 1, and replies are not matched by sequence number.
        StringBuilder b = new StringBuilder(request + " RTSP/1.0\r\nCSeq: 1\r\n");
        for (String h : headers)
            b.append(h).append("\r\n");
        s.getOutputStream().write(b.append("\r\n").toString().getBytes());
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        StringBuilder reply = new StringBuilder();
        int length = 0;
        // Header lines are read up to the blank line and kept with CRLF; the value after
        // "Content-Length:" (15 characters) sets the body size, which stays 0 when the header is
        // absent.
        for (String line; !(line = in.readLine()).isEmpty(); reply.append(line).append("\r\n"))
            if (line.startsWith("Content-Length:"))
                length = Integer.parseInt(line.substring(15).trim());
        char[] body = new char[length];
        // read may return fewer characters than asked for, so n advances until the whole body is
        // in.
        for (int n = 0; n < length; n += in.read(body, n, length - n))
            ;
        // Headers, a blank line, then the body, so callers can search both parts with contains.
        return reply.append("\r\n").append(body).toString();
    }

    @Test
    public void serverAnswersEachRequestAndHandsItToTheEngine() throws Exception {
        host.launch().waitFor(MainActivity.class, 20000);
        String session;
        // A 5 s read timeout makes a missing reply fail the test rather than hang it.
        try (Socket s = new Socket("127.0.0.1", 5544)) {
            s.setSoTimeout(5000);
            // Only the av0 stream is served; the av1 path gets 404.
            assertTrue(ask(s, "OPTIONS rtsp://127.0.0.1:5544/av1").startsWith("RTSP/1.0 404"));
            String r = ask(s, "OPTIONS rtsp://127.0.0.1:5544/av0");
            assertTrue(r, r.startsWith("RTSP/1.0 200") && r.contains("Public: DESCRIBE,SETUP,TEARDOWN,PLAY,PAUSE\r\n"));
            r = ask(s, "DESCRIBE rtsp://127.0.0.1:5544/av0");
            assertTrue(r, r.contains("m=video 0 RTP/AVP 98\r\n") && r.contains("a=control:rtsp://127.0.0.1:5544/video0\r\n")
                    && r.contains("m=audio 0 RTP/AVP 0\r\n") && r.contains("a=control:rtsp://127.0.0.1:5544/audio\r\n"));
            // The server answers with ports 16928-16929 and a session id, taken from the text
            // after "Session: " up to the end of the line.
            r = ask(s, "SETUP rtsp://127.0.0.1:5544/video0", "Transport: RTP/AVP;unicast;client_port=50000-50001");
            assertTrue(r, r.contains("client_port=50000-50001;server_port=16928-16929\r\n"));
            session = r.split("Session: ")[1].split("\r\n")[0];
            // The audio SETUP reuses the video session and must get the same server ports back.
            r = ask(s, "SETUP rtsp://127.0.0.1:5544/audio", "Transport: RTP/AVP;unicast;client_port=50002-50003",
                    "Session: " + session);
            assertTrue(r, r.contains("server_port=16928-16929\r\n") && r.contains("Session: " + session + "\r\n"));
            r = ask(s, "PLAY rtsp://127.0.0.1:5544/av0", "Session: " + session);
            assertTrue(r, r.contains("RTP-Info: url=rtsp://127.0.0.1:5544/video0;") && r.contains("Session: " + session));
            assertTrue(ask(s, "TEARDOWN rtsp://127.0.0.1:5544/av0", "Session: " + session).startsWith("RTSP/1.0 200"));
        }
        // Waits for the last call of the teardown, then keeps only the calls that end in this
        // session, so calls from other sessions don't disturb the order check; the ports 50000 and
        // 50002 come from the client_port values sent.
        awaitCall("stopAudioTx " + session);
        List<String> mine = new ArrayList<>();
        for (String c : MediaEngine.calls)
            if (c.endsWith(" " + session))
                mine.add(c);
        assertEquals(List.of("setupVideoTx 127.0.0.1 50000 " + session, "setupAudioTx 127.0.0.1 50002 " + session,
                "playVideoTx " + session, "playAudioTx " + session, "stopVideoTx " + session, "stopAudioTx " + session), mine);
    }

    /** Runs the app and asks its RTSP server for its options. */
    void serverAnswersOptions() throws Exception {
        // Shared by the two server-start tests: a launch, then one OPTIONS request that must get
        // 200.
        host.launch().waitFor(MainActivity.class, 20000);
        try (Socket s = new Socket("127.0.0.1", 5544)) {
            s.setSoTimeout(5000);
            assertTrue(ask(s, "OPTIONS rtsp://127.0.0.1:5544/av0").startsWith("RTSP/1.0 200"));
        }
    }

    /** A unit with Ethernet and no mobile network type (its NetworkInfo is null) starts its RTSP server on the connectivity broadcast. */
    @Test
    public void serverStartsOnAUnitWithoutMobileNetwork() throws Exception {
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        // The mobile entry is set to null and Ethernet is connected, before launch.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        serverAnswersOptions();
    }

    /** With no LocalIP set and no interface address found (only loopback here), the RTSP server still starts. */
    @Test
    public void serverStartsWithoutALocalAddress() throws Exception {
        // Cleared before launch, so the app starts with no LocalIP.
        EntryData.LocalIP = null;
        serverAnswersOptions();
    }

    TestIpTableActivity openIpTable() {
        // The network must be up before the IPTABLE label is tapped to open the table screen.
        host.awaitNetwork();
        host.tapLabel("IPTABLE");
        return host.waitFor(TestIpTableActivity.class, 10000);
    }

    @Test
    public void monitorsTheCameraOnLine100AndHangUpTearsItDown() throws Exception {
        host.launchWithModel("PV540");
        // The table is written and the app restarted so that it starts with this table; its camera
        // points at the app's own av0.
        AppHost.write(FileAccess.fileSysIpTable, AppHost.IP_TABLE);
        host.restart().waitFor(MainActivity.class, 20000);
        TestIpTableActivity table = openIpTable();
        // The entry at idxForCamera must be the camera with the app's own RTSP URL.
        assertEquals("rtsp://127.0.0.1:5544/av0", table.listCamera.get(table.idxForCamera).rtsp);
        AppHost.findText(table.getWindow().getDecorView(), "監視").performClick();

        // the camera (the app's own server) sends to the port the client set up and receives on
        String setup = awaitCall("setupVideoTx 127.0.0.1 ");
        // The port in setupVideoTx is where the client receives: video on that port and audio on
        // the port + 2, for example 50000 and 50002.
        int port = Integer.parseInt(setup.split(" ")[2]);
        awaitCall("startVideoRx " + port);
        awaitCall("startAudioRx " + (port + 2));
        assertEquals("100", host.awaitR1(3102, 10000)[0]);
        TalkActivity talk = host.waitFor(TalkActivity.class, 10000);
        assertEquals(100, talk.cur_line_id);

        // The button at 850,150 of the talk layout hangs up; the stopped session is field 3 of the
        // recorded setup.
        host.tap(AppHost.buttonAt(talk.findViewById(R.id.layoutTalkActivity), 850, 150));
        awaitCall("stopVideoTx " + setup.split(" ")[3]);
        assertEquals("100", host.awaitR1(3103, 10000)[0]);
        host.waitFor(TestIpTableActivity.class, 10000);
    }

    /** A SIP line's close notice reaching the monitor screen of line 100, which lists no lines: the monitor goes on. */
    @Test
    public void lineCloseNoticeLeavesTheMonitorOnLine100() throws Exception {
        host.launchWithModel("PV540");
        AppHost.write(FileAccess.fileSysIpTable, AppHost.IP_TABLE);
        host.restart().waitFor(MainActivity.class, 20000);
        TestIpTableActivity table = openIpTable();
        AppHost.findText(table.getWindow().getDecorView(), "監視").performClick();
        assertEquals("100", host.awaitR1(3102, 10000)[0]);
        TalkActivity talk = host.waitFor(TalkActivity.class, 10000);
        EntryData.entry_prs.closeTalkActivity(0);
        host.run(300);
        assertTrue(ShadowToast.showedToast("線路關閉:0"));
        assertEquals(talk, host.top());
    }

    @Test
    public void aCameraThatDoesNotAnswerFailsTheLink() throws Exception {
        host.launchWithModel("PV540");
        // The camera's RTSP URL points at port 1 on loopback, where no server is started, so the
        // link cannot be set up.
        AppHost.write(FileAccess.fileSysIpTable, "{\"IpTable\":[{\"ModelID\":240,\"ModelSubID\":1,\"ID\":\"00000004\",\"SubID\":1,"
                + "\"IP\":\"127.0.0.4\",\"RTSP\":\"rtsp://127.0.0.1:1/av0\"}]}");
        host.restart().waitFor(MainActivity.class, 20000);
        TestIpTableActivity table = openIpTable();
        AppHost.findText(table.getWindow().getDecorView(), "監視").performClick();

        // Report 3104 comes instead of 3102, the table stays on top and no receive stream is
        // started.
        assertEquals("100", host.awaitR1(3104, 10000)[0]);
        host.run(500);
        assertTrue(host.top() instanceof TestIpTableActivity);
        assertFalse(MediaEngine.calls.toString().contains("startVideoRx"));
    }

    @Test
    public void callSelfPlaysTheOwnStreamAndClosesWithItsButton() throws Exception {
        host.launch().waitFor(MainActivity.class, 20000);
        host.awaitNetwork();
        host.tapLabel("自呼叫");
        CallSelfActivity self = host.waitFor(CallSelfActivity.class, 10000);

        // The call-self screen streams from the app's own server; field 2 is its receive port and
        // field 3 its session.
        String setup = awaitCall("setupVideoTx 127.0.0.1 ");
        awaitCall("startVideoRx " + setup.split(" ")[2]);
        // The button at 900,200 of layout_activity closes the screen and stops its stream.
        host.tap(AppHost.buttonAt(self.layout_activity, 900, 200));
        awaitCall("stopVideoTx " + setup.split(" ")[3]);
        host.waitFor(MainActivity.class, 10000);
    }

    /** In a Management-model call with no camera in the table, the camera button has none to relay. */
    @Test
    public void managementCallWithNoCamera() throws Exception {
        try (SipPeer peer = new SipPeer(host, "127.0.0.2", "00000002")) {
            host.launchWithModel("PMA6000");
            // The only table entry is the peer unit, with no RTSP field.
            AppHost.write(FileAccess.fileSysIpTable, "{\"IpTable\":[{\"ModelID\":230,\"ModelSubID\":1,\"ID\":\"00000002\",\"SubID\":1,\"IP\":\"127.0.0.2\"}]}");
            host.restart().waitFor(MainActivity.class, 20000);
            TestIpTableActivity table = openIpTable();
            AppHost.findText(table.getWindow().getDecorView(), "呼叫").performClick();
            peer.takeCall();
            TalkActivity talk = host.waitFor(TalkActivity.class, 10000);
            // The button at 30,70 relays a camera; with none in the table the talk screen stays on
            // top.
            host.tap(AppHost.buttonAt(talk.findViewById(R.id.layoutTalkActivity), 30, 70));
            assertEquals(talk, host.top());
        }
    }

    @Test
    public void managementCallRelaysTheChosenCameraToThePeer() throws Exception {
        // cam.next() gives the camera's received requests in order.
        try (TestCamera cam = new TestCamera(TestCamera::answer); SipPeer peer = new SipPeer(host, "127.0.0.2", "00000002")) {
            host.launchWithModel("PMA6000");
            AppHost.write(FileAccess.fileSysIpTable, "{\"IpTable\":[{\"ModelID\":230,\"ModelSubID\":1,\"ID\":\"00000002\",\"SubID\":1,\"IP\":\"127.0.0.2\"},"
                    + "{\"ModelID\":240,\"ModelSubID\":1,\"ID\":\"00000005\",\"SubID\":1,\"IP\":\"127.0.0.5\","
                    + "\"RTSP\":\"" + cam.url("/cam") + "\"}]}");
            host.restart().waitFor(MainActivity.class, 20000);
            TestIpTableActivity table = openIpTable();
            AppHost.findText(table.getWindow().getDecorView(), "呼叫").performClick();
            peer.takeCall(); // its video comes on 40002
            TalkActivity talk = host.waitFor(TalkActivity.class, 10000);
            host.awaitR1(3102, 10000);

            host.tap(AppHost.buttonAt(talk.findViewById(R.id.layoutTalkActivity), 30, 70));
            // The first request is OPTIONS on the camera URL; the next one is read and skipped
            // unchecked.
            assertTrue(cam.next().startsWith("OPTIONS " + cam.url("/cam")));
            cam.next();
            String setup = cam.next();
            assertTrue(setup, setup.contains("Transport: RTP/AVP;unicast;destination=127.0.0.2;client_port=40002-40003\r\n"));
            assertTrue(cam.next().startsWith("SETUP "));
            assertTrue(cam.next().startsWith("PLAY "));
            // hanging up ends the relay
            host.tap(AppHost.buttonAt(talk.findViewById(R.id.layoutTalkActivity), 850, 150));
            String teardown = cam.next();
            // The teardown must carry session 12345678.
            assertTrue(teardown, teardown.startsWith("TEARDOWN ") && teardown.contains("Session: 12345678\r\n"));
        }
    }

    /** Choosing another camera while one is relayed tears the first down and relays the second at once. */
    @Test
    public void managementCallSwitchesTheRelayedCameraAtOnce() throws Exception {
        try (TestCamera cam = new TestCamera(TestCamera::answer); TestCamera cam2 = new TestCamera(TestCamera::answer);
                SipPeer peer = new SipPeer(host, "127.0.0.2", "00000002")) {
            host.launchWithModel("PMA6000");
            AppHost.write(FileAccess.fileSysIpTable, "{\"IpTable\":[{\"ModelID\":230,\"ModelSubID\":1,\"ID\":\"00000002\",\"SubID\":1,\"IP\":\"127.0.0.2\"},"
                    + "{\"ModelID\":240,\"ModelSubID\":1,\"ID\":\"00000005\",\"SubID\":1,\"IP\":\"127.0.0.5\",\"RTSP\":\"" + cam.url("/cam") + "\"},"
                    + "{\"ModelID\":240,\"ModelSubID\":1,\"ID\":\"00000006\",\"SubID\":1,\"IP\":\"127.0.0.6\",\"RTSP\":\"" + cam2.url("/cam") + "\"}]}");
            host.restart().waitFor(MainActivity.class, 20000);
            TestIpTableActivity table = openIpTable();
            AppHost.findText(table.getWindow().getDecorView(), "呼叫").performClick();
            peer.takeCall();
            TalkActivity talk = host.waitFor(TalkActivity.class, 10000);
            host.awaitR1(3102, 10000);
            RelativeLayout layout = talk.findViewById(R.id.layoutTalkActivity);
            host.tap(AppHost.buttonAt(layout, 30, 70));
            // The first camera must have received PLAY and remoteIpcamBusyTimer must read 0 before
            // the switch is timed.
            assertTrue("first camera plays", host.waitUntil(() -> cam.requests.stream().anyMatch(r -> r.startsWith("PLAY "))
                    && EntryData.comm_link_prs.remoteIpcamBusyTimer == 0, 10000));

            // The camera choice is the Spinner with a top margin of 30; selecting index 1 picks
            // the second camera in the table.
            for (int i = 0; i < layout.getChildCount(); i++) // the camera choice, at 30,30
                if (layout.getChildAt(i) instanceof Spinner
                        && ((RelativeLayout.LayoutParams) layout.getChildAt(i).getLayoutParams()).topMargin == 30)
                    ((Spinner) layout.getChildAt(i)).setSelection(1);
            host.run(100);
            // Timing starts after the selection has run, at the second tap; the switch must reach
            // the second camera within 3000 ms.
            long t0 = System.currentTimeMillis();
            host.tap(AppHost.buttonAt(layout, 30, 70));
            assertTrue("second camera asked", host.waitUntil(() -> !cam2.requests.isEmpty(), 10000));
            assertTrue("switched in " + (System.currentTimeMillis() - t0) + " ms", System.currentTimeMillis() - t0 < 3000);
            // The first camera must have received a TEARDOWN, and the second one's first request
            // must be OPTIONS on its URL.
            assertTrue(cam.requests.stream().anyMatch(r -> r.startsWith("TEARDOWN ")));
            assertTrue(cam2.next().startsWith("OPTIONS " + cam2.url("/cam")));
        }
    }
}
