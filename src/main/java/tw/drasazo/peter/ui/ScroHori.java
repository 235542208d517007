/*
 * Fills a HorizontalScrollView with one horizontal row holding a fresh RelativeLayout per item, in
 * array order, each filled by the item's set_layout before being added.
 */
package tw.drasazo.peter.ui;

import android.content.Context;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ScroHori {
    public ScroHori(Context ctx, HorizontalScrollView hscro_select, ScroItem[] scro_items) {
        LinearLayout layout_select = new LinearLayout(ctx);
        LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout_select.setLayoutParams(para);
        layout_select.setOrientation(LinearLayout.HORIZONTAL);

        RelativeLayout layout_test_item;
        for (ScroItem item: scro_items) {
            layout_test_item = new RelativeLayout(ctx);
            item.set_layout(layout_test_item);
            layout_select.addView(layout_test_item);
        }
        // A scroll view hosts only one direct child, so building twice into the same view throws.
        hscro_select.addView(layout_select);
    }
}
