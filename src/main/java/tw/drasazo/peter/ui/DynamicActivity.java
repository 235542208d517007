/*
 * Base activity that subclasses extend to build their screens in code, placing buttons, texts,
 * switches, spinners, edit fields and scroll panes at absolute pixel offsets inside one
 * RelativeLayout. onCreate copies the shared processor objects from EntryData's static fields, and
 * a subclass must then call init before any make or add method, because they all add views to
 * layout_activity. The addScroItem methods stack rows in a DynaScroView and wire each widget to a
 * JSON-backed value through an ItemCB, so user edits are written back into that value. onDestroy
 * releases whatever the subclass put into bmpRes and jsonVar.
 */
package tw.drasazo.peter.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.drasazo.peter.Comm.CommLinkPrs;
import tw.drasazo.peter.Comm.CommSIPPrs;
import tw.drasazo.peter.Comm.ExtCommPrs;
import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Entry.EntryPrs;
import tw.drasazo.peter.Entry.R1Prs;
import tw.drasazo.peter.Entry.SoundPrs;
import tw.drasazo.peter.Security.IOPrs;
import tw.drasazo.peter.Security.SecurityPrs;
import tw.drasazo.peter.Var.CnfgPrs;
import tw.drasazo.peter.Var.Coordinate;
import tw.drasazo.peter.Var.ItemCB;
import tw.drasazo.peter.jsonvar.JsonInt;
import tw.drasazo.peter.jsonvar.JsonIntArray;
import tw.drasazo.peter.jsonvar.JsonObj;
import tw.drasazo.peter.jsonvar.JsonString;
import tw.drasazo.peter.jsonvar.JsonVar;
import tw.drasazo.phv541_r1.gloOP;
import tw.drasazo.pk_lib.R;

public class DynamicActivity extends Activity{
	/**
	 * Starts as the fully qualified class name and is replaced by the simple name in onCreate, so
	 * log lines use the short form.
	 */
	public String tag = getClass().getName();
	
	/**
	 * Bound to the looper of the thread that constructs the activity; the Cnfg_ wrapper classes
	 * pass it to their JSON superclasses.
	 */
	public Handler main_handler = new Handler();
    public RelativeLayout layout_activity;
    public LayoutInflater vi;
    public BitmapRes[] bmpRes = null;
	/**
	 * Hook for subclasses to fill bmpRes; init calls it after the content view is set, and
	 * onDestroy destroys every entry.
	 */
	public void createBmpRes(){}
	public JsonVar[] jsonVar = null;
	/**
	 * Hook for subclasses to fill jsonVar; init calls it after createBmpRes, and onDestroy calls
	 * remove on every entry.
	 */
	public void createJsonVar(){}
	
    public ExtCommPrs ext_comm_prs= null;
    public SoundPrs play_sound= null;
    public R1Prs r1_prs= null;
    public IOPrs io_prs= null;
    public CnfgPrs cnfg_prs= null;
    public EntryPrs entry_prs=null;
    public CommSIPPrs comm_sip_prs;
	public CommLinkPrs comm_link_prs;
	public SecurityPrs security_prs;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		tag=getClass().getSimpleName();
		// These are references to objects shared through EntryData's static fields, not
		// per-activity instances.
		ext_comm_prs=EntryData.ext_comm_prs;
		play_sound=EntryData.play_sound;
		r1_prs=EntryData.r1_prs;
		io_prs=EntryData.io_prs;
		cnfg_prs=EntryData.cnfg_prs;
		entry_prs=EntryData.entry_prs;
		comm_sip_prs=EntryData.comm_sip_prs;
		comm_link_prs=EntryData.comm_link_prs;
		security_prs=EntryData.security_prs;
		Log.d(tag, "onCreate");
	}
	
    /**
     * Must run after onCreate and before any view-building call, since layout_activity is null
     * until then and every make method and DynaScroView adds to it.
     */
    protected void init(int resource_layout_id,int relative_layout_id){
        gloOP.ExpendScreen(this);
        setContentView(resource_layout_id);
        layout_activity=(RelativeLayout)findViewById(relative_layout_id);
        vi = (LayoutInflater)getSystemService(
           Context.LAYOUT_INFLATER_SERVICE);
        // Called only after layout_activity and vi are set, so overrides may use them.
        createBmpRes();
        createJsonVar();
        Log.d(tag, "init finish.");
    }
    
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onDestroy(){
		// Iterates both arrays without null checks on the elements, so subclass hooks must not
		// leave null slots.
		super.onDestroy();
		if(bmpRes!=null){
			for(BitmapRes bmp:bmpRes){
				bmp.destroy();
			}	
		}
		if(jsonVar!=null){
			for(JsonVar json:jsonVar){
				json.remove();
			}
		}
		Log.d(tag, "onDestroy");
	}
	@Override
	public void onStart(){
		super.onStart();
			
		Log.d(tag, "onStart");
	}
	@Override
	public void onRestart(){
		super.onRestart();
		
		Log.d(tag, "onRestart");
	}
	@Override
	public void onPause(){
		super.onPause();
		Log.d(tag, "onPause");
	}
	@Override
	public void onStop(){
		super.onStop();
		
		Log.d(tag, "onStop");
	}

    protected Context getThis(){
        return this;
    }
    
    public void setBundleData(Bundle bundle){
    	
    }
    
    /**
     * A ScrollView (a HorizontalScrollView for HORIZONTAL) sized w by h at margins x,y, holding a
     * RelativeLayout whose items are placed by absolute offsets. offset is the next free position
     * along the scroll axis.
     */
    public class DynaScroView{
    	Context context;
    	FrameLayout sv;
    	public RelativeLayout layout;
    	ArrayList<UIObject> objList=new ArrayList<UIObject>();
    	
		/**
		 * INVISIBLE hides the pane but keeps its space in the parent layout.
		 */
		public void setEnable(boolean enable){
    		sv.setEnabled(enable);
    		sv.setVisibility(enable?View.VISIBLE:View.INVISIBLE);
    		layout.setEnabled(enable);
    	}
    	
    	/**
    	 * Grows with each row built by createUIObj, so rows added later sit after earlier ones.
    	 */
    	public int offset=0;
    	public boolean vertical=false;
    	
    	/**
    	 * Every object added to one pane receives the same objList reference, so each sees all of
    	 * its siblings, including ones added after it.
    	 */
    	public void addView(UIObject obj){
    		layout.addView(obj.layout);
    		objList.add(obj);
    		obj.setObjList(objList);
    	}
    	public DynaScroView(Context context, int orientation,int x,int y,int w,int h){
    		this.context=context;
    		this.layout = new RelativeLayout(context);
            RelativeLayout.LayoutParams para1 = new RelativeLayout.LayoutParams(
            		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(para1);
            // Any orientation other than LinearLayout.VERTICAL yields a horizontal pane.
            this.vertical = (orientation == LinearLayout.VERTICAL);
            sv=vertical ? new ScrollView(context) : new HorizontalScrollView(context);
            RelativeLayout.LayoutParams para2 = new RelativeLayout.LayoutParams(
            		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            para2.setMargins(x, y, 0, 0);
            para2.width=w;
            para2.height=h;
            sv.setLayoutParams(para2);
            sv.addView(layout);
            // The pane attaches itself to the activity's root layout on construction, so the
            // caller only keeps the returned object.
            DynamicActivity.this.layout_activity.addView(sv);
    	}
    }
    
    protected DynaScroView makeVertScroView(int x,int y,int w,int h){
    	DynaScroView ret=new DynaScroView(this,LinearLayout.VERTICAL,x,y,w,h);
    	return ret;
    }
    protected DynaScroView makeHoriScroView(int x,int y,int w,int h){
    	DynaScroView ret=new DynaScroView(this,LinearLayout.HORIZONTAL,x,y,w,h);
    	return ret;
    }
    
    public class BmpButton extends BitmapButton{
    	public BmpButton(BitmapRes img_up,BitmapRes img_dn,int x,int y){
    		super(getThis(),layout_activity,img_up,img_dn,x,y);
    	}
    }
    
    /**
     * Size, text and click listener are fixed at creation, and the button is added straight to the
     * root layout.
     */
    protected Button makeButton(int x,int y,int w,int h,int size,String text,View.OnClickListener cb){
    	Button button=new Button(this);
		RelativeLayout.LayoutParams para1 = new RelativeLayout.LayoutParams(
    		w, h);
		para1.setMargins(x, y, 0, 0);
        button.setLayoutParams(para1);
        button.setText(text);
        button.setTextSize(size);
        button.setOnClickListener(cb);
        layout_activity.addView(button);
        return button;
    }
    
    protected TextView makeTextView(int x,int y,int size,String text){
    	return makeTextView(layout_activity,x,y,size,text);
    }
    /**
     * Lets callers place the text inside a layout other than the root, such as a DynaScroView's
     * inner layout.
     */
    protected TextView makeTextView(RelativeLayout layout,int x,int y,int size,String text){
    	TextView text_view=new TextView(this);
    	RelativeLayout.LayoutParams para1 = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	para1.setMargins(x, y, 0, 0);
    	text_view.setLayoutParams(para1);
    	text_view.setText(text);
    	text_view.setTextSize(size);
    	layout.addView(text_view);
    	return text_view;
    }
 
    protected void setSwitch(IndexSwitch s,boolean act){}
    /**
     * The two shorter overloads default to the root layout and, for this one, black text.
     */
    protected IndexSwitch makeIndexSwitch(int x,int y,int size,String text,int i,CompoundButton.OnCheckedChangeListener listener){
    	return makeIndexSwitch(layout_activity,Color.BLACK,x,y,size,text,i,listener);
    }
    protected IndexSwitch makeIndexSwitch(int color,int x,int y,int size,String text,int i,CompoundButton.OnCheckedChangeListener listener){
    	return makeIndexSwitch(layout_activity,color,x,y,size,text,i,listener);
    }
    protected IndexSwitch makeIndexSwitch(RelativeLayout layout,int color,int x,int y,int size,String text,int i,CompoundButton.OnCheckedChangeListener listener){
    	IndexSwitch index_switch=new IndexSwitch(this,i);
    	RelativeLayout.LayoutParams para1 = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	para1.setMargins(x, y, 0, 0);
    	index_switch.setLayoutParams(para1);
    	index_switch.setTextSize(size);
    	index_switch.setTextColor(color);
    	index_switch.setText(text);
    	// The listener is stored on the switch as well as registered, so it stays reachable from
    	// the IndexSwitch object.
    	index_switch.cb=listener;
    	index_switch.setOnCheckedChangeListener(listener);
    	layout.addView(index_switch);
    	return index_switch;
    }
    
    protected DynaSpinner makeSpinner(int x,int y,int w,int h,String[] sets,int index,ItemCB cb){
    	DynaSpinner spinner=new DynaSpinner(this);
    	RelativeLayout.LayoutParams para1 = new RelativeLayout.LayoutParams(
    			w, h);
    	para1.setMargins(x, y, 0, 0);
        spinner.setLayoutParams(para1);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spinner_option, sets);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new SpinnerSelected(cb));
        spinner.setSelection(index);
        // The item array is kept on the spinner so code holding the spinner can map an index back
        // to its text.
        spinner.sets=sets;
        layout_activity.addView(spinner);
    	return spinner;
    }
    /**
     * Swaps in a new adapter built from sets and updates spinner.sets; a null spinner is ignored.
     */
    protected void updateSpinnerItem(DynaSpinner spinner,String[] sets){
    	if(spinner!=null){
    		spinner.sets=sets;
    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spinner_option, sets);
    		spinner.setAdapter(adapter);
    	}
    }
    public EditText makeEditText(int x,int y,int w,int h,String s,int length,ItemCB cb){
        EditText text=new EditText(this);
    	RelativeLayout.LayoutParams para1 = new RelativeLayout.LayoutParams(w,h);
    	para1.setMargins(x, y, 0, 0);
    	text.setLayoutParams(para1);
    	// Without a callback the field still edits, but nothing is notified; with one, the text is
    	// passed on only when the keyboard's Done or Next action fires, through EditorFinish.
    	if(cb!=null){
    		text.setOnEditorActionListener(new EditorFinish(cb));
    	}
    	text.setInputType(InputType.TYPE_CLASS_TEXT);
    	text.setSingleLine();
        text.setText(s);
        text.setTextColor(Color.BLACK);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP,24.0f);
        text.setBackgroundColor(Color.WHITE);
        InputFilter[] filterArray = new InputFilter[1];
        // Caps the number of characters that can be typed at length.
        filterArray[0] = new InputFilter.LengthFilter(length);
        text.setFilters(filterArray);
        layout_activity.addView(text);        
        return text;
    }
    
    /**
     * Vertical example: pane offset 0, lay_coor.offset 5, h 40 puts the first row at 5,5 and moves
     * the pane offset to 45; the next row lands at 5,50 and the offset becomes 90. For horizontal
     * panes the two coordinates swap roles.
     */
    UIObject createUIObj(DynaScroView sv_para,Coordinate lay_coor){
    	UIObject ui_obj;
		if(sv_para.vertical){
			ui_obj=new UIObject(getThis(),lay_coor.offset,lay_coor.offset+sv_para.offset,lay_coor.w,lay_coor.h);
		}else{
			ui_obj=new UIObject(getThis(),lay_coor.offset+sv_para.offset,lay_coor.offset,lay_coor.w,lay_coor.h);
		}
		// Advances by lay_coor.offset plus lay_coor.h whatever the orientation.
		sv_para.offset+=lay_coor.offset+lay_coor.h;
		return ui_obj;
    }
     
    protected void addScroItemJsonItem(DynaScroView sv_para,Coordinate lay_coor,String text,int item_x,int item_w,int item_h,JsonObj var,final String id){
    	UIObject ui_obj=createUIObj(sv_para,lay_coor);
    	ui_obj.addTextCenterVertical(10, text);
    	// A null var shows a fixed label in the field in place of a value.
    	ui_obj.addEditText(item_x,item_w,item_h,(var==null?"JsonObj消失:":var.getString(id)),
    			8,1,new ItemCB(var,id){
					@Override
					public void exec(Object obj) {
						JsonObj var=(JsonObj)data;
						String id=(String)data2;
						String val=(String)obj;
						var.put(id,val);
						Log.d("ScroItemJsonObj",var.tag+","+id+":"+val);
					}
    	});
    	sv_para.addView(ui_obj);
    }
    
    protected void addScroItemEditor(DynaScroView sv_para,Coordinate lay_coor,int item_x,int item_w,int item_h,JsonString var){
    	UIObject ui_obj=createUIObj(sv_para,lay_coor);
    	ui_obj.addTextCenterVertical(10, (var==null?"JsonObj消失:":var.getName()));
    	// A null var leaves the field's initial text null and labels the row with a fixed string.
    	ui_obj.addEditText(item_x,item_w,item_h,(var==null?null:var.v),
    			20,1,new ItemCB(var){
					@Override
					public void exec(Object obj) {
						JsonString var=(JsonString)data;
						String val=(String)obj;
						var.set(val);
						Log.d("ScroItemEditor",var.tag+","+val);
					}
    	});
    	sv_para.addView(ui_obj);
    }
    
    protected void addScroItemEditorIp(DynaScroView sv_para,Coordinate lay_coor,int item_x,int item_w,int item_h,JsonString var){
    	UIObject ui_obj=createUIObj(sv_para,lay_coor);
    	ui_obj.addTextCenterVertical(10, (var==null?"JsonObj消失:":var.getName()));
    	ui_obj.addEditText(item_x,item_w,item_h,(var==null?null:var.v),
    			20,1,new ItemCB(var){
					@Override
					public void exec(Object obj) {
						JsonString var=(JsonString)data;
						String val=(String)obj;
						// accept only dotted IPv4 addresses
						String reg="(([0-1]?[0-9]{1,2}\\.)|(2[0-4][0-9]\\.)|(25[0-5]\\.)){3}(([0-1]?[0-9]{1,2})|(2[0-4][0-9])|(25[0-5]))";
						Pattern pattern = Pattern.compile(reg) ;
						Matcher matcher=pattern.matcher(val);
						if(matcher.matches()){
							var.set(val);
							Log.d("ScroItemEditor",var.tag+","+val);
						}
					}
    	});
    	sv_para.addView(ui_obj);
    }
    
    protected void addScroItemCheckBox(DynaScroView sv_para,Coordinate lay_coor,int item_x,JsonInt var){
    	UIObject ui_obj=createUIObj(sv_para,lay_coor);
    	// A missing var shows the box unchecked.
    	boolean val=(var==null?false:var.getBoolean());
    	ui_obj.addTextCenterVertical(10, (var==null?"JsonObj消失:":var.getName()));
    	ui_obj.addCheckBox(item_x,val,new ItemCB(var){
				@Override
				public void exec(Object obj) {
					// Values that are not Boolean are ignored; true is stored as 1 and false as 0.
					if(obj instanceof Boolean){
						JsonInt var=(JsonInt)data;
						boolean v=(Boolean)obj;
						var.set(v?1:0);
					}
				}
    	});
    	sv_para.addView(ui_obj);
    }
    
    protected void addScroItemSwitch(DynaScroView sv_para,Coordinate lay_coor,int item_x,JsonInt var){
    	UIObject ui_obj=createUIObj(sv_para,lay_coor);
    	String name=(var==null?"JsonObj消失:":var.getName());
    	boolean val=(var==null?false:var.getBoolean());
    	ui_obj.addTextCenterVertical(10,name);
    	ui_obj.addSwitch(item_x,val,new ItemCB(var){
				@Override
				public void exec(Object obj) {
					// Same Boolean-to-1-or-0 mapping as the check box row, applied to a switch.
					if(obj instanceof Boolean){
						JsonInt var=(JsonInt)data;
						boolean v=(Boolean)obj;
						var.set(v?1:0);
					}
				}
    	});
        sv_para.addView(ui_obj);
    }
    
    /**
     * Builds one row holding total labelled switches, each bound to one index of the JSON int
     * array.
     */
    protected void addScroItemSwitchSets(DynaScroView sv_para,Coordinate lay_coor,int name_x,String names,int item_x,JsonIntArray var,int total){
    	UIObject ui_obj=createUIObj(sv_para,lay_coor);
    	String name=(var==null?"JsonObj消失:":var.getName());
    	ui_obj.addTextCenterVertical(10,name);
    	int y=10;
    	for(int i=0;i<total;i++){
    		boolean val=(var==null?false:var.getBoolean(i));
    		// Each label is names followed by the index, so names "ch" gives "ch0", "ch1" and so
    		// on.
    		ui_obj.addTextCenterVertical(name_x,y,names+""+i);
    		// The index i is carried in the ItemCB and read back as idx, so each switch writes
    		// only its own array slot.
    		ui_obj.addSwitch(item_x,y,val,new ItemCB(var,i){
				@Override
				public void exec(Object obj) {
					if(obj instanceof Boolean){
						JsonIntArray var=(JsonIntArray)data;
						boolean v=(Boolean)obj;
						var.set(idx,v?1:0);
					}
				}
        	});
    		// Sub-rows are spaced 45 pixels apart, starting at 10: 10, 55, 100 and so on.
    		y+=45;
    	}
        sv_para.addView(ui_obj);
    }
    
    protected void addScroItemSpinner(DynaScroView sv_para,Coordinate lay_coor,int item_x,int item_w,int item_h,JsonInt var){
    	UIObject ui_obj=createUIObj(sv_para,lay_coor);
    	ui_obj.addTextCenterVertical(10,(var==null?"JsonObj消失:":var.getName()));
    	// A null var gives an empty item list with selection 0.
    	ui_obj.addSpinnerVertical(item_x,item_w,item_h,(var==null?new String[0]:var.getItems()),(var==null?0:var.v),new ItemCB(var){
				@Override
				public void exec(Object obj) {
					// Only Integer values are stored, as the selected index.
					if(obj instanceof Integer){
						JsonInt var=(JsonInt)data;
						int val=(Integer)obj;
						var.set(val);
					}
				}
    	});
        sv_para.addView(ui_obj);
    }
    
    /**
     * The Cnfg_ classes bind a JSON node wrapper to this activity's main_handler; being inner
     * classes, they need an enclosing DynamicActivity instance.
     */
    public class Cnfg_Obj extends JsonObj{
		public Cnfg_Obj(JsonVar node) {
			super(node,main_handler);
		}
    	
    }
    
    public class Cnfg_String extends JsonString{
		public Cnfg_String(JsonVar node) {
			super(node,main_handler);
		}
    	
    }
    
    public class Cnfg_Int extends JsonInt{
		public Cnfg_Int(JsonVar node) {
			super(node,main_handler);
		}
    	
    }
    
    public class Cnfg_IntArray extends JsonIntArray{
		public Cnfg_IntArray(JsonVar node) {
			super(node,main_handler);
		}
    	
    }
}
