/*
 * Follows HQ through the Me tab. Two comments are seeded through the API: one by HQ on SG's post
 * and one by SG on HQ's post. The my-posts screen must then show the counts and a row for each
 * comment. Next, HQ opens its own post's author screen and deletes that post from the list there.
 * It then favourites one of SG's posts from SG's author screen and removes it again from the
 * favourites screen. The helpers list, tab, text and author find lists inside activities and
 * fragments and walk from a post to its author.
 */
package com.hd.android.community;

import static com.hd.android.community.Shequ.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.ActivityMyCollected;
import com.hd.android.ui.activity.MyActivity;
import com.hd.android.ui.activity.MyTieziActivity;
import com.hd.android.ui.activity.PersonInfoActivity;
import com.hd.android.ui.activity.ShequActivity;
import com.hd.android.ui.activity.TieziDetailActivity;
import com.hd.android.ui.activity.UserInfoActivity;
import com.hd.android.ui.activity.WDTZActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** My posts, replies and replies to me with their counts; a user's posts; my favourites. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	/**
	 * Unwraps the pull-to-refresh view found by id to the inner ListView, whose adapter rows row()
	 * searches.
	 */
	private static ListView list(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/**
	 * The waits below call this inside their conditions, so each check clicks the tab and looks
	 * the fragment up anew instead of keeping a list from before it existed.
	 */
	private static ListView tab(MyTieziActivity mine, int tab, String tag) {
		AppDriver.click(mine, tab);
		return ((PullToRefreshListView) ((FragmentActivity) mine).getSupportFragmentManager().findFragmentByTag(tag)
				.getView().findViewById(R.id.lv_wdtz)).getRefreshableView();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the post's author by the name on the post. */
	private static Activity author(Activity from, ListView posts, String title) {
		// The author screen depends on who looks: PersonInfoActivity for one's own post and
		// UserInfoActivity for another's, as the test asserts.
		clickRow(posts, title);
		TieziDetailActivity post = (TieziDetailActivity) open(from);
		tap(() -> post.findViewById(R.id.tv_username).performClick());
		return open(post);
	}

	@Test
	public void myPostsAndRepliesUserPostsAndFavourites() {
		String sgPost = call("y_zhuti_search", "title", "求购二手机一批").optJSONObject("data").optJSONArray("list")
				.optJSONObject(0).optString("id");
		String myPost = call("y_zhuti_search", "title", "国行全新现货出售").optJSONObject("data").optJSONArray("list")
				.optJSONObject(0).optString("id");
		call("addcomment", "pid", sgPost, "userid", userid(HQ), "content", "多少钱收", "parent_id", "0");
		call("addcomment", "pid", myPost, "userid", userid(SG), "content", "还有货吗", "parent_id", "0");
		// The Me tab is opened first, so login goes through AppDriver rather than home().
		Activity main = AppDriver.login(HQ_TEL, "123456");
		MyActivity me = (MyActivity) AppDriver.tab(main, R.id.rb_wo);

		tap(() -> me.wdtz(null));
		MyTieziActivity mine = (MyTieziActivity) open(me);
		// The failure message carries the count shown and the latest toast.
		assertTrue("replies to me: " + text(mine, R.id.hf_num) + " " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), AppDriver.waitFor(() -> text(mine, R.id.hf_num).equals("1")));
		// Once hf_num reads 1, tz_num must read 2 and ht_num 1.
		assertEquals("2 1", text(mine, R.id.tz_num) + " " + text(mine, R.id.ht_num));
		ListView myPosts = list(mine, R.id.lv_wdtz);
		waitRow(myPosts, "最近行情不好做");
		// HQ's comment is in the rl_wdhf tab and SG's in the rl_sdhf tab; both are matched by the
		// row's content field, not its title.
		assertTrue(AppDriver.waitFor(() -> row(tab(mine, R.id.rl_wdhf, "wdgt_fragment"), "content", "多少钱收") >= 0));
		assertTrue(AppDriver.waitFor(() -> row(tab(mine, R.id.rl_sdhf, "sdhf_fragment"), "content", "还有货吗") >= 0));

		// Switching back to the rl_wdzt tab brings myPosts' list forward before its row is tapped.
		tab(mine, R.id.rl_wdzt, "t_fragment");
		Activity person = author(mine, myPosts, "最近行情不好做");
		assertTrue(person instanceof PersonInfoActivity);
		tap(() -> ((PersonInfoActivity) person).tiezi(null));
		WDTZActivity own = (WDTZActivity) open(person);
		ListView ownPosts = list(own, R.id.lv_tiezi);
		// The delete asks for confirmation, then reports success in a toast.
		tap(() -> inRow(ownPosts, "最近行情不好做", R.id.tv_delete).performClick());
		dialogButton("确定");
		assertTrue(AppDriver.waitFor(() -> row(ownPosts, "最近行情不好做") < 0));
		assertEquals("删除成功", toast());

		// The community tab comes from the same main screen, so me stays usable for the favourites
		// step.
		ShequActivity home = (ShequActivity) AppDriver.tab(main, R.id.rb_hy);
		Activity user = author(home, (ListView) home.findViewById(R.id.remend), "求购二手机一批");
		assertTrue(user instanceof UserInfoActivity);
		tap(() -> ((UserInfoActivity) user).tiezi(null));
		WDTZActivity theirs = (WDTZActivity) open(user);
		ListView theirPosts = list(theirs, R.id.lv_tiezi);
		// The collect icon favourites the post here, and the same icon on the favourites screen
		// removes it, bringing HQ's sums to zero.
		tap(() -> inRow(theirPosts, "原装充电器批发", R.id.iv_collect).performClick());
		assertTrue(AppDriver.waitFor(() -> "添加收藏成功".equals(toast())));

		tap(() -> me.wdsc(null));
		ActivityMyCollected favourites = (ActivityMyCollected) open(me);
		ListView saved = list(favourites, R.id.lv_shouchang);
		tap(() -> inRow(saved, "原装充电器批发", R.id.iv_collect).performClick());
		assertTrue(AppDriver.waitFor(() -> row(saved, "原装充电器批发") < 0));
		assertEquals("0", call("mycollection", "userid", userid(HQ)).optJSONObject("data").optString("sums"));
	}
}
