/*
 * Wraps a JSON object leaf of a tree variable. The object is parsed from the variable's text,
 * edited through set() or put(), and sent back as text after each edit. updateVar() parses changed
 * text and posts update() on the handler.
 */
package tw.drasazo.peter.jsonvar;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObj extends JsonVar {
    public JSONObject v;
    String prev_data = null;

    public JsonObj(JsonVar attach, Handler handler) {
        this.handler = handler;
        this.attach = attach;
        this.tag = attach.tag;
        attach.join(this);

        if (attach.jsonValue != null) {
            v = data_to_val(attach.jsonValue);
        }
    }

    @Override
    public void remove() {
        attach.remove(this);
    }

    public void set(JSONObject jsonObj) {
        v = jsonObj;
        attach.setValueByObj(val_to_data(v));
    }

    /**
     * v must be non-null; the value is stored as a string and the whole object is sent again.
     */
    public void put(String id, String value) {
        try {
            v.put(id, value);
            attach.setValueByObj(val_to_data(v));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the key is absent, since the JSONException is caught.
     */
    public String getString(String id) {
        String ret = null;
        try {
            ret = v.getString(id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return (ret);
    }

    public void update(JSONObject jsonObj) {
    }

    @Override
    boolean updateVar(String data) {
        // Returns false only for null text, or for changed text that fails to parse; unchanged
        // text returns true. prev_data is updated before parsing, so the same bad text sent again
        // counts as unchanged.
        boolean useSuperSetJson = false;
        if (data != null) {
            if (!data_update(data)) {
                useSuperSetJson = true;
            } else {
                JSONObject parsed = data_to_val(data);
                if (parsed != null) {
                    v = parsed;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            update(v);
                        }
                    });
                    useSuperSetJson = true;
                }
            }
        }
        return (useSuperSetJson);
    }

    private boolean data_update(String data) {
        boolean ret = true;
        if (prev_data == null)
            prev_data = data;
        else if (prev_data.compareTo(data) == 0)
            ret = false;
        else
            prev_data = data;

        return (ret);
    }

    private JSONObject data_to_val(String data) {
        JSONObject ret = null;
        try {
            ret = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return (ret);
    }

    private String val_to_data(JSONObject val) {
        return (val.toString());
    }
}
