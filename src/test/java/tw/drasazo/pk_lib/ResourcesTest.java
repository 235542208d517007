/*
 * Checks that R's numbers reach the right packed resources: the layout id's type and entry name
 * read back as layout/logo, inflating it gives a view whose progressBar_logo is a ProgressBar, and
 * cmn_zz_13 decodes to a bitmap 230 pixels wide.
 */
package tw.drasazo.pk_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packed resources carry the numbers of the committed R. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void layoutIdAndDrawableResolveByRNumbers() {
        Application app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        assertEquals("layout/logo", res.getResourceTypeName(R.layout.logo) + "/" + res.getResourceEntryName(R.layout.logo));
        // With a null parent the layout is inflated on its own, so findViewById searches only the
        // logo tree.
        View logo = LayoutInflater.from(app).inflate(R.layout.logo, null);
        assertTrue(logo.findViewById(R.id.progressBar_logo) instanceof ProgressBar);
        Bitmap key = BitmapFactory.decodeResource(res, R.drawable.cmn_zz_13);
        assertNotNull(key);
        assertEquals(230, key.getWidth());
    }
}
