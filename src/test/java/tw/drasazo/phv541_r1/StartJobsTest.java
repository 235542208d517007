package tw.drasazo.phv541_r1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.drasazo.peter.Comm.CommLinkPrs;
import tw.drasazo.peter.Comm.CommSIPPrs;
import tw.drasazo.peter.Comm.ExtCommPrs;
import tw.drasazo.peter.Ehome.EhomePrs;
import tw.drasazo.peter.EhomeFeibit.EhomeFeibitPrs;
import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Entry.EntryPrs;
import tw.drasazo.peter.Entry.R1Prs;
import tw.drasazo.peter.Entry.SoundPrs;
import tw.drasazo.peter.Security.IOPrs;
import tw.drasazo.peter.Security.SecurityPrs;
import tw.drasazo.peter.Var.CnfgPrs;
import tw.drasazo.pk_lib.R;

/** Job 1: the launcher builds the whole back end, preloads the images and opens MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void launchBuildsBackEndPreloadsImagesAndOpensMain() {
        host.launch().waitFor(MainActivity.class, 20000);

        for (Class<?> c : new Class<?>[] {EntryPrs.class, CnfgPrs.class, R1Prs.class, IOPrs.class, SoundPrs.class,
                ExtCommPrs.class, CommLinkPrs.class, CommSIPPrs.class, SecurityPrs.class, EhomePrs.class,
                EhomeFeibitPrs.class})
            assertNotNull(c.getSimpleName() + " registered", EntryData.find_prs("StartJobsTest", c));

        LogoActivity logo = (LogoActivity) host.stack.getLast().get();
        ProgressBar bar = logo.findViewById(R.id.progressBar_logo);
        assertEquals(gloOP.combine_bmp().size(), bar.getMax());
        assertEquals(bar.getMax(), bar.getProgress());
        assertNotNull(gloOP.combine_bmp().get(0).bmp);
    }
}
