/*
 * Acts as the log server by binding UDP 514 on loopback before launch, then reads datagrams while
 * the app runs. The first test makes the app fetch the IP table and waits for a line that matches
 * the full unit header. The second reloads the unit ID five times through set_json and needs the
 * IpTable count line in each round. tearDown stops the host.
 */
package tw.drasazo.phv541_r1;

import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.drasazo.peter.Entry.EntryData;

/** Job 5: the running app's sysLog lines reach the log server (UDP 514 at LOG_SERVER_IP) with Comm/SysLog's header. */
@RunWith(RobolectricTestRunner.class)
public class SysLogJobTest {
    final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void linesReachLogServerWithUnitHeader() throws Exception {
        // The expected line is a three-digit priority in angle brackets, an hh:mm:ss time and a
        // bracketed header naming model PV540, ID 00000001 and sub 1; DOTALL lets the message tail
        // span lines.
        Pattern header = Pattern.compile("<\\d{3}>\\[\\d\\d:\\d\\d:\\d\\d\\]\\[ ExtCommPrs ACME: PV540 id: 00000001 sub:1 CnfgPrs \\]GetIpTable:.*",
                Pattern.DOTALL);
        List<String> got = new ArrayList<>();
        try (DatagramSocket server = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 514))) {
            // The 100 ms receive timeout lets the loop alternate short waits with host.run(50), so
            // the app keeps working on the test thread.
            server.setSoTimeout(100);
            host.launchWithModel("PV540");
            // a line logged once the unit's ID is known: CnfgPrs's report of a table fetch
            host.tapLabel("IPTABLE");
            // The fetch button is found by its two-line label, so the line break is part of the
            // text.
            AppHost.findText(host.waitFor(TestIpTableActivity.class, 10000).getWindow().getDecorView(),
                    "取得\nIPTABLE").performClick();
            byte[] buf = new byte[2048];
            // A 20 s wall-clock budget; every received line is kept in got so that a failure shows
            // what did arrive.
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    server.receive(p);
                } catch (SocketTimeoutException e) {
                    host.run(50);
                    continue;
                }
                String line = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                got.add(line);
                if (header.matcher(line).matches())
                    return;
            }
        }
        // Reached only when the deadline passes with no matching line.
        assertTrue("no line with the unit's header among " + got, false);
    }

    /** A line logged right after an ID load (set_json's IpTable count) still arrives: the replaced SysLog sends what it holds first. */
    @Test
    public void lineAfterIdLoadArrives() throws Exception {
        try (DatagramSocket server = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 514))) {
            host.launchWithModel("PV540");
            // A round with no datagram at all fails with SocketTimeoutException after 5 s instead
            // of reaching the assert.
            server.setSoTimeout(5000);
            byte[] buf = new byte[2048];
            for (int i = 1; i <= 5; i++) {
                // Each round loads a new ID, from 00000011 up to 00000015, with the IpTable of
                // AppHost.IP_TABLE, whose count line must read 2.
                EntryData.cnfg_prs.set_json("/", new JSONObject(AppHost.IP_TABLE)
                        .put("SystemWho", new JSONObject().put("ID", "0000001" + i).put("SubID", "1")).toString());
                String line = "";
                // Other lines are skipped until one holds the count, within 5 s per round.
                for (long end = System.currentTimeMillis() + 5000; !line.contains("]IpTable:2") && System.currentTimeMillis() < end;) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    server.receive(p);
                    line = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                }
                assertTrue("round " + i + ": IpTable line lost", line.contains("]IpTable:2"));
            }
        }
    }
}
