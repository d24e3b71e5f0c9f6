/*
 * Checks the mall rules over HTTP calls made with a user's token, with no screens involved. It
 * covers cart limits against stock, order totals and stock taken at ordering, and the order states
 * from unpaid through paid, shipped, received and reviewed, where each state permits some actions
 * and refuses others. It also cancels a cash-on-delivery order. Setup makes tokens for two seeded
 * users and takes the first user's first address id. Most helpers post as the first user, while
 * msgAs and the four-argument order use the second user's token to show that orders and addresses
 * belong to their owner.
 */
package com.hd.android.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hd.android.AppDriver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.Mall;
import stubserver.Store;
import stubserver.StubServer;

/**
 * The shop's rules under the mall screens, asked over HTTP as the app asks: carts and orders
 * within stock, order totals, and which order states allow which action.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox of the other tests that start the server
public class MallRulesTest {

	/**
	 * Tokens are made fresh each test, after the reset has cleared earlier state.
	 */
	private String me, other, address;

	@Before
	public void fresh() throws Exception {
		AppDriver.server();
		StubServer.reset();
		me = Store.newToken(Store.byMobile("13800000001"));
		other = Store.newToken(Store.byMobile("13800000002"));
		// Orders need an addressid, so the first of this user's addresses is kept for every order
		// call.
		address = call("/api/account/address/get_reciver_address_list").getJSONArray("data").getJSONObject(0).getString("address_book_id");
	}

	@Test
	public void cartHoldsAtMostTheStock() throws Exception {
		// Sku 1004 has a stock of 3: a second add of 2 would make 4, an update to 4 is refused,
		// and an update to 3 is accepted.
		assertEquals("已添加到购物车", msg("/api/cart/add_cart", "product_id", "101", "sku_id", "1004", "buy_num", "2"));
		assertEquals("库存不足，购物车中已有2件", msg("/api/cart/add_cart", "product_id", "101", "sku_id", "1004", "buy_num", "2"));
		// Sku 1005 cannot take even one unit.
		assertEquals("库存不足", msg("/api/cart/add_cart", "product_id", "101", "sku_id", "1005", "buy_num", "1"));
		assertEquals("库存不足", msg("/api/cart/update", "sku_id", "1004", "sku_num", "4"));
		// Zero is below the allowed range and draws its own message.
		assertEquals("购买数量超出范围", msg("/api/cart/update", "sku_id", "1004", "sku_num", "0"));
		assertEquals("修改成功", msg("/api/cart/update", "sku_id", "1004", "sku_num", "3"));
	}

	@Test
	public void ordersAddUpTheirGoodsAndTakeThemFromStock() throws Exception {
		JSONObject confirm = call("/api/account/order/confirm?buy_goods[1001]=2&buy_goods[6011]=3");
		// 2 × 5288 = 10576 and 3 × 79 = 237, which sum to 10813.00.
		assertEquals("2 x 5288 + 3 x 79", "10813.00", confirm.getJSONObject("data").getString("product_price"));
		assertEquals("Apple iPhone 6s 库存不足", order("1006", 3, "2").getString("msg"));
		// The order itself carries the same total, and placing it takes 2 from 1001 and 3 from
		// 6011.
		JSONObject cod = call("/api/account/order/add?itemids[1001]=2&itemids[6011]=3&addressid=" + address + "&payment_id=2&delivery_id=1");
		assertEquals("10813.00", cod.getJSONObject("data").getString("total_amount"));
		assertEquals(6, Mall.stock("1001"));
		assertEquals(27, Mall.stock("6011"));
		// The second user has no address with this id, so the order is refused.
		assertEquals("请选择收货地址", order("1001", 1, "2", other).getString("msg"));
	}

	@Test
	public void eachOrderStateAllowsItsOwnActions() throws Exception {
		// Fetches the order page as text and keeps only the digits after 订单编号： as the order
		// number.
		String unpaid = Shop.fetch("http://mall.store.example/api/account/order/add?token=" + me + "&itemids[3012]=1&addressid="
				+ address + "&payment_id=1&delivery_id=2", true).replaceAll("(?s).*订单编号：(\\d+).*", "$1");
		assertEquals("0", Mall.orderStatus(unpaid));
		assertEquals("订单尚未发货", msg("/api/account/order/receive_goods", "order_no", unpaid));
		assertEquals("该订单不能申请退款", msg("/api/aftersale/add_cancelorder", "order_no", unpaid, "user_reason", "不要了"));
		assertFalse("an unpaid order is not shipped", Mall.markShipped(unpaid));
		// To another user's token the order does not exist.
		assertEquals("订单不存在", msgAs(other, "/api/aftersale/cancelorder", "order_no", unpaid));
		assertTrue(Mall.markPaid(unpaid));
		// markPaid succeeds only once per order.
		assertFalse("paid once", Mall.markPaid(unpaid));

		// Once paid, an order can no longer be cancelled directly and must go through a refund; a
		// service request of type 2 needs receipt first.
		assertEquals("订单已付款，请申请退款", msg("/api/aftersale/cancelorder", "order_no", unpaid));
		assertEquals("确认收货后才能申请售后", msg("/api/aftersale/add_cancelorder", "order_no", unpaid, "user_reason", "坏了", "type", "2"));
		assertTrue(Mall.markShipped(unpaid));
		assertEquals("订单已发货，不能取消", msg("/api/aftersale/cancelorder", "order_no", unpaid));
		assertEquals("确认收货后才能评价", msg("/api/account/order/upload_rev", "order_no", unpaid, "sku_id", "3012", "rating", "5", "content", "好"));
		assertEquals("已确认收货", msg("/api/account/order/receive_goods", "order_no", unpaid));
		// Receiving works once; a second confirm is refused.
		assertEquals("该订单不能确认收货", msg("/api/account/order/receive_goods", "order_no", unpaid));
		assertEquals("发布成功", msg("/api/account/order/upload_rev", "order_no", unpaid, "sku_id", "3012", "rating", "5", "content", "好"));
		// A reviewed order reaches status "5", and a second review of the same sku is refused.
		assertEquals("5", Mall.orderStatus(unpaid));
		assertEquals("商品已评价", msg("/api/account/order/upload_rev", "order_no", unpaid, "sku_id", "3012", "rating", "5", "content", "好"));
		// After receipt a service request is accepted, and a second one is refused while the first
		// is pending.
		assertEquals("已提交申请", msg("/api/aftersale/add_cancelorder", "order_no", unpaid, "user_reason", "坏了", "type", "2"));
		assertEquals("售后申请正在处理中", msg("/api/aftersale/add_cancelorder", "order_no", unpaid, "user_reason", "坏了", "type", "2"));

		// payment_id 2 is cash on delivery, which may be cancelled before shipping: the status
		// becomes "3" and the unit returns, leaving a stock of 8.
		String cod = order("3013", 1, "2").getJSONObject("data").getString("order_no");
		assertEquals("cash on delivery may be cancelled before shipping", "订单已取消", msg("/api/aftersale/cancelorder", "order_no", cod));
		assertEquals("3", Mall.orderStatus(cod));
		assertEquals(8, Mall.stock("3013"));
	}

	private JSONObject order(String sku, int qty, String payment) throws Exception {
		return order(sku, qty, payment, me);
	}

	private JSONObject order(String sku, int qty, String payment, String token) throws Exception {
		// The parameters travel in the query string of the path, with no name-value pairs added.
		return Shop.post(token, "/api/account/order/add?itemids[" + sku + "]=" + qty + "&addressid=" + address + "&payment_id=" + payment
				+ "&delivery_id=1");
	}

	private JSONObject call(String path, String... nameValues) {
		return Shop.post(me, path, nameValues);
	}

	private String msg(String path, String... nameValues) throws Exception {
		return msgAs(me, path, nameValues);
	}

	private static String msgAs(String token, String path, String... nameValues) throws Exception {
		// Every rule is checked by the "msg" field of the JSON reply.
		return Shop.post(token, path, nameValues).getString("msg");
	}
}
