/*
 * Starts the app as PV540 before each test and checks the CnfgPrs rules later jobs rely on. The
 * search_device overloads are run against a two-device table loaded on restart. set_json is
 * checked through a private volume field read by reflection.
 */
package tw.drasazo.phv541_r1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.drasazo.peter.Comm.CommLinkPrs;
import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Entry.FileAccess;
import tw.drasazo.peter.Entry.SoundPrs;
import tw.drasazo.peter.Var.CnfgPrs;
import tw.drasazo.peter.Var.CommObj.ModelSimple;
import tw.drasazo.peter.Var.CommObj.ModelType;

/** The rules of CnfgPrs that the config and device-table jobs rest on, on a unit started as PV540. */
@RunWith(RobolectricTestRunner.class)
public class CnfgRulesTest {
    final AppHost host = new AppHost();
    CnfgPrs cnfg;

    @Before
    public void setUp() {
        host.launchWithModel("PV540");
        // Taken after launch, because the app builds cnfg_prs at start.
        cnfg = EntryData.cnfg_prs;
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void searchDeviceOverloadsMatchModelIdSubidAndIp() throws Exception {
        // the table the next start loads: PV540 00000002/1 and IPCam 00000003/1, both at 127.0.0.1
        AppHost.write(FileAccess.fileSysIpTable, AppHost.IP_TABLE);
        // The table is read only at start, so the app restarts; cnfg is then read again because
        // the restart replaces it.
        host.restart().waitFor(MainActivity.class, 20000);
        cnfg = EntryData.cnfg_prs;
        assertEquals("00000002", cnfg.search_device(ModelType.PV540, "00000002", 1).id);
        assertNull(cnfg.search_device(ModelType.PV7100, "00000002", 1));
        assertNull(cnfg.search_device(ModelType.PV540, "00000002", 2));
        // The kind-and-ID overload returns an array with one entry for each matching device.
        assertEquals(1, cnfg.search_device(ModelSimple.Indoor, "00000002").length);
        assertNull("none of that ID gives null", cnfg.search_device(ModelSimple.Indoor, "00000009"));
        assertNull(cnfg.search_device(ModelSimple.IPCam, "00000002", 1));
        assertEquals("00000003", cnfg.search_device("00000003", 1).id);
        assertEquals("00000002", cnfg.search_device("127.0.0.1").id);
        assertNull(cnfg.search_device("127.0.0.9"));
        // getDevByIp also filters by kind, so the same IP gives the camera.
        assertEquals("00000003", cnfg.getDevByIp(ModelSimple.IPCam, "127.0.0.1").id);
    }

    @Test
    public void setJsonAppliesRegisteredEntriesOfTheUnitsKindWithinRange() throws Exception {
        // The volume field is private, so it is read by reflection.
        Field f = CommLinkPrs.class.getDeclaredField("volumn_incoming_music");
        f.setAccessible(true);
        File mp3 = new File(host.externalSd, "admin.mp3");
        // A real one-byte file is written, so the MP3 path points at a file that exists.
        Files.write(mp3.toPath(), new byte[] {1});

        cnfg.set_json("/", "{\"General\":{\"BellSetting\":{\"VolumeDoorbell\":8,\"BellForAdminMP3Path\":\"" + mp3 + "\"}}}");
        // The doorbell volume 8 on the 0-10 scale is stored as 0.8.
        assertEquals(0.8f, f.getFloat(EntryData.comm_link_prs), 0.001f);
        assertEquals(mp3.getPath(), SoundPrs.Music.Custom1.filename);
        // the management unit's bell volume was unregistered at start
        cnfg.set_json("/", "{\"Manager\":{\"BellVolume\":2}}");
        assertEquals(0.8f, f.getFloat(EntryData.comm_link_prs), 0.001f);
        // out of range (0-10): the value is kept
        cnfg.set_json("/", "{\"General\":{\"BellSetting\":{\"VolumeDoorbell\":11}}}");
        assertEquals(0.8f, f.getFloat(EntryData.comm_link_prs), 0.001f);
    }
}
