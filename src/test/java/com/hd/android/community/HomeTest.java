/*
 * Checks the community home as HQ sees it. The ad title, the ad pager, and the news and quote
 * links are checked first; each link opens WebviewActivity, and the page at its loaded URL is
 * fetched to check its text. A pinned post opens its detail screen. A comment that SG leaves on
 * HQ's pinned post lights the reply bell, and the bell's list leads back to the post with that
 * comment.
 */
package com.hd.android.community;

import static com.hd.android.community.Shequ.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.ShequActivity;
import com.hd.android.ui.activity.ShequNewMessage;
import com.hd.android.ui.activity.TieziDetailActivity;
import com.hd.android.ui.activity.WebviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The community home — ads, the news and quote links, pinned posts, the reply bell. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	/**
	 * Asserts the screen is the web view activity and returns the URL its WebView last loaded,
	 * which callers fetch with get.
	 */
	private static String shownUrl(Activity web) {
		assertTrue(web instanceof WebviewActivity);
		return shadowOf((WebView) web.findViewById(R.id.webshow)).getLastLoadedUrl();
	}

	@Test
	public void adsLinksPinnedPostsAndTheReplyBell() {
		String pinned = "国行全新现货出售";
		// The pinned post's id comes from a title search; parent_id 0 makes SG's comment a
		// top-level one, and code 1 is success.
		String pid = call("y_zhuti_search", "title", pinned).optJSONObject("data").optJSONArray("list").optJSONObject(0)
				.optString("id");
		assertEquals("1", call("addcomment", "pid", pid, "userid", userid(SG), "content", "还有货吗", "parent_id", "0")
				.optString("code"));

		ShequActivity home = home(HQ_TEL);
		assertEquals("新机到货，国行港版现货批发", ((TextView) home.findViewById(R.id.tv_ads_title)).getText().toString());
		// The pager makes its pages only after layout, so the first child exists to be tapped.
		layout(home);
		ViewPager vp = (ViewPager) home.findViewById(R.id.vp);
		tap(() -> vp.getChildAt(0).performClick());
		// Each open(home) takes the screen started by the tap just before it.
		assertTrue(get(shownUrl(open(home))).contains("国行、港版现货"));
		tap(() -> home.xinwenLink(null));
		assertTrue(get(shownUrl(open(home))).contains("新一季旗舰机型陆续上市"));
		tap(() -> home.baojiaLink(null));
		assertTrue(get(shownUrl(open(home))).contains("苹果 国行 128G"));

		ListView pinnedList = (ListView) home.findViewById(R.id.remend);
		clickRow(pinnedList, pinned);
		Activity post = open(home);
		assertTrue(post instanceof TieziDetailActivity);
		assertTrue(AppDriver.texts(post).contains(pinned));

		ImageView bell = (ImageView) home.findViewById(R.id.iv_xintishi);
		// Waiting on the bell's resource id, rather than asserting at once, lets the app finish
		// asking for new replies.
		assertTrue(AppDriver.waitFor(
				() -> shadowOf(bell.getDrawable()).getCreatedFromResId() == R.drawable.xiaoxi_xintishi));
		tap(() -> bell.performClick());
		Activity replies = open(home);
		assertTrue(replies instanceof ShequNewMessage);
		// This list is the library's PullToRefreshListView, not the HDNet subclass the boards use.
		ListView rows = ((com.handmark.pulltorefresh.library.PullToRefreshListView) replies
				.findViewById(R.id.lv_messages_list)).getRefreshableView();
		clickRow(rows, pinned);
		Activity fromBell = open(replies);
		assertTrue(fromBell instanceof TieziDetailActivity);
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(fromBell).contains("还有货吗")));
		// The post opened from the bell shows HQ as its author and a non-empty time.
		assertEquals(HQ, ((TextView) fromBell.findViewById(R.id.tv_username)).getText().toString());
		assertTrue(((TextView) fromBell.findViewById(R.id.tv_push_time)).getText().length() > 0);
	}
}
