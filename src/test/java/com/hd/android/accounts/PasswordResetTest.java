/*
 * Resets a password with a code sent through the stub SMS gateway. An unregistered phone is
 * refused before any code is sent. For a registered phone, a wrong code is refused and the right
 * code opens the new-password screen. Saving closes it, after which the old password is refused
 * and the new one opens MainActivity.
 */
package com.hd.android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.LSInputNewPasswordActivity;
import com.hd.android.ui.activity.LSInputPhoneActivity;
import com.hd.android.ui.activity.LoginActivity;
import com.hd.android.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/** Reset the password by a code sent through the SMS gateway. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox of the other tests that start the server
public class PasswordResetTest {

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	@Test
	public void codeFromTheGatewaySetsANewPassword() {
		LoginActivity login = AppDriver.launch(LoginActivity.class);
		login.renzheng(null);
		LSInputPhoneActivity phone = (LSInputPhoneActivity) AppDriver.follow(login);
		AppDriver.type(phone, R.id.et_phone, "13900000000");
		phone.getCode(null);
		// Confirms the dialog that getCode shows before the request goes out.
		Steps.sure();
		Steps.toast("该号码未注册");

		AppDriver.type(phone, R.id.et_phone, "13800000002");
		phone.getCode(null);
		Steps.sure();
		// The code reaches the gateway asynchronously, so the test waits for it before reading.
		assertTrue(AppDriver.waitFor(() -> StubServer.lastSmsCode("13800000002") != null));
		String code = StubServer.lastSmsCode("13800000002");
		// Any code but the real one: if the real code is 1111, 2222 is used.
		AppDriver.type(phone, R.id.et_code, code.equals("1111") ? "2222" : "1111");
		phone.next(null);
		Steps.toast("验证码输入错误");
		AppDriver.type(phone, R.id.et_code, code);
		phone.next(null);
		LSInputNewPasswordActivity pwd = (LSInputNewPasswordActivity) AppDriver.follow(phone);
		AppDriver.type(pwd, R.id.et_pwd2, "newpass1");
		pwd.alter(null);
		Steps.toast("修改成功，请重新登录");
		assertTrue(pwd.isFinishing());

		// The old password must now fail.
		Steps.tryLogin("13800000002", "123456");
		Steps.toast("密码错误");
		assertEquals(MainActivity.class, Steps.started(Steps.tryLogin("13800000002", "newpass1")));
	}
}
