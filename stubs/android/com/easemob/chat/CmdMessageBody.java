/*
 * Stand-in for com.easemob.chat.CmdMessageBody of the EaseMob (环信) chat SDK 2.x, which no
 * registry serves: the action of a CMD (command) message.
 */
package com.easemob.chat;

public class CmdMessageBody extends MessageBody {

	public String action;

	public CmdMessageBody(String action) {
		this.action = action;
	}
}
