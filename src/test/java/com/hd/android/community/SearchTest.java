/*
 * From a board's search bar, HQ searches posts. An empty keyword is refused with a toast, while
 * 充电器 finds 原装充电器批发 but not the sale post. That result is favourited and checked through the
 * mycollection API. It is then opened and commented on, and SG receives the comment as a chat
 * command.
 */
package com.hd.android.community;

import static com.hd.android.community.Shequ.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.ActivitySearchTiezi;
import com.hd.android.ui.activity.BuyAndSellPageActivity;
import com.hd.android.ui.activity.TieziDetailActivity;
import com.hd.android.ui.view.HDNetPullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Search posts from a board's search bar, favourite a result, open it and comment. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	@Test
	public void searchFavouriteAndOpenAResult() {
		BuyAndSellPageActivity page = (BuyAndSellPageActivity) board(home(HQ_TEL), R.id.rl_quanxin);
		layout(page);
		tap(() -> page.findViewById(R.id.search).performClick());
		ActivitySearchTiezi search = (ActivitySearchTiezi) open(page);
		tap(() -> search.search(null));
		assertEquals("请输入关键字", toast());
		AppDriver.type(search, R.id.et_search, "充电器");
		tap(() -> search.search(null));
		ListView found = ((HDNetPullToRefreshListView) search.findViewById(R.id.lv_tiezi)).getRefreshableView();
		waitRow(found, "原装充电器批发");
		assertEquals(-1, row(found, "国行全新现货出售"));

		// Favouriting from the result row must put the post first in HQ's mycollection list on the
		// server.
		tap(() -> inRow(found, "原装充电器批发", R.id.iv_collect).performClick());
		assertTrue(AppDriver.waitFor(() -> "添加收藏成功".equals(toast())));
		assertEquals("原装充电器批发", call("mycollection", "userid", userid(HQ)).optJSONObject("data")
				.optJSONArray("list").optJSONObject(0).optString("title"));

		clickRow(found, "原装充电器批发");
		TieziDetailActivity post = (TieziDetailActivity) open(search);
		assertTrue(AppDriver.texts(post).contains("原装充电器、数据线批发"));
		comment(post, "怎么批发");
		assertTrue(told(SG_TEL, "怎么批发"));
	}
}
