/*
 * Checks TestInOutActivity against a simulated IO board. Each test opens the screen for a model
 * through MainActivity's tile, clicks IndexSwitch views found by their text, and then polls
 * IoBoard's output files. It can also write input files and wait for the screen's status text,
 * colour and sound. Every wait polls against a timeout while the app runs, so a broken job shows
 * as an assertion once the time is up. end() stops the host after every test so that app threads
 * and state do not carry over into the next one.
 */
package tw.drasazo.phv541_r1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.ui.IndexSwitch;
import tw.drasazo.pk_lib.R;

/**
 * TestInOutActivity as MainActivity's "IO,Led" tile opens it: its switches drive the IO board's
 * outputs, and each input written on the board shows on it, with its sound.
 */
@RunWith(RobolectricTestRunner.class)
public class InOutJobsTest {
    /**
     * A fresh host and board are made for each test instance. IoBoard registers its MediaPlayer
     * create listener in its constructor, so every player the app creates after this point is
     * recorded.
     */
    AppHost host = new AppHost();
    IoBoard io = new IoBoard(host);

    @After
    public void end() {
        host.stop();
    }

    /**
     * The model decides which switches and outputs the screen has. For example, PMA6000 has the
     * door switch and only six LEDs, as managerDoorAndInputs shows.
     */
    TestInOutActivity open(String model) {
        host.launchWithModel(model);
        host.tapLabel("IO,Led");
        return host.waitFor(TestInOutActivity.class, 5000);
    }

    /**
     * The wait after the first click has to succeed before the second click. Otherwise a lost 1
     * could be hidden by the later 0, and the test would still pass.
     */
    void toggle(TestInOutActivity a, String label, String output) {
        IndexSwitch sw = (IndexSwitch) AppHost.findText(a.getWindow().getDecorView(), label);
        sw.performClick();
        io.waitOut(output, "1", 2000);
        sw.performClick();
        io.waitOut(output, "0", 2000);
    }

    void waitStatus(TextView v, String text, int color) {
        // The result of waitUntil is ignored. The two asserts afterwards report whether the text
        // or the colour was wrong once the 3 s ran out.
        host.waitUntil(() -> text.equals(v.getText().toString()) && v.getCurrentTextColor() == color, 3000);
        assertEquals(text, v.getText().toString());
        assertEquals(color, v.getCurrentTextColor());
    }

    /** An indoor unit: LED1..LED8, SIREN and ARMST switch their outputs; a zone input shows red with the zone's alarm, black again when it clears. */
    @Test
    public void indoorOutputsAndZone() {
        TestInOutActivity a = open("PV540");
        // Switch labels count from 1 while output files count from 0. So i = 0 toggles LED1 and
        // expects led0; i = 7 toggles LED8 and expects led7.
        for (int i = 0; i < 8; i++)
            toggle(a, "LED" + (i + 1), "led" + i);
        toggle(a, "SIREN", "siren");
        toggle(a, "ARMST", "armst");

        io.in("in_4", "1");
        waitStatus(a.inputStatus, "防區4", Color.RED);
        io.waitSound(R.raw.alarm, 3000);
        // Clearing the input leaves the same text and only turns it black, so waitStatus has to
        // compare the colour as well as the text.
        io.in("in_4", "0");
        waitStatus(a.inputStatus, "防區4", Color.BLACK);
    }

    /** LED自動 lights each LED in turn, once, and leaves them all off. */
    @Test
    public void ledAutoRun() {
        TestInOutActivity a = open("PV540");
        // lit records the first time each LED is seen at 1. Only those first sightings are
        // counted, so the order of the run and repeated passes do not matter; eight distinct LEDs
        // must appear.
        boolean[] lit = new boolean[8];
        ((IndexSwitch) AppHost.findText(a.getWindow().getDecorView(), "LED自動")).performClick();
        // The budget is 10 s of wall time. The app is advanced 20 ms per loop between reads of the
        // eight output files.
        long end = System.currentTimeMillis() + 10000;
        int seen = 0;
        while (seen < 8 && System.currentTimeMillis() < end) {
            for (int i = 0; i < 8; i++)
                if (!lit[i] && "1".equals(io.out("led" + i))) {
                    lit[i] = true;
                    seen++;
                }
            host.run(20);
        }
        assertEquals("LEDs lit", 8, seen);
        // Once all eight have lit, each LED must settle back to 0, which proves the run leaves
        // them all off.
        for (int i = 0; i < 8; i++)
            io.waitOut("led" + i, "0", 2000);
    }

    /** Back from the background LED自動 runs again, and switched off mid-pass it leaves every LED off. */
    @Test
    public void ledAutoRunAfterBackgroundAndStopped() {
        TestInOutActivity a = open("PV540");
        // The top activity goes through pause and stop, runs for 200 ms in the background, and
        // then comes back through restart and resume. The LED run must start again after that
        // cycle.
        host.stack.peek().pause().stop();
        host.run(200);
        host.stack.peek().restart().resume();
        IndexSwitch auto = (IndexSwitch) AppHost.findText(a.getWindow().getDecorView(), "LED自動");
        auto.performClick();
        // Waiting until led2 is on shows that the pass is under way, so the next click switches it
        // off in the middle of a pass.
        io.waitOut("led2", "1", 3000);
        auto.performClick();
        for (int i = 0; i < 8; i++)
            io.waitOut("led" + i, "0", 2000);
    }

    /** Opened in a restored process, before the back end is up, the screen closes and its LED thread ends with it. */
    @Test
    public void closesWithoutBackEnd() throws InterruptedException {
        // A null io_prs stands for a back end that has not started yet. Only create() is run, so
        // the check happens during onCreate.
        EntryData.io_prs = null;
        ActivityController<TestInOutActivity> c = Robolectric.buildActivity(TestInOutActivity.class).create();
        assertTrue(c.get().isFinishing());
        c.destroy(); // as Android does after finish() in onCreate
        // The join waits up to 2 s for the LED thread to end after destroy. isAlive then proves
        // that it ended rather than the wait timing out.
        c.get().ledAutoRun.join(2000);
        assertFalse(c.get().ledAutoRun.isAlive());
    }

    /** A manager unit: the door switch opens the door for a second; tamper is its own event with its sound; a key and a card read show; LED自動 runs its six LEDs. */
    @Test
    public void managerDoorAndInputs() {
        TestInOutActivity a = open("PMA6000");
        ((IndexSwitch) AppHost.findText(a.getWindow().getDecorView(), "開門")).performClick();
        io.waitOut("door", "1", 2000);
        // Door waits of 2 s and then 3 s: the output has to rise and then fall back on its own,
        // without a second click.
        io.waitOut("door", "0", 3000);

        io.in("tamper", "1");
        waitStatus(a.inputStatus, "防拆開關觸發", Color.RED);
        io.waitSound(R.raw.beep1, 3000);
        io.in("tamper", "0");
        waitStatus(a.inputStatus, "防拆開關正常", Color.BLACK);

        io.in("key3", "1");
        waitStatus(a.inputStatus, "KEY3觸發", Color.RED);

        // After a card read, the status shows the number in black, and the card file is read back
        // as empty.
        io.in("card", "0000100002");
        waitStatus(a.inputStatus, "0000100002", Color.BLACK);
        assertEquals("", io.out("card"));

        // LED自動 steps through the model's six LEDs only
        ((IndexSwitch) AppHost.findText(a.getWindow().getDecorView(), "LED自動")).performClick();
        io.waitOut("led5", "1", 5000);
        io.waitOut("led5", "0", 2000);
        // out returns null only when no file exists, so this proves led7 was never written for
        // this model.
        assertNull(io.out("led7"));
    }
}
