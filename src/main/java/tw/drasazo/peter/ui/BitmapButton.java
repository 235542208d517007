/*
 * Image button built on UIObject that swaps between an up and a down BitmapRes as it is touched
 * and calls exec when a touch ends. Each constructor wires its own touch listener to the shared
 * image helpers. The second one goes through buttonPush and buttonRelease, which other objects can
 * also reach through sendEvent, so pushing one button can release buttons in other layouts.
 */
package tw.drasazo.peter.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * The first constructor adds the view to the given layout. The second adds it to the layout from
 * makeLayout and keeps the pressed look until another button is pushed.
 */
public class BitmapButton extends UIObject {
	public ImageView imageView = null;
	BitmapRes up, dn;
	Key key;
	public BitmapButton(Context context, RelativeLayout layout, BitmapRes img_up, BitmapRes img_dn, int x, int y) {
		up = img_up;
		dn = img_dn;
		imageView = new ImageView(context);
		RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		para.setMargins(x, y, 0, 0);
		imageView.setLayoutParams(para);
		imageView.setImageBitmap(img_up.bmp);
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent r) {
				if (r.getAction() == MotionEvent.ACTION_DOWN)
					image_down();
				else {
					// Any non-MOVE event, CANCEL included, restores the up image, so a cancelled
					// touch neither stays pressed nor calls exec.
					if (r.getAction() != MotionEvent.ACTION_MOVE)
						image_up();
					if (r.getAction() == MotionEvent.ACTION_UP) {
						image_up();
						exec(null);						
					}
				}
				// Returning true consumes DOWN, which keeps the later MOVE and UP events of the
				// same gesture coming to this listener.
				return true;
			}
		});
		layout.addView(imageView);
	}
	public BitmapButton(Context context, BitmapRes img_up, BitmapRes img_dn, int x, int y, int w, int h) {
		up = img_up;
		dn = img_dn;
		makeLayout(context, x, y, w, h);
		
		imageView = new ImageView(context); 
		RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		para.setMargins(1, 1, 0, 0);
		imageView.setLayoutParams(para);
		imageView.setImageBitmap(img_up.bmp);
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent r) {
				if (r.getAction() == MotionEvent.ACTION_DOWN)
					image_down();
				else {
					// For UP this first shows the up image, and then buttonPush sets the down
					// image again, so the button ends up pressed.
					if (r.getAction() != MotionEvent.ACTION_MOVE)
						buttonRelease();
					if (r.getAction() == MotionEvent.ACTION_UP)
						buttonPush();
				}
				return true;
			}
		});
		layout.addView(imageView);
	}
	void buttonPush() {
		// Releases every object whose layout differs from this one. Objects sharing this
		// layout, including this button, keep their state.
		for (UIObject o: objList)
			if (o.layout != layout)
				o.sendEvent(Event.ButtonRelease);	
		image_down();
		exec(null);
	}
	void buttonRelease() {
		image_up();
	}
	/**
	 * ButtonPush and ButtonRelease let other objects run the same steps a touch ends with; other
	 * events are ignored.
	 */
	@Override
	public void sendEvent(Event e) {
		if (e == Event.ButtonPush)
			buttonPush();
		if (e == Event.ButtonRelease)
			buttonRelease();
	}
	private void image_up() { 
		imageView.setImageBitmap(up.bmp); 
	}
	private void image_down() { 
		imageView.setImageBitmap(dn.bmp); 
	}
	private void image_hide() { imageView.setImageBitmap(null); }
	/**
	 * Disabling the view also blanks its image; enabling shows the up image even if the button was
	 * left pressed.
	 */
	public void active(boolean yes) {
		if (yes) {
			imageView.setEnabled(true);
			image_up();
		} else {
			imageView.setEnabled(false);
			image_hide();
		}
	}
}
