/*
 * Drives the fans and follows screens of the 我 tab end to end. A follow is posted as if from the
 * other account's device. The logged-in account then follows back from its fans list, checks the
 * counts on the other profile and unfollows from its follows list. Each step is checked both on
 * screen and in the server's follow table through Social.follows.
 */
package com.hd.android.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.GZWDActivity;
import com.hd.android.ui.activity.UserInfoActivity;
import com.hd.android.ui.activity.WDGZActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.Social;
import stubserver.StubServer;

/** Who follows me, following back from that list, whom I follow, unfollowing there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FollowsTest {

	/**
	 * Runs before the test so that it starts from the state StubServer.reset leaves, not from
	 * whatever an earlier test posted.
	 */
	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	/**
	 * Row lookups need the inner ListView, because the adapter holding the user rows sits on the
	 * PullToRefreshListView's refreshable view.
	 */
	private static ListView users(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.lv_users)).getRefreshableView();
	}

	@Test
	public void followBackFromMyFansThenUnfollowFromMyFollows() throws Exception {
		// 深港通讯 follows 华强数码 from its own phone
		Steps.post("http://www.app-server.example/app.php?op=user&act=guanzhu", "userid", "10002", "fid", "10001");

		Activity me = Steps.tab("13800000001");
		Activity fans = Steps.open(me, "关注我的");
		assertTrue(fans instanceof GZWDActivity);
		Steps.awaitText(fans, "我的粉丝(1)");
		Steps.awaitText(fans, "深港通讯");
		Steps.tap(fans, "加好友");
		// The button reads 加好友 before the follow-back and 取消 after it, so the test waits on the
		// server first and on the label second.
		Steps.await(fans, "followed back", () -> Social.follows(10001, 10002));
		Steps.awaitText(fans, "取消");
		AppDriver.show(fans, "me-fans");

		Steps.pick(users(fans), "深港通讯");
		Activity user = AppDriver.follow(fans);
		assertTrue(user instanceof UserInfoActivity);
		ListView info = (ListView) user.findViewById(R.id.list_userinfo);
		// Both counts are 1: one fan from the follow-back and one follow from the post at the
		// start.
		Steps.await(user, "counts", () -> Steps.rows(info).contains("深港通讯\n广东 · 广州\n1\n粉丝\n1\n关注"));

		Activity follows = Steps.open(me, "我的关注");
		assertTrue(follows instanceof WDGZActivity);
		Steps.awaitText(follows, "我的关注(1)");
		Steps.awaitText(follows, "深港通讯");
		Steps.pick(users(follows), "深港通讯");
		assertEquals("10002", AppDriver.follow(follows).getIntent().getStringExtra("userid"));
		// In the follows list the same 加好友 label undoes the follow, and the row is then dropped
		// from the list.
		Steps.tap(follows, "加好友");
		Steps.await(follows, "unfollowed", () -> !Social.follows(10001, 10002));
		Steps.await(follows, "row gone", () -> Steps.row(users(follows), "深港通讯") < 0);
		assertFalse(Social.follows(10001, 10002));
	}
}
