/*
 * Hosts the app's four screens as tabs and builds a custom menu bar that switches between them.
 * onCreate first loads saved settings from the "myPrefs" store into public static fields and
 * registers a phone-state listener. It then sizes the header and menu views as percentages of the
 * screen, adds the tab activities, and wires each menu button to selectTab. The static fields are
 * shared state: PreferencesActivity reads and overwrites them, and it walks back through
 * tabHistory, which selectTab appends to on every switch. The listener is registered in onCreate
 * and released in onDestroy, and paused tracks whether this activity is in the foreground.
 */
package net.bradetec.inea;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Main extends TabActivity
{
	/**
	 * Handle to the private "myPrefs" store, used only in onCreate to load the static settings
	 * below.
	 */
	private SharedPreferences prefs;
	public static String testsServer;
	/**
	 * Parsed from a string preference, so the stored "unit" value must be numeric text; the
	 * default is "1".
	 */
	public static long unit;
	public static String order;
	public static String sortOrder;
	public static String testMethod;
	public static String measurementMethod;
	public static boolean optimizeData;
	public static boolean showListResults;
	public static boolean reverseTestOrder;
	/**
	 * Holds the latest reported signal and service values in its public fields; a new instance
	 * replaces it on each onCreate.
	 */
	public static SignalListener signalListener;
	/**
	 * Set to true in onPause and back to false in onResume.
	 */
	public static boolean paused;
	/**
	 * PreferencesActivity shows each entry as a server choice, placed after its "Auto" choice.
	 */
	public static ArrayList<SpeedTestServer> servers = new ArrayList<>();
	/**
	 * Tab indices in the order they were shown, seeded with 0 in onCreate; PreferencesActivity's
	 * back handling pops entries off the end.
	 */
	public static List<Integer> tabHistory = new ArrayList<>();
	/**
	 * Stays empty unless the launching intent carries a "serviceOrderId" extra.
	 */
	public static String serviceOrderId = "";
	/**
	 * Reset to false on every onCreate.
	 */
	public static boolean initialized = false;

	/**
	 * Returns the display width in pixels, which onCreate uses to size views as a percentage of
	 * the screen.
	 */
	public static int getScreenWidth(Activity activity)
	{
	    DisplayMetrics displaymetrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    return displaymetrics.widthPixels;
	}
	
	public static int getScreenHeight(Activity activity)
	{
	    DisplayMetrics displaymetrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    return displaymetrics.heightPixels;
	}
	
	/**
	 * Index meaning follows the addTab order in onCreate: 0 start, 1 results, 2 settings, 3
	 * signal. Every call is recorded, so selecting the same tab twice pushes it twice.
	 */
	public void selectTab(int index)
	{
		TabHost th = getTabHost();
		th.setCurrentTab(index);
		tabHistory.add(index);
	}
	
	/**
	 * Wraps the base context with Calligraphy so its font handling applies to views inflated by
	 * this activity.
	 */
	@Override
    protected void attachBaseContext(Context newBase) 
	{
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		signalListener = new SignalListener();
		TelephonyManager mTelephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A second listen() call would replace the first one's events, so both are registered together
		mTelephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
		
		// Seeds the history with the start tab, so the first back press after a switch has a tab
		// to return to.
		tabHistory.add(0);
		// The statics are filled before super.onCreate and before any tab is added, so the tab
		// activities see loaded values.
		this.prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
		Main.testsServer = this.prefs.getString("tests_server", "-1");
		Main.unit = Long.valueOf(this.prefs.getString("unit", "1"));
		Main.order = this.prefs.getString("ord", "date");
		Main.sortOrder = this.prefs.getString("sort", "DESC");
		Main.optimizeData = this.prefs.getBoolean("optimize_data", false);
		Main.showListResults = this.prefs.getBoolean("showListResults", true);
		Main.testMethod = this.prefs.getString("test_method", "0");
		Main.measurementMethod = this.prefs.getString("measurement_method", "0");
		Main.reverseTestOrder = this.prefs.getBoolean("reverse_test_order", false);

		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			// Applies only when the launching intent has extras; otherwise the earlier value is
			// kept.
			Main.serviceOrderId = extras.getString("serviceOrderId", "");
		}

		Main.initialized = false;

		super.onCreate(savedInstanceState);
		this.setTheme(R.style.BradeTecTheme);
		setContentView(R.layout.main);
		// With readAgain set to false, defaults from the preference XML are written to the default
		// shared preferences only the first time, not to "myPrefs".
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		
		RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.header_layout);
		ImageView headerImg = (ImageView) findViewById(R.id.header_img);
		
		LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menu_layout);
		
		final ImageView startButton = (ImageView) findViewById(R.id.startMenuBtn);
		final ImageView resultsButton = (ImageView) findViewById(R.id.wynikiMenuBtn);
		final ImageView signalButton = (ImageView) findViewById(R.id.signalMenuBtn);
		final ImageView settingsButton = (ImageView) findViewById(R.id.ustawieniaMenuBtn);
		
		final LinearLayout secondaryMenuLayout = (LinearLayout) findViewById(R.id.secondary_menu_layout);
		final ImageView csvButton = (ImageView) findViewById(R.id.csv_btn);
		
		if(csvButton != null)
		{
			// The CSV button is a square 10% of the screen height, with 3.5% vertical padding; for
			// a height of 1920 that gives 192 by 192 with 67 pixels top and bottom.
			RelativeLayout.LayoutParams csvButtonParams = new RelativeLayout.LayoutParams(csvButton.getLayoutParams());
			csvButtonParams.height = getScreenHeight(this) * 10 / 100;
			csvButtonParams.width = csvButtonParams.height;
		
			csvButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
			csvButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
			csvButton.setLayoutParams(csvButtonParams);
			csvButton.setPadding(0, (getScreenHeight(this) * 7 / 200), 0, (getScreenHeight(this) * 7 / 200));
		}
		
		if(secondaryMenuLayout != null)
		{
			LinearLayout.LayoutParams secondaryMenuParams = new LinearLayout.LayoutParams(secondaryMenuLayout.getLayoutParams());
			secondaryMenuParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			// The secondary menu spans 80% of the width and is centred; for a width of 1080 that
			// is 864 pixels.
			secondaryMenuParams.width = getScreenWidth(this) * 80 / 100;
			
			secondaryMenuParams.gravity = Gravity.CENTER;
			
			secondaryMenuLayout.setLayoutParams(secondaryMenuParams);
		}
		
		if(headerLayout != null)
		{
			LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(headerLayout.getLayoutParams());
			// The header bar takes 10% of the screen height and the full width.
			headerParams.height = getScreenHeight(this) * 10 / 100;
			headerParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			
			headerLayout.setLayoutParams(headerParams);
		}
		
		if(headerImg != null)
		{
			RelativeLayout.LayoutParams headerImgParams = new RelativeLayout.LayoutParams(headerImg.getLayoutParams());
			headerImgParams.height = getScreenHeight(this) * 6 / 100;
			// The logo keeps a 500:150 ratio at 6% of the height; for a height of 1920 that gives
			// 115 high and 115*500/150 = 383 wide.
			headerImgParams.width = headerImgParams.height * 500 / 150;
		
			headerImgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
			headerImg.setLayoutParams(headerImgParams);
			
			headerImg.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						if(!TextUtils.isEmpty(Preferences.getLogoUrl(Main.this)))
						{
							Main.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Preferences.getLogoUrl(Main.this))));
						}
					}
					catch(ActivityNotFoundException e)
					{
						// no browser available, ignore
					}
				}
			});
		}
		
		// Menu sizing runs only when all four buttons exist in the layout.
		if(startButton == null || resultsButton == null || signalButton == null || settingsButton == null)
		{
			;
		}
		else
		{
		
			LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(startButton.getLayoutParams());
			menuParams.height = getScreenHeight(this) * 10 / 100;
			// Zero width with weight 1 makes the four buttons split the row's width equally.
			menuParams.width = 0;
			menuParams.weight = 1.0f;
		
			startButton.setLayoutParams(menuParams);
		
			menuParams = new LinearLayout.LayoutParams(resultsButton.getLayoutParams());
			menuParams.height = getScreenHeight(this) * 10 / 100;
			menuParams.width = 0;
			menuParams.weight = 1.0f;
		
			resultsButton.setLayoutParams(menuParams);
		
			menuParams = new LinearLayout.LayoutParams(signalButton.getLayoutParams());
			menuParams.height = getScreenHeight(this) * 10 / 100;
			menuParams.width = 0;
			menuParams.weight = 1.0f;
		
			signalButton.setLayoutParams(menuParams);
		
			menuParams = new LinearLayout.LayoutParams(settingsButton.getLayoutParams());
			menuParams.height = getScreenHeight(this) * 10 / 100;
			menuParams.width = 0;
			menuParams.weight = 1.0f;
		
			settingsButton.setLayoutParams(menuParams);
		
			if(startButton != null)
			{	
				// A third of the button height pads the top and bottom; at 192 pixels that is 64
				// each, leaving 64 for the icon.
				startButton.setPadding(0, (menuParams.height / 3), 0, (menuParams.height / 3));
			}
		
			if(resultsButton != null)
			{	
				resultsButton.setPadding(0, (menuParams.height / 3), 0, (menuParams.height / 3));
			}
		
			if(signalButton != null)
			{	
				signalButton.setPadding(0, (menuParams.height / 3), 0, (menuParams.height / 3));
			}
			
			if(settingsButton != null)
			{	
				settingsButton.setPadding(0, (menuParams.height / 3), 0, (menuParams.height / 3));
			}	
		}
		
		FrameLayout tabcontent = (FrameLayout) findViewById(android.R.id.tabcontent);
		
		tabcontent.setVerticalScrollBarEnabled(false);
		tabcontent.setHorizontalScrollBarEnabled(false);

		// Tabs are added in the order start, results, settings, signal, and that order fixes the
		// indices that selectTab uses.
		TabHost tabHost = getTabHost(); // The activity TabHost
		Intent intent; // Reusable
		TabHost.TabSpec spec;
		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, MainActivity.class);
		
		spec = tabHost.newTabSpec(this.getResources().getString(R.string.startTabTxt))
														.setIndicator(this.getResources().getString(R.string.startTabTxt))
														.setContent(intent);
		tabHost.addTab(spec);
		
		intent = new Intent().setClass(this, ResultsActivity.class);
		spec = tabHost.newTabSpec(this.getResources().getString(R.string.wynikiTabTxt)).setIndicator(this.getResources().getString(R.string.wynikiTabTxt)).setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, PreferencesActivity.class);
		spec = tabHost.newTabSpec(this.getResources().getString(R.string.ustawieniaTabTxt)).setIndicator(this.getResources().getString(R.string.ustawieniaTabTxt)).setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, SignalActivity.class);
		spec = tabHost.newTabSpec(this.getResources().getString(R.string.signalTabTxt)).setIndicator(this.getResources().getString(R.string.signalTabTxt)).setContent(intent);
		tabHost.addTab(spec);
		
		// Each handler selects its tab and then swaps all four images, so only the pressed button
		// shows its active drawable.
		startButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				Main.this.selectTab(0);
				startButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.start_btn_act));
				resultsButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.results_btn));
				signalButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.signal_btn));
				settingsButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.settings_btn));
			}
		});
		
		resultsButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view)
			{
				Main.this.selectTab(1);
				startButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.start_btn));
				resultsButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.results_btn_act));
				signalButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.signal_btn));
				settingsButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.settings_btn));
			}
		});
		
		signalButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view)
			{
				// The signal screen is index 3 because it was added last, even though its button
				// sits before settings.
				Main.this.selectTab(3);
				startButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.start_btn));
				resultsButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.results_btn));
				signalButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.signal_btn_act));
				settingsButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.settings_btn));
			}
		});
		
		settingsButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				Main.this.selectTab(2);
				startButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.start_btn));
				resultsButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.results_btn));
				signalButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.signal_btn));
				settingsButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.settings_btn_act));
			}
		});
	}
	
	@Override
	protected void onDestroy() 
	{
		((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).listen(signalListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
		// The restored tab becomes the last history entry, so back steps away from it.
		tabHistory.add(getTabHost().getCurrentTab());
	}

	protected void onPause() 
	{
		Main.paused = true;
		
		super.onPause();
	}

	@Override
	public void onResume() 
	{
		Main.paused = false;
				
		super.onResume();
	}
	
	public static class SignalListener extends PhoneStateListener
	{
		/**
		 * These starting values stay in place until the first signal-strength callback arrives.
		 */
		public int level = 0;
		public int dbm = 99;
		public int asuLevel = 99;
		
		public boolean roaming;
		public int serviceState;
		public String operatorNumeric;
		public boolean manualSelection;
		
		@Override
		public void onServiceStateChanged (ServiceState serviceState) 
	    {
			super.onServiceStateChanged(serviceState);
			
	    	// Copies the manual-selection flag, roaming flag, state code and numeric operator from
	    	// each service-state update.
	    	manualSelection = serviceState.getIsManualSelection();
	    	roaming = serviceState.getRoaming();
			this.serviceState = serviceState.getState();
			operatorNumeric = serviceState.getOperatorNumeric();
	    }
	    
		@Override
	    public void onSignalStrengthsChanged(SignalStrength signalStrength)
	    {
			super.onSignalStrengthsChanged(signalStrength);

			// The conversion of the raw SignalStrength into level, dBm and ASU values is left to
			// DeviceInfoCollector.
			level = DeviceInfoCollector.getSignalLevel(signalStrength);
			dbm = DeviceInfoCollector.getSignalDbm(signalStrength);
			asuLevel = DeviceInfoCollector.getSignalAsuLevel(signalStrength);
	    }
	}
}
