/*
 * Stand-in for com.easemob.chat.TextMessageBody of the EaseMob (环信) chat SDK 2.x, which no
 * registry serves: the text of a TXT message.
 */
package com.easemob.chat;

public class TextMessageBody extends MessageBody {

	private final String message;

	public TextMessageBody(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
