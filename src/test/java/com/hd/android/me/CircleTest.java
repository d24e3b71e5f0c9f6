/*
 * Drives the business-circle screens as the first seed account, with a second account acting as
 * another user. Data is arranged and checked through the circle API under SPACE: the tests add
 * entries and comments directly, and feed and entry read back what the screens changed. The first
 * test pages the feed, then publishes, likes, comments, replies and deletes. The second has the
 * other account comment, then follows the owner's new-message notice into the entry's detail
 * screen. Screen steps and waits go through Steps, and activity results are handed back
 * explicitly.
 */
package com.hd.android.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.ActivityMessageList;
import com.hd.android.ui.activity.BusinessCircleDetailActivity;
import com.hd.android.ui.activity.PushBusinessCircleActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/** The business circle: the feed, publishing, likes, comments, replies, deleting, the owner's messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleTest {

	/**
	 * Base address of the circle API: the action name is appended after act=, page numbers go in
	 * the query, and the user goes in the form.
	 */
	private static final String SPACE = "http://www.app-server.example/app.php?op=space&act=";
	/**
	 * Entries are found by their content; MINE belongs to the logged-in account, which is told of
	 * comments on it.
	 */
	private static final String MINE = "国行港版现货到店，欢迎同行来拿货。";
	private static final String THEIRS = "收二手手机，价格公道，当面验机。";

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	/**
	 * Returns the first page of the feed as that user sees it, newest first, so a just-published
	 * entry comes back at index 0.
	 */
	private static JSONArray feed(String userid) throws Exception {
		return Steps.post(SPACE + "listspace&page=1", "userid", userid).getJSONObject("data").getJSONArray("list");
	}

	/**
	 * Searches pages 1 to 4 of user 10001's feed by content, since added entries push older ones
	 * onto later pages; a JSON error becomes IllegalStateException, and no match becomes
	 * AssertionError.
	 */
	private static JSONObject entry(String content) {
		try {
			for (int p = 1; p < 5; p++) {
				JSONArray list = Steps.post(SPACE + "listspace&page=" + p, "userid", "10001").getJSONObject("data")
						.getJSONArray("list");
				for (int i = 0; i < list.length(); i++) {
					if (list.getJSONObject(i).getString("content").equals(content)) {
						return list.getJSONObject(i);
					}
				}
			}
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
		throw new AssertionError("no entry " + content);
	}

	private static ListView feedList(Activity circle) {
		return ((PullToRefreshListView) circle.findViewById(R.id.lv_logs)).getRefreshableView();
	}

	@Test
	public void feedPublishLikeCommentReplyAndDelete() throws Exception {
		// Eleven entries by 10002, numbered 1 to 11, push older entries down, so page 1 stops
		// before entry 1, and that entry and MINE appear only after the pull up.
		for (int i = 1; i <= 11; i++) {
			stubserver.Me.addSpace("10002", "今日行情" + i, new ArrayList<String>());
		}
		// A comment by 10002 on MINE, whose shown text the reply step later taps.
		Steps.post(SPACE + "addcomment", "userid", "10002", "pid", entry(MINE).getString("id"), "content", "有货吗？");

		Activity me = Steps.tab("13800000001");
		Activity circle = Steps.open(me, "商圈");
		ListView feed = feedList(circle);
		Steps.await(circle, "first page", () -> Steps.row(feed, "今日行情2") >= 0);
		assertTrue(Steps.row(feed, "今日行情1") < 0);
		Steps.pullUp((PullToRefreshListView) circle.findViewById(R.id.lv_logs));
		Steps.await(circle, "second page", () -> Steps.row(feed, MINE) >= 0);

		Activity push = Steps.open(circle, "发布");
		assertTrue(push instanceof PushBusinessCircleActivity);
		// Publishing with no text and no photo is refused with a toast.
		Steps.tap(push, "发布");
		assertEquals("请输入内容或选择图片", Steps.toast());
		AppDriver.type(push, R.id.et_content, "新到一批三星，欢迎选购");
		// Cell 0 of the image grid opens the photo dialog; its camera choice leads to takePhoto,
		// which supplies a blue picture.
		Steps.item((GridView) push.findViewById(R.id.gv_images), 0);
		Steps.tapInDialog("拍照");
		Steps.takePhoto(push, Color.BLUE);
		// Robolectric's geocoder knows no address, so the place cannot be named
		Steps.tap(push, "位置");
		// The location step has to end in its failure text, and publishing then still goes ahead
		// without a place.
		Steps.awaitText(push, "定位失败");
		Steps.tap(push, "发布");
		Steps.await(push, "published", () -> push.isFinishing());
		// The closed publish screen's result is handed back so the feed shows the new entry at row
		// 2 as Steps.row counts.
		Steps.handBack(circle, push);
		JSONObject mine = feed("10001").getJSONObject(0);
		assertEquals("新到一批三星，欢迎选购", mine.getString("content"));
		assertEquals(1, mine.getJSONArray("photo").length());
		Steps.await(circle, "new entry on top", () -> Steps.row(feed, "新到一批三星，欢迎选购") == 2);
		feed.setSelection(0);
		AppDriver.idleFor(100);
		AppDriver.show(circle, "me-circle-published");

		// The like must agree in two places: the row label changing to 已赞 and zancount "1" on the
		// server.
		Steps.tap(Steps.rowView(feed, THEIRS).findViewById(R.id.ll_zan));
		Steps.await(circle, "liked",
				() -> "已赞".equals(((TextView) Steps.rowView(feed, THEIRS).findViewById(R.id.tv_zan)).getText().toString()));
		assertEquals("1", entry(THEIRS).getString("zancount"));

		Steps.tap(Steps.rowView(feed, THEIRS).findViewById(R.id.ll_pinglun));
		AppDriver.type(circle, R.id.et_pinglun, "价格多少？");
		Steps.tap(circle.findViewById(R.id.btn_pinglun));
		Steps.await(circle, "commented", () -> "发表评论成功".equals(Steps.toast()));
		assertEquals("价格多少？", entry(THEIRS).getJSONArray("commentlist").getJSONObject(0).getString("content"));

		View row = Steps.rowView(feed, MINE);
		// Tapping the shown comment, the commenter's name and text joined by a colon, starts a
		// reply; it is stored as the second comment with lid 10002, the commenter.
		Steps.tap(Steps.find(row, "深港通讯:有货吗？"));
		AppDriver.type(circle, R.id.et_pinglun, "有，欢迎来店");
		Steps.tap(circle.findViewById(R.id.btn_pinglun));
		Steps.await(circle, "replied", () -> entry(MINE).optString("commentcount").equals("2"));
		JSONObject reply = entry(MINE).getJSONArray("commentlist").getJSONObject(1);
		assertEquals("10002", reply.getString("lid"));
		assertEquals("有，欢迎来店", reply.getString("content"));

		// Deleting the published entry needs a confirm in a dialog; afterwards entry 11, the last
		// one added, is again first in the feed.
		Steps.tap(Steps.rowView(feed, "新到一批三星，欢迎选购").findViewById(R.id.iv_delete));
		Steps.tapInDialog("确定");
		Steps.await(circle, "deleted", () -> "删除成功".equals(Steps.toast()));
		assertTrue(Steps.row(feed, "新到一批三星，欢迎选购") < 0);
		assertEquals("今日行情11", feed("10001").getJSONObject(0).getString("content"));
	}

	@Test
	public void theOwnersMessagesOpenTheEntryWhereLikesAndCommentsWork() throws Exception {
		// 深港通讯 comments on 华强数码's entry while 华强数码 is logged out
		Activity theirMain = AppDriver.login("13800000002", "123456");
		// The second seed account opens the circle from its own Me tab.
		Activity theirs = Steps.open(AppDriver.tab(theirMain, R.id.rb_wo), "商圈");
		ListView feed = feedList(theirs);
		Steps.await(theirs, "the entry", () -> Steps.row(feed, MINE) >= 0);
		Steps.tap(Steps.rowView(feed, MINE).findViewById(R.id.ll_pinglun));
		AppDriver.type(theirs, R.id.et_pinglun, "有货吗？");
		Steps.tap(theirs.findViewById(R.id.btn_pinglun));
		Steps.await(theirs, "commented", () -> "发表评论成功".equals(Steps.toast()));
		AppDriver.destroy(theirMain);

		Activity me = Steps.tab("13800000001");
		Activity circle = Steps.open(me, "商圈");
		// The owner's circle screen shows one new message for that comment, and tapping the notice
		// opens the message list.
		Steps.awaitText(circle, "1条新消息");
		Activity messages = Steps.open(circle, "1条新消息");
		assertTrue(messages instanceof ActivityMessageList);
		ListView list = ((PullToRefreshListView) messages.findViewById(R.id.lv_messages_list)).getRefreshableView();
		Steps.await(messages, "message", () -> Steps.row(list, "有货吗？") >= 0);
		AppDriver.show(messages, "me-circle-messages");
		Steps.pick(list, "有货吗？");
		// Picking the message starts the entry's detail screen, which AppDriver.follow opens
		// without the class check that Shop.next makes.
		Activity detail = AppDriver.follow(messages);
		assertTrue(detail instanceof BusinessCircleDetailActivity);
		Steps.awaitText(detail, MINE);

		Steps.tap(detail, "赞");
		Steps.await(detail, "liked", () -> "已赞".equals(Steps.toast()));
		// Liking from the detail puts user 10001 first in zanlist.
		assertEquals("10001", entry(MINE).getJSONArray("zanlist").getJSONObject(0).getString("userid"));

		AppDriver.type(detail, R.id.et_comment, "谢谢关注");
		Steps.tap(detail, "发送");
		Steps.await(detail, "commented", () -> "发表评论成功".equals(Steps.toast()));
		ListView comments = (ListView) detail.findViewById(R.id.lv_comments);
		Steps.pick(comments, "有货吗？");
		AppDriver.type(detail, R.id.et_comment, "有的");
		Steps.tap(detail, "发送");
		// The plain comment becomes index 1, and the reply to the picked earlier comment becomes
		// index 2 with lid 10002, so the count reaches 3.
		Steps.await(detail, "replied", () -> entry(MINE).optString("commentcount").equals("3"));
		JSONArray all = entry(MINE).getJSONArray("commentlist");
		assertEquals("谢谢关注", all.getJSONObject(1).getString("content"));
		assertEquals("10002", all.getJSONObject(2).getString("lid"));
		AppDriver.show(detail, "me-circle-detail");
	}
}
