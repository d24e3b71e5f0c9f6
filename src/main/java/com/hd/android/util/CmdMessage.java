/*
 * Sends command messages through the chat SDK: sendByType builds a CMD message with a type
 * attribute, and sendWithMessageBody adds the action body and recipient and sends it.
 */
package com.hd.android.util;

import com.easemob.EMCallBack;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;

/**
 * 发送透传（命令）消息，如“#@guanzhu#”、“#@syq#”、“#@zan#”
 */
public class CmdMessage {

	/** 发送action命令消息，附带属性type，发给toUser（对方手机号） */
	public static void sendByType(String type, String action, String toUser) {
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		cmdMsg.setAttribute("type", type);
		sendWithMessageBody(action, toUser, cmdMsg);
	}

	/** 给已设好属性的命令消息加上action并发给toUser */
	public static void sendWithMessageBody(String action, String toUser,
			EMMessage cmdMsg) {
		cmdMsg.addBody(new CmdMessageBody(action));
		cmdMsg.setReceipt(toUser);
		// Sending is asynchronous and success, failure and progress are all ignored, so callers
		// get no result.
		EMChatManager.getInstance().sendMessage(cmdMsg, new EMCallBack() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onError(int code, String message) {
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
	}
}
