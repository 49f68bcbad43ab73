/*
 * Stand-in for the outside preferences library that this app is built with: only the members the
 * app calls. Settings are read from the app's default SharedPreferences; sizes from the display
 * metrics.
 */
package com.library.android.common.util.pref.store;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.TypedValue;

public class PreferenceUtils {
	public static final PreferenceUtils prefs = new PreferenceUtils();

	public boolean getBoolean(Context context, String key, boolean defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
	}

	public int getInt(Context context, String key, int defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
	}

	public String getString(Context context, String key, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
	}

	public int dpToPx(Context context, float dp) {
		return toPx(context, TypedValue.COMPLEX_UNIT_DIP, dp);
	}

	public int spToPx(Context context, float sp) {
		return toPx(context, TypedValue.COMPLEX_UNIT_SP, sp);
	}

	private static int toPx(Context context, int unit, float value) {
		return Math.round(TypedValue.applyDimension(unit, value,
				context.getResources().getDisplayMetrics()));
	}
}
