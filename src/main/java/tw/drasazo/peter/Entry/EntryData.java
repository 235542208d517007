/*
 * Gives every processor class one shared base: static debug and device settings, static slots for
 * the single instance of each processor, and instance helpers that forward to those slots.
 * Processors call register_prs to be added to prs_items, and a processor of exactly a known class
 * also fills the matching static slot. Every forwarding helper checks its slot first, so calls
 * made before the target registers do nothing or return null instead of throwing. find_prs looks a
 * processor up by class in the order they registered.
 */
package tw.drasazo.peter.Entry;

import android.text.format.Time;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

import tw.drasazo.peter.Comm.CommLinkPrs;
import tw.drasazo.peter.Comm.CommSIPPrs;
import tw.drasazo.peter.Comm.ExtCommPrs;
import tw.drasazo.peter.Security.IOPrs;
import tw.drasazo.peter.Security.SecurityPrs;
import tw.drasazo.peter.Var.Cnfg;
import tw.drasazo.peter.Var.CnfgPrs;
import tw.drasazo.peter.Var.CommObj;
import tw.drasazo.peter.Var.IPTable;

@SuppressWarnings("all")
public class EntryData {
    private final static String LOG_TAG = EntryData.class.getSimpleName();
    // Debug settings
    static public boolean testSipServer = false;
    static public String SipDomain = "192.168.0.101";
    static public String SipPxIP = "192.168.0.101";
    static public String SipUsr = "145";
    static public String SipPort = "5060";
    static public boolean peterDebugSipCall = false;
    static public boolean peterDebugIptable = false;
    static public boolean peterDevice = false;
    // The address TalkActivity offers to forward a call to
    static public String TalkForwardIP = "192.168.0.2";
    // The local address to use when set, in place of the interfaces' (Ethernet still decides whether the unit is connected); null takes it from the interfaces
    static public String LocalIP = null;
    // Folder of the IO board and watchdog: one file per output and input (sysfs style), see IOPrs
    static public String IORoot = "/sys/devices/platform/rk3026-io";
    // SubClass Property
    public static ExtCommPrs ext_comm_prs = null;
    /**
     * Each slot stays null until register_prs sees a processor of exactly that class; all wrappers
     * below test their slot for null first.
     */
    public static SoundPrs play_sound = null;
    public static R1Prs r1_prs = null;
    public static IOPrs io_prs = null;
    public static CnfgPrs cnfg_prs = null;
    public static CommSIPPrs comm_sip_prs;
    public static CommLinkPrs comm_link_prs;
    public static EntryPrs entry_prs = null;
    public static SecurityPrs security_prs;
    public static String AppPath = null;
    /**
     * Registered processors in registration order, read and written only inside the synchronized
     * static methods, which share the class lock.
     */
    protected static LinkedList<EntryData> prs_items = new LinkedList<EntryData>();
    static public String LOG_SERVER_IP = "192.168.0.241";
    /**
     * When true, every sysLog overload drops its message even if ext_comm_prs is set.
     */
    static public boolean disSysLog = false;
    /**
     * This unit's own device record; EntryPrs reads its model, ID, sub-ID and IP fields to build
     * the record it sends to the CMS.
     */
    static public IPTable local = new IPTable();
    /**
     * 取得目前時間 [時:分:秒]
     */
    public String getTimeString() {
        // Time gives the hour as 0 to 23, so 9:05:03 pm formats as "[21:05:03]"; each field is
        // zero-padded to two digits.
        Time m_Time = new Time();
        m_Time.setToNow();
        return String.format("[%02d:%02d:%02d]", m_Time.hour, m_Time.minute, m_Time.second);
    }

    /**
     * 附加時間的Debug訊息
     */
    public void DbgMsg_d(String TAG, String msg) {
        // The timestamp is joined to the message with no separator, e.g. "[09:05:03]start".
        Log.d(TAG, getTimeString() + msg);
    }

    public void DbgMsg_w(String TAG, String msg) {
        Log.w(TAG, getTimeString() + msg);
    }

    public void DbgMsg_e(String TAG, String msg) {
        Log.e(TAG, getTimeString() + msg);
    }

    // Register Method
    protected synchronized static void register_prs(EntryData data) {
        // Only objects whose fully qualified class name contains "Prs" (package part included) are
        // kept; anything else is ignored without a log.
        if (data.getClass().getName().indexOf("Prs") != -1) {
            prs_items.add(data);
            // Slots match on the exact class name, so a subclass of IOPrs is listed but does not
            // fill io_prs. If a class registers twice, the list holds both and the slot keeps the
            // later one.
            if (data.getClass().getName().compareTo(IOPrs.class.getName()) == 0) {
                io_prs = (IOPrs) data;
            }
            if (data.getClass().getName().compareTo(ExtCommPrs.class.getName()) == 0) {
                ext_comm_prs = (ExtCommPrs) data;
            }
            if (data.getClass().getName().compareTo(SoundPrs.class.getName()) == 0) {
                play_sound = (SoundPrs) data;
            }
            if (data.getClass().getName().compareTo(R1Prs.class.getName()) == 0) {
                r1_prs = (R1Prs) data;
            }
            if (data.getClass().getName().compareTo(CnfgPrs.class.getName()) == 0) {
                cnfg_prs = (CnfgPrs) data;
            }
            if (data.getClass().getName().compareTo(CommSIPPrs.class.getName()) == 0) {
                comm_sip_prs = (CommSIPPrs) data;
            }
            if (data.getClass().getName().compareTo(CommLinkPrs.class.getName()) == 0) {
                comm_link_prs = (CommLinkPrs) data;
            }
            if (data.getClass().getName().compareTo(EntryPrs.class.getName()) == 0) {
                entry_prs = (EntryPrs) data;
            }
            if (data.getClass().getName().compareTo(SecurityPrs.class.getName()) == 0)
                security_prs = (SecurityPrs) data;
        }
    }

    /**
     * Matches the exact class name against the list and returns the first registered match, so
     * with duplicates the earliest wins; on a miss it logs under the caller's TAG and returns
     * null.
     */
    public synchronized static EntryData find_prs(String TAG, Class<?> data) {
        EntryData found_data = null;
        String to_search = data.getName();
        for (EntryData d : prs_items) {
            if (to_search.compareTo(d.getClass().getName()) == 0) {
                found_data = d;
                break;
            }
        }
        if (found_data == null)
            Log.e(TAG, "prs not found:" + to_search);
        return found_data;
    }

    /**
     * Accepts only 0 to 255 inclusive: "12" gives 12, while "256", "-1", "abc" or null (parseInt
     * throws NumberFormatException for it) all log and give -1.
     */
    public static int conv_subid(String idx) {
        try {
            int subid = Integer.parseInt(idx);
            if (subid < 0 || subid > 255) {
                Log.e(LOG_TAG, "conv_subid err:" + idx);
                return -1;
            }
            return subid;
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, "conv_subid err:" + idx);
            return -1;
        }
    }

    /**
     * An interrupt or other exception is printed and swallowed, so the caller goes on, possibly
     * before ms has passed.
     */
    public static void delay(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to ExtCommPrs only when it has registered and disSysLog is false; otherwise the
     * message is lost with no local log.
     */
    public void sysLog(ExtCommPrs.LogLevel level, String TAG, String msg) {
        if (ext_comm_prs != null) {
            if (disSysLog == false) {
                ext_comm_prs.sys_log(level, TAG, msg);
            }
        }
    }

    public void sysLog(ExtCommPrs.LogLevel level, String TAG, String msg, String ext_msg) {
        if (ext_comm_prs != null) {
            if (disSysLog == false) {
                ext_comm_prs.sys_log(level, TAG, msg, ext_msg);
            }
        }
    }

    /**
     * The overloads without a level all send at LogLevel.Debug.
     */
    public void sysLog(String TAG, String msg) {
        if (ext_comm_prs != null) {
            if (disSysLog == false) {
                ext_comm_prs.sys_log(ExtCommPrs.LogLevel.Debug, TAG, msg);
            }
        }
    }

    public void sysLog(String TAG, String msg, String ext_msg) {
        if (ext_comm_prs != null) {
            if (disSysLog == false) {
                ext_comm_prs.sys_log(ExtCommPrs.LogLevel.Debug, TAG, msg, ext_msg);
            }
        }
    }

    public void sysLog(String TAG, String msg, int ext_msg) {
        if (ext_comm_prs != null) {
            if (disSysLog == false) {
                ext_comm_prs.sys_log(ExtCommPrs.LogLevel.Debug, TAG, msg, ext_msg);
            }
        }
    }

    public void sysLog(String TAG, String msg, boolean ext_msg) {
        if (ext_comm_prs != null) {
            if (disSysLog == false) {
                ext_comm_prs.sys_log(ExtCommPrs.LogLevel.Debug, TAG, msg, ext_msg);
            }
        }
    }

    public void sysLog(String TAG, String msg, int[] ext_msg) {
        if (ext_comm_prs != null) {
            if (disSysLog == false) {
                ext_comm_prs.sys_log(ExtCommPrs.LogLevel.Debug, TAG, msg, ext_msg);
            }
        }
    }

    /**
     * Both config helpers are dropped silently if no CnfgPrs has registered yet, so a registration
     * made too early never reaches it.
     */
    public void regCnfg(String TAG, Cnfg cnfg, CommObj.ModelSimple model_s) {
        if (cnfg_prs != null) {
            cnfg_prs.register_cnfg(TAG, cnfg, model_s);
        }
    }

    public void setJson(String TAG, String json_str) {
        if (cnfg_prs != null) {
            cnfg_prs.set_json(TAG, json_str);
        }
    }

    /**
     * Every getDevice overload returns null when no CnfgPrs has registered, the same value a
     * caller sees when a search finds nothing.
     */
    public IPTable getDevice(CommObj.ModelType model, String subnet, int subid) {
        if (cnfg_prs != null)
            return cnfg_prs.search_device(model, subnet, subid);
        return null;
    }

    public IPTable[] getDevice(CommObj.ModelSimple model_s, String subnet) {
        if (cnfg_prs != null)
            return cnfg_prs.search_device(model_s, subnet);
        return null;
    }

    public IPTable getDevice(CommObj.ModelSimple model_s, String subnet, int subid) {
        if (cnfg_prs != null)
            return cnfg_prs.search_device(model_s, subnet, subid);
        return null;
    }

    public IPTable getDevice(String ip) {
        if (cnfg_prs != null)
            return cnfg_prs.search_device(ip);
        return null;
    }

    public IPTable getDevice(String subnet, int subid) {
        if (cnfg_prs != null)
            return cnfg_prs.search_device(subnet, subid);
        return null;
    }

    /**
     * All sendR1 overloads pass their arguments through unchanged and are dropped when no R1Prs
     * has registered.
     */
    public void sendR1(int vdp_cmd, int d1) {
        if (r1_prs != null)
            r1_prs.send_r1(vdp_cmd, d1);
    }

    public void sendR1(int vdp_cmd, int d1, int d2) {
        if (r1_prs != null)
            r1_prs.send_r1(vdp_cmd, d1, d2);
    }

    public void sendR1(int vdp_cmd, int d1, int d2, int d3) {
        if (r1_prs != null)
            r1_prs.send_r1(vdp_cmd, d1, d2, d3);
    }

    public void sendR1(int vdp_cmd, String s1) {
        if (r1_prs != null)
            r1_prs.send_r1(vdp_cmd, s1);
    }

    public void sendR1(int vdp_cmd, String s1, String s2) {
        if (r1_prs != null)
            r1_prs.send_r1(vdp_cmd, s1, s2);
    }

    public void sendR1(int vdp_cmd, String s1, int d1) {
        if (r1_prs != null)
            r1_prs.send_r1(vdp_cmd, s1, d1);
    }

    public void sendR1(int vdp_cmd, byte[] b1) {
        if (r1_prs != null)
            r1_prs.send_r1(vdp_cmd, b1);
    }

    public void sendR1(R1Data r1) {
        if (r1_prs != null)
            r1_prs.send_r1(r1);
    }

    /**
     * The TAG argument is not passed on; the call is dropped when no SoundPrs has registered.
     */
    public void playMusic(String TAG, int id, int cyc, float max_val) {
        if (play_sound != null)
            play_sound.play_music(id, cyc, max_val);
    }

    public void playMusic(String TAG, String filename, int cyc, float max_val) {
        if (play_sound != null)
            play_sound.play_music(filename, cyc, max_val);
    }

    public void playMusic(String TAG, SoundPrs.Channel chn, SoundPrs.Music music_param, int cyc, float max_val) {
        if (play_sound != null)
            play_sound.play_music(chn, music_param, cyc, max_val);
    }

    public void stopMusic(String TAG) {
        if (play_sound != null)
            play_sound.stop_music();
    }

    public void stopMusic(String TAG, SoundPrs.Channel chn) {
        if (play_sound != null)
            play_sound.stop_music(chn);
    }

    /**
     * act is true only for On; val holds the numeric code 0, 1 or 2.
     */
    public enum OnOff {
        Off(false, 0x00),
        On(true, 0x01),
        /**
         * Ignore shares act == false with Off but keeps its own val of 0x02, so code that checks
         * only act cannot tell the two apart.
         */
        Ignore(false, 0x02)
        ;

        OnOff(boolean b, int v) {
            act = b;
            val = v;
        }

        public final boolean act;
        public final int val;
    }
}
