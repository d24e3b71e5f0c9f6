/*
 * Covers registration in three tests against the stub server, reset before each. The first
 * register screen refuses a taken name, a registered phone and a wrong code, then registers with
 * the right code, and the new account can log in. The longer registration picks a brand and a
 * version, a business type and an introduction. It checks that these are stored on the account and
 * that the OK results passed back down the chain close each register screen. The verification test
 * opens from the Me tab, needs two pictures from the image picker and two contacts, and marks the
 * account as verified.
 */
package com.hd.android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.MainActivity;
import com.hd.android.ui.activity.MyActivity;
import com.hd.android.ui.activity.RegisterFirstActivity;
import com.hd.android.ui.activity.RegisterSecondActivity;
import com.hd.android.ui.activity.RegisterThirdActivity;
import com.hd.android.ui.activity.RegisterWaitActivity;
import com.hd.android.ui.activity.RenzhengActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import stubserver.Store;

/** Jobs 1 and 2: register from the login screen, the longer registration, the verification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox of the other tests that start the server
public class RegisterTest {

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	@Test
	public void takenNameRegisteredPhoneAndWrongCodeAreRefusedTheRightCodeRegisters() {
		RegisterFirstActivity reg = Steps.openRegister();
		AppDriver.type(reg, R.id.et_username, "华强数码");
		// The name is checked as it is typed, and the is_register view becomes visible when the
		// name is taken. The test waits for that before pressing next.
		assertTrue(AppDriver.waitFor(() -> reg.findViewById(R.id.is_register).getVisibility() == View.VISIBLE));
		reg.next(null);
		Steps.toast("用户名已存在");

		AppDriver.type(reg, R.id.et_username, "新城通讯");
		// A phone that is already registered in the stub store.
		AppDriver.type(reg, R.id.et_phone, "13800000002");
		reg.getCode(null);
		Steps.sure();
		Steps.toast("该号码已被注册");

		AppDriver.type(reg, R.id.et_phone, "13900000009");
		reg.getCode(null);
		Steps.sure();
		Steps.toast("验证码已发送到你的手机");
		// Read only after the toast confirms the send, so the gateway already holds the code.
		String code = StubServer.lastSmsCode("13900000009");
		AppDriver.type(reg, R.id.et_pwd, "abc123");
		// Any code but the real one: if the real code is 1111, 2222 is used.
		AppDriver.type(reg, R.id.et_verification, code.equals("1111") ? "2222" : "1111");
		reg.next(null);
		Steps.toast("验证码错误");

		AppDriver.type(reg, R.id.et_verification, code);
		reg.next(null);
		Steps.toast("注册成功");
		assertEquals(RegisterSecondActivity.class, Steps.started(reg));
		assertEquals(MainActivity.class, Steps.started(Steps.tryLogin("13900000009", "abc123")));
	}

	@Test
	public void longerRegistrationSendsBrandsAreaAndBusinessTypeThenWaits() {
		RegisterFirstActivity reg = Steps.openRegister();
		Steps.register(reg, "新城通讯", "13900000009", "abc123");
		// Kept so that the second screen's result can be returned against this intent at the end.
		Intent toSecond = AppDriver.nextStarted(reg);
		RegisterSecondActivity second = (RegisterSecondActivity) AppDriver.follow(reg);
		GridView models = (GridView) second.findViewById(R.id.gv_model);
		GridView versions = (GridView) second.findViewById(R.id.gv_banben);
		// Both grids load their items from the server, so the test waits until each has at least
		// one before picking.
		assertTrue(AppDriver.waitFor(() -> models.getAdapter().getCount() > 0 && versions.getAdapter().getCount() > 0));
		second.next(null);
		Steps.toast("至少选择一个品牌型号");
		// Position 2 with id 2 in the models grid, then position 1 in the versions grid; the next
		// press is refused until a model is picked.
		models.performItemClick(null, 2, 2);
		versions.performItemClick(null, 1, 1);
		second.next(null);

		Intent toThird = AppDriver.nextStarted(second);
		RegisterThirdActivity third = (RegisterThirdActivity) AppDriver.follow(second);
		AppDriver.click(third, R.id.rb_pfs);
		AppDriver.type(third, R.id.et_jianjie, "手机批发");
		third.next(null);
		assertTrue(AppDriver.waitFor(() -> AppDriver.nextStarted(third) != null));
		assertEquals(RegisterWaitActivity.class, Steps.started(third));
		Store.Account a = Store.byMobile("13900000009");
		// The five stored fields are compared as one joined string, so a failure shows all of them
		// together.
		assertEquals("3|2|328|2|手机批发", a.product + "|" + a.banben + "|" + a.diqu + "|" + a.sx + "|" + a.jianjie);

		// the results go back along the chain and close the register screens
		assertEquals(Activity.RESULT_OK, shadowOf(third).getResultCode());
		shadowOf(second).receiveResult(toThird, Activity.RESULT_OK,
				shadowOf(third).getResultIntent());
		// The second screen finishes on the OK result from the third, and the first does the same
		// on the result passed up from the second.
		assertTrue(second.isFinishing());
		shadowOf(reg).receiveResult(toSecond, Activity.RESULT_OK,
				shadowOf(second).getResultIntent());
		assertTrue(reg.isFinishing());
	}

	@Test
	public void verificationOpensFromMeAndMarksTheAccount() throws Exception {
		Activity main = AppDriver.login("13800000001", "123456");
		MyActivity my = (MyActivity) AppDriver.tab(main, R.id.rb_wo);
		// Lets the tab finish loading before its handler is called.
		AppDriver.idleFor(1000);
		my.renzheng(null);
		// The start is recorded on main, the tab's parent, not on the tab.
		Intent toRenzheng = AppDriver.nextStarted(main);
		RenzhengActivity ren = (RenzhengActivity) AppDriver.follow(main);
		ren.submit(null);
		Steps.toast("需要上传身份证正面头部像");

		// each picture comes back from the device's image picker
		for (int id : new int[] { R.id.iv_userhead, R.id.iv_yyzz }) {
			// Three bytes are enough for the file the picker returns.
			File f = File.createTempFile("renzheng", ".jpg");
			Files.write(f.toPath(), new byte[] { 1, 2, 3 });
			AppDriver.click(ren, id);
			Intent pick = shadowOf(ren).getNextStartedActivity();
			// Each picture view must open the image picker.
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			shadowOf(ren).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		}
		AppDriver.type(ren, R.id.et_u1, "张三");
		AppDriver.type(ren, R.id.et_p1, "13700000001");
		AppDriver.type(ren, R.id.et_u2, "李四");
		AppDriver.type(ren, R.id.et_p2, "13700000002");
		ren.submit(null);
		Steps.toast("已提交认证");
		// The stub store now marks the account as verified.
		assertEquals("1", Store.byMobile("13800000001").isren);

		assertEquals(Activity.RESULT_OK, shadowOf(ren).getResultCode());
		// on a device the result goes through MainActivity to its tab; Robolectric does not keep
		// the tab as the target, so it is handed to the tab
		shadowOf(my).receiveResult(toRenzheng, Activity.RESULT_OK, shadowOf(ren).getResultIntent());
		// isRen is private, so it is read by reflection.
		assertEquals("yes", ReflectionHelpers.getField(my, "isRen"));
	}
}
