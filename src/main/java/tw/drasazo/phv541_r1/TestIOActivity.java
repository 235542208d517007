/*
 * Diagnostic screen for a security panel's I/O: it shows one label per zone, logs zone changes
 * into a scrolling list, and wires buttons to arm, disarm, learn and home-controller commands.
 * onCreate builds the views first, then load_prs fetches shared processor objects from EntryData
 * and registers activity_handler with the security processor, which posts zone events back to the
 * UI thread. The handler calls set_zone_state, which recolors the zone label and appends an event
 * line through add_secu_event. onResume also runs a shell command synchronously and logs its
 * output, and onDestroy unregisters the handler.
 */
package tw.drasazo.phv541_r1;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import tw.drasazo.peter.Comm.CommLinkPrs;
import tw.drasazo.peter.Comm.ExtCommPrs;
import tw.drasazo.peter.Ehome.EhomePrs;
import tw.drasazo.peter.Ehome.MeterEM1000;
import tw.drasazo.peter.EhomeFeibit.EhomeFeibitPrs;
import tw.drasazo.peter.EhomeFeibit.FeibitServer;
import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Entry.EntryPrs;
import tw.drasazo.peter.Entry.FileAccess;
import tw.drasazo.peter.Entry.R1Prs;
import tw.drasazo.peter.Entry.SoundPrs;
import tw.drasazo.peter.Security.IOData;
import tw.drasazo.peter.Security.IOPrs;
import tw.drasazo.peter.Security.SecuData;
import tw.drasazo.peter.Security.SecurityPrs;
import tw.drasazo.peter.Var.CnfgPrs;
import tw.drasazo.pk_lib.R;

public class TestIOActivity  extends Activity
{
    private static final String LOG_TAG = TestIOActivity.class.getName();
	/**
	 * One label per zone, sized from the zone enum; the string arrays and sound_alarm below are
	 * indexed by the same zone ordinal, so each needs at least that many entries.
	 */
	TextView []text_zone = new TextView[IOData.Zone.MAX_VALUE.ordinal()];
	String []zone_name =  {"防區1：","防區2：","防區3：","防區4：","防區5:","防區6：","防區7：","防區8：","ARMIN：","TAMPER：","PANIC："};
	/**
	 * Text shown and logged when a zone returns to normal; zone_trig holds the triggered
	 * counterpart at the same index.
	 */
	String []zone_norm =  {"防區1：正常","防區2：正常","防區3：正常","防區4：正常","防區5：正常","防區6：正常","防區7：正常","防區8：正常","ARMIN：正常","TAMPER：正常","PANIC：正常"};
	String []zone_trig =  {"防區1：觸發","防區2：觸發","防區3：觸發","防區4：觸發","防區5：觸發","防區6：觸發","防區7：觸發","防區8：觸發","ARMIN：觸發","TAMPER：觸發","PANIC：觸發"};
	ListView list_view;
	ArrayAdapter<String> secu_event_adapter;
	List<String> secu_event_list;
	
	/**
	 * Alarm sound per zone ordinal, played by the handler when a zone triggers and security_test
	 * is false.
	 */
	SoundPrs.Music []sound_alarm = new SoundPrs.Music[] {
			SoundPrs.Music.ALARM_ZONE_01,
			SoundPrs.Music.ALARM_ZONE_02,
			SoundPrs.Music.ALARM_ZONE_03,
			SoundPrs.Music.ALARM_ZONE_04,
			SoundPrs.Music.ALARM_ZONE_05,
			SoundPrs.Music.ALARM_ZONE_06,
			SoundPrs.Music.ALARM_ZONE_07,
			SoundPrs.Music.ALARM_ZONE_08,
			SoundPrs.Music.ALARM_ZONE_09,
			SoundPrs.Music.ALARM_TAMPER,
			SoundPrs.Music.ALARM_EMERGENCY, 
	};
	
	/**
	 * Shared by the households-learn and armst buttons: whichever of them is pressed while this is
	 * true cancels learning instead of starting it.
	 */
	boolean learn_mode = false;
	
    enum LocalMsg
    {
        MAX_VALUE,     
    }

    
    /**
     * Appends to the backing list, tells the adapter to refresh, then scrolls to the newest row;
     * list_view, the adapter and the list must already exist, which onCreate ensures before any
     * zone label is initialized.
     */
    void add_secu_event(String event) {
    	secu_event_list.add(event);
    	secu_event_adapter.notifyDataSetChanged();	
    	list_view.setSelection(secu_event_adapter.getCount() -1);   	
    }
    
    /**
     * Zone numbers at or past the enum's MAX_VALUE ordinal are ignored; NORMAL paints the label
     * black, any other act paints it red with the triggered text, and both cases log the same text
     * to the event list.
     */
    private void set_zone_state(int zone, IOData.Act act) {
    	if (zone < IOData.Zone.MAX_VALUE.ordinal()) {
    		TextView v = text_zone[zone];
    		if (act == IOData.Act.NORMAL) {
    			v.setText(zone_norm[zone]);
    			v.setTextColor(Color.BLACK);
    			add_secu_event(zone_norm[zone]);
    		} else {
    			v.setText(zone_trig[zone]);
    			v.setTextColor(Color.RED);
    			add_secu_event(zone_trig[zone]);
    		}
    	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);   
        
        gloOP.ExpendScreen(this);
        setContentView(R.layout.test_io_activity);
        RelativeLayout layoutOfMain = (RelativeLayout) findViewById(R.id.layout_test_io);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
		Log.d("test sdcard", "" + FileAccess.isExternalStorageAvailable());
		Button btn = null;
		
		btn = (Button)findViewById(R.id.btn_hue);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The door is opened only while no meter object is held in em1000.
				if (em1000 == null) {    			
	                 security_prs.open_door(1);
				}
			}
		});
		
		btn = (Button)findViewById(R.id.btn_bri);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				 security_prs.call_evelator();
			}
		});
		
		btn = (Button)findViewById(R.id.btn_onoff);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});
		
		btn = (Button)findViewById(R.id.btn_disconnect);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The controller is looked up by a fixed id on every click; the connect and
				// gate-device buttons use the same id.
				FeibitServer feibit = ehome_feibit_prs.get_feibit_controller("112e0580");
				feibit.disconnect();
			}
		});
		
		btn = (Button)findViewById(R.id.btn_connect);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FeibitServer feibit = ehome_feibit_prs.get_feibit_controller("112e0580");
				feibit.connect(); 
			}
		});
		
		
		btn = (Button)findViewById(R.id.btn_gate_dev);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FeibitServer feibit = ehome_feibit_prs.get_feibit_controller("112e0580");
				feibit.get_dev_list(); 
			}
		});		
		
		btn = (Button)findViewById(R.id.btn_gate);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ehome_feibit_prs.search_controller(); 
			}
		});
		
		btn = (Button)findViewById(R.id.btn_mon_hh);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});
		
		btn = (Button)findViewById(R.id.btn_learn_hh);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// First press starts household learning with argument 1; the next press of this or
				// the armst button cancels it and clears the flag.
				if (learn_mode == false) {
					learn_mode = true;
			        comm_link_prs.households_learn(1);
				} else {
					learn_mode = false;
			        comm_link_prs.households_learn_cancel();
				}
			}
		});
		
		btn = (Button)findViewById(R.id.btn_learn_card);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Flips card_learn and passes the new state, so presses alternate true, false,
				// true, starting from true.
				card_learn = !card_learn;
                security_prs.add_access_card_num(card_learn);
			}
		});
		
		btn = (Button)findViewById(R.id.btn_armst);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (learn_mode == false) {
					learn_mode = true;
			        // Same toggle as the households button, but learning starts with argument 2.
			        comm_link_prs.households_learn(2);
				} else {
					learn_mode = false;
			        comm_link_prs.households_learn_cancel();
				}
			}
		});
		
		btn = (Button)findViewById(R.id.btn_siren);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});
		
		btn = (Button)findViewById(R.id.btn_trig_secu_clr);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});
		
		btn = (Button)findViewById(R.id.btn_arm_away);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				security_prs.set_deploy(SecuData.DeployMode.ARM_AWAY);
			}
		});
	    
		btn = (Button)findViewById(R.id.btn_arm_stay);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				security_prs.set_deploy(SecuData.DeployMode.ARM_STAY);
			}
		});
		
		btn = (Button)findViewById(R.id.btn_arm_sleep);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				security_prs.set_deploy(SecuData.DeployMode.ARM_SLEEP);
			}
		});
		
		btn = (Button)findViewById(R.id.btn_mute);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				security_prs.set_deploy(SecuData.DeployMode.MUTE_ALARM);
			}
		});
		
		btn = (Button)findViewById(R.id.btn_disarm);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				security_prs.set_deploy(SecuData.DeployMode.DISARM);
			}
		});
        
		// The list and adapter must exist before the zone loop below, because set_zone_state logs
		// every initial state through add_secu_event.
		list_view = (ListView)findViewById(R.id.listViewSecuEvent);
		
		secu_event_list = new LinkedList<String>();
		secu_event_adapter = new  ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, secu_event_list); 
		list_view.setAdapter(secu_event_adapter);
		
		for (int i = 0; i < text_zone.length; i++) {
			text_zone[i] = new TextView(this);
	    	LayoutParams lay_param_switch1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    	// Labels are stacked in one column 500 px from the left and 40 px apart: zone 0 sits
	    	// at top 20, zone 3 at 20 + 3 * 40 = 140.
	    	lay_param_switch1.setMargins(500, 20 + i * 40, 0, 0);
	    	text_zone[i].setLayoutParams(lay_param_switch1);
	    	
	    	text_zone[i].setTextSize(24);
			set_zone_state(i, IOData.Act.NORMAL);    	
	    	layoutOfMain.addView(text_zone[i]);
		}
				
	    // Drops the normal-state entries that the loop above added, so the event list starts with
	    // no lines.
	    secu_event_list.clear();		
		// Must run before the IOPrs calls below, since io_prs stays null until load_prs assigns
		// it.
		load_prs();
		io_prs.set_siren(false);	
		io_prs.set_armst(false);
		
        Log.e(LOG_TAG, "onCreate");
    }

    private void load_prs() {
        Log.d(LOG_TAG, "load_prs");
		
		// Each processor is fetched from EntryData by its class, with this class's name as the
		// tag.
		cnfg_prs = (CnfgPrs)EntryData.find_prs(LOG_TAG, CnfgPrs.class);
		play_sound_prs = (SoundPrs)EntryData.find_prs(LOG_TAG, SoundPrs.class);
		r1_prs = (R1Prs)EntryData.find_prs(LOG_TAG, R1Prs.class);
		io_prs = (IOPrs)EntryData.find_prs(LOG_TAG, IOPrs.class);
		security_prs = (SecurityPrs)EntryData.find_prs(LOG_TAG, SecurityPrs.class);			
		comm_link_prs = (CommLinkPrs)EntryData.find_prs(LOG_TAG, CommLinkPrs.class);
		ehome_feibit_prs = (EhomeFeibitPrs)EntryData.find_prs(LOG_TAG, EhomeFeibitPrs.class);
		ehome_prs = (EhomePrs)EntryData.find_prs(LOG_TAG, EhomePrs.class);
		ext_comm_prs = (ExtCommPrs)EntryData.find_prs(LOG_TAG, ExtCommPrs.class);	
		entry_prs = (EntryPrs)EntryData.find_prs(LOG_TAG, EntryPrs.class);					
		// From here on, security events reach activity_handler; onDestroy removes this
		// registration.
		security_prs.regActivityHandler(activity_handler);
	}
    IOPrs io_prs = null;
    R1Prs r1_prs = null;
    SoundPrs play_sound_prs = null;
    CnfgPrs cnfg_prs;
    EhomeFeibitPrs ehome_feibit_prs;
    EhomePrs ehome_prs;
    CommLinkPrs comm_link_prs;
    ExtCommPrs ext_comm_prs;
    SecurityPrs security_prs;
    EntryPrs entry_prs;
    
    boolean card_learn = false;
    
    int sat = 0;
    int bri = 0;
    int hue = 0;
    int det_pwr = 0;
        
	void test() {	
		String s = "/system/xbin/procrank";
		// The path contains no whitespace, so the split yields a one-element command array.
		String[] cmdarr = s.split("\\s");

		try {
			// Merging stderr into stdout lets the single reader below drain error text as well as
			// normal output.
			ProcessBuilder builder = new ProcessBuilder(cmdarr).redirectErrorStream(true);
			// 啟動委派執行
			Process process = builder.start();

			// 取得命令結果的輸出流
			InputStream result = process.getInputStream();
			// 用一個讀輸出流類去讀
			BufferedReader outBuff = new BufferedReader(new InputStreamReader(result));
			// 直到讀完為止
			while (true) {
				String outline = outBuff.readLine();
				if (outline == null)
					break;
				Log.i("bu", "Line=" + outline);
			}

			try {
				// Waiting only after the output is read to the end means the process has already
				// closed its output when waitFor is called.
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	void test2() {	
		String s = "/system/xbin/procrank > /mnt/internal_sd/procrank_result.txt";
		// The redirection needs a shell.
		String[] cmdarr = {"sh", "-c", s};

		try {
			 ProcessBuilder builder = new ProcessBuilder(cmdarr).redirectErrorStream(true);
			// 啟動委派執行
			Process process = builder.start();

			// 取得命令結果的輸出流
			InputStream result = process.getInputStream();
			// 用一個讀輸出流類去讀
			BufferedReader outBuff = new BufferedReader(new InputStreamReader(result));
			// 直到讀完為止
			while (true) {
				String outline = outBuff.readLine();
				if (outline == null)
					break;
				Log.i("bu", "Line=" + outline);
			}

			try {
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	 void test3()
	    {
	      String cmd = "/system/xbin/procrank";
	      Runtime run = Runtime.getRuntime(); // Create your runtime
	      Process pr;
	      // Collects every output line followed by a newline; the text stays local to this method.
	      String text = "";
	      try
	      {
	         // Does an execute as you would in the command propmpt
	         pr = run.exec(cmd); 

	         // Creates a reader to retrive the value returned from the
	         // command line
	         BufferedReader buffer = new BufferedReader(
	             new InputStreamReader(pr.getInputStream()));
	         String line = "";

	         // As long as there are lines to be read, it's not null
	         while ((line = buffer.readLine()) != null)
	         {
	            // Adds to the string
	            text += line + "\n";

	            // For debugging, is used to watch the response via the LogCat
	            Log.w("myApp", "[[output]]:" + line);
	         }

	         // Closes the buffer and reader
	         buffer.close();

	         // Waits for the process to complete
	         try
	         {
	            pr.waitFor();
	         }
	         catch (InterruptedException e)
	         {
	            e.printStackTrace();
	         }

	      }
	      catch(IOException e)
	      {
	         e.printStackTrace();
	      }

	    }

	 /**
	  * Runs dumpsys cpuinfo through sh -c, reads all its output, waits for exit and maps the exit
	  * code to the returned text.
	  */
	 public String ping(String ipAddress)
	         throws IOException, InterruptedException {
	     String pingResult = "";

	     String pingCmd = "dumpsys cpuinfo";

	     StringBuffer echo = new StringBuffer();
	     Process proc = null;  
	     
	     Runtime runtime = Runtime.getRuntime();
	     
	     Log.v("TESTIO", "About to ping using runtime.exec");

	     proc = runtime.exec( new String[]{"sh","-c",pingCmd});
	     // The output is read to the end before waiting, so the command cannot stall on a full
	     // output pipe; destroy then closes the process's streams.
	     InputStreamReader reader = new InputStreamReader( proc.getInputStream());
	     BufferedReader buffer = new BufferedReader( reader );
	     
	     String line = "";
	     
	     while ((line = buffer.readLine()) != null) {
	         echo.append(line + "\n");
	     }
	     proc.waitFor();
	     // exitValue is read after waitFor, so the process has ended and the call does not throw.
	     int exitValue = proc.exitValue();
	     proc.destroy();

	     // Exit 0 returns the collected output; exit 1 returns a fixed failure text; any other
	     // code, for example 127, returns the text ending in "exit = 2".
	     if(exitValue==0){ 
	         pingResult += echo.toString();
	     }
	     else if(exitValue==1){ 
	         pingResult = "failed, exit = 1";
	     } 
	     else{
	         pingResult = "failed, exit = 2";
	     }
	     
	     return pingResult ;
	 }
	
    public void onDestroy()
    {
        super.onDestroy();
        Log.e(LOG_TAG, "onDestroy");
        // The guard covers the case where load_prs never assigned security_prs.
        if (security_prs != null)
            security_prs.unregActivityHandler();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();

        try {
			// ping runs on the UI thread and holds onResume until the command exits; its result,
			// output or failure text, goes to the log.
			Log.d("ABCD", ping(""));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        
        Log.e(LOG_TAG, "onResume");
    }
        
    public void onStart()
    {
        super.onStart();
        Log.e(LOG_TAG, "onStart");
    }
    
    public void onRestart()
    {
        super.onRestart();
        Log.e(LOG_TAG, "onRestart");
    }

    protected void onPause() {

        super.onPause();
        Log.e(LOG_TAG, "onPause");
    }

    protected void onStop() {

        super.onStop();
        Log.e(LOG_TAG, "onStop");

    }

	MeterEM1000 em1000 = null;
	
	/**
	 * While true, zone triggers only update the labels and the event list; the alarm sound is
	 * skipped.
	 */
	boolean security_test = true;
	
    /**
     * Created on the UI thread with the no-argument constructor, so messages posted to it by the
     * security processor run on that thread and may touch views.
     */
    Handler activity_handler =new Handler()
    {
        public void handleMessage(Message msg)
        {        	
            super.handleMessage(msg);
            Log.e(LOG_TAG,"hand msg:" +  msg.what);
            switch (msg.what)
            {
	            // IOData message
	            case SecurityPrs.SECU_EVENT_MESSAGE:
	            {
	            	// For this message code msg.obj is cast to IOData; commands other than
	            	// ZoneTrig fall out of the inner switch and reach the break below.
	            	IOData io = (IOData)msg.obj;
	            	switch (io.cmd) {
		             	 case ZoneTrig:
		             	 {
		             			 set_zone_state(io.zone.ordinal(), io.act);
		             			 if (security_test == false && io.act == IOData.Act.TRIG) {
		             				 // sound_alarm is indexed by zone ordinal, so it must hold an
		             				 // entry for every zone that can trigger.
		             				 play_sound_prs.play_music(SoundPrs.Channel.SOUND_MELODY, sound_alarm[io.zone.ordinal()], 2, 1);
		             			 }
		             			 
					             Log.d(LOG_TAG, "io trig:" + io.zone + "," + io.act);
			             
		             		 return;
		             	 }
	             	}
	            }
            	break;
            	default:
            		break;
            }
        }
    };
}
