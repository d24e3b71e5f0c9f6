/*
 * Drives a post's detail screen as HQ. One comment from SG and ten from HQ are seeded, so SG's
 * comment falls onto the second page and must be reached by swiping. HQ comments, replies to SG's
 * comment, then comments again; each message is checked in SG's chat commands and in the server's
 * comment list. HQ then files two kinds of report and opens the second of the post's two pictures.
 * Last, it shows that reports on a post deleted meanwhile are refused with a toast instead of a
 * success dialog.
 */
package com.hd.android.community;

import static com.hd.android.community.Shequ.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;

import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.ConfirmJuBao;
import com.hd.android.ui.activity.JubaoActivity;
import com.hd.android.ui.activity.ShowImageActivity;
import com.hd.android.ui.activity.TieziDetailActivity;
import com.hd.android.ui.dialog.JubaoSuccessDialog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Community;
import stubserver.StubServer;

/** A post — comments page by page, a comment and a reply, reports, its pictures. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	/**
	 * Opens the report dialog and taps the given reason; each reason starts its own screen, which
	 * the caller takes with open.
	 */
	private static void report(TieziDetailActivity post, int button) {
		tap(() -> post.findViewById(R.id.btn_jubao).performClick());
		tap(() -> ShadowDialog.getLatestDialog().findViewById(button).performClick());
	}

	@Test
	public void commentsPagedCommentReplyReportsAndPictures() throws Exception {
		String title = "求购二手机一批";
		// The get methods throw on a missing key, so a bad seed fails here rather than later.
		String pid = call("y_zhuti_search", "title", title).getJSONObject("data").getJSONArray("list").getJSONObject(0)
				.getString("id");
		call("addcomment", "pid", pid, "userid", userid(SG), "content", "有货，欢迎来看", "parent_id", "0");
		for (int i = 1; i <= 10; i++) {
			call("addcomment", "pid", pid, "userid", userid(HQ), "content", "评论" + i, "parent_id", "0");
		}
		Activity home = home(HQ_TEL);
		clickRow((ListView) home.findViewById(R.id.remend), title);
		TieziDetailActivity post = (TieziDetailActivity) open(home);
		ListView comments = (ListView) post.findViewById(R.id.lv_comments);
		// Eleven comments: one from SG plus ten from HQ.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(post).contains("共有评论11条")));

		comment(post, "还收吗");
		// A comment on SG's post reaches SG as a chat command carrying the text.
		assertTrue(told(SG_TEL, "还收吗"));
		layout(post);
		// Up to five upward swipes, each followed by a wait, load later pages; the loop stops once
		// SG's comment is in the adapter.
		for (int i = 0; i < 5 && row(comments, "content", "有货，欢迎来看") < 0; i++) {
			swipe(comments, 300, -250);
			AppDriver.waitFor(() -> row(comments, "content", "有货，欢迎来看") >= 0);
		}
		int sg = row(comments, "content", "有货，欢迎来看");
		assertTrue("the second page of comments", sg >= 0);
		// Tapping SG's comment makes it the reply target, so the next comment carries SG as
		// re_userid.
		tap(() -> rowView(comments, sg).findViewById(R.id.ll_comments).performClick());
		comment(post, "什么价");
		assertTrue(told(SG_TEL, "什么价"));
		// The first entry is read as the comment just sent, so the list is newest first.
		JSONArray list = call("y_tcommentlist", "pid", pid).getJSONObject("data").getJSONArray("list");
		assertEquals("什么价", list.getJSONObject(0).getString("content"));
		assertEquals(userid(SG), list.getJSONObject(0).getString("re_userid"));
		comment(post, "包邮吗");
		JSONObject plain = call("y_tcommentlist", "pid", pid).getJSONObject("data").getJSONArray("list").getJSONObject(0);
		assertEquals("包邮吗", plain.getString("content"));
		assertTrue("a comment after a reply answers no one", plain.isNull("re_userid"));

		report(post, R.id.btn_xujiaxinxi);
		ConfirmJuBao fixed = (ConfirmJuBao) open(post);
		// Success means the server holds one report and a dialog is showing.
		tap(() -> fixed.QueRenJubao(null));
		assertTrue(AppDriver.waitFor(() -> Community.reports().size() == 1 && ShadowDialog.getLatestDialog().isShowing()));
		report(post, R.id.btn_qita);
		JubaoActivity typed = (JubaoActivity) open(post);
		AppDriver.type(typed, R.id.et_jubao_content, "价格虚高");
		tap(() -> typed.confirm(null));
		assertTrue(AppDriver.waitFor(() -> Community.reports().size() == 2));
		List<Community.Report> reports = Community.reports();
		// The fixed reason is stored as type 1 with an empty reason, and the typed one as type 5
		// with its text.
		assertEquals(pid + " 1 ", reports.get(0).postId + " " + reports.get(0).type + " " + reports.get(0).reason);
		assertEquals(pid + " 5 价格虚高", reports.get(1).postId + " " + reports.get(1).type + " " + reports.get(1).reason);

		GridView pictures = (GridView) post.findViewById(R.id.gv_images);
		assertEquals(2, pictures.getAdapter().getCount());
		// Position 1 is the second of the two pictures, so the photo extra must name phone2.png.
		tap(() -> pictures.performItemClick(null, 1, 1));
		Activity shown = open(post);
		assertTrue(shown instanceof ShowImageActivity);
		assertTrue(shown.getIntent().getStringExtra("photo").contains("phone2.png"));

		// Both report screens are open before the post is deleted through the API, so each confirm
		// hits a post that no longer exists.
		report(post, R.id.btn_xujiaxinxi);
		ConfirmJuBao lateFixed = (ConfirmJuBao) open(post);
		report(post, R.id.btn_qita);
		JubaoActivity lateTyped = (JubaoActivity) open(post);
		AppDriver.type(lateTyped, R.id.et_jubao_content, "已售出");
		call("deltie", "id", pid, "userid", userid(SG));
		// Each confirm must give a 帖子不存在 toast and no success dialog; resetting the toasts makes
		// the second wait see a new toast rather than the first one.
		for (Runnable confirm : new Runnable[] { () -> lateFixed.QueRenJubao(null), () -> lateTyped.confirm(null) }) {
			tap(confirm);
			assertTrue(AppDriver.waitFor(() -> "帖子不存在".equals(ShadowToast.getTextOfLatestToast())));
			assertFalse("a refused report shows no success", ShadowDialog.getLatestDialog() instanceof JubaoSuccessDialog);
			ShadowToast.reset();
		}
	}
}
