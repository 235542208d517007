package tw.drasazo.phv541_r1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tw.drasazo.phv541_r1.DoorStation.*;

import android.widget.CompoundButton;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.privatedoorcomm.ld_sender;
import tw.drasazo.pk_lib.R;

/**
 * The household door stations of an indoor unit (PV540, home 00000001 at 127.0.0.1), from the
 * app's start: the door is played at 127.0.0.3, where ld_sender's broadcasts are pointed.
 */
@RunWith(RobolectricTestRunner.class)
public class HouseholdDoorJobsTest {
    AppHost host = new AppHost();
    /**
     * Used here only to wait for the sounds the app plays.
     */
    IoBoard io = new IoBoard(host);
    DoorStation door;

    @After
    public void end() {
        // door stays null in tests that never call start, such as closesWithoutBackEnd.
        if (door != null)
            door.close();
        host.stop();
    }

    void start() throws Exception {
        host.launchWithModel("PV540");
        // Set after the launch and before the door is bound, so that broadcasts reach the door's
        // address.
        ld_sender.broadcastIP = "127.0.0.3";
        door = new DoorStation(host, "127.0.0.3");
        while (VDPMsg.RecvVDPData()) // R1 codes left by an earlier launch in this process
            ;
    }

    /** Opens TestHHCallActivity from the menu, with the sub-id typed in. */
    TestHHCallActivity openTestPage(String subid) {
        host.tapLabel("小門口機");
        TestHHCallActivity a = host.waitFor(TestHHCallActivity.class, 5000);
        a.editSubid.setText(subid);
        return a;
    }

    void flip(TestHHCallActivity a, String label) {
        ((CompoundButton) AppHost.findText(a.getWindow().getDecorView(), label)).performClick();
        // Runs the app 100 ms so the switch's packet goes out before the next step.
        host.run(100);
    }

    void tapTalk(TalkActivity t, int x, int y) {
        // Coordinates within the talk layout: 850,50 answers, 850,150 hangs up and 850,250
        // unlocks, as the tests below use them.
        host.tap(AppHost.buttonAt(t.findViewById(R.id.layoutTalkActivity), x, y));
    }

    /** The door calls: it is answered OK and rung back, and rings here. */
    TalkActivity doorCalls(int subid) {
        door.send(CALLOUT, subid);
        // The unit first replies OK to the call and then sends RING, both carrying the caller's
        // sub-id.
        assertEquals(subid, door.await(REPLY_OK, 3000).subid);
        assertEquals(subid, door.await(RING, 3000).subid);
        return rings();
    }

    /** The door's calls are taken 4 s apart: d calls again until it is rung back. */
    void callsAgain(DoorStation d, int subid) {
        // Sends CALLOUT about once a second for up to 10 s, and poll drops the REPLY_OK packets in
        // between. A call that is never rung back just ends the loop, so the failure shows in the
        // caller's next check.
        long end = System.currentTimeMillis() + 10000;
        do
            d.send(CALLOUT, subid);
        while (d.poll(RING, 1000) == null && System.currentTimeMillis() < end);
    }

    /** The talk screen opens on line 100, ringing. */
    TalkActivity rings() {
        // 3101 is the R1 code that comes with a ringing call.
        host.awaitR1(3101, 3000);
        TalkActivity t = host.waitFor(TalkActivity.class, 5000);
        assertEquals(100, t.cur_line_id);
        io.waitSound(R.raw.sheep, 3000); // the asset's door bell, 3 (MELODY_004)
        // The ring is still playing when the screen opens, so the answer test can check that
        // answering stops it.
        assertTrue(EntryData.play_sound.is_playing());
        return t;
    }

    //===============================================================
    // Job 1: monitor
    //===============================================================
    /** button1 asks the typed sub-id for its status; the reply opens the talk screen on line 100, hang-up sends ONHOOK; without a reply the monitor fails, and a late reply opens nothing. */
    @Test
    public void monitorConnectsOnReplyFailsWithout() throws Exception {
        start();
        TestHHCallActivity a = openTestPage("2");
        a.findViewById(R.id.button1).performClick();
        // button1 sends GET_STATUS to the typed sub-id 2.
        assertEquals(2, door.await(GET_STATUS, 3000).subid);
        door.send(REPLY_OK, 2);
        // The door's OK connects the monitor and brings R1 3102.
        host.awaitR1(3102, 3000);
        TalkActivity t = host.waitFor(TalkActivity.class, 5000);
        assertEquals(100, t.cur_line_id);
        tapTalk(t, 850, 150);
        // Hanging up sends CUTOFF to the watched door and brings R1 3103.
        assertEquals(2, door.await(CUTOFF, 3000).subid);
        host.awaitR1(3103, 3000);
        host.waitGone(TalkActivity.class, 5000);

        host.run(5000); // a new monitor is refused for 3 s after a link closes; 5 s leaves room on a slow machine
        a.findViewById(R.id.button1).performClick();
        door.await(GET_STATUS, 3000);
        // No reply this time, so R1 3104 reports the failed monitor; the OK sent after it must
        // open no talk screen.
        host.awaitR1(3104, 3000);
        door.send(REPLY_OK, 2);
        host.run(1000);
        assertTrue(host.top() instanceof TestHHCallActivity);
    }

    //===============================================================
    // Job 2: pair
    //===============================================================
    /** 對碼 on and off cancels; on again, the door's FIND_MATE gets the home's group and sub-id and its OK pairs it; TestIOActivity's learn buttons pair sub-ids 1 and 2. */
    @Test
    public void pairFromSwitchAndTestIO() throws Exception {
        start();
        TestHHCallActivity a = openTestPage("3");
        flip(a, "對碼");
        assertEquals("對碼中", a.cpTestResult.getText().toString());
        flip(a, "對碼");
        assertEquals("無", a.cpTestResult.getText().toString());
        // An unpaired door sends group 00000000. With pairing off, its FIND_MATE must draw no
        // packet at all within 1 s.
        door.group = "00000000";
        door.send(FIND_MATE, 0);
        door.none(1000);

        flip(a, "對碼");
        byte[] ip = bytes(192, 168, 1, 33);
        door.send(FIND_MATE, 0, ip, null);
        // The unit answers with SET_IP_GROUP for the typed sub-id 3, echoing the door's ip; poll
        // has already checked that it carries group 00000001.
        Packet set = door.await(SET_IP_GROUP, 3000);
        assertEquals(3, set.subid);
        assertArrayEquals(ip, set.ip);
        // Now paired, the door's OK carries the home's group.
        door.group = "00000001";
        door.send(REPLY_OK, 3);
        host.awaitText(a.cpTestResult, "對碼成功", 3000);
        // R1 1504 reports the pairing.
        host.awaitR1(1504, 3000);

        a.findViewById(R.id.buttonExit).performClick();
        host.waitFor(MainActivity.class, 5000);
        host.tapLabel("雜項測試");
        TestIOActivity t = host.waitFor(TestIOActivity.class, 5000);
        t.findViewById(R.id.btn_learn_hh).performClick();
        host.run(200);
        door.group = "00000000";
        door.send(FIND_MATE, 0, ip, null);
        assertEquals(1, door.await(SET_IP_GROUP, 3000).subid);
        door.group = "00000001";
        // REPLY_OK_REBOOT is taken as a pairing OK as well.
        door.send(REPLY_OK_REBOOT, 1);
        host.awaitR1(1504, 3000);
        t.findViewById(R.id.btn_learn_hh).performClick(); // ends the learn the button started
        // btn_armst then pairs sub-id 2 in the same way.
        t.findViewById(R.id.btn_armst).performClick();
        host.run(200);
        door.group = "00000000";
        door.send(FIND_MATE, 0, ip, null);
        assertEquals(2, door.await(SET_IP_GROUP, 3000).subid);
        door.group = "00000001";
        door.send(REPLY_OK, 2);
        host.awaitR1(1504, 3000);
    }

    /** A door that answers at once is heard: its OK to each pairing (tried over: the answer used to race the unit) and to a monitor. */
    @Test
    public void doorAnsweringAtOnce() throws Exception {
        start();
        TestHHCallActivity a = openTestPage("2");
        // From here the reader replies OK the moment SET_IP_GROUP arrives, before the test thread
        // polls it.
        door.answers = SET_IP_GROUP;
        // Ten rounds of switching on, pairing and switching off, so that each pairing starts from
        // the cancelled state.
        for (int i = 0; i < 10; i++) {
            flip(a, "對碼");
            door.send(FIND_MATE, 0, bytes(192, 168, 1, 33), null);
            host.awaitText(a.cpTestResult, "對碼成功", 3000);
            flip(a, "對碼");
        }
        // Now the immediate OK answers the monitor's GET_STATUS instead.
        door.answers = GET_STATUS;
        a.findViewById(R.id.button1).performClick();
        host.awaitR1(3102, 3000);
    }

    //===============================================================
    // Job 3: door commands
    //===============================================================
    /** 開門 on sends OPEN_LOCK with 1 s, off nothing; LED on/off sends ARMST on/off; BEEP on sends one beep; all to the typed sub-id. */
    @Test
    public void doorCommands() throws Exception {
        start();
        TestHHCallActivity a = openTestPage("2");
        flip(a, "開門");
        Packet p = door.await(OPEN_LOCK, 3000);
        assertEquals(2, p.subid);
        // The switch sends locktime 1, unlike the card unlock's 5.
        assertEquals(1, p.locktime);
        flip(a, "開門");
        // Switching 開門 off must send nothing for 500 ms.
        door.none(500);
        flip(a, "LED");
        assertEquals(2, door.await(ARMST_ON, 3000).subid);
        flip(a, "LED");
        assertEquals(2, door.await(ARMST_OFF, 3000).subid);
        flip(a, "BEEP");
        assertEquals(2, door.await(BEEP_1, 3000).subid);
    }

    /** With the sub-id field empty, 對碼 off still cancels and 學習卡片 still learns a card; monitor, 開門, LED and BEEP send nothing. */
    @Test
    public void emptySubid() throws Exception {
        start();
        TestHHCallActivity a = openTestPage("3");
        flip(a, "對碼");
        // Cleared after pairing started, so switching it off must cancel without a sub-id.
        a.editSubid.setText("");
        flip(a, "對碼");
        assertEquals("無", a.cpTestResult.getText().toString());
        a.findViewById(R.id.button1).performClick();
        flip(a, "開門");
        flip(a, "LED");
        flip(a, "BEEP");
        door.group = "00000000";
        door.send(FIND_MATE, 0);
        // none fails on any packet, so this one check covers the monitor, 開門, LED and BEEP sending
        // nothing, and the cancelled pairing not answering FIND_MATE.
        door.none(1000);
        door.group = "00000001";
        flip(a, "學習卡片");
        // The card is learned even with no sub-id typed; the kept card is written to the file
        // checked below.
        door.send(GETCARD, 2, null, bytes(0x02, 0x00, 0x01, 0x00, 0, 0, 0, 0));
        assertTrue(host.waitUntil(new File(host.internalSd, "r1/hh_access_card.json")::exists, 3000));
    }

    /** Opened in a restored process, before the back end is up, the page closes. */
    @Test
    public void closesWithoutBackEnd() {
        // With io_prs and comm_link_prs null and no launch, the activity must already be finishing
        // right after create.
        EntryData.io_prs = null;
        EntryData.comm_link_prs = null;
        ActivityController<TestHHCallActivity> c = Robolectric.buildActivity(TestHHCallActivity.class).create();
        assertTrue(c.get().isFinishing());
        // Destroys the activity so it is not left behind for later tests.
        c.destroy();
    }

    //===============================================================
    // Job 4: a door calls in
    //===============================================================
    /** The door's call rings on line 100; answer sends TALK_ON, stops the ring and tells the home's other units; unlock sends OPEN_LOCK; hang up sends ONHOOK and ends the screen. */
    @Test
    public void doorCallAnswerUnlockHangUp() throws Exception {
        start();
        // The home's other units, bound before the call (so the app's own 4098 listener stays shut here).
        try (DatagramSocket units = new DatagramSocket(new InetSocketAddress("127.0.0.3", 4098))) {
            // receive throws after 3 s instead of hanging if the message never comes.
            units.setSoTimeout(3000);
            TalkActivity t = doorCalls(1);
            tapTalk(t, 850, 50);
            // Answering sends TALK_ON to sub-id 1.
            assertEquals(1, door.await(TALK_ON, 3000).subid);
            assertFalse("ring stopped", EntryData.play_sound.is_playing());
            byte[] buf = new byte[512];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            units.receive(p);
            // The message is comma-separated UTF-8 text sent to ld_sender's broadcast address on
            // port 4098, where this socket is bound.
            assertEquals("DeviceMsg,00000001,1,00000001,1,INTERCOMM,answer,127.0.0.3",
                    new String(buf, 0, p.getLength(), StandardCharsets.UTF_8));
        }
        // The other units' socket is closed by now, and the talk screen is still on top.
        TalkActivity t = (TalkActivity) host.top();
        tapTalk(t, 850, 250);
        Packet lock = door.await(OPEN_LOCK, 3000);
        assertEquals(1, lock.subid);
        // An unlock during a call also uses locktime 1.
        assertEquals(1, lock.locktime);
        tapTalk(t, 850, 150);
        assertEquals(1, door.await(CUTOFF, 3000).subid);
        host.awaitR1(3103, 3000);
        host.waitGone(TalkActivity.class, 5000);
    }

    /** Another unit takes the call: the door's CUTOFF_NOTALK, or the unit's DeviceMsg "answer" for this home, ends the ring here. */
    @Test
    public void otherUnitAnswerEndsRing() throws Exception {
        start();
        doorCalls(1);
        // CUTOFF_NOTALK ends the ring: R1 3103 follows, the screen closes and the sound stops.
        door.send(CUTOFF_NOTALK, 1);
        host.awaitR1(3103, 3000);
        host.waitGone(TalkActivity.class, 5000);
        assertFalse(EntryData.play_sound.is_playing());

        // A second call, from sub-id 2, soon after the first, so callsAgain repeats it until it is
        // taken.
        callsAgain(door, 2);
        rings();
        unitAnswers("127.0.0.2", 2);
    }

    /** Another unit at addr sends its "answer" to door subid's call until the ring ends. */
    void unitAnswers(String addr, int subid) throws Exception {
        // Names home 00000001 and the calling sub-id; the unit number here is 2, where this unit's
        // own message used 1.
        byte[] msg = ("DeviceMsg,00000001," + subid + ",00000001,2,INTERCOMM,answer,127.0.0.3").getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket unit = new DatagramSocket(new InetSocketAddress(addr, 0))) {
            long end = System.currentTimeMillis() + 5000;
            // Resent every 300 ms while the talk screen is on top, for 5 s at most; the loop
            // asserts nothing, and the waits below do.
            while (host.top() instanceof TalkActivity && System.currentTimeMillis() < end) {
                // Sent straight to this unit's port 4098 on 127.0.0.1.
                unit.send(new DatagramPacket(msg, msg.length, InetAddress.getByName("127.0.0.1"), 4098));
                host.run(300);
            }
        }
        host.waitGone(TalkActivity.class, 5000);
        host.awaitR1(3103, 3000);
    }

    /** The "answer" of a unit whose address begins with this unit's own (127.0.0.10 here, 127.0.0.1 this one) ends the ring too. */
    @Test
    public void answerFromAddressWithOwnAsPrefixEndsRing() throws Exception {
        start();
        host.awaitNetwork(); // the unit is at 127.0.0.1
        doorCalls(1);
        unitAnswers("127.0.0.10", 1);
    }

    /** Another door's call during a monitor ends the monitor (ONHOOK to the watched door), then rings on a new talk screen; the watched door's own call is not taken. */
    @Test
    public void doorCallDuringMonitor() throws Exception {
        start();
        TestHHCallActivity a = openTestPage("2");
        a.findViewById(R.id.button1).performClick();
        door.await(GET_STATUS, 3000);
        door.send(REPLY_OK, 2);
        // The monitor's talk screen, kept for the comparison at the end.
        TalkActivity mon = host.waitFor(TalkActivity.class, 5000);
        door.send(CALLOUT, 2);
        door.await(REPLY_OK, 3000);
        // The watched door's own call gets an OK but no RING within 1 s.
        assertNull(door.poll(RING, 1000));

        try (DoorStation other = new DoorStation(host, "127.0.0.4")) {
            callsAgain(other, 1);
            // Its call ends the monitor with CUTOFF to the watched sub-id 2.
            assertEquals(2, door.await(CUTOFF, 3000).subid);
            // The ring opens a new TalkActivity rather than reusing the monitor's.
            assertNotSame(mon, rings());
        }
    }

    //===============================================================
    // Job 5: door events
    //===============================================================
    /** While 學習卡片 is on, a card read at the door is kept; off, the kept card opens that door (card action on); the door's tamper plays ALARM_TAMPER and shows 防拆警報. */
    @Test
    public void cardAndTamperFromDoor() throws Exception {
        start();
        // Turns the card action on, so that a kept card opens its door.
        EntryData.cnfg_prs.nodePvp541_CardAction.setValueByObj("1");
        TestHHCallActivity a = openTestPage("1");
        flip(a, "學習卡片");
        byte[] card = bytes(0x02, 0x00, 0x01, 0x00, 0, 0, 0, 0);
        door.send(GETCARD, 2, null, card);
        File file = new File(host.internalSd, "r1/hh_access_card.json");
        host.waitUntil(file::exists, 3000);
        // The kept card is stored as a JSON array holding one string.
        assertEquals("[\"0000100002\"]", AppHost.read(file).trim());
        flip(a, "學習卡片");
        host.run(1600); // a door's cards are taken 1.5 s apart
        door.send(GETCARD, 2, null, card);
        // With learning off, the same card opens its door, sub-id 2, for 5 s.
        Packet lock = door.await(OPEN_LOCK, 3000);
        assertEquals(2, lock.subid);
        assertEquals(5, lock.locktime); // the asset's ReleaseHouseholdDoorSec: item 1, 5 s

        // The tamper event plays beep1 and sets the result text.
        door.send(CASE_OPEN, 2);
        io.waitSound(R.raw.beep1, 3000);
        host.awaitText(a.cpTestResult, "防拆警報", 3000);
    }

    //===============================================================
    // Rules: the home's group
    //===============================================================
    /** A door of another home (another group) is not heard: its call, tamper and card do nothing. */
    @Test
    public void otherHomesDoorIgnored() throws Exception {
        start();
        TestHHCallActivity a = openTestPage("1");
        flip(a, "學習卡片");
        // Group 00000002 marks a door of another home.
        door.group = "00000002";
        door.send(CALLOUT, 1);
        door.send(CASE_OPEN, 1);
        door.send(GETCARD, 1, null, bytes(0x02, 0x00, 0x01, 0x00, 0, 0, 0, 0));
        // none fails on any packet, including a REPLY_OK to the call.
        door.none(1500);
        assertTrue(host.top() instanceof TestHHCallActivity);
        // The result text stays 無結果 and no card file is written.
        assertEquals("無結果", a.cpTestResult.getText().toString());
        assertFalse(new File(host.internalSd, "r1/hh_access_card.json").exists());
    }
}
