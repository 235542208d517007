/*
 * Holds one media stream's direction, ports, codec and payload type, along with the
 * comma-separated profile text that carries them. A profile is read either in the short form
 * "state,port", which sets only state and remote_port, or in the five-field form
 * "state,remote,local,codec,ptype" through set. A failed parse clears valid. MediaState keeps
 * direction as send and receive bits, and the modify and mediaChange methods change the state and
 * then rewrite profile in the short form from the local port.
 */
package tw.drasazo.peter.Var;

import android.util.Log;

public class SIPMedia extends CommObj {
	public int codec, ptype;
	public MediaState state = MediaState.Inactive;
	public String profile;	
	public int local_port = 0;
	public int remote_port = 0;
	public boolean valid = true;
	
	public SIPMedia() {
		}
	
	public SIPMedia(MediaState state, int port) {
		mediaChange(state, port);
	}	
	
	/**
	 * Tries the short form first and returns on success. A short form with an unknown state or a
	 * bad port falls through and, having only two fields, is marked invalid.
	 */
	public SIPMedia(String profile) {
		String []s = profile.split(",");
		this.profile = profile;
		if(s.length == 2) {
			for(MediaState state: MediaState.values()) {
				if(s[0].compareTo(state.tag)==0) {
					this.state = state;
					try { 
						remote_port = Integer.parseInt(s[1]);
						return;
					} catch (NumberFormatException ex)	{
						Log.e(SIPMedia.class.getSimpleName(), "constructor err:"+profile);
					}
				}
			}	
		}
		if((s.length != 5) || (set(s) == false)) {
			valid = false;
			Log.e(SIPMedia.class.getSimpleName(), "constructor err:"+profile);
		}
		
	}
	
	static final int FLAG_SEND = 1;
	static final int FLAG_RECV = 2;
	/**
	 * When ANDed, each of these clears one bit: 254 keeps every bit but the send bit, and 253
	 * every bit but the receive bit.
	 */
	static final int FLAG_SEND_DIS = 254;
	static final int FLAG_RECV_DIS = 253;
	
	public enum MediaState { 
		SendRecv("sendrecv", FLAG_SEND | FLAG_RECV), SendOnly("sendonly", FLAG_SEND), 
		RecvOnly("recvonly",FLAG_RECV), Inactive("inactive",0);
		final String tag;
		final int flag;
		
		MediaState(String s, int flag) { tag = s; 
			this.flag = flag;
			}
		public boolean isSend(){ return (flag & FLAG_SEND) != 0;}
		public boolean isRecv(){ return (flag & FLAG_RECV) != 0;}
		
		/**
		 * SendRecv (3) with act false gives 3 & 254 = 2, which is RecvOnly; RecvOnly with act true
		 * gives 2 | 1 = 3, which is SendRecv.
		 */
		public  MediaState modifySend(boolean act){ return get((act == true)? (flag|FLAG_SEND) :(flag&FLAG_SEND_DIS));}
		public MediaState modifyRecv(boolean act){ return get((act == true)? (flag|FLAG_RECV) :(flag&FLAG_RECV_DIS));}
		
		/**
		 * A flag with no matching state maps to Inactive. The four states cover every value from 0
		 * to 3.
		 */
		static MediaState get(int flag) {
			for(MediaState d: values())
				if(d.flag == flag)
					return d;		
			return Inactive;
			}
		}
	
	public void modifyRecv(boolean act){ mediaChange(state.modifyRecv(act)); }
	
	public void modifySend(boolean act){ mediaChange(state.modifySend(act)); }
	
	/**
	 * Accepts only the five-field form. Unlike the constructor, it rejects a two-field profile and
	 * sets valid to false.
	 */
	public boolean mediaChange(String profile) {
		String []s = profile.split(",");
		this.profile = profile;
		if(s.length == 5) {
			valid = set(s);
			}
		else {
			valid = false;
			Log.e(SIPMedia.class.getSimpleName(), "constructor err:"+profile);
			}
		return valid;
		}
	
	/**
	 * Returns false when s[0] names no state or a number fails to parse. Fields parsed before the
	 * failing one keep their new values.
	 */
	boolean set(String []s) {
		for(MediaState state: MediaState.values()) {
			if(s[0].compareTo(state.tag)==0) {
				this.state = state;
				try { 
					remote_port = Integer.parseInt(s[1]);
					local_port = Integer.parseInt(s[2]);
					codec = Integer.parseInt(s[3]);
					ptype = Integer.parseInt(s[4]);
					} catch (NumberFormatException ex)	{
						Log.e(SIPMedia.class.getSimpleName(), "constructor err:"+profile);
						return false;
						}
				return true;
				}	
		} return false;
	}	

	public  void mediaChange(int port) { mediaChange(state, port); }
	
	public void mediaChange(MediaState state, int port) {			
			this.state = state;
			local_port = port; 
			// The profile advertises port 0 for Inactive, while local_port still keeps the given
			// port for a later change.
			port = (state ==  MediaState.Inactive)? 0: local_port;
			StringBuilder b = new StringBuilder(state.tag).append(",").append(port);
			profile = b.toString();			
	}

	/**
	 * Writes local_port into the profile for every state, Inactive included, and leaves local_port
	 * as it is.
	 */
	public  void mediaChange(MediaState state) {
		this.state = state;
		int port = local_port;
		StringBuilder b = new StringBuilder(state.tag).append(",").append(port);
		profile = b.toString();
		}
	
	}
