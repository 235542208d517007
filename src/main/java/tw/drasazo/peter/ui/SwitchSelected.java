/*
 * Forwards each checked-state change to an ItemCB as a boxed Boolean; with a null callback the
 * change is ignored.
 */
package tw.drasazo.peter.ui;

import android.widget.CompoundButton;

import tw.drasazo.peter.Var.ItemCB;

public class SwitchSelected implements CompoundButton.OnCheckedChangeListener {
    ItemCB cb;
    public SwitchSelected(ItemCB cb) {
        this.cb = cb;
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean act) {
        if (this.cb != null)
            this.cb.exec(act);
    }
}
