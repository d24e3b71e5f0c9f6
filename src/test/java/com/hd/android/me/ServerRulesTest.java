/*
 * Posts forms straight to the local server, with no screen involved. It pins down the rules the 我
 * tab screens show: following is a toggle, it may not target oneself, and it moves the counts on
 * both sides. A circle entry can be deleted only by the account that posted it. Replies are JSON
 * objects whose code field is "1" on success and "-1" on refusal.
 */
package com.hd.android.me;

import static org.junit.Assert.assertEquals;

import com.hd.android.AppDriver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/** The server rules the 我 tab rests on: follow counts, who may delete a business circle entry. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerRulesTest {

	private static final String APP = "http://www.app-server.example/app.php?op=";

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	/**
	 * Returns the user's profile as the viewer sees it: fensisum is the user's fan count,
	 * guanzhunum is how many the user follows, and guanzhu says whether the viewer follows them.
	 */
	private static JSONObject info(String viewer, String user) throws Exception {
		return Steps.post(APP + "user&act=infog", "userid", viewer, "fid", user).getJSONObject("data");
	}

	@Test
	public void aFollowCountsOnBothSidesAndASecondOneTakesItBack() throws Exception {
		// Following oneself is refused with code -1.
		assertEquals("-1", Steps.post(APP + "user&act=guanzhu", "userid", "10001", "fid", "10001").getString("code"));
		assertEquals("1", Steps.post(APP + "user&act=guanzhu", "userid", "10001", "fid", "10002").getString("code"));
		assertEquals("1", info("10001", "10002").getString("fensisum"));
		assertEquals("yes", info("10001", "10002").getString("guanzhu"));
		assertEquals("1", info("10002", "10001").getString("guanzhunum"));
		assertEquals("0", info("10002", "10001").getString("fensisum"));
		// myguanzhu lists whom userid follows and guanzhumy lists who follows userid, so 10002
		// shows up in the first list and 10001 in the second.
		JSONObject mine = Steps.post(APP + "user&act=myguanzhu&page=1", "userid", "10001", "fid", "10001").getJSONObject("data");
		assertEquals("1", mine.getString("sums"));
		assertEquals("10002", mine.getJSONArray("list").getJSONObject(0).getString("userid"));
		JSONObject theirs = Steps.post(APP + "user&act=guanzhumy&page=1", "userid", "10002", "fid", "10002").getJSONObject("data");
		assertEquals("10001", theirs.getJSONArray("list").getJSONObject(0).getString("userid"));

		// Posting the same follow again undoes it, and both counts drop from 1 back to 0.
		Steps.post(APP + "user&act=guanzhu", "userid", "10001", "fid", "10002");
		assertEquals("0", info("10001", "10002").getString("fensisum"));
		assertEquals("0", info("10002", "10001").getString("guanzhunum"));
	}

	@Test
	public void onlyItsOwnerDeletesACircleEntry() throws Exception {
		JSONObject newest = Steps.post(APP + "space&act=listspace&page=1", "userid", "10001").getJSONObject("data")
				.getJSONArray("list").getJSONObject(0);
		assertEquals("10002", newest.getString("userid"));
		String id = newest.getString("id");
		// The refusal carries both code -1 and a message naming the rule.
		JSONObject refused = Steps.post(APP + "space&act=delspace", "userid", "10001", "id", id);
		assertEquals("-1", refused.getString("code"));
		assertEquals("只能删除自己发布的动态", refused.getString("msg"));
		assertEquals("1", Steps.post(APP + "space&act=delspace", "userid", "10002", "id", id).getString("code"));
		// sums counts the entries left after the owner's own delete succeeds.
		assertEquals("1", Steps.post(APP + "space&act=listspace&page=1", "userid", "10001").getJSONObject("data")
				.getString("sums"));
	}
}
