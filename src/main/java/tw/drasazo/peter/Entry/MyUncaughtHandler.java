/*
 * Uncaught-exception handler that formats a crash report, logs it, and passes it to an UncaughtCB.
 * The report holds the time, the thread, the message, the stack and the direct cause's stack. The
 * two-argument constructor creates an exception folder on external storage, fixes the report file
 * name at construction time, and lists existing files through prev_log. With the callback-only
 * constructor, log_name stays null, so no file is written.
 */
package tw.drasazo.peter.Entry;

import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class MyUncaughtHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Static, so it is overwritten by each two-argument construction and shared by every instance.
     */
    public static String CnfgPath = null;
    private static File fileCnfgPath;
    String log_name = null;
    UncaughtCB cb = null;
    File file;
    String err_stack;

    public MyUncaughtHandler(String log_name, UncaughtCB cb) {
        this.log_name = log_name;
        this.cb = cb;

        CnfgPath = Environment.getExternalStorageDirectory().getPath() + "/" + "exception";
        fileCnfgPath = new File(CnfgPath);
        if (fileCnfgPath.exists() == false) {
            fileCnfgPath.mkdir();
        }

        Time now = new Time();
        now.setToNow();
        StringBuilder b = new StringBuilder(log_name);
        b.append(".log");
        b.append("-");
        b.append(now.year);
        b.append("_");
        // Time.month is zero-based. Fields are not padded, so "app" at 9:05:07 yields a name
        // ending in "-9_5_7".
        b.append(now.month + 1);
        b.append("_");
        b.append(now.monthDay);
        b.append("-");
        b.append(now.hour);
        b.append("_");
        b.append(now.minute);
        b.append("_");
        b.append(now.second);
        file = new File(CnfgPath, b.toString());

        // list returns null if the folder cannot be read, and then prev_log is skipped. cb must be
        // non-null here because it is called without a check.
        String[] ss = fileCnfgPath.list();
        if (ss != null) {
            cb.prev_log(CnfgPath, ss);
        }

    }

    public MyUncaughtHandler(UncaughtCB cb) {
        this.cb = cb;
    }


    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        err_stack = getStackMsg(thread, ex);
        Log.e("UncaughHandler", err_stack);

        if (log_name != null) {
            // A crash reuses the name chosen at construction, so an earlier report of that name is
            // replaced.
            if (file.exists()) {
                file.delete();
            }
            BufferedWriter write = null;
            // Any write failure is swallowed; if the stream cannot be opened, write stays null and
            // the close in finally throws an exception that is also caught.
            try {
                write = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "utf-8"));
                write.write(err_stack);
                write.flush();
            } catch (Exception ee) {

            } finally {
                try {
                    write.close();
                } catch (Exception eee) {
                }
            }
        }
        // The callback runs after the file attempt, whether or not it succeeded.
        if (cb != null) {
            this.cb.exec(ex, err_stack);
        }
    }

    private static String getStackMsg(Thread thread, Throwable e) {
        Time now = new Time();
        now.setToNow();

        StringBuffer sb = new StringBuffer();
        sb.append("Date:");
        sb.append(now.year);
        sb.append("_");
        sb.append(now.month + 1);
        sb.append("_");
        sb.append(now.monthDay);
        sb.append("-");
        sb.append(now.hour);
        sb.append(":");
        sb.append(now.minute);
        sb.append(":");
        sb.append(now.second);
        sb.append("\n");
        sb.append(thread.toString()).append("\n");
        // getMessage may be null, which is appended as the text "null".
        sb.append(e.getMessage()).append("\n");
        sb.append(e.toString()).append("\n");

        sb.append("----- StackTrace -----\n");
        StackTraceElement[] stackArray = e.getStackTrace();
        int i;
        for (i = 0; i < stackArray.length; i++) {
            sb.append(stackArray[i].toString()).append("\n");
        }

        sb.append("\n-------- Why ---------\n");
        sb.append(e.toString()).append("\n");

        sb.append("----- Caused by ------\n");
        // Only the direct cause's frames are added, without its message; deeper causes are not
        // followed.
        Throwable cause = e.getCause();
        if (cause != null) {
            stackArray = cause.getStackTrace();
            for (i = 0; i < stackArray.length; i++) {
                sb.append(stackArray[i].toString()).append("\n");
            }
        }
        sb.append("\n--------- End --------\n");


        return sb.toString();
    }
}
