/*
 * Gives tests a view of the IO board as files under host.ioRoot and of the sounds the app plays.
 * in() writes input files and out() reads output files. Sounds are tracked through Robolectric's
 * ShadowMediaPlayer create listener. Every wait moves the app forward with host.run or
 * host.waitUntil instead of sleeping, so the app's poll threads and main looper keep working while
 * a test checks.
 */
package tw.drasazo.phv541_r1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import tw.drasazo.peter.Entry.EntryData;

/**
 * The IO board as the tests see it: its files under the host's ioRoot (the tests write inputs and
 * read outputs there) and the MediaPlayers the app creates (the sounds it plays).
 */
class IoBoard {
    final AppHost host;
    /**
     * These states mean start() has been reached. Completed, stopped and ended states are included
     * so that a short sound that has already finished still counts as played.
     */
    static final EnumSet<State> PLAYED = EnumSet.of(State.STARTED, State.PLAYBACK_COMPLETED, State.STOPPED, State.END);
    /**
     * A copy-on-write list lets waitSound go through the players while new ones are being added.
     */
    final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    IoBoard(AppHost host) {
        this.host = host;
        // The listener is static in ShadowMediaPlayer. Setting it here means the newest IoBoard
        // receives the players, and only those created after this constructor runs.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
    }

    /** Sets an input, and waits past the board's 100 ms poll. */
    void in(String name, String value) {
        try {
            // The file is replaced whole, with no newline. The app sees the new value on its next
            // poll.
            Files.write(new File(host.ioRoot, name).toPath(), value.getBytes(StandardCharsets.US_ASCII));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // 400 ms of running spans several 100 ms polls, so the app has read the input before the
        // test goes on.
        host.run(400);
    }

    /** An output's value, or null while it was never written. */
    String out(String name) {
        try {
            File f = new File(host.ioRoot, name);
            // trim lets "1\n" compare equal to "1". A missing file gives null, which is how tests
            // tell a file that was never written apart from a file that reads "0".
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim() : null;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the app until the output reads value, or fails after ms. */
    void waitOut(String name, String value, long ms) {
        host.waitUntil(() -> value.equals(out(name)), ms);
        // The output is read again in the assert, so a timeout reports the name and the last value
        // seen rather than just false.
        assertEquals(name, value, out(name));
    }

    /** Runs the app for ms and fails if the output turns to value meanwhile. */
    void stays(String name, String value, long ms) {
        // waitUntil returns true only when the output did reach the value within ms. That is the
        // case that fails here.
        if (host.waitUntil(() -> value.equals(out(name)), ms))
            fail(name + " turned " + value);
    }

    /** Runs the app until the raw sound res has started playing, or fails after ms. */
    ShadowMediaPlayer waitSound(int res, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            for (ShadowMediaPlayer p : players)
                if (p.getSourceResId() == res && PLAYED.contains(p.getState()))
                    return p;
            host.run(20);
        }
        throw new AssertionError("no sound " + Integer.toHexString(res) + " played");
    }

    /** Runs the app until SoundPrs plays nothing, or fails after 3 s. */
    void waitSilent() {
        // is_playing is polled until it is false. The assert turns a 3 s timeout into a failure.
        assertTrue("sound stopped", host.waitUntil(() -> !EntryData.play_sound.is_playing(), 3000));
    }
}
