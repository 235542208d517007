/*
 * Callback for MyUncaughtHandler: exec receives each crash report, and prev_log receives existing
 * log names.
 */
package tw.drasazo.peter.Entry;

public interface UncaughtCB {
    void exec(Throwable ex, String err_stack);

    void prev_log(String path, String[] lst);
}
