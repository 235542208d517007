/*
 * Test screen with four text fields and two buttons. The first button builds one IPTable from the
 * model, ID and address fields and passes it to comm_sip_prs.make_call. The resulting line id
 * decides whether entry_prs opens the talk screen. The second button closes the screen.
 * comm_sip_prs and entry_prs are not declared here, so they are inherited from DynamicActivity's
 * side.
 */
package tw.drasazo.phv541_r1;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import tw.drasazo.peter.Var.IPTable;
import tw.drasazo.peter.ui.DynamicActivity;
import tw.drasazo.pk_lib.R;

/**
 * Test page for a call: the typed address, ID and model make the device that "call" rings over SIP,
 * and the talk screen opens with the call's line.
 */
public class TestMakeCallActivity extends DynamicActivity {
    private final String LOG_TAG = getClass().getName();
    EditText editIP, editID, editModelId, editModelSubid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.init(R.layout.test_make_call_activity, R.id.layoutTestMakeCallActivity);

        editIP = (EditText) findViewById(R.id.editIP);
        editID = (EditText) findViewById(R.id.edidID);
        editModelId = (EditText) findViewById(R.id.editModelId);
        editModelSubid = (EditText) findViewById(R.id.editModelSubid);

        ((Button) findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both model fields must hold integers: an empty or non-numeric entry makes
                // Integer.parseInt throw before any call is tried.
                IPTable t = new IPTable(Integer.parseInt(editModelId.getText().toString()),
                        Integer.parseInt(editModelSubid.getText().toString()),
                        editID.getText().toString(), 1, editIP.getText().toString());
                // Only this single table entry is passed. A negative line id counts as failure and
                // is only logged; any other id opens the talk screen for that line.
                int line_id = comm_sip_prs.make_call(false, new IPTable[]{t});
                if (line_id < 0) {
                    Log.e(LOG_TAG, "call error");
                }
                else {
                    entry_prs.startTalkActivity(line_id);
                }
            }
        });

        ((Button) findViewById(R.id.button3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the screen; no call state is touched here.
                finish();
            }
        });
    }
}
