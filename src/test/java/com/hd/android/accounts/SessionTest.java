/*
 * Tests the two ways a session ends, each starting from a login with the stub server reset.
 * Logging out from Settings with the confirm dialog starts the login screen, finishes both
 * MainActivity and SettingActivity, and leaves the chat with no current user. A chat conflict,
 * raised after the app's requested services have been created, shows the notice dialog. Pressing
 * its button starts login and finishes the Me tab.
 */
package com.hd.android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.LoginActivity;
import com.hd.android.ui.activity.MyActivity;
import com.hd.android.ui.activity.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Jobs 5 and 6: log out, and being logged in on another device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox of the other tests that start the server
public class SessionTest {

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	@Test
	public void logoutFromSettingsReturnsToLoginAndLeavesTheChat() {
		Activity main = AppDriver.login("13800000001", "123456");
		MyActivity my = (MyActivity) AppDriver.tab(main, R.id.rb_wo);
		// Lets the Me tab finish loading before its handler is called.
		AppDriver.idleFor(1000);
		my.setting(null);
		SettingActivity setting = (SettingActivity) AppDriver.follow(my);
		setting.exit(null);
		// Logout only goes ahead once the confirm dialog is accepted.
		Steps.sure();
		assertEquals(LoginActivity.class, Steps.started(main));
		assertTrue(main.isFinishing() && setting.isFinishing());
		// No current chat user means the app also signed out of the chat.
		assertNull(EMChatManager.getInstance().getCurrentUser());
	}

	@Test
	public void loginOnAnotherDeviceShowsTheNoticeAndReturnsToLogin() {
		Activity main = AppDriver.login("13800000001", "123456");
		// Creates the services the app asked to start, so they are running before the conflict is
		// raised.
		Steps.startServices();
		MyActivity my = (MyActivity) AppDriver.tab(main, R.id.rb_wo);
		EMChatManager.getInstance().simulateConflict();
		AppDriver.idle();
		// The notice must be the latest dialog and be showing, with the expected message.
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertEquals("同一帐号已在其他设备登录", ((TextView) notice.findViewById(R.id.alert_message)).getText().toString());
		notice.findViewById(R.id.btn_sure).performClick();
		AppDriver.idle();
		assertEquals(LoginActivity.class, Steps.started(main));
		assertTrue(my.isFinishing());
	}
}
