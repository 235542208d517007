/*
 * Drives the IO board through one file per signal under EntryData.IORoot. The setters write "1",
 * "0" or a word to an output file. A daemon thread started by the constructor polls the input
 * files every POLL_MS milliseconds and compares each one with the last level it saw. It turns the
 * first change it finds into an IOData and hands it to every registered listener, back-end
 * listeners first, then screen listeners. The same thread also ends the timed door and lift
 * pulses, by watching the deadlines that open_door and call_lift set. The loop keeps running only
 * while EntryData.io_prs is this instance.
 */
package tw.drasazo.peter.Security;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Entry.EntryRunnable;
import tw.drasazo.peter.Var.AccessCard;
import tw.drasazo.peter.Var.CommObj;

/**
 * The IO board and the watchdog. Both are reached as files under EntryData.IORoot, one file per
 * output or input (sysfs style): the outputs are written there and the inputs polled there.
 * <p>
 * Outputs: led0..led7, siren, armst, door, lift ("1" on, "0" off), aud ("Handset" or "Speaker"),
 * wdt (the watchdog timeout in seconds, written on every clear; "0" is off), wdt_rst ("1" resets).
 * <p>
 * Inputs ("1" is TRIG; "0" or no file is NORMAL): in_1..in_8, armin, tamper, panic, pto, pir,
 * preset, wled, wbuz, hook, lowbat, acfault and key&lt;id&gt;. card takes one card read as its
 * 10-digit number, and is emptied once read; a read that is no such number is dropped.
 */
public class IOPrs extends IOData {
    private static final String LOG_TAG = IOPrs.class.getSimpleName();
    /**
     * Only one change is handed on per poll, so a burst of n changes takes at least n times 100 ms
     * to reach the listeners.
     */
    static final int POLL_MS = 100;
    static final int DOOR_OPEN_SEC = 1;

    /**
     * The board's inputs with the event each one gives. tamper and panic are zones on the indoor
     * models and plain commands on the others.
     */
    enum Input {
        /**
         * The level array is indexed by ordinal, and the lower-case constant name is the input
         * file's name. For example, IN_1 is read from in_1 and its level is kept in level[0].
         */
        IN_1(Zone.IN_1, null), IN_2(Zone.IN_2, null), IN_3(Zone.IN_3, null), IN_4(Zone.IN_4, null),
        IN_5(Zone.IN_5, null), IN_6(Zone.IN_6, null), IN_7(Zone.IN_7, null), IN_8(Zone.IN_8, null),
        ARMIN(Zone.ARMIN, null), TAMPER(Zone.TAMPER, IODataCmd.TAMPER), PANIC(Zone.PANIC, IODataCmd.PANIC),
        PTO(null, IODataCmd.PTO), PIR(null, IODataCmd.PIR), PRESET(null, IODataCmd.PRESET),
        WLED(null, IODataCmd.WLED), WBUZ(null, IODataCmd.WBUZ), HOOK(null, IODataCmd.HOOK),
        LOWBAT(null, IODataCmd.LowBat), ACFAULT(null, IODataCmd.ACFault);

        /**
         * The zone this input is reported under: on the Indoor model, or always when the input has
         * no command. It is null for inputs that never map to a zone.
         */
        final Zone zone;
        /**
         * The command used when the zone route is not taken. It is null for the eight plain inputs
         * and ARMIN, which are therefore always sent as ZoneTrig.
         */
        final IODataCmd cmd;

        Input(Zone zone, IODataCmd cmd) {
            this.zone = zone;
            this.cmd = cmd;
        }
    }

    /**
     * Back-end listeners here and screen listeners below. Both lists are walked under the object
     * lock in exec_trigger, so a registration from another thread waits until a dispatch has
     * finished.
     */
    LinkedList<EntryRunnable> triggerIO = new LinkedList<EntryRunnable>();
    LinkedList<EntryRunnable> suTriggerIO = new LinkedList<EntryRunnable>();
    /**
     * The last level seen, per Input ordinal. Every entry starts at 0, so an input file that
     * already reads "1" at start-up is reported as a change in the first polls.
     */
    int[] level = new int[Input.values().length];
    /**
     * The last level per keyNNN file name. A key never seen counts as 0, so a new key file that
     * holds 0 raises nothing.
     */
    HashMap<String, Integer> keyLevel = new HashMap<String, Integer>();
    /**
     * Wall-clock deadlines in ms at which the poll thread writes the door or lift back to 0; 0
     * means no pulse is pending. Both are volatile because callers set them from threads other
     * than the poll thread.
     */
    volatile long doorCloseTime = 0;
    volatile long liftOffTime = 0;

    public IOPrs() {
        register_prs(this);
        Thread poll = new Thread(new Runnable() {
            @Override
            public void run() {
                // The board is one device: an IOPrs built later (the app started again) takes it over
                while (EntryData.io_prs == IOPrs.this) {
                    // The sleep comes before each poll, so a door or lift pulse can end up to one
                    // poll period after its deadline.
                    delay(POLL_MS);
                    poll_inputs();
                    if (doorCloseTime != 0 && System.currentTimeMillis() >= doorCloseTime) {
                        // The deadline is cleared before the write, so the output is written back
                        // to 0 only once per pulse.
                        doorCloseTime = 0;
                        wr("door", 0);
                    }
                    if (liftOffTime != 0 && System.currentTimeMillis() >= liftOffTime) {
                        liftOffTime = 0;
                        wr("lift", 0);
                    }
                }
            }
        }, LOG_TAG);
        // As a daemon thread, it does not keep the process alive on its own.
        poll.setDaemon(true);
        poll.start();
    }

    File file(String name) {
        return new File(EntryData.IORoot, name);
    }

    void wr(String name, String value) {
        try {
            // Each write opens the file anew and writes the whole value from the start. A missing
            // file or an IOException is only logged, so callers never learn that a write failed.
            FileOutputStream out = new FileOutputStream(file(name));
            out.write(value.getBytes("US-ASCII"));
            out.close();
        } catch (IOException e) {
            Log.d(LOG_TAG, "write " + name + " err:" + e.getMessage());
        }
    }

    void wr(String name, int value) {
        wr(name, Integer.toString(value));
    }

    /**
     * The file's text with blanks trimmed, or null when it is missing or unreadable.
     */
    String rd(String name) {
        File f = file(name);
        if (f.exists() == false)
            return null;
        try {
            FileInputStream in = new FileInputStream(f);
            // Only the first 64 bytes are read, which is enough for a level, a word or a card
            // number. An empty file gives "" rather than null.
            byte[] buf = new byte[64];
            int n = in.read(buf);
            in.close();
            return (n > 0) ? new String(buf, 0, n, "US-ASCII").trim() : "";
        } catch (IOException e) {
            Log.d(LOG_TAG, "read " + name + " err:" + e.getMessage());
            return null;
        }
    }

    int rd_level(String name) {
        String s = rd(name);
        try {
            // Missing, empty or non-numeric text reads as level 0, the same as NORMAL. For
            // example, "1\n" trims to "1" and gives level 1.
            return (s == null || s.length() == 0) ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Hands on at most one change per poll, so that a listener sees each event before the next
     * one takes its place.
     */
    void poll_inputs() {
        // Fixed inputs are checked first, in enum order. If IN_1 and PANIC change in the same
        // poll, IN_1 is reported now; PANIC's stored level is not updated yet, so it is reported
        // in the next poll.
        for (Input in : Input.values()) {
            int v = rd_level(in.name().toLowerCase());
            if (v != level[in.ordinal()]) {
                level[in.ordinal()] = v;
                IOData data;
                // The zone route covers the pure zone inputs (cmd null) always, and TAMPER and
                // PANIC only on the Indoor model. For example, PANIC going to 1 on another model
                // becomes IOData(PANIC, 1).
                if (in.zone != null && (in.cmd == null || local.model_simple == CommObj.ModelSimple.Indoor)) {
                    data = new IOData(IODataCmd.ZoneTrig, v);
                    data.zone = in.zone;
                } else {
                    data = new IOData(in.cmd, v);
                }
                exec_trigger(data);
                // Returning here leaves the key files and the card reader for later polls.
                return;
            }
        }
        // The directory is listed on every poll, so key files may appear or vanish while the app
        // runs. list() gives null when IORoot cannot be listed, and keys are then skipped.
        String[] names = new File(EntryData.IORoot).list();
        if (names != null) {
            for (String name : names) {
                // Accepts key0 to key9999. The digits after "key" become the key id, so key12
                // gives key 12.
                if (name.matches("key\\d{1,4}")) {
                    int v = rd_level(name);
                    Integer prev = keyLevel.get(name);
                    // A key file that disappears reads 0, so a key last seen at 1 is reported as
                    // released.
                    if (v != ((prev == null) ? 0 : prev)) {
                        keyLevel.put(name, v);
                        exec_trigger(new IOData(IODataCmd.KEY, Integer.parseInt(name.substring(3)), v));
                        return;
                    }
                }
            }
        }
        String card = rd("card");
        if (card != null && card.length() > 0) {
            // The card file is emptied right after it is read, so the same read is not reported
            // twice.
            wr("card", "");
            // AccessCard decides whether the text is a valid number. Only valid reads reach the
            // listeners, carrying the card's id_b.
            AccessCard ac = new AccessCard(card);
            if (ac.valid)
                exec_trigger(new IOData(IODataCmd.MM_ACCESS_CARD, ac.id_b));
            else
                Log.d(LOG_TAG, "card read invalid:" + card);
        }
    }

    /**
     * Runs on the poll thread and gives every listener the same IOData object. Because it is
     * synchronized with the registration methods, a listener added during a dispatch waits instead
     * of changing a list that is being walked.
     */
    synchronized void exec_trigger(IOData data) {
        Log.d(LOG_TAG, "io:" + data.cmd + "," + data.zone + "," + data.act);
        for (EntryRunnable evt : triggerIO)
            evt.exec(data);
        for (EntryRunnable evt : suTriggerIO)
            evt.exec(data);
    }

    /**
     * For the back end (SecurityPrs): kept for the life of the board.
     */
    public synchronized void regTriggerIO(EntryRunnable evt) {
        triggerIO.add(evt);
    }

    /**
     * For the screens: clrRegTriggerIO drops all of them.
     */
    public synchronized void regSuTriggerIO(EntryRunnable evt) {
        suTriggerIO.add(evt);
    }

    /**
     * Only the screen listeners are dropped; the back-end listeners added through regTriggerIO
     * stay.
     */
    public synchronized void clrRegTriggerIO() {
        suTriggerIO.clear();
    }

    /**
     * idx picks the file led<idx>, so idx 3 writes led3. The value is written as given.
     */
    public void set_led(int idx, int on) {
        wr("led" + idx, on);
    }

    public void set_siren(boolean on) {
        wr("siren", on ? 1 : 0);
    }

    public void set_armst(boolean on) {
        wr("armst", on ? 1 : 0);
    }

    public void open_door() {
        open_door(DOOR_OPEN_SEC);
    }

    /**
     * The door relay stays open for sec seconds.
     */
    public void open_door(int sec) {
        wr("door", 1);
        // A new call while the door is open replaces the deadline. For example, open_door(5) two
        // seconds after open_door(1) keeps the door open about 5 s longer. The multiplication by
        // 1000L is done in long, so a large sec cannot overflow int.
        doorCloseTime = System.currentTimeMillis() + sec * 1000L;
    }

    public void call_lift(int sec) {
        wr("lift", 1);
        // Timed the same way as open_door and ended by the poll thread.
        liftOffTime = System.currentTimeMillis() + sec * 1000L;
    }

    public void set_aud(AudOutput act) {
        // Writes the constant's name, so the file gets the enum's spelling, such as Handset or
        // Speaker.
        wr("aud", act.name());
    }

    public int get_hook() {
        // Reads the hook file directly, not the level cached by polling.
        return rd_level("hook");
    }

    public void wdt_clr(int sec) {
        // Each call rewrites the timeout in seconds. Per the class comment this write is the
        // watchdog clear, and 0 (as wdt_off writes) turns it off.
        wr("wdt", sec);
    }

    public void wdt_off() {
        wr("wdt", 0);
    }

    public void _wdt_rst() {
        Log.e(LOG_TAG, "watchdog reset");
        // The reset is logged at error level before the write, so it shows in the log.
        wr("wdt_rst", 1);
    }
}
