/*
 * Opens the news tab as HQ and checks that the list holds a known row and a summary line. It then
 * opens another article and checks its title and the body HTML given to its WebView.
 */
package com.hd.android.community;

import static com.hd.android.community.Shequ.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;

import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.NewDetailActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The news tab's list and an article. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	@Test
	public void newsListAndAnArticle() {
		Activity news = AppDriver.tab(AppDriver.login(HQ_TEL, "123456"), R.id.rb_xw);
		ListView lv = ((PullToRefreshListView) news.findViewById(R.id.lv_news)).getRefreshableView();
		// Waiting on one row first means the list has loaded before the text check.
		waitRow(lv, "配件行业迎来换季备货");
		assertTrue(AppDriver.texts(news).contains("多家厂商本月发布新机，渠道备货量上升。"));
		clickRow(lv, "二手机市场价格走势");
		Activity article = open(news);
		assertTrue(article instanceof NewDetailActivity);
		assertTrue(AppDriver.texts(article).contains("二手机市场价格走势"));
		WebView body = (WebView) article.findViewById(R.id.wb_content);
		// The body is loaded as data with a base URL rather than as a URL, so the shadow's last
		// such call holds its text.
		assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("高容量版本跌幅较小"));
	}
}
