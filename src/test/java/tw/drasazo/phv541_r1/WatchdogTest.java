/*
 * Robolectric tests that launch the app through AppHost and read the files that IoBoard watches
 * under host.ioRoot. While MainActivity runs, wdt must get 10 again each second; when the host
 * stops it must get 0, with no 10 after that. An exception thrown on a bare thread must be logged
 * under the UncaughtExceptionHandler tag and write 1 to wdt_rst.
 */
package tw.drasazo.phv541_r1;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The watchdog on the IO board: cleared about once a second from the app's start, turned off when
 * the app ends, reset by the crash handler.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {
    AppHost host = new AppHost();
    IoBoard io = new IoBoard(host);

    @After
    public void end() {
        host.stop();
    }

    /** The clear (timeout 10 s) comes back each second while the app runs; the app's end writes 0 and no clear follows. */
    @Test
    public void clearedEachSecondOffOnEnd() {
        host.launch();
        host.waitFor(MainActivity.class, 10000);
        File wdt = new File(host.ioRoot, "wdt");
        for (int i = 0; i < 3; i++) {
            // Deleting the file before each wait makes every 10 seen a new write, so three rounds
            // of at most 2 s each show repeated clears.
            wdt.delete();
            io.waitOut("wdt", "10", 2000);
        }
        host.stop();
        io.waitOut("wdt", "0", 1000);
        io.stays("wdt", "10", 2000);
    }

    /** An exception no code catches is logged and resets the board. */
    @Test
    public void uncaughtExceptionResets() {
        host.launch();
        host.waitFor(MainActivity.class, 10000);
        new Thread(() -> {
            throw new IllegalStateException("crash under test");
        }).start();
        io.waitOut("wdt_rst", "1", 3000);
        assertTrue(ShadowLog.getLogsForTag("UncaughtExceptionHandler").stream()
                .anyMatch(l -> l.msg.contains("crash under test")));
    }
}
