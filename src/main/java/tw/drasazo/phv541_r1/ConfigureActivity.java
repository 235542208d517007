/*
 * Settings screen that builds scrollable pages of configuration controls for the local unit and
 * shows one page at a time through a column of tab buttons. Which pages exist depends on
 * EntryData.local.model_type. Each control is bound to one of the wrappers built in createJsonVar
 * over nodes of cnfg_prs. The zone table is held as one JSON array string: addZoneCnfg renders
 * three spinners per zone, and modifyZoneJson writes each choice back into that string. When the
 * activity pauses, the configuration is flushed and then reloaded from the system configuration
 * file.
 */
package tw.drasazo.phv541_r1;

import android.os.Bundle;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Entry.FileAccess;
import tw.drasazo.peter.Var.CommObj;
import tw.drasazo.peter.Var.Coordinate;
import tw.drasazo.peter.Var.EasyFile;
import tw.drasazo.peter.Var.ItemCB;
import tw.drasazo.peter.jsonvar.JsonString;
import tw.drasazo.peter.jsonvar.JsonVar;
import tw.drasazo.peter.ui.BitmapButton;
import tw.drasazo.peter.ui.BitmapRes;
import tw.drasazo.peter.ui.DynamicActivity;
import tw.drasazo.peter.ui.UIObject;
import tw.drasazo.pk_lib.R;

public class ConfigureActivity extends DynamicActivity {
    private final String LOG_TAG = getClass().getName();

    /**
     * Up and down images for the tab buttons, created in createBmpRes and released in onDestroy.
     */
    BitmapRes bmpTagUp, bmpTagDn;
    /**
     * Zone table as a JSON array string: element i holds Type, Logic and Status as numeric
     * strings, which addZoneCnfg reads and modifyZoneJson rewrites.
     */
    Cnfg_String branchZones;
    /**
     * Bypass switch sets for three modes, shown on the zone page below the zone table.
     */
    Cnfg_IntArray branchExitModeBypass, branchIndoorModeBypass, branchSleepModeBypass;
    /**
     * Text nodes: the CMS IP is edited on the local settings page, and the auto-transfer ID on
     * each parameter page.
     */
    Cnfg_String branchCmsIp, branchAutoTransferID;
    /**
     * Object node edited by key, giving the ID and SubID rows on the local settings page.
     */
    Cnfg_Obj branchSystemWho;
    /**
     * Each branch field wraps one cnfg_prs node and is built in createJsonVar; a field appears on
     * screen only if the page built for the current model lists it.
     */
    Cnfg_Int branchZoneTR, branchAbnormalArm;
    Cnfg_Int branchARMINType;
    Cnfg_Int branchARMINLogic;
    Cnfg_Int branchARMINAllow;
    Cnfg_Int branchIncomingDenied, branchAutoTransfer;
    Cnfg_Int branchSpkVolumn;
    Cnfg_Int branchSensitivePIR;
    Cnfg_Int branchEnableVisitorMusic;
    Cnfg_Int branchVisitorMusic;
    Cnfg_Int branchVisitorMusicRepeat;
    Cnfg_Int branchVisitorMusicVolume;
    Cnfg_Int branchVisitorMusicAutoMute;
    Cnfg_Int branchSirenSec;
    Cnfg_Int branchVoiceGuide;
    Cnfg_Int branchIndoorVolume;
    Cnfg_Int branchDoorVolume;
    Cnfg_Int branchEmergencySilent;
    Cnfg_Int branchAlarmOff;
    Cnfg_Int branchSendAlarmToAdmin;
    Cnfg_Int branchAwaySec;
    Cnfg_Int branchAwayVoiceGuide;
    Cnfg_Int branchHomeSec;
    Cnfg_Int branchHomeVoiceGuide;
    Cnfg_Int branchBellVolume_Admin;
    Cnfg_Int branchPowerBreakDebounce;
    Cnfg_Int branchTamper;
    Cnfg_Int branchIndoorTriggerOutput, branchLiftCount, branchCardAction, branchReleaseHouseholdDoorSec;
    Cnfg_Int branchIndoorCount, branchDoorCount;
    Cnfg_Int branchIndoorBell, branchDoorBell;
    Cnfg_Int branchIntercomVolume;
    Cnfg_Int branchBellVolume_Lobby;
    Cnfg_Int branchIntercomTimer_Admin;
    Cnfg_Int branchIntercomTimer_Lobby;
    Cnfg_Int branchLockerStartTime_Admin;
    Cnfg_Int branchLockerStartTime_Lobby;
    Cnfg_Int branchLockerStatusType_Admin;
    Cnfg_Int branchLockerStatusType_Lobby;
    Cnfg_Int branchNeighborCall, branchRemoteAlarmControl;
    Cnfg_Int branchBellForAdmin, branchBellForDoor, branchBellForNeighbor;
    Cnfg_Int branchVolumeDoorBell, branchVolume;
    Cnfg_Int branchBellSec, branchPhoneSec;
    Cnfg_Int branchWiegandType;
    Cnfg_Int branchMifareSystem;
    Cnfg_Int branchIndoorMusicIndex;
    Cnfg_Int branchSysdoorphoneMusicIndex;
    Cnfg_Int branchManagerMusicIndex;

    /**
     * Pages are built only for the current model, so the pages of other models stay null; any
     * handler that touches a page must be limited to the same model cases that built it.
     */
    DynaScroView svIdSubid = null;
    DynaScroView svIndoorNorm = null;
    DynaScroView svIndoorZone = null;
    DynaScroView svLobbyNorm = null;
    DynaScroView svAdminNorm = null;

    /**
     * Shared row layout passed to every scroll item on the settings pages.
     */
    Coordinate coorNormCnfg = new Coordinate(1,798,70);

    /**
     * Labels for the zone Type spinner; the selected position is the number stored in the zone's
     * Type field, so the order of the labels fixes the stored meaning.
     */
    String [] ItemsTypeNorm = new String [] {
            "無作用",                //0
            "大門延遲區", //1
            "緊急求救", //2
            "24小時防區", //3
            "盜警立即防區", //4
            "盜警PIR防區", //5
            "門鈴"                  //6
    };
    /**
     * Logic spinner labels; position 0 or 1 is stored as the zone's Logic value.
     */
    String [] ItemsLogic = new String[] {
            "NO",       //0
            "NC"        //1
    };

    /**
     * Status spinner labels; positions 0 to 2 are stored as the zone's Status value.
     */
    String [] ItemsStatus = new String [] {
            "正常", //0
            "靜音", // 1
            "故障"  //2
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.init(R.layout.configure_activity, R.id.layoutConfigureActivity);

        // Exit button in the right-hand column above the tabs; finishing the activity passes
        // through onPause, which flushes and reloads the configuration.
        makeButton(802, 0, 200, 80, 36, "離開", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The local settings page is built for every model, and it is the page shown first because
        // b1 is pushed at the end of onCreate.
        cnfgIdSubid();

        // Build the model's pages hidden: PMA6000 gets the admin page, PDV4100 the lobby page, and
        // every other model gets both the indoor zone page and the indoor parameter page.
        switch (EntryData.local.model_type) {
            case PMA6000: cnfgAdminNorm(); svAdminNorm.setEnable(false); break;
            case PDV4100: cnfgLobbyNorm(); svLobbyNorm.setEnable(false); break;
            default: {
                cnfgIndoorZone();
                cnfgIndoorNorm();
                svIndoorZone.setEnable(false);
                svIndoorNorm.setEnable(false);
            }
        }

        // Tab column at x 802, beside the 800-wide pages; each tab is 70 high and sits 71 below
        // the previous one (y 1, 72, 143).
        DynaScroView dsv = makeVertScroView(802, 84, 198, 504);
        BitmapButton b1 = new BitmapButton(this, bmpTagUp, bmpTagDn, 1, 1,196,70) {
            @Override
            public void exec(Object arg) {
                // Show the local settings page and hide whichever model pages exist; this switch
                // mirrors the one that built them, so no null page is touched.
                svIdSubid.setEnable(true);
                switch (EntryData.local.model_type) {
                    case PMA6000: svAdminNorm.setEnable(false); break;
                    case PDV4100: svLobbyNorm.setEnable(false); break;
                    default: {
                        svIndoorZone.setEnable(false);
                        svIndoorNorm.setEnable(false);
                    }
                }
            }
        };
        b1.addTextCenter("本機設定");
        dsv.addView(b1);
        BitmapButton b2 = new BitmapButton(this, bmpTagUp, bmpTagDn, 1, 72,196,70) {
            @Override
            public void exec(Object arg) {
                // Parameter tab: hide local settings and show the model's parameter page, keeping
                // the indoor zone page hidden.
                svIdSubid.setEnable(false);
                switch (EntryData.local.model_type) {
                    case PMA6000: svAdminNorm.setEnable(true); break;
                    case PDV4100: svLobbyNorm.setEnable(true); break;
                    default: {
                        svIndoorZone.setEnable(false);
                        svIndoorNorm.setEnable(true);
                    }
                }
            }
        };
        b2.addTextCenter("參數設定");
        dsv.addView(b2);
        // The zone tab is created only for the default models, because svIndoorZone is built only
        // in that case and its handler dereferences it.
        if(EntryData.local.model_type != CommObj.ModelType.PDV4100
                && EntryData.local.model_type != CommObj.ModelType.PMA6000) {
            BitmapButton b3 = new BitmapButton(this, bmpTagUp, bmpTagDn, 1, 143,196,70) {
                @Override
                public void exec(Object arg) {
                    svIdSubid.setEnable(false);
                    // Zone tab: show only the zone page; this handler exists only on models where
                    // both indoor pages were built.
                    svIndoorZone.setEnable(true);
                    svIndoorNorm.setEnable(false);
                }
            };
            b3.addTextCenter("防區設定");
            dsv.addView(b3);
        }
        // Select the first tab so exactly one page is visible at start; this also enables
        // svIdSubid, which onCreate never disabled.
        b1.sendEvent(UIObject.Event.ButtonPush);
    }

    /**
     * Lobby parameter page: the four rows shared with the other parameter pages come first, then
     * the lobby-only rows; rows appear in call order.
     */
    void cnfgLobbyNorm() {
        svLobbyNorm = makeVertScroView(0, 84, 800, 450);
        addScroItemSpinner(svLobbyNorm, coorNormCnfg, 400, 200, 50, branchAutoTransfer);
        addScroItemEditor(svLobbyNorm, coorNormCnfg, 400, 200, 50, branchAutoTransferID);
        addScroItemSpinner(svLobbyNorm, coorNormCnfg, 400, 200, 50, branchIncomingDenied);
        addScroItemSpinner(svLobbyNorm, coorNormCnfg, 400, 200, 50, branchSpkVolumn);
        addScroItemSpinner(svLobbyNorm, coorNormCnfg, 400, 200, 50, branchSensitivePIR);
        addScroItemSpinner(svLobbyNorm, coorNormCnfg, 400, 200, 50, branchBellVolume_Lobby);
        addScroItemSpinner(svLobbyNorm, coorNormCnfg, 400, 200, 50, branchIntercomTimer_Lobby);
        addScroItemSpinner(svLobbyNorm, coorNormCnfg, 400, 200, 50, branchLockerStartTime_Lobby);
        addScroItemSpinner(svLobbyNorm, coorNormCnfg, 400, 200, 50, branchLockerStatusType_Lobby);
        addScroItemSpinner(svLobbyNorm, coorNormCnfg, 400, 200, 50, branchWiegandType);
        addScroItemSpinner(svLobbyNorm, coorNormCnfg, 400, 200, 50, branchMifareSystem);
    }

    /**
     * Admin parameter page: the same first four rows as the other parameter pages, then the music
     * index, bell, intercom and locker rows for this model, in display order.
     */
    void cnfgAdminNorm() {
        svAdminNorm = makeVertScroView(0, 84, 800, 450);
        addScroItemSpinner(svAdminNorm, coorNormCnfg, 400, 200, 50, branchAutoTransfer);
        addScroItemEditor(svAdminNorm, coorNormCnfg, 400, 200, 50, branchAutoTransferID);
        addScroItemSpinner(svAdminNorm, coorNormCnfg, 400, 200, 50, branchIncomingDenied);
        addScroItemSpinner(svAdminNorm, coorNormCnfg, 400, 200, 50, branchSpkVolumn);
        addScroItemSpinner(svAdminNorm, coorNormCnfg, 400, 200, 50, branchIndoorMusicIndex);
        addScroItemSpinner(svAdminNorm, coorNormCnfg, 400, 200, 50, branchSysdoorphoneMusicIndex);
        addScroItemSpinner(svAdminNorm, coorNormCnfg, 400, 200, 50, branchManagerMusicIndex);
        addScroItemSpinner(svAdminNorm, coorNormCnfg, 400, 200, 50, branchBellVolume_Admin);
        addScroItemSpinner(svAdminNorm, coorNormCnfg, 400, 200, 50, branchIntercomVolume);
        addScroItemSpinner(svAdminNorm, coorNormCnfg, 400, 200, 50, branchIntercomTimer_Admin);
        addScroItemSpinner(svAdminNorm, coorNormCnfg, 400, 200, 50, branchLockerStartTime_Admin);
        addScroItemSpinner(svAdminNorm, coorNormCnfg, 400, 200, 50, branchLockerStatusType_Admin);
    }

    /**
     * Local settings page: ID and SubID are two keys of the same object node, each edited as its
     * own row, followed by an IP editor for the CMS address node.
     */
    void cnfgIdSubid() {
        svIdSubid = makeVertScroView(0, 84, 800, 450);
        addScroItemJsonItem(svIdSubid, coorNormCnfg, "ID", 400, 200, 50, branchSystemWho, "ID");
        addScroItemJsonItem(svIdSubid, coorNormCnfg, "SubID", 400, 200, 50, branchSystemWho, "SubID");
        addScroItemEditorIp(svIdSubid, coorNormCnfg, 400, 200, 50, branchCmsIp);
    }

    /**
     * Indoor parameter page, built only for models outside the PMA6000 and PDV4100 cases; the
     * shared rows come first, then the indoor options, in display order.
     */
    void cnfgIndoorNorm() {
        svIndoorNorm = makeVertScroView(0, 84, 800, 450);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchAutoTransfer);
        addScroItemEditor(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchAutoTransferID);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchIncomingDenied);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchSpkVolumn);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchEnableVisitorMusic);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchVisitorMusic);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchVisitorMusicRepeat);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchVisitorMusicVolume);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchVisitorMusicAutoMute);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchSirenSec);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchVoiceGuide);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchEmergencySilent);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchAlarmOff);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchSendAlarmToAdmin);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchAwaySec);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchAwayVoiceGuide);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchHomeSec);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchHomeVoiceGuide);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchPowerBreakDebounce);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchTamper);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchZoneTR);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchARMINType);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchARMINAllow);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchARMINLogic);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchAbnormalArm);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchIndoorTriggerOutput);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchLiftCount);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchCardAction);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchReleaseHouseholdDoorSec);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchIndoorCount);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchDoorCount);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchIndoorBell);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchDoorBell);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchIndoorVolume);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchDoorVolume);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchNeighborCall);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchRemoteAlarmControl);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchBellForAdmin);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchBellForDoor);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchBellForNeighbor);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchVolumeDoorBell);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchVolume);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchBellSec);
        addScroItemSpinner(svIndoorNorm, coorNormCnfg, 400, 200, 50, branchPhoneSec);
    }

    /**
     * Zone page: the zone table panel from addZoneCnfg comes first, then the three bypass switch
     * sets, each passed a count of 9.
     */
    void cnfgIndoorZone() {
        svIndoorZone = makeVertScroView(0, 84, 800, 450);
        // 8 zones at three rows of 45 each fill y 10 to 1090 of the panel.
        addZoneCnfg(svIndoorZone, new Coordinate(1,798,1120), 400, "防區", 500, branchZones, 8);
        addScroItemSwitchSets(svIndoorZone, new Coordinate(1,798,420), 400, "防區", 500, branchExitModeBypass, 9);
        addScroItemSwitchSets(svIndoorZone, new Coordinate(1,798,420), 400, "防區", 500, branchIndoorModeBypass, 9);
        addScroItemSwitchSets(svIndoorZone, new Coordinate(1,798,420), 400, "防區", 500, branchSleepModeBypass, 9);
    }

    /**
     * Builds one panel with a label and three spinners (Type, Logic, Status) for each of the first
     * total elements of the JSON array in var, adds it to sv_para and moves sv_para.offset past
     * it. A short array or a missing key throws JSONException, which is printed; the page then
     * gets no panel, though the offset has already advanced.
     */
    void addZoneCnfg(DynaScroView sv_para, Coordinate lay_coor, int name_x, String names, int item_x,
                     JsonString var, int total) {
        UIObject uiObj;
        // Along the scroll direction the panel starts at the page's running offset plus
        // lay_coor.offset; across it, the panel starts at lay_coor.offset alone.
        if(sv_para.vertical) {
            uiObj = new UIObject(getThis(), lay_coor.offset, lay_coor.offset+sv_para.offset, lay_coor.w, lay_coor.h);
        } else {
            uiObj = new UIObject(getThis(), lay_coor.offset+sv_para.offset, lay_coor.offset, lay_coor.w, lay_coor.h);
        }
        // Advance the running offset by the panel's gap plus its height, so the next item stacks
        // after it.
        sv_para.offset += lay_coor.offset+lay_coor.h;

        // Heading with the variable's name at x 10.
        uiObj.addTextCenterVertical(10, var.getName());
        try {
            // Parse the string once for the initial spinner positions; later edits go through
            // modifyZoneJson, which re-reads var.v.
            final JSONArray arr = new JSONArray(var.v);
            // Each zone takes three rows of off pixels, so zone i starts at y = 10 + 135*i; zone
            // 2, for example, starts at 280.
            int y=10;
            int off=45;
            for(int i=0; i<total; i++) {
                // The zone label is names followed by the zero-based index, so the fourth zone
                // gets names plus "3".
                uiObj.addTextCenterVertical(400, y, names+i);
                final JSONObject item = arr.getJSONObject(i);
                // Values are stored as strings and parsed here; a non-numeric value throws
                // NumberFormatException, which the JSONException handler below does not catch.
                final int type = Integer.parseInt(item.getString("Type"));
                final int logic = Integer.parseInt(item.getString("Logic"));
                final int status = Integer.parseInt(item.getString("Status"));
                // The parsed number is the spinner's initial position and must fall within the
                // label array; the callback carries the zone index, the variable and the key, read
                // back as idx, data and data2.
                uiObj.addSpinner(item_x, y, 200, 45, ItemsTypeNorm, type, new ItemCB(i, var, "Type") {
                    @Override
                    public void exec(Object arg) {
                        // Only integer positions are written back; any other argument is ignored.
                        if(arg instanceof Integer)
                            modifyZoneJson((JsonString)data, idx,(String)data2,(Integer)arg);
                    }
                });
                y += off;

                uiObj.addSpinner(item_x, y, 200, 45, ItemsLogic, logic, new ItemCB(i, var, "Logic") {
                    @Override
                    public void exec(Object arg) {
                        if(arg instanceof Integer)
                            modifyZoneJson((JsonString)data, idx,(String)data2,(Integer)arg);
                    }
                });
                y += off;

                uiObj.addSpinner(item_x, y, 200, 45, ItemsStatus, status, new ItemCB(i, var, "Status") {
                    @Override
                    public void exec(Object arg) {
                        if(arg instanceof Integer)
                            modifyZoneJson((JsonString)data, idx,(String)data2,(Integer)arg);
                    }
                });
                // After the Status row, y points at the next zone's first row.
                y += off;
            }
            // Reached only if every zone parsed, so a partial panel is never added.
            sv_para.addView(uiObj);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one field of one zone: re-parses var.v, sets key id of element idx to val as a
     * string, matching the string form read in addZoneCnfg, and stores the whole array back with
     * var.set. Choosing NC for zone 2, for example, sets element 2's Logic to "1". Re-parsing on
     * each call keeps the changes made by earlier callbacks. On a parse error or an out-of-range
     * idx the exception is printed and var is left unchanged.
     */
    void modifyZoneJson(JsonString var, int idx, String id, int val) {
        try {
            JSONArray arr = new JSONArray(var.v);
            JSONObject item = arr.getJSONObject(idx);
            item.put(id, Integer.toString(val));
            arr.put(idx, item);
            var.set(arr.toString());
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release the tab images created in createBmpRes.
        bmpTagUp.destroy();
        bmpTagDn.destroy();

        switch (EntryData.local.model_type) {
            case PMA6000: break;
            case PDV4100: break;
            default: break;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Flush the system configuration tree, wait 500 ms, then read the file back in; an
        // interrupt only cuts the wait short, and the reload still runs.
        cnfg_prs.jsonSysCnfg.flush();
        try {
            Thread.sleep(500);
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
        // reload the flushed system configuration from file
        EasyFile file = new EasyFile(FileAccess.fileSysCnfg);
        // Replaces the tree from its root "/" with the file text, so the in-memory tree holds the
        // file's content.
        cnfg_prs.set_json("/", file.rdText());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void createBmpRes() {
        // Each image is assigned to its field and listed in bmpRes in the same expression;
        // onDestroy releases them through the fields.
        bmpRes = new BitmapRes[] {
                bmpTagUp = new BitmapRes(this, R.drawable.cmn_zz_02),
                bmpTagDn = new BitmapRes(this, R.drawable.cmn_zz_03)
        };
    }

    @Override
    public void createJsonVar() {
        // Each wrapper is assigned to its field and listed in jsonVar in one expression. The
        // fields must already be set when the page builders in onCreate pass them to the add
        // helpers. The list covers the nodes for all three page sets, while only the current
        // model's pages show theirs.
        jsonVar = new JsonVar[] {
                branchZones = new Cnfg_String(cnfg_prs.nodePvp541_Zones),
                branchExitModeBypass = new Cnfg_IntArray(cnfg_prs.nodePvp541_ExitModeBypass),
                branchIndoorModeBypass = new Cnfg_IntArray(cnfg_prs.nodePvp541_IndoorModeBypass),
                branchSleepModeBypass = new Cnfg_IntArray(cnfg_prs.nodePvp541_SleepModeBypass),
                branchSystemWho = new Cnfg_Obj(cnfg_prs.nodeSystemWho),
                branchCmsIp = new Cnfg_String(cnfg_prs.nodeCmsIp),
                branchAutoTransferID = new Cnfg_String(cnfg_prs.nodeAutoTransferID),
                branchAutoTransfer = new Cnfg_Int(cnfg_prs.nodeAutoTransfer),
                branchIncomingDenied = new Cnfg_Int(cnfg_prs.nodeIncomingDenied),
                branchSpkVolumn = new Cnfg_Int(cnfg_prs.nodeSpkVolumn),

                branchEnableVisitorMusic = new Cnfg_Int(cnfg_prs.nodePvp541_EnableVisitorMusic),
                branchVisitorMusic = new Cnfg_Int(cnfg_prs.nodePvp541_VisitorMusic),
                branchVisitorMusicRepeat = new Cnfg_Int(cnfg_prs.nodePvp541_VisitorMusicRepeat),
                branchVisitorMusicVolume = new Cnfg_Int(cnfg_prs.nodePvp541_VisitorMusicVolume),
                branchVisitorMusicAutoMute = new Cnfg_Int(cnfg_prs.nodePvp541_VisitorMusicAutoMute),

                branchSirenSec = new Cnfg_Int(cnfg_prs.nodePvp541_SirenSec),
                branchVoiceGuide = new Cnfg_Int(cnfg_prs.nodePvp541_VoiceGuide),
                branchEmergencySilent = new Cnfg_Int(cnfg_prs.nodePvp541_EmergencySilent),
                branchAlarmOff = new Cnfg_Int(cnfg_prs.nodePvp541_AlarmOff),
                branchSendAlarmToAdmin = new Cnfg_Int(cnfg_prs.nodePvp541_SendAlarmToAdmin),
                branchAwaySec = new Cnfg_Int(cnfg_prs.nodePvp541_AwaySec),
                branchAwayVoiceGuide = new Cnfg_Int(cnfg_prs.nodePvp541_AwayVoiceGuide),
                branchHomeSec = new Cnfg_Int(cnfg_prs.nodePvp541_HomeSec),
                branchHomeVoiceGuide = new Cnfg_Int(cnfg_prs.nodePvp541_HomeVoiceGuide),
                branchPowerBreakDebounce = new Cnfg_Int(cnfg_prs.nodePvp541_PowerBreakDebounce),
                branchTamper = new Cnfg_Int(cnfg_prs.nodePvp541_Tamper),
                branchZoneTR = new Cnfg_Int(cnfg_prs.nodePvp541_ZoneTR),
                branchARMINType = new Cnfg_Int(cnfg_prs.nodePvp541_ARMINType),
                branchARMINAllow = new Cnfg_Int(cnfg_prs.nodePvp541_ARMINAllow),
                branchARMINLogic = new Cnfg_Int(cnfg_prs.nodePvp541_ARMINLogic),
                branchAbnormalArm = new Cnfg_Int(cnfg_prs.nodePvp541_AbnormalArm),
                branchIndoorTriggerOutput = new Cnfg_Int(cnfg_prs.nodePvp541_IndoorTriggerOutput),
                branchLiftCount = new Cnfg_Int(cnfg_prs.nodePvp541_LiftCount),
                branchCardAction = new Cnfg_Int(cnfg_prs.nodePvp541_CardAction),
                branchReleaseHouseholdDoorSec = new Cnfg_Int(cnfg_prs.nodePvp541_ReleaseHouseholdDoorSec),
                branchIndoorCount = new Cnfg_Int(cnfg_prs.nodePvp541_IndoorCount),
                branchDoorCount = new Cnfg_Int(cnfg_prs.nodePvp541_DoorCount),
                branchIndoorBell = new Cnfg_Int(cnfg_prs.nodePvp541_IndoorBell),
                branchDoorBell = new Cnfg_Int(cnfg_prs.nodePvp541_DoorBell),
                branchIndoorVolume = new Cnfg_Int(cnfg_prs.nodePvp541_IndoorVolume),
                branchDoorVolume = new Cnfg_Int(cnfg_prs.nodePvp541_DoorVolume),
                branchNeighborCall = new Cnfg_Int(cnfg_prs.nodePvp541_NeighborCall),
                branchRemoteAlarmControl = new Cnfg_Int(cnfg_prs.nodePvp541_RemoteAlarmControl),
                branchBellForAdmin = new Cnfg_Int(cnfg_prs.nodePvp541_BellForAdmin),
                branchBellForDoor = new Cnfg_Int(cnfg_prs.nodePvp541_BellForDoor),
                branchBellForNeighbor = new Cnfg_Int(cnfg_prs.nodePvp541_BellForNeighbor),
                branchVolumeDoorBell = new Cnfg_Int(cnfg_prs.nodePvp541_VolumeDoorBell),
                branchVolume = new Cnfg_Int(cnfg_prs.nodePvp541_Volume),
                branchBellSec = new Cnfg_Int(cnfg_prs.nodePvp541_BellSec),
                branchPhoneSec = new Cnfg_Int(cnfg_prs.nodePvp541_PhoneSec),
                branchSensitivePIR = new Cnfg_Int(cnfg_prs.nodePdv4101_SensitivePIR),
                branchBellVolume_Lobby = new Cnfg_Int(cnfg_prs.nodePdv4101_BellVolume),
                branchIntercomTimer_Lobby = new Cnfg_Int(cnfg_prs.nodePdv4101_IntercomTimer),
                branchLockerStartTime_Lobby = new Cnfg_Int(cnfg_prs.nodePdv4101_LockerStartTime),
                branchLockerStatusType_Lobby = new Cnfg_Int(cnfg_prs.nodePdv4101_LockerStatusType),
                branchWiegandType = new Cnfg_Int(cnfg_prs.nodePdv4101_WiegandType),
                branchMifareSystem = new Cnfg_Int(cnfg_prs.nodePdv4101_MifareSystem),
                branchIndoorMusicIndex = new Cnfg_Int(cnfg_prs.nodePma6000_IndoorMusicIndex),
                branchSysdoorphoneMusicIndex = new Cnfg_Int(cnfg_prs.nodePma6000_SysdoorphoneMusicIndex),
                branchManagerMusicIndex = new Cnfg_Int(cnfg_prs.nodePma6000_ManagerMusicIndex),
                branchBellVolume_Admin = new Cnfg_Int(cnfg_prs.nodePma6000_BellVolume),
                branchIntercomVolume = new Cnfg_Int(cnfg_prs.nodePma6000_IntercomVolume),
                branchIntercomTimer_Admin = new Cnfg_Int(cnfg_prs.nodePma6000_IntercomTimer),
                branchLockerStartTime_Admin = new Cnfg_Int(cnfg_prs.nodePma6000_LockerStartTime),
                branchLockerStatusType_Admin = new Cnfg_Int(cnfg_prs.nodePma6000_LockerStatusType),

        };
    }
}
