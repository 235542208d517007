/*
 * Drives a test page for a small door unit addressed by the sub-id typed into editSubid. onCreate
 * registers a tamper trigger and a code-pair response on comm_link_prs, both run through
 * main_handler and both writing into cpTestResult. It then builds switches that send learn,
 * door-open, LED and beep commands for that sub-id. getSubid gates the commands that carry a
 * sub-id, which are skipped while the field holds no number, and onDestroy clears both
 * registrations.
 */
package tw.drasazo.phv541_r1;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Entry.EntryRunnable;
import tw.drasazo.peter.Entry.SoundPrs;
import tw.drasazo.peter.ui.DynamicActivity;
import tw.drasazo.pk_lib.R;

public class TestHHCallActivity extends DynamicActivity {
	private final String LOG_TAG = getClass().getName();
	/**
	 * Horizontal base for the controls, so switches and labels sit at SW_OFFSET-110 = 90 and the
	 * result text at SW_OFFSET+40 = 240.
	 */
	static final int SW_OFFSET=200; 
	EditText editSubid;
	/**
	 * The sub-id typed in editSubid, or null while the field holds no number (empty, or too long).
	 */
	Integer getSubid() {
		try {
			return Integer.parseInt(editSubid.getText().toString());
		} catch (NumberFormatException e) {
			return null;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		super.init(R.layout.test_hh_call_activity, R.id.layoutTestHHCallActivity);
		if(EntryData.io_prs==null||EntryData.local==null)
		{
			finish();
			return;
		}
		
		// The tamper callback is bound to main_handler, plays the tamper alarm sound and writes
		// the alarm text into cpTestResult, which is created further down in onCreate before any
		// callback can use it from the handler.
		comm_link_prs.regTriggerHHTamper(new EntryRunnable(getClass(),main_handler)
		{
			@Override
			public void run() { 
				Log.d(LOG_TAG,"tamper!");
				play_sound.play_music(SoundPrs.Channel.SOUND_NOTICE,
						SoundPrs.Music.ALARM_TAMPER,1,1.0f);
				cpTestResult.setText("防拆警報");
			} 
		}
		); 
		
		
		makeTextView(250,5,24,"測試頁面：小門口機");
		editSubid=(EditText)findViewById(R.id.editSubid);
		
		 
		Button bt=(Button)findViewById(R.id.buttonExit);
		bt.setOnClickListener(new Button.OnClickListener(){
			@Override	
			public void onClick(View view) {
				finish();
			}} );
		
		bt=(Button)findViewById(R.id.button1);
		bt.setOnClickListener(new Button.OnClickListener(){
			@Override	
			public void onClick(View view) {
				// Monitoring is requested only for a typed number, so the button does nothing
				// while the field is empty or not numeric.
				Integer subid=getSubid();
				if(subid==null)
					return;
				comm_link_prs.monHouseHolderBySubId(subid);
			}} );
		
		
		// The cast assumes the response object is a String, and it replaces whatever cpTestResult
		// showed, including the learning text set by the pairing switch.
		EntryData.comm_link_prs.regCodePairResp(new EntryRunnable(getClass(),main_handler)
		{
			@Override
			public void run() {
				Log.d(TestHHCallActivity.this.tag,"code pair:"+(String)obj);
				cpTestResult.setText((String)obj);
			} }
		); 
		CompoundButton.OnCheckedChangeListener cb_code_pair=new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged( CompoundButton buttonView,	boolean isChecked) {
				 
				Integer subid=getSubid();
				// On starts learning for the sub-id, and does nothing while none is typed; off
				// cancels learning without using the sub-id.
				if(isChecked==true)
				{
					if(subid==null)
						return;
					cpTestResult.setText("對碼中");
					EntryData.comm_link_prs.households_learn(subid);
				}
				else
				{
					cpTestResult.setText("無");
					EntryData.comm_link_prs.households_learn_cancel();
				}
			}};
		makeIndexSwitch(SW_OFFSET-110, 200, 24, "對碼", 0, cb_code_pair);
		makeTextView(SW_OFFSET-110,250,24,"測試結果：");
		cpTestResult=makeTextView(SW_OFFSET+40,250,24,"無結果");
		 
		 
		
		  
		 
		CompoundButton.OnCheckedChangeListener cb_switch_access_card=new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged( CompoundButton buttonView,	boolean isChecked) {
			Integer subid=getSubid();
			// The switch state is passed on as is, so both on and off reach add_access_card_num
			// and no sub-id is sent.
			security_prs.add_access_card_num(isChecked);
			}};
		makeIndexSwitch(SW_OFFSET-110, 300, 24, "學習卡片", 0, cb_switch_access_card);

		 
		 
		
		CompoundButton.OnCheckedChangeListener cb_hh_openlock=new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged( CompoundButton buttonView,	boolean isChecked) {
			Integer subid=getSubid();
			if(subid==null)
				return;
			// Only switching on sends the open command with value 1, and switching off sends
			// nothing.
			if(isChecked==true)
			{  
				EntryData.comm_link_prs.hh_openlock( subid, 1);
			}
			}};
		makeIndexSwitch(SW_OFFSET-110, 400, 24, "開門", 0, cb_hh_openlock);
		
		
		CompoundButton.OnCheckedChangeListener cb_hh_led=new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged( CompoundButton buttonView,	boolean isChecked) {
			Integer subid=getSubid();
			if(subid==null)
				return;
			// Unlike the door and beep switches, the LED switch sends 0 when turned off, so the
			// unit's LED follows the switch state.
			if(isChecked==true)
			{  
				EntryData.comm_link_prs.hh_led( subid, 1);
			}
			else
			{
				EntryData.comm_link_prs.hh_led( subid, 0);
			}
			}};
		makeIndexSwitch(SW_OFFSET-110, 450, 24, "LED", 0, cb_hh_led);
		
		
		CompoundButton.OnCheckedChangeListener cb_hh_beep=new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged( CompoundButton buttonView,	boolean isChecked) {
			Integer subid=getSubid();
			if(subid==null)
				return;
			// As with the door switch, only the on state sends a command.
			if(isChecked==true)
			{  
				EntryData.comm_link_prs.hh_beep( subid, 1);
			}
			}};
		makeIndexSwitch(SW_OFFSET-110, 500, 24, "BEEP", 0, cb_hh_beep);
		
		
		
		
		
	}

	TextView cpTestResult=null;
	 
	 
	/**
	 * Created when the activity is constructed, so it already exists when onCreate passes it to
	 * both EntryRunnable registrations, and a no-argument Handler binds to the looper of the
	 * thread creating it.
	 */
	Handler main_handler=new Handler();
	 
	 

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears both registrations made in onCreate; comm_link_prs is null when onCreate closed
		// the page early.
		if(comm_link_prs!=null)
		{
			comm_link_prs.clrCodePairResp();
			comm_link_prs.clearTriggerHHTamper();
		}
	} 
	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	 
	
	
}
