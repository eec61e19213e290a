/*
 * Stores and reads boolean flags in the private SharedPreferences file named "config", which both
 * methods open by the same name.
 */
package com.zenvono.pay.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用配置,存储在/data/data/packageName/shared_prefs的config.xml中
 *
 */
public final class ConfigPrefs {
	
	public static SharedPreferences saveBoolean(final Context context, final String name, 
			final boolean value) {
		SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// commit writes synchronously before the method returns.
		preferences.edit().putBoolean(name, value).commit();
		return preferences;
	}
	
	public static Boolean readBoolean(final Context context, final String name) {
		SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// A key never saved reads as false.
		return preferences.getBoolean(name, false);
	}

}
