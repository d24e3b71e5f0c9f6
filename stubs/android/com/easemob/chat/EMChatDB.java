/*
 * Stand-in for com.easemob.chat.EMChatDB of the EaseMob (环信) chat SDK 2.x, which no registry
 * serves. The messages live in EMChatManager's store; this deletes from it.
 */
package com.easemob.chat;

public class EMChatDB {

	private static final EMChatDB instance = new EMChatDB();

	public static EMChatDB getInstance() {
		return instance;
	}

	/** Deletes the message from the logged-in account's conversations. */
	public void deleteMessage(String msgId) {
		EMChatManager.getInstance().deleteMessage(msgId);
	}
}
