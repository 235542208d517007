/*
 * Robolectric test that the manifest declares EntryService. It also checks that launching through
 * AppHost reaches MainActivity and shows the service's start toast and its countdown toast.
 */
package tw.drasazo.peter.Entry;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.drasazo.phv541_r1.AppHost;
import tw.drasazo.phv541_r1.MainActivity;

/** Job 14: the app's start starts EntryService, declared in the manifest, which shows its start and countdown toasts. */
@RunWith(RobolectricTestRunner.class)
public class EntryServiceTest {
    final AppHost host = new AppHost();

    /**
     * Ends every screen after each test, so the back end is shut down before the next test starts.
     */
    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void appStartStartsTheServiceWithItsCountdownToast() {
        // resolveService returns null when no manifest entry matches the explicit intent.
        assertNotNull("declared in the manifest",
                host.app.getPackageManager().resolveService(new Intent(host.app, EntryService.class), 0));
        host.launch().waitFor(MainActivity.class, 20000);
        assertTrue(ShadowToast.showedToast("Hello! Service 03 start! "));
        assertTrue(ShadowToast.showedToast("Hello! Service 03: 10"));
    }
}
