/*
 * Echoes serial input back as text. The constructor puts the Uart into forwarding mode aimed at
 * mainHandler. The handler decodes each received chunk, passes it to the callback and queues it
 * back, prefixed with "Get char:" and followed by CRLF. close() turns forwarding off and drops
 * messages not yet handled.
 */
package tw.drasazo.peter.Ehome;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import tw.drasazo.peter.Var.ItemCB;

public class UartNorm {

    Uart uartObj;
    static final int RD_DATA = 1;
    ItemCB cbRdData = null;

    MainHandler mainHandler = new MainHandler(this);

    public  UartNorm(Uart uart, ItemCB cb){
        uartObj = uart;
        uartObj.setRespEveryThing(true, mainHandler, RD_DATA);
        cbRdData = cb;
    }

    public void close(){
        uartObj.setRespEveryThing(false, null, 0);
        mainHandler.removeCallbacksAndMessages(null);
    }

    class MainHandler extends Handler {
        WeakReference<UartNorm> mTarget;

        MainHandler(UartNorm target) {
            mTarget = new WeakReference<UartNorm>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final UartNorm target = mTarget.get();
            if(target == null)
                return;

            switch (msg.what){
                case RD_DATA:
                    // Decoded with the platform default charset chunk by chunk, so one character
                    // split across two reads is not rejoined.
                    String c = new String((byte[])msg.obj);
                    String stc = "Get char:" + c + "\r\n";

                    if(cbRdData != null){
                        cbRdData.exec(c);
                    }
                    uartObj.put(new UartData(stc.getBytes()));
                    break;
            }
        }
    }
}
