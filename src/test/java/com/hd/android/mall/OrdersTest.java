/*
 * Exercises the order lists reached from the Me tab: the counters on that tab, detail, payment,
 * cancelling, confirming receipt and reviewing items. The orders are seeded on the server, SHIPPED
 * and RECEIVED name two of them, and the first test adds one unpaid order with Shop.unpaidOrder.
 * Every status change made on a screen is checked on the server with Mall.orderStatus, whose codes
 * here are "0" unpaid, "3" cancelled, "4" received but not reviewed and "5" reviewed. The review
 * test ends in pickPhoto, which answers the album screen's request itself by handing a result back
 * to the review screen.
 */
package com.hd.android.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.MyAllOrderActivity;
import com.hd.android.ui.activity.MyCommentActivity;
import com.hd.android.ui.activity.MyOrderDeatilActivity;
import com.hd.android.ui.activity.MyPaymentActivity;
import com.hd.android.ui.activity.MyReceiptActivity;
import com.hd.android.ui.activity.OrderPayTActivity;
import com.hd.android.ui.activity.OrderShopActivity;
import com.hd.android.ui.activity.PushCommentActivity;
import com.hd.android.ui.view.HDNetPullToRefreshListView;
import com.hd.android.util.photosel.ImgFileListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.Mall;
import stubserver.StubServer;

/** The order lists with the counts on the Me tab, detail, items, paying, cancelling, receipt and reviews. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrdersTest {

	/**
	 * Seeded order numbers: SHIPPED appears in the to-receive list, and RECEIVED appears in the
	 * to-review list and holds two items.
	 */
	private static final String SHIPPED = "2016051010200001", RECEIVED = "2016050816300002";

	/**
	 * Each test starts from the seeded orders and stock, which the row counts and stock numbers
	 * below depend on.
	 */
	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	@Test
	public void countsListsPayCancelAndConfirmReceipt() {
		Activity me = Shop.tab(R.id.rb_wo);
		// Two units of SKU 4011 go into a new unpaid order, and stock already reads 13, so
		// cancelling it later brings stock back to 13 + 2 = 15.
		String unpaid = Shop.unpaidOrder("4011", 2);
		assertEquals(13, Mall.stock("4011"));
		// Resuming the Me tab lets its counters refresh, and the wait ends once the pending count
		// reads 1.
		Shop.back(me);
		AppDriver.waitFor(() -> "1".equals(((TextView) me.findViewById(R.id.tv_count)).getText().toString()));
		// Each counter reads 1: the new unpaid order, the seeded SHIPPED order to receive, and the
		// seeded RECEIVED order to review.
		for (int id : new int[] { R.id.tv_count, R.id.tv_count1, R.id.tv_count2 }) {
			assertEquals("pending, to receive, to review", "1", ((TextView) me.findViewById(id)).getText().toString());
		}

		Shop.tap(me, "全部订单");
		MyAllOrderActivity all = (MyAllOrderActivity) Shop.next(me, MyAllOrderActivity.class);
		ListView rows = ((HDNetPullToRefreshListView) all.findViewById(R.id.shop_list)).getRefreshableView();
		// At least four rows: the three seeded orders plus the unpaid one created above.
		Shop.rows(rows, 4);
		assertEquals("订单已完成", ((TextView) Shop.orderRow(rows, "2016042009150003").findViewById(R.id.order_status)).getText().toString());
		AppDriver.show(all, "mall-orders");
		// Position 1 opens the unpaid order, whose detail must show waiting for payment and
		// 3598.00 for its two units.
		Shop.tapRow(rows, 1);
		MyOrderDeatilActivity detail = (MyOrderDeatilActivity) Shop.next(all, MyOrderDeatilActivity.class);
		Shop.shows(detail, "等待付款");
		Shop.shows(detail, "￥3598.00");
		Shop.tap(detail, "去支付");
		OrderPayTActivity pay = (OrderPayTActivity) Shop.next(detail, OrderPayTActivity.class);
		// Unlike OrderPayActivity, this pay screen loads its page into the WebView itself, so the
		// last loaded URL is fetched with GET, and the page must name the order and report payment
		// unfinished.
		String page = Shop.fetch(shadowOf((WebView) pay.findViewById(R.id.webshow)).getLastLoadedUrl(), false);
		assertTrue(page, page.contains("支付未完成") && page.contains(unpaid));
		assertEquals("the stand-in payment leaves it unpaid", "0", Mall.orderStatus(unpaid));

		AppDriver.spaceOutTaps();
		Shop.tap(me, "待付款");
		MyPaymentActivity pending = (MyPaymentActivity) Shop.next(me, MyPaymentActivity.class);
		ListView pendingRows = ((HDNetPullToRefreshListView) pending.findViewById(R.id.shop_list)).getRefreshableView();
		Shop.rows(pendingRows, 1);
		// The row's cancel view makes the server call; the wait ends at status "3", and the two
		// units are returned to stock.
		Shop.orderRow(pendingRows, unpaid).findViewById(R.id.tv_cancal).performClick();
		assertTrue(AppDriver.waitFor(() -> "3".equals(Mall.orderStatus(unpaid))));
		Shop.shows(pending, "订单已取消");
		assertEquals("the goods are back in stock", 15, Mall.stock("4011"));

		AppDriver.spaceOutTaps();
		Shop.tap(me, "待收货");
		MyReceiptActivity toReceive = (MyReceiptActivity) Shop.next(me, MyReceiptActivity.class);
		ListView receiveRows = ((HDNetPullToRefreshListView) toReceive.findViewById(R.id.shop_list)).getRefreshableView();
		Shop.rows(receiveRows, 1);
		// The to-receive list holds SHIPPED, and its tv_pay view confirms receipt, moving it to
		// status "4" and marking the row as not reviewed.
		Shop.orderRow(receiveRows, SHIPPED).findViewById(R.id.tv_pay).performClick();
		assertTrue(AppDriver.waitFor(() -> "4".equals(Mall.orderStatus(SHIPPED))));
		Shop.shows(toReceive, "订单未评价");

		Shop.back(me);
		// The to-review counter goes from 1 to 2: RECEIVED plus the order just received.
		AppDriver.waitFor(() -> "2".equals(((TextView) me.findViewById(R.id.tv_count2)).getText().toString()));
		assertEquals("two to review", "2", ((TextView) me.findViewById(R.id.tv_count2)).getText().toString());
	}

	@Test
	public void reviewEachItemWithStarsTextAndPhotosThenTheOrderShowsReviewed() throws Exception {
		Activity me = Shop.tab(R.id.rb_wo);
		Shop.tap(me, "待评价");
		MyCommentActivity toReview = (MyCommentActivity) Shop.next(me, MyCommentActivity.class);
		ListView rows = ((HDNetPullToRefreshListView) toReview.findViewById(R.id.shop_list)).getRefreshableView();
		Shop.rows(rows, 1);
		// On a to-review row, tv_pay opens the list of the order's items: two of them, the first
		// showing its colour and capacity.
		Shop.orderRow(rows, RECEIVED).findViewById(R.id.tv_pay).performClick();
		OrderShopActivity items = (OrderShopActivity) Shop.next(toReview, OrderShopActivity.class);
		ListView goods = (ListView) items.findViewById(R.id.lv_shop);
		Shop.rows(goods, 2);
		Shop.shows(items, "颜色:香槟金  容量:32GB");

		Shop.row(goods, 0).findViewById(R.id.comment).performClick();
		PushCommentActivity push = (PushCommentActivity) Shop.next(items, PushCommentActivity.class);
		Shop.shows(push, "华为 Mate 8");
		AppDriver.type(push, R.id.et_content, "续航很强，屏幕大，物流快。");
		((RatingBar) push.findViewById(R.id.ratingbar)).setRating(0);
		Shop.tap(push, "提交");
		Shop.toast("请为商品评分");
		((RatingBar) push.findViewById(R.id.ratingbar)).setRating(4);
		Shop.tap(push, "添加图片");
		// The add-picture dialog is searched through its own window, and its album option starts
		// the screen whose result pickPhoto supplies.
		Shop.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择");
		pickPhoto(push);
		AppDriver.show(push, "mall-review");
		Shop.tap(push, "提交");
		Shop.toast("发布成功");
		// A successful review closes the review screen.
		assertTrue(push.isFinishing());

		Shop.back(items);
		// Resuming the item list shows the first item reviewed, a second tap only toasts that it
		// was already reviewed, and the order stays "4" while one of its two items is unreviewed.
		Shop.shows(items, "已评价");
		AppDriver.spaceOutTaps();
		Shop.row(goods, 0).findViewById(R.id.comment).performClick();
		Shop.toast("商品已评价");
		assertEquals("one item of two reviewed", "4", Mall.orderStatus(RECEIVED));

		Shop.row(goods, 1).findViewById(R.id.comment).performClick();
		PushCommentActivity push2 = (PushCommentActivity) Shop.next(items, PushCommentActivity.class);
		// The second review sets no rating and adds no photo yet is accepted; with both items
		// reviewed the order moves to "5".
		AppDriver.type(push2, R.id.et_content, "小巧好用。");
		Shop.tap(push2, "提交");
		Shop.toast("发布成功");
		assertEquals("reviewed", "5", Mall.orderStatus(RECEIVED));

		// The reviews of product 301 come back from the API, and the first holds the typed text,
		// rating "4" and the one image from pickPhoto.
		JSONArray reviews = Shop.api("/api/account/order/get_rev", "product_id", "301", "page", "1").getJSONArray("data");
		assertEquals("续航很强，屏幕大，物流快。", reviews.getJSONObject(0).getString("content"));
		assertEquals("4", reviews.getJSONObject(0).getString("rating"));
		assertEquals(1, reviews.getJSONObject(0).getJSONArray("imgs").length());

		AppDriver.spaceOutTaps();
		Shop.tap(me, "全部订单");
		MyAllOrderActivity all = (MyAllOrderActivity) Shop.next(me, MyAllOrderActivity.class);
		ListView allRows = ((HDNetPullToRefreshListView) all.findViewById(R.id.shop_list)).getRefreshableView();
		// No unpaid order is added in this test, so the list has three rows, and RECEIVED now
		// shows as completed.
		Shop.rows(allRows, 3);
		assertEquals("订单已完成", ((TextView) Shop.orderRow(allRows, RECEIVED).findViewById(R.id.order_status)).getText().toString());
	}

	/** The album screen the review asked for hands back one picture, as ImgFileListActivity does. */
	private static void pickPhoto(PushCommentActivity push) throws Exception {
		// Takes the intent the review screen started for a result and checks that it targets the
		// album screen, so the result below answers that very request.
		Intent asked = shadowOf(push).getNextStartedActivityForResult().intent;
		assertEquals(ImgFileListActivity.class.getName(), asked.getComponent().getClassName());
		// Writes a real 40 by 40 PNG into the cache directory, so the path handed back names a
		// readable file; PNG ignores the quality argument.
		File f = new File(push.getCacheDir(), "review.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ArrayList<String> picked = new ArrayList<String>();
		picked.add(f.getPath());
		Bundle b = new Bundle();
		// The paths go back as a serializable ArrayList under dataList with RESULT_OK, and idle
		// lets the review screen handle them.
		b.putSerializable("dataList", picked);
		shadowOf(push).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtras(b));
		AppDriver.idle();
	}
}
