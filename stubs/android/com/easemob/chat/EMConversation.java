/*
 * Stand-in for com.easemob.chat.EMConversation of the EaseMob (环信) chat SDK 2.x, which no
 * registry serves: one account's messages with one other account (or one group), in time order.
 */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

	private final String username;
	boolean group;
	private final List<EMMessage> messages = new ArrayList<EMMessage>();

	EMConversation(String username, boolean group) {
		this.username = username;
		this.group = group;
	}

	/** The other account, or the group id. */
	public String getUserName() {
		return username;
	}

	public boolean isGroup() {
		return group;
	}

	synchronized void addMessage(EMMessage message) {
		messages.add(message);
	}

	public synchronized int getUnreadMsgCount() {
		int count = 0;
		for (EMMessage message : messages) {
			if (message.unread)
				count++;
		}
		return count;
	}

	/** Marks every message read. */
	public synchronized void resetUnsetMsgCount() {
		for (EMMessage message : messages) {
			message.unread = false;
		}
	}

	public synchronized int getMsgCount() {
		return messages.size();
	}

	/** The conversation's own list, oldest first. */
	public List<EMMessage> getAllMessages() {
		return messages;
	}

	public synchronized EMMessage getMessage(int position) {
		return messages.get(position);
	}

	/** Null when there are no messages. */
	public synchronized EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	synchronized EMMessage findMessage(String msgId) {
		for (EMMessage message : messages) {
			if (message.getMsgId().equals(msgId))
				return message;
		}
		return null;
	}

	public synchronized void removeMessage(String msgId) {
		EMMessage message = findMessage(msgId);
		if (message != null)
			messages.remove(message);
	}

	public synchronized void clear() {
		messages.clear();
	}
}
