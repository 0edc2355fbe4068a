/*
 * Shows an About screen built from preferences that list the app version and battery state, plus
 * feedback and rate entries. onCreate copies the battery and hardware strings from the launching
 * intent's ABOUTDATA bundle into static fields. It then checks whether the two external feedback
 * actions resolve to an installed activity and records the results in static flags. Finally it
 * installs the nested fragment, whose onCreate reads those statics to fill summaries and drop
 * entries. The back key and the up button both start HomeActivity and finish this screen with a
 * fade.
 */
package com.melrolia.near.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.melrolia.near.R;

public class ConfigurationAbout extends Activity implements DialogInterface.OnClickListener{

	/**
	 * These flags are only ever set to true, never reset, so once set in a process they stay true
	 * for later launches.
	 */
	public static boolean b_feedback_comment=false;
	public static boolean b_feedback_error=false;

	/**
	 * Filled by getData and read by the fragment's onCreate, so they must be set before the
	 * fragment is attached.
	 */
	public static String battery_lv;
	public static String hardware_v;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry an ABOUTDATA bundle, because getData dereferences it
		// directly.
		Bundle dataSet = getIntent().getBundleExtra("ABOUTDATA");
		getData(dataSet);
		
		PackageManager pm = this.getPackageManager();
        Intent intent = new Intent("com.melrolia.customerfeedback.appFeedback");
        // resolveActivity returns null when no installed activity handles the action, so this is
        // true only if the feedback app is present.
        boolean _feedback_error = (intent.resolveActivity(pm) != null);

        if(_feedback_error)
            b_feedback_error = true;
        // Likewise the rate entry, for the comment action.
        if(new Intent("com.melrolia.customerfeedback.appComment").resolveActivity(pm) != null)
            b_feedback_comment = true;

        // The fragment is created only after the statics above are filled, because its onCreate
        // reads them.
        ConfigurationFragment configFragment = new ConfigurationFragment();
		FragmentManager mFragmentManager = getFragmentManager();
		FragmentTransaction mFragmentTransaction = mFragmentManager
				.beginTransaction();
		mFragmentTransaction.replace(android.R.id.content, configFragment);
		mFragmentTransaction.commit();
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * The battery value must be present, because the fragment calls equals on it.
	 */
	private void getData(Bundle dataSet){
		battery_lv = dataSet.getString("battery");
		hardware_v = dataSet.getString("hardware_version");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case android.R.id.home:
				// Starts HomeActivity as a new activity instead of returning to an existing one,
				// then finishes this screen.
				Intent intent = new Intent(this, HomeActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				break;
		}
		// The up case also reaches super after finishing.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
	
	@Override
	public boolean onKeyUp(int _keyCode, KeyEvent _event)
	{
		switch ( _keyCode )
		{
	      case KeyEvent.KEYCODE_BACK:
	    	Intent intent = new Intent(this, HomeActivity.class);
	    	startActivity(intent);
 	    	finish();
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			break;
	      default :
	        break;
	    }
		// Returns false for every key, the back key included, so the key-up event is reported as
		// unhandled.
		return false;
	}

	/**
	 * Loads the about_preferences entries, fills their summaries from the outer statics, and
	 * launches the feedback or rate action when one is clicked.
	 */
	public static class ConfigurationFragment extends PreferenceFragment
		implements Preference.OnPreferenceClickListener{

		private static final String KEY_FEEDBACK = "feedback";
		private static final String KEY_RATE_APP = "rate_app";
		private static final String KEY_VERSION = "version";
	    private static final String KEY_HARDWARE = "hardware";
		private static final String KEY_BATTERY = "battery";

	    private PreferenceScreen rateAppPref;
	    private PreferenceScreen feedbackPref;
		private PreferenceScreen weather_version;
		private PreferenceScreen hard_version;
		private PreferenceScreen battery;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.layout.about_preferences);
			PreferenceScreen preferenceScreen = getPreferenceScreen();
			feedbackPref=(PreferenceScreen)preferenceScreen.findPreference(KEY_FEEDBACK);
			rateAppPref=(PreferenceScreen)preferenceScreen.findPreference(KEY_RATE_APP);
			weather_version = (PreferenceScreen)preferenceScreen.findPreference(KEY_VERSION);
			hard_version = (PreferenceScreen)preferenceScreen.findPreference(KEY_HARDWARE);
			// The hardware entry is removed from the screen right after it is looked up, so it
			// never appears.
			preferenceScreen.removePreference(hard_version);
			battery=(PreferenceScreen)preferenceScreen.findPreference(KEY_BATTERY);

	        feedbackPref.setOnPreferenceClickListener(this);
	        rateAppPref.setOnPreferenceClickListener(this);
	        
	        weather_version.setSummary(getVersionNum());
			hard_version.setSummary(hardware_v);
			// "213" marks the device as charging
			if(battery_lv.equals("213")) {
				battery.setSummary(getResources().getString(R.string.charging));
			} else {
				battery.setSummary(battery_lv);
			}
			// An entry is removed when the activity's check found no handler for its action.
			if(!ConfigurationAbout.b_feedback_comment)
				preferenceScreen.removePreference(rateAppPref);
			if(!ConfigurationAbout.b_feedback_error)
				preferenceScreen.removePreference(feedbackPref);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
	       // Dispatches on the preference key; clicks on any other key launch nothing.
	       if (KEY_RATE_APP.equals(preference.getKey())) {
	    	    Intent commentint = new Intent();
                commentint.setAction("com.melrolia.customerfeedback.appComment");
                commentint.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                commentint.putExtra("PKG_NAME", "com.melrolia.near");

                // ActivityNotFoundException is caught and ignored, so the click does nothing if
                // the handler disappeared after the check.
                try{
                	startActivity(commentint);
                } catch (ActivityNotFoundException e) {

                }

	        } else if (KEY_FEEDBACK.equals(preference.getKey())) {
	        	Intent errorint = new Intent();
        		errorint.setAction("com.melrolia.customerfeedback.appFeedback");
        		errorint.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        		Bundle bundle = new Bundle();

        		bundle.putString("PKG_NAME", "com.melrolia.near");
        		// Sends the resource id of the issue type array as an int, not the strings
        		// themselves.
        		bundle.putInt("CATEGORY_ARRAY", R.array.issueTypes);
        		bundle.putString("FILE_PATH", "");
        		// These extras are nested in one FeedbackSet bundle, whereas the rate intent puts
        		// PKG_NAME directly on the intent.
        		errorint.putExtra("FeedbackSet", bundle);

        		try{
                	startActivity(errorint);
                } catch (ActivityNotFoundException e) {

                }
            }
			// Returns false in every case.
			return false;
		}
		
		private String getVersionNum() {
			// "?" is returned when the package lookup throws NameNotFoundException.
			String versionNum = "?";
			try {
				PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				versionNum = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			return versionNum;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
