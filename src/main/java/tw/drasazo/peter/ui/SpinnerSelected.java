/*
 * Forwards spinner selections to an ItemCB as the boxed position index, optionally skipping the
 * selection event a spinner reports when it is first set up.
 */
package tw.drasazo.peter.ui;

import android.view.View;
import android.widget.AdapterView;

import tw.drasazo.peter.Var.ItemCB;

public class SpinnerSelected implements AdapterView.OnItemSelectedListener {
    boolean first = true;
    ItemCB cb;
    public SpinnerSelected(ItemCB cb) {
        this.cb = cb;
    }
    public SpinnerSelected(boolean createInit, ItemCB cb) {
        // createInit=true clears first, so even the initial event reaches cb.
        first = !createInit;
        this.cb = cb;
    }
    // the first selection (made on creation) is ignored unless createInit was set
    @Override
    public void onItemSelected(AdapterView<?> av, View view, int idx, long id) {
        if ((!(first)) && (cb != null))
            cb.exec(idx);
        first = false;
    }
    @Override
    public void onNothingSelected(AdapterView<?> av) {}
}
