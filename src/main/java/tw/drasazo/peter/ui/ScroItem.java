/*
 * Holds the images, callback and optional text labels for one scroll-list entry and, when
 * set_layout is called, builds them into the given RelativeLayout: a ButtonDual at the origin with
 * each label's TextView added after it.
 */
package tw.drasazo.peter.ui;

import android.content.Context;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.drasazo.peter.Var.ItemCB;

public class ScroItem {
    final Context context;
    final ResBMP up;
    final ResBMP dn;
    ItemCB cb;
    RelativeLayout layout;
    ButtonDual button;
    ResText[] txts;
    public ScroItem(Context context, ResBMP up, ResBMP dn, ItemCB cb) {
        this.context = context;
        this.up = up;
        this.dn = dn;
        this.cb = cb;
    }
    public ScroItem(Context context, ResBMP up, ResBMP dn, ResText[] txts, ItemCB cb) {
        this.context = context;
        this.up = up;
        this.dn = dn;
        this.cb = cb;
        this.txts = txts;
    }
    public void set_layout(RelativeLayout layout) {
        // Builds a new button on every call.
        button = new ButtonDual(context, up, dn, 0, 0, cb);
        button.set_layout(layout);
        if (txts != null) {
            for (ResText txt: txts) {
                TextView text = new TextView(context);
                // a negative coordinate means centered on that axis
                int x, y;
                // For txt.x=-1 and txt.y=20 the label gets left margin 0 plus CENTER_HORIZONTAL
                // and sits 20 pixels from the top; the margin is zeroed so it cannot skew
                // centering.
                x = txt.x < 0
                    ? 0
                    : txt.x;
                y = txt.y < 0
                    ? 0
                    : txt.y;
                RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                para.setMargins(x, y, 0, 0);
                if (txt.x < 0)
                    para.addRule(RelativeLayout.CENTER_HORIZONTAL);
                if (txt.y < 0)
                    para.addRule(RelativeLayout.CENTER_VERTICAL);
                text.setLayoutParams(para);
                text.setText(txt.s);
                text.setTextColor(txt.color);
                // Label size is fixed at 24 sp whatever the ResText holds.
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                layout.addView(text);
            }
        }
        this.layout = layout;
    }
}
