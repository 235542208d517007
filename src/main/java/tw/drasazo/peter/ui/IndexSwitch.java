/*
 * A Switch tagged with an index and an object that can change its checked state while holding back
 * its real listener, cb, for one event.
 */
package tw.drasazo.peter.ui;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Switch;

public class IndexSwitch extends Switch implements CompoundButton.OnCheckedChangeListener {
    public int index = 0;
    CompoundButton.OnCheckedChangeListener cb;
    public Object obj;
    IndexSwitch(Context cst, int index) {
        super(cst);
        this.index = index;
    }
    IndexSwitch(Context cst, Object obj) {
        super(cst);
        this.obj = obj;
    }
    IndexSwitch(Context cst, Object obj, int index) {
        super(cst);
        this.index = index;
        this.obj = obj;
    }
    public void intoDaze() {
        this.setOnCheckedChangeListener(this);
    }
    // a change made here swallows one event before the real listener is restored
    public void changeChecked(boolean act) {
        boolean cur = isChecked();
        // Installs the swallowing listener only when the state really changes; setChecked with an
        // unchanged value fires no event, so the listener would stay and eat the next user toggle.
        if (act != cur)
            this.setOnCheckedChangeListener(this);
        setChecked(act);
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean act) {
        this.setOnCheckedChangeListener(this.cb);
    }
}
