package tw.drasazo.peter.Entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Job 6: EntryService, declared in the manifest, shows its countdown toast on each start command. */
@RunWith(RobolectricTestRunner.class)
public class EntryServiceTest {
    @Test
    public void eachStartCommandShowsTheNextCountdownToast() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, EntryService.class);
        assertNotNull("declared in the manifest", app.getPackageManager().resolveService(intent, 0));

        ServiceController<EntryService> service = Robolectric.buildService(EntryService.class, intent).create();
        assertEquals("Hello! Service 03 start! ", ShadowToast.getTextOfLatestToast());
        service.startCommand(0, 1);
        assertEquals("Hello! Service 03: 10", ShadowToast.getTextOfLatestToast());
        service.startCommand(0, 2);
        assertEquals("Hello! Service 03: 9", ShadowToast.getTextOfLatestToast());
        assertEquals(3, ShadowToast.shownToastCount());
        service.destroy();
    }
}
