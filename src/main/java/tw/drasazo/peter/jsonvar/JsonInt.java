/*
 * Wraps one integer leaf of a JSON tree variable. The constructor registers with the attached
 * variable, and set() writes decimal text back through it. updateVar() posts update() on the
 * handler when the incoming text differs from the last text seen.
 */
package tw.drasazo.peter.jsonvar;

import android.os.Handler;

public class JsonInt extends JsonVar {
    public int v;
    String prev_data = null;

    public JsonInt(JsonVar attach, Handler handler) {
        this.handler = handler;
        this.attach = attach;
        this.tag = attach.tag;
        // Unlike the other wrappers, this also copies the variable's item list.
        this.items = attach.items;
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

    public void set(int i) {
        v = i;
        attach.setValueByObj(val_to_data(i));
    }

    public void update(int i) {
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
     * Text must be a decimal integer such as "42" or "-7"; "1.5" or "true" make Integer.parseInt
     * throw, here or in the constructor.
     */
    private int data_to_val(String data) {
        return (Integer.parseInt(data));
    }

    private String val_to_data(int val) {
        return (Integer.toString(val));
    }

    public boolean getBoolean() {
        return (v == 0) ? false : true;
    }
}
