/*
 * Drives the app's serial and SD jobs end to end under Robolectric: each test starts the app
 * through AppHost, opens a screen, taps it and waits for text, toasts or bytes. SerialPeer starts
 * a python3 pty relay and points SerialManager.ports at its slave, so the app's Uart and
 * MeterEM1000 talk to the master end. The master end records everything the app writes and answers
 * each 8-byte request with a preset frame. withCrc builds valid meter frames, and readings
 * collects MeterEM1000 callbacks for polling. tearDown must run after every test because the port
 * list and the python process outlive it.
 */
package tw.drasazo.phv541_r1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.linknext.SerialPortLibrary.SerialManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import tw.drasazo.peter.Ehome.MeterEM1000;
import tw.drasazo.peter.Ehome.Uart;
import tw.drasazo.peter.Ehome.UartData;
import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Var.IPTable;
import tw.drasazo.peter.Var.ItemCB;

/**
 * The bus jobs: TestBusActivity's SD copy test, RS485 meter read and UART monitor, and
 * CallSelfActivity's UART buttons on PDV4100. The serial line's far end is a pty held by a peer.
 */
@RunWith(RobolectricTestRunner.class)
public class BusJobsTest {
    /**
     * The exact 8-byte frame a meter read is expected to write; its length matches the block size
     * SerialPeer counts as one request.
     */
    static final byte[] METER_REQUEST = {1, 3, 0, 0, 0, 2, (byte) 0xc4, 0x0b};
    // Registers 0x0001, 0xe240: the reading 123456
    static final byte[] METER_REPLY = {1, 3, 4, 0, 1, (byte) 0xe2, 0x40, 0, 0};

    /**
     * A fresh host per test; SerialManager.ports and SerialPeer are static or external state, so
     * tearDown resets them.
     */
    AppHost host = new AppHost();
    SerialPeer peer;

    @After
    public void tearDown() {
        host.stop();
        // Points later Uart opens away from this test's pty, which close is about to destroy.
        SerialManager.ports = new String[] {"/dev/null"};
        if (peer != null)
            peer.close();
    }

    @Test
    public void sdSwitchCopiesTestFileAndMatchesMd5() throws Exception {
        TestBusActivity bus = openBus();
        // The SD switch is tapped twice before the test file exists; the first tap reports the
        // missing directory through a toast.
        View sd = AppHost.findText(bus.getWindow().getDecorView(), "SD卡讀寫");
        host.tap(sd);
        assertEquals("測試目錄不存在", ShadowToast.getTextOfLatestToast());
        host.tap(sd);

        byte[] data = new byte[200000];
        // Seed 1 gives the same 200000 bytes every run, so a failed comparison can be reproduced.
        new java.util.Random(1).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(new File(host.externalSd, "sd_test_file.bin"))) {
            out.write(data);
        }
        host.tap(sd);
        assertTrue(host.waitUntil(() -> !bus.sdTestResult.getText().toString().equals("無結果"), 10000));
        // A small file copies in well under 0.3 s, which the screen reports as a time anomaly
        assertTrue(bus.sdTestResult.getText().toString(), bus.sdTestResult.getText().toString().startsWith("讀寫時間異常:"));
        // Exactly one copy is expected in sd_test_dir, and it must match the written bytes
        // exactly.
        File[] copies = new File(host.externalSd, "sd_test_dir").listFiles();
        assertEquals(1, copies.length);
        assertArrayEquals(data, java.nio.file.Files.readAllBytes(copies[0].toPath()));
    }

    /** Opened while the unit's config is not there, the screen closes without reading it. */
    @Test
    public void closesWithoutConfig() {
        // With no local unit entry, the screen finishes inside create; finally puts a new IPTable
        // back, so a failed assertion does not leave it null for later tests in the same run.
        EntryData.local = null;
        try {
            ActivityController<TestBusActivity> c = Robolectric.buildActivity(TestBusActivity.class).create();
            assertTrue(c.get().isFinishing());
            c.destroy();
        } finally {
            EntryData.local = new IPTable();
        }
    }

    @Test
    public void rs485SwitchReadsMeterOrShowsItSilent() throws Exception {
        peer = new SerialPeer();
        // The peer answers the RS485 read's request with a reply carrying a valid CRC, which the
        // screen must show as a good read.
        peer.answer = withCrc(METER_REPLY);
        host.launchWithModel("PV540");
        TestBusActivity bus = openBus();
        View rs485 = AppHost.findText(bus.getWindow().getDecorView(), "RS485");
        host.tap(rs485);
        host.awaitText(bus.rs485TestResult, "讀取正常", 5000);
        assertTrue(peer.received(METER_REQUEST));

        // With answer cleared, later requests are counted but never answered, so the third tap's
        // read must time out into the failure text.
        peer.answer = null;
        host.tap(rs485);
        // The second tap leaves the result at the neutral text at once, before any read could
        // finish.
        assertEquals("無結果", bus.rs485TestResult.getText().toString());
        host.tap(rs485);
        host.awaitText(bus.rs485TestResult, "無法讀取EM1000", 5000);
    }

    /** The meter's reply counts only with the right length and CRC, and a bad one spoils no later read. */
    @Test
    public void meterReplyNeedsItsLengthAndCrc() throws Exception {
        peer = new SerialPeer();
        Uart uart = new Uart(9600);
        try {
            MeterEM1000 meter = new MeterEM1000(uart);
            List<Object> readings = readings(meter);
            byte[] badCrc = withCrc(METER_REPLY);
            // Flips the low bit of the CRC's high byte, so the frame keeps its 9 bytes but fails
            // the check.
            badCrc[8] ^= 1;
            // Appends one zero byte: a correct CRC, but 10 bytes where 9 are expected.
            byte[] tooLong = Arrays.copyOf(withCrc(METER_REPLY), 10);
            // The good frame comes last, proving the two rejected replies left no stale bytes that
            // would spoil it.
            for (byte[] answer : new byte[][] {badCrc, tooLong, withCrc(METER_REPLY)}) {
                peer.answer = answer;
                // Each read must add exactly one callback entry, null for a rejected reply, before
                // the next starts.
                int n = readings.size();
                meter.getMeter();
                assertTrue(host.waitUntil(() -> readings.size() > n, 5000));
            }
            assertEquals(Arrays.asList(null, null, 123456L), readings);
        } finally {
            uart.close();
        }
    }

    /** With no serial port to open, a meter read ends as a failed one instead of crashing the app. */
    @Test
    public void meterReadWithNoPortReportsNoReading() throws Exception {
        // A path under internalSd that is never created, so opening the port fails.
        SerialManager.ports = new String[] {new File(host.internalSd, "no_such_tty").getPath()};
        Uart uart = new Uart(9600);
        try {
            MeterEM1000 meter = new MeterEM1000(uart);
            List<Object> readings = readings(meter);
            meter.getMeter();
            assertTrue(host.waitUntil(() -> readings.size() > 0, 5000));
            assertEquals(Arrays.asList((Object) null), readings);
        } finally {
            uart.close();
        }
    }

    /** A read that waits longer than the sender's 700 ms pace keeps the line: each read gets its own reply. */
    @Test
    public void slowReadIsNotCutByTheNextTransfer() throws Exception {
        Uart uart = new Uart(9600);
        try {
            List<Integer> replies = new ArrayList<>();
            Handler h = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    replies.add(msg.what);
                }
            };
            // put is private, so reflection queues two transfers directly; no peer is running, so
            // neither gets a reply and each ends after its 1000 ms wait.
            Method put = Uart.class.getDeclaredMethod("put", UartData.class);
            put.setAccessible(true);
            // The fourth argument comes back as msg.what, so the list records which transfer
            // reported and in which order.
            put.invoke(uart, new UartData(METER_REQUEST, 9, h, 1, 1000));
            put.invoke(uart, new UartData(METER_REQUEST, 9, h, 2, 1000));
            // Up to 15 s covers both 1000 ms waits plus the sender's pacing; the next assert gives
            // the failure message if the wait runs out.
            host.waitUntil(() -> replies.size() == 2, 15000);
            assertEquals(Arrays.asList(1, 2), replies);
        } finally {
            uart.close();
        }
    }

    @Test
    public void pma6000UartMonitorShowsAndEchoesPeerData() throws Exception {
        peer = new SerialPeer();
        host.launchWithModel("PMA6000");
        TestBusActivity bus = openBus();
        // Bytes written to python's stdin go to the pty master and arrive at the app's port as
        // input.
        peer.send("abc".getBytes());
        host.awaitText(bus.rs485TestResult, "收到:abc", 5000);
        // The app's echo reaches the master and is relayed to python's stdout, where the reader
        // thread records it.
        assertTrue(host.waitUntil(() -> peer.received("Get char:abc\r\n".getBytes()), 5000));
    }

    @Test
    public void callSelfButtonsSendZAndFOnPdv4100() throws Exception {
        peer = new SerialPeer();
        host.launchWithModel("PDV4100");
        host.tapLabel("自呼叫");
        CallSelfActivity call = host.waitFor(CallSelfActivity.class, 10000);
        // The buttons are found by screen position in the layout.
        host.tap(AppHost.buttonAt(call.layout_activity, 900, 300));
        assertTrue(host.waitUntil(() -> peer.received("Z".getBytes()), 5000));
        host.tap(AppHost.buttonAt(call.layout_activity, 900, 400));
        // received searches all bytes written so far, so ZF means F was written right after the
        // first button's Z.
        assertTrue(host.waitUntil(() -> peer.received("ZF".getBytes()), 5000));
    }

    /** The readings the meter hands its callback, in order. */
    static List<Object> readings(MeterEM1000 meter) {
        // The list fills on the callback's thread while the test polls its size through waitUntil.
        List<Object> readings = new ArrayList<>();
        meter.regCbRdMeter(new ItemCB() {
            @Override
            public void exec(Object reading) {
                readings.add(reading);
            }
        });
        return readings;
    }

    TestBusActivity openBus() {
        // Tests that already launched with a model reuse that launch instead of starting again.
        if (host.top() == null)
            host.launch();
        host.waitFor(MainActivity.class, 10000);
        host.tapLabel("SD卡,總線");
        return host.waitFor(TestBusActivity.class, 10000);
    }

    /** Fills the last two bytes with the Modbus CRC-16 of the others, low byte first. */
    static byte[] withCrc(byte[] frame) {
        // Standard Modbus init and reflected polynomial; for a 9-byte frame the loop covers bytes
        // 0 to 6 and the result goes to bytes 7 and 8.
        int crc = 0xffff;
        for (int i = 0; i < frame.length - 2; i++) {
            crc ^= frame[i] & 0xff;
            for (int j = 0; j < 8; j++)
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xa001 : crc >> 1;
        }
        // Works on a clone, so the static METER_REPLY template is never changed.
        byte[] b = frame.clone();
        b[b.length - 2] = (byte) crc;
        b[b.length - 1] = (byte) (crc >> 8);
        return b;
    }

    /**
     * The serial line's far end: python3 opens a pty, names its slave (the app's port, set in
     * SerialManager.ports) and relays the master to its stdin/stdout. Each 8-byte request that
     * comes is answered with answer, when set.
     */
    static class SerialPeer {
        /**
         * Raw mode on the slave stops the terminal from echoing or rewriting bytes; an empty stdin
         * read, after the Java side closes it, ends the loop.
         */
        static final String SCRIPT = "import os,select,tty\n"
                + "m,s=os.openpty()\n"
                + "tty.setraw(s)\n"
                + "print(os.ttyname(s),flush=True)\n"
                + "while True:\n"
                + "  r=select.select([m,0],[],[])[0]\n"
                + "  if m in r: os.write(1,os.read(m,1024))\n"
                + "  if 0 in r:\n"
                + "    d=os.read(0,1024)\n"
                + "    if not d: break\n"
                + "    os.write(m,d)\n";
        final Process process;
        /**
         * Written only by the reader thread; received copies it under the same lock.
         */
        final ByteArrayOutputStream got = new ByteArrayOutputStream();
        /**
         * volatile so a value set by the test thread is seen by the reader thread on its next
         * request.
         */
        volatile byte[] answer;

        SerialPeer() throws IOException {
            process = new ProcessBuilder("python3", "-c", SCRIPT).start();
            InputStream in = process.getInputStream();
            StringBuilder name = new StringBuilder();
            // The first output line is the slave's path; end of stream before a newline means
            // python3 did not start or could not open a pty.
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0)
                    throw new IOException("no pty");
                name.append((char) c);
            }
            // Set before any Uart is built, so the app opens this slave.
            SerialManager.ports = new String[] {name.toString()};
            Thread reader = new Thread(() -> {
                byte[] buf = new byte[256];
                // answered counts the bytes already treated as requests; a 16-byte burst yields
                // two answers, and requests seen while answer is null are skipped for good.
                int answered = 0;
                try {
                    for (int n; (n = in.read(buf)) > 0; ) {
                        synchronized (got) {
                            got.write(buf, 0, n);
                        }
                        for (; got.size() - answered >= 8; answered += 8)
                            if (answer != null)
                                send(answer);
                    }
                } catch (IOException e) {
                    // the peer ended
                }
            });
            // Daemon, so a reader left blocked on a live process never keeps the JVM from exiting.
            reader.setDaemon(true);
            reader.start();
        }

        void send(byte[] b) {
            try {
                process.getOutputStream().write(b);
                process.getOutputStream().flush();
            } catch (IOException e) {
                // Wrapped so callers such as the reader lambda need no checked exception.
                throw new IllegalStateException(e);
            }
        }

        boolean received(byte[] seq) {
            byte[] all;
            synchronized (got) {
                all = got.toByteArray();
            }
            // Checks every start offset of the snapshot; a pattern longer than the data gives
            // false.
            for (int i = 0; i + seq.length <= all.length; i++)
                if (Arrays.equals(Arrays.copyOfRange(all, i, i + seq.length), seq))
                    return true;
            return false;
        }

        void close() {
            // Ends python, which ends the reader with end of stream or an IOException.
            process.destroy();
        }
    }
}
