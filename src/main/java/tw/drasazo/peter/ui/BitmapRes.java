/*
 * Holds one bitmap decoded from a resource id; notRecycle marks it shared, so destroy leaves it
 * alive.
 */
package tw.drasazo.peter.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapRes {
	public Bitmap bmp;
	boolean recycle = true;
	public BitmapRes(Context context, int res_id) { 
		bmp = BitmapFactory.decodeResource(context.getResources(), res_id);
	}
	public void notRecycle() { recycle = false; }
	/**
	 * decodeResource can return null, hence the check.
	 */
	public void destroy() {	
		if (recycle && bmp != null) {
			bmp.recycle(); 	
		}
	}
}
