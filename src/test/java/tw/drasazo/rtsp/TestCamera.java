/*
 * Plays an RTSP camera on loopback for tests. The constructor binds a server socket on a free port
 * and starts a daemon thread that accepts one connection. That thread gathers lines up to a blank
 * one into a request, queues it and writes back reply(request) unless that is null. Tests build
 * URLs with url(), read requests with next(), and end the connection with drop() or everything
 * with close().
 */
package tw.drasazo.rtsp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * An IP camera's RTSP side played by a test on 127.0.0.1: takes one connection, queues each
 * request (its request line and headers) and answers it with reply(request), unless that is
 * null; drop() ends the connection.
 */
public class TestCamera implements AutoCloseable {
    /**
     * Base64 strings placed in the SDP's sprop-parameter-sets; RTSPClientTest decodes the same
     * strings for its expected bytes.
     */
    public static final String SPS = "Z0IAHpWoKA9k", PPS = "aM48gA==";
    /** The camera's SDP: relative track controls, and H.264's parameter sets. */
    public static final String SDP = "v=0\r\ns=cam\r\na=control:*\r\n"
            + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
            + "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=" + SPS + "," + PPS + ";profile-level-id=42001E\r\n"
            + "a=control:trackID=0\r\n"
            + "m=audio 0 RTP/AVP 0\r\na=control:trackID=1\r\n";

    final ServerSocket server;
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    volatile Socket conn;

    public TestCamera(Function<String, String> reply) throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 1 fits the
        // single connection taken.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            // conn is set as the connection is accepted and is volatile, so drop() and close() on
            // the test's thread see it.
            try (Socket s = conn = server.accept()) {
                // ISO-8859-1 maps each byte to one char and back, so requests and replies pass
                // byte for byte.
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                OutputStream out = s.getOutputStream();
                StringBuilder req = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.isEmpty()) {
                        req.append(line).append("\r\n");
                        continue;
                    }
                    // The request is queued before reply is applied, so a test sees it even when
                    // the reply is null.
                    requests.add(req.toString());
                    String r = reply.apply(req.toString());
                    req.setLength(0);
                    if (r != null)
                        out.write(r.getBytes("ISO-8859-1"));
                }
            } catch (IOException e) {
                // closed
            }
        }, "TestCamera");
        t.setDaemon(true);
        t.start();
    }

    public String url(String path) {
        return "rtsp://127.0.0.1:" + server.getLocalPort() + path;
    }

    /** The next request, or fails after 10 s. */
    public String next() throws InterruptedException {
        String r = requests.poll(10, TimeUnit.SECONDS);
        if (r == null)
            throw new AssertionError("no request");
        return r;
    }

    /** A camera that answers every request; its session carries a timeout parameter. */
    public static String answer(String req) {
        if (req.startsWith("DESCRIBE"))
            return ok("Content-Type: application/sdp\r\n", SDP);
        if (req.startsWith("SETUP"))
            return ok("Session: 12345678;timeout=60\r\n", "");
        return ok("", "");
    }

    /** A 200 reply with these header lines and body. */
    public static String ok(String headers, String body) {
        // CSeq is always 1, not the request's own. Content-Length counts chars, which equal bytes
        // under ISO-8859-1.
        return "RTSP/1.0 200 OK\r\nCSeq: 1\r\n" + headers + "Content-Length: " + body.length() + "\r\n\r\n" + body;
    }

    /** Ends the connection as a camera that goes away. */
    public void drop() throws IOException {
        conn.close();
    }

    @Override
    public void close() throws IOException {
        // Closing the server ends an accept that is still waiting, and closing conn ends the
        // reader's readLine, so the thread leaves.
        server.close();
        if (conn != null)
            conn.close();
    }
}
