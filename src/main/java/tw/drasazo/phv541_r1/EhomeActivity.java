/*
 * A test screen for gateways and their devices: one button starts a gateway search, and a handler
 * tick every 500 ms reads at most one incoming message per tick. That message can fill the gateway
 * serial list (3201), rebuild the device list of a gateway (3202), or fill the value rows of one
 * device (3204). Tapping a gateway row sets curGateSn, which the connect, disconnect and
 * device-list buttons act on. Tapping a device row sets curDev, the target of the read,
 * brightness, hue, saturation and on/off buttons. The tick chain starts in onCreate, stops in
 * onPause and restarts in onResume.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import tw.drasazo.peter.Comm.CommLinkPrs;
import tw.drasazo.peter.Comm.ExtCommPrs;
import tw.drasazo.peter.EhomeFeibit.EhomeFeibitPrs;
import tw.drasazo.peter.EhomeFeibit.FeibitDevice;
import tw.drasazo.peter.EhomeFeibit.FeibitServer;
import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Entry.R1Prs;
import tw.drasazo.peter.Entry.SoundPrs;
import tw.drasazo.peter.Security.IOPrs;
import tw.drasazo.peter.Security.SecurityPrs;
import tw.drasazo.peter.Var.CnfgPrs;
import tw.drasazo.peter.Var.Const;
import tw.drasazo.pk_lib.R;

public class EhomeActivity extends Activity {
	private static final String LOG_TAG = EhomeActivity.class.getName();
	/**
	 * One slot per Item constant, sized from Item.values() so a new constant grows both arrays.
	 */
	TextView[] textStatus = new TextView[Item.values().length];
	TextView[] text_zone = new TextView[Item.values().length];
	enum LocalMsg {
		MAX_VALUE
	};
	
	String zone_name[] = { "\u7dda\u4e0a:", "\u958b\u95dc:", "Bri:", "Hue:", "Sat:", "\u6eab\u5ea6:", "\u6fd5\u5ea6:"};
	/**
	 * Eleven entries, index-aligned with zone_trig: entry i of each array names the same zone with
	 * a different suffix after the full-width colon.
	 */
	String[] zone_norm = { 
			"\u9632\u53401\uff1a\u6b63\u5e38", "\u9632\u53402\uff1a\u6b63\u5e38", "\u9632\u53403\uff1a\u6b63\u5e38", "\u9632\u53404\uff1a\u6b63\u5e38", 
			"\u9632\u53405\uff1a\u6b63\u5e38", "\u9632\u53406\uff1a\u6b63\u5e38", "\u9632\u53407\uff1a\u6b63\u5e38", "\u9632\u53408\uff1a\u6b63\u5e38",  
			"ARMIN\uff1a\u6b63\u5e38", "TAMPER\uff1a\u6b63\u5e38", "PANIC\uff1a\u6b63\u5e38" };
	
	String[] zone_trig = { 
			"\u9632\u53401\uff1a\u89f8\u767c", "\u9632\u53402\uff1a\u89f8\u767c", "\u9632\u53403\uff1a\u89f8\u767c", "\u9632\u53404\uff1a\u89f8\u767c", 
			"\u9632\u53405\uff1a\u89f8\u767c", "\u9632\u53406\uff1a\u89f8\u767c", "\u9632\u53407\uff1a\u89f8\u767c", "\u9632\u53408\uff1a\u89f8\u767c", 
			"ARMIN\uff1a\u89f8\u767c", "TAMPER\uff1a\u89f8\u767c", "PANIC\uff1a\u89f8\u767c"};
	
	
	CnfgPrs cnfg_prs;
	boolean learn_mode=false;
	/**
	 * Each of sat, bri and hue is sent as it stands and then stepped by 0x10 and masked with 0xff,
	 * so it stays in 0..255 and wraps, e.g. 0xF0 + 0x10 = 0x100, which masks to 0.
	 */
	int sat = 0, bri=0, hue=0, det_pwr=0;
	boolean card_learn=false;
	/**
	 * The label and value views are created in onCreate, so setValue before that meets a null
	 * valueView. Enum fields are shared across the process, so the views belong to whichever
	 * instance of this activity last ran onCreate.
	 */
	enum Item {
		OnLine("\u7dda\u4e0a:"),
		OnOff("\u958b\u95dc:"),
		Bri("Bri:"),
		Hue("Hue:"),
		Sat("Sat:"),
		Temp("Temp"),
		Hum("Hum:")
		;
		String name;
		TextView lable;
		TextView valueView;
		
		Item(String s) {
			name = s;
		}
		
		void setValue(String s) {
			valueView.setText(s);
		}
		void setValue(int v) {
			valueView.setText(Integer.toString(v));
		}
		void setValue(float v) {
			valueView.setText(Float.toString(v));
		}
		
	}
	
	/**
	 * Appends to the list backing secu_event_adapter, refreshes it and scrolls to the new last
	 * row.
	 */
	void addListSN(String s) {
		secu_event_list.add(s);
		secu_event_adapter.notifyDataSetChanged();			
		list_view.setSelection(secu_event_adapter.getCount() - 1);
	}
	
	void clrListSN() {
		secu_event_list.clear();
		secu_event_adapter.notifyDataSetChanged();			
		list_view.setSelection(secu_event_adapter.getCount() - 1);
	}
	
	ArrayAdapter<String> adapterDev;
	List<String>  listDev;
	ListView listViewDev;
	
	void addListDev(String s) {
		listDev.add(s);
		adapterDev.notifyDataSetChanged();			
		listViewDev.setSelection(adapterDev.getCount() - 1);
	}
	
	/**
	 * Builds the display text from id, hex short address, online state and count, e.g. short_addr
	 * 6699 gives "...,0x1a2b,OnLine(3)". The address and end point are kept as decimal strings so
	 * the row click can parse them back. This method does not notify the adapter; the caller
	 * refreshes once after adding all rows.
	 */
	void addListDev(FeibitDevice dev) {
		StringBuilder sb = new StringBuilder();
		sb.append(dev.dev_id.str).append(",0x");
		sb.append(Integer.toHexString(dev.short_addr)).append(",");
		sb.append((dev.on_line)?"OnLine":"OffLine").append("(");
		sb.append(dev.on_line_cnt).append(")");
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("id", sb.toString());
		data.put("short_addr", Integer.toString(dev.short_addr));
		data.put("end_point", Integer.toString(dev.end_point));
		// The gateway whose list this is, which the selected gateway need not be
		data.put("sn", dev.server_sn);
		DevItems.add(data);
	}
	/**
	 * Empties the row maps behind sa and refreshes the device list view.
	 */
	void clrListDev() {
		DevItems.clear();
		sa.notifyDataSetChanged();
	}
	
	FeibitDevice curDev=null;
	boolean security_test = true;
	/**
	 * Handles only message 20000. Each tick posts the next one, so a single poll chain runs while
	 * the screen is active.
	 */
	Handler activity_handler = new Handler() { 
	@Override 
	public void handleMessage(Message msg) { 
		super.handleMessage(msg); 
		switch(msg.what) { 
		case 20000:		// UI poll timer
			// The vpd fields are read only when RecvVDPData reports a message. With no message the
			// tick just reschedules.
			if (VDPMsg.RecvVDPData()) {
				switch(VDPMsg.vpd_id) {
				case	3201:		// gateway serial numbers
					clrListSN();
					// vdp_arg_num tells how many entries of vpd_data hold gateway serials.
					for (int i=0; i<VDPMsg.vdp_arg_num; i++) {
						addListSN(VDPMsg.vpd_data[i]);
					}
					break;
				case	3202:		// device list of a gateway
					clrListDev();
					// vpd_data[0] names the gateway. The rows are rebuilt from that gateway's
					// device_items rather than from the message payload.
					FeibitServer server = ehome_feibit_prs.get_feibit_controller(VDPMsg.vpd_data[0]);
					for(FeibitDevice dev: server.device_items) {
						addListDev(dev);
					}
					sa.notifyDataSetChanged();
					break;
				case	3204:		// device status
					Log.d("Ehome", "sn:"+VDPMsg.vpd_data[0]+"short_addr:"+VDPMsg.vpd_data[1]+"end_point:"+VDPMsg.vpd_data[2]);
					server = ehome_feibit_prs.get_feibit_controller(VDPMsg.vpd_data[0]);
					if (server!=null) {
						// vpd_data[1] and vpd_data[2] are parsed as decimal short address and end
						// point, matching how addListDev stored them.
						FeibitDevice dev = server.get_dev(Integer.parseInt(VDPMsg.vpd_data[1]), Integer.parseInt(VDPMsg.vpd_data[2]));
						if (dev!=null) {
							// Only the value rows are filled here; the OnLine row keeps whatever
							// it showed before.
							Item.OnOff.setValue(dev.act);
							Item.Bri.setValue(dev.bri);
							Item.Hue.setValue(dev.hue);
							Item.Sat.setValue(dev.sat);
							Item.Temp.setValue(dev.temp);
							Item.Hum.setValue(dev.hum);
							Toast.makeText(getApplicationContext(), dev.dev_id.str + Integer.toHexString(dev.short_addr), Toast.LENGTH_SHORT).show();
						}
					}
					
					break;
				case	3402:		// access card data
					Const.dbgBytes(this, "get access_card", VDPMsg.vdp_byte);
					break;
				}
			}

			// Rescheduled after every tick, whether or not a message arrived, so polling continues
			// at 500 ms.
			activity_handler.sendEmptyMessageDelayed(20000 ,500); 			
			break;
		} 
	}
};
ArrayAdapter<String> secu_event_adapter;
List<String> secu_event_list;
	
	IOPrs io_prs = null;
	R1Prs r1_prs = null;
	SecurityPrs security_prs = null;
	SoundPrs play_sound_prs = null;
	EhomeFeibitPrs ehome_feibit_prs;
	ExtCommPrs ext_comm_prs;
	
	CommLinkPrs comm_link_prs;
    String curGateSn=null;
    
	/**
	 * Fetches the shared processing objects by class through EntryData. The button handlers and
	 * the poll tick use ehome_feibit_prs, so this must run before any of them fires; onCreate
	 * calls it before the first tick is posted.
	 */
	private void load_prs() {
		Log.d(LOG_TAG, "load_prs");
		cnfg_prs = (CnfgPrs) EntryData.find_prs(LOG_TAG, CnfgPrs.class);
		play_sound_prs = (SoundPrs) EntryData.find_prs(LOG_TAG, SoundPrs.class);
		r1_prs = (R1Prs) EntryData.find_prs(LOG_TAG, R1Prs.class);
		io_prs = (IOPrs) EntryData.find_prs(LOG_TAG, IOPrs.class);
		security_prs = (SecurityPrs) EntryData.find_prs(LOG_TAG, SecurityPrs.class);
		comm_link_prs = (CommLinkPrs) EntryData.find_prs(LOG_TAG, CommLinkPrs.class);
		ehome_feibit_prs = (EhomeFeibitPrs) EntryData.find_prs(LOG_TAG, EhomeFeibitPrs.class);
		ext_comm_prs = (ExtCommPrs) EntryData.find_prs(LOG_TAG, ExtCommPrs.class);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		gloOP.ExpendScreen(this);
		setContentView(R.layout.ehome_activity); 
		
		RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.layout_test_io);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Button btn = (Button) findViewById(R.id.btn_rd);
		btn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// The device buttons need both a gateway and a device chosen; otherwise the click
		    	// does nothing.
		    	if (curGateSn!=null && curDev!=null) {
		    		if (curDev !=null)		curDev.get_dev_status();
		    	}
		    }
		});
		
		btn = (Button) findViewById(R.id.btn_sat);
		btn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	if (curGateSn!=null && curDev!=null) {
		    		if (curDev !=null)	{
		    			curDev.set_hue_sat(hue, sat);
		    			// The values already sent are the current hue and sat, so a press sends
		    			// the old sat and only later presses see the step.
		    			sat+=0x10; sat&=0xff;
		    		}
		    	}
		    }
		});

		btn = (Button) findViewById(R.id.btn_hue);
		btn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	if (curGateSn!=null && curDev!=null) {
		    		if (curDev !=null)		{
		    			curDev.set_hue_sat(hue, sat);
		    			hue+=0x10; hue&=0xff;
		    		}
		    	}
		    }
		});

		btn = (Button) findViewById(R.id.btn_bri);
		btn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	if (curGateSn!=null && curDev!=null) {
		    		if (curDev !=null) {
		    			curDev.set_bri(bri);
		    			bri+=0x10; bri&=0xff;
		    		}
		    	}
		    }
		});

		btn = (Button) findViewById(R.id.btn_onoff);
		btn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	if (curGateSn!=null && curDev!=null) {
		    		if (curDev !=null) {
		    			// Toggles from the act value the device object holds: nonzero sends 0, and
		    			// 0 sends 1.
		    			curDev.set_act(curDev.act != 0 ? 0 : 1);
		    		}
		    	}
		    }
		});

		btn = (Button) findViewById(R.id.btn_disconnect);
		btn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	if (curGateSn!=null) {
		    		// Connect, disconnect and device-list all act on the gateway chosen in the
		    		// serial list.
		    		FeibitServer server = ehome_feibit_prs.get_feibit_controller(curGateSn);
		    		server.disconnect();
		    	}
		    }
		});
		
		btn = (Button) findViewById(R.id.btn_connect);
		btn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	if (curGateSn!=null) {
		    		FeibitServer server = ehome_feibit_prs.get_feibit_controller(curGateSn);
		    		server.connect();
		    	}
		    }
		});
		
		btn = (Button) findViewById(R.id.btn_gate_dev);
		btn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	if (curGateSn!=null) {
		    		FeibitServer server = ehome_feibit_prs.get_feibit_controller(curGateSn);
		    		server.get_dev_list();
		    	}
		    }
		});

		btn = (Button) findViewById(R.id.btn_gate);
		btn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// Search results come back through the poll tick as a 3201 message that refills
		    	// the serial list.
		    	ehome_feibit_prs.search_controller();
		    }
		});

		list_view = (ListView)findViewById(R.id.listViewSecuEvent); // 取得参照
		
	    secu_event_list = new LinkedList<String>();
	    
	    secu_event_adapter = new ArrayAdapter<String>(this,
	      android.R.layout.simple_list_item_1, secu_event_list);
	    
	    list_view.setAdapter(secu_event_adapter);
	    list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			//当选择ListView时触发
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// getChildCount covers only the rows currently on screen, so only their highlight
				// is cleared before the tapped row is marked.
				for(int i = 0; i<parent.getChildCount();i++){
					parent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
				}
				view.setBackgroundColor(Color.LTGRAY);
				// The position indexes secu_event_list directly because the adapter is backed by
				// that same list.
				curGateSn = secu_event_list.get(position);
			}
		}); 

	    DevItems = new ArrayList<HashMap<String, String>>();
	    
	    listViewDev = (ListView)findViewById(R.id.listViewDevList); // 取得参照

		// 帶入的key
		String[] key = new String[] { "id" };
		// 帶入的id
		int[] id = new int[] { R.id.id_text };
		// Only the "id" key is bound to a view; short_addr, end_point and sn ride along for the
		// click handler.
		sa = new SimpleAdapter(EhomeActivity.this, DevItems,
				R.layout.listview_item, key, id);
	    listViewDev.setAdapter(sa);
	    listViewDev.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			//当选择ListView时触发
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				for(int i = 0; i<parent.getChildCount();i++){
					parent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
				}
				view.setBackgroundColor(Color.LTGRAY);
				HashMap<String, String> hashMap = DevItems.get(position);
				// Uses the gateway serial saved in the row, not curGateSn, so a device from a list
				// fetched earlier still resolves to its own gateway.
				FeibitServer server = ehome_feibit_prs.get_feibit_controller(hashMap.get("sn"));
				int short_addr = Integer.parseInt(hashMap.get("short_addr"));
				int end_point = Integer.parseInt(hashMap.get("end_point"));
				Log.d("", "short_addr:"+short_addr+","+end_point);
				// The device is looked up by the stored short address and end point, then its
				// status is requested; the reply comes back as a 3204 message. A gateway or device
				// gone since the list came leaves no device chosen.
				curDev = (server != null) ? server.get_dev(short_addr, end_point) : null;
	    		if (curDev != null) curDev.get_dev_status();
			}
		}); 
	    
	    
		// Puts a label and value pair for each Item at fixed margins: labels at x 800, values at x
		// 900, and rows at y 20 + ordinal*40, e.g. Sat (ordinal 4) at y 180.
		for (Item item: Item.values() ) {
			item.lable = new TextView(this);
			RelativeLayout.LayoutParams para1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			para1.setMargins(800, 20+item.ordinal()*40 , 0, 0);
			item.lable.setLayoutParams(para1);
			item.lable.setTextSize(24);
			item.lable.setText(item.name); 
			layout1.addView(item.lable);
			
			item.valueView = new TextView(this);
			RelativeLayout.LayoutParams para2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			para2.setMargins(900, 20+item.ordinal()*40 , 0, 0);
			item.valueView.setLayoutParams(para2);
			item.valueView.setTextSize(24);
			item.valueView.setText("0");
			layout1.addView(item.valueView);
		}
		
		// The serial list starts empty, before any poll tick can fill it.
		secu_event_list.clear();
		
		load_prs();
		
		
		// On opening, the siren is turned off and the arm-state output is cleared.
		io_prs.set_siren(false);
		io_prs.set_armst(false);
		// Starts the poll chain; later ticks are reposted by the handler itself.
		activity_handler.sendEmptyMessageDelayed(20000 ,500); 
		Log.e(LOG_TAG, "onCreate"); 
	} 	
	
	/**
	 * Set in onCreate and read by the poll handler and list callbacks, which run only after
	 * onCreate.
	 */
	ListView list_view;
	List<HashMap<String, String>> DevItems;
	SimpleAdapter sa;
	
	@Override 
	public void onResume() { 
		super.onResume(); 
		Log.e(LOG_TAG, "onResume"); 
		// onPause stopped the poll; it starts again when the screen returns
		if (!activity_handler.hasMessages(20000))
			activity_handler.sendEmptyMessageDelayed(20000 ,500); 

	}
	
	@Override 
	public void onDestroy() { 
		super.onDestroy(); 
		Log.e(LOG_TAG, "onDestroy"); 
	}
	
	@Override 
	public void onStart() { 
		super.onStart(); 
		Log.e(LOG_TAG, "onStart"); 
		
	} 
	
	@Override 
	public void onRestart() { 
		super.onRestart(); 
		Log.e(LOG_TAG, "onRestart"); 
	} 
	
	@Override 
	protected void onPause() { 
		super.onPause(); 
		Log.e(LOG_TAG, "onPause"); 
		// Removing the pending tick ends the chain, so nothing polls while paused; onResume
		// restarts it only if no tick is queued, which keeps a single chain.
		activity_handler.removeMessages(20000);
	} 
	
	@Override 
	protected void onStop() { 
		super.onStop(); 
		Log.e(LOG_TAG, "onStop"); 
	} 
	
}
