/*
 * Single bitmap that is either decoded from a resource id and owned, or taken from a Bitmap or
 * ResBMP and not owned; an id of -1 marks the unowned case.
 */
package tw.drasazo.peter.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BmpOne {
	final Context context;
	public Bitmap bmp;
	private int id = -1;
	
	public BmpOne(Context context, int id) {
		this.context = context;
		this.id = id;
		load_bmp();
	}
	public BmpOne(Context context, Bitmap img) {
		this.context = context;
		bmp = img;
		id = -1;
	}
	public BmpOne(Context context, ResBMP m) {
		this.context = context;
		if (m != null)
			bmp = m.bmp;
		id = -1;
	}
	private void load_bmp() {
		if (id != -1)
			bmp = BitmapFactory.decodeResource(context.getResources(), id);
	}
	public void load_bmp(ResBMP new_img) {
		recycle_bmp();
		bmp = new_img != null ? new_img.bmp : null;
		id = -1;
	}
	public void load_bmp(int new_id) {
		recycle_bmp();
		id = new_id;
		load_bmp();
	}
	public void recycle_bmp() {
		// Resetting id makes a second call a no-op and keeps wrapped bitmaps from ever being
		// recycled; bmp still references the recycled bitmap.
		if (id != -1 && bmp != null) {
			bmp.recycle();
			id = -1;
		}
	}
}
