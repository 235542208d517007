/*
 * Launches the app, runs it for run.seconds (20 unless the property is set) and stops it,
 * asserting nothing.
 */
package tw.drasazo.phv541_r1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start command (see README): launches the app under Robolectric and keeps it running
 * for run.seconds, printing each screen it shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() {
        AppHost host = new AppHost().launch();
        // Seconds are scaled to the milliseconds host.run takes, so the default is 20 × 1000 =
        // 20000.
        host.run(Long.getLong("run.seconds", 20) * 1000);
        host.stop();
    }
}
