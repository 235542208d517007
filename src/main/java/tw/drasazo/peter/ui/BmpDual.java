/*
 * Pair of up and down bitmaps that either wraps existing bitmaps or decodes two resource ids
 * itself. bmp_self_recycle is true only for the id constructor, and load_bmp and recycle_bmp act
 * only then, so borrowed bitmaps are never recycled here.
 */
package tw.drasazo.peter.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BmpDual {
	final Context context;
	public Bitmap bmp_up, bmp_dn;
	private final boolean bmp_self_recycle;
	private int id_up, id_dn;
	
	public BmpDual(Context context, Bitmap img_up, Bitmap img_dn) {
		this.context = context;
		bmp_up = img_up;
		bmp_dn = img_dn;
		bmp_self_recycle = false;
	}
	public BmpDual(Context context, int id_up, int id_dn) {
		this.context = context;
		this.id_up = id_up;
		this.id_dn = id_dn;
		bmp_self_recycle = true;
		load_bmp();
	}
	public BmpDual(Context context, ResBMP up, ResBMP dn) {
		this.context = context;
		bmp_up = up.bmp;
		bmp_dn = dn.bmp;
		bmp_self_recycle = false;
	}
	private void load_bmp() {
		if (bmp_self_recycle) {
			bmp_up = BitmapFactory.decodeResource(context.getResources(), id_up);
			bmp_dn = BitmapFactory.decodeResource(context.getResources(), id_dn);
		}
	}
	/**
	 * The bitmap fields keep pointing at the recycled bitmaps afterwards, so nothing should draw
	 * them after this call.
	 */
	public void recycle_bmp() {
		if (bmp_self_recycle) {
			if (bmp_up != null)
				bmp_up.recycle();
			if (bmp_dn != null)
				bmp_dn.recycle();
		}
	}
}
