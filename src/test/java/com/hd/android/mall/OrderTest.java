/*
 * Drives three checkout flows through the mall screens under Robolectric and checks both what the
 * screens show and what the server recorded. Each test logs in and opens the mall tab with
 * Shop.tab, reaches the product detail with Shop.product, and moves between screens with
 * Shop.next, which returns only once the expected activity was started. Shop.api and Mall read
 * back order status, stock and cart contents so that they can be compared with the amounts on
 * screen. All of these figures rest on the seeded server data, so every test relies on the reset
 * in fresh.
 */
package com.hd.android.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.MyOrderDeatilActivity;
import com.hd.android.ui.activity.MyShopCarActivity;
import com.hd.android.ui.activity.NoPayOrderActivity;
import com.hd.android.ui.activity.OrderPayActivity;
import com.hd.android.ui.activity.SelAddressActivity;
import com.hd.android.ui.activity.ShopDetailActivity;
import com.hd.android.ui.activity.ShopOrderActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Mall;
import stubserver.StubServer;

/** An order from the cart (cash on delivery, another address) or by "buy now" (online payment, left unpaid). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderTest {

	/**
	 * Resets the server before every test, because the stock, status and cart assertions below
	 * expect the seeded data and not what an earlier test bought.
	 */
	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	@Test
	public void cashOnDeliveryFromTheCartToAnotherAddress() throws Exception {
		Activity shop = Shop.tab(R.id.rb_syq);
		// Adds a second address through the API before any screen loads, so the address picker
		// later lists two rows and this new one can be chosen; the test expects code "1".
		assertEquals("1", Shop.api("/api/account/address/add_address", "address_name", "王小明", "address_mobile_phone",
				"13912345678", "address_state_id", "1", "address_city_id", "35", "address_county_id", "352",
				"address_street", "中关村大街1号").getString("code"));
		ShopDetailActivity detail = Shop.product(shop);
		// Shop.addToCart waits for the added-to-cart toast, so both units are in the cart before
		// the cart screen opens.
		Shop.addToCart(detail, "玫瑰金", "16GB", 2);
		AppDriver.spaceOutTaps();
		Shop.tap(shop, "购物车");
		MyShopCarActivity cart = (MyShopCarActivity) Shop.next(shop, MyShopCarActivity.class);
		ListView lines = (ListView) cart.findViewById(R.id.lv_shop);
		Shop.rows(lines, 1);
		// Clicks the checkbox of the only cart row before paying, and the order screen then
		// carries that line with quantity 2.
		Shop.row(lines, 0).findViewById(R.id.ck_sel).performClick();
		AppDriver.click(cart, R.id.tv_pay);

		ShopOrderActivity order = (ShopOrderActivity) Shop.next(cart, ShopOrderActivity.class);
		Shop.shows(order, "李华强");
		Shop.shows(order, "x 2");
		// The order screen shows the total as a plain double string, while the finished-order
		// screen formats the same 10576 as a price with two decimals.
		assertEquals("10576.0", ((TextView) order.findViewById(R.id.allmoney)).getText().toString());
		// Tapping the current address opens the picker, and the choice reaches the order screen
		// only after Shop.result passes the picker's result code and intent back.
		Shop.tap(order, "广东深圳福田区华强北路1002号赛格广场2楼");
		SelAddressActivity pick = (SelAddressActivity) Shop.next(order, SelAddressActivity.class);
		ListView book = (ListView) pick.findViewById(R.id.lv_address);
		Shop.rows(book, 2);
		// Picks the address added at the start; tapRow's position counts any list headers.
		Shop.tapRow(book, 1);
		Shop.result(order, pick);
		Shop.shows(order, "北京北京市海淀区中关村大街1号");
		// Selects cash on delivery, which the status "1" check and the payment text on the detail
		// screen expect.
		AppDriver.click(order, R.id.rb_no);
		Shop.tap(order, "提交订单");
		// Submitting raises a confirm dialog, and the finished-order screen starts only after
		// Shop.sure clicks its confirm button.
		Shop.sure();

		NoPayOrderActivity done = (NoPayOrderActivity) Shop.next(order, NoPayOrderActivity.class);
		// The order number is read off the screen so that the server status of this very order can
		// be looked up.
		String no = ((TextView) done.findViewById(R.id.order_no)).getText().toString();
		assertEquals("￥10576.00", ((TextView) done.findViewById(R.id.money)).getText().toString());
		assertEquals("cash on delivery waits for shipment", "1", Mall.orderStatus(no));
		assertEquals("stock of 玫瑰金 16GB", 6, Mall.stock("1001"));
		// The ordered line must have left the server's cart list as well, not just the screen.
		assertEquals("the cart gave up its line", 0, Shop.api("/api/cart/cart_list").getJSONObject("data").getJSONArray("cart_list").length());
		AppDriver.click(done, R.id.seeorder);
		MyOrderDeatilActivity seen = (MyOrderDeatilActivity) Shop.next(done, MyOrderDeatilActivity.class);
		// The detail names cash on delivery and shows the recipient and phone of the address
		// picked above, not the default.
		Shop.shows(seen, "货到付款(不含运费)");
		Shop.shows(seen, "王小明  13912345678");
		AppDriver.show(seen, "mall-order-cod");
	}

	@Test
	public void withNoAddressOnFileTheOrderStillOffersItsDelivery() throws Exception {
		Activity shop = Shop.tab(R.id.rb_syq);
		// Takes the id of the first address in the account's list, which is then disabled so the
		// order opens with no address on file.
		String own = Shop.api("/api/account/address/get_reciver_address_list").getJSONArray("data").getJSONObject(0)
				.getString("address_book_id");
		assertEquals("1", Shop.api("/api/account/address/disable_address", "address_book_id", own).getString("code"));
		ShopDetailActivity detail = Shop.product(shop);
		Shop.specDialog(detail, "立即购买", "深空灰", "64GB", 1);
		ShopOrderActivity order = (ShopOrderActivity) Shop.next(detail, ShopOrderActivity.class);
		Shop.shows(order, "顺丰快递");
	}

	@Test
	public void buyNowWithOnlinePaymentLeavesTheOrderUnpaidAndItsLinkOpensIt() {
		Activity shop = Shop.tab(R.id.rb_syq);
		ShopDetailActivity detail = Shop.product(shop);
		// Buying one unit now skips the cart and goes straight from the detail to the order
		// screen.
		Shop.specDialog(detail, "立即购买", "深空灰", "64GB", 1);
		ShopOrderActivity order = (ShopOrderActivity) Shop.next(detail, ShopOrderActivity.class);
		Shop.shows(order, "李华强");
		assertEquals("6088.0", ((TextView) order.findViewById(R.id.allmoney)).getText().toString());
		Shop.tap(order, "提交订单");
		Shop.sure();

		OrderPayActivity pay = (OrderPayActivity) Shop.next(order, OrderPayActivity.class);
		// Robolectric's WebView does not load pages: the test posts the address the screen gave it
		String page = Shop.fetch(ReflectionHelpers.getField(pay, "url"), true);
		assertTrue(page, page.contains("支付未完成") && page.contains("￥6088.00"));
		// The order number exists only in the page HTML, so it is taken from the digits after the
		// order-number label.
		Matcher m = Pattern.compile("订单编号：(\\d+)").matcher(page);
		assertTrue(page, m.find());
		String no = m.group(1);
		// Status "0" means unpaid; stock is checked right after creation, before any payment.
		assertEquals("unpaid", "0", Mall.orderStatus(no));
		assertEquals("stock of 深空灰 64GB", 2, Mall.stock("1004"));

		// Calls the JavaScript bridge the pay screen registered on its WebView as startActivity,
		// invoking goOrderDetailActivity with the order number as page script would, which starts
		// the order detail screen.
		Object js = shadowOf((WebView) pay.findViewById(R.id.webshow)).getJavascriptInterface("startActivity");
		ReflectionHelpers.callInstanceMethod(js, "goOrderDetailActivity", ReflectionHelpers.ClassParameter.from(String.class, no));
		MyOrderDeatilActivity seen = (MyOrderDeatilActivity) Shop.next(pay, MyOrderDeatilActivity.class);
		Shop.shows(seen, "等待付款");
		Shop.shows(seen, "订单编号:" + no);
	}
}
