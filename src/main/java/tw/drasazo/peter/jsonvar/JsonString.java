/*
 * Wraps a string leaf of a JSON tree variable with no conversion: the variable's text is the
 * value. set() writes through the attached variable, and updateVar() posts update() on the handler
 * when the text differs from the last text received.
 */
package tw.drasazo.peter.jsonvar;

import android.os.Handler;

public class JsonString extends JsonVar {
    public String v;
    /**
     * Null until the first text arrives, so the first text always counts as a change.
     */
    String prev_data = null;

    public JsonString(JsonVar attach, Handler handler) {
        this.handler = handler;
        this.attach = attach;
        this.tag = attach.tag;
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

    public void set(String s) {
        v = s;
        attach.setValueByObj(val_to_data(s));
    }

    public void update(String s) {
    }

    @Override
    boolean updateVar(String data) {
        // Any non-null text returns true, changed or not; null returns false and leaves v alone.
        boolean useSuperSetJson = true;
        if (data == null)
            useSuperSetJson = false;
        else if (data_update(data)) {
            v = data_to_val(data);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    update(v);
                }
            });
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

    private String data_to_val(String data) {
        return (data);
    }

    private String val_to_data(String val) {
        return val;
    }
}
