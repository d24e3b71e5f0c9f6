/*
 * Stand-in for com.easemob.chat.ConnectionListener of the EaseMob (环信) chat SDK 2.x (the old
 * connection listener), which no registry serves.
 */
package com.easemob.chat;

public interface ConnectionListener {

	void onConnecting(String progress);

	void onConnected();

	/** errorString contains "conflict" when the account has logged in on another device. */
	void onDisConnected(String errorString);

	void onReConnecting();

	void onReConnected();
}
