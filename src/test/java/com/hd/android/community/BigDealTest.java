/*
 * Drives the big-deal board end to end against the stub server. One deal of SG's is first seeded
 * through the API. HQ then logs in, opens the board and publishes a deal through
 * PushBigDealActivity, and checks that the sell, buy and all menu entries show and hide the right
 * deals. It then searches the deals and deletes its own deal from the list. Every step goes
 * through the Shequ helpers, which space taps out and wait for rows, and the order matters: the
 * filters, the search and the delete all rely on MINE having been published first.
 */
package com.hd.android.community;

import static com.hd.android.community.Shequ.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.ActivitySearchBigCount;
import com.hd.android.ui.activity.BuyAndSellPageActivity;
import com.hd.android.ui.activity.PushBigDealActivity;
import com.hd.android.ui.view.HDNetPullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Big deals — the list and its sell/buy filter, publishing, searching, deleting one's own. */
@RunWith(RobolectricTestRunner.class)
public class BigDealTest {

	/**
	 * Titles as the list rows show them; THEIRS is the seeded product, model and color_mem joined
	 * by spaces, and MINE holds the typed model and colour.
	 */
	private static final String MINE = "苹果 iPhone 15 黑色", THEIRS = "华为 Mate 60 白色 256G";

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	/** Opens a wheel by its row and takes the option shown first. */
	private static void choose(PushBigDealActivity push, int row) {
		// Each tap waits for idle, so the wheel dialog that the row opens exists before the latest
		// dialog's sure button is looked up.
		tap(() -> AppDriver.click(push, row));
		tap(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick());
	}

	@Test
	public void filterPublishSearchAndDeleteOwn() {
		call("add_largebill", "userid", userid(SG), "product", "华为", "has_lock", " ", "model", "Mate 60", "edition", "国行",
				"color_mem", "白色 256G", "quality", "全新", "price", "4300", "num", "50", "fenlei", "12");
		BuyAndSellPageActivity page = (BuyAndSellPageActivity) board(home(HQ_TEL), R.id.rl_dadan);
		layout(page);
		ListView lv = ((HDNetPullToRefreshListView) page.findViewById(R.id.lv_buyandsell)).getRefreshableView();
		waitRow(lv, THEIRS);

		tap(() -> page.push(null));
		PushBigDealActivity push = (PushBigDealActivity) open(page);
		// Each row opens a wheel and takes its first option; the text fields are typed only after
		// every wheel is set.
		for (int row : new int[] { R.id.rel_0, R.id.rel_1, R.id.rel_4, R.id.rel_3, R.id.rel_9, R.id.rel_6 }) {
			choose(push, row);
		}
		AppDriver.type(push, R.id.model, "iPhone 15");
		AppDriver.type(push, R.id.color, "黑色");
		AppDriver.type(push, R.id.price, "5200");
		AppDriver.type(push, R.id.num, "9");
		tap(() -> push.push(null));
		// A quantity of 9 is refused with a toast saying fewer than 10 units is not allowed; 20
		// then passes.
		assertEquals("数量不能小于10台", toast());
		AppDriver.type(push, R.id.num, "20");
		tap(() -> push.push(null));
		assertTrue(AppDriver.waitFor(push::isFinishing));
		// Robolectric does not hand a finished activity's result to its caller by itself, so the
		// page gets it here, as it would on a device, before MINE is awaited.
		shadowOf(page).receiveResult(push.getIntent(), shadowOf(push).getResultCode(), shadowOf(push).getResultIntent());
		waitRow(lv, MINE);

		// Sell shows MINE and hides THEIRS, and buy does the reverse; all hides nothing, so THEIRS
		// is awaited on its own.
		filter(page, R.id.chushou, lv, MINE, THEIRS);
		filter(page, R.id.qiugou, lv, THEIRS, MINE);
		filter(page, R.id.quanbu, lv, MINE, null);
		waitRow(lv, THEIRS);

		tap(() -> page.findViewById(R.id.search).performClick());
		ActivitySearchBigCount search = (ActivitySearchBigCount) open(page);
		AppDriver.type(search, R.id.et_search, "mate");
		tap(() -> search.search(null));
		ListView found = ((HDNetPullToRefreshListView) search.findViewById(R.id.lv_tiezi)).getRefreshableView();
		waitRow(found, THEIRS);
		// The keyword is lower case while the title has Mate, and MINE has no such word, so only
		// THEIRS is found.
		assertEquals(-1, row(found, MINE));

		// The delete icon shows on HQ's own row only.
		assertNotEquals(View.VISIBLE, inRow(lv, THEIRS, R.id.iv_delete).getVisibility());
		View delete = inRow(lv, MINE, R.id.iv_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		tap(delete::performClick);
		dialogButton("确定");
		assertTrue(AppDriver.waitFor(() -> row(lv, MINE) < 0));
		// After the row is gone, the server's list must hold one deal.
		assertEquals(1, call("list_largebill", "userid", userid(HQ)).optJSONArray("data").length());
	}
}
