/*
 * Parses and builds text messages of the form "type,op,value". The parsing constructor splits the
 * text into at most three parts, so the value may itself contain commas, and maps the type and op
 * names to enum constants. For INTERCOMM messages it also picks a vdp_cmd code and, for some ops,
 * reads the value as an integer into v0. The other constructors only compose str, and getVdpStr
 * reformats a parsed message with a device's model and ids.
 */
package tw.drasazo.peter.Var;

import android.util.Log;

public class SIPMsg {
	private static final String LOG_TAG = SIPMsg.class.getSimpleName();
	
	public String str;
	public SIPMsgType type;
	public SIPMsgOp cmd;
	public String s0;
	public int v0;
	public int vdp_cmd, line_id;
	
	public SIPMsg(String value) {
		String[] s = value.split(",",3);
		// With fewer than three parts, cmd becomes Error and str, type and s0 stay null.
		if(s.length  != 3) {
			Log.i(LOG_TAG,"get msg:"+value+","+s.length);
			this.cmd = SIPMsgOp.Error;}
		else {
			str = value;
			Log.d(LOG_TAG,str);
			type = SIPMsgType.get(s[0]);
			cmd = SIPMsgOp.get(s[1]);
			s0 = s[2];
			Log.d(LOG_TAG,"type:"+type+","+cmd+","+s0);
			// "INTERCOMM,openDoor,1" gives vdp_cmd 3132 and v0 1, while "INTERCOMM,openDoor,x"
			// keeps 3132 but sets v0 to -1 and cmd to Error. Forward and Error leave vdp_cmd at 0.
			// Answer and Undefine take the default, and any type other than InterComm gets 3130.
			if(type == SIPMsgType.InterComm) {
				switch (cmd) {case Text: vdp_cmd = 3130;  break;
								 case OpenDoor: 
									 vdp_cmd = 3132; 
									 v0 = conv_int(s0);
									 break;
								 case TalkTime: 
										vdp_cmd = 3131; 
										 v0 = conv_int(s0);
										 break;
								 case PTZ: vdp_cmd = 3134;  break;
								 case Forward:	
								 case Error:
									 break;
								 case DoorState: 
									 vdp_cmd = 3133; 
									 v0 = conv_int(s0);
									 break;
								 case pCallModify:									 
								 case pMicMute:
								 case LinkTick: v0 = conv_int(s0);
									 break;
								 case Waiting: 
									 vdp_cmd = 3135; 
									 v0 = conv_int(s0);
									 break;
								 default: vdp_cmd = 3130;
								 			break;	
							}}
				else vdp_cmd = 3130;			
			} 
		
		}
	
	 public enum SIPMsgType { 
		    InterComm("INTERCOMM"),Alarm("ALARM"),Deploy("DEPLOY"),Undefine("Undefined"); 
		    public final String s;
		    SIPMsgType(String s) { this.s = s; }
			public static SIPMsgType get(String v) {
				if(v != null)
					for(SIPMsgType d: values())
						if(v.compareTo(d.s) == 0)
							return d;						
				return Undefine;
			}
		   }

	 public enum SIPMsgOp { 
		 Text("text"),OpenDoor("openDoor"), TalkTime("talkTime"),DoorState("doorState"),PTZ("ptzFunction"),
		 Waiting("waiting"),Forward("forward"),Answer("answer"),LinkTick("linkTick"), pCallModify("pCallModify"), 
		 /**
		  * Error has no name, so get never returns it; it is set only when parsing fails.
		  */
		 pMicMute("pMicMute"),Error(null),Undefine("Undefined"); 
		 
		    public final String s;
		    SIPMsgOp(String s) { this.s = s; }
			/**
			 * Needs an exact, case-sensitive match. An unknown or null name gives Undefine.
			 */
			public static SIPMsgOp get(String v) {
				if(v != null)
					for(SIPMsgOp d: values())
						if(v.equals(d.s))
							return d;						
				return Undefine;
			} 							
		}
	 /**
	  * On a non-integer value this returns -1 and overwrites cmd with Error, so later code sees
	  * Error instead of the parsed op.
	  */
	 private int conv_int(String s) {
			int result = -1;
	         try {
	        	 result = Integer.parseInt(s);
	             } catch (NumberFormatException ex) {
	            	 cmd = SIPMsgOp.Error;
	                 }
					return result;
		}
	 
	 /**
	  * Sets only cmd and str; type and s0 stay null.
	  */
	 public SIPMsg(SIPMsgType type, SIPMsgOp cmd, int v) {
			this.cmd = cmd;
			str = type.s+","+cmd.s+","+v;
		}
	 
		public SIPMsg(SIPMsgType type, SIPMsgOp cmd, String v) {
			this.cmd = cmd;
			str = type.s+","+cmd.s+","+v;
		}
		
		public SIPMsg(String type, String cmd, String v) {			
			str = type+","+cmd+","+v;			
		}

		/**
		 * Reads type, cmd and s0, which only the parsing constructor fills. The line_id parameter
		 * is used here, not the field of the same name.
		 */
		public String getVdpStr(IPTable t, int line_id) {		
			return t.model_type.model +","+t.id+","+t.subid+","+
					type.toString()+","+
					cmd.toString()+","+
					line_id+","+
					s0;
		} 
	 
	}
