/*
 * Stand-in for com.easemob.chat.EMChat of the EaseMob (环信) chat SDK 2.x, which no registry
 * serves. init gives the SDK the context it broadcasts on; until setAppInited() is called the
 * new-message and CMD broadcasts are held back (as the SDK did), then sent in order.
 */
package com.easemob.chat;

import android.content.Context;

public class EMChat {

	private static final EMChat instance = new EMChat();

	public static EMChat getInstance() {
		return instance;
	}

	/**
	 * A new application (a new process) starts the chat service afresh: its store of accounts and
	 * messages lives as long as the application that init was called with.
	 */
	public void init(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		EMChatManager.init(app);
	}

	/** The app's receivers are registered: the held-back broadcasts are sent now. */
	public void setAppInited() {
		EMChatManager.getInstance().setAppInited();
	}
}
