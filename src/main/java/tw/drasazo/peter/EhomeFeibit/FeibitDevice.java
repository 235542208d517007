/*
 * Holds the state of one device reached through a FeibitServer, identified by its short address
 * and end point, and maps profile and device numbers to enum constants with display strings.
 * Received buffers are routed with is_my_data and parsed by update_dev_info and update_dev_data,
 * which store the values and raise the upd* flags that clrUpdStatus lowers again. The set_*
 * methods copy a command template, write clamped values at byte 21 (and 22), send it through
 * cur_link and arm the countdown that chk_query_cnt runs down. get_dev_status sets rdNow, so the
 * next matching report counts as an update even when no value changed.
 */
package tw.drasazo.peter.EhomeFeibit;

import android.util.Log;

public class FeibitDevice extends EhomeFeibit {
    public enum ProfileID {
        ZLL         (0xC05E),
        HA          (0x0104),
        UNDEF       (0xFFFF);
        public int id;
        ProfileID(int num){ this.id = num; }
        /**
         * Any number not listed falls back to UNDEF, so callers never receive null.
         */
        static public ProfileID ById(int num) {
            for (ProfileID e : ProfileID.values()) {
                if (e.id == num) {
                    return e;
                }
            }
            return ProfileID.UNDEF;
        }
    }

    /**
     * Each constant pairs a profile, a device number and the text toString returns; texts repeat,
     * e.g. zOnOffLight, zOnOffPlugInUnit and hOnOffLight all show the same string.
     */
    public enum DeviceID {
        zOnOffLight             (ProfileID.ZLL,     0x0000, "燈泡"),
        zOnOffPlugInUnit        (ProfileID.ZLL,     0x0010, "燈泡"),
        zDimmableLight          (ProfileID.ZLL,     0x0100, "可調光燈泡"),
        zDimmablePlugInUnit     (ProfileID.ZLL,     0x0110, "可調光燈泡"),
        zColorLight             (ProfileID.ZLL,     0x0200, "彩色燈泡"),
        zExtendedColorLight     (ProfileID.ZLL,     0x0210, "延伸彩色燈泡"),
        zColorTemperatureLight  (ProfileID.ZLL,     0x0220, "彩色溫度燈泡"),
        zColorController        (ProfileID.ZLL,     0x0800, "色彩控制器"),
        zColorSceneController   (ProfileID.ZLL,     0x0810, "色彩情境控制器"),
        zNoneColorController    (ProfileID.ZLL,     0x0820, "無色彩控制器"),
        zNoneColorSceneController
                                (ProfileID.ZLL,     0x0830, "無色彩情境控制器"),
        zControlBridge          (ProfileID.ZLL,     0x0840, "控制橋接器"),
        zOnOffSensor            (ProfileID.ZLL,     0x0850, "燈泡"),

        hOnOffSwitch            (ProfileID.HA,      0x0000, "開關"),
        hLevelControlSwitch     (ProfileID.HA,      0x0001, "等級控制開關"),
        hOnOffOutput            (ProfileID.HA,      0x0002, "輸出開關"),
        hLevelControllableOutput(ProfileID.HA,      0x0003, "等級可控制輸出"),
        hSceneSelector          (ProfileID.HA,      0x0004, "情境選擇器"),
        hConfigurationTool      (ProfileID.HA,      0x0005, "設定工具"),
        hRemoteTool             (ProfileID.HA,      0x0006, "遙控器"),
        hCombinedInterface      (ProfileID.HA,      0x0007, "組合介面"),
        hRangeExtender          (ProfileID.HA,      0x0008, "範圍擴展"),
        hMainPowerOutlet        (ProfileID.HA,      0x0009, "主電源插座"),
        hDoorLock               (ProfileID.HA,      0x000a, "門鎖"),
        hDoorLockController     (ProfileID.HA,      0x000b, "門鎖控制器"),
        hSimpleSensor           (ProfileID.HA,      0x000c, "簡易感應器"),

        hOnOffLight             (ProfileID.HA,      0x0100, "燈泡"),
        hDimmableLight          (ProfileID.HA,      0x0101, "可調光燈泡"),
        hColorDimmableLight     (ProfileID.HA,      0x0102, "可調光彩色燈泡"),
        hOnOffLightSwitch       (ProfileID.HA,      0x0103, "燈泡開關"),
        hDimmerSwitch           (ProfileID.HA,      0x0104, "調光器"),
        hColorDimmerSwitch      (ProfileID.HA,      0x0105, "彩色調光器"),
        hLightSensor            (ProfileID.HA,      0x0106, "光感應器"),
        hOccupancySensor        (ProfileID.HA,      0x0107, "佔用傳感器"),

        hShade                  (ProfileID.HA,      0x0200, "陰影"),
        hShadeController        (ProfileID.HA,      0x0201, "陰影控制器"),
        hWindowCoveringDevice   (ProfileID.HA,      0x0202, "窗戶覆蓋裝置"),
        hWindowCoveringController
                                (ProfileID.HA,      0x0203, "窗戶覆蓋控制器"),

        hSensorTempHum          (ProfileID.HA,      0x0302, "溫濕度感應器"),
        /**
         * -1 matches no other entry, so ById reaches this constant only through its fallback or an
         * explicit -1 under UNDEF.
         */
        UNDEF                   (ProfileID.UNDEF,   -1, "未定義");

        public ProfileID profile;
        public int id;
        public String str;
        DeviceID(ProfileID pro, int num, String str) {
            this.profile = pro;
            this.id = num;
            this.str = str;
        }
        public int Getid() { return id; }
        public String toString (){
            return this.str;
        }
        /**
         * The lookup compares the profile and the number, as the same number can appear under
         * both. So 0x0100 yields zDimmableLight under ZLL and hOnOffLight under HA; under an
         * unknown profile only the number counts, the first entry in declaration order winning.
         */
        static public DeviceID ById(ProfileID pro, int id) {
            for (DeviceID e : DeviceID.values()) {
                if ((e.profile == pro || pro == ProfileID.UNDEF) && e.Getid() == id) {
                    return e;
                }
            }
            return DeviceID.UNDEF;
        }
    }

	private static final String TAG = FeibitDevice.class.getSimpleName();

    /**
     * short_addr and end_point together identify the device: chk_dev_addr, FeibitServer.get_dev
     * and del_dev all compare both.
     */
    public int short_addr = -1;
    public int end_point = 0;
	public ProfileID profile;
	public int profile_id; // the profile's number, also when it is UNDEF
    public DeviceID dev_id;
	public byte[] ieee = new byte[8];
	public String sn = null;
	public byte[] sn_value = null;
	public String dev_name;

    /**
     * hue, sat and bri hold 0..255, read as an unsigned byte by update_dev_data; act keeps the
     * signed byte.
     */
    public int hue = 0;
    public int sat = 0;
    public int bri = 0;
    public int act = 0;
    public int sensor_num = 0;
    public float hum = 0.0f;
	public float temp = 0.0f;
    public int cluster = 0;

    /**
     * on_line is set true whenever this count is nonzero, both here and in FeibitServer.add_dev.
     */
    public int on_line_cnt;

    private FeibitServer server;

    /**
     * Each flag marks a field the last parsed report changed; all are lowered together by
     * clrUpdStatus.
     */
    public boolean updOnLine = false;
	public boolean updOnOff = false;
	public boolean updBri = false;
	public boolean updHue = false;
    public boolean updSat = false;
    public boolean updTemp = false;
    public boolean updHum = false;

    /**
     * Set by get_dev_status and cleared only by clrUpdStatus; while set, every matching report
     * makes update_dev_data return true.
     */
    boolean rdNow = false;

    /**
     * -1 means idle; set_query_cnt arms it at 20 after each command sent.
     */
    private int query_cnt = -1;

    FeibitDevice(FeibitServer cur, int short_addr, int end_point){
        super(cur, short_addr, end_point);
        server = cur;
        this.short_addr = short_addr;
        this.end_point = end_point;
    }

	/**
	 * The name length sits at offset+10 and the online count right after the name, e.g. name_len 5
	 * puts the count at offset+16. A negative length (a byte above 0x7F) or an index past the
	 * buffer returns false and leaves the state unchanged.
	 */
	boolean update_dev_info(byte[] mBuf, int offset, int len){
        int name_len_idx = offset+10;
        if (offset < 0 || name_len_idx >= mBuf.length)
            return false;
        int name_len = mBuf[name_len_idx];
        int cnt_idx = offset+11+name_len;
        if (name_len < 0 || cnt_idx >= mBuf.length)
            return false;
        on_line_cnt = mBuf[cnt_idx];
		on_line = (on_line_cnt !=0)?true:false;
		return true;
	}

	/**
	 * Reads the short address at offset+2 and the end point at offset+4, and answers true only
	 * when both equal this device's.
	 */
	boolean is_my_data(byte[] mBuf, int offset, int len){
		if (offset < 0 || (offset+4) >= mBuf.length)
			return false;
		int short_addr = comb_short(mBuf, offset+2);

		int end_point = mBuf[offset+4];

		if (chk_dev_addr(short_addr, end_point)) {
			return true;
		}else{
			return false;
		}
	}

    public void clrUpdStatus() {
        updOnLine = false;
        updOnOff = false;
        updBri = false;
        updHue = false;
        updSat = false;
        updTemp = false;
        updHum = false;
        rdNow = false;
    }

	/**
	 * Layout: offset holds the kind of report, offset+1 a length, offset+2 the short address,
	 * offset+4 the end point and offset+5 the value. Returns true when the caller should treat the
	 * report as an update, that is when rdNow is set or a stored value changed.
	 */
	boolean update_dev_data(byte[] mBuf, int offset, int len){
        boolean ret = false;

        if( offset < 0 || (offset+6) > mBuf.length ){
            Log.d("update_dev_data", "Err:");
            return false;
        }

		int short_addr = comb_short(mBuf, offset+2);
		int end_point = mBuf[offset+4];

        int nlen = mBuf[offset+1];
        // A length below 4 ends parsing at once with true, before the address check, and stores
        // nothing.
        if( nlen < 4 ){
            return true;
        }

		if (chk_dev_addr(short_addr, end_point)) {
            if(rdNow)
                ret=true;
		} else {
			return false;
		}

        int value = 0x0;

        // Reads the byte as unsigned: 0xC8 arrives as -56 and becomes 200.
        if (mBuf[offset+5] < 0) {
            value = mBuf[offset+5] + 256;
        } else {
            value = mBuf[offset+5];
        }

		switch (mBuf[offset]) {
            case 0x07:{
                // Unlike the other cases this keeps the signed byte, so 0xFF is stored as -1.
                int new_val = mBuf[offset+5];
                if (act != new_val)
                    ret = true;
                act = new_val;
                // Assigning ret means rdNow raises the flag even for an unchanged value, and a
                // later unchanged report without rdNow lowers it again.
                updOnOff = ret;
                break;
            }
			case 0x08:
                if (bri != value)
                    ret = true;
                bri = value;
                updBri = ret;
				break;
			case 0x09:
                if(hue != value)
                    ret = true;
                hue = value;
                updHue = ret;
				break;
			case 0x0A:
                if(sat != value)
                    ret = true;
                sat = value;
                updSat = ret;
				break;
            // The cluster sits at offset+5 and the record count at offset+7; records follow from
            // offset+8, each being a two-byte attribute, a type byte and the value.
            case 0x70:{
				if ((offset+7) >= mBuf.length)
					break;
				cluster = comb_short(mBuf, offset+5);
				sensor_num = mBuf[offset+7];
				int sensor_offset = offset+8;
				for (int num = 0; num < sensor_num; ++num) {
					// The loop stops at the first record that does not fit the buffer, keeping
					// values already stored from earlier records.
					if ((sensor_offset+2) >= mBuf.length)
						break;
					int attr = comb_short(mBuf, sensor_offset);
					int data_type = mBuf[sensor_offset+2];
					// Type 0x29 carries two value bytes and advances 5, any other type one byte
					// and advances 4; e.g. a 0x29 record at offset+8 puts the next one at
					// offset+13.
					int data_len = (data_type == 0x29) ? 2 : 1;
					if ((sensor_offset+2+data_len) >= mBuf.length)
						break;
					int data_value = 0;
					switch (data_type) {
					case 0x20:
					default:
						data_value = mBuf[sensor_offset+3];
						sensor_offset += 4;
						break;
					case 0x29:
						data_value = comb_short(mBuf, sensor_offset+3);
						sensor_offset += 5;
						break;
					}
					// Only attribute 0 (temp, through conv_u16) and 17 (hum) are stored; other
					// attributes are still stepped over.
					switch (attr) {
					case 0:
						float new_temp = conv_u16(data_value);
                        // Here the flags rise only on a real change, not because of rdNow.
                        if(temp != new_temp){
                            ret = true;
                            updTemp = true;
                        }
						temp = new_temp;
						break;
					case 17:
						int new_hum = data_value;
                        if(hum != new_hum){
                            ret = true;
                            updHum = true;
                        }
                        hum = new_hum;
						break;
					}
				}
				break;
            }
            default:
                // An unknown kind returns false even while rdNow is set.
                ret = false;
                break;
		}

        return ret;
	}

	public boolean chk_dev_addr(int short_addr, int end_point){
		if (this.short_addr == short_addr && 
			this.end_point == end_point) {
			return true;
		}
		return false;
	}

    /**
     * Only two device types send queries; the temperature and humidity sensor just sets rdNow and
     * waits for its next report, and any other type does nothing.
     */
    public void get_dev_status(){
        switch (dev_id) {
		case hMainPowerOutlet:
            rdNow = true;
            cur_link.send_feibit_cmd(cmd_get_status_onoff);
			break;
		case hColorDimmableLight:
			cur_link.send_feibit_cmd(cmd_get_status_onoff);
			cur_link.send_feibit_cmd(cmd_get_status_bri);
			cur_link.send_feibit_cmd(cmd_get_status_hue);
			cur_link.send_feibit_cmd(cmd_get_status_sat);
            rdNow = true;
			break;
        case hSensorTempHum:
            rdNow = true;
            break;
		default:
			break;
		}
    }

    /**
     * Clamps to 0..2 and edits a clone so the shared template stays unchanged, e.g. set_act(5)
     * sends 2 at byte 21.
     */
    public void set_act(int num){
        byte[] cmd = cmd_dev_onoff.clone();
        if (num < 0)
            num = 0;
        if (num > 2)
            num = 2;
        cmd[21] = (byte)num;
        cur_link.send_feibit_cmd(cmd);
        set_query_cnt();
    }

    /**
     * Clamped to 0..255, e.g. set_bri(300) writes 255 at byte 21.
     */
    public void set_bri(int bri){
        byte[] cmd = cmd_dev_light_bri.clone();
        if (bri < 0)
            bri = 0;
        if (bri > 255)
            bri = 255;
        cmd[21] = (byte)bri;
        cur_link.send_feibit_cmd(cmd);
        set_query_cnt();
    }

    /**
     * Both are clamped to 0..255 separately; hue goes to byte 21 and sat to byte 22.
     */
    public void set_hue_sat(int hue, int sat){
        byte[] cmd = cmd_dev_light_hue_sat.clone();
        if (hue < 0)
            hue = 0;
        if (hue > 255)
            hue = 255;
        if (sat < 0)
            sat = 0;
        if (sat > 255)
            sat = 255;
        cmd[21] = (byte)hue;
        cmd[22] = (byte)sat;
        cur_link.send_feibit_cmd(cmd);
        set_query_cnt();
    }

    private void set_query_cnt(){
        query_cnt = 20;
    } 

    /**
     * After set_query_cnt the first 20 calls return false while counting 20 down to 0; the 21st
     * returns true and sets -1, and later calls return false until a new command is sent.
     */
    public boolean chk_query_cnt(){
        if(query_cnt > 0)
            --query_cnt;
        else if(query_cnt == 0){
            query_cnt = -1;
            return true;
        }
        return false;
    }

    /**
     * The device is sent its delete command first, then removed from the server's list by address
     * through del_dev.
     */
    public void delete(){
        cur_link.send_feibit_cmd(cmd_ser_del_dev);
        server.del_dev(this);
    }
}
