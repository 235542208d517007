/*
 * Drives an on-screen keypad that collects up to length_max keys and shows them as a row of
 * images. Every button shares one callback that routes its Key into press, which appends, deletes,
 * swaps the active button set or builds the dialed string from the shared disp_buf and buf_idx.
 */
package tw.drasazo.peter.ui;

import android.content.Context;
import android.widget.RelativeLayout;

import tw.drasazo.peter.Var.ItemCB;

public class IDKeyPad {
    private static final String LOG_TAG = IDKeyPad.class.getSimpleName();
    private boolean pad_alpha = false;
    private ImageOne[] image_dial_num;
    private ButtonDual[] num;
    private ButtonDual[] alpha;
    private ResBMP[] disp;
    private int buf_idx = 0;
    private int length_max;
    private Key[] disp_buf;
    private ItemCB cb;

    public IDKeyPad(Context ctx, RelativeLayout layout_activity, ButtonDual[] num, ButtonDual[] alpha, ResBMP[] disp, int x, int y, int width, int length_max) {
        this.num = num;
        this.alpha = alpha;
        this.disp = disp;
        this.length_max = length_max;
        this.disp_buf = new Key[length_max];
        for (int i=0; i<disp_buf.length; i++)
            disp_buf[i] = Key.Null;
        this.image_dial_num = new ImageOne[length_max];
        // Lays the slots left to right on one row: with x=10 and width=30 they sit at 10, 40 and
        // 70.
        for (int i=0; i<image_dial_num.length; i++) {
            image_dial_num[i] = new ImageOne(ctx, layout_activity, (ResBMP)null, x, y);
            x += width;
        }
        this.cb = new ItemCB() {
                @Override
                public void exec(Object obj) {
                    press((Key)obj);
                }
            };
        for (ButtonDual b : num) {
            b.set_cb(cb);
            b.set_layout(layout_activity);
        }
        for (ButtonDual b: alpha) {
            b.set_cb(cb);
            b.set_layout(layout_activity);
            b.active(false);
        }
    }
    private ResBMP find_char_to_bmp(Key k) {
        for (ResBMP d : disp)
            if (d.key == k)
                return d;
        return null;
    }
    // shows the entered keys right-aligned, blank slots on the left
    private void disp_dial_num() {
        // With length_max=4 and buf_idx=2, slots 0 and 1 stay blank and slots 2 and 3 show
        // disp_buf[0] and disp_buf[1]; a key with no matching image also shows blank.
        int i = length_max;
        for (ImageOne img: image_dial_num) {
            if (i > buf_idx)
                img.set_bmp((ResBMP)null);
            else
                img.set_bmp(find_char_to_bmp(disp_buf[buf_idx-i]));
            i--;
        }
    }
    /**
     * Empty here, so nCall has an effect only where a subclass overrides it.
     */
    public void exec_call(String dial_num) {}
    private StringBuilder dial_num = new StringBuilder();
    private void press(Key key) {
        switch(key) {
        case nBP:
            if (buf_idx > 0) {
                // Backspace only moves the index back; the old key stays in disp_buf until
                // overwritten.
                buf_idx--;
                disp_dial_num();
            }
            break;
        case nSwap:
            if (pad_alpha) {
                pad_alpha = false;
                for (ButtonDual b : num)
                    b.active(true);
                for (ButtonDual b : alpha)
                    b.active(false);
            } else {
                pad_alpha = true;
                for (ButtonDual b : alpha)
                    b.active(true);
                for (ButtonDual b : num)
                    b.active(false);
            }
            break;
        case nCall:
            dial_num.setLength(0);
            int i = length_max;
            // Uses the same index mapping as the display, so the string is disp_buf[0..buf_idx-1]
            // in entry order, e.g. "12" after pressing 1 then 2.
            for (int idx=0; idx<length_max; idx++) {
                if (i <= buf_idx)
                    dial_num.append(disp_buf[buf_idx-i].asc);
                i--;
            }
            exec_call(dial_num.toString());
            break;
        default:
            // Once the buffer is full, further keys are dropped silently.
            if (buf_idx < length_max) {
                disp_buf[buf_idx++] = key;
                disp_dial_num();
            }
            break;
        }
    }
}
