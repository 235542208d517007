/*
 * Holds the system configuration as a tree of JsonVar nodes bound to sys_cnfg.json, along with a
 * table of devices by model, ID, SubID and IP. Most nodes store the index of the item chosen from
 * one of the ITEMS_ lists. set_json is the common entry for new settings: it applies SystemWho to
 * local and tells the load-ID listeners, replaces the device table from IpTable, and walks each
 * registered Cnfg's path to give it its value. getIpTableFromCms fetches such a JSON text from the
 * CMS and feeds it to set_json. The public methods that read or change the registrations or the
 * device table are synchronized on this object.
 */
package tw.drasazo.peter.Var;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Entry.EntryRunnable;
import tw.drasazo.peter.Entry.FileAccess;
import tw.drasazo.peter.daemon.CmsCmd;
import tw.drasazo.peter.daemon.DaemonData;
import tw.drasazo.peter.daemon.DaemonTask;
import tw.drasazo.peter.jsonvar.JsonVar;
import tw.drasazo.peter.jsonvar.JsonVarArray;
import tw.drasazo.peter.jsonvar.JsonVarObject;
import tw.drasazo.peter.jsonvar.JsonVarString;

/**
 * Configuration component. It holds local's model (from the model file), the config node tree
 * saved in sys_cnfg.json, the Cnfg entries other components register, and the device IP table.
 * set_json applies a JSON text: its "SystemWho" sets local's ID and SubID, its "IpTable"
 * replaces the device list and every registered Cnfg whose path is present takes its value.
 */
public class CnfgPrs extends EntryData {
    private static final String LOG_TAG = CnfgPrs.class.getSimpleName();
    /**
     * The what code given to the DaemonTask that fetches the IP table.
     */
    static final int MSG_GET_IPTABLE = 1;
    // Spinner items: a node's value is the index of the chosen item
    static final String[] ITEMS_OFF_ON = {"關閉", "開啟"};
    /**
     * For volume settings the index equals the level. SecurityPrs divides it by 10 to get a
     * playback volume.
     */
    static final String[] ITEMS_VOLUME = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
    /**
     * Eleven items with the custom one last, in the same order as doorbell_music in SecurityPrs.
     */
    static final String[] ITEMS_MUSIC = {"鈴聲1", "鈴聲2", "鈴聲3", "鈴聲4", "鈴聲5", "鈴聲6", "鈴聲7", "鈴聲8", "鈴聲9", "鈴聲10", "自訂"};
    /**
     * Seconds per index; for example, index 5 means 30 s and index 0 means 0. SecurityPrs parses
     * this text, so the items must stay plain numbers.
     */
    static final String[] ITEMS_SEC = {"0", "5", "10", "15", "20", "30", "45", "60", "90", "120", "180"};
    static final String[] ITEMS_COUNT = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    static final String[] ITEMS_LEVEL = {"低", "中", "高"};
    static final String[] ITEMS_TR = {"NONE", "R3P6K", "R2P2K"};
    /**
     * The order matters: SecurityPrs compares the chosen index with IOData.InputNoNc.NC's ordinal.
     */
    static final String[] ITEMS_NO_NC = {"NO", "NC"};
    /**
     * The order must match ArminType's constants, because SecurityPrs maps the chosen index
     * through ArminType.values().
     */
    static final String[] ITEMS_ARMIN_TYPE = {"無作用", "大門延遲區", "緊急求救", "24小時防區", "盜警立即防區", "盜警PIR防區", "二次控制"};
    static final String[] ITEMS_WIEGAND = {"26bit", "34bit"};
    static final String[] ITEMS_LOCKER = {"常閉", "常開"};

    /**
     * Bound to the looper given to the constructor and passed to the root JsonVar.
     */
    Handler handler;
    /**
     * The registered Cnfg entries that set_json updates by path.
     */
    LinkedList<CnfgItem> cnfg_items = new LinkedList<CnfgItem>();
    /**
     * set_ip_table replaces this with a new list object, and getIpTableFromCms relies on that to
     * tell whether a table was applied.
     */
    LinkedList<IPTable> ip_table = new LinkedList<IPTable>();
    /**
     * Listeners told after SystemWho sets local's IDs; each one gets local as its data.
     */
    LinkedList<EntryRunnable> triggerLoadDevID = new LinkedList<EntryRunnable>();

    /**
     * The root of the config tree, read from and written to fileSysCnfg.
     */
    public JsonVar jsonSysCnfg;
    public JsonVar nodeSystemWho, nodeCmsIp, nodeAutoTransfer, nodeAutoTransferID, nodeIncomingDenied, nodeSpkVolumn;
    public JsonVar nodePvp541_Zones, nodePvp541_ExitModeBypass, nodePvp541_IndoorModeBypass, nodePvp541_SleepModeBypass;
    public JsonVar nodePvp541_EnableVisitorMusic, nodePvp541_VisitorMusic, nodePvp541_VisitorMusicRepeat,
            nodePvp541_VisitorMusicVolume, nodePvp541_VisitorMusicAutoMute;
    public JsonVar nodePvp541_SirenSec, nodePvp541_VoiceGuide, nodePvp541_EmergencySilent, nodePvp541_AlarmOff,
            nodePvp541_SendAlarmToAdmin, nodePvp541_AwaySec, nodePvp541_AwayVoiceGuide, nodePvp541_HomeSec,
            nodePvp541_HomeVoiceGuide, nodePvp541_PowerBreakDebounce, nodePvp541_Tamper, nodePvp541_ZoneTR,
            nodePvp541_ARMINType, nodePvp541_ARMINAllow, nodePvp541_ARMINLogic, nodePvp541_AbnormalArm,
            nodePvp541_RemoteAlarmControl;
    public JsonVar nodePvp541_IndoorTriggerOutput, nodePvp541_LiftCount, nodePvp541_CardAction,
            nodePvp541_ReleaseHouseholdDoorSec, nodePvp541_IndoorCount, nodePvp541_DoorCount, nodePvp541_IndoorBell,
            nodePvp541_DoorBell, nodePvp541_IndoorVolume, nodePvp541_DoorVolume, nodePvp541_NeighborCall;
    public JsonVar nodePvp541_BellForAdmin, nodePvp541_BellForDoor, nodePvp541_BellForNeighbor,
            nodePvp541_VolumeDoorBell, nodePvp541_Volume, nodePvp541_BellSec, nodePvp541_PhoneSec;
    public JsonVar nodePdv4101_SensitivePIR, nodePdv4101_BellVolume, nodePdv4101_IntercomTimer,
            nodePdv4101_LockerStartTime, nodePdv4101_LockerStatusType, nodePdv4101_WiegandType,
            nodePdv4101_MifareSystem;
    public JsonVar nodePma6000_IndoorMusicIndex, nodePma6000_SysdoorphoneMusicIndex, nodePma6000_ManagerMusicIndex,
            nodePma6000_BellVolume, nodePma6000_IntercomVolume, nodePma6000_IntercomTimer,
            nodePma6000_LockerStartTime, nodePma6000_LockerStatusType;

    /**
     * One registration. tag is used only in logs, and model_s decides whether the entry survives
     * unregister_cnfg.
     */
    class CnfgItem {
        String tag;
        Cnfg cnfg;
        CommObj.ModelSimple model_s;

        CnfgItem(String tag, Cnfg cnfg, CommObj.ModelSimple model_s) {
            this.tag = tag;
            this.cnfg = cnfg;
            this.model_s = model_s;
        }
    }

    public CnfgPrs(Context context, Looper looper) {
        // The handler must exist before the root JsonVar is built, because the root takes it.
        handler = new Handler(looper);
        register_prs(this);
        load_model();

        // Every node joined below becomes part of this root's tree by its path.
        jsonSysCnfg = new JsonVar(FileAccess.fileSysCnfg, handler, "sys_cnfg");
        // Each node is built with its path in the tree, its default text, its key and, for choice
        // settings, its item list; the default is an index into that list, so "5" on ITEMS_VOLUME
        // is level 5. Zones defaults to eight entries with type, logic and status 0, and each
        // bypass list to nine 0 flags. Nodes not kept in a field still belong to the tree and the
        // file.
        jsonSysCnfg.join(new JsonVar[]{
                nodeSystemWho = new JsonVarObject("/SystemWho", "{\"ID\":\"00000001\",\"SubID\":\"1\"}", "SystemWho"),
                nodeCmsIp = new JsonVarString("/CmsIp", "", "CmsIp"),
                nodeAutoTransfer = new JsonVarString("/AutoTransfer", "0", "AutoTransfer", ITEMS_OFF_ON),
                nodeAutoTransferID = new JsonVarString("/AutoTransferID", "", "AutoTransferID"),
                nodeIncomingDenied = new JsonVarString("/IncomingDenied", "0", "IncomingDenied", ITEMS_OFF_ON),
                nodeSpkVolumn = new JsonVarString("/SpkVolumn", "5", "SpkVolumn", ITEMS_VOLUME),

                nodePvp541_Zones = new JsonVarArray("/Security/Zones", repeat("{\"Type\":\"0\",\"Logic\":\"0\",\"Status\":\"0\"}", 8), "Zones"),
                nodePvp541_ExitModeBypass = new JsonVarArray("/Security/ExitModeBypass", repeat("0", 9), "ExitModeBypass"),
                nodePvp541_IndoorModeBypass = new JsonVarArray("/Security/IndoorModeBypass", repeat("0", 9), "IndoorModeBypass"),
                nodePvp541_SleepModeBypass = new JsonVarArray("/Security/SleepModeBypass", repeat("0", 9), "SleepModeBypass"),
                nodePvp541_SirenSec = new JsonVarString("/Security/SirenSec", "0", "SirenSec", ITEMS_SEC),
                nodePvp541_VoiceGuide = new JsonVarString("/Security/VoiceGuide", "0", "VoiceGuide", ITEMS_OFF_ON),
                nodePvp541_EmergencySilent = new JsonVarString("/Security/EmergencySilent", "0", "EmergencySilent", ITEMS_OFF_ON),
                nodePvp541_AlarmOff = new JsonVarString("/Security/AlarmOff", "0", "AlarmOff", ITEMS_OFF_ON),
                nodePvp541_SendAlarmToAdmin = new JsonVarString("/Security/SendAlarmToAdmin", "0", "SendAlarmToAdmin", ITEMS_OFF_ON),
                nodePvp541_AwaySec = new JsonVarString("/Security/AwaySec", "0", "AwaySec", ITEMS_SEC),
                nodePvp541_AwayVoiceGuide = new JsonVarString("/Security/AwayVoiceGuide", "0", "AwayVoiceGuide", ITEMS_OFF_ON),
                nodePvp541_HomeSec = new JsonVarString("/Security/HomeSec", "0", "HomeSec", ITEMS_SEC),
                nodePvp541_HomeVoiceGuide = new JsonVarString("/Security/HomeVoiceGuide", "0", "HomeVoiceGuide", ITEMS_OFF_ON),
                nodePvp541_PowerBreakDebounce = new JsonVarString("/Security/PowerBreakDebounce", "0", "PowerBreakDebounce", ITEMS_SEC),
                nodePvp541_Tamper = new JsonVarString("/Security/Tamper", "0", "Tamper", ITEMS_OFF_ON),
                nodePvp541_ZoneTR = new JsonVarString("/Security/ZoneTR", "0", "ZoneTR", ITEMS_TR),
                nodePvp541_ARMINType = new JsonVarString("/Security/ARMINType", "0", "ARMINType", ITEMS_ARMIN_TYPE),
                nodePvp541_ARMINAllow = new JsonVarString("/Security/ARMINAllow", "0", "ARMINAllow", ITEMS_OFF_ON),
                nodePvp541_ARMINLogic = new JsonVarString("/Security/ARMINLogic", "0", "ARMINLogic", ITEMS_NO_NC),
                nodePvp541_AbnormalArm = new JsonVarString("/Security/AbnormalArm", "0", "AbnormalArm", ITEMS_OFF_ON),
                nodePvp541_RemoteAlarmControl = new JsonVarString("/Security/RemoteAlarmControl", "0", "RemoteAlarmControl", ITEMS_OFF_ON),

                nodePvp541_IndoorTriggerOutput = new JsonVarString("/IndoorIntercom/Setting/IndoorTriggerOutput", "0", "IndoorTriggerOutput", ITEMS_OFF_ON),
                nodePvp541_LiftCount = new JsonVarString("/IndoorIntercom/Setting/LiftCount", "0", "LiftCount", ITEMS_COUNT),
                nodePvp541_CardAction = new JsonVarString("/IndoorIntercom/Setting/CardAction", "0", "CardAction", ITEMS_OFF_ON),
                nodePvp541_ReleaseHouseholdDoorSec = new JsonVarString("/IndoorIntercom/Setting/ReleaseHouseholdDoorSec", "0", "ReleaseHouseholdDoorSec", ITEMS_SEC),
                nodePvp541_IndoorCount = new JsonVarString("/IndoorIntercom/Setting/IndoorCount", "0", "IndoorCount", ITEMS_COUNT),
                nodePvp541_DoorCount = new JsonVarString("/IndoorIntercom/Setting/DoorCount", "0", "DoorCount", ITEMS_COUNT),
                nodePvp541_IndoorBell = new JsonVarString("/IndoorIntercom/Setting/IndoorBell", "0", "IndoorBell", ITEMS_MUSIC),
                nodePvp541_DoorBell = new JsonVarString("/IndoorIntercom/Setting/DoorBell", "0", "DoorBell", ITEMS_MUSIC),
                nodePvp541_IndoorVolume = new JsonVarString("/IndoorIntercom/Setting/IndoorVolume", "5", "IndoorVolume", ITEMS_VOLUME),
                nodePvp541_DoorVolume = new JsonVarString("/IndoorIntercom/Setting/DoorVolume", "5", "DoorVolume", ITEMS_VOLUME),
                nodePvp541_NeighborCall = new JsonVarString("/IndoorIntercom/Setting/NeighborCall", "0", "NeighborCall", ITEMS_OFF_ON),
                new JsonVarString("/IndoorIntercom/Setting/DoorBellMP3Path", "", "DoorBellMP3Path"),
                new JsonVarString("/IndoorIntercom/Setting/IndoorBellMP3Path", "", "IndoorBellMP3Path"),

                nodePvp541_BellForAdmin = new JsonVarString("/General/BellSetting/BellForAdmin", "0", "BellForAdmin", ITEMS_MUSIC),
                nodePvp541_BellForDoor = new JsonVarString("/General/BellSetting/BellForDoor", "0", "BellForDoor", ITEMS_MUSIC),
                nodePvp541_BellForNeighbor = new JsonVarString("/General/BellSetting/BellForNeighbor", "0", "BellForNeighbor", ITEMS_MUSIC),
                nodePvp541_VolumeDoorBell = new JsonVarString("/General/BellSetting/VolumeDoorbell", "5", "VolumeDoorbell", ITEMS_VOLUME),
                nodePvp541_Volume = new JsonVarString("/General/BellSetting/Volume", "5", "Volume", ITEMS_VOLUME),
                nodePvp541_BellSec = new JsonVarString("/General/BellSetting/BellSec", "0", "BellSec", ITEMS_SEC),
                nodePvp541_PhoneSec = new JsonVarString("/General/BellSetting/PhoneSec", "0", "PhoneSec", ITEMS_SEC),
                new JsonVarString("/General/BellSetting/MuteDoorbell", "false", "MuteDoorbell"),
                new JsonVarString("/General/BellSetting/BellForAdminMP3Path", "", "BellForAdminMP3Path"),
                new JsonVarString("/General/BellSetting/BellForDoorMP3Path", "", "BellForDoorMP3Path"),
                new JsonVarString("/General/BellSetting/BellForNeighborMP3Path", "", "BellForNeighborMP3Path"),
                nodePvp541_EnableVisitorMusic = new JsonVarString("/General/VisitorMusic/EnableVisitorMusic", "0", "EnableVisitorMusic", ITEMS_OFF_ON),
                nodePvp541_VisitorMusic = new JsonVarString("/General/VisitorMusic/VisitorMusic", "0", "VisitorMusic", ITEMS_MUSIC),
                nodePvp541_VisitorMusicRepeat = new JsonVarString("/General/VisitorMusic/VisitorMusicRepeat", "0", "VisitorMusicRepeat", ITEMS_COUNT),
                nodePvp541_VisitorMusicVolume = new JsonVarString("/General/VisitorMusic/VisitorMusicVolume", "5", "VisitorMusicVolume", ITEMS_VOLUME),
                nodePvp541_VisitorMusicAutoMute = new JsonVarString("/General/VisitorMusic/VisitorMusicAutoMute", "0", "VisitorMusicAutoMute", ITEMS_OFF_ON),

                nodePdv4101_SensitivePIR = new JsonVarString("/Lobby/SensitivePIR", "0", "SensitivePIR", ITEMS_LEVEL),
                nodePdv4101_BellVolume = new JsonVarString("/Lobby/BellVolume", "5", "BellVolume", ITEMS_VOLUME),
                nodePdv4101_IntercomTimer = new JsonVarString("/Lobby/IntercomTimer", "0", "IntercomTimer", ITEMS_SEC),
                nodePdv4101_LockerStartTime = new JsonVarString("/Lobby/LockerStartTime", "0", "LockerStartTime", ITEMS_SEC),
                nodePdv4101_LockerStatusType = new JsonVarString("/Lobby/LockerStatusType", "0", "LockerStatusType", ITEMS_LOCKER),
                nodePdv4101_WiegandType = new JsonVarString("/Lobby/WiegandType", "0", "WiegandType", ITEMS_WIEGAND),
                nodePdv4101_MifareSystem = new JsonVarString("/Lobby/MifareSystem", "0", "MifareSystem", ITEMS_OFF_ON),

                nodePma6000_SysdoorphoneMusicIndex = new JsonVarString("/Manager/SysdoorphoneMusicIndex", "0", "SysdoorphoneMusicIndex", ITEMS_MUSIC),
                nodePma6000_IndoorMusicIndex = new JsonVarString("/Manager/IndoorMusicIndex", "0", "IndoorMusicIndex", ITEMS_MUSIC),
                nodePma6000_ManagerMusicIndex = new JsonVarString("/Manager/ManagerMusicIndex", "0", "ManagerMusicIndex", ITEMS_MUSIC),
                nodePma6000_BellVolume = new JsonVarString("/Manager/BellVolume", "5", "BellVolume", ITEMS_VOLUME),
                nodePma6000_IntercomVolume = new JsonVarString("/Manager/IntercomVolume", "5", "IntercomVolume", ITEMS_VOLUME),
                nodePma6000_IntercomTimer = new JsonVarString("/Manager/IntercomTimer", "0", "IntercomTimer", ITEMS_SEC),
                nodePma6000_LockerStartTime = new JsonVarString("/Manager/LockerStartTime", "0", "LockerStartTime", ITEMS_SEC),
                nodePma6000_LockerStatusType = new JsonVarString("/Manager/LockerStatusType", "0", "LockerStatusType", ITEMS_LOCKER),
        });
        // The tree is built once, after every node has been joined.
        jsonSysCnfg.buildTree();
    }

    /**
     * Builds a JSON array text of n copies of item. For example, repeat("0", 3) gives [0,0,0], and
     * n of 0 gives [].
     */
    static String repeat(String item, int n) {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < n; i++) {
            if (i > 0)
                b.append(",");
            b.append(item);
        }
        return b.append("]").toString();
    }

    /**
     * The model saved in the model file, or Unknown without one.
     */
    void load_model() {
        EasyFile mod = new EasyFile(FileAccess.fileTestModelType);
        // ModelType.get maps the file's text to a model; a missing file gives Unknown.
        CommObj.ModelType m = mod.exists() ? CommObj.ModelType.get(mod.rdText()) : CommObj.ModelType.Unknown;
        // Both parts are set on local so that later code sees this model.
        local.set_model_id(m.model_id);
        local.set_model_subid(m.model_subid);
        DbgMsg_d(LOG_TAG, "model:" + local.model_type);
    }

    /**
     * Reads the model again and loads sys_cnfg.json into the nodes; the nodes change later, on
     * the handler thread.
     */
    public void load() {
        // The model is read first, so local's model is current before the settings are loaded.
        load_model();
        jsonSysCnfg.load();
    }

    /**
     * Duplicates are kept, so a Cnfg registered twice is updated twice by set_json.
     */
    public synchronized void register_cnfg(String TAG, Cnfg cnfg, CommObj.ModelSimple model_s) {
        cnfg_items.add(new CnfgItem(TAG, cnfg, model_s));
    }

    /**
     * Drops the registered entries that belong to another kind of model than local's.
     */
    public synchronized void unregister_cnfg() {
        Iterator<CnfgItem> it = cnfg_items.iterator();
        while (it.hasNext()) {
            CnfgItem item = it.next();
            // An entry is kept only when its model_s equals local.model_simple, so call this after
            // the model has been loaded.
            if (item.model_s != local.model_simple) {
                DbgMsg_d(LOG_TAG, "unregister:" + item.tag + "," + item.cnfg.path);
                it.remove();
            }
        }
    }

    public synchronized void regTriggerLoadDevID(EntryRunnable evt) {
        triggerLoadDevID.add(evt);
    }

    public synchronized void set_json(String tag, String json) {
        JSONObject root;
        try {
            // Any parse failure, including null text, is logged and changes nothing.
            root = new JSONObject(json);
        } catch (Exception e) {
            DbgMsg_e(LOG_TAG, tag + ",set_json err:" + json);
            return;
        }

        JSONObject who = root.optJSONObject("SystemWho");
        if (who != null) {
            // ID is taken as text and SubID goes through conv_subid; a missing key gives an empty
            // string to either one.
            local.set_id(who.optString("ID"));
            local.set_subid(conv_subid(who.optString("SubID")));
            sysLog(LOG_TAG, "SystemWho:" + local.id + "," + local.subid);
            // The listeners run inside this synchronized call, before IpTable and the settings are
            // applied.
            for (EntryRunnable evt : triggerLoadDevID)
                evt.exec(local);
        }

        JSONArray table = root.optJSONArray("IpTable");
        // Without IpTable, the device table stays as it was.
        if (table != null)
            set_ip_table(table);

        for (CnfgItem item : cnfg_items) {
            // cnfg.level[0] is the empty name before the leading "/"
            Object v = root;
            // Walks down through JSON objects one level at a time; for example, /Security/SirenSec
            // looks up root.Security.SirenSec. A missing key or a non-object on the way stops the
            // walk and leaves that Cnfg unchanged.
            for (int i = 1; i < item.cnfg.level.length && v != null; i++)
                v = (v instanceof JSONObject) ? ((JSONObject) v).opt(item.cnfg.level[i]) : null;
            if (v != null) {
                // Any JSON value is passed on as text, so arrays and objects arrive as JSON
                // strings and numbers as digits.
                item.cnfg.data = v.toString();
                // A result other than Normal is only logged, and the loop goes on to the next
                // entry.
                Cnfg.CnfgRC rc = item.cnfg.exec_update();
                if (rc != Cnfg.CnfgRC.Normal)
                    sysLog(LOG_TAG, "cnfg err:" + item.cnfg.path + "," + rc);
            }
        }
    }

    void set_ip_table(JSONArray table) {
        LinkedList<IPTable> list = new LinkedList<IPTable>();
        try {
            for (int i = 0; i < table.length(); i++) {
                JSONObject d = table.getJSONObject(i);
                // Every entry needs ModelID, ModelSubID, ID, SubID and IP. RTSP may be missing,
                // and then gives null.
                list.add(new IPTable(d.getInt("ModelID"), d.getInt("ModelSubID"), d.getString("ID"),
                        d.getInt("SubID"), d.getString("IP"), d.optString("RTSP", null)));
            }
        } catch (JSONException e) {
            // One bad entry rejects the whole table, and the old table stays.
            sysLog(LOG_TAG, "IpTable err:" + e);
            return;
        }
        // The table is swapped as a new list object, so a reader still holding the old list sees a
        // complete table.
        ip_table = list;
        sysLog(LOG_TAG, "IpTable:" + ip_table.size());
    }

    /**
     * Adds local's own entry when the table lacks its ID and SubID.
     */
    public synchronized void testAutoAddIpTable() {
        // Adds local itself as an entry. A second call does not add it again, because the search
        // then finds it.
        if (search_device(local.id, local.subid) == null)
            ip_table.add(local);
        // The table is logged only while peterDebugIptable is on.
        if (peterDebugIptable) {
            for (IPTable t : ip_table)
                sysLog(LOG_TAG, "iptable:" + t.info + ",rtsp:" + t.rtsp);
        }
    }

    static boolean same_id(IPTable t, String id) {
        // Null IDs never match, not even each other.
        return (t.id != null) && (id != null) && (t.id.compareTo(id) == 0);
    }

    public synchronized IPTable search_device(CommObj.ModelType model, String id, int subid) {
        for (IPTable t : ip_table) {
            // Needs the exact model type, ID and SubID; the first match in table order wins.
            if (t.model_type == model && same_id(t, id) && t.subid == subid)
                return t;
        }
        return null;
    }

    /**
     * Every device of that kind with that ID, or null when there is none.
     */
    public synchronized IPTable[] search_device(CommObj.ModelSimple model_s, String id) {
        LinkedList<IPTable> list = new LinkedList<IPTable>();
        for (IPTable t : ip_table) {
            if (t.model_simple == model_s && same_id(t, id))
                list.add(t);
        }
        // Gives null rather than an empty array when nothing matches, so callers must check for
        // null.
        return list.isEmpty() ? null : list.toArray(new IPTable[list.size()]);
    }

    public synchronized IPTable search_device(CommObj.ModelSimple model_s, String id, int subid) {
        for (IPTable t : ip_table) {
            if (t.model_simple == model_s && same_id(t, id) && t.subid == subid)
                return t;
        }
        return null;
    }

    public synchronized IPTable search_device(String ip) {
        for (IPTable t : ip_table) {
            // IPTable.equalsByIP decides the match; the first match in table order wins.
            if (t.equalsByIP(ip))
                return t;
        }
        return null;
    }

    public synchronized IPTable search_device(String id, int subid) {
        for (IPTable t : ip_table) {
            // Matches any model; the first match in table order wins.
            if (same_id(t, id) && t.subid == subid)
                return t;
        }
        return null;
    }

    public synchronized IPTable getDevByIp(CommObj.ModelSimple model_s, String ip) {
        for (IPTable t : ip_table) {
            // Like the search by IP, but the device kind must match as well.
            if (t.model_simple == model_s && t.equalsByIP(ip))
                return t;
        }
        return null;
    }

    /**
     * The devices that are not cameras.
     */
    public synchronized LinkedList<IPTable> searchDevices() {
        LinkedList<IPTable> list = new LinkedList<IPTable>();
        for (IPTable t : ip_table) {
            // A device counts as a camera when its kind is IPCam or it has an RTSP address.
            // searchDevices and searchCamera therefore split the table with no overlap.
            if (t.model_simple != CommObj.ModelSimple.IPCam && !t.isRtspExist())
                list.add(t);
        }
        return list;
    }

    public synchronized LinkedList<IPTable> searchCamera() {
        LinkedList<IPTable> list = new LinkedList<IPTable>();
        for (IPTable t : ip_table) {
            if (t.model_simple == CommObj.ModelSimple.IPCam || t.isRtspExist())
                list.add(t);
        }
        return list;
    }

    /**
     * Downloads the IP table from the CMS at CmsIp into sys_iptable_tmp.json; once it is whole,
     * it is applied and, when it held an IP table, copied to sys_iptable.json and `what` is sent
     * to hdl.
     */
    public void getIpTableFromCms(final Handler hdl, final int what) {
        // The reply handler runs on the same looper as handler, so set_json below runs on that
        // thread.
        new DaemonTask(new Handler(handler.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                DaemonData data_in = (DaemonData) msg.obj;
                sysLog(LOG_TAG, "GetIpTable:" + data_in.status + ",ip:" + data_in.ip);
                // Only the DATA status is acted on; any other status is logged and dropped.
                if (data_in.status == DaemonData.DaemonStatus.DATA) {
                    LinkedList<IPTable> old = ip_table;
                    // The downloaded file is applied in full, so any SystemWho or settings it
                    // holds take effect too.
                    set_json(LOG_TAG, new EasyFile((File) data_in.data).rdText());
                    if (ip_table == old) // no IP table applied: set_ip_table sets a new list only then
                        return;
                    try {
                        // A failed copy is only printed, and hdl is still told.
                        new EasyFile(FileAccess.fileSysIpTable).copy((File) data_in.data);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    hdl.sendEmptyMessage(what);
                }
            }
        }, MSG_GET_IPTABLE, nodeCmsIp.getValue(), FileAccess.fileSysIpTableTmp, CmsCmd.Http.GetIpTable.s);
    }

    /**
     * Writes a pending config change at once.
     */
    public void destroy() {
        // Writes any pending change now instead of later.
        jsonSysCnfg.flush();
    }
}
