package com.ralsania;

import android.content.Context;
import android.preference.PreferenceManager;

final class ScreenUtils {
	/**
	 * The setting that CustomCheckboxPreference shows on the settings screen.
	 */
	static boolean useAdaptiveColumns(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_columns", true);
	}

	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
