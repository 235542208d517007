/*
 * Each peer owns one socket to the engine's command port. A daemon reader thread splits the
 * incoming text into events, one map of tag to value for each block ended by a blank line, and
 * queues them. The constructor registers the peer (op 1000) and returns only after the 2000 reply,
 * so a new peer is ready to send and receive. Test code sends commands with rising seq numbers and
 * takes events from the queue through poll, which keeps running the app while it waits.
 */
package tw.drasazo.phv541_r1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import tw.drasazo.peter.daemon.DaemonTask;

/**
 * Another unit on the LAN, as the tests play it: a second client of the SIP engine (its stand-in
 * on 127.0.0.1), known to it by the address it registers. It sends SIPCmd text and takes the
 * engine's events in order, letting the app run while it waits.
 */
class SipPeer implements AutoCloseable {
    final AppHost host;
    final String ip, user;
    final Socket s;
    final OutputStream out;
    /**
     * Filled only by the reader thread and drained by poll. Events of other ops that poll passes
     * by are taken off and lost for good.
     */
    final LinkedBlockingQueue<Map<String, String>> events = new LinkedBlockingQueue<>();
    /**
     * Starts at 1 and rises by one with every command sent, the registration included.
     */
    int seq = 1;

    SipPeer(AppHost host, String ip, String user) throws IOException {
        this.host = host;
        this.ip = ip;
        this.user = user;
        s = new Socket("127.0.0.1", DaemonTask.SERVER_PORT_SIP_CMD);
        out = s.getOutputStream();
        // A daemon thread, so a reader still blocked on its socket never keeps the JVM from
        // ending.
        Thread t = new Thread(this::read, "SipPeer-" + ip);
        t.setDaemon(true);
        t.start();
        send("op=1000", "lip=" + ip, "usr=" + user, "ua=GIGA_230_1_1101");
        // Construction fails with an AssertionError if the registration gets no 2000 within 3 s.
        await("2000", 3000);
    }

    void read() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Map<String, String> m = new HashMap<>();
            String line;
            while ((line = in.readLine()) != null) {
                // Only a line whose "=" comes after its first character adds a tag: "code=200"
                // maps code to 200, while lines with no "=" or a leading "=" are skipped.
                int e = line.indexOf('=');
                if (e > 0)
                    m.put(line.substring(0, e), line.substring(e + 1));
                else if (line.isEmpty() && !m.isEmpty()) {
                    events.add(m);
                    m = new HashMap<>();
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Sends one command of "tag=value" lines. */
    void send(String... lines) {
        StringBuilder b = new StringBuilder();
        for (String l : lines)
            b.append(l).append('\n');
        // Every command ends with its seq line and a blank line; the blank line is what closes the
        // block.
        b.append("seq=").append(seq++).append("\n\n");
        try {
            out.write(b.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Rethrown unchecked, so a failed write fails the test without every caller declaring
            // IOException.
            throw new IllegalStateException(e);
        }
    }

    /** The next event with this op (the others are passed by), or fails after ms. */
    Map<String, String> await(String op, long ms) {
        Map<String, String> m = poll(op, ms);
        if (m == null)
            throw new AssertionError(ip + " got no op=" + op);
        return m;
    }

    /** Fails if an event with this op comes within ms. */
    void none(String op, long ms) {
        Map<String, String> m = poll(op, ms);
        if (m != null)
            throw new AssertionError(ip + " got " + m);
    }

    /** As await, but gives null when no such event came. */
    Map<String, String> poll(String op, long ms) {
        // Timed by wall clock. Whenever the queue stays empty for 20 ms, host.run(30) lets the app
        // move on, so the app keeps working during the wait.
        long end = System.currentTimeMillis() + ms;
        try {
            while (System.currentTimeMillis() < end) {
                Map<String, String> m = events.poll(20, TimeUnit.MILLISECONDS);
                if (m == null)
                    host.run(30);
                else if (op.equals(m.get("op")))
                    return m;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    /** The app's call reaches this unit: it rings, then answers with its media. */
    Map<String, String> takeCall() {
        // Rings back, then answers with its own address and media ports, then waits for the 9004
        // that follows the answer.
        Map<String, String> call = await("9002", 5000);
        String lid = call.get("lid");
        send("op=1006", "lid=" + lid);
        send("op=1004", "lid=" + lid, "mip=" + ip, "apf=sendrecv,40000", "vpf=sendrecv,40002");
        await("9004", 3000);
        return call;
    }

    /** Calls the unit of that user and address on line lid. */
    void call(int lid, String user, String to) {
        // The from line names this peer's user and address; the to line holds the caller's line
        // number and the called unit's address.
        send("op=1003", "bst=0", "from=\"" + this.user + "\" <sip:" + this.user + "@" + ip + ">", "mip=" + ip,
                "apf=sendrecv,40000", "vpf=sendrecv,40002", "to=" + lid + ",<sip:" + user + "@" + to + ">");
    }

    @Override
    public void close() throws IOException {
        // Closing the socket also ends the reader thread's loop.
        s.close();
    }
}
