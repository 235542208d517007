/*
 * Runs the main test-menu screen: a model-type spinner, a horizontal row of items that open the
 * test screens, and a text view showing whether ethernet is up. At creation, load_res reads the
 * saved model-type file and matches it against modelType. It compares the saved config version
 * with CNFG_VERSION, refreshing config files from assets through setCurModelType when they differ.
 * It then hands the config and IP-table JSON to EntryData.cnfg_prs. The set button deletes the
 * config files and, for a chosen model, writes new ones and finishes so the next run loads them.
 */
package tw.drasazo.phv541_r1;

import static tw.drasazo.peter.Entry.FileAccess.fileCurCnfgVer;
import static tw.drasazo.peter.Entry.FileAccess.fileSysCnfg;
import static tw.drasazo.peter.Entry.FileAccess.fileSysIpTable;
import static tw.drasazo.peter.Entry.FileAccess.fileTestModelType;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Var.CommObj;
import tw.drasazo.peter.Var.CommObj.ModelType;
import tw.drasazo.peter.Var.EasyFile;
import tw.drasazo.peter.Var.ItemCB;
import tw.drasazo.peter.ui.ResText;
import tw.drasazo.peter.ui.ScroHori;
import tw.drasazo.peter.ui.ScroItem;
import tw.drasazo.pk_lib.R;

public class MainActivity extends Activity {
	/**
	 * Compared as an exact string with the text stored in fileCurCnfgVer; any difference makes
	 * load_res copy the model's default asset config over the current one and store this value.
	 */
	static final String CNFG_VERSION = "V1.0.18";
	private static final String LOG_TAG = MainActivity.class.getName();
	BroadcastReceiver netBroadcastReceiver;
	Spinner spinner;
	RelativeLayout layout_activity;
	LinearLayout layout_select;
	HorizontalScrollView hscro_select;
	ScroHori scro_hori;
	Handler main_handler = new Handler();
	
	/**
	 * Spinner positions index this array directly, with position 0 as the no-model entry; load_res
	 * takes the first entry whose text occurs in the model file, so order decides ties.
	 */
	String[] modelType=new String[]{
			"無",
			ModelType.PV7100.model,
			ModelType.PV540.model,
			ModelType.PDV4100.model,
			ModelType.PMA6000.model,
			ModelType.PHV7300.model};
	
	/**
	 * Stays -1 until load_res finds a saved model; it is set to the matched index, or 0 when
	 * nothing matches.
	 */
	int curSelection = -1;
	// when load from file, do not  save it again
	boolean notSaveModelType = true;
	
	/**
	 * Unknown until setCurModelType records the model parsed from a type string.
	 */
	CommObj.ModelType CurModel = ModelType.Unknown;

	/**
	 * Built during construction with this as context, before onCreate runs; load_res passes the
	 * array to ScroHori. Each ItemCB either starts one test activity or, for three entries, only
	 * logs.
	 */
	ScroItem[] scro_items = new ScroItem[]{
			new ScroItem(this,gloOP.top_00_01,gloOP.top_00_02,new ResText[]{new ResText(-1,150,"測試"),new ResText(-1,200,"IO,Led")},new ItemCB(){public void exec(Object in){ 		Intent it = new Intent(get_this(),TestInOutActivity.class);MainActivity.this.startActivity(it);}}),
			new ScroItem(this,gloOP.top_00_03,gloOP.top_00_04,new ResText[]{new ResText(-1,150,"測試"),new ResText(-1,200,"SD卡,總線")},new ItemCB(){public void exec(Object in){		Intent it = new Intent(get_this(),TestBusActivity.class);MainActivity.this.startActivity(it);}}),
			new ScroItem(this,gloOP.top_00_03,gloOP.top_00_04,new ResText[]{new ResText(-1,150,"測試"),new ResText(-1,200,"影音對講")},new ItemCB(){public void exec(Object in){		Intent it = new Intent(get_this(),TestMakeCallActivity.class);MainActivity.this.startActivity(it);}}),
			new ScroItem(this,gloOP.top_00_03,gloOP.top_00_04,new ResText[]{new ResText(-1,150,"測試"),new ResText(-1,200,"小門口機")},new ItemCB(){public void exec(Object in){		Intent it = new Intent(get_this(),TestHHCallActivity.class);MainActivity.this.startActivity(it);}}),
			new ScroItem(this,gloOP.top_00_03,gloOP.top_00_04,new ResText[]{new ResText(-1,150,"測試"),new ResText(-1,200,"自呼叫")},new ItemCB(){public void exec(Object in){		Intent it = new Intent(get_this(),CallSelfActivity.class);MainActivity.this.startActivity(it);}}),
			new ScroItem(this,gloOP.top_00_05,gloOP.top_00_06,new ResText[]{new ResText(-1,150,"無"),new ResText(-1,200,"")},new ItemCB(){public void exec(Object in){		Log.i(LOG_TAG,"btn7");}}),
			new ScroItem(this,gloOP.top_00_05,gloOP.top_00_06,new ResText[]{new ResText(-1,150,"無"),new ResText(-1,200,"")},new ItemCB(){public void exec(Object in){		Log.i(LOG_TAG,"btn7");}}),
			new ScroItem(this,gloOP.top_00_05,gloOP.top_00_06,new ResText[]{new ResText(-1,150,"無"),new ResText(-1,200,"")},new ItemCB(){public void exec(Object in){		Log.i(LOG_TAG,"btn7");}}),			
			new ScroItem(this,gloOP.top_00_01,gloOP.top_00_02,new ResText[]{new ResText(-1,150,"呼叫"),new ResText(-1,200,"IPTABLE")},new ItemCB(){public void exec(Object in){		Intent it = new Intent(get_this(),TestIpTableActivity.class);MainActivity.this.startActivity(it);}}),
			new ScroItem(this,gloOP.top_00_01,gloOP.top_00_02,new ResText[]{new ResText(-1,150,"呼叫"),new ResText(-1,200,"清單列")},new ItemCB(){public void exec(Object in){		Intent it = new Intent(get_this(),MenuIndoorActivity.class);MainActivity.this.startActivity(it);}}),
			new ScroItem(this,gloOP.top_00_05,gloOP.top_00_06,new ResText[]{new ResText(-1,150,"設定"),new ResText(-1,200,"")},new ItemCB(){public void exec(Object in){		Intent it = new Intent(get_this(),ConfigureActivity.class);MainActivity.this.startActivity(it);}}),
			new ScroItem(this,gloOP.top_00_05,gloOP.top_00_06,new ResText[]{new ResText(-1,150,"Ehome"),new ResText(-1,200,"")},new ItemCB(){public void exec(Object in){		Intent it = new Intent(get_this(),EhomeActivity.class);MainActivity.this.startActivity(it);}}),
			new ScroItem(this,gloOP.top_00_05,gloOP.top_00_06,new ResText[]{new ResText(-1,150,"其他"),new ResText(-1,200,"雜項測試")},new ItemCB(){public void exec(Object in){	
				Log.i(LOG_TAG,"防盜板");
				Intent it = new Intent(get_this(),TestIOActivity.class);MainActivity.this.startActivity(it);
			}}),
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gloOP.app_start_now = true;
		gloOP.ExpendScreen(this);
		setContentView(R.layout.main_activity);

		Log.d(LOG_TAG,"Main Activity Start:" +this.getExternalFilesDir(null)+","+this.getExternalCacheDir());
        // load_res may finish the activity when the model file matches nothing, but onCreate still
        // goes on to register the receiver, which onDestroy unregisters.
        load_res();
        
		// This intent broadcast by ConnectivityManager when the state of 
        //ALL connectivity changes  
		netBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Text view 3 reads as connected only when the active network is ethernet, is
				// connected or connecting, and ext_comm_prs returns a non-null local IP. A null
				// network, any other type, or a null IP all give the no-network text.
				Log.e(LOG_TAG,"NET_CONNECT");
				ConnectivityManager cm=(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
				NetworkInfo net = cm.getActiveNetworkInfo();
		    	TextView text_ipadr = (TextView)findViewById(R.id.textView3);
				
	            boolean connected = false;
	            if(net == null){
	            	Log.i(LOG_TAG,"null");
	            }else{
	            	// only ethernet counts as connected
	            	if(net.getType()!=ConnectivityManager.TYPE_ETHERNET){
	            	}else if(net.isConnectedOrConnecting()){            		
	            		String ip = EntryData.ext_comm_prs.getLocalIpAddress(); 
	                	connected = (ip!=null);
	            	}
	            }			
				text_ipadr.setText(connected ? "網路連線":"無網路");	

			}
			
		};
		// Registered by the connectivity-change action string; it stays registered until
		// onDestroy.
		this.registerReceiver(netBroadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

		Log.e(LOG_TAG,"onCreate");
	}
	Context getCurContext(){
		return this;
	}
	
	/* 
	 * remove the cnfg files; if a model is selected, write it and exit this activity
	 */
	
	void setSelectedCnfg(){
		// Read before anything is deleted; 0 is the no-model entry.
		int index = spinner.getSelectedItemPosition();

		// All three files are removed whatever the selection, so choosing position 0 only clears
		// the configuration.
		if(fileTestModelType.exists()){
			fileTestModelType.delete();
		}
		
		if(fileSysCnfg.exists()){
			fileSysCnfg.delete();
		}
		
		if(fileSysIpTable.exists()){
			fileSysIpTable.delete();
		}
		
		if(index==0){
			Toast.makeText(getCurContext(),"已清除設定檔",Toast.LENGTH_SHORT).show();
		}else{
			//在此重新寫入
			String type = modelType[index];
			this.setCurModelType(type);
			EasyFile mod = new EasyFile(fileTestModelType);
			mod.wrText(type);
			Toast.makeText(getCurContext(),"結束後請重新執行",Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}
		
	/**
	 * load the resouse of the main window. 
	 */
	private void load_res(){
		
        layout_activity = (RelativeLayout)findViewById(R.id.frameTop);
        layout_activity.requestFocus();


        spinner = (Spinner)findViewById(R.id.spinner_dev);
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.myspinner, modelType);
		spinner.setAdapter(aa);
		aa.setDropDownViewResource(R.layout.myspinner);


		((TextView)findViewById(R.id.textView2)).setText(CNFG_VERSION);

		// Without a model file no config is loaded, but the buttons and scroll row below are still
		// set up.
		if ((fileTestModelType == null)||(fileTestModelType.exists()==false)){
			// no model file: nothing to load
		}else{
			Log.d("fileTestModelType","exist");
			// check exist
			
			EasyFile mod = new EasyFile(fileTestModelType);
			String t = mod.rdText();
			Log.d("fileTestModelType","data:"+t);
			
			// i ends as the index of the first matching entry, or equals modelType.length when
			// none matches. Example: text holding the PV540 model string gives i = 2, unless an
			// earlier entry's text also occurs in it.
			int i = 0;
			for(String type : modelType){
				if(t.indexOf(type)>=0){
					notSaveModelType = true;
					// select
					curSelection = i;
					spinner.setSelection(i);
					break;
				}
				i++;
			}
			
			//check Cnfg Version
			
			if(i>=(modelType).length){
				
				Log.d("fileTestModelType","Model Error");
				curSelection = 0;
				spinner.setSelection(0);
				
				if(fileTestModelType.exists()){
					fileTestModelType.delete();
				}
				
				if(fileCurCnfgVer.exists()){
					fileCurCnfgVer.delete();
				}
				
				this.finish();
				Toast.makeText(getApplicationContext(), "請重新執行", Toast.LENGTH_SHORT).show();
				return ;

			}else{
				// A missing or different stored version makes setCurModelType overwrite both
				// config files with the asset defaults before CNFG_VERSION is saved. An equal
				// version keeps the files as they are.
				EasyFile ver = new EasyFile(fileCurCnfgVer);
				if (fileCurCnfgVer.exists()==false){
					Log.d("CnfgVersion","not exist");
					this.setCurModelType(modelType[i]);
					ver.wrText(CNFG_VERSION);
					Toast.makeText(getApplicationContext(), "版本更動，回復默認設定",Toast.LENGTH_SHORT).show();
				}else{
					String savedVer = ver.rdText();					
					Log.d("CnfgVersion",savedVer);
					if (savedVer.compareTo(CNFG_VERSION)!=0){
						this.setCurModelType(modelType[i]);
						ver.wrText(CNFG_VERSION);						
						Toast.makeText(getApplicationContext(), "版本更動，回復默認設定",Toast.LENGTH_SHORT).show();
					}else{
						Log.d("CnfgVersion","the same");
					}
				}
			}
			
			// load and unregister_cnfg each run before a 500 ms sleep on the calling thread, about
			// one second in all. An interrupt is only printed and the sequence continues.
			EntryData.cnfg_prs.load(); 			
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			EntryData.cnfg_prs.unregister_cnfg();			
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			EasyFile cnfg = new EasyFile(fileSysCnfg);
			EasyFile iptable = new EasyFile(fileSysIpTable);
			// Both files are applied at path "/", config first and IP table second. The exists
			// checks cover a failed asset copy, whose IOException was only printed.
			if(fileSysCnfg.exists()){
				EntryData.cnfg_prs.set_json("/",cnfg.rdText());	
			}
			if(fileSysIpTable.exists()){
				EntryData.cnfg_prs.set_json("/",iptable.rdText());
			}
			// auto add ip table information
			EntryData.cnfg_prs.testAutoAddIpTable();
				
		}

		((Button)findViewById(R.id.btn_set)).setOnClickListener(new View.OnClickListener()
		      {
		         public void onClick(View view)
		         {
		        	 setSelectedCnfg();
		         }
		      });		
		
        hscro_select = (HorizontalScrollView)findViewById(R.id.HorizontalScrollView_test_select);
		scro_hori = new ScroHori(this,hscro_select,scro_items);
		
		((Button)findViewById(R.id.btn_exit)).setOnClickListener(new View.OnClickListener()
		      {
		         public void onClick(View view)
		         {
		        	MainActivity.this.finish();
		         }
		      });	
		((Button)findViewById(R.id.btn_ip)).setOnClickListener(new View.OnClickListener()
		      {
		         public void onClick(View view)
		         {
		        	// Shows whatever curIP ext_comm_prs currently holds.
		        	Toast.makeText(MainActivity.this.getApplicationContext(),EntryData.ext_comm_prs.curIP, Toast.LENGTH_SHORT).show();     
		         }
		      });				
	}

	void setCurModelType(String type){
		// The switch maps the model to its asset file, with PV7100 and PHV7300 sharing
		// pv7102.json. Any other value, such as Unknown, shows a toast and returns without
		// copying. That leaves the config files as they were, so after setSelectedCnfg they stay
		// deleted.
		ModelType m = ModelType.get(type);
		CurModel = m;
		Log.d("setCurModelType",type);
		
		String filename;
		switch(m){
		case PMA6000:filename="pm6000.json";break;
		case PDV4100:filename="dv4101.json";break;
		case PV7100:		
		case PHV7300:
			filename="pv7102.json";break;
		case PV540:filename="pv540.json";break;
		default:Toast.makeText(this, "未知機型:"+m.model, Toast.LENGTH_LONG).show();return;
		}
			
		// A failed open or copy is only printed, and the IP table is still copied; ipTable.json is
		// the same for every model.
		EasyFile cnfg = new EasyFile(fileSysCnfg);
		try {
			cnfg.copy(this.getAssets().open(filename));
		} catch (IOException e) {
			e.printStackTrace();
		}

		EasyFile iptable = new EasyFile(fileSysIpTable);
		try {
			iptable.copy(this.getAssets().open("ipTable.json"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
		
	private Context get_this(){
		return (this);
	}
	
	/**
	 * The remaining lifecycle callbacks only call the superclass and log, except onDestroy, which
	 * also releases the receiver.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.e(LOG_TAG,"onResume");
	}
     
    @Override
    public void onDestroy() {
        super.onDestroy();
		Log.e(LOG_TAG,"onDestroy");
		// netBroadcastReceiver is set in onCreate before registration, so the check only matters
		// if onCreate failed earlier.
		if ((this.netBroadcastReceiver!=null)){
			this.unregisterReceiver(netBroadcastReceiver);
		}
    }

    @Override
    public void onStart() {
        super.onStart();
		Log.e(LOG_TAG,"onStart");
    }
    
    @Override
    public void onRestart() {
        super.onRestart();
		Log.e(LOG_TAG,"onRestart");
    } 
	@Override
	protected void onPause() {
		super.onPause();
		Log.e(LOG_TAG,"onPause");
	}     
    @Override
    protected void onStop() {
        super.onStop();
		Log.e(LOG_TAG,"onStop");
    }
}
