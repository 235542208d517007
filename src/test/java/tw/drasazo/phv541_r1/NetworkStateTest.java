/*
 * Moves the active network from Ethernet to Wi-Fi and back, and checks how MainActivity and
 * ExtCommPrs respond. After each change of the ConnectivityManager shadow, the test broadcasts
 * CONNECTIVITY_ACTION and runs the app. It then checks the network text, the CommLinkPrs log line
 * that all links were closed, and EntryData.local.connected. The Exit button ends the test.
 */
package tw.drasazo.phv541_r1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.pk_lib.R;

/**
 * Job 2's network part: MainActivity's network text, the network state that ExtCommPrs polls, its
 * IP toast and Exit. In a class of its own: ExtCommPrs's poll thread of an earlier start in the
 * same JVM keeps running up to 5 s after the back end ends and would mark the shared local unit
 * connected first.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {
    final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void networkTextFollowsEthernetIpToastAndExit() {
        host.launch();
        MainActivity main = host.waitFor(MainActivity.class, 20000);
        // This is the network text at start, with the Ethernet network in place.
        assertEquals("網路連線", ((TextView) main.findViewById(R.id.textView3)).getText().toString());
        // ExtCommPrs polls the network every 5 s
        host.waitUntil(() -> EntryData.ext_comm_prs.curIP != null, 20000);
        main.findViewById(R.id.btn_ip).performClick();
        // The toast shows the address that ExtCommPrs found, which is the loopback address here.
        assertEquals("127.0.0.1", ShadowToast.getTextOfLatestToast());
        // only Ethernet counts as a network
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        // The arguments are the detailed state, the type (Wi-Fi), subtype 0, available, and the
        // state. Only the type differs from a working Ethernet network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Running 100 ms lets the app's receiver handle the broadcast on the main looper before
        // the text is read.
        host.run(100);
        assertEquals("無網路", ((TextView) main.findViewById(R.id.textView3)).getText().toString());
        // ExtCommPrs's poll finds Ethernet down: the unit is disconnected and the net-down listeners close every link
        assertTrue("links closed", host.waitUntil(() -> ShadowLog.getLogsForTag("CommLinkPrs").stream()
                .anyMatch(l -> "CloseAllComm Now!".equals(l.msg)), 20000));
        assertFalse(EntryData.local.connected);
        // Ethernet back: connected again, at LocalIP's address
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        host.awaitNetwork();
        main.findViewById(R.id.btn_exit).performClick();
        // After the Exit click the activity is finishing.
        assertTrue(main.isFinishing());
    }
}
