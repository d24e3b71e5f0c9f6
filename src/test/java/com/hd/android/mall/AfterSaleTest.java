/*
 * Covers both after-sale paths. In the first test, an order is created unpaid and marked paid on
 * the server side, and a refund is requested from the order list. The test checks the
 * missing-reason toast, the row's new status and the progress screen, then settles the request
 * through Mall and relaunches the progress screen to see the outcome. In the second test, the
 * seeded received order is opened from its detail page, a service request is filed, and the
 * progress screen is checked while pending and after a refusal. Screens are relaunched with their
 * old intents so they reload the changed server state.
 */
package com.hd.android.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.AfterSale2Activity;
import com.hd.android.ui.activity.AfterSaleActivity;
import com.hd.android.ui.activity.MyAllOrderActivity;
import com.hd.android.ui.activity.MyOrderDeatilActivity;
import com.hd.android.ui.activity.SaleProgressActivity;
import com.hd.android.ui.view.HDNetPullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.Mall;
import stubserver.StubServer;

/** After-sale — a refund of a paid order with a reason, after-sale service for a received order, and their progress. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AfterSaleTest {

	/**
	 * The seeded received order, reached as the list's third row in the second test.
	 */
	private static final String RECEIVED = "2016050816300002";

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	@Test
	public void refundAPaidOrderWithAReasonAndFollowItsProgress() {
		Activity me = Shop.tab(R.id.rb_wo);
		String no = Shop.unpaidOrder("5011", 1);
		assertTrue(Mall.markPaid(no));
		Shop.tap(me, "全部订单");
		MyAllOrderActivity all = (MyAllOrderActivity) Shop.next(me, MyAllOrderActivity.class);
		ListView rows = ((HDNetPullToRefreshListView) all.findViewById(R.id.shop_list)).getRefreshableView();
		// Four rows: the new order plus the three seeded ones that the second test sees.
		Shop.rows(rows, 4);
		assertEquals("已付款", ((TextView) Shop.orderRow(rows, no).findViewById(R.id.order_status)).getText().toString());
		// On a paid order this button opens the refund screen; after the request it reads "查看进度"
		// and opens the progress screen.
		Shop.orderRow(rows, no).findViewById(R.id.tv_cancal).performClick();

		AfterSaleActivity refund = (AfterSaleActivity) Shop.next(all, AfterSaleActivity.class);
		Shop.tap(refund, "提交");
		Shop.toast("请说明退单原因");
		AppDriver.type(refund, R.id.et_content, "拍错了颜色");
		Shop.tap(refund, "提交");
		Shop.toast("已提交申请，请留意申请进度");

		Shop.back(all);
		// Waits for the reloaded list to hold all four rows and for the status to change, since
		// the back navigation triggers a fresh load.
		AppDriver.waitFor(() -> Shop.count(rows) == 4
				&& "已申请退款".equals(((TextView) Shop.orderRow(rows, no).findViewById(R.id.order_status)).getText().toString()));
		assertEquals("查看进度", ((TextView) Shop.orderRow(rows, no).findViewById(R.id.tv_cancal)).getText().toString());
		Shop.orderRow(rows, no).findViewById(R.id.tv_cancal).performClick();
		SaleProgressActivity progress = (SaleProgressActivity) Shop.next(all, SaleProgressActivity.class);
		Shop.shows(progress, "等待处理");
		Shop.shows(progress, "退款金额：2699.00元");
		Shop.shows(progress, "售后说明：拍错了颜色");
		// While the refund is pending, markShipped refuses the order.
		assertEquals("shipping waits for the refund decision", false, Mall.markShipped(no));

		// Approving the refund cancels the order (status "3") and returns the unit to stock.
		assertTrue(Mall.settleAfterSale(no, true));
		assertEquals("cancelled", "3", Mall.orderStatus(no));
		assertEquals("back in stock", 9, Mall.stock("5011"));
		// A fresh launch with the same intent reloads the progress from the server.
		SaleProgressActivity again = AppDriver.launch(SaleProgressActivity.class, progress.getIntent());
		Shop.shows(again, "申请已通过");
	}

	@Test
	public void afterSaleForAReceivedOrderAndItsProgress() {
		Activity me = Shop.tab(R.id.rb_wo);
		Shop.tap(me, "全部订单");
		MyAllOrderActivity all = (MyAllOrderActivity) Shop.next(me, MyAllOrderActivity.class);
		ListView rows = ((HDNetPullToRefreshListView) all.findViewById(R.id.shop_list)).getRefreshableView();
		Shop.rows(rows, 3);
		Shop.tapRow(rows, 2);
		MyOrderDeatilActivity detail = (MyOrderDeatilActivity) Shop.next(all, MyOrderDeatilActivity.class);
		Shop.shows(detail, "订单编号:" + RECEIVED);
		Shop.tap(detail, "申请售后");
		AfterSale2Activity service = (AfterSale2Activity) Shop.next(detail, AfterSale2Activity.class);
		Shop.tap(service, "提交");
		Shop.toast("请填写售后说明");
		AppDriver.type(service, R.id.et_content, "充电宝无法充电");
		Shop.tap(service, "提交");
		Shop.toast("已提交申请，请留意申请进度");

		// Relaunching the detail page picks up the new after-sale state and its "查看进度" button.
		MyOrderDeatilActivity again = AppDriver.launch(MyOrderDeatilActivity.class, detail.getIntent());
		Shop.shows(again, "已申请售后");
		Shop.tap(again, "查看进度");
		SaleProgressActivity progress = (SaleProgressActivity) Shop.next(again, SaleProgressActivity.class);
		Shop.shows(progress, "你申请售后服务");
		Shop.shows(progress, "售后说明：充电宝无法充电");
		Shop.shows(progress, "等待处理");
		AppDriver.show(progress, "mall-aftersale-progress");

		// false refuses the request, which the reloaded progress screen shows as 申请未通过.
		assertTrue(Mall.settleAfterSale(RECEIVED, false));
		SaleProgressActivity refused = AppDriver.launch(SaleProgressActivity.class, progress.getIntent());
		Shop.shows(refused, "申请未通过");
	}
}
