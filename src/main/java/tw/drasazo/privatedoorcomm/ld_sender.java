/*
 * Drives door units over UDP: a sender thread with its own Looper turns queued requests into
 * command packets, while a receiver thread listens on HVPP_PORT, filters packets by an 8-byte
 * group id and reports results to the app's main Handler. Public methods such as ring, open_lock
 * or monitor_ldr only post a Message to shandler; the udptx handler then builds a privatedr_dp and
 * sends it, either broadcast or to TARGETIP. The volatile workmode links the threads. Pairing
 * moves from WAITLEARN to LEARNMODE after a FIND_MATE, and monitoring uses CALLOUTMODE; each state
 * is cleared by an OK reply or by a 1000 ms deadline that is checked on receive timeouts.
 */
package tw.drasazo.privatedoorcomm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns both worker threads and the state they share. Every request method drops its message while
 * shandler is null, so requests made before udptx has run are lost.
 */
public class ld_sender extends Thread {
	/**
	 * Destination for commands not tied to one unit's address. It is public and mutable, so
	 * changing it redirects every later broadcast send.
	 */
	public static String broadcastIP = "255.255.255.255";
	public static final String LDRTAG = "ld_sender";
	
    /**
     * Command numbers written to and read from privatedr_dp.ctrlcmd. FILL_LIGHT_OFF, TALKON_D and
     * CUTOFF_D also serve as shandler codes, where they meet only the other queue codes, none of
     * which repeats their values.
     */
    public static final int GET_STSTUS = 1;
    public static final int SET_IP_GROUP = 2;
    public static final int ARMST_ON = 3;
    public static final int ARMST_OFF = 4;
    public static final int FILL_LIGHT_ON = 5;
    public static final int FILL_LIGHT_OFF = 6;
    public static final int STUDY_START = 7;
    public static final int OPEN_LOCK = 8;
    public static final int AUTH_ERROR = 9;
    public static final int TALKON_D = 10;
    public static final int CUTOFF_D = 11;
    public static final int REBOOT_D = 12;
    public static final int RING = 16;
    public static final int CALLOUT = 30;
    public static final int CUTOFF_NOTALK = 31;
    public static final int GETCARD = 32;
    public static final int FIND_MATE = 33;

    public static final int BEEP_1 = 13;
    public static final int BEEP_3 = 14;
	public static final int BEEP_LONG = 15;  
    public static final int D_BOOT_OK = 40;
    
    public static final int D_ALIVE = 41;
    public static final int D_ERROR_TO_REBOOT = 42;
    public static final int CtrlCommand_Max = 50;
    public static final int IO_ALARM_1 = 51;
    public static final int IO_ALARM_2 = 52;
    public static final int IO_ALARM_3 = 53;
	/**
	 * IO_ALARM_CASEOPEN is matched only by the receiver's wire switch, while OPENLOCK, with the
	 * same value, travels only through shandler, so the two are never compared in one switch.
	 */
	public static final int IO_ALARM_CASEOPEN = 50;

    public static final int T_SETMAC = 60;
    public static final int T_LIGHT_ON = 61;
    public static final int T_LIGHT_OFF = 62;

    public static final int Reply_OK = 70;
    public static final int Reply_OK_Reboot = 71;
    public static final int Reply_Failed = 72;
    public static final int Reply_Study_Read = 73;
    public static final int Reply_Study_Ignore = 74;

    // message types handled by the sender thread
    public static final int LEARNCODE = 16;
    /**
     * Queue codes for shandler: LEARNCODE is posted by the receiver thread and the rest by the
     * public request methods. udptx maps each code to one send method; for example, BEEP3 becomes
     * a packet with ctrlcmd BEEP_3 (14).
     */
    public static final int MONI_LDR = 32;
    public static final int ARMLED_ON = 48;
    public static final int ARMLED_OFF = 49;
    public static final int OPENLOCK = 50;
    public static final int BEEPLONG = 51;
    public static final int BEEP1 = 52;
    public static final int BEEP3 = 53;
    public static final int RINGBACK = 54;
    
    /**
     * Commands always go out to IVPP_PORT, while udprx binds HVPP_PORT, so units must address
     * their replies to the second port.
     */
    public static final int IVPP_PORT = 24689;
    public static final int HVPP_PORT = 24690;
    public static final int CtrlCommand_Unknown = 0;
    
    /**
     * Values of workmode, where 0 means idle. WAITLEARN waits for a FIND_MATE, LEARNMODE waits for
     * an OK after SET_IP_GROUP, and CALLOUTMODE waits for an OK after GET_STSTUS.
     */
    public static final byte WAITLEARN = (byte) 0x10;
    public static final byte LEARNMODE = (byte) 0x01;
    public static final byte CALLOUTMODE = (byte) 0x02;
    public static final byte CALLINMODE = (byte) 0x03;
    
    /**
     * Written by callers, by the sender thread and by the receiver thread. Because it is volatile,
     * each write is visible to the receiver loop, which reads it for every packet and on every 500
     * ms timeout.
     */
    private volatile byte workmode;
    /**
     * Stamped into every outgoing packet and compared byte for byte with every incoming packet
     * except FIND_MATE.
     */
    private byte[] groupid = new byte[8];

    /**
     * Selects the branch taken in sendldr_setipgroup_cmd; 0 means the settings the unit reported
     * in its FIND_MATE are echoed back.
     */
    private int learn_type = 0;    //1=FIX IP, 2=DHCP
    private int learn_subid;    
    /**
     * Stored by monitor_ldr so that a monitoring timeout can report which unit failed.
     */
    private int moni_subid;
	private byte[] learn_ip = new byte[4];
	private byte[] learn_mask = new byte[4];
	private byte[] learn_gw = new byte[4];
	
    /**
     * Set by udptx.run; exit quits this looper, which ends the sender thread.
     */
    private Looper sLooper;
    private Handler shandler;
    /**
     * Absolute deadline in System.currentTimeMillis units. It is set to now + 1000 when LEARNMODE
     * or CALLOUTMODE starts and is checked only when a receive times out.
     */
    private long timeout;
    public Handler mhandler = null;
    
    private udptx sendthread;
    private udprx recvicethread;

    /**
     * Address of the unit in the current session, stored without a leading slash. It is set from
     * FIND_MATE, from a monitoring OK and by set_linkip, and is used by the light-off, talk-on,
     * hang-up and ringback sends.
     */
    private String TARGETIP;
    private String CALLINIP;
    /**
     * Incremented for every packet built, including the Reply_OK sent from the receiver thread.
     */
    public int serNo;
   
    /**
     * Loop flag for udprx; after exit clears it, the loop stops within one 500 ms receive timeout.
     */
    AtomicBoolean rxRunning = new AtomicBoolean(false);

    /**
     * Only the first six bytes are filled, by getLocalIpAddress, and only those six are copied
     * into outgoing packets.
     */
    public byte[] mymac = new byte[8];
    
    /**
     * group must hold at least 8 bytes. shandler is created later on the sender thread, so it may
     * still be null right after this returns.
     */
    public ld_sender(byte[] group, Handler mainhandler){
    	getLocalIpAddress(mymac);
    	sendthread=new udptx();
		sendthread.start();
		
		recvicethread=new udprx();
		rxRunning.set(true);
		recvicethread.start();
		
		System.arraycopy(group, 0, groupid, 0, 8);
		mhandler = mainhandler;		
		workmode = 0;	
		serNo = 0;
    }

    public Handler getHandler() {
        return shandler;
    }

    public void setHandler(Handler handler) {
        shandler = handler;
    }   
    
    /**
     * Quitting the looper ends udptx.run, and clearing rxRunning lets udprx leave its loop and
     * close its socket. Since sLooper is nulled, a second call only clears the flag again.
     */
    public void exit() {
    	if (sLooper != null){
    		sLooper.quit();
    		sLooper = null;
    	}
    	rxRunning.set(false);
    }    
    public void setgroupid(byte []group)
    {
    	System.arraycopy(group, 0, groupid, 0, 8);
    }
 
    /**
     * Arms pairing with learn_type 0, so SET_IP_GROUP will carry whatever IP, mask, gateway and
     * DHCP flag the unit reports in its FIND_MATE.
     */
    public void learn_ldr(int subId) {
    	workmode = WAITLEARN;
    	learn_subid = subId;
    	learn_type = 0;
    }
    /**
     * Any nonzero dhcptype selects DHCP and ignores the arrays. With 0, the first four bytes of
     * each array are copied, so each array must then be non-null and at least four bytes long.
     */
    public void learn_ldr(int subId, int dhcptype, byte[]setip, byte[]setmask, byte[] setgw) {
    	workmode = WAITLEARN;
    	learn_subid = subId;
    	if (dhcptype != 0) {
    		learn_type = 2;    		
    	} else {
    		learn_type = 1;    		
    		System.arraycopy(setip, 0, learn_ip, 0, 4);
    		System.arraycopy(setmask, 0, learn_mask, 0, 4);
    		System.arraycopy(setgw, 0, learn_gw, 0, 4);
    	}
    }
    /**
     * Only undoes WAITLEARN. Once a FIND_MATE has moved the state to LEARNMODE, only a reply or
     * the 1000 ms deadline clears it.
     */
    public void cancel_learn_ldr() {
    	if (workmode == WAITLEARN) {
    		workmode = 0;
    	}
    }

    /**
     * moni_subid is stored even when shandler is null. The sender thread sets CALLOUTMODE and
     * broadcasts GET_STSTUS, and the receiver answers the app with LDR_MONI_OK or, after the
     * deadline, LDR_MONI_FAIL.
     */
    public void monitor_ldr(int subid) {
    	moni_subid = subid;
    	if(shandler != null)
		{   			
			Message hmsg = new Message();
			Bundle hdata=new Bundle();
			hmsg.what = MONI_LDR;
			hdata.putInt("SUBID", subid);
			hmsg.setData(hdata);
    		shandler.sendMessage(hmsg);
		}			
    }
    
    /**
     * Sent to TARGETIP by the sender thread, so it reaches only the unit of the current session.
     */
    public void lightoff(int subid) {
    	if(shandler != null)
		{   			
			Message hmsg = new Message();
			Bundle hdata=new Bundle();

			//msg type
			hmsg.what = FILL_LIGHT_OFF;
			
			hdata.putInt("SUBID", subid);
			hmsg.setData(hdata);

			shandler.sendMessage(hmsg);
		}			    	        
    }
    /**
     * Posts the same CUTOFF_D code as talk_off. After sending, the sender thread also clears
     * TARGETIP, which ends the session.
     */
    public void onhook(int subid) {
    	if(shandler != null)
		{   			
			Message hmsg = new Message();
			Bundle hdata=new Bundle();
			hmsg.what = CUTOFF_D;
			hdata.putInt("SUBID", subid);
			hmsg.setData(hdata);
    		shandler.sendMessage(hmsg);
		}			
    }
    
    public void ring(int subid) {
    	if(shandler != null)
		{   			
			Message hmsg = new Message();
			Bundle hdata=new Bundle();
			hmsg.what = RINGBACK;
			hdata.putInt("SUBID", subid);
			hmsg.setData(hdata);
    		shandler.sendMessage(hmsg);
		}		    	        
    }
    
    /**
     * The command is broadcast, so subid and the group id decide which unit reacts.
     */
    public void armled(int subid, boolean stat){
		if(shandler != null)
		{   			
			Message hmsg = new Message();
			Bundle hdata=new Bundle();
			if (stat) {
				hmsg.what = ARMLED_ON;
			}
			else {
				hmsg.what = ARMLED_OFF;
			}
			hdata.putInt("SUBID", subid);
			hmsg.setData(hdata);
    		shandler.sendMessage(hmsg);
		}		
    }
    /**
     * time is copied unchanged into the packet's locktime field. The command is broadcast rather
     * than sent to TARGETIP.
     */
    public void open_lock(int subid, int time){
    	if(shandler != null)
		{   			
			Message hmsg = new Message();
			Bundle hdata=new Bundle();
			hmsg.what = OPENLOCK;
			hdata.putInt("SUBID", subid);
			hdata.putInt("TIME", time);
			hmsg.setData(hdata);
    		shandler.sendMessage(hmsg);
		}
    }
    public void talk_on(int subid) {    	
		if(shandler != null)
		{   			
			Message hmsg = new Message();
			Bundle hdata=new Bundle();

			//msg type
			hmsg.what = TALKON_D;
			
			hdata.putInt("SUBID", subid);
			hmsg.setData(hdata);
    		shandler.sendMessage(hmsg);
		}		
    }
    public void talk_off(int subid) { 
    	if(shandler != null)
		{   			
			Message hmsg = new Message();
			Bundle hdata=new Bundle();

			//msg type
			hmsg.what = CUTOFF_D;
			
			hdata.putInt("SUBID", subid);
			hmsg.setData(hdata);
    		shandler.sendMessage(hmsg);
		}			    	        
    }
    
    /**
     * default shares case 1, so any type other than 0 or 3 gives a single beep. For example, type
     * 2 posts BEEP1, and the packet carries BEEP_1 (13).
     */
    public void beep(int subid, int type) {
		if(shandler != null)
		{
			Message hmsg = new Message();		
			Bundle hdata=new Bundle();
			
			switch (type){
				default:
				case 1:
					hmsg.what = BEEP1;
					break;
				case 3:
					hmsg.what = BEEP3;
					break;
				case 0:
					hmsg.what = BEEPLONG;
					break;
			}
			hdata.putInt("SUBID", subid);
			hmsg.setData(hdata);

    		shandler.sendMessage(hmsg);
		}
    }
    
    /**
     * Passing null ends the session; compare_ip then returns false for every address.
     */
    public void set_linkip(String ip) {
    	TARGETIP = ip;
    }
    
    /**
     * ip must be in bare dotted form, because TARGETIP is stored without the leading slash that
     * InetAddress.toString adds.
     */
    public boolean compare_ip(String ip) {
    	if (TARGETIP != null) {
    		return TARGETIP.equals(ip);
    	}
    	return false;
    	
    }
    /**
     * Receiver loop that turns incoming packets into state changes and messages to mhandler. It
     * runs until rxRunning is cleared or an unexpected exception ends it.
     */
    public  class  udprx  extends  Thread {
     
	@Override
	public   void  run () {
		DatagramSocket socket;		
		privatedr_dp rxdata = new privatedr_dp();
		try  {
			// The 500 ms timeout makes receive return regularly, so rxRunning and the workmode
			// deadline are rechecked even when no traffic arrives.
			socket = new DatagramSocket(HVPP_PORT);
			socket.setSoTimeout(500);
			// One buffer and packet are reused for every receive; getData returns the whole
			// 1024-byte array, whatever length was received.
			byte data[]=new byte[1024];
			DatagramPacket rxpacket=new DatagramPacket(data, data.length);	
			while((rxRunning.get())){		
				try {
					socket.receive(rxpacket); //阻塞接收
					rxdata.readdata(rxpacket.getData());
					String str = "LDR Cmd = " + rxdata.ctrlcmd + " workmode=0x"+ Integer.toHexString(workmode)
							+ " groupid="+ new String(rxdata.groupid) + " (" + rxpacket.getAddress().toString()+ ":"+ rxpacket.getPort()+")";
		        	Log.i(LDRTAG,str);		        	
		        	// Handled before the group check, because an unpaired unit does not yet carry
		        	// this group id. It is ignored unless pairing is armed, and the loop continues
		        	// either way.
		        	if (rxdata.ctrlcmd == FIND_MATE) { 	
		        		if (workmode == WAITLEARN) {
		    				TARGETIP = rxpacket.getAddress().toString().substring(1);
		    				if(shandler != null)
		    				{		    				   
		    					Message hmsg = new Message();
		    					Bundle hdata=new Bundle();
		    					// Hands the unit's reported settings to the sender thread, which
		    					// echoes them when learn_type is 0 and starts the LEARNMODE
		    					// deadline.
		    					hmsg.what = LEARNCODE;
		    					hdata.putString("IP",rxpacket.getAddress().toString().substring(1));
		    					hdata.putInt("DHCP",rxdata.dhcpEnable);
		    					hdata.putByteArray("SETIP", rxdata.ip);
		    					hdata.putByteArray("SETMASK", rxdata.netmask);
		    					hdata.putByteArray("SETGW", rxdata.gateway);
		    					hmsg.setData(hdata);
		    		    		shandler.sendMessage(hmsg);
		    				}					
		        		}
		        		continue;
		        	}           	
		        	
		        	// Every other command is ignored unless all eight bytes of its group id match.
		        	if (Arrays.equals(rxdata.groupid, groupid)){
			           	switch(rxdata.ctrlcmd) {
			        		// Acted on only in LEARNMODE; it returns to idle and notifies the app
			        		// with GETCARD, exactly as a plain OK does.
			        		case Reply_OK_Reboot:
			        			if (workmode == LEARNMODE) {
			        			  Log.i(LDRTAG,"與住戶門口機對碼OK,門口機Reboot");
			        			  workmode = 0;
			        			  if(mhandler != null)
			        			  {		    				   
			        				  Message hmsg = new Message();
			        				  hmsg.what = GETCARD;
			        				  mhandler.sendMessage(hmsg);         
			        			  }
			        			}
			        			break;  	
			        		// An OK means different things by workmode: pairing is done in
			        		// LEARNMODE, the unit is reachable in CALLOUTMODE, and otherwise
			        		// nothing changes.
			        		case Reply_OK:
			        			switch(workmode) {
				        			case LEARNMODE:
			        			        Log.i(LDRTAG,"與住戶門口機對碼OK");
			        			        workmode = 0;
			        			        if(mhandler != null)
			        			        {		    				   
			        				        Message hmsg = new Message();
			        				        hmsg.what = GETCARD;
			        				        mhandler.sendMessage(hmsg);         
			        			        }
			        			        break;
			        			        
			        		    	case CALLOUTMODE:
			        		    		workmode = 0;
			        		    		Log.i(LDRTAG,"監視住戶門口機 OK");

			        		    		if(mhandler != null)
			        		    		{		    				   
			        		    			Message hmsg = new Message();
			        		    			Bundle hdata=new Bundle();
			        		    			hmsg.what = pvp_ret_value.LDR_MONI_OK;
			        		    			hdata.putString("IP",rxpacket.getAddress().toString().substring(1));
			        		    			// Recording the replying unit's address here makes
			        		    			// later TARGETIP sends, such as talk-on or hang-up, go
			        		    			// to the monitored unit.
			        		    			TARGETIP = rxpacket.getAddress().toString().substring(1);
			        		    			hmsg.setData(hdata);
			        		    			mhandler.sendMessage(hmsg);
			        		    		}
			        		    		break;		        		    	
			        		    	default:
			        		    		break;
			        			}
			        				        		    											   			   
	                            break;
			        		case GETCARD:
		        		        if(mhandler != null)
		        		        {		    				   
		        		        	// Each of the four card bytes is logged as two hex digits; for
		        		        	// example, bytes 0x12, 0xAB, 0x00, 0x5F log as 12AB005F. The
		        		        	// raw array is what the app receives.
		        		        	String cardid = "住戶門口機"+ rxdata.subid + "  cardid =" 
		        			  		+ String.format("%02X", rxdata.cardid[0])
		        			  		+ String.format("%02X",rxdata.cardid[1])
		        			  		+ String.format("%02X", rxdata.cardid[2])
		        			  		+ String.format("%02X", rxdata.cardid[3]); 
		        			  		Log.i(LDRTAG,cardid);
	        			  		
		        			  		Message hmsg = new Message();
		        			  		Bundle hdata=new Bundle();
		        			  		hmsg.what = pvp_ret_value.LDR_CARD_NUMBER;
		        			  		hdata.putString("SUBID", Integer.toString(rxdata.subid));
		        			  		hdata.putByteArray("CARDID", rxdata.cardid);
		        			  		hmsg.setData(hdata);
	        			  		    mhandler.sendMessage(hmsg);
		        		        }		        	    		        	        			  	
	        			  	break;
			        		case CALLOUT:
	        		    		Log.i(LDRTAG,"住戶門口機呼叫室內機");
	        		    		// The incoming call is acknowledged straight from this thread with
	        		    		// Reply_OK to the caller's address and subid, then reported to the
	        		    		// app as LDR_CALLIN.
	        		    		CALLINIP = rxpacket.getAddress().toString().substring(1);
	        		    		sendldr_ReplyOK_cmd(rxpacket.getAddress().toString().substring(1), rxdata.subid);
	        		    		if(mhandler!=null)
	        		    		{
	        		    			Message hmsg = new Message();
	        		    			Bundle hdata=new Bundle();
	        		    			hmsg.what = pvp_ret_value.LDR_CALLIN;
	        		    			hdata.putString("IP",rxpacket.getAddress().toString().substring(1));
	        		    			hdata.putString("SUBID",Integer.toString(rxdata.subid));
	        		    			hmsg.setData(hdata);
	        		    			
	            		    		mhandler.sendMessage(hmsg);
	        		    		}
	        		    		break;
			        		case CUTOFF_NOTALK:
							{
								Log.i(LDRTAG,"其他室內機應答");
			    		        if(mhandler != null)
			    		        {		    				   
				    				Message hmsg = new Message();
				    				Bundle hdata=new Bundle();
				    				// Reported with the sending unit's subid as a string and no
				    				// address.
				    				hmsg.what = pvp_ret_value.LDR_HOME_ANSWER;
				    				hdata.putString("SUBID", Integer.toString(rxdata.subid));
				    				hmsg.setData(hdata);
	                                mhandler.sendMessage(hmsg);
			    		        }
							}
							break;
	        		    	case IO_ALARM_CASEOPEN:
	        		    		if(mhandler != null)
	        	        		{    		    				   
	        	        			Log.i(LDRTAG, "subid=" + Integer.toString(rxdata.subid) +"住戶門口機防拆警報");
	        	        			Message hmsg = new Message();
	        	        			Bundle hdata=new Bundle();
	        	        			// The subid is sent as a string, as in the other reports;
	        	        			// nothing is sent back to the unit.
	        	        			hmsg.what = pvp_ret_value.LDR_TAMP_ALARM;
	        	        			hdata.putString("SUBID", Integer.toString(rxdata.subid));
	        	        			hmsg.setData(hdata);
	        	        			mhandler.sendMessage(hmsg);
	        	        		}
	        		    		break;
			        		default:
			        			break;
			        	}
		        	}		
				} catch(InterruptedIOException e) {  
					if (workmode != 0) {  //timeout
						if (System.currentTimeMillis() > timeout) {  //check timeout
							switch(workmode) {
							// A pairing timeout is only logged; the app receives no message.
							case LEARNMODE:
								workmode = 0;
								Log.i(LDRTAG, "與住戶門口機對碼Timeout");
								break;  		    	    
							case CALLOUTMODE:
								workmode = 0;
								Log.i(LDRTAG, "監視住戶門口機 Timeout");	
								if (mhandler != null)
								{     				   
									Message hmsg = new Message();
									Bundle hdata=new Bundle();
									hmsg.what = pvp_ret_value.LDR_MONI_FAIL;
									hdata.putString("SUBID", Integer.toString(moni_subid));
									hmsg.setData(hdata);
									mhandler.sendMessage(hmsg);
								}
								break;
						default:
								break;
							}
						}
					}
				} 		
			}
			
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}

/**
 * Looper.prepare must run before the Handler is built, so that the Handler binds to this thread's
 * queue.
 */
public class  udptx  extends  Thread {
	@Override
	public   void  run () {
		Looper.prepare();
		sLooper = Looper.myLooper();	
		
		// All requests are handled on this one thread in posting order, so sends from shandler
		// never overlap each other.
		shandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				
				switch (msg.what){
					default:
						break;
					case FILL_LIGHT_OFF:
						// If TARGETIP is null, InetAddress.getByName(null) returns the loopback
						// address.
						sendldr_lightoff_cmd(TARGETIP, data.getInt("SUBID"));
						break;
					case TALKON_D:
						sendldr_talkon_cmd(TARGETIP,data.getInt("SUBID"));
						break;
					case CUTOFF_D:
						sendldr_onhook_cmd(TARGETIP,data.getInt("SUBID"));
						// Cleared after sending, so the hang-up still reaches the current unit.
						set_linkip(null);
						break;
					case LEARNCODE:
						 // workmode is set before the send, so that an immediate reply is matched
						 // in LEARNMODE; the 1000 ms window starts here.
						 timeout = System.currentTimeMillis() + 1000;
						workmode = LEARNMODE;
						sendldr_setipgroup_cmd(data);
						break;
					case MONI_LDR:
						timeout = System.currentTimeMillis() + 1000;						
						workmode = CALLOUTMODE;
						sendldr_getstatus_cmd(data.getInt("SUBID"));	
						break;
					case ARMLED_ON:
						sendldr_setarmled_cmd(data.getInt("SUBID"), true);
						break;
					case ARMLED_OFF:
						sendldr_setarmled_cmd(data.getInt("SUBID"), false);
						break;
					case OPENLOCK:
						sendldr_openlock_cmd(data.getInt("SUBID"), data.getInt("TIME"));
						break;
					case BEEPLONG:
						sendldr_beep_cmd(data.getInt("SUBID"), BEEP_LONG);
						break;
					case BEEP1:
						sendldr_beep_cmd(data.getInt("SUBID"), BEEP_1);
						break;
					case BEEP3:
						sendldr_beep_cmd(data.getInt("SUBID"), BEEP_3);
						break;
					case RINGBACK:
						sendldr_ring_cmd(TARGETIP, data.getInt("SUBID"));
						break;
			    }			 
		    }
		};
		
		Looper.loop();  // Start the queue.
	}		 
}
  
	/**
	 * Broadcast, so the unit is chosen by group id and subid. The OK it expects arrives in
	 * CALLOUTMODE.
	 */
	public void sendldr_getstatus_cmd(int subid) {
		
		privatedr_dp  txdata = new privatedr_dp(); 	
		txdata.ctrlcmd = GET_STSTUS;
		txdata.SerialNum = serNo++;      
		txdata.devtype = 0x00;
		System.arraycopy(mymac,0,txdata.mac,0,6);
		System.arraycopy(groupid,0,txdata.groupid,0,8);
		txdata.subid = subid;
		txdata.dhcpEnable = 1;			
	    try {
            InetAddress serverAddr = InetAddress.getByName(broadcastIP);
            DatagramSocket txsocket = new DatagramSocket();
            byte[] buf = txdata.writedata();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, serverAddr, IVPP_PORT);
            txsocket.send(packet);
            txsocket.close();
            Log.i(LDRTAG,"發送取得住戶門口機資訊命令封包");
        } catch (Exception e) {
            e.printStackTrace();
        }
	    
	}
	
	/**
	 * Sent as unicast to the address recorded from FIND_MATE, carrying the learn_subid chosen in
	 * learn_ldr. In case 2, the ip, netmask and gateway fields keep whatever privatedr_dp holds by
	 * default.
	 */
	public void  sendldr_setipgroup_cmd(Bundle data) {
		privatedr_dp  txdata = new privatedr_dp();
		String ip = data.getString("IP");
		txdata.ctrlcmd = SET_IP_GROUP;
		txdata.SerialNum = serNo++;      
		txdata.devtype = 0x00;
		System.arraycopy(mymac,0,txdata.mac,0,6);
		System.arraycopy(groupid,0,txdata.groupid,0,8);
		txdata.subid = learn_subid;
			
		switch(learn_type) {
			case 0: //使用門口機回報的設定
				txdata.dhcpEnable = data.getInt("DHCP");
				System.arraycopy(data.getByteArray("SETIP"),0,txdata.ip,0,4);
				System.arraycopy(data.getByteArray("SETMASK"),0,txdata.netmask,0,4);
				System.arraycopy(data.getByteArray("SETGW"),0,txdata.gateway,0,4);
				break;
			case 1: //固定IP模式
				txdata.dhcpEnable = 0;
				System.arraycopy(learn_ip,0,txdata.ip,0,4);
				System.arraycopy(learn_mask,0,txdata.netmask,0,4);
				System.arraycopy(learn_gw,0,txdata.gateway,0,4);
				break;
			case 2: //DHCP模式
				txdata.dhcpEnable = 1;
				break;
		}
	    try {
            InetAddress serverAddr = InetAddress.getByName(ip);
            DatagramSocket txsocket = new DatagramSocket();
            byte[] buf = txdata.writedata();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, serverAddr, IVPP_PORT);
            txsocket.send(packet);
            txsocket.close();
            Log.i(LDRTAG,"發送設定住戶門口機ID/SubID命令封包 [" + ip + "] (DHCP=" + txdata.dhcpEnable + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
	}	
	
	/**
	 * Each send builds the shared header, opens a fresh socket, sends one packet and closes it.
	 * Any exception is printed and the command is lost, with no retry.
	 */
	public void  sendldr_lightoff_cmd(String ip, int subid) {
		
		privatedr_dp  txdata = new privatedr_dp();
		txdata.ctrlcmd = FILL_LIGHT_OFF;
		txdata.SerialNum = serNo++;      
		txdata.devtype = 0x00;
		System.arraycopy(mymac,0,txdata.mac,0,6);
		System.arraycopy(groupid,0,txdata.groupid,0,8);
		txdata.subid = subid;
		txdata.dhcpEnable = 1;			
	    try {
            InetAddress serverAddr = InetAddress.getByName(ip);
            DatagramSocket txsocket = new DatagramSocket();
            byte[] buf = txdata.writedata();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, serverAddr, IVPP_PORT);
            txsocket.send(packet);
            txsocket.close();
            Log.i(LDRTAG,"發送住戶門口機不補光命令封包");
        } catch (Exception e) {
            e.printStackTrace();
        }
	}	
	
	/**
	 * Sent to the given address; the handler passes TARGETIP before clearing it.
	 */
	public void  sendldr_onhook_cmd(String ip, int subid) {
		
		privatedr_dp  txdata = new privatedr_dp();
		txdata.ctrlcmd = CUTOFF_D;
		txdata.SerialNum = serNo++;      
		txdata.devtype = 0x00;
		System.arraycopy(mymac,0,txdata.mac,0,6);
		System.arraycopy(groupid,0,txdata.groupid,0,8);
		txdata.subid = subid;
		txdata.dhcpEnable = 1;			
	    try {
            InetAddress serverAddr = InetAddress.getByName(ip);
            DatagramSocket txsocket = new DatagramSocket();
            byte[] buf = txdata.writedata();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, serverAddr, IVPP_PORT);
            txsocket.send(packet);
            txsocket.close();
            Log.i(LDRTAG,"發送室內機掛斷命令封包 [" + ip + "]");
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Sent with ctrlcmd RING to the current session's unit.
	 */
	public void  sendldr_ring_cmd(String ip, int subid) {
		
		privatedr_dp  txdata = new privatedr_dp();
		txdata.ctrlcmd = RING;
		txdata.SerialNum = serNo++;      
		txdata.devtype = 0x00;
		System.arraycopy(mymac,0,txdata.mac,0,6);
		System.arraycopy(groupid,0,txdata.groupid,0,8);
		txdata.subid = subid;
		txdata.dhcpEnable = 1;			
	    try {
            InetAddress serverAddr = InetAddress.getByName(ip);
            DatagramSocket txsocket = new DatagramSocket();
            byte[] buf = txdata.writedata();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, serverAddr, IVPP_PORT);
            txsocket.send(packet);
            txsocket.close();
            Log.i(LDRTAG,"發送室內機回鈴聲封包 [" + ip + "]");
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * ARMST_ON or ARMST_OFF is chosen from stat, and the packet is broadcast.
	 */
	public void  sendldr_setarmled_cmd(int subid, boolean stat) {
		
		privatedr_dp  txdata = new privatedr_dp();
		if (stat) {
			txdata.ctrlcmd = ARMST_ON;
		} else {
			txdata.ctrlcmd = ARMST_OFF;
		}
		txdata.SerialNum = serNo++;      
		txdata.devtype = 0x00;
		System.arraycopy(mymac,0,txdata.mac,0,6);
		System.arraycopy(groupid,0,txdata.groupid,0,8);
		txdata.subid = subid;
		txdata.dhcpEnable = 1;			
	    try {
            InetAddress serverAddr = InetAddress.getByName(broadcastIP);
            DatagramSocket txsocket = new DatagramSocket();
            byte[] buf = txdata.writedata();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, serverAddr, IVPP_PORT);
            txsocket.send(packet);
            txsocket.close();
            if (stat) {
                Log.i(LDRTAG,"發送 Arm LED ON 命令封包");
            }
            else {
                Log.i(LDRTAG,"發送  Arm LED OFF 命令封包");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * The packet is broadcast with the caller's time in locktime.
	 */
	public void  sendldr_openlock_cmd(int subid, int time) {
		
		privatedr_dp  txdata = new privatedr_dp();
		txdata.ctrlcmd = OPEN_LOCK;
		txdata.SerialNum = serNo++;      
		txdata.devtype = 0x00;
		System.arraycopy(mymac,0,txdata.mac,0,6);
		System.arraycopy(groupid,0,txdata.groupid,0,8);
		txdata.subid = subid;
		txdata.dhcpEnable = 1;		
		txdata.locktime = time;
	    try {
            InetAddress serverAddr = InetAddress.getByName(broadcastIP);
            DatagramSocket txsocket = new DatagramSocket();
            byte[] buf = txdata.writedata();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, serverAddr, IVPP_PORT);
            txsocket.send(packet);
            txsocket.close();
            Log.i(LDRTAG,"發送  開鎖 命令封包");
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Sent to the given address, normally TARGETIP.
	 */
	public void  sendldr_talkon_cmd(String ip, int subid) {
		
		privatedr_dp  txdata = new privatedr_dp();
		txdata.ctrlcmd = TALKON_D;
		txdata.SerialNum = serNo++;      
		txdata.devtype = 0x00;
		System.arraycopy(mymac,0,txdata.mac,0,6);
		System.arraycopy(groupid,0,txdata.groupid,0,8);
		txdata.subid = subid;
		txdata.dhcpEnable = 1;			
	    try {
            InetAddress serverAddr = InetAddress.getByName(ip);
            DatagramSocket txsocket = new DatagramSocket();
            byte[] buf = txdata.writedata();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, serverAddr, IVPP_PORT);
            txsocket.send(packet);
            txsocket.close();
            Log.i(LDRTAG,"發送通知門口機接收聲音RTP命令封包");
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * type becomes ctrlcmd directly; the handler passes BEEP_1, BEEP_3 or BEEP_LONG.
	 */
	public void  sendldr_beep_cmd(int subid, int type) {
		
		privatedr_dp  txdata = new privatedr_dp();
		txdata.ctrlcmd = type;
		txdata.SerialNum = serNo++;      
		txdata.devtype = 0x00;
		System.arraycopy(mymac,0,txdata.mac,0,6);
		System.arraycopy(groupid,0,txdata.groupid,0,8);
		txdata.subid = subid;
		txdata.dhcpEnable = 1;
	    try {
            InetAddress serverAddr = InetAddress.getByName(broadcastIP);
            DatagramSocket txsocket = new DatagramSocket();
            byte[] buf = txdata.writedata();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, serverAddr, IVPP_PORT);
            txsocket.send(packet);
            txsocket.close();
            Log.i(LDRTAG,"發送 產生 BEEP 命令封包");
        } catch (Exception e) {
            e.printStackTrace();
        }	    
	}
	
	/**
	 * Called from the receiver thread, not through shandler, so it can run while the sender thread
	 * is also sending.
	 */
	public void  sendldr_ReplyOK_cmd(String ip, int ans_subId) {
		
		privatedr_dp  txdata = new privatedr_dp();
		txdata.ctrlcmd = Reply_OK;
		txdata.SerialNum = serNo++;      
		txdata.devtype = 0x00;
		System.arraycopy(mymac,0,txdata.mac,0,6);
		System.arraycopy(groupid,0,txdata.groupid,0,8);
		txdata.subid = ans_subId;
		txdata.dhcpEnable = 1;			
	    try {
            InetAddress serverAddr = InetAddress.getByName(ip);
            DatagramSocket txsocket = new DatagramSocket();
            byte[] buf = txdata.writedata();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, serverAddr, IVPP_PORT);
            txsocket.send(packet);
            txsocket.close();
            Log.i(LDRTAG,"發送ReplyOK命令封包");
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	 /**
	  * Returns sAddr[0], which is null when no interface has a second non-loopback address. mac is
	  * left unchanged when the first recorded address has no hardware address.
	  */
	 public  String getLocalIpAddress(byte[]mac)  {
		 // collects the second non-loopback address of each interface;
		 // the MAC of the first one found, when it has one, is copied into mac
		 String[] sAddr = new String[10];
		 int j = 0;
	     try   {
	    	Enumeration<NetworkInterface> enumInterfaces = NetworkInterface.getNetworkInterfaces(); 
	    	while(enumInterfaces.hasMoreElements())  { 
	    		NetworkInterface   intf  =  enumInterfaces.nextElement();
	    		int  i = 0; 
	    		Enumeration<InetAddress> enumIPAddrs = intf.getInetAddresses();
	    		while(enumIPAddrs.hasMoreElements())  {
	    			InetAddress  inetAddr  =  enumIPAddrs.nextElement();
	    			if (!inetAddr.isLoopbackAddress())  {
	    				if (i == 1)  {
	    					sAddr [j++] = inetAddr.getHostAddress().toString();                
	    					if (j == 1)  {
	    						byte[] hwaddr = NetworkInterface.getByInetAddress(inetAddr).getHardwareAddress();
	    						if (hwaddr != null)
	    							System.arraycopy(hwaddr, 0, mac, 0, 6);
	    					}
	    				}
	    				i++;
	    			}
	    		}
	    	}  	    
	     }  
	     catch (SocketException  e)  {  
	        e.printStackTrace();  
	     }  
	     return   sAddr[0];   
	}    
}
