/*
 * Turns a text field's keyboard Done or Next action into a call of the given ItemCB with the
 * field's current text, hiding the soft keyboard first.
 */
package tw.drasazo.peter.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import tw.drasazo.peter.Var.ItemCB;

public class EditorFinish implements TextView.OnEditorActionListener{
	ItemCB cb;
	public EditorFinish(ItemCB cb){
		this.cb=cb;
	}
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Other actions return false and keep their default handling; with a null cb the keyboard
		// is still hidden and the action consumed.
		if (actionId == EditorInfo.IME_ACTION_DONE||
			actionId == EditorInfo.IME_ACTION_NEXT) {
			String text=v.getText().toString();
	        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	        handled = true;
	        if(cb!=null){
	        	cb.exec(text);
	        }
	    }
	    return handled;
	}

}
