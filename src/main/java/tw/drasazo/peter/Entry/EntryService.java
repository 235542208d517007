/*
 * Android service, started or bound, that toasts and logs on creation and posts one empty message
 * per start command to a handler made in onCreate. The handler toasts the current countDown and
 * then lowers it by one, so countDown is shared state between the handler and setCountDown, which
 * a bound client reaches through MyBinder.getService.
 */
package tw.drasazo.peter.Entry;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

public class EntryService extends Service {

    private Handler handler;
    /**
     * Shown, then decremented, once per handled message; the first start shows 10 and leaves 9.
     */
    private int countDown = 10;

    public class MyBinder extends Binder {
        public EntryService getService() {
            return EntryService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    public void test() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Toast.makeText(getApplicationContext(), "Hello! Service 03 start! ", Toast.LENGTH_SHORT).show();
        Log.e("Service", "Hello! Service 03 start!");

        // The no-argument Handler uses the looper of the thread running onCreate, so handleMessage
        // runs on that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Toast.makeText(getApplicationContext(), "Hello! Service 03: " + countDown, Toast.LENGTH_SHORT).show();
                countDown--;
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Works only because onCreate, which creates handler, runs before the first
        // onStartCommand.
        handler.sendEmptyMessage(0);
        //START_STICKY : 當service被清掉會自動重啟 , 預設繼承最後一次的data來啟動 , 但若 intent = null 就只進入 onStartCommand() , 不會進 onCreate() 初始化
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeMessages(0);
    }

    public void setCountDown(int countDown) {
        this.countDown = countDown;
    }
}
