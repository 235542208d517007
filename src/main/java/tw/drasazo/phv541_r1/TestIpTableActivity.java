/*
 * An activity that lays out test buttons and spinners for picking a device or camera from an IP
 * table and then calling or monitoring it. Pressing the fetch button asks the configuration object
 * for a fresh table and hands it main_handler together with MSG_GET_IPTABLE_FINISH. When that
 * message arrives, both lists are re-read and the spinners are refilled. Each spinner callback
 * stores the chosen position in idxForDevice or idxForCamera. The call and monitor buttons use
 * that position to pick an entry from listDevices or listCamera.
 */
package tw.drasazo.phv541_r1;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.LinkedList;

import tw.drasazo.peter.Comm.CommLinkPrs;
import tw.drasazo.peter.Var.IPTable;
import tw.drasazo.peter.Var.ItemCB;
import tw.drasazo.peter.ui.DynaSpinner;
import tw.drasazo.peter.ui.DynamicActivity;
import tw.drasazo.pk_lib.R;

public class TestIpTableActivity extends DynamicActivity {
    private final String LOG_TAG = getClass().getName();
    static final int MSG_GET_IPTABLE_FINISH = 100;

    /**
     * Only messages whose what equals MSG_GET_IPTABLE_FINISH do anything here; any other value
     * falls through the switch unhandled.
     */
    Handler main_handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_GET_IPTABLE_FINISH:{
                // Each update method replaces its list and returns the matching labels, so the
                // list and the spinner items stay aligned by position.
                updateSpinnerItem(spinnerCamera, updateCamera());
                updateSpinnerItem(spinnerDevices, updateDevices());
                Log.d(LOG_TAG, "update camera/devices:");
                Toast.makeText(getApplicationContext(), "更新iptable", Toast.LENGTH_SHORT).show();
                break;
               }
            } // end switch
        }
    };

    DynaSpinner spinnerCamera  = null;
    DynaSpinner spinnerDevices = null;


    @Override
    public void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        super.init(R.layout.dynamic_activity, R.id.layoutDynamicActivity);

        makeButton(50, 50, 200, 100, 32, "取得\nIPTABLE", new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "XXXX");
                cnfg_prs.getIpTableFromCms(main_handler, MSG_GET_IPTABLE_FINISH);
            }
        });

        // Building this spinner runs updateDevices first, which fills listDevices before any
        // button can read it.
        spinnerDevices = makeSpinner(280, 220, 450, 50, updateDevices(), 0, new ItemCB() {
            @Override
            public void exec (Object obj) {
                // The callback receives the selected position. Because labels are built in list
                // order, the same position indexes listDevices.
                idxForDevice = (Integer) obj;
            }
        });

        makeButton(50, 200, 200, 100, 32, "呼叫", new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // idxForDevice is a position in listDevices; with no devices there is none to call.
                if (listDevices.isEmpty())
                    return;
                IPTable t = listDevices.get(idxForDevice);
                // The call uses the entry's model, id and address.
                int line_id = comm_link_prs.makeCall(CommLinkPrs.CallAction.SIP_CALL, t.model_simple, t.id, t.ip);
                // A negative line id means the call was not set up, so no talk screen is opened
                // for it.
                if (line_id<0) {
                    Log.e(LOG_TAG, "call error");
                }
                else {
                    entry_prs.startTalkActivity(line_id);
                }
            }
        });

        spinnerCamera = makeSpinner(280, 340, 450, 50, updateCamera(), 0, new ItemCB() {
            @Override
            public void exec (Object obj) {
                idxForCamera = (Integer) obj;
                Log.d(LOG_TAG, "camera:"+idxForCamera);
            }
        });

        makeButton(50, 320, 200, 100, 32, "監視", new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "XXXX");
                if (listCamera.isEmpty())
                    return;
                IPTable t = listCamera.get(idxForCamera);
                // Monitoring ignores the returned line id and opens no talk activity.
                comm_link_prs.makeCall(CommLinkPrs.CallAction.RTSP_MON, t.model_simple, t.id, t.ip);
            }
        });

    }

    LinkedList<IPTable> listDevices;
    String [] updateDevices() {
        // Each call swaps in a new list, so any stored position now refers to this new list.
        listDevices = cnfg_prs.searchDevices();

        String [] sets = new String[listDevices.size()];
        // A single builder is reused for every entry; setLength(0) clears the previous label
        // before the next one is built.
        StringBuilder b = new StringBuilder();
        for (int i=0;i<sets.length;i++) {
            IPTable t = listDevices.get(i);
            b.setLength(0);
            b.append(t.model_simple.name); b.append(",");
            b.append(t.id); b.append(",");
            b.append(t.ip);
            sets[i] = b.toString();
        }

        return sets;
    }

    LinkedList<IPTable> listCamera;
    String [] updateCamera() {
        // Same as updateDevices, but it reads the camera search results into listCamera.
        listCamera = cnfg_prs.searchCamera();

        String [] sets = new String[listCamera.size()];
        StringBuilder b = new StringBuilder();
        for (int i=0;i<sets.length;i++) {
            IPTable t = listCamera.get(i);
            b.setLength(0);
            b.append(t.model_simple.name); b.append(",");
            b.append(t.id); b.append(",");
            b.append(t.ip);
            sets[i] = b.toString();
        }

        return sets;
    }

    @Override
    public void onResume () {
        super.onResume();
    }
    @Override
    public void onDestroy () {
        super.onDestroy();
    }
    @Override
    public void onStart () {
        super.onStart();
    }
    @Override
    public void onRestart () {
        super.onRestart();
        // The table may have changed meanwhile: the spinners get the labels of the lists re-read
        // here, as after a fetch.
        updateSpinnerItem(spinnerDevices, updateDevices());
        updateSpinnerItem(spinnerCamera, updateCamera());
    }
    @Override
    public void onPause () {
        super.onPause();
    }
    @Override
    public void onStop () {
        super.onStop();
    }

    /**
     * Both positions start at the first entry, 0, until a spinner callback reports a selection.
     */
    int idxForCamera = 0;
    int idxForDevice = 0;

}
