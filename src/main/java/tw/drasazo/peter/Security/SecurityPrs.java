/*
 * Turns IO board events into security actions on the looper given to the constructor. Each board
 * change reaches io_trig, is mapped to a zone and weighed against that zone's settings and the
 * deploy mode. It may then start an entry delay, raise an alarm, ring the door bell or change the
 * mode. Arming, the entry alarm and the siren end are Runnables posted on prs_handler, and each
 * mode change removes the ones it replaces. Access card reads come from the board or the comm
 * link. They are either learned into a list saved as a JSON array, or matched against that list to
 * open a door.
 */
package tw.drasazo.peter.Security;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;

import tw.drasazo.peter.Entry.EntryRunnable;
import tw.drasazo.peter.Entry.FileAccess;
import tw.drasazo.peter.Entry.SoundPrs;
import tw.drasazo.peter.Var.AccessCard;
import tw.drasazo.peter.Var.EasyFile;
import tw.drasazo.peter.jsonvar.JsonVar;

/**
 * Arming, alarms and access cards. Each input of the IO board is weighed by its zone's settings
 * (the security nodes of CnfgPrs): its type, its logic (NO/NC), its status (normal, mute, fail) and
 * the bypass set of the armed mode. An alarm turns on the siren, plays the zone's alarm sound and
 * logs its event; disarm ends it. A registered screen gets each zone's state (SECU_EVENT_MESSAGE).
 */
public class SecurityPrs extends SecuData {
    private static final String LOG_TAG = SecurityPrs.class.getSimpleName();
    /**
     * The what code for zone-state posts to the registered screen handler. obj is an IOData with
     * cmd ZoneTrig and the zone's effective act.
     */
    public static final int SECU_EVENT_MESSAGE = 2000;
    /**
     * The alarm sound repeats until the siren time ends, mute or disarm.
     */
    static final int ALARM_CYC = 100;
    /**
     * The door pulse for a known card read at the board's own reader.
     */
    static final int DOOR_OPEN_SEC = 1;
    /**
     * The lift pulse length used by call_evelator.
     */
    static final int LIFT_SEC = 1;

    /**
     * Both are indexed by the Zone ordinal.
     */
    static final SoundPrs.Music[] alarm_music = {
            SoundPrs.Music.ALARM_ZONE_01, SoundPrs.Music.ALARM_ZONE_02, SoundPrs.Music.ALARM_ZONE_03,
            SoundPrs.Music.ALARM_ZONE_04, SoundPrs.Music.ALARM_ZONE_05, SoundPrs.Music.ALARM_ZONE_06,
            SoundPrs.Music.ALARM_ZONE_07, SoundPrs.Music.ALARM_ZONE_08, SoundPrs.Music.ALARM_ZONE_09,
            SoundPrs.Music.ALARM_TAMPER, SoundPrs.Music.ALARM_EMERGENCY,
    };
    static final AlarmEvent[] zone_event = {
            AlarmEvent.Zone1, AlarmEvent.Zone2, AlarmEvent.Zone3, AlarmEvent.Zone4, AlarmEvent.Zone5,
            AlarmEvent.Zone6, AlarmEvent.Zone7, AlarmEvent.Zone8, AlarmEvent.Zone9,
            AlarmEvent.Tamper, AlarmEvent.Panic,
    };
    /**
     * The door bell melodies in the order of the bell settings; the last is the custom one.
     */
    static final SoundPrs.Music[] doorbell_music = {
            SoundPrs.Music.MELODY_001, SoundPrs.Music.MELODY_002, SoundPrs.Music.MELODY_003, SoundPrs.Music.MELODY_004,
            SoundPrs.Music.MELODY_005, SoundPrs.Music.MELODY_006, SoundPrs.Music.MELODY_007, SoundPrs.Music.MELODY_008,
            SoundPrs.Music.MELODY_009, SoundPrs.Music.MELODY_010, SoundPrs.Music.Custom4,
    };

    /**
     * All timers and both trigger listeners are bound to this handler's looper.
     */
    Handler prs_handler;
    /**
     * Set and cleared under the object lock. postActivityHandler reads it under the same lock, so
     * a post never goes to a handler that was just unregistered.
     */
    Handler activityHandler = null;
    /**
     * The current mode, starting disarmed. bypass and delay_sec read it.
     */
    DeployMode deploy = DeployMode.DISARM;
    /**
     * armed turns true once the exit delay of the deploy mode has passed.
     */
    boolean armed = false;
    /**
     * Set by raise_alarm and cleared only on DISARM; MUTE_ALARM leaves it set.
     */
    boolean alarm = false;
    /**
     * Volatile because add_access_card_num may set it from any thread while card_read reads it.
     */
    volatile boolean learn_card = false;
    /**
     * Card id strings in learn order, saved to fileAccessCard after each add. card_read checks for
     * a card before adding it, so the list holds no duplicates.
     */
    LinkedList<String> cards = new LinkedList<String>();
    /**
     * The zone whose entry delay runs, or null.
     */
    IOData.Zone entry_zone = null;
    /**
     * The status of entry_zone, kept so the delayed alarm can use it.
     */
    WorkState entry_state;

    Runnable runArm = new Runnable() {
        @Override
        public void run() {
            // Runs after the exit delay, or at once when the delay is 0.
            armed = true;
            sysLog(LOG_TAG, "armed:" + deploy);
        }
    };
    Runnable runEntryAlarm = new Runnable() {
        @Override
        public void run() {
            // entry_zone is cleared before the alarm is raised, so a later entrance trigger can
            // start a new delay.
            IOData.Zone zone = entry_zone;
            entry_zone = null;
            raise_alarm(zone, entry_state, InputType.ENTRANCE_DOOR);
        }
    };
    Runnable runSirenOff = new Runnable() {
        @Override
        public void run() {
            // Ends both the siren output and the alarm sound. It is used by the siren timer, by
            // MUTE_ALARM and by DISARM.
            io_prs.set_siren(false);
            stopMusic(LOG_TAG, SoundPrs.Channel.SOUND_MELODY);
        }
    };

    public SecurityPrs(Looper looper) {
        prs_handler = new Handler(looper);
        register_prs(this);
        // Saved cards are loaded before the listeners are registered, so the first read already
        // sees the saved list.
        load_cards();
        io_prs.regTriggerIO(new EntryRunnable(getClass(), prs_handler) {
            @Override
            public void run() {
                // Every board change goes through io_trig.
                io_trig((IOData) obj);
            }
        });
        comm_link_prs.regTriggerAccessCard(new EntryRunnable(getClass(), prs_handler) {
            @Override
            public void run() {
                Bundle data = (Bundle) obj;
                // The comm link's SUBID string is converted by conv_subid into the household door
                // index passed to card_read.
                card_read(conv_subid(data.getString("SUBID")), data.getByteArray("CARDID"));
            }
        });
    }

    public synchronized void regActivityHandler(Handler h) {
        activityHandler = h;
    }

    public synchronized void unregActivityHandler() {
        activityHandler = null;
    }

    synchronized void postActivityHandler(int msg, Object data) {
        if (activityHandler != null) {
            // Message.obtain takes a message from the shared pool and binds it to the target
            // handler, so sendMessage needs nothing more.
            Message m = Message.obtain(activityHandler, msg);
            m.obj = data;
            activityHandler.sendMessage(m);
        }
    }

    /**
     * The index that a setting holds, or 0 when it holds none.
     */
    int cnfg_idx(JsonVar node) {
        try {
            // A setting's value is the chosen item index as text, such as "3". An empty, null or
            // non-numeric value counts as item 0.
            return Integer.parseInt(node.getValue());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    boolean cnfg_on(JsonVar node) {
        return cnfg_idx(node) != 0;
    }

    /**
     * The seconds that a setting's chosen item reads.
     */
    int cnfg_sec(JsonVar node) {
        // Maps the index to the item's text and parses that text. With ITEMS_SEC, index 4 reads
        // "20", giving 20 seconds.
        return Integer.parseInt(node.getItems()[cnfg_idx(node)]);
    }

    /**
     * zone is the Zone ordinal and the index into a JSON array of 0/1 flags. An index past the
     * end, or bad JSON, means the zone is not bypassed.
     */
    boolean bypass(int zone) {
        JsonVar node;
        switch (deploy) {
            case ARM_STAY:
                // ARM_STAY and ARM_SLEEP each have their own list; every other mode uses the
                // exit-mode list.
                node = cnfg_prs.nodePvp541_IndoorModeBypass;
                break;
            case ARM_SLEEP:
                node = cnfg_prs.nodePvp541_SleepModeBypass;
                break;
            default:
                node = cnfg_prs.nodePvp541_ExitModeBypass;
                break;
        }
        try {
            // optInt gives 0 past the array's end. For example, zone 10 on a nine-entry list is
            // never bypassed.
            return new JSONArray(node.getValue()).optInt(zone, 0) != 0;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The exit delay of a deploy mode, which is also its entry delay.
     */
    int delay_sec(DeployMode mode) {
        switch (mode) {
            case ARM_STAY:
            case ARM_SLEEP:
                // Both home modes share HomeSec. ARM_AWAY_NO_DELAY has no delay, and every other
                // mode uses AwaySec.
                return cnfg_sec(cnfg_prs.nodePvp541_HomeSec);
            case ARM_AWAY_NO_DELAY:
                return 0;
            default:
                return cnfg_sec(cnfg_prs.nodePvp541_AwaySec);
        }
    }

    void io_trig(IOData io) {
        IOData.Zone zone;
        // Only zone-like events go further. A card read goes to card_read with subid -1, the
        // board's own reader, and other commands are ignored.
        switch (io.cmd) {
            case ZoneTrig:
                zone = io.zone;
                break;
            case TAMPER:
                zone = IOData.Zone.TAMPER;
                break;
            case PANIC:
                zone = IOData.Zone.PANIC;
                break;
            case MM_ACCESS_CARD:
                card_read(-1, io.card_data);
                return;
            default:
                return;
        }
        int z = zone.ordinal();
        InputType type;
        boolean nc = false;
        WorkState state = WorkState.NORM;
        // Pins below INPUT_PIN_NUM take their type, logic and status from their entry in the Zones
        // array. The other zones use fixed or separate settings and keep status NORM.
        if (z < IOData.INPUT_PIN_NUM) {
            JSONObject cnfg;
            try {
                // A missing entry or bad JSON drops the event before the screens are told.
                cnfg = new JSONArray(cnfg_prs.nodePvp541_Zones.getValue()).getJSONObject(z);
            } catch (JSONException e) {
                sysLog(LOG_TAG, "zone cnfg err:", z);
                return;
            }
            // Type and Status are enum ordinals; for example, Type 0 is InputType.values()[0].
            type = InputType.values()[cnfg.optInt("Type", 0)];
            nc = cnfg.optInt("Logic", 0) == IOData.InputNoNc.NC.ordinal();
            state = WorkState.values()[cnfg.optInt("Status", 0)];
        } else if (zone == IOData.Zone.ARMIN) {
            // ArminType has no DOORBELL, so it maps to InputType by name
            type = cnfg_on(cnfg_prs.nodePvp541_ARMINAllow) ?
                    InputType.valueOf(ArminType.values()[cnfg_idx(cnfg_prs.nodePvp541_ARMINType)].name()) : InputType.NONE;
            nc = cnfg_idx(cnfg_prs.nodePvp541_ARMINLogic) == IOData.InputNoNc.NC.ordinal();
        } else if (zone == IOData.Zone.TAMPER) {
            type = cnfg_on(cnfg_prs.nodePvp541_Tamper) ? InputType.SCAN_24HR : InputType.NONE;
        } else {
            type = InputType.EMERGENCY;
        }
        // The effective trigger is the raw TRIG xor NC. An NC input that reads NORMAL counts as
        // triggered, and one that reads TRIG counts as normal.
        boolean trig = (io.act == IOData.Act.TRIG) != nc;
        IOData event = new IOData(zone, trig ? IOData.Act.TRIG : IOData.Act.NORMAL);
        event.cmd = IOData.IODataCmd.ZoneTrig;
        // The screens are told of every change, including releases and failed zones, before any
        // other check.
        postActivityHandler(SECU_EVENT_MESSAGE, event);
        sysLog(LOG_TAG, "zone:" + zone + ",type:" + type + ",state:" + state, trig);

        // A failed zone is reported and logged, but nothing else happens.
        if (state == WorkState.FAIL)
            return;
        // Secondary control follows the input both ways: triggered arms with ARM_CTRL, and
        // released disarms. _set_deploy is called directly from here.
        if (type == InputType.SECONDARY_CTRL) {
            _set_deploy(trig ? DeployMode.ARM_CTRL : DeployMode.DISARM);
            return;
        }
        // From here on, only the triggered edge matters.
        if (trig == false)
            return;
        switch (type) {
            case EMERGENCY:
            // Emergency and 24-hour zones raise the alarm whatever the mode or bypass.
            case SCAN_24HR:
                raise_alarm(zone, state, type);
                break;
            case ENTRANCE_DOOR:
                // Acts only once armed, that is, after the exit delay, and only if the zone is not
                // bypassed in the current mode.
                if (armed && !bypass(z)) {
                    int sec = delay_sec(deploy);
                    if (sec == 0) {
                        raise_alarm(zone, state, type);
                    } else if (entry_zone == null) {
                        entry_zone = zone;
                        entry_state = state;
                        // The entry delay is the mode's exit delay. For example, AwaySec index 2
                        // gives 10 s before runEntryAlarm raises the alarm, unless DISARM removes
                        // it first.
                        prs_handler.postDelayed(runEntryAlarm, sec * 1000L);
                    }
                }
                break;
            case IMMEDIATELY:
            case PIR:
                if (armed && !bypass(z))
                    raise_alarm(zone, state, type);
                break;
            case DOORBELL:
                // The door bell plays once. The volume index 0 to 10 is scaled to 0.0 to 1.0, so 5
                // gives 0.5.
                playMusic(LOG_TAG, SoundPrs.Channel.SOUND_MELODY,
                        doorbell_music[cnfg_idx(cnfg_prs.nodePvp541_DoorBell)], 1,
                        cnfg_idx(cnfg_prs.nodePvp541_DoorVolume) / 10.0f);
                break;
            default:
                break;
        }
    }

    void raise_alarm(IOData.Zone zone, WorkState state, InputType type) {
        int z = zone.ordinal();
        // An emergency-type zone other than PANIC logs Emergency. Any other alarm logs the event
        // at the zone's ordinal, so zone_event needs an entry for every zone that can raise an
        // alarm.
        AlarmEvent ev = (type == InputType.EMERGENCY && zone != IOData.Zone.PANIC) ? AlarmEvent.Emergency : zone_event[z];
        alarm = true;
        sysLog(LOG_TAG, ev.status, ev.id);
        // The report to the admin is sent for silent alarms too.
        if (cnfg_on(cnfg_prs.nodePvp541_SendAlarmToAdmin))
            ext_comm_prs.alarm_trig(type.ordinal(), z);
        // The alarm is silent when the zone is muted, or when it is an emergency and
        // EmergencySilent is on. A silent alarm is still logged.
        boolean silent = state == WorkState.MUTE ||
                (type == InputType.EMERGENCY && cnfg_on(cnfg_prs.nodePvp541_EmergencySilent));
        if (silent == false) {
            io_prs.set_siren(true);
            // Any emergency type plays the emergency sound; other alarms play their zone's sound,
            // repeated ALARM_CYC times.
            playMusic(LOG_TAG, SoundPrs.Channel.SOUND_MELODY,
                    (type == InputType.EMERGENCY) ? SoundPrs.Music.ALARM_EMERGENCY : alarm_music[z], ALARM_CYC, 1.0f);
            int sec = cnfg_sec(cnfg_prs.nodePvp541_SirenSec);
            // A new alarm restarts the siren timer. SirenSec index 0 reads "0" seconds, which
            // posts no timer, so the siren then runs until mute or disarm.
            prs_handler.removeCallbacks(runSirenOff);
            if (sec > 0)
                prs_handler.postDelayed(runSirenOff, sec * 1000L);
        }
    }

    public void set_deploy(DeployMode mode) {
        new EntryRunnable(prs_handler, mode) {
            @Override
            public void run() {
                _set_deploy((DeployMode) obj);
            }
        };
    }

    void _set_deploy(DeployMode mode) {
        AlarmEvent ev;
        switch (mode) {
            case MUTE_ALARM:
                // Mute stops the siren and the sound and drops the siren timer. It keeps the mode,
                // the armed flag and any running entry delay.
                prs_handler.removeCallbacks(runSirenOff);
                runSirenOff.run();
                ev = AlarmEvent.AlarmStop;
                break;
            case DISARM:
                // Disarm cancels pending arming, the entry alarm and the siren timer before
                // clearing the state, so no timer posted earlier can raise an alarm afterwards.
                prs_handler.removeCallbacks(runArm);
                prs_handler.removeCallbacks(runEntryAlarm);
                entry_zone = null;
                prs_handler.removeCallbacks(runSirenOff);
                runSirenOff.run();
                deploy = mode;
                armed = false;
                alarm = false;
                io_prs.set_armst(false);
                ev = AlarmEvent.DisArm;
                break;
            default:
                // Any arming mode, including a switch from one armed mode to another, restarts the
                // exit delay. armed goes false and the arm-state output goes on at once.
                prs_handler.removeCallbacks(runArm);
                prs_handler.removeCallbacks(runEntryAlarm);
                entry_zone = null;
                deploy = mode;
                armed = false;
                io_prs.set_armst(true);
                int sec = delay_sec(mode);
                // With a zero delay, as ARM_AWAY_NO_DELAY gives, the system is armed within this
                // call.
                if (sec == 0)
                    runArm.run();
                else
                    prs_handler.postDelayed(runArm, sec * 1000L);
                ev = AlarmEvent.Arm;
                break;
        }
        sysLog(LOG_TAG, ev.status + ":" + mode, ev.id);
    }

    public void open_door(int sec) {
        io_prs.open_door(sec);
        // The seconds asked for are logged as the event's data.
        sysLog(LOG_TAG, AlarmEvent.DoorOpen.status, sec);
    }

    public void call_evelator() {
        io_prs.call_lift(LIFT_SEC);
        sysLog(LOG_TAG, "call elevator");
    }

    /**
     * While learn is on, each card read is kept (at most ACCESS_CARD_NUM_MAX); otherwise a kept
     * card opens the door it was read at, when the card action is on.
     */
    public void add_access_card_num(boolean learn) {
        // Learning stays on until it is switched off, and every new card read in that time is
        // added.
        learn_card = learn;
        sysLog(LOG_TAG, "learn card:", learn);
    }

    /**
     * subid is the household door the card was read at, or -1 for the board's reader.
     */
    void card_read(int subid, byte[] card_data) {
        AccessCard card = new AccessCard(card_data);
        // Every read is passed to sendR1 before it is learned or matched.
        sendR1(3402, card_data);
        if (learn_card) {
            // A duplicate or a full list is only logged; nothing is saved.
            if (cards.contains(card.id_s)) {
                sysLog(LOG_TAG, "card kept already:", card.id_s);
            } else if (cards.size() >= ACCESS_CARD_NUM_MAX) {
                sysLog(LOG_TAG, "card list full:", card.id_s);
            } else {
                cards.add(card.id_s);
                // The whole list is rewritten as a JSON array of id strings, the form load_cards
                // reads back.
                new EasyFile(FileAccess.fileAccessCard).wrText(new JSONArray(cards).toString());
                sysLog(LOG_TAG, "card learned:", card.id_s);
            }
        } else if (cards.contains(card.id_s) && cnfg_on(cnfg_prs.nodePvp541_CardAction)) {
            // A household door is released through the comm link for ReleaseHouseholdDoorSec
            // seconds. The board's own reader opens the local door for DOOR_OPEN_SEC.
            if (subid >= 0)
                comm_link_prs.hh_openlock(subid, cnfg_sec(cnfg_prs.nodePvp541_ReleaseHouseholdDoorSec));
            else
                open_door(DOOR_OPEN_SEC);
        } else {
            sysLog(LOG_TAG, "card:", card.id_s);
        }
    }

    void load_cards() {
        EasyFile file = new EasyFile(FileAccess.fileAccessCard);
        if (file.exists()) {
            try {
                // If the JSON is bad, the cards added before the error stay in the list.
                JSONArray arr = new JSONArray(file.rdText());
                for (int i = 0; i < arr.length(); i++)
                    cards.add(arr.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void testPlay(int idx) {
        // idx indexes alarm_music, so it must be between 0 and 10.
        playMusic(LOG_TAG, SoundPrs.Channel.SOUND_MELODY, alarm_music[idx], 1, 1.0f);
    }

    public void Destroy() {
        // Removes every callback and message pending on prs_handler, then turns the siren off. The
        // alarm sound is not stopped here.
        prs_handler.removeCallbacksAndMessages(null);
        io_prs.set_siren(false);
    }
}
