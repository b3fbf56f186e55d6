package com.daldavo.green.sms;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that the campaign, the contact picker and the CSV export read from the default
 * shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
