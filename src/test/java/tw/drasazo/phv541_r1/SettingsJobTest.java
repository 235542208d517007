package tw.drasazo.phv541_r1;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.drasazo.peter.Entry.EntryData;

/** Job 3: ConfigureActivity edits the settings, saves them to sys_cnfg.json on pause, the next start reads them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    /** The first view of cls after the label text, in the label's row. */
    static <T extends View> T beside(View root, String label, Class<T> cls) {
        View l = AppHost.findText(root, label);
        ViewGroup row = (ViewGroup) l.getParent();
        for (int i = row.indexOfChild(l) + 1; i < row.getChildCount(); i++)
            if (cls.isInstance(row.getChildAt(i)))
                return cls.cast(row.getChildAt(i));
        throw new AssertionError("no " + cls.getSimpleName() + " beside " + label);
    }

    static void type(EditText e, String text) {
        e.setText(text);
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void editsAreSavedOnPauseAndReadBackOnNextStart() throws Exception {
        host.launchWithModel("PV540");
        host.tapLabel("設定");
        ConfigureActivity cfg = host.waitFor(ConfigureActivity.class, 10000);
        View root = cfg.getWindow().getDecorView();

        EditText id = beside(root, "ID", EditText.class);
        assertEquals("00000001", id.getText().toString());
        type(id, "00000042");
        EditText cms = beside(root, "CmsIp", EditText.class);
        type(cms, "999.1.1.1");
        assertEquals("an invalid IP is refused", "", EntryData.cnfg_prs.nodeCmsIp.getValue());
        type(cms, "127.0.0.2");
        beside(root, "SpkVolumn", Spinner.class).setSelection(7);
        beside(root, "防區0", Spinner.class).setSelection(6);
        beside(root, "ExitModeBypass", Switch.class).setChecked(true);
        host.run(200);
        host.tap(AppHost.findText(root, "離開"));
        host.waitFor(MainActivity.class, 10000);

        // the pause flushes the pending write on the back end's thread
        File file = new File(host.internalSd, "r1/sys_cnfg.json");
        JSONObject saved = null;
        for (int i = 0; i < 50 && (saved == null || !saved.toString().contains("00000042")); i++) {
            host.run(100);
            try {
                saved = new JSONObject(AppHost.read(file));
            } catch (JSONException | java.nio.file.NoSuchFileException e) {
                // caught between the delete and the write
            }
        }
        assertEquals("00000042", saved.getJSONObject("SystemWho").getString("ID"));
        assertEquals("127.0.0.2", saved.getString("CmsIp"));
        assertEquals("7", saved.getString("SpkVolumn"));
        JSONObject security = saved.getJSONObject("Security");
        assertEquals("6", security.getJSONArray("Zones").getJSONObject(0).getString("Type"));
        assertEquals("2", security.getJSONArray("Zones").getJSONObject(1).getString("Type"));
        assertEquals("1", security.getJSONArray("ExitModeBypass").getString(0));

        host.restart().waitFor(MainActivity.class, 20000);
        assertEquals("00000042", EntryData.local.id);
        assertEquals("7", EntryData.cnfg_prs.nodeSpkVolumn.getValue());
        assertEquals("127.0.0.2", EntryData.cnfg_prs.nodeCmsIp.getValue());
    }
}
