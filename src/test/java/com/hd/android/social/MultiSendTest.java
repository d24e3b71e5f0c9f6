/*
 * Covers sending one text to several friends: picking the recipients, sending, and the history
 * screen. Once something has been sent, the same friends-page entry opens the history instead of
 * the contact picker. Every setup creates C and makes A a friend of both B and C, so the picker
 * lists both of them.
 */
package com.hd.android.social;

import static com.hd.android.social.Steps.A;
import static com.hd.android.social.Steps.A_NAME;
import static com.hd.android.social.Steps.B;
import static com.hd.android.social.Steps.B_NAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AdapterView;

import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.GroupPickContactsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Social;
import stubserver.Store;
import stubserver.StubServer;

/** One text to many: pick friends, send, see the history, send again from it, clear it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiSendTest {

	private static final String C = "13800000003";

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
		Store.addAccount("北方数码", "123456", C);
		Social.befriend(Steps.id(A), Steps.id(B));
		// The friendships are made before any test logs in, so A's friends list already holds both
		// B and C.
		Social.befriend(Steps.id(A), Steps.id(C));
	}

	@Test
	public void eachChosenFriendGetsTheTextWhichTheHistoryListsResendsAndClears() {
		Activity xiaoxi = Steps.messages(A);
		AdapterView<?> friends = Steps.friends(xiaoxi);
		// With no history yet, this entry opens the contact picker.
		Steps.tapIn(friends, "群发消息", R.id.ll_sendtomultiuser);
		Activity pick = AppDriver.follow(xiaoxi);
		AdapterView<?> list = (AdapterView<?>) pick.findViewById(R.id.list);
		Steps.tap(list, "北方数码");
		Steps.tap(list, B_NAME);
		Steps.press(pick, "确定");
		Activity send = AppDriver.follow(pick);
		assertTrue(AppDriver.texts(send).contains("2位收信人：\n北方数码," + B_NAME));
		AppDriver.type(send, R.id.et_sendmessage, "新到 iPhone 6");
		AppDriver.click(send, R.id.btn_send);
		// A successful send finishes the screen and shows a success toast.
		assertTrue(AppDriver.waitFor(send::isFinishing));
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

		Steps.tapIn(friends, "群发消息", R.id.ll_sendtomultiuser);
		Activity history = AppDriver.follow(xiaoxi);
		AdapterView<?> sent = (AdapterView<?>) history.findViewById(R.id.list);
		// The history has exactly one row, showing the recipients, the text and a resend link.
		assertEquals("2位收信人： 北方数码," + B_NAME + " 新到 iPhone 6 再发一条 \n", Steps.rows(sent));
		// The row's resend link opens a send screen for the same recipients.
		Steps.tapIn(sent, "新到 iPhone 6", R.id.tv_moremsg);
		send = AppDriver.follow(history);
		AppDriver.type(send, R.id.et_sendmessage, "还有三星 S6");
		AppDriver.click(send, R.id.btn_send);
		assertTrue(AppDriver.waitFor(send::isFinishing));

		Steps.tapIn(friends, "群发消息", R.id.ll_sendtomultiuser);
		history = AppDriver.follow(xiaoxi);
		// The newest send is listed first, and the older one follows it.
		assertTrue(Steps.rows((AdapterView<?>) history.findViewById(R.id.list)).startsWith("2位收信人： 北方数码,"
				+ B_NAME + " 还有三星 S6 再发一条 \n2位收信人："));
		Steps.press(history, "清空");
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
		// Clearing asks for confirmation and then closes the history. With the history now empty,
		// the entry opens the picker again.
		assertTrue(history.isFinishing());
		Steps.tapIn(friends, "群发消息", R.id.ll_sendtomultiuser);
		assertTrue(AppDriver.follow(xiaoxi) instanceof GroupPickContactsActivity);

		for (String phone : new String[] { B, C }) {
			AdapterView<?> chats = (AdapterView<?>) Steps.messages(phone).findViewById(R.id.list);
			// Each recipient sees an unread count of 2 from A, with the later text shown.
			assertTrue(Steps.rows(chats), Steps.rows(chats).contains("2 " + A_NAME + " 刚刚 还有三星 S6"));
		}
	}

	@Test
	public void eachHistoryRowSendsAgainToItsOwnRecipients() {
		Activity xiaoxi = Steps.messages(A);
		AdapterView<?> friends = Steps.friends(xiaoxi);
		// Sends two separate texts, to B and then to C. After the first send the entry opens the
		// history, and "新建群发" leads from there to the picker.
		for (String[] to : new String[][] { { B_NAME, "甲" }, { "北方数码", "乙" } }) {
			Steps.tapIn(friends, "群发消息", R.id.ll_sendtomultiuser);
			Activity pick = AppDriver.follow(xiaoxi);
			if (!(pick instanceof GroupPickContactsActivity)) {
				Steps.press(pick, "新建群发");
				pick = AppDriver.follow(pick);
			}
			Steps.tap((AdapterView<?>) pick.findViewById(R.id.list), to[0]);
			Steps.press(pick, "确定");
			Activity send = AppDriver.follow(pick);
			AppDriver.type(send, R.id.et_sendmessage, to[1]);
			AppDriver.click(send, R.id.btn_send);
			assertTrue(AppDriver.waitFor(send::isFinishing));
		}
		Steps.tapIn(friends, "群发消息", R.id.ll_sendtomultiuser);
		Activity history = AppDriver.follow(xiaoxi);
		AdapterView<?> sent = (AdapterView<?>) history.findViewById(R.id.list);
		// Forces a layout so the list creates its child views. getChildAt reads these laid-out
		// rows, whereas Steps.row builds detached ones.
		history.getWindow().getDecorView().requestLayout();
		AppDriver.idle();
		assertEquals(2, sent.getChildCount());
		// The first child is the newer send, the one to C.
		assertTrue(Steps.texts(sent.getChildAt(0)).contains("北方数码 乙"));
		sent.getChildAt(0).findViewById(R.id.tv_moremsg).performClick();
		// Resending from that row addresses only C, the row's own recipient.
		assertTrue(AppDriver.texts(AppDriver.follow(history)).contains("1位收信人：\n北方数码"));
	}
}
