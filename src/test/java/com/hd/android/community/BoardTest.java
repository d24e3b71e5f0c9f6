/*
 * Exercises a board page from HQ's side. Eleven posts from SG are seeded, which fill the first
 * page, so 国行全新现货出售 only appears after pulling up for the next page. A fresh post by SG must then
 * show after pulling down. The right menu's four entries are checked next, and HQ publishes a post
 * with one picture chosen through the album flow. Last, HQ deletes that post from the list.
 * Results are checked both in the list adapter's rows and through the server API.
 */
package com.hd.android.community;

import static com.hd.android.community.Shequ.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.BuyAndSellPageActivity;
import com.hd.android.ui.activity.PushMMActivity;
import com.hd.android.ui.view.HDNetPullToRefreshListView;
import com.hd.android.util.photosel.ImgFileListActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** A board — its posts page by page, pull to refresh, the menu's filters, publishing, deleting. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	@Test
	public void pagesFiltersPublishWithPicturesAndDeleteOwn() throws Exception {
		// Boards page ten posts, newest first, so these eleven push the older 国行全新现货出售 off page
		// one.
		for (int i = 1; i <= 11; i++) {
			call("y_formadd", "uid", userid(SG), "typeid", "1", "catid", "12", "title", "求购旧机" + i, "content", "量大从优");
		}
		BuyAndSellPageActivity page = (BuyAndSellPageActivity) board(home(HQ_TEL), R.id.rl_quanxin);
		layout(page);
		HDNetPullToRefreshListView ptr = (HDNetPullToRefreshListView) page.findViewById(R.id.lv_buyandsell);
		ListView lv = ptr.getRefreshableView();
		waitRow(lv, "求购旧机11");
		assertEquals(-1, row(lv, "国行全新现货出售"));
		// Pulling up scrolls to the list's end first, then swipes, which loads page two.
		pull(page, ptr, false);
		waitRow(lv, "国行全新现货出售");
		// SG's post keeps its delete button hidden from HQ.
		assertNotEquals(View.VISIBLE, inRow(lv, "求购旧机11", R.id.tv_buyandsell_delete).getVisibility());

		call("y_formadd", "uid", userid(SG), "typeid", "1", "catid", "12", "title", "刚发的求购", "content", "急收");
		// Pulling down reloads from the first page, where the newest post now sits.
		pull(page, ptr, true);
		waitRow(lv, "刚发的求购");

		// Sell shows the sale post and hides the new buy post, and buy does the reverse;
		// R.id.tuijian shows the sale post without the new one, and all brings the buy post back.
		filter(page, R.id.chushou, lv, "国行全新现货出售", "刚发的求购");
		filter(page, R.id.qiugou, lv, "刚发的求购", "国行全新现货出售");
		filter(page, R.id.tuijian, lv, "国行全新现货出售", "刚发的求购");
		filter(page, R.id.quanbu, lv, "刚发的求购", "国行全新现货出售");

		tap(() -> page.push(null));
		PushMMActivity push = (PushMMActivity) open(page);
		AppDriver.type(push, R.id.et_content, "国行现货，支持验机");
		tap(() -> push.push(null));
		// Content alone is not enough; without a title the form is refused with a toast asking for
		// one.
		assertEquals("请输入标题", toast());
		AppDriver.type(push, R.id.et_title, "新到一批国行机");
		GridView images = (GridView) push.findViewById(R.id.gv_images);
		// Tapping the first grid cell opens the picture-source dialog, and choosing the album
		// starts ImgFileListActivity, whose result is faked below.
		tap(() -> images.performItemClick(null, 0, 0));
		dialogButton("从相册选择");
		Intent pick = AppDriver.nextStarted(push);
		assertEquals(ImgFileListActivity.class.getName(), pick.getComponent().getClassName());
		// The picture is copied into external storage so the path handed back in dataList names a
		// real file; REPLACE_EXISTING keeps the copy from failing if the file is already there.
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/phone.png");
		picture.getParentFile().mkdirs();
		Files.copy(new File("stubs/server/data/community/phone1.png").toPath(), picture.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		ArrayList<String> chosen = new ArrayList<String>();
		chosen.add(picture.getPath());
		shadowOf(push).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("dataList", chosen));
		tap(() -> push.push(null));
		assertTrue(AppDriver.waitFor(push::isFinishing));
		shadowOf(page).receiveResult(push.getIntent(), shadowOf(push).getResultCode(), shadowOf(push).getResultIntent());
		int mine = waitRow(lv, "新到一批国行机");
		// The row's photo field must point under /upload/, not at the local file.
		assertTrue(((Map<?, ?>) lv.getAdapter().getItem(mine)).get("photo").toString().contains("/upload/"));

		View delete = inRow(lv, "新到一批国行机", R.id.tv_buyandsell_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		tap(delete::performClick);
		dialogButton("确定");
		assertTrue(AppDriver.waitFor(() -> row(lv, "新到一批国行机") < 0));
		assertEquals("删除成功", toast());
		// A search for the title counting zero posts shows the delete reached the server, not only
		// the list.
		assertEquals("0", call("y_zhuti_search", "title", "新到一批国行机").optJSONObject("data").optString("sums"));
	}
}
