/*
 * Checkbox listener that forwards each checked state to an ItemCB, except the first change it
 * sees.
 */
package tw.drasazo.peter.ui;

import android.widget.CompoundButton;

import tw.drasazo.peter.Var.ItemCB;

public class CheckBoxSelected implements CompoundButton.OnCheckedChangeListener {
	ItemCB cb;
	boolean first = true;
	public CheckBoxSelected(ItemCB c) {
		cb = c;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// With no callback the first-change flag is never cleared.
		if (cb == null)
			return;
		// the first change notification is skipped
		if (!first)
			cb.exec(isChecked);			
		first = false;
	}

}
