/*
 * Spinner that also holds its own array of names; the int overload of getSelectedItem reads that
 * array and not the adapter.
 */
package tw.drasazo.peter.ui;

import android.content.Context;
import android.widget.Spinner;

/**
 * Spinner that keeps the item names its adapter shows, so a position can be turned back into its name.
 */
public class DynaSpinner extends Spinner {
    public String[] sets;
    public DynaSpinner(Context context) {
        super(context);
    }
    /**
     * sets must be assigned before this is called, and pos must be a valid index into it.
     */
    public String getSelectedItem(int pos) {
        return sets[pos];
    }
}
