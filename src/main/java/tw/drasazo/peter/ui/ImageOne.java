/*
 * Wraps a bitmap from the parent class in an ImageView that is added to a RelativeLayout at a
 * fixed top-left offset given by margins, and lets the shown bitmap be swapped later.
 */
package tw.drasazo.peter.ui;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ImageOne extends BmpOne {
    ImageView view;
    private int x, y;
    public ImageOne(Context cst, RelativeLayout layout_activity, ResBMP img, int x, int y) {
        super(cst, img);
        this.x = x;
        this.y = y;
        init(cst, layout_activity, x, y);
    }
    public ImageOne(Context cst, RelativeLayout layout_activity, int img, int x, int y) {
        super(cst, img);
        this.x = x;
        this.y = y;
        init(cst, layout_activity, x, y);
    }
    private void init(Context cst, RelativeLayout layout_activity, int x, int y) {
        view = new ImageView(cst);
        RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        para.setMargins(x, y, 0, 0);
        view.setLayoutParams(para);
        layout_activity.addView(view);
        view.setImageBitmap(bmp);
    }
    public ImageView get_view() { return view; }
    public void set_bmp(ResBMP new_img) {
        // set_bmp pushes the inherited bmp to the view after load_bmp, so the view shows whatever
        // load_bmp left there.
        load_bmp(new_img);
        view.setImageBitmap(bmp);
    }
    public void set_bmp(int new_id) {
        load_bmp(new_id);
        view.setImageBitmap(bmp);
    }
    /**
     * view is null afterward, so no set_bmp call may follow destroy.
     */
    public void destroy() {
        view = null;
        super.recycle_bmp();
    }
}
