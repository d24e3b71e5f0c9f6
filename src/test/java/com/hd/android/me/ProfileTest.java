/*
 * Edits every field of the logged-in profile through its own sub-screen or dialog, saves once, and
 * reopens the profile to check that the new values come back from the server. Sub-screens are
 * closed by their 完成 button, and Steps.handBack passes their result to the profile screen. The
 * area picker is a two-level dialog, and the avatar comes from a faked camera shot.
 */
package com.hd.android.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.ListView;

import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.PersonInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;
import stubserver.StubServer;

/** My profile: what the server holds, each field edited on its screen, saved, seen again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	/**
	 * A non-empty phone field is taken as the sign that the profile has loaded, so the field
	 * asserts never read a blank screen.
	 */
	private static Activity openProfile(Activity me) {
		Activity setting = Steps.open(me, "设置");
		Activity info = Steps.open(setting, "个人资料");
		assertTrue(info instanceof PersonInfoActivity);
		Steps.await(info, "profile loaded", () -> !Steps.text(info, R.id.tv_phone).isEmpty());
		return info;
	}

	@Test
	public void editEveryFieldSaveAndSeeItAgain() throws Exception {
		Activity me = Steps.tab("13800000001");
		Activity info = openProfile(me);
		assertEquals("华强数码", Steps.text(info, R.id.tv_nick));
		assertEquals("男", Steps.text(info, R.id.tv_sex));
		assertEquals("广东,深圳", Steps.text(info, R.id.tv_area));
		assertEquals("苹果,三星", Steps.text(info, R.id.tv_brand));
		assertEquals("国行,港版", Steps.text(info, R.id.tv_version));

		Activity nick = Steps.open(info, "华强数码");
		AppDriver.type(nick, R.id.et_nick, "华强北数码");
		Steps.tap(nick, "完成");
		// Robolectric does not deliver a finished activity's result by itself, so each edit
		// screen's result is passed back by hand before the next field is edited.
		Steps.handBack(info, nick);

		Activity sex = Steps.open(info, "男");
		Steps.tap(sex, "女");
		Steps.tap(sex, "完成");
		Steps.handBack(info, sex);

		Activity des = Steps.open(info, "手机批发，国行港版现货");
		AppDriver.type(des, R.id.et_des, "全新原装，支持验机");
		Steps.tap(des, "完成");
		Steps.handBack(info, des);

		Steps.tap(info, "广东,深圳");
		Dialog area = null;
		// Keeps the last showing dialog that holds the province list, since the shown-dialog list
		// can also hold dialogs that were dismissed earlier.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			area = d.isShowing() && d.findViewById(R.id.lv_parnet) != null ? d : area;
		}
		ListView provinces = (ListView) area.findViewById(R.id.lv_parnet);
		// Waits for the province list to fill; picking earlier would find no row to tap.
		Steps.await(info, "areas loaded", () -> provinces.getAdapter() != null && provinces.getAdapter().getCount() > 5);
		Steps.pick(provinces, "浙江");
		Steps.pick((ListView) area.findViewById(R.id.lv_child), "杭州");
		// Picking the city is expected to close the dialog as well as set the area.
		assertFalse(area.isShowing());

		Activity brands = Steps.open(info, "苹果,三星");
		Steps.awaitText(brands, "华为");
		Steps.pick((GridView) brands.findViewById(R.id.gv_model), "华为");
		Steps.pick((GridView) brands.findViewById(R.id.gv_banben), "美版");
		Steps.tap(brands, "完成");
		Steps.handBack(info, brands);

		Steps.tap(info, "头像");
		Steps.tapInDialog("拍照");
		// Writes a red 64x48 JPEG to the file the camera intent named and returns RESULT_OK, as a
		// camera app would.
		Steps.takePhoto(info, Color.RED);

		Steps.tap(info, "保存");
		Steps.await(info, "saved", () -> "修改成功".equals(Steps.toast()));
		AppDriver.show(info, "me-profile-edited");
		Store.Account a = Store.byMobile("13800000001");
		// The avatar is checked on the server side, through the account stored under the logged-in
		// mobile.
		assertFalse(a.avatar.isEmpty());

		// Finishing and reopening forces a fresh load, so the asserts below read what the server
		// now holds, not what the edited screen still shows.
		info.finish();
		Activity again = openProfile(me);
		assertEquals("华强北数码", Steps.text(again, R.id.tv_nick));
		assertEquals("女", Steps.text(again, R.id.tv_sex));
		assertEquals("全新原装，支持验机", Steps.text(again, R.id.tv_des));
		assertEquals("浙江,杭州", Steps.text(again, R.id.tv_area));
		assertEquals("华为", Steps.text(again, R.id.tv_brand));
		assertEquals("美版", Steps.text(again, R.id.tv_version));
	}
}
