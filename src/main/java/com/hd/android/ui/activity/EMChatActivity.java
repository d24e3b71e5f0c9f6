/*
 * Runs a one-to-one or group text chat on EMChatManager. initUI picks the conversation id from the
 * intent and loads the stored messages into a list of maps shared with MessageAdapter, and
 * regUIEvent registers a receiver for new-message broadcasts. Both send and the receiver append
 * through addMessage and post 168 to the handler, which refreshes the list in undateUI; a failed
 * send posts 169 to show a toast.
 */
package com.hd.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.hd.android.R;
import com.hd.android.adapter.MessageAdapter;
import com.hd.android.util.DateUtil;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.TextUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 环信聊天页面：单聊（phone为对方环信账号）或群聊（chatType=2，groupId）
 */
public class EMChatActivity extends SwipeBackBaseActivity {
	/**
	 * The chatType value for group chat; any other value, including the default 1, is handled as
	 * one-to-one chat.
	 */
	public static final int CHATTYPE_GROUP = 2;

	private ListView lvMessage;
	private EditText etMessage;
	private TextView tvName;
	private int chatType;
	/** 会话id：对方手机号或群id */
	private String toChatUsername;
	private EMConversation conversation;
	/**
	 * Each map holds "text", "datetime", "from" and "userid", plus "avart" for received messages;
	 * the adapter reads this same list.
	 */
	private ArrayList<HashMap<String, String>> messages = new ArrayList<HashMap<String, String>>();
	private MessageAdapter adapter;
	private NewMessageBroadcastReceiver msgReceiver;
	private String username;
	private String userid;
	private String avatar;

	@Override
	public void undateUI(Message msg) {
		switch (msg.what) {
		case 168:
			adapter.notifyDataSetChanged();
			lvMessage.setSelection(adapter.getCount());
			break;
		case 169:
			showToatWithShort("发送失败");
			break;
		}
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_chat);
		lvMessage = (ListView) findViewById(R.id.list);
		etMessage = (EditText) findViewById(R.id.et_sendmessage);
		tvName = (TextView) findViewById(R.id.name);
		username = PreferenceUtil.getStringValue(getApplicationContext(), "username");
		userid = PreferenceUtil.getStringValue(getApplicationContext(), "userid");
		avatar = PreferenceUtil.getStringValue(getApplicationContext(), "avatar");
		chatType = getIntent().getIntExtra("chatType", 1);
		if (chatType == CHATTYPE_GROUP) {
			toChatUsername = getIntent().getStringExtra("groupId");
			tvName.setText(toChatUsername);
			// In group chat the title shows the raw group id and the user info button is hidden.
			hideView(findViewById(R.id.ib_userinfo));
		} else {
			toChatUsername = getIntent().getStringExtra("phone");
			tvName.setText(getIntent().getStringExtra("username"));
		}
		adapter = new MessageAdapter(this, messages, new MessageAdapter.onClickCallback() {

			@Override
			public void onIconClick(String id) {
			}
		});
		lvMessage.setAdapter(adapter);
		conversation = EMChatManager.getInstance().getConversation(toChatUsername);
		// 进入页面，未读消息清零
		conversation.resetUnsetMsgCount();
		// Iterates over a copy of the conversation's message list.
		for (EMMessage message : new ArrayList<EMMessage>(conversation.getAllMessages())) {
			addMessage(message);
		}
		adapter.notifyDataSetChanged();
		lvMessage.setSelection(adapter.getCount());
	}

	@Override
	public void regUIEvent() {
		msgReceiver = new NewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance()
				.getNewMessageBroadcastAction());
		// 优先于首页接收，当前会话的消息不再计为未读
		intentFilter.setPriority(5);
		// MainActivity registers for the same action at priority 3, so this receiver gets each
		// ordered broadcast first and can stop it.
		registerReceiver(msgReceiver, intentFilter);
	}

	/**
	 * 聊天对象资料
	 */
	public void getInfo(View v) {
		startActivity(new Intent(getApplicationContext(), UserInfoActivity.class)
				.putExtra("username", getIntent().getStringExtra("username"))
				.putExtra("userid", getIntent().getStringExtra("userid"))
				.putExtra("noSend", true));
	}

	public void send(View v) {
		if (!TextUtil.checkIsInput(etMessage)) {
			showToatWithShort("请输入内容");
			return;
		}
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		if (chatType == CHATTYPE_GROUP) {
			message.setChatType(EMMessage.ChatType.GroupChat);
		}
		message.addBody(new TextMessageBody(TextUtil.getEditText(etMessage)));
		// The recipient is the peer's account in one-to-one chat or the group id in group chat.
		message.setReceipt(toChatUsername);
		// 带上双方的昵称、头像和id，供会话列表显示
		message.setAttribute("username", username);
		message.setAttribute("avatar", avatar);
		message.setAttribute("userid", userid);
		// One-to-one messages also carry the peer's name, avatar and id, taken from the starting
		// intent.
		if (chatType != CHATTYPE_GROUP) {
			message.setAttribute("toname", getIntent().getStringExtra("username"));
			message.setAttribute("tohead", getIntent().getStringExtra("userHead"));
			message.setAttribute("touserid", getIntent().getStringExtra("userid"));
		}
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

			@Override
			public void onSuccess() {
			}

			@Override
			public void onError(int code, String error) {
				// Failures are passed to the handler as 169 instead of touching views here.
				handler.sendEmptyMessage(169);
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
		// The message is listed and the input cleared at once, before the send result; a failed
		// message stays in the list and only the toast reports it.
		addMessage(message);
		etMessage.setText("");
		handler.sendEmptyMessage(168);
	}

	/**
	 * 文字消息加入列表，"#@"开头的是系统指令，不显示
	 */
	private void addMessage(EMMessage message) {
		if (message.getType() != EMMessage.Type.TXT) {
			return;
		}
		String text = ((TextMessageBody) message.getBody()).getMessage();
		if (text == null || text.startsWith("#@")) {
			return;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("text", text);
		map.put("datetime", DateUtil.getStringWithDateAndTime(new Date(message.getMsgTime())));
		// Sent messages use this user's own name and id; received ones use the sender's account as
		// "from".
		if (message.direct == EMMessage.Direct.SEND) {
			map.put("from", username);
			map.put("userid", userid);
		} else {
			map.put("from", message.getFrom());
			// In group chat the sender's avatar and id come from the attributes set in send,
			// defaulting to ""; in one-to-one chat they come from the intent.
			if (chatType == CHATTYPE_GROUP) {
				map.put("avart", message.getStringAttribute("avatar", ""));
				map.put("userid", message.getStringAttribute("userid", ""));
			} else {
				map.put("avart", getIntent().getStringExtra("userHead"));
				map.put("userid", getIntent().getStringExtra("userid"));
			}
		}
		messages.add(map);
	}

	/**
	 * 收到新消息
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			EMMessage message = EMChatManager.getInstance().getMessage(
					intent.getStringExtra("msgid"));
			if (message == null) {
				return;
			}
			// Group messages are matched by their recipient, the group id, and one-to-one messages
			// by their sender.
			String id = chatType == CHATTYPE_GROUP ? message.getTo() : message.getFrom();
			if (toChatUsername != null && toChatUsername.equals(id)) {
				conversation.resetUnsetMsgCount();
				addMessage(message);
				handler.sendEmptyMessage(168);
				// Aborting the ordered broadcast keeps lower-priority receivers, such as
				// MainActivity's unread counter, from handling a message already shown here.
				abortBroadcast();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is unregistered only if regUIEvent created it.
		if (msgReceiver != null) {
			unregisterReceiver(msgReceiver);
		}
	}
}
