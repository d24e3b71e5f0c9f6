/*
 * Typed get and set wrappers over one private SharedPreferences file named hdnet_config; each
 * setter commits at once, and each getter falls back to an empty string, 0 or false for a missing
 * key.
 */
package com.hd.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences读写工具
 */
public class PreferenceUtil {

	private static final String NAME = "hdnet_config";

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String getStringValue(Context context, String key) {
		return getSp(context).getString(key, "");
	}

	public static void setStringValue(Context context, String key, String value) {
		// commit writes to disk before returning, so it blocks the calling thread.
		getSp(context).edit().putString(key, value).commit();
	}

	public static int getIntValue(Context context, String key) {
		// A missing key and a stored 0 read the same, and reading a key stored under another type
		// throws ClassCastException.
		return getSp(context).getInt(key, 0);
	}

	public static void setIntValue(Context context, String key, int value) {
		getSp(context).edit().putInt(key, value).commit();
	}

	public static boolean getBooleanValue(Context context, String key) {
		return getSp(context).getBoolean(key, false);
	}

	public static void setBooleanValue(Context context, String key, boolean value) {
		getSp(context).edit().putBoolean(key, value).commit();
	}
}
