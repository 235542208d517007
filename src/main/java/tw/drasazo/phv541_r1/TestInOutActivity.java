/*
 * An Android test page for a device's inputs and outputs. onCreate takes the shared IO and sound
 * processors from EntryData and registers an EntryRunnable, built with main_handler, that shows
 * each input event on the status labels. It then adds output switches and LED switches chosen by
 * the model type. LED switches go through LedCheckedChange, which either sets one LED or sets
 * startTestAutoRun, a flag the ledAutoRun thread polls to step through the LEDs. onStop stops a
 * running pass, and onDestroy ends the thread, turns the LEDs off and clears the callback
 * registration.
 */
package tw.drasazo.phv541_r1;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.peter.Entry.EntryRunnable;
import tw.drasazo.peter.Entry.SoundPrs;
import tw.drasazo.peter.Entry.SoundPrs.Music;
import tw.drasazo.peter.Security.IOData;
import tw.drasazo.peter.Security.IOData.Zone;
import tw.drasazo.peter.Security.IOPrs;
import tw.drasazo.peter.Var.AccessCard;
import tw.drasazo.peter.ui.DynamicActivity;
import tw.drasazo.peter.ui.IndexSwitch;
import tw.drasazo.pk_lib.R;

public class TestInOutActivity extends DynamicActivity {
	private final String LOG_TAG = this.getClass().getName();
	private Handler main_handler = new Handler();

	IOPrs io_prs;
	SoundPrs play_sound;
	ImageView backgnd;
	/**
	 * Number of physical LEDs for the model. It stays 0 until makeLedAutoTest runs, so for models
	 * without LED switches the auto pass and the off loop in onDestroy do nothing.
	 */
	int ledNum = 0;
	/**
	 * For more than one LED this holds the LED switches plus a final auto switch at index ledNum.
	 * A single-LED model gets only its one switch and no auto switch.
	 */
	IndexSwitch[] swLed;
	/**
	 * Written by LedCheckedChange and onStop on the UI thread, and read and cleared by ledAutoRun.
	 * It is volatile so each side sees the other's writes without locking.
	 */
	volatile boolean startTestAutoRun = false;
	volatile boolean ledAutoRunStop = false;
	boolean ledWaitStart = false;
	TextView inputStatus;
	TextView inputPIR;
	/**
	 * Zone table searched by ZoneTrig events; only the PV540, PV7100 and PHV7300 layouts fill it.
	 */
	InputZoneResp inputZoneResp[];

	/**
	 * Appends "triggered" in red when act is TRIG and "normal" in black for any other act, so a
	 * release restores the label's colour.
	 */
	void dispInputStatus(TextView v, IOData io_data, String text) {
		if (io_data.act == IOData.Act.TRIG) {
			v.setText(text + "觸發");
			v.setTextColor(Color.RED);
		} else {
			v.setText(text + "正常");
			v.setTextColor(Color.BLACK);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.init(R.layout.test_inout_activity, R.id.layoutTestInOutActivity);

		// The thread starts here but only lights LEDs once an auto switch sets startTestAutoRun.
		ledAutoRun.start();
		backgnd = (ImageView) findViewById(R.id.imageMenuIndoorBack);
		io_prs = EntryData.io_prs;
		play_sound = EntryData.play_sound;
		// The model type is read from local below, so without it or the IO processor the page
		// closes before any listener is registered.
		if (EntryData.io_prs == null || EntryData.local == null) {
			finish();
			return;
		}
		Button btnExit = (Button) findViewById(R.id.buttonExit);

		btnExit.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The callback gets an IOData in obj and updates the labels according to its cmd.
		io_prs.regSuTriggerIO(new EntryRunnable(this.getClass(), main_handler) {

			@Override
			public void run() {
				IOData io_data = (IOData) this.obj;
				
			    switch (io_data.cmd) {
				case MM_ACCESS_CARD:
					
					AccessCard accessCard = new AccessCard(io_data.card_data);
					inputStatus.setText(accessCard.id_s);
					inputStatus.setTextColor(Color.BLACK);
					break;
				case ZoneTrig:
					// A trigger plays the zone's sound on the notice channel and shows its label
					// in red; a release shows the label in black. A zone missing from the table
					// leaves the label unchanged.
					for (InputZoneResp r : inputZoneResp)
						if (r.zone == io_data.zone) {
							if (io_data.act == IOData.Act.TRIG) {
								play_sound.play_music(SoundPrs.Channel.SOUND_NOTICE, r.music, 1,
										1);
								inputStatus.setText(r.text);
								inputStatus.setTextColor(Color.RED);
							}

							else {
								inputStatus.setText(r.text);
								inputStatus.setTextColor(Color.BLACK);
							}
							// This break leaves only the for loop, at the first matching zone; the
							// break after the loop leaves the switch.
							break;
						}
					break;
				case PTO:
					dispInputStatus(inputStatus, io_data, "PTO");
					break;
				case TAMPER:
					dispInputStatus(inputStatus, io_data, "防拆開關");
					if (io_data.act == IOData.Act.TRIG)
						play_sound.play_music(SoundPrs.Channel.SOUND_NOTICE,
								Music.ALARM_TAMPER, 1, 1);
					break;
				case PANIC:
					dispInputStatus(inputStatus, io_data, "緊急求救");
					break;

				case PIR:
					// PIR has its own label, which only the PDV4100 layout creates.
					dispInputStatus(inputPIR, io_data, "PIR");
					break;
				case PRESET:
					dispInputStatus(inputStatus, io_data, "PRESET");
					break;
				case WLED:
					dispInputStatus(inputStatus, io_data, "WLED");
					break;
				case WBUZ:
					dispInputStatus(inputStatus, io_data, "WBUZ");
					break;
				case HOOK:
					dispInputStatus(inputStatus, io_data, "HOOK");
					break;
				case KEY:
					// The key number is appended, so key_id 2 shows as KEY2.
					dispInputStatus(inputStatus, io_data, "KEY" + io_data.key_id);
					break;
				case ZONE_ACTIVE:
					Log.d(LOG_TAG, "InitGetZoneStatus");
					break;
				default:
					break;
				
				}

			}

		});
		makeTextView(250, 5, 24, "測試頁面：IO與Led");
		makeTextView(450, 180, 24, "輸入狀態：");
		inputStatus = makeTextView(580, 180, 24, "無動作");
		Log.d(tag, "ModelType:" + EntryData.local.model_type);
		// Each model gets its LED count and its own output switches. Any other model gets only the
		// title and the input status.
		switch (EntryData.local.model_type) {
		case PMA6000:
			
			makeLedAutoTest(6);
			makeIndexSwitch(450, 50, 24, "SIREN", 0,
					new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							io_prs.set_siren(isChecked);

						}

					});
			// The door switch sends open_door only when it is turned on; turning it off sends
			// nothing.
			makeIndexSwitch(450, 100, 24, "開門", 0,
					new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked)
								io_prs.open_door();
						}

					});
			
			break;
		case PDV4100:
			makeLedAutoTest(1);
			makeTextView(450, 230, 24, "PIR：");
			inputPIR = makeTextView(580, 230, 24, "無動作");
			makeIndexSwitch(450, 50, 24, "開門", 0,
					new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked)
								io_prs.open_door();
						}

					});
			break;
		case PV540:
		case PV7100:
		case PHV7300:
			inputZoneResp = new InputZoneResp[] {
					new InputZoneResp(Zone.IN_1, "防區1", Music.ALARM_ZONE_01),
					new InputZoneResp(Zone.IN_2, "防區2", Music.ALARM_ZONE_02),
					new InputZoneResp(Zone.IN_3, "防區3", Music.ALARM_ZONE_03),
					new InputZoneResp(Zone.IN_4, "防區4", Music.ALARM_ZONE_04),
					new InputZoneResp(Zone.IN_5, "防區5", Music.ALARM_ZONE_05),
					new InputZoneResp(Zone.IN_6, "防區6", Music.ALARM_ZONE_06),
					new InputZoneResp(Zone.IN_7, "防區7", Music.ALARM_ZONE_07),
					new InputZoneResp(Zone.IN_8, "防區8", Music.ALARM_ZONE_08),
					new InputZoneResp(Zone.ARMIN, "ARMIN", Music.ALARM_ZONE_09),
					new InputZoneResp(Zone.TAMPER, "防拆開關", Music.ALARM_TAMPER),
					new InputZoneResp(Zone.PANIC, "緊急求救",
							Music.ALARM_EMERGENCY) };
			makeLedAutoTest(8);

			makeIndexSwitch(450, 50, 24, "SIREN", 0,
					new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							io_prs.set_siren(isChecked);
						}

					});
			makeIndexSwitch(450, 100, 24, "ARMST", 0,
					new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							io_prs.set_armst(isChecked);
						}

					});
			break;
		default:
			break;
		}

	}

	/**
	 * Switches are placed 50 pixels apart from y 50, with the switch index matching the LED number
	 * set_led uses. For 8 LEDs, LED1 to LED8 take indexes 0 to 7 at y 50 to 400, and the auto
	 * switch takes index 8 at y 450.
	 */
	void makeLedAutoTest(int num) {
		ledNum = num;
		if (num == 1) {
			swLed = new IndexSwitch[1];
			swLed[0] = makeIndexSwitch(90, 50, 24, "LED0", 0,
					new LedCheckedChange());
		} else {
			swLed = new IndexSwitch[ledNum + 1];
			for (int i = 0; i < swLed.length; i++) {
				String text = (i == swLed.length - 1) ? "LED自動" : "LED"
						+ (i + 1);
				swLed[i] = makeIndexSwitch(90, i * 50 + 50, 24, text, i,
						new LedCheckedChange());
			}
		}
	}

	/**
	 * Wakes the thread from its 400 ms wait so a stop takes effect at once. notify needs the
	 * object's monitor, which is why it runs inside a synchronized block.
	 */
	void ledAutoRunNotify() {
		synchronized (ledAutoRun) {
			ledAutoRun.notify();
		}
	}

	// Lights the LEDs one after another while the auto test is switched on.
	Thread ledAutoRun = new Thread(new Runnable() {

		@Override
		public void run() {
			// The loop does not block while startTestAutoRun is false. It only ends once onDestroy
			// sets ledAutoRunStop.
			while (!ledAutoRunStop) {
				if (startTestAutoRun) {

					for (int i = 0; i < ledNum; i++) {
						// For i = 0 this clears the model's last LED, so the lit LED wraps
						// around. Otherwise it clears the previous LED: at i = 3 it clears 2 and
						// lights 3.
						io_prs.set_led((i == 0) ? ledNum - 1 : i - 1, 0);
						io_prs.set_led(i, 1);
						// A timed wait on the thread object serves as the step delay, so
						// ledAutoRunNotify can cut it short.
						synchronized (ledAutoRun) {
							try {
								ledAutoRun.wait(400);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						if (!startTestAutoRun) {
							io_prs.set_led(i, 0);
							break;
						}
					}
					// Turns off the last LED of the pass (a stop turns off the LED it found lit).
					// After this the auto test has run once and must be switched on again to
					// repeat.
					io_prs.set_led(ledNum - 1, 0);
					startTestAutoRun = false;
				}
			}
		}
	});

	/**
	 * Sets running true in its background step and false when cancelled; its other callbacks do
	 * nothing.
	 */
	class LedCountDownTask extends AsyncTask<Void, Integer, Void> {
		boolean running = true;
		int num;

		LedCountDownTask(int num) {
			this.num = num;
		}

		@Override
		protected Void doInBackground(Void... args) {
			running = true;

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Void result) {
		}

		@Override
		protected void onCancelled(Void result) {
			running = false;
		}

		private void makeText(String message) {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Returns the activity as a Context for use from inner classes.
	 */
	Context get_this() {
		return this;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// io_prs can be null when onCreate closed early for a missing IO processor, so the LED
		// reset and unregistering are guarded.
		ledAutoRunStop = true;
		if (io_prs != null) {
			for (int i = 0; i < ledNum; i++)
				io_prs.set_led(i, 0);
			io_prs.clrRegTriggerIO();
		}
	}

	/**
	 * Finds which LED switch fired. Index ledNum is the auto switch; any other index sets that LED
	 * to 1 when checked and 0 when cleared.
	 */
	class LedCheckedChange implements OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Switch Event Control:
			for (IndexSwitch sw : swLed) {
				if (sw == buttonView) {
					if (sw.index == ledNum) {
						// Starting the auto test clears every LED first, so only the stepped LED
						// is lit. Stopping it clears the flag and wakes the thread so it leaves
						// the pass.
						if (isChecked) {// StartAutoTest:
							for (int i = 0; i < ledNum; i++)
								io_prs.set_led(i, 0);
							startTestAutoRun = true;
						} else {
							startTestAutoRun = false;
							ledAutoRunNotify();
						}
					} else {
						io_prs.set_led(sw.index, isChecked?1:0);
					}
					Log.d("LED TEXT", sw.getText() + ",:" + sw.index);
				}
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops a pass that is running; the thread itself lives on until onDestroy, so the auto
		// test can be switched on again when the activity returns.
		startTestAutoRun = false;
		ledAutoRunNotify();
	}

	/**
	 * Pairs a zone with the label and alarm sound the ZoneTrig handler uses for it.
	 */
	class InputZoneResp {
		String text;
		Music music;
		Zone zone;

		InputZoneResp(Zone zone, String text, Music music) {
			this.text = text;
			this.music = music;
			this.zone = zone;
		}

	}

}
