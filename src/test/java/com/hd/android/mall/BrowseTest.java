/*
 * Follows a shopper through the mall tab. It checks the recommended grid and its paging, then the
 * brand tab with paging, the last-page toast and a brand switch. It then opens a product's detail
 * page, its spec dialog, its reviews with a photo, and two web pages for the details and the
 * after-sale text. Fragments are looked up by the tags m_fragment and f_fragment. The web pages
 * are checked by fetching the URL their WebView last loaded, because Robolectric's WebView only
 * records loads and renders nothing.
 */
package com.hd.android.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.GraphicDetailsActivity;
import com.hd.android.ui.activity.AfterServiceActivity;
import com.hd.android.ui.activity.ShopDetailActivity;
import com.hd.android.ui.activity.ShopEvaluateActivity;
import com.hd.android.ui.activity.ShowEVImageActivity;
import com.hd.android.ui.view.HDNetPullToRefreshListView;
import com.hd.android.ui.view.HDNetPullToRefreshScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Browse the mall — recommended and brand pages, a product, its reviews, details and after-sale text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest {

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	@Test
	public void recommendedAndBrandPagesLeadToAProductWithReviewsAndDetails() {
		FragmentActivity shop = (FragmentActivity) Shop.tab(R.id.rb_syq);
		View rec = shop.getSupportFragmentManager().findFragmentByTag("m_fragment").getView();
		AdapterView<?> grid = (AdapterView<?>) rec.findViewById(R.id.shop_list);
		// Five items on the first page; pulling up loads the next page, for seven in all.
		Shop.rows(grid, 5);
		Shop.shows(shop, "4.7英寸 全网通4G手机");
		Shop.pullUp((HDNetPullToRefreshScrollView) rec.findViewById(R.id.scrollview));
		Shop.rows(grid, 7);
		AppDriver.show(shop, "mall-recommend");

		((RadioGroup) shop.findViewById(R.id.group_xiaoxipage)).check(R.id.rb_brand);
		AppDriver.idle();
		View brand = shop.getSupportFragmentManager().findFragmentByTag("f_fragment").getView();
		HDNetPullToRefreshListView list = (HDNetPullToRefreshListView) brand.findViewById(R.id.shop_list);
		AdapterView<?> rows = list.getRefreshableView();
		Shop.rows(rows, 4);
		assertEquals("三星", ((TextView) brand.findViewById(R.id.tv_2)).getText().toString());
		Shop.pullUp(list);
		Shop.rows(rows, 5);
		// Idling a little longer lets any extra page load land, so the exact count of 5 is
		// meaningful.
		AppDriver.idleFor(300);
		assertEquals("pages 1 and 2 of 苹果", 5, Shop.count(rows));
		Shop.pullUp(list);
		// Pulling again past the last page draws a toast instead of more rows.
		Shop.toast("已经是最后一页了");
		// tv_2 is labelled 三星; tapping it switches the list to that brand's two products.
		brand.findViewById(R.id.tv_2).performClick();
		assertTrue(AppDriver.waitFor(() -> Shop.count(rows) == 2));
		AppDriver.show(shop, "mall-brand");

		Shop.tapRow(rows, 1);
		ShopDetailActivity detail = (ShopDetailActivity) Shop.next(shop, ShopDetailActivity.class);
		Shop.shows(detail, "已售58 件");
		// Gathers every text once, to check several values and print them all on failure.
		String page = AppDriver.texts(detail);
		for (String s : new String[] { "三星 Galaxy S7 edge", "5388.00", "￥5688.00", "评价（1）", "屏幕尺寸：5.5英寸", "铂光金" }) {
			assertTrue(s + " in\n" + page, page.contains(s));
		}
		Shop.layout(detail);
		// Counts the pictures in the imglist under the root view of the review header; the layout
		// call above comes first so that this lookup is made on a laid-out page.
		assertEquals("pictures", 2, ((LinearLayout) Shop.find(detail.getWindow().getDecorView(), "评价（1）").getRootView()
				.findViewById(R.id.imglist)).getChildCount());
		AppDriver.show(detail, "mall-detail");

		Shop.tap(detail, "加入购物车");
		Dialog d = ShadowDialog.getLatestDialog();
		Shop.spec(d, 0, "星钻黑");
		Shop.spec(d, 1, "32GB");
		// This colour and capacity pair has a stock of 4.
		assertEquals("库存4件", ((TextView) d.findViewById(R.id.quantity)).getText().toString());
		d.dismiss();

		Shop.tap(detail, "评价（1）");
		ShopEvaluateActivity reviews = (ShopEvaluateActivity) Shop.next(detail, ShopEvaluateActivity.class);
		Shop.shows(reviews, "曲面屏很漂亮，拍照清晰，发货也快。");
		Shop.shows(reviews, "颜色:铂光金 容量:32GB");
		reviews.findViewById(R.id.image1).performClick();
		ShowEVImageActivity photo = (ShowEVImageActivity) Shop.next(reviews, ShowEVImageActivity.class);
		// The review photo opens the viewer with the image's URL in its "photo" extra.
		assertTrue(photo.getIntent().getStringExtra("photo").contains("p201_2.png"));

		AppDriver.spaceOutTaps();
		Shop.tap(detail, "图文详情");
		GraphicDetailsActivity pics = (GraphicDetailsActivity) Shop.next(detail, GraphicDetailsActivity.class);
		Shop.shows(pics, "图文详情");
		String html = Shop.fetch(shadowOf((WebView) pics.findViewById(R.id.webshow)).getLastLoadedUrl(), false);
		assertTrue(html, html.contains("双曲面屏设计") && html.contains("p201_1.png"));

		Shop.tap(detail, "售后服务");
		AfterServiceActivity after = (AfterServiceActivity) Shop.next(detail, AfterServiceActivity.class);
		Shop.shows(after, "售后与服务");
		html = Shop.fetch(shadowOf((WebView) after.findViewById(R.id.webshow)).getLastLoadedUrl(), false);
		// The after-sale page is checked the same way, by its served HTML.
		assertTrue(html, html.contains("商品签收后7天内"));
	}
}
