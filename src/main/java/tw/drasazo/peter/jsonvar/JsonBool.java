/*
 * Wraps one boolean leaf of a JSON tree variable. The constructor registers with the attached
 * variable and reads its current text, and set() sends new text back through that variable.
 * updateVar() receives every text the variable takes and posts update() on the handler only when
 * the text changed. Subclasses override update() to react.
 */
package tw.drasazo.peter.jsonvar;

import android.os.Handler;

public class JsonBool extends JsonVar {
    public boolean v;
    String prev_data = null;

    public JsonBool(JsonVar attach, Handler handler) {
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

    /**
     * The variable echoes this text back to updateVar, so update() also fires for local changes
     * when the text differs.
     */
    public void set(boolean b) {
        v = b;
        attach.setValueByObj(val_to_data(b));
    }

    public void update(boolean b) {
    }

    @Override
    boolean updateVar(String data) {
        boolean ret = true;
        if (data == null)
            ret = false;
        else if (data_update(data)) {
            v = data_to_val(data);
            // The runnable reads v when it runs, so it sees the newest value.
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
     * Only "false" (in any case) and "0" give false; anything else, such as "1", "yes" or "",
     * gives true.
     */
    private boolean data_to_val(String data) {
        boolean val;
        if (data.compareToIgnoreCase("true") == 0)
            val = true;
        else if (data.compareToIgnoreCase("false") == 0)
            val = false;
        else if (data.compareToIgnoreCase("0") == 0)
            val = false;
        else
            val = true;

        return (val);
    }

    private String val_to_data(boolean val) {
        return (val ? "true" : "false");
    }
}
