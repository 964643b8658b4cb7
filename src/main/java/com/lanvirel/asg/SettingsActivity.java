/*
 * Builds the preference screen from R.xml.preferences; the preference framework stores each change
 * itself.
 */
package com.lanvirel.asg;

import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * The settings screen; SharedPrefs reads what it saves.
 */
public class SettingsActivity extends SherlockPreferenceActivity {
	private static final String TAG = SettingsActivity.class.getSimpleName();

	/**
	 * addPreferencesFromResource is deprecated on PreferenceActivity, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		addPreferencesFromResource(R.xml.preferences);
	}
}
