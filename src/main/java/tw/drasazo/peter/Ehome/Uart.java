/*
 * Runs a serial port link with two worker threads and one Handler. A reader thread loops on the
 * port and posts each chunk to UartHandler. The uartTxCtrl thread takes queued UartData items one
 * at a time and posts each to the same handler, which writes it and, when a reply is expected,
 * gathers bytes until the count or the timeout is reached, answers the item's handler and then
 * releases the transmit thread. setRespEveryThing can instead send every chunk to one fixed
 * handler, and then the transmit thread stops waiting between items.
 */
package tw.drasazo.peter.Ehome;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.linknext.SerialPortLibrary.SerialManager;
import com.linknext.SerialPortLibrary.SerialPort;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Uart extends Thread implements Runnable {

    private final String LOG_TAG = "Uart";

    private static final int UART_BUF_SIZE = 8192; //8K

    public int RxByteCnt=0;
    public int RxByteCntLimit = 0;

    /**
     * Set only by close(); once true, UartHandler drops every message.
     */
    private boolean UartStopNow = false;
    /**
     * Ends the reader loop; set by close() or by any exception during a read.
     */
    private boolean UartRxStopNow = false;
    /**
     * Set after the reader loop exits, so close() can log whether the reader ended during its 300
     * ms pause.
     */
    private boolean UartRxStopFinish = false;

    private SerialManager mSerialManager = null;
    private SerialPort mSerialPort = null;
    private ByteBuffer mInputBuffer = null;

    public int br = 0;
    UartHandler uartHandler = null;

    /**
     * FIFO of pending transfers: put() adds and uartTxCtrl removes, so items go out in the order
     * they were queued.
     */
    ConcurrentLinkedQueue<UartData> queue = new ConcurrentLinkedQueue<UartData>(); //non-blocking queue

    boolean uartTxCtrlStop = false;
    boolean uartTxBusy = false; //a sent transfer has not finished yet
    /**
     * Runs the transmit loop; this Thread object is also the monitor that uartNotify() signals.
     */
    Thread uartTxCtrl = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("uartTxCtrl","Start!");
                while(uartTxCtrlStop == false) {
                    if (queue != null) {
                        UartData tmp = queue.poll();
                        if (tmp != null) {
                            // Set before posting, so the handler's later clear in uartNotify()
                            // cannot be overwritten here, which would leave the loop waiting for a
                            // transfer that already ended.
                            uartTxBusy = true;
                            Message msg = Message.obtain(uartHandler, UART_TX_DATA);
                            msg.obj = tmp;
                            uartHandler.sendMessage(msg);
                        }
                    }

                    //wait for the current transfer to finish, unless every received byte is forwarded
                    if(trIndependent == false){
                        // With an empty queue uartTxBusy is false, so one 700 ms wait passes
                        // before the queue is polled again, and a newly queued item can wait up to
                        // that long.
                        synchronized (uartTxCtrl) {
                            try {
                                // The wait ends when the transfer finishes; the 700 ms wakes
                                // only look again, so no item goes out while a reply is pending.
                                do {
                                    uartTxCtrl.wait(700);
                                } while (uartTxBusy && (uartTxCtrlStop == false));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                Log.d("uartTxCtrl", "Stop!");
            }
        });

    private final int UART_RX_DATA = 200;
    private final int UART_RX_FINISH = 201;
    private final int UART_TX_DATA = 202;

    /**
     * Live forwarding settings, read only on the handler thread.
     */
    boolean trIndependent = false;
    Handler respHandler = null;
    int respCmd = 0;

    /**
     * Staging copies written on the caller's thread.
     */
    boolean trIndependentTmp = false;
    Handler respHandlerTmp = null;
    int respCmdTmp = 0;

    //Forward every received chunk to h (with cmd) when flag is set; applied on the handler thread
    public void setRespEveryThing(boolean flag, Handler h, int cmd){
        trIndependentTmp = flag;
        respHandlerTmp = h;
        respCmdTmp = cmd;

        uartHandler.post(new Runnable() {
            @Override
            public void run() {
                trIndependent = trIndependentTmp;
                respHandler = respHandlerTmp;
                respCmd = respCmdTmp;
            }
        });
    }

    /**
     * Opens the first listed port at baud_rate; for example, new Uart(115200) uses serial_ports[0]
     * at 115200. The handler is created here, so it runs on the Looper of the constructing thread,
     * and that thread needs a Looper.
     */
    public Uart(int baud_rate) {
        br = baud_rate;
        uartHandler = new UartHandler(this);

        mInputBuffer = ByteBuffer.allocate(UART_BUF_SIZE);

        mSerialManager = new SerialManager(null);
        String[] serial_ports = mSerialManager.getSerialPorts();
        if ((serial_ports != null) && (serial_ports.length > 0)) {
            try {
                mSerialPort = mSerialManager.openSerialPort(serial_ports[0], baud_rate);
                if (mSerialPort != null) {
                    (new Thread(this)).start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Started even when no port opened, so queued items still pass through the handler with
        // their writes skipped.
        uartTxCtrl.start();

        Log.d(LOG_TAG, "InitOk");
    }


    @Override
    public void run() {
        int ret;
        byte[] rx_bf = null;

        Log.d(LOG_TAG, "run start");
        while(UartRxStopNow == false) {
            try {
                ((Buffer) mInputBuffer).clear();
                ret = mSerialPort.read(mInputBuffer);

                // A fresh array per chunk lets the next read reuse mInputBuffer while the handler
                // still holds this one. A negative ret makes this line throw, which ends the loop.
                rx_bf = new byte[ret];
                mInputBuffer.get(rx_bf, 0, ret);
                Message m = Message.obtain(uartHandler, UART_RX_DATA);
                m.obj = rx_bf;
                uartHandler.sendMessage(m);
            }catch (Exception e){
                // Any failure, such as a read on a port that close() has shut, ends the loop
                // instead of retrying.
                UartRxStopNow = true;
                e.printStackTrace();
            }
        }

        UartRxStopFinish = true;

        Log.d(LOG_TAG, "run exit");
    }

    /**
     * The flags are set first so the handler ignores anything still posted. Then the port is
     * closed, and the 300 ms pause gives the reader time to leave its loop. Only then is the
     * result logged and pending messages removed, including a delayed UART_RX_FINISH. The transmit
     * thread exits when its current wait wakes, up to 700 ms later.
     */
    public void close() {

        Log.d(LOG_TAG, "close");

        uartTxCtrlStop = true;

        UartRxStopNow = true;
        UartStopNow = true;
        interrupt();

        if(mSerialPort != null)
        {
            try {
                mSerialPort.close();
                Log.d(LOG_TAG, "mSerialPort Close");
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSerialPort = null;
        }

        try {
            sleep(300);
        }catch (Exception e){
            e.printStackTrace();
        }

        Log.d(LOG_TAG, (UartRxStopFinish == true)?"Rx Destroy Sucess" :"Rx Destroy Failure");

        uartHandler.removeCallbacksAndMessages(null);
        mSerialManager = null;
        mInputBuffer = null;
    }


    /**
     * Never blocks; uartTxCtrl sends the item only after every earlier item has finished.
     */
    void put(UartData dt){
        queue.offer(dt);
    }


    /**
     * Holds the single transfer in progress (uart_act) and its reply bytes. This state is touched
     * only on the handler's thread.
     */
    class UartHandler extends Handler {
        WeakReference<Uart> mTarget;

        /**
         * The checks before each copy keep the chunk at most 1000 bytes and rx_cnt below 1000, so
         * the end stays below 2000 (999 + 1000 = 1999), inside these 2048 bytes.
         */
        byte[] buffer = new byte[2048];
        int rx_cnt = 0;
        UartData uart_act;
        byte[] b = null;

        UartHandler(Uart target) {
            mTarget = new WeakReference<Uart>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final Uart target = mTarget.get();
            if (target == null)
                return;
            if(UartStopNow == true)
                return;

            switch(msg.what){
                case UART_RX_DATA:
                    b = (byte[])msg.obj;
                    if(trIndependent == true){
                        if(respHandler != null){
                            Message mgs = Message.obtain(respHandler, respCmd);
                            mgs.obj = b;
                            respHandler.sendMessage(mgs);
                        }
                    }else {
                        // Bytes are kept only while an item that expects a reply is active;
                        // anything arriving at other times is dropped.
                        if ((b.length <= 1000) &&(uart_act != null) && (uart_act.rd == true) && (rx_cnt < 1000)) {
                            System.arraycopy(b, 0, buffer, rx_cnt, b.length);
                            rx_cnt += b.length;
                            // The count must hit rd_chars exactly. With rd_chars 5, chunks of 3
                            // and 2 finish at once, while chunks of 3 and 3 reach 6 and are left
                            // for the timeout.
                            if (rx_cnt == uart_act.rd_chars) {
                                // Drops the pending timeout so this transfer finishes only once.
                                removeMessages(UART_RX_FINISH);
                                sendEmptyMessage(UART_RX_FINISH);
                            }
                        }
                    }
                    break;

                case UART_RX_FINISH:
                    // Reached on an exact count or on timeout; when the count differs, the reply
                    // object sent is null.
                    if((uart_act != null) && (uart_act.resp_handler != null)){
                        byte[] reply = null;

                        if(rx_cnt == uart_act.rd_chars) {
                            reply = new byte[rx_cnt];
                            System.arraycopy(buffer, 0, reply, 0, rx_cnt);
                        }

                        Message mgs = Message.obtain(uart_act.resp_handler, uart_act.cmd);
                        mgs.obj = reply;
                        uart_act.resp_handler.sendMessage(mgs);
                    }
                    // Clearing the transfer and then notifying lets uartTxCtrl dispatch the next
                    // queued item.
                    uart_act = null;
                    rx_cnt = 0;
                    uartNotify();
                    break;

                case UART_TX_DATA:
                    // Set before the write, so reply bytes posted after it are collected for this
                    // item.
                    uart_act = (UartData)msg.obj;
                    ByteBuffer buft = ByteBuffer.wrap(uart_act.d);
                    try {
                        // With no port open the transfer ends as a failed one: a read times out
                        if (mSerialPort != null)
                            mSerialPort.write(buft, uart_act.d.length);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Write-only items finish at once and release the transmit thread.
                    if(uart_act.rd == false){
                        uart_act = null;
                        uartNotify();
                        break;
                    }
                    rx_cnt  = 0;
                    // The delay is rd_timeout milliseconds; this message ends the wait if the
                    // exact count never arrives.
                    sendEmptyMessageDelayed(UART_RX_FINISH, uart_act.rd_timeout);
                    break;
            }
        }

        void uartNotify(){
            // notify() needs the monitor held; clearing uartTxBusy under it ends the transmit
            // thread's wait loop.
            synchronized (uartTxCtrl) {
                uartTxBusy = false;
                uartTxCtrl.notify();
            }
        }
    }
}
