/*
 * Logs in and collects a product, then visits grid rows 0 and 1, collecting both and un-collecting
 * row 1 again. It then checks the collection screen. The screen lists two products, and the
 * un-collected one is not among them. A listed product opens already marked as collected. Deleting
 * the selected row leaves the other. Each detail page is finished after use, so the next tap opens
 * a fresh one.
 */
package com.hd.android.mall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.MyCollectActivity;
import com.hd.android.ui.activity.ShopDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/** Collect and un-collect on the product page; the collection lists them and deletes the selected ones. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectTest {

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	@Test
	public void collectUncollectListAndDeleteSelected() {
		Activity main = AppDriver.login(Shop.USER, "123456");
		FragmentActivity shop = (FragmentActivity) AppDriver.tab(main, R.id.rb_syq);
		AppDriver.spaceOutTaps();
		ShopDetailActivity iphone = Shop.product(shop);
		heart(iphone);
		AppDriver.waitFor(() -> collected(iphone));
		AppDriver.show(iphone, "mall-collected");
		// Finishing here keeps this page from being picked up when a later grid tap opens the next
		// detail page.
		iphone.finish();

		AdapterView<?> grid = (AdapterView<?>) shop.getSupportFragmentManager().findFragmentByTag("m_fragment").getView()
				.findViewById(R.id.shop_list);
		for (int row : new int[] { 0, 1 }) {
			AppDriver.spaceOutTaps();
			Shop.tapRow(grid, row);
			ShopDetailActivity d = (ShopDetailActivity) Shop.next(shop, ShopDetailActivity.class);
			Shop.shows(d, "已售");
			heart(d);
			AppDriver.waitFor(() -> collected(d));
			// Row 1 is tapped a second time so it ends un-collected, which proves that
			// un-collecting removes it from the list.
			if (row == 1) {
				heart(d);
				AppDriver.waitFor(() -> !collected(d));
			}
			d.finish();
		}

		Activity me = AppDriver.tab(main, R.id.rb_wo);
		AppDriver.spaceOutTaps();
		Shop.tap(me, "商品收藏");
		MyCollectActivity mine = (MyCollectActivity) Shop.next(me, MyCollectActivity.class);
		ListView list = (ListView) mine.findViewById(R.id.shop_list);
		Shop.rows(list, 2);
		Shop.shows(mine, "Apple iPhone 6s Plus");
		Shop.shows(mine, "Apple iPhone 6s");
		assertEquals("the one un-collected is not listed", 2, Shop.count(list));

		Shop.tapRow(list, 0);
		ShopDetailActivity again = (ShopDetailActivity) Shop.next(mine, ShopDetailActivity.class);
		AppDriver.waitFor(() -> collected(again));
		assertEquals("the page of a collected product shows it collected", true, collected(again));

		// Edit mode shows the checkboxes; the buttom control deletes the checked rows.
		AppDriver.click(mine, R.id.edit);
		// Remembers the checked title so the final check holds whichever order the list returns.
		String first = ((TextView) Shop.row(list, 0).findViewById(R.id.main_title)).getText().toString();
		Shop.row(list, 0).findViewById(R.id.ck_sel).performClick();
		AppDriver.click(mine, R.id.buttom);
		AppDriver.waitFor(() -> Shop.count(list) == 1);
		assertEquals(1, Shop.count(list));
		String left = ((TextView) Shop.row(list, 0).findViewById(R.id.main_title)).getText().toString();
		assertEquals(first.equals("Apple iPhone 6s") ? "Apple iPhone 6s Plus" : "Apple iPhone 6s", left);
	}

	/** Taps the heart on the product page's picture. */
	private static void heart(ShopDetailActivity d) {
		Shop.layout(d);
		d.findViewById(R.id.iv_collect).performClick();
		// Idling lets the collect request finish and the icon change.
		AppDriver.idle();
	}

	private static boolean collected(ShopDetailActivity d) {
		ImageView heart = (ImageView) d.findViewById(R.id.iv_collect);
		// A null drawable counts as not collected; otherwise the icon's source resource must be
		// collect_yes.
		return heart.getDrawable() != null && shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.collect_yes;
	}
}
