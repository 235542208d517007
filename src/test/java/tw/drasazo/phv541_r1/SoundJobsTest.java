/*
 * Drives the app through AppHost and watches its sound through IoBoard's recorded media players
 * and the STREAM_MUSIC volume of AudioManager. Each test launches the app and sets a config value
 * or calls the sound wrappers on EntryData.entry_prs. It then runs the app with host.run or
 * waitFor until the expected player state or volume shows. host and io share one app per test
 * instance, and end() stops that app after every test.
 */
package tw.drasazo.phv541_r1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Entry.SoundPrs.Channel;
import tw.drasazo.peter.Entry.SoundPrs.Music;
import tw.drasazo.pk_lib.R;

/**
 * Sound: the talk screen's speaker volume, and the sounds that the app's playMusic/stopMusic
 * wrappers hand to SoundPrs.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundJobsTest {
    /**
     * JUnit builds a new instance per test method, so each test gets its own host and its own app.
     */
    AppHost host = new AppHost();
    IoBoard io = new IoBoard(host);

    @After
    public void end() {
        host.stop();
    }

    /**
     * Gives the current STREAM_MUSIC level, which the tests compare with getStreamMaxVolume scaled
     * by the configured speaker level.
     */
    int volume() {
        return host.app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /** A call opens TalkActivity with the speaker at SpkVolumn (3 of 10); when the call ends the speaker is back at its maximum. */
    @Test
    public void talkVolume() throws Exception {
        host.launchWithModel("PV540");
        EntryData.cnfg_prs.nodeSpkVolumn.setValueByObj("3");
        // The expected talk volume scales this maximum by integer division; with a maximum of 15
        // it is 3 * 15 / 10 = 4.
        int max = host.app.getSystemService(AudioManager.class).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A unit at 127.0.0.2 on the SIP engine that lets the call ring
        try (SipPeer peer = new SipPeer(host, "127.0.0.2", "00000002")) {
            // Clicking button2 on the screen that makeCall returns places the call; TalkActivity
            // must follow within 5 s.
            SipCallJobsTest.makeCall(host, "127.0.0.2", "00000002").findViewById(R.id.button2).performClick();
            host.waitFor(TalkActivity.class, 5000);
            assertEquals(3 * max / 10, volume());
            // The toast carries the configured level, so changing the "3" above changes both this
            // text and the volume check.
            assertTrue(ShadowToast.showedToast("喇叭音量:3"));
        } // the peer goes away: the call ends
        // Closing the peer at the end of the try block ends the call; the speaker is checked only
        // after the screen returns to TestMakeCallActivity.
        host.waitFor(TestMakeCallActivity.class, 5000);
        assertEquals(max, volume());
    }

    /** A Music plays its sound at the volume given, cyc times over; a custom file plays in its place; channels play side by side; a new sound replaces its channel's; stop ends them. */
    @Test
    public void playMusicWrappers() throws Exception {
        host.launch();
        host.waitFor(MainActivity.class, 10000);
        EntryData app = EntryData.entry_prs;

        // Three cycles at half volume; the player's left volume must be exactly 0.5.
        app.playMusic("test", Channel.SOUND_MELODY, Music.RINGBACK, 3, 0.5f);
        ShadowMediaPlayer ring = io.waitSound(R.raw.ringback, 2000);
        assertEquals(0.5f, ring.getLeftVolume(), 0);
        // Three 200 ms cycles last 600 ms, so at 350 ms the melody channel must still report
        // playing.
        host.run(350); // the sound lasts 200 ms
        assertTrue(EntryData.play_sound.is_playing());
        io.waitSilent();

        File mp3 = new File(host.internalSd, "bell.mp3");
        // An empty file is enough, because waitDataSource checks only the player's data source
        // path and its state.
        mp3.createNewFile();
        Music.Custom2.setFilename(mp3.getPath());
        app.playMusic("test", Channel.SOUND_MELODY, Music.Custom2, 1, 1f);
        waitDataSource(mp3.getPath());
        // The filename is kept on Custom2 itself, so it is cleared before the next sound uses
        // Music values.
        Music.Custom2.setFilename(null);

        // 100 cycles keep the alarm playing through the rest of the test.
        app.playMusic("test", Channel.SOUND_MELODY, Music.ALARM_ZONE_01, 100, 1f);
        ShadowMediaPlayer alarm = io.waitSound(R.raw.alarm, 2000);
        // SOUND_NOTICE is a separate channel, so the beep starts while the melody-channel alarm
        // keeps its STARTED state.
        app.playMusic("test", Channel.SOUND_NOTICE, Music.ALARM_TAMPER, 1, 1f);
        io.waitSound(R.raw.beep1, 2000);
        host.run(500);
        assertEquals(ShadowMediaPlayer.State.STARTED, alarm.getState());
        // Same channel as the alarm, so this sound replaces it and the alarm player ends in END.
        app.playMusic("test", Channel.SOUND_MELODY, Music.ALARM_EMERGENCY, 100, 1f);
        io.waitSound(R.raw.female, 2000);
        assertEquals(ShadowMediaPlayer.State.END, alarm.getState());
        // The same "test" tag used by playMusic names what to stop.
        app.stopMusic("test");
        io.waitSilent();
    }

    /**
     * Polls for up to 2 s for any recorded player whose data source is the path and whose state is
     * in IoBoard.PLAYED.
     */
    void waitDataSource(String path) {
        assertTrue("custom file not played", host.waitUntil(() -> io.players.stream().anyMatch(p ->
                DataSource.toDataSource(path).equals(p.getDataSource()) && IoBoard.PLAYED.contains(p.getState())), 2000));
    }
}
