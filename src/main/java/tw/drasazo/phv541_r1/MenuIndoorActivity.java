/*
 * Builds an indoor-unit dialing screen. onCreate places a close button, a left panel, two
 * fifteen-key sets (digits and letters) on the same slot grid, 22 digit bitmaps and a two-entry
 * scroll list. The IDKeyPad receives both key sets and the bitmaps. When it invokes exec_call, the
 * entered ID is looked up in EntryData's configuration, a SIP call is placed, and the talk screen
 * opens with the returned line id. The other lifecycle callbacks only log, except onDestroy, which
 * releases the close button and the panel.
 */
package tw.drasazo.phv541_r1;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Var.CommObj;
import tw.drasazo.peter.Var.IPTable;
import tw.drasazo.peter.Var.ItemCB;
import tw.drasazo.peter.ui.ButtonDual;
import tw.drasazo.peter.ui.IDKeyPad;
import tw.drasazo.peter.ui.ImageOne;
import tw.drasazo.peter.ui.Key;
import tw.drasazo.peter.ui.ResBMP;
import tw.drasazo.peter.ui.ResText;
import tw.drasazo.peter.ui.ScroItem;
import tw.drasazo.peter.ui.ScroVert;
import tw.drasazo.pk_lib.R;

public class MenuIndoorActivity extends Activity {
	/**
	 * Runtime class name, used as the tag by every log call here, including the scroll-item
	 * callbacks.
	 */
	private final String LOG_TAG = this.getClass().getName();
	
	RelativeLayout layout_activity; /*!< layout for activity */
	ImageView backgnd; /*!< background image */
	
	ButtonDual button_top; /*!< top button, closes the activity */
	ImageOne panel;  /*!< left panel */
	
	ButtonDual[] button_num; /*!< number buttons */
	ButtonDual[] button_alpha; /*!< english alphas */
	IDKeyPad id_pad; /*!< ID keypad */
	ResBMP[] disp_str; /*!< show string */
	
	ScroVert scro_vert; /*!< scroll bar */
	/**
	 * Built by a field initializer during construction, before onCreate runs, so each ScroItem
	 * gets the activity as context before any content view exists. The array is handed to ScroVert
	 * at the end of onCreate.
	 */
	ScroItem[] scro_items = { /*!< scroll items */
		new ScroItem(this, gloOP.cmn_zz_02, gloOP.cmn_zz_03,
			new ResText[]{ /*!< show text */
				new ResText(-1, -1, "呼叫住戶門口機")
			},
			new ItemCB () {
				// Only logs a marker; the obj argument is ignored, so choosing this entry has no
				// other effect.
				public void exec(Object obj) {
					Log.i(LOG_TAG, "btn1");
				} // exec
			} // ItemCB
		), // item 1
		new ScroItem(this, gloOP.cmn_zz_02, gloOP.cmn_zz_03,
			new ResText[]{ 
				new ResText(-1, -1, "呼叫系統門口機")
			},
			new ItemCB () {
				public void exec(Object obj) {
					Log.i(LOG_TAG, "btn2");
				} // exec
			} // ItemCB
		) // item 2
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "onCreate");
		
		gloOP.ExpendScreen(this);
		
		setContentView(R.layout.menu_indoor_activity);
		
        // Must follow setContentView, because the layout lookup needs the inflated view tree; the
        // top button, panel and key pad all receive this layout.
        layout_activity = (RelativeLayout) findViewById(R.id.layoutMenuIndoorActivity);
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		backgnd = (ImageView)findViewById(R.id.imageMenuIndoorBack);
		

        // Anonymous subclass placed at x 802, y 0. Its exec finishes the activity, so Android
        // returns to the previous screen on the back stack.
        button_top = new ButtonDual (this, layout_activity, 
        		gloOP.cmn_zz_00, gloOP.cmn_zz_01,
        		802, 0) {
        	@Override public void exec (View v) {
        		MenuIndoorActivity.this.finish();
        	} // exec
        }; // button_top 

	    panel = new ImageOne(get_this(), layout_activity, R.drawable.cmn_zz_12, 48, 162);
	    
	    // Three columns at x 48, 288 and 528 and five rows from y 230 to 510, 70 apart. Unlike
	    // button_top, these constructors take no layout and carry a Key code instead.
	    button_num = new ButtonDual[] {
	    		new ButtonDual(get_this(), gloOP.cmn_zz_13, gloOP.cmn_zz_14, 48, 230, Key.n1),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_15, gloOP.cmn_zz_16, 288, 230, Key.n2),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_17, gloOP.cmn_zz_18, 528, 230, Key.n3),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_19, gloOP.cmn_zz_20, 48, 300, Key.n4),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_21, gloOP.cmn_zz_22, 288, 300, Key.n5),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_23, gloOP.cmn_zz_24, 528, 300, Key.n6),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_27, gloOP.cmn_zz_28, 48, 370, Key.n7),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_29, gloOP.cmn_zz_30, 288, 370, Key.n8),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_31, gloOP.cmn_zz_32, 528, 370, Key.n9),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_55, gloOP.cmn_zz_56, 48, 440, Key.nStar),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_33, gloOP.cmn_zz_34, 288, 440, Key.n0),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_57, gloOP.cmn_zz_58, 528, 440, Key.nSharp),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_63, gloOP.cmn_zz_64, 48, 510, Key.nSwap),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_61, gloOP.cmn_zz_62, 288, 510, Key.nCall),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_59, gloOP.cmn_zz_60, 528, 510, Key.nBP),
	    };
	    // Uses the same slots as button_num, entry for entry. Entries 9 and 11–14 (star, sharp,
	    // swap, call, BP) are the same keys in both arrays, so only the ten digit positions
	    // change, to letters A–J.
	    button_alpha = new ButtonDual[] {
	    		new ButtonDual(get_this(), gloOP.cmn_zz_35, gloOP.cmn_zz_36, 48, 230, Key.nA),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_37, gloOP.cmn_zz_38, 288, 230, Key.nB),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_39, gloOP.cmn_zz_40, 528, 230, Key.nC),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_41, gloOP.cmn_zz_42, 48, 300, Key.nD),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_43, gloOP.cmn_zz_44, 288, 300, Key.nE),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_45, gloOP.cmn_zz_46, 528, 300, Key.nF),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_47, gloOP.cmn_zz_48, 48, 370, Key.nG),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_49, gloOP.cmn_zz_50, 288, 370, Key.nH),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_51, gloOP.cmn_zz_52, 528, 370, Key.nI),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_55, gloOP.cmn_zz_56, 48, 440, Key.nStar),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_53, gloOP.cmn_zz_54, 288, 440, Key.nJ),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_57, gloOP.cmn_zz_58, 528, 440, Key.nSharp),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_63, gloOP.cmn_zz_64, 48, 510, Key.nSwap),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_61, gloOP.cmn_zz_62, 288, 510, Key.nCall),
	    		new ButtonDual(get_this(), gloOP.cmn_zz_59, gloOP.cmn_zz_60, 528, 510, Key.nBP),
	    };
	    // Exactly 22 bitmaps, cmn_num_01 through cmn_num_22 in order, given to IDKeyPad for
	    // showing the entered string.
	    disp_str = new ResBMP[] {
				gloOP.cmn_num_01,
				gloOP.cmn_num_02,
				gloOP.cmn_num_03,
				gloOP.cmn_num_04,
				gloOP.cmn_num_05,
				gloOP.cmn_num_06,
				gloOP.cmn_num_07,
				gloOP.cmn_num_08,
				gloOP.cmn_num_09,
				gloOP.cmn_num_10,
				gloOP.cmn_num_11,
				gloOP.cmn_num_12,
				gloOP.cmn_num_13,
				gloOP.cmn_num_14,
				gloOP.cmn_num_15,
				gloOP.cmn_num_16,
				gloOP.cmn_num_17,
				gloOP.cmn_num_18,
				gloOP.cmn_num_19,
				gloOP.cmn_num_20,
				gloOP.cmn_num_21,
				gloOP.cmn_num_22,
		};
	    
	    // The four trailing integers are passed to IDKeyPad as given.
	    id_pad = new IDKeyPad (get_this(), layout_activity, button_num, button_alpha, disp_str,
				106, 170, 72, 8) {
	    	/**
	    	 * this function will make call to callee
	    	 * @param callee  callee
	    	 */
	    	@Override
	    	public void exec_call(String callee) {
	    		// Searches the configured devices of the Indoor model for the entered callee. A
	    		// null result means no usable match.
	    		IPTable t_arr[] =
	    			EntryData.cnfg_prs.search_device (CommObj.ModelSimple.Indoor, callee);
	    		
	    		// On a failed lookup the call is dropped with only an error log; the screen stays
	    		// open and no talk activity starts.
	    		if (t_arr == null) {
	    			Log.e (LOG_TAG, "device error");
	    		} else {
	    			// The line id returned for the matched devices is the only value passed to the
	    			// talk activity.
	    			int line_id = EntryData.comm_sip_prs.make_call (false, t_arr);
	    			EntryData.entry_prs.startTalkActivity (line_id);
	    		} // if
	    	} // exec_call
	    };
            
        // The ScrollView comes from the inflated layout, and the items come from the field
        // initializer above.
        scro_vert = new ScroVert(
    			this, (ScrollView)findViewById(R.id.vscroMenuIndoor), scro_items);
	} // onCreate()
	
	/**
	 * Returns the activity as a plain Context for the widget constructors in onCreate.
	 */
	Context get_this() {
		return this;
	} // get_this()
	
	@Override
	public void onResume() {
		super.onResume();
	} // onResume()
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the close button and the left panel are released, after the base teardown.
		button_top.destroy();
		panel.destroy();
	} // onDestroy()
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d (LOG_TAG, "onStart");
	} // onStart()
	
	@Override
	public void onRestart() {
		super.onRestart();
		Log.d (LOG_TAG, "onRestart");
	} // onRestart
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d (LOG_TAG, "onPause");
	} // onPause
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d (LOG_TAG, "onStop");
	} // onStop
	

} // MenuIndoorActivity
