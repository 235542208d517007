/*
 * Plays whole call flows against the running app. AppHost launches it as PV540, SipPeer sockets
 * act as the other units on the SIP engine, and IoBoard watches the sound channel. Each test first
 * calls start(), which launches the app, opens the main peer and loops until the engine delivers a
 * message to the unit. Helpers then drive the call screens by tapping fixed coordinates and wait
 * both for peer events, keyed by op, and for the app's R1 events, read through host.awaitR1. After
 * each test, end() stops the host and closes every peer made here.
 */
package tw.drasazo.phv541_r1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Var.SIPCmd;
import tw.drasazo.peter.Var.CommObj;
import tw.drasazo.pk_lib.R;

/**
 * Calls over SIP on an indoor unit (PV540, 00000001/1 at 127.0.0.1), from the app's start. The
 * other units are SipPeers on the SIP engine's stand-in, listed in the IP table: 00000002/1 at
 * 127.0.0.2 (the peer), 00000002/2 at 127.0.0.3 and 00000005/1 at 127.0.0.5.
 */
@RunWith(RobolectricTestRunner.class)
public class SipCallJobsTest {
    AppHost host = new AppHost();
    /**
     * Tied to this host; the tests use it to wait for the player that a ring or ringback starts.
     */
    IoBoard io = new IoBoard(host);
    /**
     * Set only in start(), so it is null when a test fails before then; end() checks for that
     * before closing it.
     */
    SipPeer peer;
    /**
     * Every extra peer made through other(); end() closes them all.
     */
    final List<SipPeer> others = new ArrayList<>();

    @After
    public void end() throws Exception {
        // The host is stopped first, and only then are the peers' sockets closed.
        host.stop();
        if (peer != null)
            peer.close();
        for (SipPeer p : others)
            p.close();
    }

    void start() throws Exception {
        host.launchWithModel("PV540");
        // Opened after the launch and before reach(), because reach() uses this peer to send its
        // probe message.
        peer = new SipPeer(host, "127.0.0.2", "00000002");
        reach();
    }

    /** Waits until the app is on the network and the engine knows it by its address. */
    void reach() {
        host.awaitNetwork();
        // Loading the device ID registers the unit at the engine again, with its address.
        EntryData.cnfg_prs.set_json("test", "{\"SystemWho\":{\"ID\":\"00000001\",\"SubID\":\"1\"},\"IpTable\":["
                + "{\"ModelID\":230,\"ModelSubID\":1,\"ID\":\"00000002\",\"SubID\":1,\"IP\":\"127.0.0.2\"},"
                + "{\"ModelID\":230,\"ModelSubID\":1,\"ID\":\"00000002\",\"SubID\":2,\"IP\":\"127.0.0.3\"},"
                + "{\"ModelID\":230,\"ModelSubID\":1,\"ID\":\"00000005\",\"SubID\":1,\"IP\":\"127.0.0.5\"}]}");
        String code = null;
        // Tries up to 20 rounds: each lets the app run for 100 ms, sends a message to the unit and
        // waits for the 9006 reply. The loop stops at the first code of "200".
        for (int i = 0; i < 20 && !"200".equals(code); i++) {
            host.run(100);
            peer.send("op=1009", "to=<sip:00000001@127.0.0.1>", "msg=INTERCOMM,linkTick,0");
            // await throws when no 9006 comes within 3 s, so a silent engine fails the test here
            // instead of letting the loop go on.
            code = peer.await("9006", 3000).get("code");
        }
        assertEquals("the unit is at the engine", "200", code);
    }

    /**
     * Each extra peer is kept in others, so end() closes it even when the test fails.
     */
    SipPeer other(String ip, String user) throws Exception {
        SipPeer p = new SipPeer(host, ip, user);
        others.add(p);
        return p;
    }

    void tapTalk(TalkActivity t, int x, int y) {
        // Taps whatever button lies under (x, y) in the talk layout. These coordinates are tied to
        // that screen's layout, so moving its buttons breaks the taps.
        host.tap(AppHost.buttonAt(t.findViewById(R.id.layoutTalkActivity), x, y));
    }

    /** The melody channel's sound: started, with resource res at volume vol. */
    void plays(int res, float vol) {
        // Waits up to 3 s for the player of res, then compares its left volume within 0.001.
        ShadowMediaPlayer p = io.waitSound(res, 3000);
        assertEquals(vol, p.getLeftVolume(), 0.001f);
    }

    /** The peer calls the app; the talk screen opens on the line of the call, ringing. */
    TalkActivity incoming() {
        peer.call(0, "00000001", "127.0.0.1");
        String line = host.awaitR1(3101, 5000)[0];
        TalkActivity t = host.waitFor(TalkActivity.class, 5000);
        // The talk screen must sit on the line that the app reported in the 3101 event.
        assertEquals(Integer.parseInt(line), t.cur_line_id);
        Map<String, String> ring = peer.await("9004", 3000);
        // The peer sees state 1 while the app rings; answered() expects state 2 after the answer,
        // and hang-ups in these tests give state 3.
        assertEquals("1", ring.get("state"));
        return t;
    }

    /** The peer's call, answered on the talk screen. */
    TalkActivity answered() {
        TalkActivity t = incoming();
        // In these tests (850, 50) answers, (850, 150) hangs up and (850, 250) sends the unlock
        // message.
        tapTalk(t, 850, 50);
        assertEquals("2", peer.await("9004", 3000).get("state"));
        // The app's 3102 event follows the answer; waiting for it here means later steps start
        // only once the call is fully set up.
        host.awaitR1(3102, 3000);
        return t;
    }

    //===============================================================
    // Job 1: call a unit
    //===============================================================
    /** TestMakeCallActivity, as MainActivity's menu opens it, with the unit to call typed in. */
    static TestMakeCallActivity makeCall(AppHost host, String ip, String id) {
        // Opens the call screen from the main menu and fills in the ID, the address and model
        // 230/1, matching the IP table entries; the caller still has to click button2.
        host.tapLabel("影音對講");
        TestMakeCallActivity a = host.waitFor(TestMakeCallActivity.class, 5000);
        ((EditText) a.findViewById(R.id.editIP)).setText(ip);
        ((EditText) a.findViewById(R.id.edidID)).setText(id);
        ((EditText) a.findViewById(R.id.editModelId)).setText("230");
        ((EditText) a.findViewById(R.id.editModelSubid)).setText("1");
        return a;
    }

    @Test
    public void callFromTestMakeCall_ringbackAnswerAndHangUp() throws Exception {
        start();
        // button2 places the call typed into the call screen.
        makeCall(host, "127.0.0.2", "00000002").findViewById(R.id.button2).performClick();
        Map<String, String> call = peer.await("9002", 5000);
        assertEquals("\"00000001\" <sip:00000001@127.0.0.1>", call.get("from"));
        TalkActivity t = host.waitFor(TalkActivity.class, 5000);
        // The peer rings back (op 1006) before it answers, which starts the ringback sound at
        // volume 0.1.
        peer.send("op=1006", "lid=" + call.get("lid"));
        plays(R.raw.ringback, 0.1f);
        // The answer brings media on ports 40000 and 40002, both sendrecv; the app then reports
        // state 2 and its 3102 event.
        peer.send("op=1004", "lid=" + call.get("lid"), "mip=127.0.0.2", "apf=sendrecv,40000", "vpf=sendrecv,40002");
        assertEquals("2", peer.await("9004", 3000).get("state"));
        // Here the 3102 event carries nothing but the talk screen's line number.
        assertEquals("" + t.cur_line_id, String.join(",", host.awaitR1(3102, 5000)));
        tapTalk(t, 850, 150);
        Map<String, String> bye = peer.await("9004", 3000);
        assertEquals("3", bye.get("state"));
        // In these tests, a talk that ends gives 3103 and then 3107, and the talk screen closes
        // only after both.
        host.awaitR1(3103, 3000);
        host.awaitR1(3107, 3000);
        host.waitGone(TalkActivity.class, 5000);
    }

    @Test
    public void callFromIpTable_peerHangsUp() throws Exception {
        start();
        host.tapLabel("IPTABLE");
        TestIpTableActivity a = host.waitFor(TestIpTableActivity.class, 5000);
        // The table's call button is found by its text; takeCall on the main peer shows that the
        // call went to 127.0.0.2.
        host.tap(AppHost.findText(a.getWindow().getDecorView(), "呼叫"));
        Map<String, String> call = peer.takeCall();
        host.awaitR1(3102, 5000);
        host.waitFor(TalkActivity.class, 3000);
        // Op 1010 from the peer ends the call from its side.
        peer.send("op=1010", "lid=" + call.get("lid"));
        host.awaitR1(3103, 3000);
        host.awaitR1(3107, 3000);
        host.waitGone(TalkActivity.class, 5000);
    }

    /** The keypad calls every unit of the ID at once; the first to answer takes the call, the other stops ringing. */
    @Test
    public void callFromKeypad_ringsEveryUnitOfTheId() throws Exception {
        start();
        SipPeer second = other("127.0.0.3", "00000002");
        host.tapLabel("清單列");
        MenuIndoorActivity m = host.waitFor(MenuIndoorActivity.class, 5000);
        int[][] keys = {{288, 440}, {288, 440}, {288, 440}, {288, 440}, {288, 440}, {288, 440}, {288, 440},
                {288, 230}, {288, 510}}; // 0000000 2, call
        // Each pair is a point in the keypad layout, tapped in order.
        for (int[] k : keys)
            host.tap(AppHost.buttonAt(m.findViewById(R.id.layoutMenuIndoorActivity), k[0], k[1]));
        Map<String, String> call = peer.await("9002", 5000);
        // The second peer takes its call; the main peer must then see its own leg end with state 3
        // on that leg's lid.
        Map<String, String> answered = second.takeCall();
        host.awaitR1(3102, 5000);
        host.waitFor(TalkActivity.class, 3000);
        Map<String, String> bye = peer.await("9004", 3000);
        assertEquals(call.get("lid"), bye.get("lid"));
        assertEquals("3", bye.get("state"));
        // Once the second peer hangs up, the app reports 3107 and no SIP line is left.
        second.send("op=1010", "lid=" + answered.get("lid"));
        host.awaitR1(3107, 3000);
        assertFalse(EntryData.comm_sip_prs.isSipLineExist());
    }

    //===============================================================
    // Job 2: take a call
    //===============================================================
    @Test
    public void incomingCall_ringsAnswersAndRefusesASecond() throws Exception {
        start();
        incoming();
        plays(R.raw.phonering, 0.5f); // BellForNeighbor 2, VolumeDoorbell 5
        TalkActivity t = (TalkActivity) host.top();
        tapTalk(t, 850, 50);
        peer.await("9003", 3000);
        assertEquals("2", peer.await("9004", 3000).get("state"));
        host.awaitR1(3102, 3000);
        host.run(3500); // past the busy time that a new link sets
        SipPeer third = other("127.0.0.5", "00000005");
        // A third unit calls while the first call is still up.
        third.call(0, "00000001", "127.0.0.1");
        Map<String, String> refused = third.await("9004", 3000);
        assertEquals("3", refused.get("state"));
        // 486 is SIP's Busy Here code; the talk screen of the first call stays on top.
        assertEquals("486", refused.get("cause"));
        assertEquals(t, host.top());
        // nor does a call out start
        assertEquals(-1, EntryData.comm_sip_prs.make_call(false,
                EntryData.cnfg_prs.search_device(CommObj.ModelSimple.Indoor, "00000005")));
        // The refused make_call must send nothing to the third unit within 500 ms.
        third.none("9002", 500);
    }

    //===============================================================
    // Job 3: in a call
    //===============================================================
    @Test
    public void inCall_unlockMessageAndSendSwitches() throws Exception {
        start();
        TalkActivity t = answered();
        tapTalk(t, 850, 250);
        // The unlock tap reaches the peer as a 9005 message carrying the openDoor text.
        assertEquals("INTERCOMM,openDoor,1", peer.await("9005", 3000).get("msg"));
        peer.send("op=1009", "to=<sip:00000001@127.0.0.1>", "msg=INTERCOMM,text,hi");
        // The app reports each message as a 3130 event. Its fields run: the model and the sender's
        // ID and subID, then the kind, then the line, then the text.
        assertEquals("PV540,00000002,1,InterComm,Text," + t.cur_line_id + ",hi", String.join(",", host.awaitR1(3130, 3000)));
        // Gives the main looper 200 ms to show the toast before it is read.
        host.run(200);
        assertEquals("訊息:Text", ShadowToast.getTextOfLatestToast());
        t.swVideo.setChecked(true);
        // Switching video on sends a media update (9008) whose video direction is sendrecv.
        assertTrue(peer.await("9008", 3000).get("vpf").startsWith("sendrecv,"));
        t.swAudio.setChecked(true);
        // On and then off in a row give two 9008 updates, read in order: sendrecv first, then
        // recvonly.
        t.swAudio.setChecked(false);
        assertTrue(peer.await("9008", 3000).get("apf").startsWith("sendrecv,"));
        assertTrue(peer.await("9008", 3000).get("apf").startsWith("recvonly,"));
    }

    /** A message of an operation the unit doesn't know is passed on as Undefine, and the next message still comes. */
    @Test
    public void inCall_unknownMessageIsPassedOn() throws Exception {
        start();
        TalkActivity t = answered();
        peer.send("op=1009", "to=<sip:00000001@127.0.0.1>", "msg=INTERCOMM,ring,1");
        assertEquals("PV540,00000002,1,InterComm,Undefine," + t.cur_line_id + ",1", String.join(",", host.awaitR1(3130, 3000)));
        // A normal message right after the unknown one shows that parsing goes on after it.
        peer.send("op=1009", "to=<sip:00000001@127.0.0.1>", "msg=INTERCOMM,text,hi");
        assertEquals("PV540,00000002,1,InterComm,Text," + t.cur_line_id + ",hi", String.join(",", host.awaitR1(3130, 3000)));
    }

    /** A command's TO is its "to=" line, not the "mto=" or "rto=" line before it. */
    @Test
    public void commandTextGivesEachTagItsOwnLine() {
        SIPCmd cmd = new SIPCmd("op=1005\nseq=4\nmto=<sip:00000005@127.0.0.5>\nrto=<sip:00000002@127.0.0.3>\nto=0,<sip:00000001@127.0.0.1>\n");
        // TO keeps its line prefix "0," as part of its value, while MTO holds only its address.
        assertEquals("0,<sip:00000001@127.0.0.1>", cmd.get_str(SIPCmd.CmdTag.TO));
        assertEquals("<sip:00000005@127.0.0.5>", cmd.get_str(SIPCmd.CmdTag.MTO));
        assertEquals("1005", cmd.get_str(SIPCmd.CmdTag.OP));
    }

    @Test
    public void inCall_holdAndResume() throws Exception {
        start();
        TalkActivity t = answered();
        t.swHold.setChecked(true);
        Map<String, String> hold = peer.await("9008", 5000);
        // Holding turns both the audio and the video to inactive in a single update.
        assertTrue(hold.get("apf").startsWith("inactive,") && hold.get("vpf").startsWith("inactive,"));
        // Op 1011 answers the update with inactive media, as the far end would.
        peer.send("op=1011", "lid=" + hold.get("lid"), "mip=127.0.0.2", "apf=inactive,40000", "vpf=inactive,40002");
        peer.await("9003", 3000); // the media both sides now have
        // 3121 reports the hold; 3122, further on, reports the resume.
        host.awaitR1(3121, 6000);
        t.swHold.setChecked(false);
        // Up to 8 s is allowed for the resume update.
        Map<String, String> resume = peer.await("9008", 8000);
        assertTrue(resume.get("apf").startsWith("sendrecv,"));
        peer.send("op=1011", "lid=" + resume.get("lid"), "mip=127.0.0.2", "apf=sendrecv,40000", "vpf=sendrecv,40002");
        peer.await("9003", 3000);
        host.awaitR1(3122, 6000);
        // The peer holds: the app confirms that it only sends now.
        peer.send("op=1007", "lid=" + resume.get("lid"), "mip=127.0.0.2", "apf=inactive,40000", "vpf=inactive,40002");
        assertTrue(peer.await("9003", 5000).get("apf").startsWith("sendonly,"));
        host.awaitR1(3121, 6000);
        // A unit that announced pCallModify is held by muting its mic with a message instead.
        peer.send("op=1009", "to=<sip:00000001@127.0.0.1>", "msg=INTERCOMM,pCallModify,1");
        // Gives the app 300 ms to take in the announcement before hold is switched on.
        host.run(300);
        t.swHold.setChecked(true);
        // Instead of a 9008 media update, the peer gets a mute message, and 3121 still reports the
        // hold.
        assertEquals("INTERCOMM,pMicMute,1", peer.await("9005", 8000).get("msg"));
        host.awaitR1(3121, 6000);
    }

    /** The screen turned off and on in a call: the talk screen keeps one set of controls and lists the line once. */
    @Test
    public void inCall_screenOffAndOn() throws Exception {
        start();
        TalkActivity t = answered();
        // Child count before the screen goes off; a second set of controls added on resume would
        // raise it.
        int views = ((RelativeLayout) t.findViewById(R.id.layoutTalkActivity)).getChildCount();
        // Pauses and stops the top activity, then restarts and resumes it, as turning the screen
        // off and on does.
        host.stack.peek().pause().stop();
        host.stack.peek().restart().resume();
        host.run(200);
        assertEquals(views, ((RelativeLayout) t.findViewById(R.id.layoutTalkActivity)).getChildCount());
        // listLine holds one entry per line, so a resume that added the line again would make the
        // size 2.
        assertEquals(1, t.listLine.size());
    }

    /** An answered call is transferred to a typed address; the call here then ends. */
    @Test
    public void inCall_forwardToTypedIp() throws Exception {
        start();
        SipPeer target = other("127.0.0.5", "00000005");
        TalkActivity t = answered();
        // In these tests (30, 290) is the transfer button, and the typed address is the target
        // peer's.
        t.editIP.setText("127.0.0.5");
        tapTalk(t, 30, 290);
        Map<String, String> call = target.await("9002", 5000);
        // The target sees the call as coming from the original peer, not from the app, so the call
        // was transferred rather than placed anew.
        assertEquals("\"00000002\" <sip:00000002@127.0.0.2>", call.get("from"));
        // The 3108 event carries the address the call was sent to.
        assertEquals("127.0.0.5", String.join(",", host.awaitR1(3108, 3000)));
        host.awaitR1(3107, 5000);
        host.waitGone(TalkActivity.class, 5000);
    }

    /** A call still ringing is sent on to the device chosen in the list (302 to it). */
    @Test
    public void ringingCall_forwardToListedDevice() throws Exception {
        start();
        SipPeer target = other("127.0.0.5", "00000005");
        TalkActivity t = incoming();
        RelativeLayout l = t.findViewById(R.id.layoutTalkActivity);
        for (int i = 0; i < l.getChildCount(); i++) {
            View v = l.getChildAt(i);
            if (v instanceof Spinner && ((RelativeLayout.LayoutParams) v.getLayoutParams()).topMargin == 400)
                ((Spinner) v).setSelection(2);
        }
        // Lets the selection listener run before the forward tap.
        host.run(100);
        // In these tests (30, 440) forwards a ringing call to the chosen device.
        tapTalk(t, 30, 440);
        Map<String, String> call = target.await("9002", 5000);
        assertEquals("\"00000002\" <sip:00000002@127.0.0.2>", call.get("from"));
        host.awaitR1(3107, 5000);
        host.waitGone(TalkActivity.class, 5000);
    }

    /** With no device in the table, the list's forward button has none to send the call to. */
    @Test
    public void ringingCall_forwardWithNoDeviceListed() throws Exception {
        start();
        // Empties the IP table after start(), so the unit is already registered at the engine but
        // the list has no device in it.
        EntryData.cnfg_prs.set_json("test", "{\"IpTable\":[]}");
        makeCall(host, "127.0.0.2", "00000002").findViewById(R.id.button2).performClick();
        peer.await("9002", 5000);
        TalkActivity t = host.waitFor(TalkActivity.class, 5000);
        tapTalk(t, 30, 440);
        // With nothing to forward to, the talk screen simply stays on top.
        assertEquals(t, host.top());
    }

    /** A sibling unit's patch on TCP 54530 closes every talk of the unit whose ID it names: another ID leaves the call up. */
    @Test
    public void patchFromSiblingClosesTheTalksOfItsId() throws Exception {
        start();
        answered();
        host.run(3500); // past the busy time that a new link sets
        // An ID that is not the unit's; no hang-up may reach the peer within 1 s.
        patch("00000009");
        peer.none("9004", 1000);
        // The unit's own ID ends the call with state 3, and the talk screen closes.
        patch("00000001");
        assertEquals("3", peer.await("9004", 3000).get("state"));
        host.waitGone(TalkActivity.class, 5000);
    }

    static void patch(String id) throws IOException {
        // Connects to port 54530 on the loopback address, writes one JSON object and closes the
        // socket.
        try (Socket s = new Socket("127.0.0.1", 54530)) {
            s.getOutputStream().write(("{\"action\":\"Patch_IndoorAllTalkClose\",\"data\":{\"ID\":\"" + id
                    + "\",\"SUBID\":1}}").getBytes(StandardCharsets.UTF_8));
        }
    }

    //===============================================================
    // Rules the calls rest on
    //===============================================================
    /**
     * A call to a unit that is not there fails (404) and gives its line back; for 3 s after a
     * link closes no call starts, then one does.
     */
    @Test
    public void callToAbsentUnit_failsThenCallsWaitOutTheBusyTime() throws Exception {
        start();
        TestMakeCallActivity a = makeCall(host, "127.0.0.9", "00000009");
        a.findViewById(R.id.button2).performClick();
        host.awaitR1(3104, 5000);
        host.awaitR1(3107, 3000);
        host.run(300);
        // The call screen stays on top after the failure.
        assertEquals(a, host.top());
        assertFalse(EntryData.comm_sip_prs.isSipLineExist());
        ((EditText) a.findViewById(R.id.editIP)).setText("127.0.0.2");
        a.findViewById(R.id.button2).performClick();
        peer.none("9002", 1000);
        assertEquals(a, host.top());
        // 3.5 s passes the busy time, so the same click now gets through.
        host.run(3500);
        a.findViewById(R.id.button2).performClick();
        peer.takeCall();
        host.awaitR1(3102, 5000);
    }

    /** A call from an address that the IP table lacks is refused as busy, and takes no line. */
    @Test
    public void incomingFromUnlistedAddress_refused() throws Exception {
        start();
        SipPeer stranger = other("127.0.0.9", "00000009");
        stranger.call(0, "00000001", "127.0.0.1");
        Map<String, String> refused = stranger.await("9004", 3000);
        assertEquals("3", refused.get("state"));
        assertEquals("486", refused.get("cause"));
        host.run(300);
        // The main screen stays on top and no line is held.
        assertTrue(host.top() instanceof MainActivity);
        assertFalse(EntryData.comm_sip_prs.isSipLineExist());
    }

    /** The caller gives up while it rings here: the ring stops and the talk screen closes. */
    @Test
    public void callerHangsUpWhileRinging() throws Exception {
        start();
        incoming();
        io.waitSound(R.raw.phonering, 3000);
        peer.send("op=1010", "lid=0");
        assertEquals("0", String.join(",", host.awaitR1(3103, 3000)));
        host.awaitR1(3107, 3000);
        host.waitGone(TalkActivity.class, 5000);
        assertFalse(EntryData.play_sound.is_playing());
        assertFalse(EntryData.comm_sip_prs.isSipLineExist());
    }

    /** A typed address that is no IP is refused on the screen; a transfer the engine can't make is reported (3109). */
    @Test
    public void forwardErrors() throws Exception {
        start();
        TalkActivity t = answered();
        // An address with only three parts is refused on the screen with a toast, before any
        // transfer starts.
        t.editIP.setText("127.0.0");
        tapTalk(t, 30, 290);
        assertEquals("格式錯誤", ShadowToast.getTextOfLatestToast());
        t.editIP.setText("127.0.0.9");
        tapTalk(t, 30, 290);
        // A well-formed address with nothing behind it gives a 3109 event carrying that address.
        assertEquals("127.0.0.9", String.join(",", host.awaitR1(3109, 3000)));
    }

    /** The app closed during a call and started again in the same process: the old link layer leaves the new call alone. */
    @Test
    public void restartDuringCall_leavesTheNextCallAlone() throws Exception {
        start();
        answered();
        // Restarts in the same process; reach() then waits for the network again and reloads the
        // unit's ID and IP table.
        host.restart();
        host.waitFor(MainActivity.class, 10000);
        reach();
        TalkActivity t = answered();
        // For 7 s, no hang-up may reach the peer, showing that nothing left over from the first
        // run ends the new call.
        peer.none("9004", 7000);
        assertEquals(t, host.top());
    }
}
