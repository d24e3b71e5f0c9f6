/*
 * Checks, straight through the API, rules the UI tests lean on. Board lists page ten posts, newest
 * first, alongside a total count. A post or a deal may be deleted only by its owner. The new-reply
 * flag clears once the replies list is read. titles turns a list reply into the total followed by
 * each title in order.
 */
package com.hd.android.community;

import static com.hd.android.community.Shequ.*;
import static org.junit.Assert.assertEquals;

import com.hd.android.AppDriver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The server rules the community jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	/**
	 * Builds the total and then the titles, space separated; a page past the end gives just the
	 * total, e.g. "13".
	 */
	private static String titles(JSONObject reply) {
		StringBuilder sb = new StringBuilder(reply.optJSONObject("data").optString("sums"));
		for (int i = 0; i < reply.optJSONObject("data").optJSONArray("list").length(); i++) {
			sb.append(' ').append(reply.optJSONObject("data").optJSONArray("list").optJSONObject(i).optString("title"));
		}
		return sb.toString();
	}

	@Test
	public void boardsPageTenPostsNewestFirst() {
		// Twelve new posts plus the one already on board 3 make 13: page one holds 配件12 down to
		// 配件3, page two 配件2, 配件1 and the older post, and page three is empty.
		for (int i = 1; i <= 12; i++) {
			call("y_formadd", "uid", userid(SG), "typeid", "3", "catid", "11", "title", "配件" + i, "content", "批发");
		}
		assertEquals("13 配件12 配件11 配件10 配件9 配件8 配件7 配件6 配件5 配件4 配件3",
				titles(call("y_zhuti_list", "typeid", "3", "page", "1")));
		assertEquals("13 配件2 配件1 原装充电器批发", titles(call("y_zhuti_list", "typeid", "3", "page", "2")));
		assertEquals("13", titles(call("y_zhuti_list", "typeid", "3", "page", "3")));
	}

	@Test
	public void usersDeleteOnlyTheirOwnPostsAndBigDeals() {
		String post = call("y_formadd", "uid", userid(HQ), "typeid", "1", "catid", "11", "title", "现货", "content", "有")
				.optJSONObject("data").optString("id");
		assertEquals("只能删除自己的帖子", call("deltie", "id", post, "userid", userid(SG)).optString("msg"));
		// Without a userid the delete fails with code -1.
		assertEquals("-1", call("deltie", "id", post).optString("code"));
		assertEquals("1", call("deltie", "id", post, "userid", userid(HQ)).optString("code"));
		// Deleting the same post again says it no longer exists.
		assertEquals("帖子不存在", call("deltie", "id", post, "userid", userid(HQ)).optString("msg"));

		String deal = call("add_largebill", "userid", userid(HQ), "product", "小米", "num", "10", "fenlei", "11")
				.optJSONObject("data").optString("id");
		assertEquals("只能删除自己发布的信息", call("del_largebill", "id", deal, "userid", userid(SG)).optString("msg"));
		assertEquals("1", call("del_largebill", "id", deal, "userid", userid(HQ)).optString("code"));
	}

	@Test
	public void repliesCountAsNewUntilTheRepliesPageIsRead() {
		String pid = call("y_formadd", "uid", userid(HQ), "typeid", "1", "title", "现货", "content", "有")
				.optJSONObject("data").optString("id");
		call("addcomment", "pid", pid, "userid", userid(SG), "content", "多少钱", "parent_id", "0");
		// HQ's comment on its own post is not counted, so one new reply is reported, not two.
		call("addcomment", "pid", pid, "userid", userid(HQ), "content", "私聊", "parent_id", "0");
		assertEquals("1", get("http://www.app-host.example/app.php?op=list&act=has_comment_dongtai&userid=" + userid(HQ)));
		// Reading the first replies page clears the flag, which then reads 0.
		assertEquals("1", call("comment_dongtai", "userid", userid(HQ), "page", "1").optJSONObject("data").optString("sums"));
		assertEquals("0", get("http://www.app-host.example/app.php?op=list&act=has_comment_dongtai&userid=" + userid(HQ)));
	}
}
