/*
 * Settings tab that runs inside Main's TabHost. It inflates the preference XML, builds the server
 * list from Main.servers, and shows values read from the "myPrefs" store. Whenever a preference in
 * the screen's own store changes, every widget value is copied back into "myPrefs" and into Main's
 * static fields. onResume restyles Main's header and menu for this tab, reloads the values and
 * registers the change listener, which onPause removes. Back presses pop Main.tabHistory and
 * switch tabs through Main.selectTab.
 */
package net.bradetec.inea;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Assigned in onCreate before loadPreferenceValues runs, since both loading and saving go
	 * through it.
	 */
	private static SharedPreferences prefs;
	ListPreference serverPreference;
	ListPreference unitPreference;
	ListPreference testMethodPreference;
	ListPreference measurementPreference;
	Preference privacyPolicyPreference;
	CheckBoxPreference optimizeDataPreference;
	CheckBoxPreference reverseOrderPreference;
	PreferenceScreen mainScreen;
	PreferenceCategory mainCategory;
	PreferenceCategory privacyCategory;
	Preference poweredByPreference;
	PreferenceCategory poweredByCategory;
	/**
	 * Any dialog still showing is dismissed, and the reference cleared, in onPause.
	 */
	Dialog dialog;
	
	/**
	 * Relies on the preference fields found in onCreate; the server list is rebuilt on each call,
	 * so it reflects Main.servers as it is at that moment.
	 */
	private void loadPreferenceValues()
	{
		serverPreference = (ListPreference) this.findPreference("tests_server");
		if(serverPreference != null && Main.servers != null)
		{
			ArrayList<String> entries = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			
			// "Auto" with the value "-1" always comes first, matching Main's default for
			// tests_server.
			entries.add("Auto");
			values.add("-1");
			
			for(int i = 0; i < Main.servers.size(); i++)
			{
				entries.add(Main.servers.get(i).getCountry() + ": " + Main.servers.get(i).getName());
				values.add(Integer.valueOf(Main.servers.get(i).getServerId()).toString());
			}
		
			serverPreference.setEntries(entries.toArray(new CharSequence[0]));
			serverPreference.setEntryValues(values.toArray(new CharSequence[0]));
		
			// Falls back to the first entry value, which is the "-1" for Auto.
			String serverValue = prefs.getString("tests_server", serverPreference.getEntryValues()[0].toString());
			
			// Each mismatch sets the value to "-1" until a match is found. For values
			// ["-1","5","7"] and a saved "7", the first two steps set "-1" and the third sets "7".
			// A saved id missing from the list leaves "-1".
			for(int i = 0; i < serverPreference.getEntryValues().length; i++)
			{
				if(serverPreference.getEntryValues()[i].equals(serverValue))
				{
					serverPreference.setValue(serverValue);
					break;
				}
				else
					serverPreference.setValue("-1");
			}
		}
		
		// The unit default is the second entry value from the XML list, while the other lists
		// default to their first.
		unitPreference.setValue(prefs.getString("unit", unitPreference.getEntryValues()[1].toString()));
		testMethodPreference.setValue(prefs.getString("test_method", testMethodPreference.getEntryValues()[0].toString()));
		measurementPreference.setValue(prefs.getString("measurement_method", measurementPreference.getEntryValues()[0].toString()));
		optimizeDataPreference.setChecked(prefs.getBoolean("optimize_data", false));
		reverseOrderPreference.setChecked(prefs.getBoolean("reverse_test_order", false));
	}
	
	/**
	 * Writes all six widget values at once, whichever one changed, and commit saves them
	 * synchronously.
	 */
	private void savePreferenceValues()
	{
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString("tests_server", serverPreference.getValue());
		editor.putString("unit", unitPreference.getValue());
		editor.putString("test_method", testMethodPreference.getValue());
		editor.putString("measurement_method", measurementPreference.getValue());
		editor.putBoolean("optimize_data", optimizeDataPreference.isChecked());
		editor.putBoolean("reverse_test_order", reverseOrderPreference.isChecked());
		
		editor.commit();
	}
	
	/**
	 * Only works while this activity is hosted by Main, since the parent is cast to Main.
	 */
	public void selectTab(int index)
	{
		((Main) this.getParent()).selectTab(index);
	}
	
	@Override
    protected void attachBaseContext(Context newBase) 
	{
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
	
	@Override
	public void onBackPressed()
	{
		// Drops the current tab, reads the one before it, and removes that entry too, because
		// selectTab pushes it again. For [0,1,2] this selects 1 and leaves [0,1]. With one entry
		// or fewer the press does nothing and the activity is not finished.
		if(Main.tabHistory != null && Main.tabHistory.size() > 1)
		{
			Main.tabHistory.remove(Main.tabHistory.size() - 1);
			int index = Main.tabHistory.get(Main.tabHistory.size() - 1);
			Main.tabHistory.remove(Main.tabHistory.size() - 1);
			this.selectTab(index);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);
		
		this.setContentView(R.layout.preferences_layout);
		
		// A zero cache colour hint keeps the list from painting a solid colour over the custom
		// background while scrolling.
		getListView().setCacheColorHint(0);
		getListView().setSelector(R.drawable.list_selector);
		Drawable divider = this.getResources().getDrawable(R.drawable.item_divider);
		getListView().setDivider(divider);
		
		// Must be set before loadPreferenceValues, which reads from this store.
		prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
		
		unitPreference = (ListPreference) this.findPreference("unit");
		testMethodPreference = (ListPreference) this.findPreference("test_method");
		measurementPreference = (ListPreference) this.findPreference("measurement_method");
		privacyPolicyPreference = this.findPreference("privacy_policy");
		optimizeDataPreference = (CheckBoxPreference) this.findPreference("optimize_data");
		reverseOrderPreference = (CheckBoxPreference) this.findPreference("reverse_test_order");
		
		mainScreen = (PreferenceScreen)findPreference("preference_screen_main");
	    mainCategory = (PreferenceCategory)findPreference("preference_category_main");
	    privacyCategory = (PreferenceCategory)findPreference("preference_category_privacy_policy");
	    poweredByPreference = this.findPreference("powered_by");
	    poweredByCategory = (PreferenceCategory)findPreference("preference_category_powered_by");
		
		// The privacy policy category is hidden when no policy URL is configured.
		if(TextUtils.isEmpty(Preferences.getPolicyUrl(this)) && mainScreen != null && privacyCategory != null)
			mainScreen.removePreference(privacyCategory);
		
		privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				try
				{
					if(PreferencesActivity.this.privacyPolicyPreference.getKey().equals("privacy_policy") && !TextUtils.isEmpty(Preferences.getPolicyUrl(PreferencesActivity.this)))
					{
						PreferencesActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Preferences.getPolicyUrl(PreferencesActivity.this))));
					}
				}
				catch(ActivityNotFoundException e)
				{
					// no browser available, ignore
				}
				
				// Returning false lets the preference's default click handling run as well.
				return false;
			}
		});
		
		poweredByPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				try
				{
					if(PreferencesActivity.this.poweredByPreference.getKey().equals("powered_by"))
					{
						// Opens a fixed web page in whatever app handles ACTION_VIEW.
						PreferencesActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/")));
					}
				}
				catch(ActivityNotFoundException e)
				{
					// no browser available, ignore
				}
				
				return false;
			}
		});
		
		loadPreferenceValues();
		this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		// A dialog left showing past pause would outlive its window, so it is closed here.
		if(dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
		dialog = null;
		
		super.onPause();
		// Removes the listener that onResume registers, so no changes are handled while this tab
		// is not in front.
		this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume()
	{
		// These views belong to Main's layout, so they are looked up through the parent activity.
		final ImageView startButton = (ImageView) this.getParent().findViewById(R.id.startMenuBtn);
		final ImageView resultsButton = (ImageView) this.getParent().findViewById(R.id.wynikiMenuBtn);
		final ImageView signalButton = (ImageView) this.getParent().findViewById(R.id.signalMenuBtn);
		final ImageView settingsButton = (ImageView) this.getParent().findViewById(R.id.ustawieniaMenuBtn);
		
		if(startButton == null || resultsButton == null || signalButton == null || settingsButton == null)
		{
			;
		}
		else
		{	
			startButton.setImageDrawable(PreferencesActivity.this.getResources().getDrawable(R.drawable.start_btn));
			resultsButton.setImageDrawable(PreferencesActivity.this.getResources().getDrawable(R.drawable.results_btn));
			signalButton.setImageDrawable(PreferencesActivity.this.getResources().getDrawable(R.drawable.signal_btn));
			settingsButton.setImageDrawable(PreferencesActivity.this.getResources().getDrawable(R.drawable.settings_btn_act));
		}
		
		TextView headerTxt = (TextView) this.getParent().findViewById(R.id.header_txt);
		ImageView headerImg = (ImageView) this.getParent().findViewById(R.id.header_img);
		
		if(headerTxt != null && headerImg != null)
		{
			// Replaces the logo with a text title for this tab.
			headerImg.setVisibility(View.GONE);
			headerTxt.setText(this.getResources().getString(R.string.ustawieniaTabTxt));
		}
		
		ImageView csvButton = (ImageView) this.getParent().findViewById(R.id.csv_btn);
		
		if(csvButton != null)
		{
			csvButton.setVisibility(View.GONE);
		}
		
		LinearLayout secondaryMenuLayout = (LinearLayout) this.getParent().findViewById(R.id.secondary_menu_layout);
		if(secondaryMenuLayout != null)
		{
			secondaryMenuLayout.setVisibility(View.GONE);
		}
		
		super.onResume();
		// Reloads after resuming so the server list and values reflect any changes made while the
		// tab was away.
		this.loadPreferenceValues();
		this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// The changed key is ignored: every value is saved and every related static is refreshed.
		this.savePreferenceValues();
		
		Main.testsServer = prefs.getString("tests_server", "-1");
		// Long.valueOf parses the stored string, as Main does in onCreate.
		Main.unit = Long.valueOf(prefs.getString("unit", "1"));
		Main.measurementMethod = prefs.getString("measurement_method", "0");
		Main.optimizeData = prefs.getBoolean("optimize_data", false);
		Main.reverseTestOrder = prefs.getBoolean("reverse_test_order", false);
		// Keeps the previous test method so a change can be detected below.
		String testMethod = Main.testMethod;
		Main.testMethod = prefs.getString("test_method", "0");
		// Only a change of test method sets the reload flag; changes to other keys never set it.
		if(!testMethod.equals(Main.testMethod))
			Preferences.setShouldReloadInit(this, true);
	}
}
