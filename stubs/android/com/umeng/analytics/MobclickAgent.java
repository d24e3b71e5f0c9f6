/*
 * Stand-in for com.umeng.analytics.MobclickAgent (umeng analytics SDK), which no registry serves.
 * Analytics are not collected: every call does nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	public static void openActivityDurationTrack(boolean enabled) {
	}
}
