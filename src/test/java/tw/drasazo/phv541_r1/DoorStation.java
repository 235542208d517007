package tw.drasazo.phv541_r1;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A household door station as the tests play it: it takes the indoor unit's commands on its
 * address, port 24689, and sends its replies and events to the unit's 24690, in the protocol's
 * 80-byte little-endian packet, laid out here by offset: tag 0 ("IVPP"), version 4 ("V1.0"),
 * ctrlcmd 8, SerialNum 12, devtype 16, mac 20, groupid 28, subid 36, dhcpEnable 40, ip 44,
 * netmask 48, gateway 52, cardid 56, locktime 64, reserved 68..79.
 */
class DoorStation implements AutoCloseable {
    /**
     * ctrlcmd values used in both directions: the unit sends GET_STATUS, OPEN_LOCK or RING to the
     * door, the door sends CALLOUT, GETCARD or CASE_OPEN, and either side answers with REPLY_OK.
     */
    static final int GET_STATUS = 1, SET_IP_GROUP = 2, ARMST_ON = 3, ARMST_OFF = 4, OPEN_LOCK = 8, TALK_ON = 10,
            CUTOFF = 11, BEEP_1 = 13, RING = 16, CALLOUT = 30, CUTOFF_NOTALK = 31, GETCARD = 32, FIND_MATE = 33,
            CASE_OPEN = 50, REPLY_OK = 70, REPLY_OK_REBOOT = 71;

    /** One packet's fields. */
    static class Packet {
        /**
         * cmd is -1 for a datagram that is not 80 bytes long or lacks the tag and version words at
         * offsets 0 and 4.
         */
        int cmd, subid, dhcp, locktime;
        String group;
        byte[] ip = new byte[4], card = new byte[8];
    }

    final AppHost host;
    final DatagramSocket socket;
    /**
     * The reader thread fills this queue and the test thread drains it; packets that poll passes
     * over are removed and lost.
     */
    final LinkedBlockingQueue<Packet> received = new LinkedBlockingQueue<>();
    /** The group the door belongs to (its home's ID), sent in each packet. */
    String group = "00000001";
    /** A command the door answers at once, as it comes, with REPLY_OK (0: none). */
    volatile int answers;

    DoorStation(AppHost host, String ip) throws SocketException {
        this.host = host;
        socket = new DatagramSocket(new InetSocketAddress(ip, 24689));
        Thread t = new Thread(this::read, "DoorStation-" + ip);
        // A daemon thread, so a reader still blocked in receive never keeps the JVM alive; close
        // ends it by making receive throw.
        t.setDaemon(true);
        t.start();
    }

    void read() {
        // One buffer serves every datagram; getLength tells how much of it the current one filled,
        // and fields are copied out before the next receive overwrites it.
        byte[] buf = new byte[1024];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        try {
            while (true) {
                socket.receive(p);
                ByteBuffer b = ByteBuffer.wrap(buf, 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
                Packet r = new Packet();
                // Absolute little-endian reads that do not move the buffer's position; getInt(8)
                // is ctrlcmd.
                r.cmd = p.getLength() == 80 && b.getInt(0) == 0x50505649 && b.getInt(4) == 0x302E3156 ? b.getInt(8) : -1;
                // The group is the 8 ASCII bytes at offset 28, kept as text so that poll can
                // compare it.
                r.group = new String(buf, 28, 8, StandardCharsets.US_ASCII);
                r.subid = b.getInt(36);
                r.dhcp = b.getInt(40);
                System.arraycopy(buf, 44, r.ip, 0, 4);
                System.arraycopy(buf, 56, r.card, 0, 8);
                r.locktime = b.getInt(64);
                received.add(r);
                // The reply goes out on the reader thread, before the test thread has polled the
                // packet, so the unit hears the OK as fast as the network allows.
                if (r.cmd == answers)
                    send(REPLY_OK, r.subid);
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Sends cmd about sub-id subid to the unit; card and ip may be null. */
    void send(int cmd, int subid, byte[] ip, byte[] card) {
        // allocate zero-fills, so every field not written below, the reserved bytes included, is
        // sent as 0.
        ByteBuffer b = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, 0x50505649).putInt(4, 0x302E3156).putInt(8, cmd).putInt(36, subid);
        b.position(28);
        // Exactly the first 8 bytes of group are written; a group shorter than 8 bytes makes put
        // throw IndexOutOfBoundsException.
        b.put(group.getBytes(StandardCharsets.US_ASCII), 0, 8);
        if (ip != null) {
            b.position(44);
            b.put(ip);
            b.put(new byte[] {(byte) 255, (byte) 255, (byte) 255, 0});
        }
        if (card != null) {
            b.position(56);
            // card fills the field from offset 56 to 63; an array longer than 8 bytes would run
            // into locktime at 64.
            b.put(card);
        }
        try {
            socket.send(new DatagramPacket(b.array(), 80, InetAddress.getByName("127.0.0.1"), 24690));
        } catch (IOException e) {
            // Wrapped as an unchecked exception so that callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    void send(int cmd, int subid) {
        send(cmd, subid, null, null);
    }

    /** Runs the app until the door receives cmd (earlier packets of other commands are passed over), or fails after ms. */
    Packet await(int cmd, long ms) {
        Packet p = poll(cmd, ms);
        if (p == null)
            throw new AssertionError("door got no command " + cmd);
        return p;
    }

    /** As await, but gives null when cmd didn't come. */
    Packet poll(int cmd, long ms) {
        // Wall-clock deadline. Each pass drains everything queued, drops packets of other
        // commands, then lets the app run 20 ms. With ms of 0 it returns null without running the
        // app.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Packet p;
            while ((p = received.poll()) != null)
                if (p.cmd == cmd) {
                    // A matched packet must carry the home's group 00000001 whatever door.group
                    // holds, since door.group only sets what this door sends.
                    assertEquals("group of " + cmd, "00000001", p.group);
                    return p;
                }
            host.run(20);
        }
        return null;
    }

    /** Runs the app for ms and fails if the door receives any packet meanwhile. */
    void none(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Any packet fails the check, malformed ones too, which are reported as command -1.
            Packet p = received.poll();
            if (p != null)
                throw new AssertionError("door got command " + p.cmd);
            host.run(20);
        }
    }

    @Override
    public void close() {
        socket.close();
    }

    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        // The cast keeps the low 8 bits, so 192 becomes the byte -64 and 255 becomes -1, the same
        // bits as the unsigned value on the wire.
        for (int i = 0; i < v.length; i++)
            b[i] = (byte) v[i];
        return b;
    }
}
