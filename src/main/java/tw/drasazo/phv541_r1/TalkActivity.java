/*
 * Runs the call screen for one or more talk lines. Each line is kept as a LineRecd in listLine and
 * offered in spinnerLine. Choosing an entry looks up that line's link in comm_link_prs, starts its
 * streaming, and restores the line's own video, audio and hold switch states. The buttons act on
 * CurLink (answer, close, open door, forward), and the switches change what is sent and record the
 * new state in curLineRecd. onResume wires the video surfaces and builds the controls once,
 * setBundleData adds or drops lines as calls arrive or close, and onDestroy unregisters everything
 * and stops streaming.
 */
package tw.drasazo.phv541_r1;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.drasazo.peter.Comm.CommLink;
import tw.drasazo.peter.Comm.CommLinkPrs;
import tw.drasazo.peter.Comm.CommSIP;
import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Entry.EntryRunnable;
import tw.drasazo.peter.Security.IOData;
import tw.drasazo.peter.Var.CommObj;
import tw.drasazo.peter.Var.IPTable;
import tw.drasazo.peter.Var.IntentData;
import tw.drasazo.peter.Var.ItemCB;
import tw.drasazo.peter.jsonvar.JsonVar;
import tw.drasazo.peter.ui.BitmapRes;
import tw.drasazo.peter.ui.ButtonDual;
import tw.drasazo.peter.ui.DynaSpinner;
import tw.drasazo.peter.ui.DynamicActivity;
import tw.drasazo.peter.ui.IndexSwitch;
import tw.drasazo.pk_lib.R;

public class TalkActivity extends DynamicActivity {
    /**
     * Static so other code can reach the live screen; assigned in onCreate.
     */
    private final String LOG_TAG = getClass().getName();
    public static Activity activity;

    /**
     * True from onCreate until the end of onDestroy, so it tells whether the talk screen currently
     * exists.
     */
    public static boolean start = false;

    BitmapRes bmpAnsUp, bmpAnsDn, bmpCloseUp, bmpCloseDn;
    BitmapRes bmpUpTransfer, bmpDnTransfer;
    BitmapRes bmpUpMon, bmpDnMon;
    BitmapRes bmpUpOpen, bmpDnOpen;
    BitmapRes bmpSelUp, bmpSelDn;

    /**
     * Holds the configured speaker volume, which onStart applies each time the screen becomes
     * visible.
     */
    Cnfg_Int branchSpkVolumn;

    boolean tog = true;

    LinkedList<IPTable> listCamera;
    /**
     * Last position reported by the camera spinner, used as an index into listCamera; it stays 0
     * until the user picks.
     */
    int idxForCamera = 0;

    DynaSpinner spinnerLine = null;
    /**
     * Kept in the order lines were added, and its names become the spinner items, so a spinner
     * position matches a list position.
     */
    LinkedList<LineRecd> listLine = new LinkedList<LineRecd>();

    LinkedList<IPTable> listDevices;
    /**
     * Last position reported by the device spinner, used as an index into listDevices.
     */
    int idxForForward = 0;
    EditText editIP, editID;

    boolean hold = false;

    int vid_now = 0;
    int aud_now = 0;

    IndexSwitch swVideo, swAudio, swHold;
    ButtonDual ans, close, sel_ipcam;
    /**
     * Stays -1 until setLineActive first runs.
     */
    int cur_line_id = -1;
    /**
     * The record that the switch listeners write into, so a line's states come back when it is
     * selected again.
     */
    LineRecd curLineRecd = null;
    /**
     * Link of the active line, looked up in setLineActive; every button and switch acts on it.
     */
    CommLink CurLink = null;

    SurfaceView surfaceView;

    @Override
    public void createBmpRes() {
        // Each field is assigned inside the array initializer, so the same objects are both named
        // for the buttons and listed in bmpRes.
        bmpRes = new BitmapRes[]{
                bmpAnsUp = new BitmapRes(this, R.drawable.cmn_talk_btn_tt_11),
                bmpAnsDn = new BitmapRes(this, R.drawable.cmn_talk_btn_tt_12),
                bmpCloseUp = new BitmapRes(this, R.drawable.cmn_talk_btn_tt_09),
                bmpCloseDn = new BitmapRes(this, R.drawable.cmn_talk_btn_tt_10),
                bmpUpTransfer = new BitmapRes(this, R.drawable.interconn_mediachange_on0),
                bmpDnTransfer = new BitmapRes(this, R.drawable.interconn_mediachange_on1),
                bmpUpMon = new BitmapRes(this, R.drawable.interconn_push_talk0),
                bmpDnMon = new BitmapRes(this, R.drawable.interconn_push_talk1),
                bmpUpOpen = new BitmapRes(this, R.drawable.interconn_door_open0),
                bmpDnOpen = new BitmapRes(this, R.drawable.interconn_door_open1),

        };
    }

    @Override
    public void createJsonVar() {
        // Assigned inline so the volume field and the jsonVar entry are the same object.
        jsonVar = new JsonVar[]{
                branchSpkVolumn = new Cnfg_Int(EntryData.cnfg_prs.nodeSpkVolumn),
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.init(R.layout.talk_activity, R.id.layoutTalkActivity);

        activity = this;
        start = true;

        // The hook handler is registered only for the Management model; onDestroy clears it under
        // the same condition.
        if (EntryData.local.model_simple == CommObj.ModelSimple.Management) {
            io_prs.regSuTriggerIO(new EntryRunnable(this.getClass(), main_handler) {
                @Override
                public void run() {
                    IOData io_data = (IOData) obj;
                    switch (io_data.cmd) {
                        case HOOK:
                            // TRIG routes audio to the speaker; any other act routes it to the
                            // handset.
                            io_prs.set_aud(io_data.act == IOData.Act.TRIG ? IOData.AudOutput.Speaker : IOData.AudOutput.Handset);
                            break;
                    }
                }
            });
        }

        // These handlers call CurLink directly, which is set by setLineActive during onResume.
        new BmpButton(bmpAnsUp, bmpAnsDn, 850, 50) {
            @Override
            public void exec(Object obj) {
                Log.d(LOG_TAG, "PUSH Answer");
                CurLink.answer();
            }
        };

        new BmpButton(bmpCloseUp, bmpCloseDn, 850, 150) {
            @Override
            public void exec(Object obj) {
                Log.d(LOG_TAG, "PUSH Close");
                CurLink.talk_close();
            }
        };

        new BmpButton(bmpUpOpen, bmpDnOpen, 850, 250) {
            @Override
            public void exec(Object obj) {
                CurLink.open_door(1);
            }
        };

        // Registering the activity and main_handler lets the link layer deliver talk events here
        // until onDestroy unregisters them.
        entry_prs.regActivity(IntentData.ActivityTag.TalkActivity, this);
        comm_link_prs.regActivityHandler(main_handler);

    }

    /**
     * Called only once, from onResume, when the first line number is below 100 and the line
     * spinner does not exist yet.
     */
    void createUiItems() {
        int i;
        if (EntryData.local.model_simple == CommObj.ModelSimple.Management) {
            listCamera = cnfg_prs.searchCamera();
            // Each label is model name, id and IP joined by commas; for example, id 5 gives
            // "name,5,ip".
            String sets[] = new String[listCamera.size()];
            StringBuilder b = new StringBuilder();
            for (i = 0; i < sets.length; i++) {
                IPTable t = listCamera.get(i);
                // The builder is cleared and reused for every entry instead of allocating a new
                // one each time.
                b.setLength(0);
                b.append(t.model_simple.name);
                b.append(",");
                b.append(t.id);
                b.append(",");
                b.append(t.ip);
                sets[i] = b.toString();
            }
            makeSpinner(30, 30, 400, 50, sets, 0, new ItemCB() {
                @Override
                public void exec(Object obj) {
                    idxForCamera = (Integer) obj;
                    Log.d(LOG_TAG, "camera:" + idxForCamera);
                }
            });
            new BmpButton(bmpUpMon, bmpDnMon, 30, 70) {
                @Override
                public void exec(Object obj) {
                    // idxForCamera is the last spinner position and starts at 0; with no camera
                    // there is nothing to choose.
                    if (listCamera.isEmpty())
                        return;
                    IPTable t = listCamera.get(idxForCamera);
                    comm_sip_prs.sel_ipcam(cur_line_id,t);
                }
            };
        }

        // Prefilled with EntryData.TalkForwardIP; the transfer button below reads whatever text is
        // in the field when pressed.
        editIP = makeEditText(30, 250, 180, 40, EntryData.TalkForwardIP, 20, null);

        new BmpButton(bmpUpTransfer, bmpDnTransfer, 30, 290) {
            @Override
            public void exec(Object obj) {
                if (CurLink instanceof CommSIP) {
                    String ip = editIP.getText().toString();

                    // dotted IPv4 address, each octet 0-255
                    Pattern pattern = Pattern.compile("(([0-1]?[0-9]{1,2}\\.)|(2[0-4][0-9]\\.)|(25[0-5]\\.)){3}(([0-1]?[0-9]{1,2})|(2[0-4][0-9])|(25[0-5]))");
                    Matcher matcher = pattern.matcher(ip);
                    // Only a full match forwards, to a table entry built around the typed address;
                    // any other text shows a toast and nothing is sent.
                    if (matcher.matches()) {
                        String id = "12345555";
                        IPTable t = new IPTable(230, 1, id, 1, ip);
                        ((CommSIP) CurLink).forward(t);
                    } else {
                        Toast.makeText(getApplicationContext(), "格式錯誤", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        };

        // Device labels use the same "name,id,ip" format as the camera labels, and spinner
        // positions map to listDevices.
        listDevices = cnfg_prs.searchDevices();
        String sets[] = new String[listDevices.size()];
        StringBuilder b = new StringBuilder();
        for (i = 0; i < sets.length; i++) {
            IPTable t = listDevices.get(i);
            b.setLength(0);
            b.append(t.model_simple.name);
            b.append(",");
            b.append(t.id);
            b.append(",");
            b.append(t.ip);
            sets[i] = b.toString();
        }
        makeSpinner(30, 400, 400, 50, sets, 0, new ItemCB() {
            @Override
            public void exec(Object obj) {
                idxForForward = (Integer) obj;
            }
        });
        new BmpButton(bmpUpTransfer, bmpDnTransfer, 30, 440) {
            @Override
            public void exec(Object obj) {
                if (CurLink instanceof CommSIP) {
                    // Forwards to the device at the last selected position of the device spinner;
                    // with no device listed there is none to forward to.
                    if (listDevices.isEmpty())
                        return;
                    IPTable t = listDevices.get(idxForForward);
                    ((CommSIP) CurLink).forward(t);
                }
            }
        };

        // Each switch acts only when CurLink is a CommSIP link. Video changes send the new video
        // state and Ignore for audio, so the other stream is left alone.
        swVideo = makeIndexSwitch(-1, 850, 380, 24, "影像", 0, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(LOG_TAG, "exec影像:" + isChecked);
                if (CurLink instanceof CommSIP) {
                    CommSIP obj = (CommSIP) CurLink;
                    obj.modifySend(isChecked == false ? EntryData.OnOff.Off : EntryData.OnOff.On, EntryData.OnOff.Ignore);
                    curLineRecd.stVideo = isChecked;
                }
            }
        });
        // Audio mirrors video, with video passed as Ignore; the state is saved in curLineRecd for
        // later restoring.
        swAudio = makeIndexSwitch(-1, 850, 440, 24, "聲音", 0, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(LOG_TAG, "exec聲音:" + isChecked);
                if (CurLink instanceof CommSIP) {
                    CommSIP obj = (CommSIP) CurLink;
                    obj.modifySend(EntryData.OnOff.Ignore, isChecked == false ? EntryData.OnOff.Off : EntryData.OnOff.On);
                    curLineRecd.stAudio = isChecked;
                }
            }
        });
        // Unchecking resumes the link and checking holds it, and the state is stored per line like
        // the other switches.
        swHold = makeIndexSwitch(-1, 850, 500, 24, "保留", 0, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(LOG_TAG, "exec保留:" + isChecked);
                if (CurLink instanceof CommSIP) {
                    CommSIP obj = (CommSIP) CurLink;
                    if (isChecked == false)
                        obj.resume();
                    else
                        obj.hold();
                    curLineRecd.stHold = isChecked;
                }
            }
        });
    }


    /**
     * Per-line state. name is both the spinner label and the key that getLineRecdByName matches
     * on.
     */
    class LineRecd {
        int line;
        String name;
        boolean stVideo = false, stAudio = false, stHold = false;

        LineRecd(int _line) {
            line = _line;
            name = "第" + line + "線";
        }

        ;

        /**
         * Exact string equality, done with compareTo returning 0.
         */
        boolean CompByName(String _s) {
            return _s.compareTo(name) == 0;
        }

        ;
    }

    ;

    /**
     * Synchronized because onResume and setBundleData both change listLine. It returns every label
     * in list order; adding the same line twice gives two entries with the same name.
     */
    synchronized String[] addLine(int _line) {
        listLine.add(new LineRecd(_line));
        String sets[] = new String[listLine.size()];
        int i = 0;
        for (LineRecd d : listLine) {
            sets[i++] = d.name;
        }
        return sets;
    }

    /**
     * Removes only the first record with that line number, and an unknown number leaves the list
     * as it was. Either way it returns the current labels.
     */
    synchronized String[] delLine(int _line) {
        LineRecd obj = null;
        for (LineRecd d : listLine) {
            if (d.line == _line) {
                obj = d;
                break;
            }
        }
        if (obj != null) {
            listLine.remove(obj);
        }
        String sets[] = new String[listLine.size()];
        int i = 0;
        for (LineRecd d : listLine) {
            sets[i++] = d.name;
        }
        return sets;
    }

    /**
     * Returns the first record with that label, or null when none matches.
     */
    synchronized LineRecd getLineRecdByName(String _name) {
        LineRecd obj = null;
        for (LineRecd d : listLine) {
            if (d.CompByName(_name) == true) {
                obj = d;
                break;
            }
        }
        return obj;
    }

    /**
     * Returns the first record with that line number, or null when none matches.
     */
    synchronized LineRecd getLineRecdByLine(int _line) {
        LineRecd obj = null;
        for (LineRecd d : listLine) {
            if (d.line == _line) {
                obj = d;
                break;
            }
        }
        return obj;
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-applies the configured volume every time the screen starts and shows its value;
        // onDestroy later sets it back to maximum.
        play_sound.adjSpkVol(branchSpkVolumn.v);
        Toast.makeText(getApplicationContext(), "喇叭音量:" + branchSpkVolumn.v, Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces CurLink with the line's link and starts its streaming, so comm_link_prs must
     * already know this line.
     */
    void setLineActive(int _line_num) {
        cur_line_id = _line_num;
        Log.d(LOG_TAG, "Line ID:" + cur_line_id);
        CurLink = comm_link_prs.get_comm_by_line(cur_line_id);
        CurLink.active_streaming();
    }
    @Override
    public void setBundleData(Bundle bundle) {
        // A "call" act adds the line to the spinner and a "close" act removes it; any other act,
        // or a missing one, changes nothing.
        int line_num = bundle.getInt("line");
        String line_act = bundle.getString("act");
        if (line_act != null) {
            if (line_act.compareTo("call") == 0) {
                Toast.makeText(getApplicationContext(), "新呼叫:" + line_num, Toast.LENGTH_SHORT).show();
                updateSpinnerItem(spinnerLine, addLine(line_num));
            }
            if (line_act.compareTo("close") == 0) {
                Toast.makeText(getApplicationContext(), "線路關閉:" + line_num, Toast.LENGTH_SHORT).show();
                updateSpinnerItem(spinnerLine, delLine(line_num));
                // Removal shifts later positions, so the selection goes back to the first entry
                // when the spinner exists.
                if (spinnerLine != null)
                    spinnerLine.setSelection(0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The surfaces are handed to the RTP layer on every resume, before any line starts
        // streaming.
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        comm_link_prs.rtp_set_surface_view(surfaceView);

        if (EntryData.local.model_simple == CommObj.ModelSimple.SystemDoor) {
            comm_link_prs.rtp_set_live_surface_view((SurfaceView) findViewById(R.id.live_surface_view));
        }

        int line_num = getIntent().getExtras().getInt("line");
        // A line number of -1 means there is nothing to show, so the screen closes.
        if (line_num == -1) {
            finish();
        } else {
            // Only numbers below 100 build the controls and the line selector, on the first resume
            // only. A larger number only activates its stream, so spinnerLine and the switches
            // stay unset on that path.
            if (line_num < 100 && spinnerLine == null) {
                createUiItems();
                String sets[] = addLine(line_num);
                spinnerLine =
                        makeSpinner(700, 50, 100, 50, sets, 0, new ItemCB() {
                            @Override
                            public void exec(Object obj) {
                                int position = (Integer) obj;
                                // Negative positions are ignored, so only a real selection
                                // switches lines.
                                if (position >= 0) {
                                    String name = spinnerLine.getSelectedItem(position);
                                    curLineRecd = getLineRecdByName(name);
                                    setLineActive(curLineRecd.line);
                                    Log.d(LOG_TAG, "選擇(spinner):" + curLineRecd.name + "," + curLineRecd.line);
                                    // The switches are set from the stored record after the line
                                    // is activated, so each line shows its own last states.
                                    swVideo.changeChecked(curLineRecd.stVideo);
                                    swAudio.changeChecked(curLineRecd.stAudio);
                                    swHold.changeChecked(curLineRecd.stHold);
                                }
                            }
                        });
                // Sets the record for the launching line, so switch changes made before any
                // spinner selection still have a record to store into.
                curLineRecd = getLineRecdByLine(line_num);
            }
            // Runs on every resume with a valid number, whether or not the controls were just
            // built.
            setLineActive(line_num);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");

        // Undoes the volume applied in onStart by setting the speaker to maximum.
        play_sound.adjSpkVolMax();
        if (EntryData.local.model_simple == CommObj.ModelSimple.Management) {
            io_prs.clrRegTriggerIO();
        }

        entry_prs.unregActivity(IntentData.ActivityTag.TalkActivity);
        comm_link_prs.unregActivityHandler();
        // All streams are closed first; then the current link, if any was ever activated, is
        // stopped too.
        comm_link_prs.closeAllStreaming();
        if (CurLink != null) {
            CurLink.stop_streaming();
        }

        // Releases the surface handed to the RTP layer in onResume, if one was found.
        if (surfaceView != null)
            surfaceView.getHolder().getSurface().release();

        // Cleared last, so start stays true while the teardown above is still running.
        start = false;
    }

    /**
     * Created with the activity, so it runs on the main thread and can show toasts. Only
     * TALK_EVENT_MESSAGE is handled, with its text in msg.obj; all other codes are logged and
     * ignored.
     */
    Handler main_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.e(LOG_TAG, "hand msg:" + msg.what);
            switch (msg.what) {
                case CommLinkPrs.TALK_EVENT_MESSAGE:
                    Toast.makeText(getThis(), "訊息:" + (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }

        }
    };
}
