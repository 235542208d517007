/*
 * Shows a talk screen. onCreate lays out talk_activity and adds a close button, plus two buttons
 * that send single bytes over the ehome processor's UART on the PDV4100 model only. It then looks
 * up the shared processors and points the link processor at the local device's RTSP stream on the
 * surface view. Playback stops in onPause and the surface is released in onDestroy.
 */
package tw.drasazo.phv541_r1;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import tw.drasazo.peter.Comm.CommLinkPrs;
import tw.drasazo.peter.Comm.CommSIPPrs;
import tw.drasazo.peter.Ehome.EhomePrs;
import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Entry.R1Prs;
import tw.drasazo.peter.Entry.SoundPrs;
import tw.drasazo.peter.Security.IOPrs;
import tw.drasazo.peter.Var.CnfgPrs;
import tw.drasazo.peter.Var.CommObj;
import tw.drasazo.peter.ui.AutoExecActivity;
import tw.drasazo.peter.ui.ButtonDual;
import tw.drasazo.pk_lib.R;

public class CallSelfActivity extends AutoExecActivity {
	private final String LOG_TAG = getClass().getName();
	
	private String prev_activity = null;
	private String dial_num;
	private Handler handler;
	
	RelativeLayout layout_activity;
	ButtonDual sel_ipcam;
	ButtonDual close;
	ButtonDual ans;
	ButtonDual chg_vid;
	ButtonDual chg_aud;
	EditText 	editID;
	private ImageView iv_photo;
	private Bitmap bm_photo;
    SurfaceView   surfaceView;
	

	CnfgPrs    cnfg_prs;
	EhomePrs   ehome_prs;
    CommSIPPrs comm_sip_prs; 
	CommLinkPrs comm_link_prs; 
	IOPrs      io_prs = null;
	R1Prs      r1_prs = null;
	SoundPrs   play_sound_prs = null;
    boolean tog = true;
	boolean hold = false;

	int vid_now = 0;
	int aud_now = 0;
	final static int SESS_VIDEO = 40002;
	final static int SESS_AUDIO = 40000;
	final static int PORT_VIDEO = 30002;
	final static int PORT_AUDIO = 30000;
	int ttttt = 0;

	/**
	 * Handler bound to the looper of the thread constructing the activity; a message with what ==
	 * 1000 finishes the activity, and any other code is only logged.
	 */
	Handler main_handler = new Handler(){
	public void handleMessage(android.os.Message msg){
		super.handleMessage(msg);
		Log.e(LOG_TAG,"hand msg:" + msg.what);
		switch(msg.what){
		case 1000:
			 Log.e(LOG_TAG, "stop talk activity");
			 finish();
			 break;
		}
	};
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  gloOP.ExpendScreen(this);
	  
	  Log.d(LOG_TAG, "onCreate");	  
	  setContentView(R.layout.talk_activity);
	  LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  layout_activity = (RelativeLayout) findViewById(R.id.layoutTalkActivity);

	  // Close button at (900, 200); pushing it only calls finish, and playback is then stopped by
	  // onPause.
	  close = new ButtonDual(this, layout_activity, R.drawable.cmn_talk_btn_tt_09, R.drawable.cmn_talk_btn_tt_10, 900, 200) { 
			@Override
			public void exec(View v) {
				Log.d(LOG_TAG, "PUSH Close");

				finish();
			}
		};

		// These two buttons are not kept in fields. Their exec bodies read ehome_prs, which is
		// still null here but is set by load_prs before onCreate returns.
		if(EntryData.local.model_type == CommObj.ModelType.PDV4100){
			new ButtonDual(this, layout_activity, R.drawable.cmn_zz_67, R.drawable.cmn_zz_68, 900, 300) { 
				@Override
				public void exec(View v) {
					ehome_prs.sendUart("Z".getBytes());
				}
			};

			new ButtonDual(this, layout_activity, R.drawable.cmn_zz_69, R.drawable.cmn_zz_70, 900, 400) { 
				@Override
				public void exec(View v) {
					ehome_prs.sendUart("F".getBytes());
				}
			};  
		}

	  	// load_prs must run before the two calls below, which dereference comm_link_prs.
	  	load_prs();
		surfaceView = (SurfaceView) findViewById(R.id.surface_view);		
		comm_link_prs.rtp_set_surface_view(surfaceView);
		comm_link_prs.setVideoPath("rtsp://" + EntryData.local.ip + ":" + 5544 + "/av0");
  }

  @Override
  public void onRestart() {
      super.onRestart();
      Log.d(LOG_TAG, "onRestart");
  }

  @Override
  public void onStart() {
      super.onStart();
      Log.d(LOG_TAG, "onStart");
  }

  @Override
  public void onResume() {
      super.onResume();
      Log.d(LOG_TAG, "onResume");
  }

  @Override
  protected void onPause() {	  
	  super.onPause();
	  // Stops the link processor's playback whenever the activity leaves the foreground.
	  comm_link_prs.stopPlayback();
    Log.e(LOG_TAG, "onPause");
  }

  @Override
  protected void onStop() {
      super.onStop();
      Log.e(LOG_TAG, "onStop");
  }

  @Override
  public void onDestroy() {
      super.onDestroy();
      Log.d(LOG_TAG, "onDestroy");

		// The guard covers an onDestroy without a completed onCreate; otherwise it releases the
		// Surface behind the view's holder.
		if (surfaceView != null) {
			surfaceView.getHolder().getSurface().release();
		}
  }


  /* called within onCreate to look up the processors this activity uses */
  private void load_prs() {
	  // Each lookup passes this class name as the tag and casts the result to the class it was
	  // looked up by.
	  Log.d(LOG_TAG, "load_prs");
	  play_sound_prs = (SoundPrs) EntryData.find_prs(LOG_TAG, SoundPrs.class);
	  r1_prs       = (R1Prs)      EntryData.find_prs(LOG_TAG, R1Prs.class);
	  io_prs       = (IOPrs)      EntryData.find_prs(LOG_TAG, IOPrs.class);
	  comm_link_prs = (CommLinkPrs) EntryData.find_prs(LOG_TAG, CommLinkPrs.class); 
      comm_sip_prs = (CommSIPPrs) EntryData.find_prs(LOG_TAG, CommSIPPrs.class);
	  ehome_prs    = (EhomePrs)   EntryData.find_prs(LOG_TAG, EhomePrs.class);
  }

}
