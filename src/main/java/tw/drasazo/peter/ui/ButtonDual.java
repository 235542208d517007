/*
 * Two-image touch button over BmpDual that shows the down bitmap while pressed. When the touch
 * ends with UP, it runs the ItemCB with the key if one is set, and otherwise the overridable exec.
 * Constructors given a layout build and attach the ImageView at once; the others store the
 * position and wait for set_layout, which builds the view only the first time. active and the
 * image helpers use that view, so they must come after init.
 */
package tw.drasazo.peter.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import tw.drasazo.peter.Var.ItemCB;

public class ButtonDual extends BmpDual {
	Key key;
	
	private RelativeLayout layout_activity = null;
	private ImageView button;
	public int x = 0, y = 0;
	private ItemCB cb = null;

	// c'tors
	public ButtonDual(Context context, RelativeLayout layout_activity, int id_up, int id_dn, int x, int y) {
		super(context, id_up, id_dn);
		this.x = x;
		this.y = y;
		init(context, layout_activity, x, y);
	}
	public ButtonDual(Context context, RelativeLayout layout_activity, Bitmap img_up, Bitmap img_dn, int x, int y) {
		super(context, img_up, img_dn);
		this.x = x;
		this.y = y;
		init(context, layout_activity, x, y);
	}
	public ButtonDual(Context context, RelativeLayout layout_activity, ResBMP up, ResBMP dn, int x, int y) {
		super(context, up, dn);
		this.x = x;
		this.y = y;
		// The key comes from the down image's ResBMP; the ItemCB receives it on release.
		key = dn.key;
		init(context, layout_activity, x, y);
	}
	public ButtonDual(Context context, ResBMP up, ResBMP dn, int x, int y, ItemCB cb_obj) {
		super(context, up, dn);
		this.x = x;
		this.y = y;
		key = dn.key;
		cb = cb_obj;
	}
	public ButtonDual(Context context, ResBMP up, ResBMP dn, int x, int y, Key key_obj) {
		super(context, up, dn);
		this.x = x;
		this.y = y;
		key = key_obj;
	}

	//override this method to customize action
	public void exec(View view) {
		
	}
	
	public void set_layout(RelativeLayout layout_activity) {
		if (this.layout_activity == null)
			init(context, layout_activity, x, y);
	}
	
	public void set_cb(ItemCB cb_obj) {
		cb = cb_obj;
	}
	
	public void active(boolean yes) {
		if (yes) {
			button.setEnabled(true);
			image_up();
		} else {
			button.setEnabled(false);
			image_hide();
		}
	}
	
	void init(Context context, RelativeLayout layout_activity, int x, int y) {
		button = new ImageView(this.context);
		RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		para.setMargins(x, y, 0, 0);
		button.setLayoutParams(para);
		image_up();
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent r) {
				if (r.getAction() == MotionEvent.ACTION_DOWN) {
					image_down();
				}
				else {
					// Any non-MOVE event, CANCEL included, restores the up image; only UP goes on
					// to fire an action.
					if (r.getAction() != MotionEvent.ACTION_MOVE)
						image_up();
					if (r.getAction() == MotionEvent.ACTION_UP) {
						if (cb == null)
							exec(button);
						else
							cb.exec(key);
					}
				}
				return true;
			}
		});
		// layout_activity is set only after attaching, and set_layout checks it, so a second
		// set_layout call adds no second view.
		layout_activity.addView(button);
		this.layout_activity = layout_activity;
	}
	public void destroy() {
		// Only bitmaps decoded from ids are recycled; wrapped ones belong to their caller.
		button = null;
		super.recycle_bmp();
	}
	private void image_up() { 
		button.setImageBitmap(bmp_up); 
	}
	private void image_down() { 
		button.setImageBitmap(bmp_dn); 
	}
	private void image_hide() { button.setImageBitmap(null); }
}
