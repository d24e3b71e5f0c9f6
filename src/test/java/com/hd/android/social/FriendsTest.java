/*
 * Drives the friend screens end to end under Robolectric as the accounts A and B from Steps, plus
 * a third account C that a test creates when it needs one. Each test seeds state through Social,
 * Store or the HTTP helper Steps.call, taps through screens with Steps and AppDriver, and then
 * checks two things: the rows the lists render and what Social reports. The UI tests cover the
 * sorted list with its letter side bar, the recently added screen, deletion, requests sent by
 * search that are accepted or refused, and import from the address book. friendRequestRules calls
 * the API directly and opens no screens.
 */
package com.hd.android.social;

import static com.hd.android.social.Steps.A;
import static com.hd.android.social.Steps.A_NAME;
import static com.hd.android.social.Steps.B;
import static com.hd.android.social.Steps.B_NAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.EMChatActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Social;
import stubserver.Store;
import stubserver.StubServer;

/** Friends: the list, recently added, adding by search or from contacts, and the request rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FriendsTest {

	/**
	 * The phone number of the third account. Steps.id(C) finds that account by this number, so it
	 * works only in a test that has first called Store.addAccount with it.
	 */
	private static final String C = "13800000003";

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	@Test
	public void friendsSortByPinyinWithTheSideBarOpenRecentChatsAndDelete() {
		Store.addAccount("北方数码", "123456", C);
		Social.befriend(Steps.id(A), Steps.id(B));
		Social.befriend(Steps.id(A), Steps.id(C));
		// C opens its own friends page once, before A looks at anything, so C's screen has already
		// listed and saved A. The end of the test checks that both are cleared after A deletes C.
		Steps.friends(Steps.messages(C));
		Activity xiaoxi = Steps.messages(A);
		ListView list = (ListView) Steps.friends(xiaoxi);
		String rows = Steps.rows(list);
		// Steps.rows joins each visible text with a trailing space and ends each row with a
		// newline. So this expects the letter header B with C's name, then S with B's name, then a
		// footer counting 2 friends. The order follows the initials of the names, not the order
		// the friendships were made.
		assertTrue(rows, rows.contains("B 北方数码 \nS 深港通讯 \n共2位好友"));

		View bar = xiaoxi.findViewById(R.id.sidrbar);
		// The bar is measured and laid out explicitly at 30 by 540 pixels, so the height that a
		// touch is mapped against is known.
		bar.measure(View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, 30, 540);
		// A press at x 15, the middle of the bar's width, and y 18.5 * 20 = 370. The test expects
		// that height to fall on the letter S, which the bar echoes in the R.id.dialog text view.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 15, 18.5f * 20, 0));
		assertEquals("S", ((TextView) xiaoxi.findViewById(R.id.dialog)).getText().toString());
		// the row the list brings to its top (in touch mode ListView keeps it aside until layout)
		int top = list.isInTouchMode() ? (Integer) ReflectionHelpers.getField(list, "mResurrectToPosition")
				: list.getSelectedItemPosition();
		// The press must bring the list to B's row, the first row under S as found by
		// Steps.position.
		assertEquals(Steps.position(list, "深港通讯"), top);

		// Steps.tapIn clicks the view with this id in the first row whose texts contain the label,
		// which here is the recently added entry in the list's header.
		Steps.tapIn(list, "最近添加", R.id.ll_recent_added);
		Activity recent = AppDriver.follow(xiaoxi);
		// The list sits inside a pull-to-refresh view, so the AdapterView is its refreshable view.
		// It fills later, which is why the next line waits on its rows.
		AdapterView<?> recentList = ((com.hd.android.ui.view.HDNetPullToRefreshListView) recent
				.findViewById(R.id.lv_recent_added)).getRefreshableView();
		AppDriver.waitFor(() -> Steps.rows(recentList).contains("北方数码"));
		Steps.tap(recentList, "北方数码");
		Activity chat = AppDriver.follow(recent);
		assertTrue(chat instanceof EMChatActivity);
		// The chat opened from the recent list is for C, carried as C's phone number in the phone
		// extra.
		assertEquals(C, chat.getIntent().getStringExtra("phone"));

		int at = Steps.position(list, "北方数码");
		// Deletion starts from a long press on C's row. The listener is called directly with the
		// row view that Steps.row builds, and the position doubles as the row id.
		list.getOnItemLongClickListener().onItemLongClick(list, Steps.row(list, at), at, at);
		// Idling lets the confirmation dialog show before its sure button is looked up.
		AppDriver.idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
		// The list and the server are checked only after the success toast appears, because
		// deletion completes asynchronously.
		AppDriver.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		rows = Steps.rows(list);
		assertFalse(rows, rows.contains("北方数码"));
		assertTrue(rows, rows.contains("共1位好友"));
		// A now has one friend on the server, which is B.
		assertEquals(1, Social.friends(Steps.id(A)).size());

		// 北方数码's page, which had listed 华强数码, drops it, and so does its saved list
		Activity theirs = Steps.messages(C);
		AppDriver.click(theirs, R.id.rb_friends);
		// C has no friends left, and the app reports that with this toast instead of rows.
		AppDriver.waitFor(() -> "您尚未添加好友".equals(ShadowToast.getTextOfLatestToast()));
		rows = Steps.rows((AdapterView<?>) theirs.findViewById(R.id.country_lvcountry));
		assertFalse(rows, rows.contains(A_NAME));
		// C's friends are also kept in shared preferences, in a file named after C's user id
		// followed by friendsData. The value stored there must now be empty.
		assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences(Steps.id(C) + "friendsData", 0)
				.getString("friendsData", ""));
	}

	@Test
	public void aFriendRequestBySearchIsAcceptedAndBothListEachOther() throws Exception {
		Activity xiaoxi = Steps.messages(A);
		// The add button on the messages tab leads to a search by the first part of B's name.
		Steps.press(xiaoxi, "添加");
		Activity add = AppDriver.follow(xiaoxi);
		AppDriver.type(add, R.id.edit_search_user, "深港");
		Steps.press(add, "搜索");
		Activity result = AppDriver.follow(add);
		AdapterView<?> users = ((com.hd.android.ui.view.HDNetPullToRefreshListView) result
				.findViewById(R.id.lv_users)).getRefreshableView();
		AppDriver.waitFor(() -> Steps.rows(users).contains(B_NAME));
		// The follow button in B's row opens the verification screen, where A types the request
		// message.
		Steps.tapIn(users, B_NAME, R.id.btn_guanzhu);
		Activity verify = AppDriver.follow(result);
		AppDriver.type(verify, R.id.et_name, "我是华强数码，想批发苹果");
		Steps.press(verify, "发送");
		// The test waits for any toast and then compares its text, so a different toast fails the
		// test with its own text shown.
		AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("好友申请已发送，请等待对方验证", ShadowToast.getTextOfLatestToast());

		// The test logs in as B. B's conversation list has a friend-requests row that opens the
		// list of requests.
		xiaoxi = Steps.messages(B);
		Steps.tap((AdapterView<?>) xiaoxi.findViewById(R.id.list), "好友请求");
		Activity applies = AppDriver.follow(xiaoxi);
		AdapterView<?> rows = (AdapterView<?>) applies.findViewById(R.id.list);
		// The request row shows the message A typed, which had to pass through the server to get
		// here.
		AppDriver.waitFor(() -> Steps.rows(rows).contains("我是华强数码，想批发苹果"));
		Steps.tapIn(rows, A_NAME, R.id.agree);
		Activity agree = AppDriver.follow(applies);
		Steps.press(agree, "同意");
		AppDriver.waitFor(() -> agree.isFinishing());
		assertEquals("已添加为好友", ShadowToast.getTextOfLatestToast());
		// Both sides list each other: B on the friends page of the screen that is still open, and
		// A after logging in again.
		assertTrue(Steps.rows(Steps.friends(xiaoxi)).contains(A_NAME));
		assertTrue(Steps.rows(Steps.friends(Steps.messages(A))).contains(B_NAME));
	}

	@Test
	public void aFriendRequestFromTheYellowPageSearchIsRefusedAndNeitherListsTheOther() throws Exception {
		// B logs in, opens the R.id.rb_wo tab, and goes from there to the yellow pages and its
		// search.
		Activity my = AppDriver.tab(AppDriver.login(B, "123456"), R.id.rb_wo);
		Steps.press(my, "黄页");
		Activity yellow = AppDriver.follow(my);
		Steps.press(yellow, "搜索");
		Activity search = AppDriver.follow(yellow);
		AppDriver.type(search, R.id.et_search, "华强");
		Steps.press(search, "搜索");
		AdapterView<?> users = ((com.hd.android.ui.view.HDNetPullToRefreshListView) search
				.findViewById(R.id.lv_users)).getRefreshableView();
		AppDriver.waitFor(() -> Steps.rows(users).contains(A_NAME));
		Steps.tapIn(users, A_NAME, R.id.btn_guanzhu);
		Activity verify = AppDriver.follow(search);
		Steps.press(verify, "发送");
		// No message is typed, so the test waits on the server until A has a pending request,
		// rather than on a toast.
		AppDriver.waitFor(() -> !Social.appliesTo(Steps.id(A)).isEmpty());

		Activity xiaoxi = Steps.messages(A);
		Steps.tap((AdapterView<?>) xiaoxi.findViewById(R.id.list), "好友请求");
		Activity applies = AppDriver.follow(xiaoxi);
		AdapterView<?> rows = (AdapterView<?>) applies.findViewById(R.id.list);
		// With no typed text, the request shows "我是" followed by B's name as its default message.
		AppDriver.waitFor(() -> Steps.rows(rows).contains("我是" + B_NAME));
		Steps.tapIn(rows, B_NAME, R.id.agree);
		Activity agree = AppDriver.follow(applies);
		Steps.press(agree, "拒绝");
		AppDriver.waitFor(() -> agree.isFinishing());
		assertEquals("已拒绝", ShadowToast.getTextOfLatestToast());
		// After a refusal neither side gains a friend. A's friends page shows the empty-list
		// toast, and B has no friends on the server.
		AppDriver.click(xiaoxi, R.id.rb_friends);
		AppDriver.waitFor(() -> "您尚未添加好友".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Social.friends(Steps.id(B)).isEmpty());
	}

	/** The device's address book, as the contacts provider gives it. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The rows use whatever projection the caller passes, and each row holds four values
			// in a fixed order. MatrixCursor.addRow throws if the projection does not have exactly
			// four columns.
			MatrixCursor c = new MatrixCursor(projection);
			// Once its country prefix, dashes and spaces are removed, this first number is B's
			// phone number. The import test relies on this; the second number belongs to no
			// account.
			c.addRow(new Object[] { "老王", "+86 138-0000-0002", 0, 1 });
			c.addRow(new Object[] { "小李", "139 1234 5678", 0, 2 });
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void importFromContactsListsTheRegisteredUsersAmongThem() {
		// Registers Contacts under the contacts authority, so the app's address-book queries reach
		// it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Activity xiaoxi = Steps.messages(A);
		Steps.press(xiaoxi, "添加");
		Activity add = AppDriver.follow(xiaoxi);
		Steps.press(add, "添加通讯录好友");
		Activity local = AppDriver.follow(add);
		// The import screen first asks for confirmation in a dialog, and its sure button starts
		// the import.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
		AdapterView<?> users = (AdapterView<?>) local.findViewById(R.id.lv_users);
		AppDriver.waitFor(() -> users.getAdapter().getCount() > 0);
		// Only the first contact is listed, next to B's name and an add-friend button, because
		// only its number belongs to a registered account.
		assertEquals("老王 " + B_NAME + " 加好友 \n", Steps.rows(users));
	}

	/** Friend requests: not to oneself, one at a time, answered once and only by their receiver. */
	@Test
	public void friendRequestRules() throws Exception {
		String a = String.valueOf(Steps.id(A));
		String b = String.valueOf(Steps.id(B));
		// Steps.call posts its arguments as form field pairs to app.php, puts op and act in the
		// query string, and returns the parsed JSON reply.
		assertEquals("不能添加自己为好友", Steps.call("user", "add_friend", "userid", a, "fid", a).getString("msg"));
		Steps.call("user", "add_friend", "userid", a, "fid", b, "message", "你好");
		// The same request is sent twice, and B still has only one pending request.
		Steps.call("user", "add_friend", "userid", a, "fid", b, "message", "你好");
		assertEquals(1, Social.appliesTo(Steps.id(B)).size());
		String id = String.valueOf(Social.appliesTo(Steps.id(B)).get(0).id);
		// A, the sender, cannot answer its own request; the server replies as if the request did
		// not exist.
		JSONObject byOther = Steps.call("user", "agree_friend", "userid", a, "id", id);
		assertEquals("好友申请不存在", byOther.getString("msg"));
		// B's agree succeeds with code 1, and a refusal after it is rejected because the request
		// is already handled.
		assertEquals("1", Steps.call("user", "agree_friend", "userid", b, "id", id).getString("code"));
		assertEquals("该申请已处理", Steps.call("user", "refuse_friend", "userid", b, "id", id).getString("msg"));
		assertTrue(Social.isFriend(Steps.id(A), Steps.id(B)));
		// Once A and B are friends, a new request is refused, even in the direction opposite to
		// the first one.
		assertEquals("你们已经是好友了", Steps.call("user", "add_friend", "userid", b, "fid", a).getString("msg"));
	}
}
