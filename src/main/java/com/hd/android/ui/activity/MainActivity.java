/*
 * Hosts five tab activities in a TabHost and switches between them from a radio group, recolouring
 * the checked button. It also registers three receivers: one for the exit broadcast, which logs
 * out and returns to login; one for new chat messages, which refreshes the unread count on the
 * message tab; and one for command messages, which bumps unread counters elsewhere. The receivers
 * are registered before setAppInited and unregistered in onDestroy.
 */
package com.hd.android.ui.activity;

import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.hd.android.R;
import com.hd.android.service.MyConnectionService;
import com.hd.android.util.ApplicationContext;

/**
 * 首页：社区、消息、新闻、商城、我 五个标签
 */
@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity {
	private static final String TAB_SHEQU = "shequ";
	private static final String TAB_XIAOXI = "xiaoxi";
	private static final String TAB_NEWS = "news";
	private static final String TAB_SHOP = "shop";
	private static final String TAB_MY = "my";

	private TabHost tabHost;
	private RadioGroup mainRadio;
	private RadioButton rbXiaoxi;
	private ExitReceiver exitReceiver;
	private NewMessageBroadcastReceiver msgReceiver;
	private CmdMessageBroadcastReceiver cmdReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		tabHost = getTabHost();
		addTab(TAB_SHEQU, ShequActivity.class);
		addTab(TAB_XIAOXI, XiaoxiActivity.class);
		addTab(TAB_NEWS, NewsActivity.class);
		addTab(TAB_SHOP, MyShopActivity.class);
		addTab(TAB_MY, MyActivity.class);
		tabHost.setCurrentTabByTag(TAB_SHEQU);

		rbXiaoxi = (RadioButton) findViewById(R.id.rb_mm);
		mainRadio = (RadioGroup) findViewById(R.id.main_radio);
		mainRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_hy:
					tabHost.setCurrentTabByTag(TAB_SHEQU);
					break;
				case R.id.rb_mm:
					tabHost.setCurrentTabByTag(TAB_XIAOXI);
					break;
				case R.id.rb_xw:
					tabHost.setCurrentTabByTag(TAB_NEWS);
					break;
				case R.id.rb_syq:
					tabHost.setCurrentTabByTag(TAB_SHOP);
					break;
				case R.id.rb_wo:
					tabHost.setCurrentTabByTag(TAB_MY);
					break;
				}
				// 选中的标签文字变蓝
				for (int i = 0; i < group.getChildCount(); i++) {
					RadioButton rb = (RadioButton) group.getChildAt(i);
					rb.setTextColor(rb.getId() == checkedId ? Color.parseColor("#2A7DE1")
							: Color.parseColor("#666666"));
				}
			}
		});

		exitReceiver = new ExitReceiver();
		// Only senders holding BaseActivity.REC_PERMISSION can deliver the "com.hd.exit"
		// broadcast.
		registerReceiver(exitReceiver, new IntentFilter("com.hd.exit"), BaseActivity.REC_PERMISSION, null);
		// 监听环信连接状态（异地登录等）
		startService(new Intent(this, MyConnectionService.class));
		msgReceiver = new NewMessageBroadcastReceiver();
		IntentFilter msgFilter = new IntentFilter(EMChatManager.getInstance()
				.getNewMessageBroadcastAction());
		// Priority 3 is below EMChatActivity's 5, so messages for an open chat are consumed there
		// and do not reach this counter.
		msgFilter.setPriority(3);
		registerReceiver(msgReceiver, msgFilter);
		cmdReceiver = new CmdMessageBroadcastReceiver();
		IntentFilter cmdFilter = new IntentFilter(EMChatManager.getInstance()
				.getCmdMessageBroadcastAction());
		cmdFilter.setPriority(3);
		registerReceiver(cmdReceiver, cmdFilter);
		// 接收器已注册，通知SDK可以发送消息广播了
		EMChat.getInstance().setAppInited();
	}

	private void addTab(String tag, Class<?> cls) {
		// The tag serves as the indicator text and as the id under which the local activity
		// manager keeps the tab's activity.
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tag)
				.setContent(new Intent(this, cls)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reading the count on resume picks up messages read in a chat page in the meantime.
		updateUnreadLabel();
	}

	/**
	 * 消息标签显示未读消息数
	 */
	private void updateUnreadLabel() {
		int count = EMChatManager.getInstance().getUnreadMsgsCount();
		// For example, three unread messages give "消息(3)", and zero shows just "消息".
		rbXiaoxi.setText(count > 0 ? "消息(" + count + ")" : "消息");
	}

	/**
	 * 清除通知栏的消息提示
	 */
	public void cleanNotification() {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	/**
	 * 退出登录（设置页发出）
	 */
	private class ExitReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Logs out of chat, stops the connection service, opens login and closes this
			// activity, in that order.
			EMChatManager.getInstance().logout();
			stopService(new Intent(MainActivity.this, MyConnectionService.class));
			startActivity(new Intent(MainActivity.this, LoginActivity.class));
			finish();
		}
	}

	/**
	 * 新消息
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUnreadLabel();
		}
	}

	/**
	 * 透传消息：生意圈评论/赞、帖子回复、新粉丝
	 */
	private class CmdMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			EMMessage message = EMChatManager.getInstance().getMessage(
					intent.getStringExtra("msgid"));
			if (message == null || !(message.getBody() instanceof CmdMessageBody)) {
				return;
			}
			String action = ((CmdMessageBody) message.getBody()).action;
			String type = message.getStringAttribute("type", "");
			// Routing depends on both the action and the "type" attribute; a pair that matches no
			// branch is ignored.
			if ("#@syq#".equals(action) && "4".equals(type)) {
				// The community tab's activity is looked up by its tag and is null-checked before
				// use.
				ShequActivity shequ = (ShequActivity) getLocalActivityManager()
						.getActivity(TAB_SHEQU);
				if (shequ != null) {
					shequ.tieziUnRead();
				}
			} else if (("#@syq#".equals(action) || "#@zan#".equals(action)) && "1".equals(type)) {
				ApplicationContext.getInstance().addSyqUnread();
			} else if ("#@guanzhu#".equals(action) && "3".equals(type)) {
				ApplicationContext.getInstance().addFensiUnread();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// All three receivers are registered in onCreate, so each one is unregistered here.
		unregisterReceiver(exitReceiver);
		unregisterReceiver(msgReceiver);
		unregisterReceiver(cmdReceiver);
	}
}
