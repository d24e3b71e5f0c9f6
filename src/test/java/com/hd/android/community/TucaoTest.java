/*
 * Drives the complaint board end to end. A complaint is seeded through a direct server call. The
 * board is then opened from the home screen and its rows are checked. A new complaint is published
 * through the publish screen and then deleted again, with the server confirming the deletion. The
 * server is started and reset before each test, so seeded and published rows never carry over from
 * one test to the next.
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
import com.hd.android.ui.activity.BuyAndSellPageActivity;
import com.hd.android.ui.activity.PushMMActivity;
import com.hd.android.ui.view.HDNetPullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Complaints (吐槽) — the list, publishing, deleting one's own. */
@RunWith(RobolectricTestRunner.class)
public class TucaoTest {

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	@Test
	public void listPublishAndDeleteOwn() {
		// Seeding happens before the board opens, so the list's first load already holds this row.
		call("y_formadd", "uid", userid(SG), "typeid", "5", "title", "压货太难了", "content", "周转不开");
		BuyAndSellPageActivity page = (BuyAndSellPageActivity) board(home(HQ_TEL), R.id.rl_tucao);
		layout(page);
		ListView lv = ((HDNetPullToRefreshListView) page.findViewById(R.id.lv_buyandsell)).getRefreshableView();
		waitRow(lv, "压货太难了");
		waitRow(lv, "最近行情不好做");
		// The board lists only complaints, so a sale posting's title must be absent; row returns a
		// negative index for a missing title.
		assertEquals(-1, row(lv, "国行全新现货出售"));
		// The seeded row offers no delete control, unlike the row published below from this
		// screen.
		assertNotEquals(View.VISIBLE, inRow(lv, "压货太难了", R.id.tv_delete).getVisibility());

		tap(() -> page.push(null));
		PushMMActivity push = (PushMMActivity) open(page);
		assertNotEquals(View.VISIBLE, push.findViewById(R.id.radio).getVisibility());
		AppDriver.type(push, R.id.et_title, "物流又涨价");
		AppDriver.type(push, R.id.et_content, "发货成本越来越高");
		tap(() -> push.push(null));
		assertTrue(AppDriver.waitFor(push::isFinishing));
		// Robolectric does not hand a finished activity's result back on its own, so the test
		// delivers the publish screen's result to the board before waiting for the new row.
		shadowOf(page).receiveResult(push.getIntent(), shadowOf(push).getResultCode(), shadowOf(push).getResultIntent());
		waitRow(lv, "物流又涨价");

		View delete = inRow(lv, "物流又涨价", R.id.tv_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		tap(delete::performClick);
		dialogButton("确定");
		assertTrue(AppDriver.waitFor(() -> row(lv, "物流又涨价") < 0));
		// The server-side search must count zero topics with this title, so the delete reached the
		// server and did not only drop the list row.
		assertEquals("0", call("y_zhuti_search", "title", "物流又涨价").optJSONObject("data").optString("sums"));
	}
}
