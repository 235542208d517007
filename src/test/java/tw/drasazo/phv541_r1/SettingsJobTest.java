/*
 * Drives the settings screen and the JSON settings layer beneath it, through one AppHost that is
 * stopped after every test. The first test types and picks values beside their labels and leaves
 * the screen so the pause writes sys_cnfg.json. It then polls that file until the new ID shows up,
 * restarts the host and reads the values back from EntryData. The second builds a JsonVar tree by
 * hand and checks that a setting nested in an object setting survives both kinds of write. The
 * third reaches DynamicActivity's scroll-list builders by reflection and checks their orientation
 * and placeholder rows.
 */
package tw.drasazo.phv541_r1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.Spinner;
import android.widget.Switch;

import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Var.Coordinate;
import tw.drasazo.peter.jsonvar.JsonObj;
import tw.drasazo.peter.jsonvar.JsonString;
import tw.drasazo.peter.jsonvar.JsonVar;
import tw.drasazo.peter.jsonvar.JsonVarObject;
import tw.drasazo.peter.jsonvar.JsonVarString;
import tw.drasazo.peter.ui.DynamicActivity;

/** Job 3: ConfigureActivity edits the settings, saves them to sys_cnfg.json on pause, the next start reads them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    /**
     * JUnit 4 makes a new test-class instance for each test method, so every test gets a fresh
     * host and nothing here carries over between tests.
     */
    final AppHost host = new AppHost();

    @After
    public void tearDown() {
        // Runs after a failed test too, so the host is stopped even when an assertion throws
        // midway.
        host.stop();
    }

    /** The first view of cls after the label text, in the label's row. */
    static <T extends View> T beside(View root, String label, Class<T> cls) {
        // The label must sit directly inside a ViewGroup row, because its parent is cast to one.
        // The wanted control has to be a later sibling in that same row.
        View l = AppHost.findText(root, label);
        ViewGroup row = (ViewGroup) l.getParent();
        // Starts one past the label and walks right, so a control placed before the label is never
        // taken. For example, children [TextView "ID", EditText] give the EditText at index 1.
        for (int i = row.indexOfChild(l) + 1; i < row.getChildCount(); i++)
            if (cls.isInstance(row.getChildAt(i)))
                return cls.cast(row.getChildAt(i));
        // Reached only when no later sibling is an instance of cls; the message names the label so
        // the failing row is easy to find.
        throw new AssertionError("no " + cls.getSimpleName() + " beside " + label);
    }

    /**
     * Fires the done action after setting the text, as a keyboard would, so handlers that watch
     * editor actions see the edit, and not only handlers that watch text changes.
     */
    static void type(EditText e, String text) {
        e.setText(text);
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void editsAreSavedOnPauseAndReadBackOnNextStart() throws Exception {
        // The launch as PV540 is what gives the screen its default ID of 00000001.
        host.launchWithModel("PV540");
        host.tapLabel("設定");
        ConfigureActivity cfg = host.waitFor(ConfigureActivity.class, 10000);
        View root = cfg.getWindow().getDecorView();

        EditText id = beside(root, "ID", EditText.class);
        // The default is checked before the edit, so finding 00000042 in the file later proves
        // that the typed value, not a default, was saved.
        assertEquals("00000001", id.getText().toString());
        type(id, "00000042");
        EditText cms = beside(root, "CmsIp", EditText.class);
        // 999 is above the octet limit of 255, so this address is refused. It is typed before a
        // valid one so that the refusal can be seen while the setting is still empty.
        type(cms, "999.1.1.1");
        assertEquals("an invalid IP is refused", "", EntryData.cnfg_prs.nodeCmsIp.getValue());
        type(cms, "127.0.0.2");
        // Spinner position 7 is later read from the file as the string "7", and position 6 for
        // zone 0 as "6"; for these lists the position and the stored value are the same.
        beside(root, "SpkVolumn", Spinner.class).setSelection(7);
        beside(root, "防區0", Spinner.class).setSelection(6);
        beside(root, "ExitModeBypass", Switch.class).setChecked(true);
        // Gives the app 200 ms to handle the changes before the screen is left.
        host.run(200);
        // Leaving the screen pauses ConfigureActivity, and that pause triggers the write checked
        // below.
        host.tap(AppHost.findText(root, "離開"));
        host.waitFor(MainActivity.class, 10000);

        // the pause flushes the pending write on the back end's thread
        File file = new File(host.internalSd, "r1/sys_cnfg.json");
        // Stays null until the file first parses, so if every try fails the getJSONObject call
        // below throws and the test errors.
        JSONObject saved = null;
        // Polls up to 50 times, 100 ms apart (about 5 s in all), and stops once the text holds the
        // new ID. A file that still holds the old values parses fine, so parsing alone is not
        // proof enough.
        for (int i = 0; i < 50 && (saved == null || !saved.toString().contains("00000042")); i++) {
            host.run(100);
            try {
                saved = new JSONObject(AppHost.read(file));
            } catch (JSONException | java.nio.file.NoSuchFileException e) {
                // caught between the delete and the write
            }
        }
        // The ID is nested under SystemWho, while CmsIp and SpkVolumn sit at the top level of the
        // file.
        assertEquals("00000042", saved.getJSONObject("SystemWho").getString("ID"));
        assertEquals("127.0.0.2", saved.getString("CmsIp"));
        assertEquals("7", saved.getString("SpkVolumn"));
        JSONObject security = saved.getJSONObject("Security");
        assertEquals("6", security.getJSONArray("Zones").getJSONObject(0).getString("Type"));
        // Zone 1 was never touched, so its type stays "2" while zone 0 changed to "6"; this shows
        // the edit reached only the chosen zone.
        assertEquals("2", security.getJSONArray("Zones").getJSONObject(1).getString("Type"));
        // The switch is stored as the string "1" in the first element of the ExitModeBypass array.
        assertEquals("1", security.getJSONArray("ExitModeBypass").getString(0));

        // After the restart the loaded settings must hold the saved ID, volume and address.
        host.restart().waitFor(MainActivity.class, 20000);
        assertEquals("00000042", EntryData.local.id);
        assertEquals("7", EntryData.cnfg_prs.nodeSpkVolumn.getValue());
        assertEquals("127.0.0.2", EntryData.cnfg_prs.nodeCmsIp.getValue());
    }

    /** An object setting with a setting inside it: both reach the saved file, also after the object is set. */
    @Test
    public void settingInsideAnObjectSettingIsSaved() throws Exception {
        // Writes to a file of its own, so this test never touches sys_cnfg.json.
        File file = new File(host.internalSd, "r1/nested.json");
        // No app is launched in this test, so the r1 folder is created here before anything is
        // written into it.
        file.getParentFile().mkdirs();
        // The tree and both setters share this main-looper handler, so work queued on it runs only
        // when the looper is idled below.
        Handler h = new Handler(Looper.getMainLooper());
        JsonVar root = new JsonVar(file, h, "nested");
        // The ID string sits at path /Who/ID inside the object at /Who, and each node starts from
        // its own default: "1" for the string and {"ID":"1"} for the object.
        JsonVarString id = new JsonVarString("/Who/ID", "1", "ID");
        JsonVarObject who = new JsonVarObject("/Who", "{\"ID\":\"1\"}", "Who");
        root.join(new JsonVar[] {id, who});
        root.buildTree();
        // Replaces the whole object with ID 2 and a new SubID 1. The string then set to 3 must
        // still win, giving {"ID":"3","SubID":"1"}: the ID from the string and the SubID from the
        // object.
        new JsonObj(who, h).set(new JSONObject("{\"ID\":\"2\",\"SubID\":\"1\"}"));
        new JsonString(id, h).set("3");
        root.flush();
        // Runs everything the setters and the flush queued on h before the file is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"Who\":{\"ID\":\"3\",\"SubID\":\"1\"}}", AppHost.read(file));
    }

    /** The screen's scroll lists: a horizontal one scrolls sideways; an item without its setting shows the placeholder. */
    @Test
    public void scrollListsKeepTheirOrientationAndShowMissingSettings() throws Exception {
        host.launch().waitFor(MainActivity.class, 20000);
        host.tapLabel("設定");
        ConfigureActivity cfg = host.waitFor(ConfigureActivity.class, 10000);
        // Reached by reflection because makeHoriScroView is not public; it is looked up by its
        // four int parameters.
        Method hori = DynamicActivity.class.getDeclaredMethod("makeHoriScroView", int.class, int.class, int.class, int.class);
        hori.setAccessible(true);
        // Invoked on the running ConfigureActivity, so the list is built in that activity's
        // context.
        DynamicActivity.DynaScroView sv = (DynamicActivity.DynaScroView) hori.invoke(cfg, 0, 84, 800, 450);
        // The items go into sv.layout, and its parent must be a HorizontalScrollView for the list
        // to scroll sideways.
        assertTrue(sv.layout.getParent() instanceof HorizontalScrollView);
        Coordinate c = new Coordinate(1, 200, 70);
        for (String m : new String[] {"addScroItemEditor", "addScroItemEditorIp", "addScroItemSpinner"}) {
            Method add = null;
            // Matched by name only, since the three methods take different parameter types. If two
            // methods shared a name, the last one found would win.
            for (Method x : DynamicActivity.class.getDeclaredMethods())
                if (x.getName().equals(m))
                    add = x;
            add.setAccessible(true);
            // The last argument, the setting, is null, so each item is built with no setting
            // behind it and must show the placeholder.
            add.invoke(cfg, sv, c, 10, 150, 50, null);
        }
        // One row per call, and each row is a ViewGroup whose first child is the label text
        // checked below.
        assertEquals(3, sv.layout.getChildCount());
        for (int i = 0; i < 3; i++)
            assertEquals("JsonObj消失:", ((android.widget.TextView) ((ViewGroup) sv.layout.getChildAt(i)).getChildAt(0)).getText().toString());
    }
}
