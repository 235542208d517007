/*
 * Checks the decisions MainActivity makes at start from the saved model file and the config
 * version file. Each test writes the r1 files before launch. It then checks the toast through
 * ShadowToast and what became of the files and of EntryData. tearDown stops the host after every
 * test.
 */
package tw.drasazo.phv541_r1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.drasazo.peter.Entry.EntryData;

/** MainActivity's start-time checks of the saved model and config version. */
@RunWith(RobolectricTestRunner.class)
public class MainStartRulesTest {
    final AppHost host = new AppHost();
    final File r1 = new File(host.internalSd, "r1");
    final File model = new File(r1, "test_model_type1.txt"), version = new File(r1, "sys_cnfg_ver1.txt"),
            cnfg = new File(r1, "sys_cnfg.json");

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void unknownSavedModelIsDroppedAndARestartAsked() throws IOException {
        // PX999 is used as a model the app does not know.
        AppHost.write(model, "PX999");
        AppHost.write(version, MainActivity.CNFG_VERSION);
        host.launch();
        // The waitUntil result is asserted, so a missing toast fails after 20 s instead of passing
        // quietly.
        assertTrue(host.waitUntil(() -> ShadowToast.showedToast("請重新執行"), 20000));
        // Both the model file and the version file must be deleted, so that the next start begins
        // without a model.
        assertFalse(model.exists());
        assertFalse(version.exists());
    }

    @Test
    public void olderConfigVersionRestoresTheModelsDefaults() throws IOException {
        AppHost.write(model, "PV540");
        AppHost.write(version, "V1.0.17");
        // The saved ID 00000077 differs from the asset's. Reading 00000001 after the start
        // therefore proves the config was replaced rather than kept.
        AppHost.write(cnfg, "{\"SystemWho\":{\"ID\":\"00000077\",\"SubID\":\"3\"}}");
        startRestoresTheDefaults();
    }

    @Test
    public void missingConfigVersionRestoresTheModelsDefaults() throws IOException {
        AppHost.write(model, "PV540");
        AppHost.write(cnfg, "{\"SystemWho\":{\"ID\":\"00000077\",\"SubID\":\"3\"}}");
        startRestoresTheDefaults();
    }

    /** The start restores PV540's defaults, stamps the version and loads the default ID. */
    void startRestoresTheDefaults() throws IOException {
        host.launch().waitFor(MainActivity.class, 20000);
        assertTrue(ShadowToast.showedToast("版本更動，回復默認設定"));
        // trim allows a trailing newline in the version file.
        assertEquals(MainActivity.CNFG_VERSION, AppHost.read(version).trim());
        // The whole config must equal the pv540.json asset byte for byte, which means none of the
        // saved fields survive.
        assertEquals(host.asset("pv540.json"), AppHost.read(cnfg));
        assertEquals("00000001", EntryData.local.id);
    }
}
