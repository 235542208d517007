/*
 * Tests drive RTSPClient against TestCamera on loopback. Each test calls client() to start the
 * caller thread and build the client, then starts a stream. It then checks, in order, the requests
 * the camera queued and the messages the client posts back. The Handler copies those messages into
 * posted, where next() takes them with a timeout. Cameras close through try-with-resources, and
 * tearDown ends the client and the caller thread.
 */
package tw.drasazo.rtsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tw.drasazo.rtsp.TestCamera.PPS;
import static tw.drasazo.rtsp.TestCamera.SPS;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.drasazo.rtplibrary.rtplibevent;

/** RTSPClient's rules against a camera that the test plays: tracks, session, SDP, refusals and losses. */
@RunWith(RobolectricTestRunner.class)
public class RTSPClientTest {
    /** What the client posts to its caller: each message's what, and its Bundle. */
    final BlockingQueue<Message> posted = new LinkedBlockingQueue<>();
    final HandlerThread thread = new HandlerThread("caller");
    RTSPClient client;

    RTSPClient client() {
        thread.start();
        client = new RTSPClient(new InetSocketAddress("127.0.0.1", 0), new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The Looper recycles msg once handleMessage returns, so a copy is queued; the
                // copy's obj is the same Bundle.
                posted.add(Message.obtain(msg));
            }
        });
        return client;
    }

    @After
    public void tearDown() {
        // client stays null when a test never called client(), so exitRTSP runs only on a client
        // that was built.
        if (client != null)
            client.exitRTSP();
        thread.quit();
    }

    Message next(long ms) throws InterruptedException {
        Message m = posted.poll(ms, TimeUnit.MILLISECONDS);
        // A poll that times out returns null, which fails the test here with "nothing posted".
        assertNotNull("nothing posted", m);
        return m;
    }

    @Test
    public void setsUpEachTrackOnItsPortAndKeepsTheCamerasSession() throws Exception {
        try (TestCamera cam = new TestCamera(TestCamera::answer)) {
            String url = cam.url("/live");
            // The two numbers are the video and audio RTP ports that the client offers the camera
            // in SETUP.
            client().startRTSP(url, 50000, 50002);

            assertTrue(cam.next().startsWith("OPTIONS " + url + " RTSP/1.0"));
            assertTrue(cam.next().startsWith("DESCRIBE " + url + " RTSP/1.0"));
            // The client must send OPTIONS, DESCRIBE, a SETUP for each SDP track in SDP order,
            // then PLAY, all on the camera's single connection.
            String video = cam.next(), audio = cam.next(), play = cam.next();
            // trackID=0 is the SDP's relative control, joined to the URL with a slash.
            assertTrue(video, video.startsWith("SETUP " + url + "/trackID=0 RTSP/1.0"));
            // Each client_port pair is the given port and the next one: 50000 gives 50000-50001,
            // and 50002 gives 50002-50003.
            assertTrue(video, video.contains("Transport: RTP/AVP;unicast;client_port=50000-50001\r\n"));
            // The first SETUP carries no session. The camera's reply gives "12345678;timeout=60",
            // and later requests must echo only 12345678, without the timeout parameter.
            assertTrue(video, !video.contains("Session:"));
            assertTrue(audio, audio.startsWith("SETUP " + url + "/trackID=1 RTSP/1.0"));
            assertTrue(audio, audio.contains("client_port=50002-50003\r\n"));
            assertTrue(audio, audio.contains("Session: 12345678\r\n"));
            assertTrue(play, play.startsWith("PLAY " + url + " RTSP/1.0") && play.contains("Session: 12345678\r\n"));

            Message m = next(5000);
            assertEquals(rtplibevent.CLIENT_RTSP_PLAY, m.what);
            Bundle b = (Bundle) m.obj;
            assertEquals(50000, b.getInt("VideoPort"));
            assertEquals(50002, b.getInt("AudioPort"));
            assertEquals(12345678L, b.getLong("Session"));
            // sprop-parameter-sets: each set decoded, after an H.264 start code
            ByteArrayOutputStream nals = new ByteArrayOutputStream();
            for (String set : new String[] {SPS, PPS}) {
                nals.write(new byte[] {0, 0, 0, 1});
                nals.write(Base64.getDecoder().decode(set));
            }
            assertArrayEquals(nals.toByteArray(), client.getspspps());

            // stopRTSP must send TEARDOWN with the same session, then post CLIENT_RTSP_TEARDOWN
            // carrying that session.
            client.stopRTSP();
            String teardown = cam.next();
            assertTrue(teardown, teardown.startsWith("TEARDOWN " + url + " RTSP/1.0") && teardown.contains("Session: 12345678\r\n"));
            m = next(5000);
            assertEquals(rtplibevent.CLIENT_RTSP_TEARDOWN, m.what);
            assertEquals(12345678L, ((Bundle) m.obj).getLong("Session"));
        }
    }

    @Test
    public void aReplyOtherThan200FailsWithNoConnect() throws Exception {
        // Only DESCRIBE is refused and OPTIONS still gets 200, so the failure must come from the
        // 401 and not from the first step.
        try (TestCamera cam = new TestCamera(req -> req.startsWith("DESCRIBE")
                ? "RTSP/1.0 401 Unauthorized\r\nCSeq: 2\r\n\r\n" : TestCamera.answer(req))) {
            client().startRTSP(cam.url("/live"), 50000, 50002);
            assertEquals(rtplibevent.CLIENT_RTSP_NO_CONNECT, next(5000).what);
            // Takes OPTIONS off the queue, so the next request read must be DESCRIBE.
            cam.next();
            assertTrue(cam.next().startsWith("DESCRIBE"));
            // The 300 ms give a client that went on to SETUP time to send it before the queue is
            // checked for being empty.
            Thread.sleep(300);
            assertTrue("no SETUP after the refusal", cam.requests.isEmpty());
        }
    }

    @Test
    public void aCameraThatNeverAnswersFailsWithNoConnect() throws Exception {
        // A null reply writes nothing, so OPTIONS is read but never answered.
        try (TestCamera cam = new TestCamera(req -> null)) {
            long start = System.currentTimeMillis();
            client().startRTSP(cam.url("/live"), 50000, 50002);
            assertTrue(cam.next().startsWith("OPTIONS"));
            assertEquals(rtplibevent.CLIENT_RTSP_NO_CONNECT, next(10000).what);
            // NO_CONNECT must come no sooner than 4.5 s after start, so the client waits about
            // that long for a reply instead of failing at once; next allows 10 s.
            assertTrue(System.currentTimeMillis() - start >= 4500);
        }
    }

    @Test
    public void aCameraLostWhilePlayingReportsClose() throws Exception {
        try (TestCamera cam = new TestCamera(TestCamera::answer)) {
            client().startRTSP(cam.url("/live"), 50000, 50002);
            assertEquals(rtplibevent.CLIENT_RTSP_PLAY, next(5000).what);
            // drop closes the camera's connection while the stream plays, and the client must
            // notice and post CLIENT_RTSP_CLOSE.
            cam.drop();
            assertEquals(rtplibevent.CLIENT_RTSP_CLOSE, next(5000).what);
        }
    }

    @Test
    public void anotherStreamTearsTheFirstDownBeforeItOpens() throws Exception {
        try (TestCamera first = new TestCamera(TestCamera::answer); TestCamera second = new TestCamera(TestCamera::answer)) {
            client().startRTSP(first.url("/live"), 50000, 50002);
            assertEquals(rtplibevent.CLIENT_RTSP_PLAY, next(5000).what);
            // A second startRTSP on the same client, with other ports, while the first stream
            // plays.
            client.startRTSP(second.url("/live"), 50010, 50012);
            // Skips the first camera's OPTIONS, DESCRIBE, two SETUPs and PLAY.
            for (int i = 0; i < 5; i++)
                first.next();
            assertTrue(first.next().startsWith("TEARDOWN "));
            // The TEARDOWN message must come before the second stream's PLAY, and that PLAY
            // carries the new video port 50010.
            assertEquals(rtplibevent.CLIENT_RTSP_TEARDOWN, next(5000).what);
            assertTrue(second.next().startsWith("OPTIONS " + second.url("/live")));
            Message m = next(5000);
            assertEquals(rtplibevent.CLIENT_RTSP_PLAY, m.what);
            assertEquals(50010, ((Bundle) m.obj).getInt("VideoPort"));
        }
    }
}
