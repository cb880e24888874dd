/*
 * Shows the current signal strength as a percentage bar and a dBm label, and restyles the parent
 * tab bar while this tab is shown. A SignalPoller started in onResume runs every five seconds on a
 * Timer thread. It reads either the Wi-Fi RSSI or the cellular dBm held by Main.signalListener and
 * converts it with signalToPercent. It then passes each value through sendValue to the static
 * UiHandler, which applies it to the views on the handler's thread. The static resumed flag and
 * onPause stop the polling when the tab is left.
 */
package net.bradetec.inea;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SignalActivity extends Activity {
	/**
	 * Poller from the latest resume, kept static so onPause can cancel its timer; each onResume
	 * replaces it.
	 */
	private static SignalPoller pollTimer = null;

	// handler odbierający wiadomości z wątków i ustawiający wartości odpowiednim kontrolkom
	private static class UiHandler extends Handler {
		private WeakReference<SignalActivity> activityRef;

		public UiHandler(SignalActivity activity) {
			activityRef = new WeakReference<SignalActivity>(activity);
		}

		/**
		 * Repoints the shared handler at a newly created activity, so messages reach the live
		 * instance and the old one is not kept reachable.
		 */
		public void setActivity(SignalActivity activity) {
			activityRef.clear();
			activityRef = new WeakReference<SignalActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Each message from sendValue carries one key. A missing key yields its default
			// sentinel (-1, -10000 or -200000), which fails its own test, so at most the branch
			// for the sent key runs.
			if(activityRef != null) {
				SignalActivity activity = activityRef.get();
				if(activity != null) {
					Bundle data = msg.getData();

					int signal = data.getInt("signal", -1);
					if(signal >= 0) {
						ProgressBar signalBar = (ProgressBar) activity.findViewById(R.id.signalBar);
						if(signalBar != null)
							signalBar.setProgress(signal);
					}

					int signalDbm = data.getInt("signal_dbm", -10000);
					if(signalDbm > -10000) {
						TextView signalValue = (TextView) activity.findViewById(R.id.signalValueTxt);
						if(signalValue != null)
							signalValue.setText(Integer.valueOf(signalDbm).toString() + " dBm");
					}

					// signal_unknown resets both views to an empty bar and blank dBm text.
					int signalNa = data.getInt("signal_unknown", -200000);
					if(signalNa > -200000) {
						TextView signalValue = (TextView) activity.findViewById(R.id.signalValueTxt);
						ProgressBar signalBar = (ProgressBar) activity.findViewById(R.id.signalBar);
						if(signalBar != null) signalBar.setProgress(0);
						if(signalValue != null) signalValue.setText("");
					}
				}				
			}
		}		
	}

	private static class SignalPoller {
		private final WeakReference<SignalActivity> activityRef;
		Timer timer = new Timer();

		public SignalPoller(int delay, int period, SignalActivity activity) {
			// With the values from onResume, the first run comes after 500 ms and then one every
			// 5000 ms, on the Timer's own thread, hence the hand-off through sendValue.
			timer.scheduleAtFixedRate(new PollTask(), delay, period);
			activityRef = new WeakReference<SignalActivity>(activity);
		}

		private class PollTask extends TimerTask {
			@Override
			public void run() {
				if(activityRef != null) {
					SignalActivity activity = activityRef.get();
					if(activity != null) {
						// Without Main.signalListener these stay 0, so a valid network type shows
						// 0% and 0 dBm.
						int signalDbm = 0;
						int signal = 0;
						if(Main.signalListener != null) {
							signalDbm = Main.signalListener.dbm;
							signal = activity.signalToPercent(Main.signalListener.dbm, DeviceEnv.getNetworkType(BradeTecApp.getAppContext()));
						}
						// połączenie WiFi: 1
						if(DeviceEnv.getConnectionType(BradeTecApp.getAppContext()) == 1) {
							WifiManager mainWifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
							if(mainWifi != null && mainWifi.isWifiEnabled()) {								
								// pobierz obecne połączenie
								WifiInfo connection = mainWifi.getConnectionInfo();
								if(connection != null) {
									// Wi-Fi uses the RSSI on the -1 scale of signalToPercent. If
									// Wi-Fi is off or there is no connection info, nothing is sent
									// this tick and the views keep their last values.
									int uiSignalDbm = connection.getRssi();
									activity.sendValue("signal", activity.signalToPercent(connection.getRssi(), -1));
									activity.sendValue("signal_dbm", uiSignalDbm);
								}
							}							
						} else if(signalDbm >= 99 || DeviceEnv.getNetworkType(BradeTecApp.getAppContext()) < 0)
							activity.sendValue("signal_unknown", -1);
						else {
							// Reached only on a non-Wi-Fi connection with a dBm below 99 and a
							// non-negative network type. A dBm of 99 or more, or a negative type,
							// sends signal_unknown instead, which blanks the views.
							activity.sendValue("signal", signal);
							activity.sendValue("signal_dbm", signalDbm);
						}

						// The task stops its own timer once the activity is paused, and also when
						// the activity has been collected or the reference is unset.
						if(resumed == false)
							timer.cancel();								
					} else
						timer.cancel();							
				} else
					timer.cancel();					
			}
		}
	}

	private static UiHandler uiHandler;
	/**
	 * Set in onResume and cleared in onPause; read by the poll thread to stop itself.
	 */
	private static boolean resumed;

	/**
	 * Clamps dBm into a range chosen by networkType and maps it linearly to 0..100, rounded. Wi-Fi
	 * (-1) uses -85..-45, so -65 gives (85-65)*100/40 = 50. Types 13 and 19 use -125..-70, so -100
	 * gives 25*100/55 ≈ 45. Other types use -100..-50, so -75 gives 50. Values above the top clamp
	 * to 100, below the bottom to 0.
	 */
	private int signalToPercent(int dbm, int networkType) {
		int percent = 0;
		if(networkType == -1) {
			// WiFi: -45 bardzo dobry sygnał (100%), -85 brak sygnału (0%)
			int biggest = -45, range = Math.abs(-85) - Math.abs(biggest);
			if(dbm < -85) dbm = -85;
			if(dbm > -45) dbm = biggest;
			percent = Math.round((Math.abs(-85) - Math.abs(dbm)) * 100 / (float) range);
		} else if(networkType == 13 || networkType == 19) {
			// typ sieci 13 lub 19
			// -70 bardzo dobry sygnał (100%), -125 brak sygnału (0%)
			int biggest = -70, range = Math.abs(-125) - Math.abs(biggest);
			if(dbm < -125) dbm = -125;
			if(dbm > -70) dbm = biggest;
			percent = Math.round((Math.abs(-125) - Math.abs(dbm)) * 100 / (float) range);
		} else {
			// pozostałe sieci: -50 bardzo dobry sygnał (100%), -100 brak sygnału (0%)
			int biggest = -50, range = Math.abs(-100) - Math.abs(biggest);
			if(dbm < -100) dbm = -100;
			if(dbm > -50) dbm = biggest;
			percent = Math.round((Math.abs(-100) - Math.abs(dbm)) * 100 / (float) range);
		}
		return(percent);
	}

	public void openTab(int tabIndex) {
		((Main)getParent()).selectTab(tabIndex);
	}

	/**
	 * Packs one key and value into a message for the static handler, which applies it on the
	 * thread it was created on in onCreate, so this is callable from the poll thread. Needs
	 * onCreate to have run, since uiHandler is set there.
	 */
	public void sendValue(String key, int value) {
		Message uiMsg = uiHandler.obtainMessage();
		Bundle valuesBundle = new Bundle();
		valuesBundle.putInt(key, value);
		uiMsg.setData(valuesBundle);
		uiHandler.sendMessage(uiMsg);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
	
	@Override
	public void onBackPressed() {
		// The last history entry is the current tab. It is dropped, and the one before is read,
		// dropped too, then opened: [0, 2, 1] opens tab 2 and leaves [0]. With one entry or none,
		// back does nothing, as super is not called.
		if(Main.tabHistory != null && Main.tabHistory.size() > 1) {
			Main.tabHistory.remove(Main.tabHistory.size()-1);
			int lastTabFromHistory = Main.tabHistory.get(Main.tabHistory.size()-1);
			Main.tabHistory.remove(Main.tabHistory.size()-1);
			openTab(lastTabFromHistory);			
		}			
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The handler is static and shared across instances; a recreated activity only rebinds it.
		if(uiHandler == null)
			uiHandler = new UiHandler(this);
		else
			uiHandler.setActivity(this);

		setContentView(R.layout.activity_signal);

		ProgressBar sigBar = (ProgressBar) this.findViewById(R.id.signalBar);
		TextView wTxt = (TextView) this.findViewById(R.id.signalWeakTxt);
		TextView sTxt = (TextView) this.findViewById(R.id.signalStrongTxt);
		// wielkości kontrolek
		if(sigBar != null) {
			RelativeLayout.LayoutParams pgLp = new RelativeLayout.LayoutParams(sigBar.getLayoutParams());
			// Sizes scale with the screen: on 1080x1920 the bar is 38 px tall and 864 px wide,
			// with 76 px above and 57 px below.
			pgLp.height = Main.getScreenHeight(SignalActivity.this) * 2 / 100; // 2%
			pgLp.width = Main.getScreenWidth(SignalActivity.this) * 80 / 100; // 80%
			pgLp.setMargins(0, Main.getScreenHeight(SignalActivity.this) * 4 / 100, 0, Main.getScreenHeight(SignalActivity.this) * 3 / 100);
			pgLp.addRule(RelativeLayout.CENTER_IN_PARENT);
			sigBar.setLayoutParams(pgLp);
		}

		if(wTxt != null) {
			RelativeLayout.LayoutParams wLp = new RelativeLayout.LayoutParams(wTxt.getLayoutParams());
			wLp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			wLp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			// The weak label sits under the bar at the left, inset by 10% of screen width; the
			// strong label mirrors it on the right.
			wLp.setMargins(Main.getScreenWidth(SignalActivity.this) * 10 / 100, 0, 0, 0);
			wLp.addRule(RelativeLayout.BELOW, R.id.signalBar);
			wLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			wTxt.setLayoutParams(wLp);
		}

		if(sTxt != null) {
			RelativeLayout.LayoutParams sLp = new RelativeLayout.LayoutParams(sTxt.getLayoutParams());
			sLp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			sLp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			sLp.setMargins(0, 0, Main.getScreenWidth(SignalActivity.this) * 10 / 100, 0);
			sLp.addRule(RelativeLayout.BELOW, R.id.signalBar);
			sLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			sTxt.setLayoutParams(sLp);
		}		
	}

	@Override
	protected void onDestroy() {
		// Drops queued value messages so none are applied after this instance is gone; the static
		// handler itself survives.
		uiHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		resumed = false;
		// Cancels the timer directly as well as clearing resumed, so no task has to run to stop
		// it.
		if(pollTimer != null) pollTimer.timer.cancel();
		super.onPause();
	}

	@Override
	protected void onResume() {
		resumed = true;

		// Tab buttons and header belong to the parent activity, hence getParent. Only when all
		// four are found, the signal button gets its active image and the others their normal
		// ones.
		ImageView startMenuBtn = (ImageView) getParent().findViewById(R.id.startMenuBtn);
		ImageView wynikiMenuBtn = (ImageView) getParent().findViewById(R.id.wynikiMenuBtn);
		ImageView signalMenuBtn = (ImageView) getParent().findViewById(R.id.signalMenuBtn);
		ImageView ustawieniaMenuBtn = (ImageView) getParent().findViewById(R.id.ustawieniaMenuBtn);
		if(startMenuBtn != null && wynikiMenuBtn != null && signalMenuBtn != null && ustawieniaMenuBtn != null) {
			startMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.start_btn));
			wynikiMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.results_btn));
			signalMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.signal_btn_act));
			ustawieniaMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.settings_btn));
		}

		TextView headerTxt = (TextView) getParent().findViewById(R.id.header_txt);
		ImageView headerImg = (ImageView) getParent().findViewById(R.id.header_img);
		if(headerTxt != null && headerImg != null) {
			headerImg.setVisibility(View.GONE);
			headerTxt.setText(getResources().getString(R.string.signalTabTxt));
		}

		ImageView csvBtn = (ImageView) getParent().findViewById(R.id.csv_btn);
		if(csvBtn != null)
			csvBtn.setVisibility(View.GONE);

		LinearLayout secondaryLayout = (LinearLayout) getParent().findViewById(R.id.secondary_menu_layout);
		if(secondaryLayout != null)
			secondaryLayout.setVisibility(View.GONE);

		// A new poller on each resume, the previous one having been cancelled in onPause.
		pollTimer = new SignalPoller(500, 5000, this);

		// Blanks the bar and label until the first poll, 500 ms later, supplies a reading.
		sendValue("signal_unknown", -1);

		super.onResume();
	}
}
