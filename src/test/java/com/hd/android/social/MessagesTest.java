/*
 * Checks the messages tab in three tests: conversation rows for the news feed and for friend
 * requests, text chat in both directions between A and B, and the XMPP chat screen opened from a
 * notification. Each list is read through Steps.rows, which renders the visible texts of every
 * row. Each direction of chat is checked by logging in as the receiving account and reading its
 * conversation row.
 */
package com.hd.android.social;

import static com.hd.android.social.Steps.A;
import static com.hd.android.social.Steps.A_NAME;
import static com.hd.android.social.Steps.B;
import static com.hd.android.social.Steps.B_NAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.service.MessageNotification;
import com.hd.android.ui.activity.ActivityAddfriendList;
import com.hd.android.ui.activity.ChatActivity;
import com.hd.android.ui.activity.EMChatActivity;
import com.hd.android.ui.activity.NewsOfferActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import stubserver.Social;
import stubserver.StubServer;

/** The messages tab: conversations and chat between two accounts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesTest {

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	@Test
	public void conversationsShowTheLastMessageAndUnreadCountAndOpenTheirScreens() throws Exception {
		// A sends B a friend request with no message, which gives B a friend-request conversation.
		Steps.call("user", "add_friend", "userid", String.valueOf(Steps.id(A)), "fid", String.valueOf(Steps.id(B)));
		Activity xiaoxi = Steps.messages(B);
		AdapterView<?> list = (AdapterView<?>) xiaoxi.findViewById(R.id.list);
		String rows = Steps.rows(list);
		// The news row starts with an unread count of 4, followed by its title, the time and the
		// latest headline.
		assertTrue(rows, rows.contains("4 新闻报价 刚刚 iPhone 6 国行 64GB 今日批发报价"));
		assertTrue(rows, rows.contains("1 好友请求 刚刚 " + A_NAME + "请求添加您为好友"));

		Steps.tap(list, "新闻报价");
		NewsOfferActivity news = (NewsOfferActivity) AppDriver.follow(xiaoxi);
		String url = shadowOf((WebView) news.findViewById(R.id.webshow)).getLastLoadedUrl();
		// The news screen loads a URL into its WebView; the test fetches that same URL itself and
		// checks that the page contains the headline.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("iPhone 6 国行 64GB 今日批发报价"));
		}
		Steps.tap(list, "好友请求");
		assertTrue(AppDriver.follow(xiaoxi) instanceof ActivityAddfriendList);

		AppDriver.click(xiaoxi, R.id.rb_friends);
		AppDriver.click(xiaoxi, R.id.rb_chatmessage);
		rows = Steps.rows(list);
		// The leading newline forces the match to start at the beginning of a row. After opening
		// friends and coming back, the request row must therefore begin with its title and have no
		// unread count in front.
		assertTrue(rows, ("\n" + rows).contains("\n好友请求 刚刚 " + A_NAME + "请求添加您为好友 \n"));
		// each quote comes once
		rows = Steps.rows((AdapterView<?>) Steps.messages(B).findViewById(R.id.list));
		// After a fresh login the news row must also have lost its count.
		assertTrue(rows, ("\n" + rows).contains("\n新闻报价 刚刚 iPhone 6 国行 64GB 今日批发报价 \n"));
	}

	@Test
	public void aTextFromAReachesBUnreadAndBsReplyReachesA() {
		Social.befriend(Steps.id(A), Steps.id(B));
		Activity xiaoxi = Steps.messages(A);
		// Tapping B on A's friends page opens the chat screen with B.
		Steps.tap(Steps.friends(xiaoxi), B_NAME);
		Activity chat = AppDriver.follow(xiaoxi);
		AppDriver.type(chat, R.id.et_sendmessage, "iPhone 6 还有货吗");
		AppDriver.click(chat, R.id.btn_send);
		assertTrue(Steps.rows((AdapterView<?>) chat.findViewById(R.id.list)).contains("iPhone 6 还有货吗"));
		AppDriver.destroy(chat);

		xiaoxi = Steps.messages(B);
		AdapterView<?> list = (AdapterView<?>) xiaoxi.findViewById(R.id.list);
		// B's conversation with A shows an unread count of 1, A's name, the time and the text.
		assertTrue(Steps.rows(list), Steps.rows(list).contains("1 " + A_NAME + " 刚刚 iPhone 6 还有货吗"));
		Steps.tap(list, A_NAME);
		chat = AppDriver.follow(xiaoxi);
		assertTrue(chat instanceof EMChatActivity);
		assertTrue(Steps.rows((AdapterView<?>) chat.findViewById(R.id.list)).contains("iPhone 6 还有货吗"));
		AppDriver.type(chat, R.id.et_sendmessage, "有，十台起批");
		AppDriver.click(chat, R.id.btn_send);

		xiaoxi = Steps.messages(A);
		list = (AdapterView<?>) xiaoxi.findViewById(R.id.list);
		// The reply travels the same way in the other direction, so A's row for B shows a count of
		// 1 and the reply.
		assertTrue(Steps.rows(list), Steps.rows(list).contains("1 " + B_NAME + " 刚刚 有，十台起批"));
	}

	/**
	 * ChatActivity (XMPP) opens only from MessageNotification, which nothing calls; it is called
	 * here as a missing XMPP listener would. Nothing makes its Chat, so a send goes nowhere.
	 */
	@Test
	public void theXmppChatOpensFromItsNotificationButCannotSend() {
		Context app = RuntimeEnvironment.getApplication();
		AppDriver.login(A, "123456");
		// Posts a notification from B, carrying B's user id. Its content intent is what a tap on
		// it would start.
		MessageNotification.showNotification(B_NAME, "在吗", app, String.valueOf(Steps.id(B)), "");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// Launches ChatActivity with the intent saved in the notification.
		ChatActivity chat = AppDriver.launch(ChatActivity.class, open);
		assertTrue(AppDriver.texts(chat).contains(B_NAME));
		AppDriver.type(chat, R.id.et_message, "你好");
		// send is called directly, with a null view.
		chat.send(null);
		AppDriver.idle();
		// After the send, the message list is still empty and B has received no push.
		assertEquals(0, ((AdapterView<?>) chat.findViewById(R.id.lv_message)).getAdapter().getCount());
		assertTrue(Social.pushesTo(Steps.id(B)).isEmpty());
	}
}
