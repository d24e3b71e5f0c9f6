/*
 * Stand-in for com.umeng.message.PushAgent (umeng push SDK), which no registry serves. No push
 * service is reached: the calls do nothing.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {

	private static final PushAgent instance = new PushAgent();

	public static PushAgent getInstance(Context context) {
		return instance;
	}

	public void enable() {
	}

	public void onAppStart() {
	}
}
