/*
 * Builds and reads SIP service commands as text lines of the form tag=value, each ended by a
 * newline. A command built from an operation starts with the op request code and a sequence number
 * taken from a static counter shared by every instance. The log level and log server follow unless
 * the static sip_log_off flag is set, and callers then add tags and codec lines before calling
 * get_string. Received text is wrapped by the String constructor and read back with get_str and
 * get_int.
 */
package tw.drasazo.peter.Var;

import android.util.Log;

public class SIPCmd extends CommObj {
	
	private static final String LOG_TAG = SIPCmd.class.getSimpleName();
	public static String LOG_SERVER = "192.168.0.200";
	static final String seperator = "\n";	
	/**
	 * Next sequence number to hand out. It starts at 1 and grows by one for each command built
	 * from an operation, across all instances.
	 */
	private static int sip_seq_num = 1;
	/**
	 * Command text. Every append adds one complete line ending in the separator, so the text is
	 * always a run of whole tag=value lines.
	 */
	public StringBuilder build;
	public SIPCmdOp op ;
	public int seq_num;
	public static boolean sip_log_off = false;	
	/**
	 * Count of audio codec lines already added. It indexes ac_tag, so calls pick ac1 through ac5
	 * in order.
	 */
	int ac_cnt = 0;
	int vc_cnt = 0;
	static int LOG_LEVEL = 7;
	/**
	 * Tags for the first to fifth codec lines. A sixth append_ac or append_vc call on one command
	 * runs past the end of the array and throws ArrayIndexOutOfBoundsException.
	 */
	private static final CmdTag[] ac_tag = {CmdTag.AC1, CmdTag.AC2, CmdTag.AC3, CmdTag.AC4, CmdTag.AC5};
	private static final CmdTag[] vc_tag = {CmdTag.VC1, CmdTag.VC2, CmdTag.VC3, CmdTag.VC4, CmdTag.VC5};
	
	public enum SIPCmdOp {
		//Client -> Server
		Parameter_Setting(1000,2000), Register_to_SIP_Proxy(1001,2001),
		UnRegister_from_SIP_Proxy(1002,2002), Call_Making(1003,2003),
		Incoming_Call_Answer(1004,2004), Incoming_Call_Reject_Forward(1005,2005), Incoming_Call_Ringing(1006,2006),
		Call_Modify(1007,2007), Call_Transfer(1008,2008), Send_SIP_Message(1009,2009), Call_Disconnect(1010,2010),
		Call_Modify_Confirm(1011,2011),	Alive_Confirm(1012,2012),
		//Server -> Client
		Proxy_Register_Status_Event(9001), Incoming_Call_Event(9002), Media_Change_Event(9003), 
		Call_State_Change_Event(9004), Receive_SIP_Message(9005), SIP_Message_Sending_Report(9006), 
		Call_Transfer_State_Notice_Event(9007), Call_Modify_Request_Event(9008);   
		
		/**
		 * Request code, or -1 for the server-to-client events made by the one-argument
		 * constructor. response holds the matching reply or event code; for example, Call_Making
		 * sends 1003 and expects 2003.
		 */
		final int request;
		public final int response;
		SIPCmdOp(int response) { this.request = -1; this.response = response; }
		SIPCmdOp(int request,int response) { this.request = request; this.response = response; }
		}
	
	public enum RespCode {
		Trying(100), Ringing(180), CallIsBeingForwarded(181), Queued(182), 	SessionProgress(183),
		EarlyDialogTerminated(199),		OK(200), Accepted(202), NoNotification(204), MultipleChoices(300), 
		MovedPermanently(301),	MovedTemporarily(302), UseProxy(305), AlternativeService(380), BadRequest(400), 
		Unauthorized(401), PaymentRequired(402), Forbidden(403), NotFound(404), MethodNotAllowed(405), 
		NotAcceptable4xx(406), ProxyAuthenticationRequired(407), RequestTimeout(408), Gone(410), 
		ConditionalRequestFailed(412), RequestEntityTooLarge(413), RequestURITooLong(414), UnsupportedMediaType(415), 
		UnsupportedURIScheme(416), UnknownResourcePriority(417), BadExtension(420), ExtensionRequired(421),
		SessionIntervalTooSmall(422), IntervalTooBrief(423), BadLocationInformation(424), UseIdentityHeader(428), 
		ProvideReferrerIdentity(429), FlowFailed(430), AnonymityDisallowed(433), BadIdentityInfo(436), 
		UnsupportedCertificate(437), InvalidIdentityHeader(438), FirstHopLacksOutboundSupport(439),
		MaxBreadthExceeded(440), BadInfoPackage(469), ConsentNeeded(470), TemporarilyUnavailable(480), 
		CallTransactionDoesNotExist(481), LoopDetected(482), TooManyHops(483), AddressIncomplete(484), 
		Ambiguous(485), BusyHere(486), RequestTerminated(487), NotAcceptableHere(488), BadEvent(489), 
		RequestPending(491),Undecipherable(493), SecurityAgreementRequired(494), ServerInternalError(500), NotImplemented(501), 
		BadGateway(502), ServiceUnavailable(503), ServerTimeout(504), VersionNotSupported(505), MessageTooLarge(513), 
		PreconditionFailure(580), BusyEverywhere(600), Decline(603), DoesNotExistAnywhere(604), 
		NotAcceptable6xx(606), Undefined(-1); 
		
		public final int v ;
		RespCode(int v) { this.v = v ; } 
		/**
		 * Scans every constant in order. Any code not listed, such as 999, gives Undefined, and so
		 * does -1, since Undefined holds that value.
		 */
		public static RespCode find_rc(int rc) {
			for(RespCode d:values())
	    		if(d.v == rc)
	    			return d;
			return Undefined;
	    	}
		}
	
	public enum CmdTag {
		OP("op"), SEQ("seq"),SIPD("sipd"), TEL("tel"), USR("usr"), PWD("pwd"), PX("px"), PXP("pxp"), OUTPX("outpx"), 
		OUTPP("outpp"), TTL("ttl"), LIP("lip"), MIP("mip"), LID("lid"), RC("rc"), CAUSE("cause"), MID("mid"), 
		MSG("msg"), MTO("mto"), RTO("rto"), APF("apf"), VPF("vpf"), FROM("from"), TO("to"), BST("bst"), 
		CODE("code"), STATE("state"), DC("dc"), LOGL("logl"), LOGS("logs"), UA("ua"), _264PF("264pf"), 
		AC1("ac1"), AC2("ac2"), AC3("ac3"), AC4("ac4"), AC5("ac5"), VC1("vc1"), VC2("vc2"),
		VC3("vc3"), VC4("vc4"), VC5("vc5"),MTYPE("mtype");
		
		final String name, tag;
		/**
		 * Precomputes the key prefix that is both written and searched for; SEQ gives "seq=".
		 */
		CmdTag(String name) { this.name = name; tag = new StringBuilder(name).append("=").toString();}	
		}
	
    /**
     * Wraps received command text for reading. op stays null and seq_num stays 0, and the shared
     * sequence counter is not touched.
     */
    public SIPCmd(String cmd) {
		build = new StringBuilder(cmd);
		}
	
	public SIPCmd(SIPCmdOp op) {	
		
		exec_init(op);
		// The log tags come after exec_init, so op and seq always lead the command.
		if(sip_log_off == false) {
			this.append(CmdTag.LOGL, LOG_LEVEL);
			this.append(CmdTag.LOGS, LOG_SERVER);
			}
		}

	private void exec_init(SIPCmdOp op) {
		this.op = op;
		// Post-increment: the first command gets 1 and the counter moves on to 2.
		seq_num = SIPCmd.sip_seq_num++;
		build = new StringBuilder("");
		// For a server-to-client op the request code is -1, so this line reads "op=-1".
		this.append(CmdTag.OP, op.request);	
		this.append(CmdTag.SEQ, seq_num);
		}
	
	/**
	 * Appends one "acN=codec,payload" line. A first call with codec 0 and payload 8 gives
	 * "ac1=0,8".
	 */
	public void append_ac(int codec, int payload) {
		build.append(ac_tag[ac_cnt++].tag);
		build.append(codec);
		build.append(",");
		build.append(payload);
		build.append(seperator);
		}
	
	/**
	 * Uses the same layout for video codec lines, numbered vc1 to vc5 by vc_cnt independently of
	 * the audio count.
	 */
	public void append_vc(int codec, int payload) {
		build.append(vc_tag[vc_cnt++].tag);
		build.append(codec);
		build.append(",");
		build.append(payload);
		build.append(seperator);
		}
	
	public void append(CmdTag tag,String v) 	{ build.append(tag.tag).append(v).append(seperator); 	}
	public void append(CmdTag tag,int v) 		{ build.append(tag.tag).append(v).append(seperator);	}
	
	public String get_string() { return build.toString();}
	
	/**
	 * Returns the text after the first match of the tag up to the next newline, or to the end when
	 * no newline follows. With "seq=5\n", SEQ gives "5". Returns null when the tag is absent. Only a
	 * line that starts with the tag matches, so TO does not take an "mto=" or "rto=" line.
	 */
	public String get_str(CmdTag tag) {
		int s = build.indexOf(tag.tag);	
		// A match at index 0 already starts the first line. A later first match may sit inside a
		// longer tag, so the code searches again for newline plus tag and steps past the newline.
		if(s > 0) {
			s = build.indexOf(seperator + tag.tag);
			if(s != -1)
				s += seperator.length();
		}
		if(s == -1)
			return null;
		int e = build.indexOf(seperator,s);
		if(e == -1)
			return build.substring(s+tag.tag.length());
		return build.substring(s+tag.tag.length(), e);
		}
	
	/**
	 * Returns -1 both when the tag is absent and when its value is not a decimal integer. So
	 * "seq=abc" and a missing seq give the same result, and a stored -1 can't be told apart from
	 * either.
	 */
	public int get_int(CmdTag tag) {
		String r = get_str(tag);
		int v = -1;
		if(r != null) 
			try{
				v = Integer.parseInt(r); 
				} catch (NumberFormatException ex)	{
					Log.e(LOG_TAG, "get_sip_int err:"+r);
					}
		return v;
		}
	}
