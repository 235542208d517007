/*
 * Runs the start-up logo screen: it shows a logo bitmap, decodes a set of bitmap resources in a
 * background task while a progress bar follows, then opens MainActivity. While it lives, a
 * background thread listens on the device TCP port, accepting each connection and closing it after
 * about half a second. A static handler, built in onCreate and handed to VDPMsg with the static
 * intentDataGroup table, turns ActivityMsg messages into starting, registering, closing or feeding
 * the activities in that table. onDestroy stops the listener, cancels the decode, recycles the
 * logo bitmap and clears the handler.
 */
package tw.drasazo.phv541_r1;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import tw.drasazo.peter.Comm.CommSIPPrs;
import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Entry.EntryService;
import tw.drasazo.peter.Var.IntentData;
import tw.drasazo.peter.Var.IntentData.ActivityMsg;
import tw.drasazo.peter.Var.IntentData.ActivityTag;
import tw.drasazo.peter.daemon.DaemonTask;
import tw.drasazo.peter.ui.DynamicActivity;
import tw.drasazo.peter.ui.ResBMP;
import tw.drasazo.pk_lib.R;

public class LogoActivity extends Activity {
	private final String tag = this.getClass().getName();
	boolean flag = false;
	/**
	 * Loop flag for the listener thread; the thread sets it true when it starts and
	 * StopDummyTcpServer sets it false.
	 */
	boolean ExecServerDaemon;
	/**
	 * Listening socket, published by the listener thread so StopDummyTcpServer can close it from
	 * another thread.
	 */
	ServerSocket serverDaemon = null;
	/**
	 * Static, so it outlives this instance until onDestroy sets it to null; it is the handler
	 * passed to VDPMsg.
	 */
	private static Handler handler;
	private static final int logo_progress_max = 30;
	private ProgressBar progress_logo;
	private Bitmap bm_photo;
	private ImageView iv_photo;
	private DownloadImageTask downloadImageTask;
	/**
	 * Maps activity tags to classes; the handler also stores each entry's registered live activity
	 * here, so this state carries across messages.
	 */
	static IntentData[] intentDataGroup;
	
	/**
	 * Closing the socket makes a blocked accept throw, which the loop catches; the loop then sees
	 * the cleared flag and ends after its half-second pause.
	 */
	void StopDummyTcpServer(){
		ExecServerDaemon=false;
		try{
			if(serverDaemon!=null){
				serverDaemon.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	void StartDummyTcpServer(){
		new Thread(new Runnable(){
			public void run() {
				Log.d("DummyTcpServer","START!");
				ExecServerDaemon=true;
				try {
					ServerSocket ss=null;
					// If binding throws IOException, the outer catch ends the thread without
					// entering the loop.
					ss=new ServerSocket(DaemonTask.TCP_DEVICE_LISTEN_PORT);
					serverDaemon=ss;
					while(ExecServerDaemon){
						Socket sckTcp = null;
						try {
							// Blocks until a client connects or the socket is closed; on failure
							// sckTcp stays null and the loop still sleeps before trying again.
							sckTcp=ss.accept();
							Log.d("DummyTcpServer","Accept Tcp Connection from "+sckTcp.getInetAddress().getHostAddress());
						} catch (InterruptedIOException iio) {
							iio.printStackTrace();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
						try {
							// Each accepted connection is held about 500 ms before it is closed,
							// and only one is handled at a time.
							Thread.sleep(500);
						} catch (InterruptedException ie) {
							ie.printStackTrace();
						}
						if(sckTcp!=null){
							sckTcp.close();
						}
					}
					Log.d("DummyTcpServer","STOP!");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		gloOP.ExpendScreen(this);
		Log.d(tag, "onCreate");

		setContentView(R.layout.logo);

		StartDummyTcpServer();

		Button exit_button = (Button) this.findViewById(R.id.button_err_exit);
		exit_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LogoActivity.this.finish();
			}
		});

		iv_photo = (ImageView) findViewById(R.id.imageViewLogo);
		bm_photo = BitmapFactory.decodeResource(getResources(),
				R.drawable.top_a0_0000);
		iv_photo.setImageBitmap(bm_photo);

		createHandler();

		progress_logo = (ProgressBar) findViewById(R.id.progressBar_logo);

		intentDataGroup = new IntentData[] {
				new IntentData(ActivityTag.TalkActivity, TalkActivity.class),
				new IntentData(ActivityTag.SecuActitivy,
						TestIOActivity.class) };

		EntryData.AppPath = getApplicationInfo().dataDir;
		EntryData.peterDevice = true;
		
		CommSIPPrs.extSipService = false;
		
		VDPMsg.SetVDPContext(this);
		startService(new Intent(this, EntryService.class));
		// The handler from createHandler and the intentDataGroup table are both set above this
		// call; called earlier, VDPMsg would receive null.
		VDPMsg.setIntentData(handler, intentDataGroup);
		VDPMsg.startWdt();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(tag, "onResume");

		if (gloOP.app_start_now == false) {
			// One decode a screen: a resume while it still runs leaves it running.
			if (downloadImageTask == null) {
				downloadImageTask = new DownloadImageTask();
				downloadImageTask.execute();
			}
		} else {
			// the app has already been started, so this logo screen just closes
			Log.d(tag, "onResume:exit");

			this.finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		StopDummyTcpServer();
		// A decode still running ends in onCancelled, so it opens no MainActivity through the
		// handler cleared below.
		if (downloadImageTask != null)
			downloadImageTask.cancel(false);
		if (bm_photo != null)
			bm_photo.recycle();

		VDPMsg.Destroy();
		handler = null;
		Log.d(tag, "onDestroy");
	}

	private void createHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// msg.what is read as an ActivityMsg ordinal; values past the enum and messages
				// with a null obj are ignored.
				ActivityMsg[] commands = ActivityMsg.values();
				if (msg.what < commands.length) {
					if (msg.obj != null) {
						IntentData curIntentGroup = null;
						IntentData intentData = null;
						if (msg.obj instanceof IntentData) {
							intentData = (IntentData) msg.obj;
							// Lookup is by tag and the first match wins; an IntentData whose tag
							// is not in the table drops the message.
							for (IntentData d : intentDataGroup) {
								if (d.tag == intentData.tag) {
									curIntentGroup = d;
									break;
								}
							}
							if (curIntentGroup == null)
								return;
						}

						ActivityMsg cmd = commands[msg.what];
						Log.d("handler", "ActivityMsg:" + cmd);
						switch (cmd) {
						case StartActivity:
							// With no registered instance, a new activity of the table's class
							// starts with the message's bundle; otherwise the bundle goes to the
							// live DynamicActivity. Example: StartActivity for TalkActivity's tag
							// with nothing registered launches TalkActivity.
							if (curIntentGroup.activity == null) {
								Intent intent = new Intent(LogoActivity.this,
										curIntentGroup.activity_class);
								intent.putExtras(intentData.bundle);
								startActivity(intent);
							} else {
								if (curIntentGroup.activity instanceof DynamicActivity) {
									DynamicActivity cur_activity = (DynamicActivity) curIntentGroup.activity;
									cur_activity.setBundleData(intentData.bundle);
								}
							}
							break;

						case RegActivity:
							// Only DynamicActivity instances are stored; any other leaves the
							// entry unchanged, so StartActivity would still launch a new one.
							if (intentData.activity instanceof DynamicActivity) {
								curIntentGroup.activity = intentData.activity;
							}
							break;

						case UnRegActivity:
							// Clearing the entry makes the next StartActivity for this tag launch
							// a fresh activity.
							curIntentGroup.activity = null;
							break;

						case CloseActivity:
							if (curIntentGroup.activity != null) {
								curIntentGroup.activity.finish();
							}
							break;

						case SendData:
							if (curIntentGroup.activity instanceof DynamicActivity) {
								DynamicActivity cur_activity = (DynamicActivity) curIntentGroup.activity;
								cur_activity.setBundleData(intentData.bundle);
							}
							break;

						case ToastMsg:
							if (msg.obj instanceof String) {
								Toast.makeText(getApplicationContext(),
										(String) msg.obj, Toast.LENGTH_SHORT)
										.show();
							}
							break;
						}

					}
				}
			}
		};
	}

	private class DownloadImageTask extends AsyncTask<Void, Integer, Void> {
		private List<Bitmap> downloads = new ArrayList<Bitmap>();

		@Override
		protected Void doInBackground(Void... args) {
			// Each ResBMP gets its decoded bitmap in place; the progress maximum is the set size,
			// so with three resources progress goes 1, 2, 3 of 3.
			ArrayList<ResBMP> bmp_sets = gloOP.combine_bmp();
			progress_logo.setMax(bmp_sets.size());

			int i = 0;
			for (ResBMP res : bmp_sets) {
				res.bmp = BitmapFactory.decodeResource(getResources(), res.id);

				publishProgress(i + 1);

				i++;
			}

			// Any later onResume then finishes the logo screen at once instead of decoding again.
			gloOP.app_start_now = true;

			return null;
		}

		protected void onProgressUpdate(Integer... values) {
			progress_logo.setProgress(values[0]);
		}

		protected void onPostExecute(Void result) {
			// The empty message is queued before the runnable on the same handler, so it is
			// handled before MainActivity is started.
			handler.sendEmptyMessage(30000);

			handler.post(new Runnable() {
				public void run() {
					Intent intent = new Intent(LogoActivity.this,
							MainActivity.class);
					startActivity(intent);
				}
			});
		}

		protected void onCancelled(Void result) {
		}
	}
}
