/*
 * Carries one message between activities: an activity instance or class, a Bundle, a toast text,
 * or only a tag. Each constructor sets its own subset, and the remaining fields stay null.
 * ActivityMsg lists the message kinds, and ActivityTag labels the activity the data concerns.
 */
package tw.drasazo.peter.Var;

import android.app.Activity;
import android.os.Bundle;

public class IntentData {

	public static final String KEY_INT_LINE = "line";
	public static final String KEY_ACTION = "act";
	public static final String KEY_ACTION_CALL = "call";
	public static final String KEY_ACTION_CLOSE = "close";
	

	public Activity activity = null;
	public Bundle bundle;
	public String toast_msg = null;
	public ActivityTag tag;
    public Class<?> activity_class;
	
	public static enum ActivityMsg {
		StartActivity,
		RegActivity,
		UnRegActivity,
		CloseActivity,
		SendData,
		ToastMsg
	}
	
	public static enum ActivityTag {
		TalkActivity,
        SecuActitivy
	}
	
	public IntentData(ActivityTag tag, Activity activity){
		this.activity = activity;
		this.tag = tag;
	}

    public IntentData(ActivityTag tag, Class<?> activity_class) {
        this.activity_class = activity_class;
        this.tag = tag;
    }

	/**
	 * Builds a new Bundle with line_id under KEY_INT_LINE and act under KEY_ACTION, so readers
	 * must use these same keys.
	 */
	public IntentData(ActivityTag tag, int line_id, String act) {
		bundle = new Bundle();
		bundle.putInt(KEY_INT_LINE,line_id);
		bundle.putString(KEY_ACTION, act);
        this.tag = tag;
	}

	public IntentData(ActivityTag tag, Bundle bundle){
		this.bundle = bundle;
		this.tag = tag;
	}
	
	public IntentData(String msg){
		toast_msg = msg;
	}
	
	public IntentData(ActivityTag tag){
		this.tag = tag;
	}

}
