/*
 * Fills the cart from a product page with two spec lines. The cart screen is then exercised: a
 * line's quantity is edited against stock, the selection checkboxes drive the running total and
 * checkout count, and a line is deleted in edit mode. A final relaunch of the cart screen proves
 * that the quantity change and the deletion were stored on the server, not just in the list.
 */
package com.hd.android.mall;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.MyShopCarActivity;
import com.hd.android.ui.activity.ShopDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The cart — add chosen specs, change quantities within stock, select and total, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartTest {

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	@Test
	public void addSpecsChangeQuantitiesWithinStockSelectTotalAndDelete() {
		Activity shop = Shop.tab(R.id.rb_syq);
		ShopDetailActivity detail = Shop.product(shop);
		Shop.addToCart(detail, "玫瑰金", "16GB", 1);
		AppDriver.spaceOutTaps();
		Shop.addToCart(detail, "深空灰", "64GB", 2);
		AppDriver.spaceOutTaps();

		Shop.tap(shop, "购物车");
		MyShopCarActivity cart = (MyShopCarActivity) Shop.next(shop, MyShopCarActivity.class);
		ListView list = (ListView) cart.findViewById(R.id.lv_shop);
		Shop.rows(list, 2);
		Shop.shows(cart, "颜色:深空灰  容量:64GB");
		AppDriver.show(cart, "mall-cart");
		// the last added line comes first: 深空灰 64GB, 2 of a stock of 3, at 6088.00
		Shop.row(list, 0).findViewById(R.id.tv_num).performClick();
		Shop.row(list, 0).findViewById(R.id.add).performClick();
		Shop.shows(cart, "完成");
		assertEquals("3", quantity(list));
		Shop.row(list, 0).findViewById(R.id.add).performClick();
		// A fourth unit would exceed the stock of 3, so the server refuses it with a toast.
		Shop.toast("购买数量超出范围");
		Shop.row(list, 0).findViewById(R.id.delete).performClick();
		assertEquals("2", quantity(list));
		// Saving leaves editing and the row shows the kept quantity of 2.
		Shop.row(list, 0).findViewById(R.id.save).performClick();
		Shop.shows(cart, "x 2");

		TextView total = (TextView) cart.findViewById(R.id.total_money);
		Shop.row(list, 0).findViewById(R.id.ck_sel).performClick();
		// 2 × 6088.00 = 12176.0 for the first line.
		assertEquals("￥12176.0", total.getText().toString());
		assertEquals("结算( 1 )", ((TextView) cart.findViewById(R.id.tv_pay)).getText().toString());
		Shop.row(list, 1).findViewById(R.id.ck_sel).performClick();
		// Adding the second line raises the total by 5288.0, to 17464.0.
		assertEquals("￥17464.0", total.getText().toString());
		Shop.row(list, 0).findViewById(R.id.ck_sel).performClick();
		assertEquals("the other line stays chosen", "结算( 1 )", ((TextView) cart.findViewById(R.id.tv_pay)).getText().toString());

		// In edit mode the checkbox picks lines for deletion; the line removed is row 1, leaving
		// the 深空灰 line.
		cart.findViewById(R.id.edit_list).performClick();
		Shop.row(list, 1).findViewById(R.id.ck_sel).performClick();
		cart.findViewById(R.id.tv_delete).performClick();
		Shop.shows(cart, "删除");
		AppDriver.waitFor(() -> Shop.count(list) == 1);
		assertEquals(1, Shop.count(list));
		Shop.shows(cart, "颜色:深空灰  容量:64GB");

		// the cart the server keeps: a fresh cart screen shows the same one line of 2
		MyShopCarActivity again = AppDriver.launch(MyShopCarActivity.class);
		ListView list2 = (ListView) again.findViewById(R.id.lv_shop);
		Shop.rows(list2, 1);
		assertEquals(1, Shop.count(list2));
		Shop.shows(again, "x 2");
	}

	/** The quantity in the edit field of the first line, once the server has taken it. */
	private static String quantity(ListView list) {
		// Waits for the request and for any progress dialog to close, so the field holds the value
		// after the server answered.
		AppDriver.waitFor(AppDriver::networkIdle);
		AppDriver.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() == null
				|| !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		return ((TextView) Shop.row(list, 0).findViewById(R.id.ed_num)).getText().toString();
	}
}
