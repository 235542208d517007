/*
 * Wraps an integer array leaf of a JSON tree variable, kept as JSON text whose elements are
 * strings; for example {1,2} is written as ["1","2"]. With the first constructor the array takes
 * the incoming length. With an init array the length is fixed, and incoming arrays of any other
 * length are ignored. Each set() pushes the whole array back through the attached variable, and
 * updateVar() posts update() on the handler when the incoming text changes.
 */
package tw.drasazo.peter.jsonvar;

import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class JsonIntArray extends JsonVar {
    public static final int ARRAY_DONT_CARE = -1;
    public static final int ARRAY_NOT_INIT = 0;

    public int[] v;


    /**
     * ARRAY_DONT_CARE lets the length follow the data; any other value is the fixed length taken
     * from init.
     */
    int array_size = ARRAY_DONT_CARE;
    String prev_data = null;

    public JsonIntArray(JsonVar attach, Handler handler) {
        this.handler = handler;
        this.attach = attach;
        this.tag = attach.tag;
        attach.join(this);
        if (attach.jsonValue != null) {
            v = data_to_val(attach.jsonValue);
        }
    }

    public JsonIntArray(JsonVar attach, Handler handler, int[] init) {
        this.handler = handler;
        this.attach = attach;
        this.tag = attach.tag;
        v = init;
        array_size = init.length;
        attach.join(this);
        if (attach.jsonValue != null) {
            v = data_to_val(attach.jsonValue);
        }
    }

    @Override
    public String[] getItems() {
        return attach.getItems();
    }

    @Override
    public String getName() {
        return attach.getName();
    }

    @Override
    public void remove() {
        attach.remove(this);
    }

    public void set(int[] arr) {
        v = arr;
        attach.setValueByObj(val_to_data(arr));
    }

    boolean set(int index, String val) {
        // A null array or an index past the end is skipped; a value that is not an integer is
        // logged and the element is kept.
        if (v != null && index < v.length)
            try {
                int i = Integer.parseInt(val);
                set(index, i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        return false;
    }

    /**
     * Writes one element and sends the full array text back, so each call notifies every wrapper
     * registered with the variable.
     */
    public boolean set(int index, int val) {
        boolean ret = false;
        if (v != null && index < v.length) {
            v[index] = val;
            attach.setValueByObj(val_to_data(v));
            ret = true;
        }
        return ret;
    }

    public boolean getBoolean(int index) {
        boolean ret = false;
        // A null array or an index out of range reads as false.
        if (v != null && index < v.length)
            ret = (v[index] == 0) ? false : true;
        return ret;
    }

    public void update(int[] arr) {
    }

    @Override
    boolean updateVar(String data) {
        boolean ret = true;
        if (data == null)
            ret = false;
        else if (data_update(data)) {
            v = data_to_val(data);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    update(v);
                }
            });
        }
        return (ret);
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

    /**
     * Starts from the current array, so unparsable JSON leaves v unchanged. With a free length
     * each element is parsed alone and a bad one becomes 0, so ["3","x"] gives {3,0}. With a fixed
     * length a matching array is written into v element by element.
     */
    private int[] data_to_val(String data) {
        int ret[] = v;
        JSONArray dataArray;

        try {
            dataArray = new JSONArray(data);

            if (array_size == ARRAY_DONT_CARE) {
                ret = new int[dataArray.length()];
                for (int i = 0; i < dataArray.length(); i++) {
                    try {
                        ret[i] = Integer.parseInt(dataArray.getString(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                        ret[i] = 0;
                    }
                }
            } else {
                if (array_size == dataArray.length()) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        set(i, dataArray.getString(i));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return (ret);
    }

    private String val_to_data(int[] val) {
        String ret;
        JSONArray dataArray = new JSONArray();
        for (int i : val)
            dataArray.put(Integer.toString(i));
        ret = dataArray.toString();
        return (ret);
    }
}
