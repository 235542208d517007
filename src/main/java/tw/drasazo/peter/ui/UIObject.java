/*
 * Builds a positioned panel: a RelativeLayout placed by left/top margins x, y and sized w by h
 * inside its parent, then filled with labels, spinners, switches, check boxes and text fields.
 * Each add method creates one child view, places it either by explicit x/y margins or by x plus
 * vertical centring, wires its change listener to an ItemCB, and appends it to the same layout.
 * The add methods read context and layout, so makeLayout, directly or through the five-argument
 * constructor, must run first.
 */
package tw.drasazo.peter.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.util.TypedValue;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import tw.drasazo.peter.Var.ItemCB;
import tw.drasazo.pk_lib.R;

public class UIObject {
	/**
	 * Container every add method appends to; it stays null until makeLayout runs.
	 */
	protected RelativeLayout layout;
	protected Context context;
	protected ArrayList<UIObject> objList;
	
	public static enum Event{
		ButtonRelease,
		ButtonPush
	}

	public int x=0, y=0, w=0, h=0;

	/**
	 * Leaves context and layout null, so makeLayout must be called before any add method.
	 */
	public UIObject(){}
	public UIObject(Context context, int x, int y, int w, int h){
		this.makeLayout(context, x, y, w, h);
		this.layout.setBackgroundColor(Color.LTGRAY);
	}

	/**
	 * Does nothing here; subclasses can override it to react to a button push or release.
	 */
	public void sendEvent(Event event) {
		
	}
	public void exec(Object obj){
		
	}

	/**
	 * Example: makeLayout(ctx, 100, 50, 300, 80) puts the panel 100 px from the parent's left and
	 * 50 px from its top, 300 px wide and 80 px high. The WRAP_CONTENT given to the constructor is
	 * replaced by w and h.
	 */
	protected void makeLayout(Context context, int x, int y, int w, int h) {
		this.context = context;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;

		layout = new RelativeLayout(context);
		LayoutParams para = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		para.setMargins(x, y, 0, 0);
		para.width = w;
		para.height = h;
		layout.setLayoutParams(para);
	}

	public void setObjList(ArrayList<UIObject> objList) {
		this.objList = objList;
	}

	public void addTextCenter(String title) {
		TextView text = new TextView(this.context);
		RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		para.setMargins(0, 0, 0, 0);
		para.addRule(RelativeLayout.CENTER_HORIZONTAL);
		para.addRule(RelativeLayout.CENTER_VERTICAL);
		text.setLayoutParams(para);
		text.setText(title);
		text.setTextColor(Color.BLACK);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		layout.addView(text);
	}
	

	/**
	 * Only the left offset x is given; CENTER_VERTICAL centres the spinner within the panel's
	 * height.
	 */
	public void addSpinnerVertical(int x, int w, int h, String[] lst, int init, ItemCB cb) {
	    Spinner spinner = new Spinner(this.context);
		RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
				w, h);
		para.setMargins(x, 0, 0, 0);
		para.addRule(RelativeLayout.CENTER_VERTICAL);
		spinner.setLayoutParams(para);
		// Each entry of lst becomes one row drawn with the spinner_option layout; init is an index
		// into lst.
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this.context,R.layout.spinner_option,lst);
		spinner.setAdapter(aa);
		spinner.setOnItemSelectedListener(new SpinnerSelected(cb));
		spinner.setSelection(init);
		this.layout.addView(spinner);
	}
	
	/**
	 * Example: addSpinner(10, 20, 200, 60, ...) places a 200 x 60 spinner 10 px from the panel's
	 * left and 20 px from its top.
	 */
	public void addSpinner(int x, int y, int w, int h, String[] lst, int init, ItemCB cb) {
	    Spinner spinner = new Spinner(this.context);
		RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
				w, h);
		para.setMargins(x, y, 0, 0);
		spinner.setLayoutParams(para);
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this.context,R.layout.spinner_option,lst);
		spinner.setAdapter(aa);
		spinner.setOnItemSelectedListener(new SpinnerSelected(cb));
		spinner.setSelection(init);
		this.layout.addView(spinner);
	}
	
	public void addSwitch(int x, boolean init, ItemCB cb) {
		Switch box = new Switch(this.context);
		LayoutParams para = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		para.setMargins(x, 0, 0, 0);
		para.addRule(RelativeLayout.CENTER_VERTICAL);
		box.setLayoutParams(para);
		// setChecked runs before the listener is attached, so the initial state is not reported to
		// cb.
		box.setChecked(init);
		box.setOnCheckedChangeListener(new SwitchSelected(cb));
		this.layout.addView(box);
	}
	
	public void addSwitch(int x, int y, boolean init, ItemCB cb) {
		Switch box = new Switch(this.context);
		LayoutParams para = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		para.setMargins(x, y, 0, 0);
		box.setLayoutParams(para);
		box.setChecked(init);
		box.setOnCheckedChangeListener(new SwitchSelected(cb));
		this.layout.addView(box);
	}

	public void addCheckBox(int x, boolean init, ItemCB cb) {
		CheckBox box = new CheckBox(this.context);
		LayoutParams para = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		para.setMargins(x, 0, 0, 0);
		para.addRule(RelativeLayout.CENTER_VERTICAL);
		box.setLayoutParams(para);
		// Unlike addSwitch, the listener is attached before setChecked, so an init of true changes
		// the state and is reported through CheckBoxSelected to cb.
		box.setOnCheckedChangeListener(new CheckBoxSelected(cb));
		box.setChecked(init);
		this.layout.addView(box);
	}

	public void addTextCenterVertical(int x, String title) {
		TextView text = new TextView(this.context);
		RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		para.setMargins(x, 0, 0, 0);
		para.addRule(RelativeLayout.CENTER_VERTICAL);
		text.setLayoutParams(para);
		text.setText(title);
		text.setTextColor(Color.BLACK);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		layout.addView(text);
	}

	/**
	 * This overload adds no centring rule; the label sits at margins x, y from the panel's
	 * top-left.
	 */
	public void addTextCenterVertical(int x, int y, String title) {
		TextView text = new TextView(this.context);
		RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		para.setMargins(x, y, 0, 0);
		text.setLayoutParams(para);
		text.setText(title);
		text.setTextColor(Color.BLACK);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		layout.addView(text);
	}

	/**
	 * lengh caps the character count through a LengthFilter, type goes straight to setInputType,
	 * and editor actions reach cb through EditorFinish.
	 */
	public void addEditText(int x, int w, int h, String text, int lengh, int type, final ItemCB cb) {
		EditText et = new EditText(context);
		LayoutParams para = new LayoutParams(w, h);
		para.setMargins(x, 0, 0, 0);
		para.addRule(RelativeLayout.CENTER_VERTICAL);
		et.setLayoutParams(para);
		et.setOnEditorActionListener(new EditorFinish(cb));
		et.setInputType(type);
		et.setSingleLine();
		et.setText(text);
		et.setTextColor(Color.BLACK);
		et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		et.setBackgroundResource(R.drawable.edit_text_style);

		InputFilter[] filterArray = new InputFilter[] { 
				new InputFilter.LengthFilter(lengh)
		};
		et.setFilters(filterArray);
		layout.addView(et);
	}

}
