/*
 * Watches the device's wired network link and IP address, forwards log lines to a remote syslog
 * server, and sends zone alarms to management units. The constructor starts a private
 * HandlerThread whose looper serves both the local MsgHandler and each SysLog sender, then starts
 * a background thread that polls connectivity every five seconds. When that thread sees the
 * ethernet state or address change, it updates local's fields, records curIP and runs each
 * registered net-connect trigger with the new address. The sender is rebuilt once the device ID
 * loads, and sys_log and that swap hold the same object lock.
 */
package tw.drasazo.peter.Comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Entry.EntryRunnable;
import tw.drasazo.peter.Var.CommObj;
import tw.drasazo.peter.Var.IPTable;
import tw.drasazo.peter.daemon.DaemonTask;
import tw.drasazo.peter.daemon.DeviceMsg;

public class ExtCommPrs extends EntryData {
	private static final String LOG_TAG = ExtCommPrs.class.getSimpleName();
	DhcpInfo d;
	WifiManager wifii;
	BroadcastReceiver netBroadcastReceiver;
	public String s_dns1;
	public String s_dns2;
	public String s_gateway;
	public String s_ipAddress;
	public String s_leaseDuration;
	public String s_netmask;
	public String s_serverAddress;

	/**
	 * Owns the looper for main_handler and every log sender; it must be running before either is
	 * built, and destroy ends it.
	 */
	private HandlerThread handler_thread = null;
	private Handler main_handler = null;
	/**
	 * Syslog severities 0 to 7; server_level maps them by ordinal onto SysLog.LogLevel, so both
	 * enums must keep the same order.
	 */
	public static enum LogLevel {
		Emergency(0),Alert(1),Critical(2),
		Error(3),Warning(4),Notice(5),
		Informational(6),Debug(7);
		final int num;
		private LogLevel(int num) { this.num = num; }
	};
	enum LocalMsg {
		SYS_LOG, TICK, MAX_VALUE
	};
	/**
	 * Address last handed to the net-connect triggers: DefaultIP when ethernet is down, null until
	 * the first change is seen.
	 */
	public String curIP=null;
	/**
	 * Volatile so the polling thread sees the write from destroy; the loop checks it before and
	 * after each sleep, so it ends within about five seconds.
	 */
	private volatile boolean StopPollingNetStatus=false;
	/**
	 * Guarded by this object's lock in regTriggerNetConnect and execTriggerNetConnect, so a
	 * registration never lands while the list is being walked.
	 */
	LinkedList<EntryRunnable> triggerNetConnect=new LinkedList<EntryRunnable>();
	/**
	 * Address reported to triggers while no ethernet address is known.
	 */
	static final String DefaultIP="192.168.1.1";
	ExtCommPrs cur_prs=this;
	Context local_context;
	// sys_log sends through it to the log server; built again once local's ID is loaded
	volatile tw.drasazo.peter.Comm.SysLog log_server;
	public ExtCommPrs(Context context,Looper looper ) {
		local_context=context;
		handler_thread=new HandlerThread("thread_"+LOG_TAG);
		// The thread must be started before getLooper is called, because getLooper waits for a
		// started thread's looper; MsgHandler and open_log_server both need it.
		handler_thread.start();
		main_handler=new MsgHandler(handler_thread.getLooper());
		open_log_server();
		// SysLog copies model type, ID and sub ID only when built, so a new sender is opened once
		// the device ID loads.
		cnfg_prs.regTriggerLoadDevID(new EntryRunnable(getClass(),main_handler){
			@Override
			public void run() {
				// Lines already queued to the old SysLog go out before it is closed. sys_log queues
				// under the same lock as the swap, so none reaches the old one after it.
				final tw.drasazo.peter.Comm.SysLog old_log=log_server;
				open_log_server();
				main_handler.post(new Runnable(){
					@Override
					public void run() {
						// Both senders hand their sends to handler_thread's looper, so this runs
						// only after every message the old one had already queued.
						old_log.destroy();
					}
				});
			}
		});
		
		cur_prs = this;
		register_prs(this);
		// Set before PollingNetStatus starts its thread, which reads cm on each pass.
		cm= (ConnectivityManager) local_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		PollingNetStatus();
		
		
	}
	/**
	 * quitSafely still runs messages already due on handler_thread, including queued log sends,
	 * before the looper ends.
	 */
	public void destroy() {
		StopPollingNetStatus=true;
		if(netBroadcastReceiver!=null)local_context.unregisterReceiver(netBroadcastReceiver);
		handler_thread.quitSafely();
	}
	ConnectivityManager cm;
	
	void PollingNetStatus() {
		local.connected=false;
		local.set_ip(DefaultIP);
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				Log.d("PollingNetStatus", "start thread");
				boolean cur_ethernet_status=false;
				while(StopPollingNetStatus==false){
					boolean changed=false;
					try {
						// An interrupt only cuts the wait short; the loop goes on to the next
						// check.
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(StopPollingNetStatus)
						break;
					cur_ethernet_status=false;
					String cur_ip=DefaultIP;
					NetworkInfo net=cm.getActiveNetworkInfo();
					if(net!=null){
						if(net.getType()==ConnectivityManager.TYPE_ETHERNET && net.isConnectedOrConnecting()){
							cur_ip = getLocalIpAddress();
							if( cur_ip!=null){
								cur_ethernet_status=true;
								if(cur_ip.compareTo(local.ip)!=0){
									local.set_ip(cur_ip);
									changed=true;
									Log.i("PollingNetStatus","ip is changed:"+cur_ip);
								}
							}
							else cur_ip=DefaultIP;
						}
					}
					// A link that drops or returns counts as a change even when the address stays
					// the same.
					if(local.connected!=cur_ethernet_status){
						local.connected=cur_ethernet_status;
						changed=true;
						Log.i("PollingNetStatus","connected is changed:"+local.connected);
					}
					if(changed)
					{
						Log.i(LOG_TAG,"net status is changed");
						ExtCommPrs.this.curIP = cur_ip;
						// Runs on the polling thread and holds this object's lock while each
						// trigger runs.
						execTriggerNetConnect(cur_ip);
					}
				}
			}
		}).start();
		
	}
	/**
	 * Reads local's model type, ID and sub ID at the moment of the call.
	 */
	synchronized void open_log_server(){
		log_server=new tw.drasazo.peter.Comm.SysLog(handler_thread.getLooper(),LOG_SERVER_IP,LOG_TAG,
				String.valueOf(local.model_type),local.id,local.subid);
	}
	/**
	 * Example: Warning has ordinal 4 and yields SysLog.LogLevel.Warning.
	 */
	static tw.drasazo.peter.Comm.SysLog.LogLevel server_level(LogLevel level){
		return tw.drasazo.peter.Comm.SysLog.LogLevel.values()[level.ordinal()];
	}
	/**
	 * The packet is formatted on the caller's thread under this lock; the network send happens
	 * later on handler_thread.
	 */
	public synchronized void sys_log(LogLevel level,String tag,String log){
		log_server.sys_log(server_level(level),tag,log);
	}
	public synchronized void sys_log(LogLevel level,String tag,String log,int v){
		log_server.sys_log(server_level(level),tag,log,v);
	}
	public synchronized void sys_log(LogLevel level,String tag,String log,String v){
		log_server.sys_log(server_level(level),tag,log,v);
	}
	
	public synchronized void sys_log(LogLevel level,String tag,String log,boolean v){
		log_server.sys_log(server_level(level),tag,log,v);
	}
	/**
	 * The array elements follow the text inside brackets, as SysLogPacket formats them.
	 */
	public synchronized void sys_log(LogLevel level,String tag,String log,int[] v){

		log_server.sys_log(server_level(level),tag,log,v);
	}
	/**
	 * Sends the alarm to each management unit of the IP table, as a DeviceMsg on UDP 4098.
	 */
	public void alarm_trig(int zone_type,int zone_id){
		// The device list is fetched again for each alarm, and entries of any other model are
		// skipped.
		for(IPTable t:cnfg_prs.searchDevices()){
			// The payload text joins zone_type and zone_id with a comma, so zone type 2 with id 7
			// sends "2,7".
			if(t.model_simple==CommObj.ModelSimple.Management)
				new DaemonTask(DaemonTask.DataMode.UDP,main_handler,0,t.ip,4098,
						new DeviceMsg(t.id,t.subid,local.id,local.subid,DeviceMsg.MsgType.Alarm,
								DeviceMsg.MsgCmd.Text,zone_type+","+zone_id).pack);
		}
	}
	
	class MsgHandler extends Handler {
 		public MsgHandler(Looper loope) {
			super(loope);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			int cmd_value = msg.what;
			if (cmd_value < 0 && cmd_value >= LocalMsg.MAX_VALUE.ordinal())
				return;
			LocalMsg cmd = LocalMsg.values()[cmd_value];
			switch (cmd) {
			case SYS_LOG: {
				if (local.connected == false) {

				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Applies the same test as one pass of the polling loop, but only reports the result and never
	 * updates local or fires triggers.
	 */
	synchronized boolean ethernet_status() {
		boolean status = false;
		NetworkInfo net = cm.getActiveNetworkInfo();
		if (net == null) {
			Log.i("ethernet_status", "NetworkInfo is null");
		} else if (net.getType() == ConnectivityManager.TYPE_ETHERNET
				&& net.isConnectedOrConnecting()&& getLocalIpAddress()!=null) {
			status=true;
		}
		Log.i("ethernet_status", "status:" + status);
		return status;
	}
	 /**
	  * Triggers keep registration order and duplicates are not filtered, so a runnable added twice
	  * runs twice.
	  */
	 public synchronized void regTriggerNetConnect(EntryRunnable evt){
		triggerNetConnect.add(evt);
	 }
	 /**
	  * data is the address string from the polling thread, and each trigger receives the same
	  * object.
	  */
	 public synchronized void execTriggerNetConnect(Object data){
		 for(EntryRunnable evt:triggerNetConnect){
			 evt.exec( data );
		 }
		 
	 }
	
	 /**
	  * Returns LocalIP when it is set. Otherwise the first non-loopback IPv4 address of any
	  * interface in enumeration order, not necessarily the ethernet one. It returns null when none
	  * exists or the enumeration throws.
	  */
	 public String getLocalIpAddress() {
		if(LocalIP!=null)
			return LocalIP;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				List<InterfaceAddress> addrList=intf.getInterfaceAddresses();
				for (Iterator<InterfaceAddress> iterator = addrList.iterator(); iterator.hasNext();) {
					InterfaceAddress interfaceAddress = iterator.next();
					
					InetAddress inetAddress = interfaceAddress.getAddress();
					// The address text decides IPv4, so IPv6 addresses, link-local ones included,
					// are skipped.
					if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (Exception ex) {
			Log.e("IP Address", ex.toString());
		}
		return null;
	}
	 
	
	 /**
	  * Example: netPrefix 24 starts from 0x80000000, and 23 arithmetic shifts spread the sign bit
	  * down to 0xFFFFFF00, giving 255.255.255.0. A netPrefix of 1 skips the loop and gives
	  * 128.0.0.0. Returns null if building the address throws.
	  */
	 public static InetAddress getIPv4LocalNetMask(final InetAddress ip, int netPrefix) {
	        InetAddress netmask = null;
	        final int shift = (1 << 31);
	        int x = shift;
	        int y = shift;

	        // arithmetic shift fills the top netPrefix bits of the mask
	        for (int i = netPrefix-1; i > 0; i--) {
	            x = x >> 1;
	            y = y | x;
	        }

	        try {
	            // Each byte is masked with 0xff because y is negative and shifting it right
	            // carries the sign bits down.
	            final String maskString = new StringBuilder()
	                    .append(Integer.toString((y >> 24) & 0xff)).append(".")
	                    .append(Integer.toString((y >> 16) & 0xff)).append(".")
	                    .append(Integer.toString((y >> 8) & 0xff)).append(".")
	                    .append(Integer.toString(y & 0xff)).toString();
	            
	            Log.d(LOG_TAG,maskString);
	            // A numeric literal is parsed directly, with no DNS lookup.
	            netmask = InetAddress.getByName(maskString);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }

	        return netmask;
	    }
	 private class SysLog{
			SysLog(LogLevel level,String tag,String log){
				init(level.num,tag,log);
				
				data=buffer.toString().getBytes();
				Log.i(tag,buffer.toString());
			}
			SysLog(LogLevel level,String tag,String log,int v){
				init(level.num,tag,log);
				buffer.append("\n");
				buffer.append(v);
				data=buffer.toString().getBytes();
				Log.i(tag,buffer.toString());
			}
			SysLog(LogLevel level,String tag,String log,String v){
				init(level.num,tag,log);
				buffer.append("\n");
				buffer.append(v);
				data=buffer.toString().getBytes();
				Log.i(tag,buffer.toString());
			}
			SysLog(LogLevel level,String tag,String log,boolean v){
				init(level.num,tag,log);
				buffer.append("\n");
				buffer.append(v);
				data=buffer.toString().getBytes();
				Log.i(tag,buffer.toString());
			}
			SysLog(LogLevel level,String tag,String log,int[] v){
				init(level.num,tag,log);
				buffer.append("\n[");
				for(int d:v){
					buffer.append(d);
					buffer.append(",");
				}
				buffer.append("]");
				data=buffer.toString().getBytes();
				Log.i(tag,buffer.toString());
			}
			void init(int level,String tag,String log){
				Time now=new Time();
				now.setToNow();
				buffer.append(String.format("<%02d>[%02d:%02d:%02d]",level+16*9,now.hour,now.minute,now.second));
				
				buffer.append(" ");
				buffer.append(tag);
				buffer.append(" ]");
				buffer.append(log);
			}
			StringBuilder buffer =new StringBuilder();
			byte data[];
		}
}
