/*
 * Builds JSON command text: the constructor wraps an action name and a data object as
 * {"action":...,"data":...} and keeps the resulting string in s, while Http holds one relative
 * request path.
 */
package tw.drasazo.peter.daemon;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CmsCmd {
    public enum Action {
        deviceInfo("deviceInfo");

        public final String s;

        Action(String _s) {
            s = _s;
        }
    }

    public enum Http {
        GetIpTable("/Common/DMZ/Device/DownloadFile.ashx?option=ipTable");

        public final String s;

        Http(String _s) {
            s = _s;
        }
    }

    public String s;

    //example: {"action":"deviceInfo","data":{...}}
    public CmsCmd(Action action, JSONObject data) throws JSONException {
        JSONObject cmd = new JSONObject();
        cmd.put("action", action.s);
        cmd.put("data", data);

        // The text is serialized once here, so later changes to data do not reach s.
        s = cmd.toString();
        Log.d("CmsCmd",s);
    }
}
