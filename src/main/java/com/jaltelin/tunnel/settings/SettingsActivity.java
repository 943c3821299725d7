/*
 * Edits the settings through the standard preference screen, using the default SharedPreferences
 * only as a working copy of the SettingsStore.
 */
package com.jaltelin.tunnel.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.jaltelin.tunnel.R;
import com.jaltelin.tunnel.VippieApplication;

/**
 * Edits the account settings. The store is copied to the preferences on open and back, saved, on
 * pause.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Copied before the preference screen is built so its widgets show the store's values.
		store().saveToPreferences(PreferenceManager.getDefaultSharedPreferences(this));
		addPreferencesFromResource(R.xml.account_settings);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SettingsStore store = store();
		// Runs on every pause, so edits are saved even if the activity never resumes.
		store.loadFromPreferences(PreferenceManager.getDefaultSharedPreferences(this));
		store.save();
	}

	private static SettingsStore store() {
		return VippieApplication.getConfiguration().getSettingsStore();
	}
}
