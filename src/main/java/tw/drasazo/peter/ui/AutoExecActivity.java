/*
 * Activity whose setBundleData hook accepts a Bundle and does nothing with it.
 */
package tw.drasazo.peter.ui;

import android.app.Activity;
import android.os.Bundle;

public class AutoExecActivity extends Activity
{
	public void setBundleData(Bundle b) {}
}
