/*
 * Tests the indoor unit's security jobs on TestIOActivity. open() launches PV540, sets the exit
 * delays and opens the screen. Tests press its buttons, drive the zone inputs through IoBoard
 * files, and check the siren and armst outputs, the zone texts and the sounds. Helpers combine
 * these steps: trig makes a fresh 0-to-1 edge, alarm waits for the siren and a sound, and quiet
 * waits for both to stop. Settings are changed through EntryData.cnfg_prs and its JsonVar nodes
 * while the app runs.
 */
package tw.drasazo.phv541_r1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Var.CnfgPrs;
import tw.drasazo.peter.jsonvar.JsonVar;
import tw.drasazo.pk_lib.R;

/**
 * Security on an indoor unit (PV540 and its config asset: zone 1 an entrance door, 2 emergency,
 * 3 24-hour, 4 immediate, 5 and 6 PIR, 7 door bell, 8 none; tamper on), driven from
 * TestIOActivity as MainActivity's "雜項測試" tile opens it, with the zones on the IO board.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityJobsTest {
    AppHost host = new AppHost();
    IoBoard io = new IoBoard(host);
    TestIOActivity a;
    CnfgPrs cnfg;

    @After
    public void end() {
        host.stop();
    }

    /** Opens TestIOActivity with the asset's settings, then sets the exit/entry delays to the items given. */
    void open(String awaySec, String homeSec) {
        host.launchWithModel("PV540");
        cnfg = EntryData.cnfg_prs;
        cnfg.nodePvp541_AwaySec.setValueByObj(awaySec);
        cnfg.nodePvp541_HomeSec.setValueByObj(homeSec);
        host.tapLabel("雜項測試");
        a = host.waitFor(TestIOActivity.class, 5000);
        io.waitOut("siren", "0", 2000);
    }

    void press(int id) {
        a.findViewById(id).performClick();
        // 200 ms of running lets the click's effect reach the outputs before the next step.
        host.run(200);
    }

    /** Sets a field of zone n (1..8) in the Zones setting. */
    void zone(int n, String key, int v) throws JSONException {
        // The Zones setting is a JSON array of eight objects. One field of one object is changed
        // and the whole array is written back.
        JsonVar node = cnfg.nodePvp541_Zones;
        JSONArray zones = new JSONArray(node.getValue());
        zones.getJSONObject(n - 1).put(key, v);
        node.setValueByObj(zones.toString());
    }

    /** Runs until zone n (1..8) shows the state on TestIOActivity, or fails. */
    void waitText(int n, String state) {
        host.awaitText(a.text_zone[n - 1], "防區" + n + "：" + state, 3000);
    }

    /** The input goes 0 then 1: a fresh trigger. */
    void trig(String input) {
        // Setting 0 first makes an input that is already at 1 rise again, so the app sees a new
        // edge. Each write runs 400 ms, enough for the poll to notice it.
        io.in(input, "0");
        io.in(input, "1");
    }

    /**
     * The siren must be on, the given sound must have started, and SoundPrs must still report that
     * it is playing.
     */
    void alarm(int sound) {
        io.waitOut("siren", "1", 3000);
        io.waitSound(sound, 3000);
        assertTrue(EntryData.play_sound.is_playing());
    }

    void quiet() {
        io.waitOut("siren", "0", 3000);
        io.waitSilent();
    }

    /** Arm away, a triggered zone raises the alarm, mute silences it and stays armed, disarm ends it; stay and sleep arm; the door and elevator buttons pulse their outputs. */
    @Test
    public void armAlarmMuteDisarmDoorLift() {
        open("0", "0");
        press(R.id.btn_arm_away);
        // With an exit delay of 0, armst rises within 2 s of arming away.
        io.waitOut("armst", "1", 2000);
        io.in("in_4", "1");
        alarm(R.raw.alarm);
        waitText(4, "觸發");
        // Mute stops the siren and the sound, yet armst stays 1, so the unit is still armed.
        press(R.id.btn_mute);
        quiet();
        assertEquals("1", io.out("armst"));
        // While still armed, a new edge on zone 4 alarms again.
        trig("in_4");
        alarm(R.raw.alarm);
        press(R.id.btn_disarm);
        quiet();
        io.waitOut("armst", "0", 2000);
        // Once disarmed, the immediate zone must not raise the siren within 500 ms.
        trig("in_4");
        io.stays("siren", "1", 500);

        press(R.id.btn_arm_stay);
        io.waitOut("armst", "1", 2000);
        press(R.id.btn_disarm);
        io.waitOut("armst", "0", 2000);
        press(R.id.btn_arm_sleep);
        io.waitOut("armst", "1", 2000);
        press(R.id.btn_disarm);

        // The door and elevator buttons each pulse their output: 1 and then back to 0 within 3 s.
        press(R.id.btn_hue);
        io.waitOut("door", "1", 2000);
        io.waitOut("door", "0", 3000);
        press(R.id.btn_bri);
        io.waitOut("lift", "1", 2000);
        io.waitOut("lift", "0", 3000);
    }

    /** Card learning on: a card read on the board is kept once, a bad read not; off: a kept card opens the door (CardAction on), another doesn't. */
    @Test
    public void cardLearning() throws Exception {
        open("0", "0");
        // CardAction is 1 so that a kept card opens the door later in the test.
        cnfg.nodePvp541_CardAction.setValueByObj("1");
        press(R.id.btn_learn_card);
        io.in("card", "12345"); // a bad read: dropped
        io.in("card", "0000100002");
        // The second read of the same card is not stored again. The file holds it once.
        io.in("card", "0000100002");
        press(R.id.btn_learn_card);
        File file = new File(host.internalSd, "r1/hh_access_card.json");
        assertEquals("[\"0000100002\"]", AppHost.read(file).trim());

        // An unknown card must not open the door, while the kept one does within 2 s.
        io.in("card", "0000100003");
        io.stays("door", "1", 500);
        io.in("card", "0000100002");
        io.waitOut("door", "1", 2000);
    }

    /** SendAlarmToAdmin on (the asset's), a zone's alarm reaches the IP table's management unit (played on 127.0.0.2); off, it is sent to no one. */
    @Test
    public void alarmSentToManagementUnit() throws Exception {
        open("0", "0");
        cnfg.set_json("test", "{\"IpTable\":[{\"ModelID\":210,\"ModelSubID\":2,\"ID\":\"00000009\",\"SubID\":1,\"IP\":\"127.0.0.2\"}]}");
        try (DatagramSocket admin = new DatagramSocket(4098, InetAddress.getByName("127.0.0.2"))) {
            DatagramPacket p = new DatagramPacket(new byte[512], 512);
            // With this timeout, receive throws SocketTimeoutException when nothing arrives within
            // 3 s. The last assert relies on that.
            admin.setSoTimeout(3000);
            io.in("in_3", "1");
            alarm(R.raw.alarm);
            admin.receive(p);
            // zone 3 (IN_3) is a 24-hour zone (SCAN_24HR)
            assertEquals("DeviceMsg,00000009,1,00000001,1,ALARM,text,3,2", new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
            press(R.id.btn_disarm);
            // With SendAlarmToAdmin at "0", the next zone 3 alarm still sounds, but nothing
            // reaches the socket.
            cnfg.nodePvp541_SendAlarmToAdmin.setValueByObj("0");
            trig("in_3");
            alarm(R.raw.alarm);
            assertThrows(SocketTimeoutException.class, () -> admin.receive(p));
        }
    }

    /** At most 30 cards are kept: with 29 kept (from the start), one more is learned, the next is not. */
    @Test
    public void cardListFull() throws Exception {
        JSONArray kept = new JSONArray();
        // The 29 kept cards are zero-padded to ten digits, so 200 becomes "0000000200". None of
        // them matches the cards read later.
        for (int i = 0; i < 29; i++)
            kept.put(String.format("%010d", 200 + i));
        File file = new File(host.internalSd, "r1/hh_access_card.json");
        AppHost.write(file, kept.toString());
        open("0", "0");
        press(R.id.btn_learn_card);
        // The first card learned fills the 30th and last place. The second is refused, so the
        // length stays 30 and 0000100002 sits at index 29.
        io.in("card", "0000100002");
        io.in("card", "0000100003");
        JSONArray cards = new JSONArray(AppHost.read(file));
        assertEquals(30, cards.length());
        assertEquals("0000100002", cards.getString(29));
    }

    /** Disarmed: 24-hour, emergency and tamper zones alarm with their sounds, the siren ends after SirenSec; immediate, PIR and none zones don't; the door bell zone rings its melody. */
    @Test
    public void zoneTypesWhileDisarmed() throws Exception {
        open("0", "0");
        cnfg.nodePvp541_SirenSec.setValueByObj("1"); // 5 s
        // inputs that change at once all reach the zones
        for (String in : new String[]{"in_4", "in_5", "in_8"})
            Files.write(new File(host.ioRoot, in).toPath(), "1".getBytes(StandardCharsets.US_ASCII));
        io.in("in_7", "1");
        for (int z : new int[]{4, 5, 8})
            waitText(z, "觸發");
        io.waitSound(R.raw.sheep, 3000); // DoorBell 3: the fourth melody
        // None of the zones 4, 5, 7 or 8 may raise the siren.
        io.stays("siren", "1", 300);

        io.in("in_3", "1");
        alarm(R.raw.alarm);
        // The siren must turn off by itself after SirenSec. The 12 s budget is wall time for a
        // delay measured on the app's clock.
        io.waitOut("siren", "0", 12000); // after the siren time (5 s on the app's clock)
        quiet();
        io.in("in_2", "1");
        // The emergency zone (2) alarms with its own sound.
        alarm(R.raw.female);
        press(R.id.btn_disarm);
        quiet();
        io.in("tamper", "1");
        // The tamper input alarms with beep1 even while disarmed.
        alarm(R.raw.beep1);
    }

    /** Each armed mode reads its own bypass set: zone 4 bypassed at home (stay) still alarms in sleep and away. */
    @Test
    public void bypassSetOfTheMode() {
        open("0", "0");
        // The fourth value is 1, which bypasses zone 4 in the home (stay) mode only.
        cnfg.nodePvp541_IndoorModeBypass.setValueByObj("[0,0,0,1,0,0,0,0,0]");
        press(R.id.btn_arm_stay);
        trig("in_4");
        // In stay mode the bypassed zone stays silent. Sleep and away then alarm on the same zone.
        io.stays("siren", "1", 500);
        press(R.id.btn_arm_sleep);
        trig("in_4");
        alarm(R.raw.alarm);
        press(R.id.btn_disarm);
        quiet();
        press(R.id.btn_arm_away);
        trig("in_4");
        alarm(R.raw.alarm);
    }

    /** An NC zone triggers when its input opens (1 -> 0), not when it closes. */
    @Test
    public void normallyClosedZone() throws JSONException {
        open("0", "0");
        // Logic 1 makes zone 4 normally closed.
        zone(4, "Logic", 1);
        press(R.id.btn_arm_away);
        io.in("in_4", "1");
        io.stays("siren", "1", 500);
        // Closing the input (0 to 1) leaves the zone showing its normal text without an alarm.
        waitText(4, "正常");
        io.in("in_4", "0");
        alarm(R.raw.alarm);
        waitText(4, "觸發");
    }

    /** A zone set to mute alarms without siren or sound, and so does an emergency with EmergencySilent on. */
    @Test
    public void silentAlarms() throws JSONException {
        open("0", "0");
        // Status 1 sets zone 3 to mute. Zone 2 is the emergency zone, and panic is an input as
        // well.
        zone(3, "Status", 1);
        cnfg.nodePvp541_EmergencySilent.setValueByObj("1");
        io.in("in_3", "1");
        io.in("in_2", "1");
        io.in("panic", "1");
        io.stays("siren", "1", 500);
        // No sound may play, yet zone 3 still shows that it was triggered.
        assertFalse(EntryData.play_sound.is_playing());
        waitText(3, "觸發");
    }

    /** The exit delay is the mode's (AwaySec for away, HomeSec for stay); an entrance door zone alarms only after the entry delay. */
    @Test
    public void exitAndEntryDelays() {
        open("0", "1"); // away 0 s, home 5 s
        press(R.id.btn_arm_away);
        io.in("in_4", "1");
        alarm(R.raw.alarm);
        press(R.id.btn_disarm);
        quiet();

        // the delays run on the app's clock, which the host moves on no faster than real time
        press(R.id.btn_arm_stay);
        // armed marks the end of the 5 s exit delay for stay mode on the app's clock.
        long armed = SystemClock.uptimeMillis() + 5000;
        trig("in_4");
        // A trigger during the exit delay must not raise the siren.
        io.stays("siren", "1", 1000);
        // The loop runs until 300 ms past the end of the exit delay, so the unit is fully armed
        // before the entrance door opens.
        while (SystemClock.uptimeMillis() < armed + 300)
            host.run(20);
        long entry = SystemClock.uptimeMillis();
        io.in("in_1", "1");
        // For the first 3 s after the entrance zone opens, no siren sounds. The siren must then
        // rise within 10 s.
        io.stays("siren", "1", 3000);
        io.waitOut("siren", "1", 10000);
        // The siren must have come at least 4.5 s after the input on the app's clock, which proves
        // there was an entry delay.
        assertTrue(SystemClock.uptimeMillis() - entry >= 4500);
    }

    /** ARMIN typed as secondary control (its own type list) arms when it triggers and disarms when it clears. */
    @Test
    public void arminSecondaryControl() {
        open("0", "0");
        cnfg.nodePvp541_ARMINAllow.setValueByObj("1");
        cnfg.nodePvp541_ARMINType.setValueByObj("6");
        // With ARMIN allowed as secondary control, its input arms the unit when it rises and
        // disarms it when it falls.
        io.in("armin", "1");
        io.waitOut("armst", "1", 2000);
        io.in("armin", "0");
        io.waitOut("armst", "0", 2000);
    }
}
