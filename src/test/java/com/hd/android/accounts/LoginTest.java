/*
 * Tests the login screen against the stub server, reset before each test. Empty fields and a wrong
 * password are each refused with a toast, and no screen opens. A wrong-password answer still
 * reaches the screen after a garbage collection. A right password signs in to the chat with the
 * phone number and stores a token that maps to the same account. It then opens MainActivity, whose
 * five tabs each start the expected screen.
 */
package com.hd.android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.easemob.chat.EMChatManager;
import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.LoginActivity;
import com.hd.android.ui.activity.MainActivity;
import com.hd.android.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;
import stubserver.Store;

/** Log in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	@Test
	public void emptyFieldsAndWrongPasswordAreRefused() {
		LoginActivity login = Steps.tryLogin("", "123456");
		Steps.toast("请输入手机号码");
		login = Steps.tryLogin("13800000001", "");
		Steps.toast("请输入密码");
		login = Steps.tryLogin("13800000001", "654321");
		Steps.toast("密码错误");
		// Only the last refused login is checked, and it must have started no screen.
		assertNull(AppDriver.nextStarted(login));
	}

	/** The answer reaches the screen even when memory is collected before the main thread gets to it. */
	@Test
	public void theAnswerOutlastsAGarbageCollection() throws InterruptedException {
		LoginActivity login = AppDriver.launch(LoginActivity.class);
		AppDriver.type(login, R.id.et_username, "13800000001");
		AppDriver.type(login, R.id.et_password, "654321");
		// Called like a click handler, with a null view.
		login.login(null);
		// Polls up to 3000 × 10 ms, that is 30 s, for the request to finish, then collects garbage
		// before the main thread handles the answer.
		for (int i = 0; i < 3000 && !AppDriver.networkIdle(); i++) {
			Thread.sleep(10);
		}
		System.gc();
		Steps.toast("密码错误");
	}

	@Test
	public void rightPasswordLogsInToServerAndChatAndOpensTheFiveTabs() {
		Activity main = AppDriver.login("13800000001", "123456");
		assertTrue(main.getClass().getName(), main instanceof MainActivity);
		assertEquals("13800000001", EMChatManager.getInstance().getCurrentUser());
		String token = PreferenceUtil.getStringValue(RuntimeEnvironment.getApplication(), "token");
		// The token saved in preferences must resolve to the same stored account as the phone
		// number.
		assertEquals(Store.byMobile("13800000001"), Store.byToken(token));
		AppDriver.show(main, "main");
		int[] tabs = { R.id.rb_hy, R.id.rb_mm, R.id.rb_xw, R.id.rb_syq, R.id.rb_wo };
		// Paired with the tab ids by index.
		String[] names = { "ShequActivity", "XiaoxiActivity", "NewsActivity", "MyShopActivity", "MyActivity" };
		for (int i = 0; i < tabs.length; i++) {
			Activity page = AppDriver.tab(main, tabs[i]);
			assertEquals(names[i], page.getClass().getSimpleName());
			AppDriver.show(page, "main-tab-" + i);
		}
	}
}
