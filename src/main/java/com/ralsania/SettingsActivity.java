/*
 * Shows the preferences from R.xml.preferences in a fragment that fills the activity's content
 * view.
 */
package com.ralsania;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The settings screen, reached from the player's menu.
 */
public final class SettingsActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is added only on a fresh start. After a recreation the fragment manager
		// restores the existing one, which replacing would discard.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment())
				.commit();
		}
	}

	public static final class SettingsFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.preferences, rootKey);
		}
	}
}
