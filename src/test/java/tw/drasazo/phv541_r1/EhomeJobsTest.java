/*
 * Drives the app's Feibit gateway features under Robolectric against a Gateway played on loopback.
 * Each test builds the Gateway first, which sets the static search and link port fields of
 * EhomeFeibitPrs and FeibitConnLink to its own sockets, and then launches the app through AppHost.
 * The usual path is: search, where answerSearch answers the GETIP datagram; connect, where accept
 * starts a reader that queues each length-prefixed frame; a device-list request taken with
 * next(0x81); device records written back with send; and command frames checked with
 * assertCommand. Some tests tap the screens' buttons, while others call EhomeFeibitPrs and
 * FeibitServer directly and wait for R1 codes 3201, 3202 and 3203 through host.awaitR1.
 */
package tw.drasazo.phv541_r1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.drasazo.peter.EhomeFeibit.EhomeFeibitPrs;
import tw.drasazo.peter.EhomeFeibit.FeibitConnLink;
import tw.drasazo.peter.EhomeFeibit.FeibitDevice;
import tw.drasazo.peter.EhomeFeibit.FeibitServer;
import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.pk_lib.R;

/**
 * The Feibit gateway jobs of EhomeActivity and TestIOActivity, with the gateway played on
 * loopback: it answers the UDP search and takes the TCP link.
 */
@RunWith(RobolectricTestRunner.class)
public class EhomeJobsTest {
    /**
     * Hex text of the gateway serial; SN_BYTES below holds the same four byte values in reverse
     * order, 0x11 0x2e 0x05 0x80 read backwards.
     */
    static final String SN = "112e0580";
    // The gateway's serial number as the commands carry it
    static final byte[] SN_BYTES = {(byte) 0x80, 0x05, 0x2e, 0x11};
    // A colour dimmable light (HA profile, device 0x0102) at short address 0x1234, end point 11
    static final byte[] LIGHT = record(0x34, 0x12, 0x0b, 0x02, 0x01, "L1", 1, "S1");

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh AppHost.
     */
    AppHost host = new AppHost();
    Gateway gw;

    @After
    public void tearDown() throws IOException {
        host.stop();
        // gw is still null when a test fails before building it.
        if (gw != null)
            gw.close();
    }

    @Test
    public void ehomeScreenFindsGatewayListsDevicesShowsStatusAndSendsCommands() throws Exception {
        // Built before launching, as in every test here, so the port fields already point at the
        // Gateway's sockets when the app starts.
        gw = new Gateway();
        host.launch();
        host.waitFor(MainActivity.class, 10000);
        host.tapLabel("Ehome");
        EhomeActivity ehome = host.waitFor(EhomeActivity.class, 10000);

        host.tap(ehome.findViewById(R.id.btn_gate));
        // Each reply is IP and SN lines ended by CRLF; the app's search datagram must arrive
        // within the 10 s socket timeout.
        gw.answerSearch("IP:127.0.0.1\r\nSN:" + SN + "\r\n");
        assertTrue(host.waitUntil(() -> ehome.list_view.getCount() == 1, 8000));
        assertEquals(SN, ehome.list_view.getItemAtPosition(0));
        clickItem(ehome.list_view, 0);

        host.tap(ehome.findViewById(R.id.btn_connect));
        gw.accept();
        host.tap(ehome.findViewById(R.id.btn_gate_dev));
        // 0x81 is the 8-byte device-list request carrying only the serial, so assertCommand skips
        // the address checks and the value check (-1).
        assertCommand(gw.next(0x81), 8, -1);
        gw.send(LIGHT);
        assertTrue(host.waitUntil(() -> ehome.listViewDev.getCount() == 1, 10000));

        // Each status frame is a kind byte, payload length 4, address 0x34 0x12, end point 0x0b
        // and one value. The reader returns them for requests 0x85..0x88 in that order, giving
        // on/off 1, brightness 0x80 = 128, hue 0x20 = 32 and saturation 0x30 = 48.
        gw.status(new byte[] {0x07, 4, 0x34, 0x12, 0x0b, 1}, new byte[] {0x08, 4, 0x34, 0x12, 0x0b, (byte) 0x80},
                new byte[] {0x09, 4, 0x34, 0x12, 0x0b, 0x20}, new byte[] {0x0a, 4, 0x34, 0x12, 0x0b, 0x30});
        clickItem(ehome.listViewDev, 0);
        // Tapping the device sends one 21-byte request, addressed to the light, for each of the
        // four values.
        for (int cmd = 0x85; cmd <= 0x88; cmd++)
            assertCommand(gw.next(cmd), 21, -1);
        // Waits on the last two values, since the four replies can be shown at different times.
        assertTrue(host.waitUntil(() -> "128".equals(EhomeActivity.Item.Bri.valueView.getText().toString())
                && "48".equals(EhomeActivity.Item.Sat.valueView.getText().toString()), 8000));
        assertEquals("1", EhomeActivity.Item.OnOff.valueView.getText().toString());
        assertEquals("32", EhomeActivity.Item.Hue.valueView.getText().toString());

        // The light is on, so on/off switches it off; brightness, hue and saturation start at 0
        host.tap(ehome.findViewById(R.id.btn_onoff));
        // 0x82 is a 22-byte frame whose byte 21 is 0, turning the light off because its status
        // said on.
        assertCommand(gw.next(0x82), 22, 0);
        host.tap(ehome.findViewById(R.id.btn_bri));
        host.tap(ehome.findViewById(R.id.btn_bri));
        // The first tap sends 0 and the second 0x10 = 16; each tap queues its own frame, and they
        // are read in tap order.
        assertCommand(gw.next(0x83), 24, 0x00);
        assertCommand(gw.next(0x83), 24, 0x10);
        host.tap(ehome.findViewById(R.id.btn_hue));
        host.tap(ehome.findViewById(R.id.btn_sat));
        // Hue and saturation share command 0x84, so the two frames are told apart only by the
        // order of the taps; byte 22 is 0 in both.
        byte[] hue = gw.next(0x84), sat = gw.next(0x84);
        assertCommand(hue, 25, 0);
        assertEquals(0, hue[22]);
        assertCommand(sat, 25, 0x10);
        assertEquals(0, sat[22]);

        host.tap(ehome.findViewById(R.id.btn_disconnect));
        // closedByApp waits for the reader's CLOSED marker, which comes once the app's disconnect
        // ends the TCP stream.
        assertTrue("the link stays open", gw.closedByApp());
    }

    /** The device list belongs to its own gateway: a device tapped after choosing another gateway is asked of its own. */
    @Test
    public void deviceTappedAfterChoosingAnotherGatewayAsksItsOwn() throws Exception {
        gw = new Gateway();
        EhomeActivity ehome = openEhome();
        host.tap(ehome.findViewById(R.id.btn_gate));
        // Two gateways answer from the same address with different serials, and both are listed.
        gw.answerSearch("IP:127.0.0.1\r\nSN:" + SN + "\r\n", "IP:127.0.0.1\r\nSN:00000001\r\n");
        assertTrue(host.waitUntil(() -> ehome.list_view.getCount() == 2, 8000));
        clickItem(ehome.list_view, 0);
        host.tap(ehome.findViewById(R.id.btn_connect));
        gw.accept();
        host.tap(ehome.findViewById(R.id.btn_gate_dev));
        gw.next(0x81);
        gw.send(LIGHT);
        assertTrue(host.waitUntil(() -> ehome.listViewDev.getCount() == 1, 10000));

        // The second gateway is chosen after the first one's devices were fetched; assertCommand
        // then checks that the request still carries SN_BYTES, the first gateway's serial.
        clickItem(ehome.list_view, 1);
        clickItem(ehome.listViewDev, 0);
        assertCommand(gw.next(0x85), 21, -1);
    }

    /** The screen handles the back end's messages again after the user leaves it and comes back. */
    @Test
    public void ehomeScreenListsGatewaysAfterReturning() throws Exception {
        gw = new Gateway();
        EhomeActivity ehome = openEhome();
        // Pauses and stops, then restarts and resumes, the top activity's controller, as when the
        // user leaves the screen and comes back, before the search is run.
        host.stack.peek().pause().stop();
        host.stack.peek().restart().resume();
        host.tap(ehome.findViewById(R.id.btn_gate));
        gw.answerSearch("IP:127.0.0.1\r\nSN:" + SN + "\r\n");
        assertTrue(host.waitUntil(() -> ehome.list_view.getCount() == 1, 8000));
    }

    @Test
    public void testIoFeibitButtonsSearchConnectListAndDisconnect() throws Exception {
        gw = new Gateway();
        host.launch();
        host.waitFor(MainActivity.class, 10000);
        host.tapLabel("雜項測試");
        TestIOActivity io = host.waitFor(TestIOActivity.class, 10000);

        host.tap(io.findViewById(R.id.btn_gate));
        gw.answerSearch("IP:127.0.0.1\r\nSN:" + SN + "\r\n");
        // TestIOActivity shows no gateway list here, so the search counts as done once a
        // controller for SN exists.
        assertTrue(host.waitUntil(() -> io.ehome_feibit_prs.get_feibit_controller(SN) != null, 8000));
        host.tap(io.findViewById(R.id.btn_connect));
        gw.accept();
        host.tap(io.findViewById(R.id.btn_gate_dev));
        assertCommand(gw.next(0x81), 8, -1);
        host.tap(io.findViewById(R.id.btn_disconnect));
        assertTrue("the link stays open", gw.closedByApp());
    }

    /**
     * The search lists each gateway that answers once, whatever else comes; the link takes
     * frames that come together in one read, adds a device once and updates it after.
     */
    @Test
    public void gatewayRepliesAreParsedFrameByFrame() throws Exception {
        gw = new Gateway();
        host.launch();
        host.waitFor(MainActivity.class, 10000);
        // From here the back end is called directly, and R1 codes take the place of the screens.
        EhomeFeibitPrs feibit = (EhomeFeibitPrs) EntryData.find_prs("test", EhomeFeibitPrs.class);
        // R1 messages left by an earlier launch in this process
        while (VDPMsg.RecvVDPData())
            ;

        // The search runs twice. The HELLO line is ignored, each gateway is listed once, and the
        // second search adds no duplicates, so the count stays 2 both times.
        for (int search = 0; search < 2; search++) {
            feibit.search_controller();
            gw.answerSearch("HELLO\r\n", "IP:127.0.0.1\r\nSN:" + SN + "\r\n", "IP:127.0.0.1\r\nSN:00000001\r\n");
            // The 3201 code returns the serials found, in answer order.
            assertEquals(Arrays.asList(SN, "00000001"), Arrays.asList(host.awaitR1(3201, 10000)));
            assertEquals(2, feibit.feibit_conn_items.size());
        }

        FeibitServer server = feibit.get_feibit_controller(SN);
        server.connect();
        gw.accept();
        server.get_dev_list();
        gw.next(0x81);
        // An outlet at 0x5678, end point 1, device 0x0009, with on-line count 0.
        byte[] outletRecord = record(0x78, 0x56, 0x01, 0x09, 0x00, "O", 0, "S2");
        byte[] lightAgain = LIGHT.clone();
        // Byte 13 is the on-line count: 11 header bytes plus the 2-byte name L1.
        lightAgain[13] = 3;
        // One read: two new devices, the light again (now 3 on line), its brightness, and a hue for an address and end point no device has
        gw.send(concat(LIGHT, outletRecord, lightAgain,
                new byte[] {0x08, 4, 0x34, 0x12, 0x0b, (byte) 0xc8, 0x09, 4, 0x78, 0x56, 0x0b, 0x20}));
        // The 3202 code with SN follows once the whole read has been handled.
        assertEquals(SN, host.awaitR1(3202, 10000)[0]);

        // Two devices, not three, because the repeated light record updates the entry at
        // 0x1234/11: on-line count 3, and 0xc8 = 200 from the brightness frame.
        assertEquals(2, server.device_items.size());
        FeibitDevice light = server.get_dev(0x1234, 11);
        assertEquals(FeibitDevice.DeviceID.hColorDimmableLight, light.dev_id);
        assertEquals(FeibitDevice.ProfileID.HA, light.profile);
        assertEquals("L1", light.dev_name);
        assertEquals("S1", light.sn);
        assertEquals(3, light.on_line_cnt);
        assertEquals(200, light.bri);
        // The hue frame named 0x5678 at end point 11, which matches no device, so the outlet at
        // end point 1 keeps hue 0; with on-line count 0 it is off line.
        FeibitDevice outlet = server.get_dev(0x5678, 1);
        assertEquals(FeibitDevice.DeviceID.hMainPowerOutlet, outlet.dev_id);
        assertFalse(outlet.on_line);
        assertEquals(0, outlet.hue);
    }

    /** A link the gateway closes is taken down and reported, not read on forever. */
    @Test
    public void linkClosedByGatewayIsTakenDown() throws Exception {
        gw = new Gateway();
        connectedGateway();
        // Closed from the gateway's side: the 3203 code with SN reports the link as taken down.
        gw.link.close();
        assertEquals(SN, host.awaitR1(3203, 10000)[0]);
    }

    /** Devices of two unknown profiles keep their own numbers, and a sensor report reads past a record of another data type. */
    @Test
    public void unknownProfilesAndSensorRecordsKeepTheirValues() throws Exception {
        gw = new Gateway();
        FeibitServer server = connectedGateway();
        // Bytes 5 and 6 of a record are its profile. Overwriting them with 0x11 0x11 and 0x22 0x22
        // gives profiles 0x1111 and 0x2222, which must stay apart rather than both becoming UNDEF
        // (0xffff).
        byte[] first = record(0x01, 0x00, 0x01, 0x02, 0x03, "A", 1, "SA"), second = record(0x02, 0x00, 0x01, 0x02, 0x03, "B", 1, "SB");
        first[5] = 0x11;
        first[6] = 0x11;
        second[5] = 0x22;
        second[6] = 0x22;
        gw.send(concat(first, second));
        assertEquals(SN, host.awaitR1(3202, 10000)[0]);
        FeibitDevice a = server.get_dev(1, 1);
        assertEquals(0x1111, a.profile_id);
        assertEquals(0x2222, server.get_dev(2, 1).profile_id);
        assertEquals(0xffff, FeibitDevice.ProfileID.UNDEF.id);

        // Two records: attribute 5 of type 0x30 (one byte), then the temperature 25.50 (type 0x29)
        gw.send(new byte[] {0x70, 15, 0x01, 0x00, 0x01, 0x02, 0x04, 2, 0x05, 0x00, 0x30, 7, 0x00, 0x00, 0x29, (byte) 0xf6, 0x09});
        // The report is 0x70, length 15, address 1, end point 1 and two records. The first
        // record's one value byte (7) must be skipped. The second's little-endian 0xf6 0x09 is
        // 2550, read as 25.50, which 25.5f holds exactly.
        assertTrue(host.waitUntil(() -> a.temp == 25.5f, 8000));
    }

    /** Launches the app, finds the gateway, connects to it and asks for its device list. */
    FeibitServer connectedGateway() throws Exception {
        host.launch();
        host.waitFor(MainActivity.class, 10000);
        EhomeFeibitPrs feibit = (EhomeFeibitPrs) EntryData.find_prs("test", EhomeFeibitPrs.class);
        // Empties the R1 queue so that the awaitR1 below cannot match an old code.
        while (VDPMsg.RecvVDPData())
            ;
        feibit.search_controller();
        gw.answerSearch("IP:127.0.0.1\r\nSN:" + SN + "\r\n");
        host.awaitR1(3201, 10000);
        FeibitServer server = feibit.get_feibit_controller(SN);
        server.connect();
        gw.accept();
        server.get_dev_list();
        // next drops every frame queued before the list request, so later next calls start after
        // it.
        gw.next(0x81);
        return server;
    }

    EhomeActivity openEhome() {
        host.launch();
        host.waitFor(MainActivity.class, 10000);
        host.tapLabel("Ehome");
        return host.waitFor(EhomeActivity.class, 10000);
    }

    void clickItem(ListView list, int position) {
        // Lets the list lay out its rows first, since getChildAt returns null for rows not laid
        // out; the 100 ms afterwards lets the click's work run.
        host.run(200);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        host.run(100);
    }

    /** A command to the light: its length, the gateway's SN, the light's address and, when value >= 0, byte 21. */
    static void assertCommand(byte[] cmd, int length, int value) {
        // The length is checked both as the array size and as byte 0, the byte that framed the
        // array.
        assertEquals(length, cmd.length);
        assertEquals(length, cmd[0]);
        // Bytes 2..5 carry the gateway serial; they are compared as strings so that a failure
        // prints readable values.
        assertEquals(Arrays.toString(SN_BYTES), Arrays.toString(Arrays.copyOfRange(cmd, 2, 6)));
        // The light's address (bytes 10 and 11) and end point (byte 18) exist only in commands
        // longer than the 8-byte list request.
        if (length > 8) {
            assertEquals(0x34, cmd[10]);
            assertEquals(0x12, cmd[11]);
            assertEquals(0x0b, cmd[18]);
        }
        // Masked so that a byte such as 0x80 compares as 128, not -128.
        if (value >= 0)
            assertEquals(value, cmd[21] & 0xff);
    }

    /** A device record of the device list: type 1, payload length, address, end point, HA profile, device id, name, on-line count, IEEE, SN. */
    static byte[] record(int addrLo, int addrHi, int endPoint, int devLo, int devHi, String name, int online, String sn) {
        // Bytes 5 and 6 hold profile 0x0104, low byte first; byte 9 is 0 and byte 10 is the name
        // length.
        byte[] head = {1, 0, (byte) addrLo, (byte) addrHi, (byte) endPoint, 0x04, 0x01, (byte) devLo, (byte) devHi, 0,
                (byte) name.length()};
        // After the name come the on-line count, eight IEEE bytes 1..8, the SN length and then SN.
        // Name and SN use the default charset, so their lengths are byte counts only for ASCII
        // text.
        byte[] b = concat(head, name.getBytes(), new byte[] {(byte) online, 1, 2, 3, 4, 5, 6, 7, 8, (byte) sn.length()},
                sn.getBytes());
        // Byte 1 counts everything after the first two bytes: LIGHT is 11 + 2 + 10 + 2 = 25 bytes,
        // so byte 1 holds 23.
        b[1] = (byte) (b.length - 2);
        return b;
    }

    static byte[] concat(byte[]... parts) {
        // Appends each part in order; with no parts it returns an empty array.
        byte[] all = new byte[0];
        for (byte[] p : parts) {
            int n = all.length;
            all = Arrays.copyOf(all, n + p.length);
            System.arraycopy(p, 0, all, n, p.length);
        }
        return all;
    }

    /**
     * The Feibit gateway on 127.0.0.1: a UDP port that the search goes to and a TCP port that the
     * link connects to. Its reader queues each command frame (byte 0 is the frame's length) and
     * answers a status request (commands 0x85..0x88) with the matching frame of status.
     */
    static class Gateway {
        /**
         * Port 0 picks a free port, which the constructor then writes to the app's port field.
         */
        final DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        /**
         * Backlog 1: the gateway expects a single link.
         */
        final ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        /**
         * An identity marker compared with == and queued when the link ends; a real frame never
         * matches it, because the reader never queues a zero-length frame.
         */
        static final byte[] CLOSED = {};
        /**
         * Written by the test thread and read by the reader thread, hence volatile; it must be set
         * before the app asks for status.
         */
        volatile byte[][] status;
        Socket link;

        Gateway() throws IOException {
            EhomeFeibitPrs.BroadCastIP = "127.0.0.1";
            EhomeFeibitPrs.UDP_SERVER_PORT = udp.getLocalPort();
            EhomeFeibitPrs.UDP_LOCAL_PORT = 0;
            FeibitConnLink.TCP_SERVER_PORT = tcp.getLocalPort();
            // These timeouts make receive and accept throw after 10 s instead of hanging the test.
            udp.setSoTimeout(10000);
            tcp.setSoTimeout(10000);
        }

        /** Waits for the search and answers its sender with each reply. */
        void answerSearch(String... replies) throws IOException {
            DatagramPacket p = new DatagramPacket(new byte[100], 100);
            udp.receive(p);
            // The search must be exactly GETIP followed by CRLF; the 100-byte buffer holds it.
            assertEquals("GETIP\r\n", new String(p.getData(), 0, p.getLength()));
            for (String r : replies)
                udp.send(new DatagramPacket(r.getBytes(), r.length(), p.getSocketAddress()));
        }

        void accept() throws IOException {
            // Blocks until the app connects, for 10 s at most; after that one daemon reader owns
            // the input stream.
            link = tcp.accept();
            DataInputStream in = new DataInputStream(link.getInputStream());
            Thread reader = new Thread(() -> {
                try {
                    // Each frame starts with its total length as one unsigned byte, so frames are
                    // at most 255 bytes. A 0 length byte or the end of the stream ends the loop;
                    // f[7] is the command code.
                    for (int len; (len = in.read()) > 0; ) {
                        byte[] f = new byte[len];
                        f[0] = (byte) len;
                        in.readFully(f, 1, len - 1);
                        frames.add(f);
                        // Requests 0x85..0x88 are answered from status in order, 0x85 with
                        // status[0]. The reply is written on the reader thread through the same
                        // synchronized send the test uses.
                        if (status != null && (f[7] & 0xff) >= 0x85 && (f[7] & 0xff) <= 0x88)
                            send(status[(f[7] & 0xff) - 0x85]);
                    }
                } catch (IOException e) {
                    // the link ended
                }
                // Queued whenever the loop ends, whether normally or by exception, so that next
                // and closedByApp stop waiting.
                frames.add(CLOSED);
            });
            reader.setDaemon(true);
            reader.start();
        }

        void status(byte[]... replies) {
            status = replies;
        }

        /**
         * synchronized because the reader thread and the test thread both write to the link.
         */
        synchronized void send(byte[] b) throws IOException {
            link.getOutputStream().write(b);
            link.getOutputStream().flush();
        }

        /** The next frame of command cmd; frames of other commands before it are passed over. */
        byte[] next(int cmd) throws InterruptedException {
            // Waits up to 10 s for each frame and drops frames of other commands; reaching CLOSED
            // or a timeout fails the test.
            for (byte[] f; (f = frames.poll(10, TimeUnit.SECONDS)) != null && f != CLOSED; )
                if ((f[7] & 0xff) == cmd)
                    return f;
            throw new AssertionError("no command " + Integer.toHexString(cmd));
        }

        boolean closedByApp() throws InterruptedException {
            // Drains any frames still queued; true once CLOSED comes, false if 10 s pass with
            // nothing.
            for (byte[] f; (f = frames.poll(10, TimeUnit.SECONDS)) != null; )
                if (f == CLOSED)
                    return true;
            return false;
        }

        void close() throws IOException {
            // Closing the link also ends the reader, which then queues CLOSED.
            udp.close();
            tcp.close();
            if (link != null)
                link.close();
        }
    }
}
