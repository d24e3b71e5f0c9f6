/*
 * Builds the chat conversation list from the chat SDK and keeps it current. initUI sets up the
 * adapter over datas, registers a receiver for new-message broadcasts and loads the list once. The
 * receiver posts code 291 to handler, and undateUI answers it with refresh. refresh rebuilds datas
 * from all conversations, newest first, and also runs when the fragment is shown again or resumed.
 * Item taps route by the "phone" key to the friend-request list, the news page, a group chat or a
 * one-to-one chat.
 */
package com.hd.android.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.hd.android.adapter.SessionAdapter;
import com.hd.android.R;
import com.hd.android.ui.activity.ActivityAddfriendList;
import com.hd.android.ui.activity.EMChatActivity;
import com.hd.android.ui.activity.NewsOfferActivity;
import com.hd.android.ui.activity.UserInfoActivity;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 消息：环信会话列表
 */
public class MessageFragment extends BaseFragmentActivity {
	/** 好友请求 */
	private static final String ID_ADMIN = "admin";
	/** 新闻报价 */
	private static final String ID_NEWS = "12345678900";

	private ListView lvSession;
	private SessionAdapter adapter;
	/**
	 * One map per listed conversation, with the keys phone, group, datetime, unread, content and
	 * username, plus avatar and userid when a message supplies them.
	 */
	private ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
	private NewMessageBroadcastReceiver msgReceiver;

	public MessageFragment() {
	}

	public MessageFragment(int layoutId) {
		super(layoutId);
	}

	@Override
	public void undateUI(Message msg) {
		switch (msg.what) {
		// 291 is the code the receiver sends; any other code is ignored.
		case 291:
			refresh();
			break;
		}
	}

	@Override
	public void initUI() {
		lvSession = getListView(R.id.list);
		adapter = new SessionAdapter(activity, datas, new SessionAdapter.onClickCallback() {

			@Override
			public void onIconClick(String userId) {
				if (userId != null && !userId.equals("")) {
					startActivity(new Intent(activity, UserInfoActivity.class)
							.putExtra("userid", userId));
				}
			}
		});
		lvSession.setAdapter(adapter);
		// The receiver is registered once per instance, even if initUI runs again.
		if (msgReceiver == null) {
			msgReceiver = new NewMessageBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance()
					.getNewMessageBroadcastAction());
			intentFilter.setPriority(4);
			activity.registerReceiver(msgReceiver, intentFilter);
		}
		refresh();
	}

	@Override
	public void regUIEvent() {
		lvSession.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (isFastDoubleClick()) {
					return;
				}
				// The list has no header, so position indexes datas directly.
				HashMap<String, String> map = datas.get(position);
				String phone = map.get("phone");
				if (ID_ADMIN.equals(phone)) {
					startActivity(ActivityAddfriendList.class);
				} else if (ID_NEWS.equals(phone)) {
					startActivity(NewsOfferActivity.class);
				} else if ("true".equals(map.get("group"))) {
					// For groups, the conversation's user name is passed as the group id.
					startActivity(new Intent(activity, EMChatActivity.class)
							.putExtra("chatType", EMChatActivity.CHATTYPE_GROUP)
							.putExtra("groupId", phone));
				} else {
					startActivity(new Intent(activity, EMChatActivity.class)
							.putExtra("username", map.get("username"))
							.putExtra("userid", map.get("userid"))
							.putExtra("userHead", map.get("avatar"))
							.putExtra("phone", phone));
				}
			}
		});
	}

	/**
	 * 重新读取全部会话，按最后一条消息时间倒序
	 */
	private void refresh() {
		datas.clear();
		List<EMConversation> conversations = new ArrayList<EMConversation>(
				EMChatManager.getInstance().getAllConversations().values());
		// Each last-message time is read once before sorting, so the comparator works on fixed
		// values; conversations without messages get 0 and sort last.
		final HashMap<EMConversation, Long> times = new HashMap<EMConversation, Long>();
		for (EMConversation conversation : conversations) {
			EMMessage last = conversation.getLastMessage();
			times.put(conversation, last == null ? 0L : last.getMsgTime());
		}
		Collections.sort(conversations, new Comparator<EMConversation>() {
			@Override
			public int compare(EMConversation lhs, EMConversation rhs) {
				// Comparing rhs to lhs gives descending order; for example, with times 100 and
				// 200, the 200 conversation comes first.
				return times.get(rhs).compareTo(times.get(lhs));
			}
		});
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (EMConversation conversation : conversations) {
			EMMessage last = conversation.getLastMessage();
			// Conversations with no messages are left out of the list.
			if (last == null) {
				continue;
			}
			String id = conversation.getUserName();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("phone", id);
			map.put("group", String.valueOf(conversation.isGroup()));
			map.put("datetime", format.format(new Date(last.getMsgTime())));
			map.put("unread", String.valueOf(conversation.getUnreadMsgCount()));
			String content = "";
			// Only text messages show a preview; other types show empty content.
			if (last.getType() == EMMessage.Type.TXT) {
				content = ((TextMessageBody) last.getBody()).getMessage();
				// Text starting with "#@" is shown with no preview.
				if (content != null && content.startsWith("#@")) {
					content = "";
				}
			}
			map.put("content", content);
			String name = id;
			// The two fixed ids get fixed names instead of sender data.
			if (ID_ADMIN.equals(id)) {
				name = "好友请求";
			} else if (ID_NEWS.equals(id)) {
				name = "新闻报价";
			} else if (!conversation.isGroup()) {
				// 对方的昵称、头像取自最近一条带资料的消息
				List<EMMessage> messages = conversation.getAllMessages();
				// Walks from the newest message to the oldest and stops at the first one that
				// carries a name. Received messages supply the sender's username, avatar and
				// userid, and sent ones the "toname", "tohead" and "touserid" attributes. If no
				// message has a name, the id stays as the name and avatar and userid are not set.
				for (int i = messages.size() - 1; i >= 0; i--) {
					EMMessage message = messages.get(i);
					boolean received = message.direct == EMMessage.Direct.RECEIVE;
					String n = message.getStringAttribute(received ? "username" : "toname", null);
					if (n != null && !n.equals("")) {
						name = n;
						map.put("avatar", message.getStringAttribute(received ? "avatar" : "tohead", ""));
						map.put("userid", message.getStringAttribute(received ? "userid" : "touserid", ""));
						break;
					}
				}
			}
			map.put("username", name);
			datas.add(map);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 收到新消息，刷新会话列表
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handler.sendEmptyMessage(291);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// adapter is null until initUI has run, so no refresh happens before that.
		if (!hidden && adapter != null) {
			refresh();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null) {
			refresh();
		}
		MobclickAgent.onPageStart("MessageFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MessageFragment");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (msgReceiver != null) {
			// Unregisters the receiver that initUI registered on the same activity.
			activity.unregisterReceiver(msgReceiver);
		}
	}
}
