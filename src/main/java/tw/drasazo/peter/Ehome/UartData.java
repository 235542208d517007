/*
 * One queued UART transfer: the bytes to write, cloned so the caller may reuse its array, plus the
 * reply length, handler, command and timeout that only the five-argument form sets.
 */
package tw.drasazo.peter.Ehome;

import android.os.Handler;

public class UartData {
    byte[] d = null;
    boolean rd = false;
    int rd_timeout = 0;
    int rd_chars = 0;
    Handler resp_handler = null;
    int cmd = 0;

    public UartData(byte[] data){
        d = data.clone();
    }

    public UartData(byte[] data, int chars, Handler h, int c, int timeout){
        d = data.clone();
        rd = true;
        rd_chars = chars;
        resp_handler = h;
        cmd = c;
        rd_timeout = timeout;
    }
}
