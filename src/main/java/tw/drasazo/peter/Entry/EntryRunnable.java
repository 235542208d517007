/*
 * Runnable bound to a Handler that posts itself as soon as it is built, after t_ms when that is
 * not zero, unless built with the (Class, Handler) constructor, which leaves posting to its
 * caller. The obj, bool and t_ms fields carry the values the subclass's run reads. reload and exec
 * post it again and remove cancels what is still pending.
 */
package tw.drasazo.peter.Entry;

import android.os.Handler;

abstract public class EntryRunnable implements Runnable {
    protected int t_ms = 0;
    protected boolean bool = false;
    protected Object obj;
    Class<?> cls;
    Handler handler = null;

    /**
     * These constructors post at once, so run may start on the handler's thread before a subclass
     * constructor has finished.
     */
    public EntryRunnable(Handler hdl) {
        this.handler = hdl;
        exec(0);
    }

    public EntryRunnable(Handler hdl, int t_ms) {
        this.handler = hdl;
        this.t_ms = t_ms;
        exec(t_ms);
    }

    public EntryRunnable(Handler hdl, Object obj) {
        this.handler = hdl;
        this.obj = obj;
        exec(0);
    }

    public EntryRunnable(Handler hdl, Object obj, int t_ms) {
        this.handler = hdl;
        this.obj = obj;
        this.t_ms = t_ms;
        exec(t_ms);
    }

    public EntryRunnable(Handler hdl, boolean bool) {
        this.handler = hdl;
        this.bool = bool;
        exec(0);
    }

    public EntryRunnable(Handler hdl, boolean bool, int t_ms) {
        this.handler = hdl;
        this.bool = bool;
        this.t_ms = t_ms;
        exec(t_ms);
    }

    /**
     * The only constructor that does not post; the runnable waits for reload, exec or a direct
     * call to run.
     */
    public EntryRunnable(Class<?> cls, Handler hdl) {
        this.handler = hdl;
        this.cls = cls;
    }

    protected void reload() {
        exec(t_ms);
    }

    protected void reload(int t_ms) {
        this.t_ms = t_ms;
        exec(t_ms);
    }

    /**
     * A delay of 0 posts at once; any other value posts after that many milliseconds.
     */
    protected void exec(int delay_ms) {
        if (delay_ms == 0) {
            handler.post(this);
        } else {
            handler.postDelayed(this, delay_ms);
        }
    }

    /**
     * Stores data for run to read and posts at once, ignoring t_ms.
     */
    public void exec(Object data) {
        this.obj = data;
        handler.post(this);
    }

    /**
     * Removes only posts of this instance still waiting in the queue; a run already started
     * finishes.
     */
    public void remove() {
        handler.removeCallbacks(this);
    }
}
