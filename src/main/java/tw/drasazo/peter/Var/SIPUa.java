/*
 * Reads and writes user-agent strings that carry a model and four call-behaviour flags. A string
 * made of the tag constant, model id, model sub-id and four digits, joined by underscores, sets
 * the type. Its digits set earlyMedia, stopFirst, avSeparate and vidExist in that order, with any
 * nonzero digit meaning true, and makeUa writes the same layout back. A non-matching string that
 * contains Linphone gets fixed flags; anything else is logged and leaves valid false.
 */
package tw.drasazo.peter.Var;

import android.util.Log;

public class SIPUa {
	static final String tag = "GIGA";
	private static final String LOG_TAG = SIPUa.class.getSimpleName();
	public String ua = "";
	public boolean valid = false, earlyMedia = false,stopFirst = true,avSeparate = false,vidExist = false;
	public CommObj.ModelType type = CommObj.ModelType.Unknown;
	
	public SIPUa(String ua) {
		if(ua != null) {
			this.ua = ua;	
			String []s = ua.split("_");
	        try {
	        	// The tag followed by _3_1_1010 gives model ids 3 and 1, with earlyMedia and
	        	// avSeparate true and stopFirst and vidExist false. A non-digit flag throws
	        	// NumberFormatException after type and the earlier flags are already set, and
	        	// valid stays false.
	        	if((s.length == 4) && (SIPUa.tag.compareTo(s[0]) == 0)
	        					&& (s[3].length() == 4)) {
		        		int model_id = Integer.parseInt(s[1]);
		        		int model_subid = Integer.parseInt(s[2]);			        	
		        		type = CommObj.ModelType.get(model_id, model_subid);
		        		earlyMedia =  (Integer.parseInt(s[3].substring(0,1)) == 0)? false:true;	
				   		stopFirst =  (Integer.parseInt(s[3].substring(1,2)) == 0)? false:true;
				   		avSeparate = (Integer.parseInt(s[3].substring(2,3)) == 0)? false:true;	
					    vidExist =  (Integer.parseInt(s[3].substring(3,4)) == 0)? false:true;	
					    valid = true;
				   		}
	        	else {
	        			if(ua.indexOf("Linphone")==-1) throw new Exception( "ConvErr" );
	        			earlyMedia = true;
	        			stopFirst = false;
	        			vidExist = true;
	        			valid = true;
	        			Log.d("SIPUa", "Linphone ua!");
	        			}	
	        	}catch(Exception ex) {
	        		Log.e(LOG_TAG, ex.toString()+","+ua);	       	
	        		}
			}
		}
	
	public SIPUa(boolean earlyMedia,boolean stopFirst,boolean avSeparate,boolean vidExist,CommObj.ModelType type) {
		this.earlyMedia = earlyMedia;
		this.stopFirst = stopFirst;
		this.avSeparate = avSeparate;
		this.vidExist = vidExist;
		this.type = type;
		makeUa();
		valid = true;
	}
	/**
	 * Rebuilds ua with the new model ids and keeps the flags and valid.
	 */
	public void setType(CommObj.ModelType type) {
				this.type = type;
				makeUa();
	}
	
	void makeUa() {
		StringBuilder b = new StringBuilder(SIPUa.tag).
				append("_").append(type.model_id).
				append("_").append(type.model_subid).append("_").
				append(earlyMedia?"1":"0").
				append(stopFirst?"1":"0").
				append(avSeparate?"1":"0").
				append(vidExist?"1":"0");				
		ua = b.toString();
	}

   }
