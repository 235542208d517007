/*
 * Covers the model-choice job in MainActivity. Picking a model copies that model's config, IP
 * table and model name into internalSd/r1 and finishes the screen. The next start loads them,
 * stores the config version and sets up the local unit. Picking 無 deletes the copied files. A
 * separate test checks that EasyFile rewrites UTF-16 text as UTF-8.
 */
package tw.drasazo.phv541_r1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Var.CommObj;
import tw.drasazo.peter.Var.EasyFile;
import tw.drasazo.peter.Var.IPTable;

/** Job 2: choosing the model on MainActivity, loading its config on the next start, clearing it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigJobsTest {
    final AppHost host = new AppHost();
    /**
     * The directory where the app keeps its model name, config and IP table files.
     */
    final File r1 = new File(host.internalSd, "r1");

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void setModelCopiesConfigNextStartLoadsItAndNoneClearsIt() throws IOException {
        host.launch();
        MainActivity main = host.waitFor(MainActivity.class, 20000);
        AppHost.setModel(main, "PV540");
        assertEquals("結束後請重新執行", ShadowToast.getTextOfLatestToast());
        // After a model is chosen, the screen asks for a restart and finishes instead of loading
        // the config at once.
        assertTrue(main.isFinishing());
        assertEquals("PV540", AppHost.read(new File(r1, "test_model_type1.txt")).trim());
        assertEquals(host.asset("pv540.json"), AppHost.read(new File(r1, "sys_cnfg.json")));
        assertEquals(host.asset("ipTable.json"), AppHost.read(new File(r1, "sys_iptable.json")));

        host.restart();
        main = host.waitFor(MainActivity.class, 20000);
        assertEquals("PV540", main.spinner.getSelectedItem());
        // On the first start after the copy, the stored version differs, so the defaults are
        // restored and the current CNFG_VERSION is written.
        assertTrue(ShadowToast.showedToast("版本更動，回復默認設定"));
        assertEquals(MainActivity.CNFG_VERSION, AppHost.read(new File(r1, "sys_cnfg_ver1.txt")).trim());
        assertEquals(CommObj.ModelType.PV540, EntryData.local.model_type);
        assertEquals("00000001", EntryData.local.id);
        assertEquals(1, EntryData.local.subid);
        // The device infos are joined only to make a failure message readable.
        StringBuilder devices = new StringBuilder();
        for (IPTable t : EntryData.cnfg_prs.searchDevices())
            devices.append(t.info).append(';');
        // the shipped table holds no devices (the CMS fills it); testAutoAddIpTable lists the unit itself
        assertEquals(1, EntryData.cnfg_prs.searchDevices().size());
        assertTrue(devices.toString(), devices.indexOf("ID:00000001,SUB:1") >= 0);
        assertTrue(EntryData.cnfg_prs.searchCamera().isEmpty());
        assertEquals("", EntryData.cnfg_prs.nodeCmsIp.getValue());

        // Choosing 無 deletes all three copied files, not just the model name.
        AppHost.setModel(main, "無");
        assertEquals("已清除設定檔", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(r1, "test_model_type1.txt").exists());
        assertFalse(new File(r1, "sys_cnfg.json").exists());
        assertFalse(new File(r1, "sys_iptable.json").exists());
    }

    /** A text file saved as UTF-16 (little-endian, with its mark) is rewritten as UTF-8 with its lines. */
    @Test
    public void utf16FileIsRewrittenAsUtf8KeepingItsLines() throws IOException {
        File f = new File(r1, "utf16.txt");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "\uFEFFID=00000001\r\nSubID=1\r\n".getBytes(StandardCharsets.UTF_16LE));
        new EasyFile(f).convToUtf8();
        // The mark is dropped and each CRLF becomes LF.
        assertEquals("ID=00000001\nSubID=1\n", AppHost.read(f));
    }
}
