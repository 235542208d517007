/*
 * Mirrors the horizontal builder but stacks the items vertically inside a ScrollView, giving each
 * item's RelativeLayout one pixel of padding on every side before the item fills it.
 */
package tw.drasazo.peter.ui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class ScroVert {
    public ScroVert(Context ctx, ScrollView scro_select, ScroItem[] scro_items) {
        LinearLayout layout_select = new LinearLayout(ctx);
        LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout_select.setLayoutParams(para);
        layout_select.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout layout_test_item;
        for (ScroItem item: scro_items) {
            layout_test_item = new RelativeLayout(ctx);
            layout_test_item.setPadding(1, 1, 1, 1);
            item.set_layout(layout_test_item);
            layout_select.addView(layout_test_item);
        }
        // ScrollView accepts a single direct child, so this constructor can run only once per
        // scroll view.
        scro_select.addView(layout_select);
    }
}
