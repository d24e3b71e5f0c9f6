/*
 * Checks the yellow page of other users, with its paging and four filters, plus the user search
 * and another user's profile screen, all against the local server. Extra accounts are added
 * through Store before login, so the page has more than one page of rows and a known subset for
 * each filter. Filters are applied through the dialogs their buttons open, and each result is
 * checked by counting adapter rows.
 */
package com.hd.android.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.ActivityAddfriendVerify;
import com.hd.android.ui.activity.ActivitySearchUser;
import com.hd.android.ui.activity.BrandVersionActivity;
import com.hd.android.ui.activity.EMChatActivity;
import com.hd.android.ui.activity.UserInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;
import stubserver.StubServer;

/** Other users: the yellow page with its filters, the user search, another user's profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsersTest {

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	/** Twelve more shops: 商户1..12, every third in 杭州 selling 小米 港版 as a 服务商. */
	private static void moreShops() {
		for (int i = 1; i <= 12; i++) {
			// Mobiles are "1390000" plus a four-digit index, so i = 7 gives 13900000007 and all
			// twelve differ.
			Store.Account a = Store.addAccount("商户" + i, "123456", "1390000" + String.format("%04d", i));
			// Shops 3, 6, 9 and 12 get one set of field values and the other eight get another, so
			// a filter matching only the first set yields four rows.
			boolean third = i % 3 == 0;
			a.diqu = third ? "201" : "328";
			a.product = third ? "4" : "1";
			a.banben = third ? "2" : "1";
			a.sx = third ? "3" : "1";
		}
	}

	/**
	 * The adapter count includes two rows that are not users, so 12 adapter rows mean 10 users
	 * shown.
	 */
	private static int rows(Activity a, int listId) {
		return ((PullToRefreshListView) a.findViewById(listId)).getRefreshableView().getAdapter().getCount() - 2;
	}

	private static ListView list(Activity a, int listId) {
		return ((PullToRefreshListView) a.findViewById(listId)).getRefreshableView();
	}

	/**
	 * Clicks the filter button and takes the last showing dialog that has a two-level (lv_parnet)
	 * or single (lv_single_item) list. It then picks each choice in turn, the first in the top
	 * list and later ones in lv_child, waiting for each list to load.
	 */
	private static void filter(Activity page, int button, String... choices) {
		AppDriver.click(page, button);
		Dialog d = null;
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown.isShowing()
					&& (shown.findViewById(R.id.lv_parnet) != null || shown.findViewById(R.id.lv_single_item) != null)) {
				d = shown;
			}
		}
		for (int i = 0; i < choices.length; i++) {
			int first = d.findViewById(R.id.lv_parnet) != null ? R.id.lv_parnet : R.id.lv_single_item;
			ListView lv = (ListView) d.findViewById(i == 0 ? first : R.id.lv_child);
			String choice = choices[i];
			Steps.await(page, "choice " + choice, () -> Steps.row(lv, choice) >= 0);
			Steps.pick(lv, choice);
		}
	}

	@Test
	public void yellowPageGoesPageByPageAndFilters() {
		moreShops();
		Activity me = Steps.tab("13800000001");
		Activity page = Steps.open(me, "黄页");
		// Fourteen users in all: 10 on the first page and 4 more after the pull-up asks for the
		// next page.
		Steps.await(page, "first page", () -> rows(page, R.id.lv_news) == 10);
		Steps.pullUp((PullToRefreshListView) page.findViewById(R.id.lv_news));
		Steps.await(page, "second page", () -> rows(page, R.id.lv_news) == 14);

		filter(page, R.id.btn_area, "浙江", "杭州");
		Steps.await(page, "shops in 杭州", () -> rows(page, R.id.lv_news) == 4);
		// Choosing 全国 or 全部品牌 lifts that filter and brings back a first page of 10.
		filter(page, R.id.btn_area, "全国");
		Steps.await(page, "shops everywhere", () -> rows(page, R.id.lv_news) == 10);
		filter(page, R.id.btn_model, "华为");
		Steps.await(page, "华为 sellers", () -> rows(page, R.id.lv_news) == 1);
		Steps.awaitText(page, "深港通讯");
		filter(page, R.id.btn_model, "全部品牌");
		Steps.await(page, "every brand", () -> rows(page, R.id.lv_news) == 10);
		filter(page, R.id.btn_version, "港版");
		// 港版 matches five users; adding 服务商 on top narrows them to four, the number of third shops
		// moreShops adds.
		Steps.await(page, "港版 sellers", () -> rows(page, R.id.lv_news) == 5);
		filter(page, R.id.btn_pifashang, "服务商");
		Steps.await(page, "港版 services", () -> rows(page, R.id.lv_news) == 4);
		AppDriver.show(page, "me-yellow-page");

		Activity search = Steps.open(page, "搜索");
		assertTrue(search instanceof ActivitySearchUser);
		AppDriver.type(search, R.id.et_search, "深港");
		Steps.tap(search, "搜索");
		Steps.awaitText(search, "深港通讯");
		assertEquals(1, rows(search, R.id.lv_users));
		// Position 1 is the first result, because position 0 of the adapter is a header row.
		Steps.item(list(search, R.id.lv_users), 1);
		assertTrue(AppDriver.follow(search) instanceof UserInfoActivity);
	}

	@Test
	public void anotherUsersProfileShowsTheirDataAndOpensTheirScreens() {
		Activity me = Steps.tab("13800000001");
		Activity page = Steps.open(me, "黄页");
		Steps.awaitText(page, "深港通讯");
		Steps.pick(list(page, R.id.lv_news), "深港通讯");
		Activity user = AppDriver.follow(page);
		assertTrue(user instanceof UserInfoActivity);
		ListView info = (ListView) user.findViewById(R.id.list_userinfo);
		// The profile counts as loaded once the phone number appears among the rows, so the other
		// fields are read only after that.
		Steps.await(user, "profile loaded", () -> Steps.rows(info).contains("13800000002"));
		String texts = Steps.rows(info);
		assertTrue(texts, texts.contains("广东 · 广州") && texts.contains("手机零售与回收") && texts.contains("零售商")
				&& texts.contains("华为"));
		AppDriver.show(user, "me-user-info");

		Steps.tap(user, "查看");
		Activity bv = AppDriver.follow(user);
		assertTrue(bv instanceof BrandVersionActivity);
		// Both grids must fill, brands in gv_model and versions in gv_banben.
		Steps.await(bv, "brands and versions", () -> Steps.row((GridView) bv.findViewById(R.id.gv_model), "小米") >= 0
				&& Steps.row((GridView) bv.findViewById(R.id.gv_banben), "国行") >= 0);

		Steps.tap(user, "加为好友");
		Activity add = AppDriver.follow(user);
		assertTrue(add instanceof ActivityAddfriendVerify);
		// The add-friend screen must receive the viewed user's id, 10002, as fid.
		assertEquals("10002", add.getIntent().getStringExtra("fid"));

		Steps.tap(user, "举报");
		// 举报 is expected to show a dialog; it is dismissed so later taps reach the profile screen.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		Steps.tap(user, "发消息");
		Activity chat = AppDriver.follow(user);
		assertTrue(chat instanceof EMChatActivity);
		// The chat screen is keyed by the other user's phone number, not by the user id.
		assertEquals("13800000002", chat.getIntent().getStringExtra("phone"));
	}
}
