/*
 * Creates groups, lists them, chats in them and edits them through the group screens, with B
 * already a friend of A so that A can invite B. The creation test fills each field of the create
 * screen in turn. Each sub-screen is opened with Steps.followForResult, its result is returned
 * with Steps.result, and the test then checks the group Social stores and a message reaching B.
 * The recreation test seeds a group by API and rebuilds GroupActivity from a controller. The
 * description test launches EtGroupDesActivity and checks the owner-only rule both on screen and
 * on the server.
 */
package com.hd.android.social;

import static com.hd.android.social.Steps.A;
import static com.hd.android.social.Steps.B;
import static com.hd.android.social.Steps.B_NAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.EMChatActivity;
import com.hd.android.ui.activity.EtGroupDesActivity;
import com.hd.android.ui.activity.GroupActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Social;
import stubserver.StubServer;

/**
 * Groups, from the 群组 row of the friends page. Nothing in the code starts EtGroupDesActivity, so
 * the test opens it directly, with the extras its reader takes from a row of my groups.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupsTest {

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	@Test
	public void aGroupIsCreatedWithItsDetailsListedInMyGroupsAndChattedIn() throws Exception {
		Social.befriend(Steps.id(A), Steps.id(B));
		Activity friends = Steps.messages(A);
		Steps.tapIn(Steps.friends(friends), "群组", R.id.ll_group);
		GroupActivity groups = (GroupActivity) AppDriver.follow(friends);
		Steps.press(groups, "新建");
		// followForResult also sets the calling activity, so the started screen can return a
		// result. Each such result is handed back later with Steps.result.
		Activity create = Steps.followForResult(groups);
		Steps.press(create, "创建群组");
		// Creating with no name is rejected with a toast before any other field is filled.
		assertEquals("群组名称不能为空", ShadowToast.getTextOfLatestToast());

		Steps.press(create, "群头像");
		// The avatar dialog has no button id to look up, so pressIn searches its whole view tree
		// for the album button by its label.
		pressIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择");
		Intent pick = shadowOf(create).getNextStartedActivity();
		// The album picker never runs. Its request is answered directly with a dataList extra that
		// holds the path of the PNG written by image().
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("dataList", new ArrayList<String>(Arrays.asList(image()))));
		AppDriver.type(create, R.id.edit_groupname, "华强北批发群");

		Steps.press(create, "群组简介");
		Activity des = Steps.followForResult(create);
		AppDriver.type(des, R.id.et_des, "苹果三星现货批发");
		Steps.press(des, "完成");
		// Hands the description screen's result back to the create screen; without this step the
		// create screen never gets the text.
		Steps.result(create, des);

		Steps.press(create, "群组标签");
		Activity tags = Steps.followForResult(create);
		AdapterView<?> model = (AdapterView<?>) tags.findViewById(R.id.gv_model);
		// The tag grid fills later, so the test waits until it offers more than one model before
		// tapping.
		AppDriver.waitFor(() -> model.getAdapter().getCount() > 1);
		Steps.tap(model, "苹果");
		Steps.tap((AdapterView<?>) tags.findViewById(R.id.gv_version), "国行");
		Steps.tap((AdapterView<?>) tags.findViewById(R.id.gv_new_or_old), "全新");
		Steps.press(tags, "完成");
		Steps.result(create, tags);

		Steps.press(create, "群组地址");
		// The address picker is a dialog with a province list and a city list, and the city list
		// shows 深圳 only after a province is tapped.
		AdapterView<?> provinces = (AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.lv_parnet);
		AdapterView<?> cities = (AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.lv_child);
		AppDriver.waitFor(() -> provinces.getAdapter() != null);
		Steps.tap(provinces, "广东");
		AppDriver.waitFor(() -> cities.getAdapter() != null && Steps.rows(cities).contains("深圳"));
		Steps.tap(cities, "深圳");

		Steps.press(create, "邀请好友");
		Activity pickFriends = Steps.followForResult(create);
		Steps.tap((AdapterView<?>) pickFriends.findViewById(R.id.list), B_NAME);
		Steps.press(pickFriends, "确定");
		Steps.result(create, pickFriends);

		Steps.press(create, "创建群组");
		AppDriver.waitFor(() -> create.isFinishing());
		// Creating finishes the screen. Its result goes back to the groups screen, which must then
		// list the group with its 2 members, A and B.
		Steps.result(groups, create);
		AdapterView<?> mine = (AdapterView<?>) groups.findViewById(R.id.list);
		AppDriver.waitFor(() -> Steps.rows(mine).contains("华强北批发群 2人"));
		Social.Group g = Social.group("华强北批发群");
		assertEquals("苹果三星现货批发", g.descscription);
		assertEquals("苹果,国行,全新", g.tags);
		assertEquals("广东,深圳", g.address);
		// Members are stored with the creator first, followed by the invitees.
		assertEquals(Arrays.asList(Steps.id(A), Steps.id(B)), g.members);
		// The avatar was uploaded, so the group's image path starts with /upload/.
		assertTrue(g.img.startsWith("/upload/"));

		Steps.tap(mine, "华强北批发群");
		Activity chat = AppDriver.follow(groups);
		AppDriver.type(chat, R.id.et_sendmessage, "今晚到货");
		AppDriver.click(chat, R.id.btn_send);

		Activity xiaoxi = Steps.messages(B);
		AdapterView<?> hers = (AdapterView<?>) xiaoxi.findViewById(R.id.list);
		// B's conversation row shows an unread count of 1, the group id as its title, the time and
		// the text.
		assertTrue(Steps.rows(hers), Steps.rows(hers).contains("1 " + g.groupid + " 刚刚 今晚到货"));
		Steps.tap(hers, "今晚到货");
		chat = AppDriver.follow(xiaoxi);
		// The default of 1 is only used when the extra is absent; the row must open the chat with
		// the group chat type.
		assertEquals(EMChatActivity.CHATTYPE_GROUP, chat.getIntent().getIntExtra("chatType", 1));
		assertTrue(Steps.rows((AdapterView<?>) chat.findViewById(R.id.list)).contains("今晚到货"));
	}

	/** The system recreates the groups screen (a rotation, or after the process died) with the 推荐 tab open. */
	@Test
	public void theGroupsScreenComesBackWhenRecreated() throws Exception {
		// A creates the group through the API with one invitee, which is why the list later shows
		// it with 2 members.
		Steps.call("im", "create", "userid", String.valueOf(Steps.id(A)), "name", "华强北批发群", "descscription", "",
				"fids[]", B);
		AppDriver.login(A, "123456");
		// The controller builds GroupActivity on its own and takes it through setup to a resumed,
		// visible screen.
		ActivityController<GroupActivity> screen = Robolectric.buildActivity(GroupActivity.class).setup();
		AppDriver.click(screen.get(), R.id.tuijian_group);
		// Recreating destroys and rebuilds the activity, as a rotation does. screen.get() then
		// returns the new instance, so every view after this is looked up from it.
		screen.recreate();
		AppDriver.click(screen.get(), R.id.wo_group);
		AdapterView<?> mine = (AdapterView<?>) screen.get().findViewById(R.id.list);
		assertTrue(AppDriver.waitFor(() -> Steps.rows(mine).contains("华强北批发群 2人")));
		// After the tabs are switched on the rebuilt screen, the fragment container must hold
		// exactly two children.
		assertEquals(2, ((ViewGroup) screen.get().findViewById(R.id.flayout_group)).getChildCount());
	}

	/**
	 * Clicks every Button under root whose text equals the label, searching depth first. It keeps
	 * searching after a match and idles after each view it visits.
	 */
	private static void pressIn(View root, String label) {
		if (root instanceof Button && label.equals(((Button) root).getText().toString())) {
			root.performClick();
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				pressIn(((ViewGroup) root).getChildAt(i), label);
			}
		}
		AppDriver.idle();
	}

	/**
	 * Writes an 8 by 8 ARGB PNG named group.png into the app's cache directory, replacing any
	 * earlier file, and returns its path.
	 */
	private static String image() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "group.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f.getPath();
	}

	/** Only a group's owner may edit its description: the screen shows others no editor, the server refuses them. */
	@Test
	public void onlyTheOwnerEditsTheGroupDescription() throws Exception {
		String a = String.valueOf(Steps.id(A));
		String b = String.valueOf(Steps.id(B));
		String groupid = Steps.call("im", "create", "userid", a, "name", "华强北批发群", "descscription", "旧简介",
				"fids[]", B).getJSONObject("data").getString("groupid");
		// These are the extras the screen reads: the group id, the owner's id and the current
		// description.
		Intent row = new Intent().putExtra("groupid", groupid).putExtra("ownerid", a).putExtra("data", "旧简介");

		// As B, a member who is not the owner, the screen hides its ok button, and a direct update
		// through the API is refused.
		AppDriver.login(B, "123456");
		Activity other = AppDriver.launch(EtGroupDesActivity.class, row);
		assertEquals(View.GONE, other.findViewById(R.id.btn_ok).getVisibility());
		assertEquals("只有群主可以修改群组简介", Steps.call("im", "update", "userid", b, "chatgroup_id", groupid,
				"descscription", "改了").getString("msg"));

		AppDriver.login(A, "123456");
		Activity owner = AppDriver.launch(EtGroupDesActivity.class, row);
		AppDriver.type(owner, R.id.et_des, "新简介");
		AppDriver.click(owner, R.id.btn_ok);
		// As A, typing and pressing ok sends the update, and the test waits until Social has the
		// new text.
		AppDriver.waitFor(() -> "新简介".equals(Social.group(groupid).descscription));
		assertEquals("新简介", Social.group(groupid).descscription);
	}
}
