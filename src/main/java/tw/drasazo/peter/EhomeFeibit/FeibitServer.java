/*
 * Keeps the list of devices found through one connection link and forwards server-level commands
 * through cur_link. add_dev parses a device record from a received buffer into a new FeibitDevice
 * and appends it, get_dev finds one by short address and end point, and del_dev removes it again,
 * called by FeibitDevice.delete. get_all_dev_status asks each listed device to query its own
 * status.
 */
package tw.drasazo.peter.EhomeFeibit;

import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

public class FeibitServer extends EhomeFeibit {
	private static final String TAG = FeibitServer.class.getSimpleName();

	/**
	 * Grows only through add_dev and shrinks only through del_dev, both synchronized on this
	 * server.
	 */
	public LinkedList<FeibitDevice> device_items = new LinkedList<FeibitDevice>();

    FeibitServer(FeibitConnLink link, String sn, byte[] sn_value, String ip){
        super(link, sn, sn_value, ip);
    }

    public void connect(){
		cur_link.connect();
	}

    public void disconnect(){
        cur_link.disconnect();
    }

    public void learn(){
        cur_link.send_feibit_cmd(cmd_ser_learn);
    }

    public void reset(){
        // Works on a clone so the shared template stays unchanged, writing 10 at byte 9.
        byte[] cmd = cmd_ser_reset.clone();
        cmd[9] = (byte)10;
        cur_link.send_feibit_cmd(cmd);
    }

	public void get_dev_list(){
		// The new-device check is started before the list request is sent.
		cur_link.start_chk_new_dev();
		cur_link.send_feibit_cmd(cmd_server_dev_list);
	}

	/**
	 * Returns the first device whose short address and end point match, or null when none does.
	 */
	public FeibitDevice get_dev(int short_addr, int end_point){
		Iterator<FeibitDevice> itr = this.device_items.iterator();
		FeibitDevice ret = null;
		while (itr.hasNext()) {
			FeibitDevice cur = itr.next();
			if (cur.chk_dev_addr(short_addr, end_point)) {
				ret = cur;
				break;
			}
		}
		return ret;
	}

	public void get_all_dev_status(){
		Iterator<FeibitDevice> itr = this.device_items.iterator();
		while (itr.hasNext()) {
			FeibitDevice cur = itr.next();
			cur.get_dev_status();
		}
	}

	/**
	 * Record layout: short address at pos+2, end point at pos+4, profile at pos+5, device number
	 * at pos+7, name length at pos+10 and the name from pos+11, then the online count, 8 IEEE
	 * bytes, the serial length and the serial. E.g. a name length of 4 puts the count at pos+15,
	 * the IEEE bytes at pos+16..23 and the serial length at pos+24, which is pos+20+4.
	 */
	protected synchronized FeibitDevice add_dev(byte[] inBuf, int pos, int len){
		if (pos < 0 || pos+10 >= inBuf.length)
			return null;
		int dev_name_len = inBuf[pos+10];
		int sn_len_idx = pos+20+dev_name_len;
		if (dev_name_len < 0 || sn_len_idx >= inBuf.length)
			return null;
		int sn_len = inBuf[sn_len_idx];
		// The serial must end within the buffer; otherwise null is returned and nothing is added.
		if (sn_len < 0 || sn_len_idx+1+sn_len > inBuf.length)
			return null;

		FeibitDevice new_dev = new FeibitDevice(this, comb_short(inBuf, pos+2), inBuf[pos+4]);

		int profile = comb_short(inBuf, pos + 5);
		new_dev.profile = FeibitDevice.ProfileID.ById(profile);
		// The number is kept in the device: the UNDEF constant is shared by every unknown profile
		new_dev.profile_id = profile;

		new_dev.dev_id = FeibitDevice.DeviceID.ById(new_dev.profile, comb_short(inBuf, pos + 7));
		int name_len = inBuf[pos+10];
		// new String(byte[], int, int) decodes with the platform default charset.
		new_dev.dev_name = new String(inBuf, pos+11, name_len);
		pos = pos+11+name_len;
		new_dev.on_line_cnt = inBuf[pos];
		++pos;
		for (int num = 0; num < 8; ++num) {
			new_dev.ieee[num] = inBuf[pos+num];
		}
		name_len = inBuf[pos+8];
		new_dev.sn = new String(inBuf, pos+9, name_len);
		new_dev.sn_value = new byte[name_len];
		for (int num = 0; num < name_len; ++num) {
			new_dev.sn_value[num] = inBuf[pos+9+num];
		}
		new_dev.on_line = (new_dev.on_line_cnt !=0)?true:false;

		device_items.add(new_dev);
		return new_dev;
	}

	/**
	 * Matches by address rather than by object, and when several entries match, the last one in
	 * list order is the one passed to remove.
	 */
	protected synchronized void del_dev(FeibitDevice dev){
		Log.i(TAG, "del device:"+dev.short_addr + ","+dev.end_point);
		FeibitDevice one_device = null;
		Iterator<FeibitDevice> itr = this.device_items.iterator();
		while(itr.hasNext()) {
			FeibitDevice cur = itr.next();
			if (dev.chk_dev_addr(cur.short_addr, cur.end_point)) {
				one_device = cur;
			}
		}
		if (one_device != null) {
			boolean rst = this.device_items.remove(one_device);
			Log.i(TAG, "del device:"+rst);
		} else {
			Log.i(TAG, "del device not found");
		}
	}

}
