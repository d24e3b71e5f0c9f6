package com.hd.android.accounts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;

import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.LoginActivity;
import com.hd.android.ui.activity.RegisterFirstActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Steps of the account screens that several tests take. */
final class Steps {

	private Steps() {
	}

	/** Waits for the app to show that toast. */
	static void toast(String text) {
		assertTrue("toast \"" + text + "\", last was \"" + ShadowToast.getTextOfLatestToast() + "\"",
				AppDriver.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
	}

	/** Confirms the dialog the app shows last. */
	static void sure() {
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btn_sure).performClick();
		AppDriver.idle();
	}

	/** Logs in on a fresh login screen; returns it once it has started the next screen or toasted. */
	static LoginActivity tryLogin(String phone, String password) {
		ShadowToast.reset();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// screens opened before stay unopened
		}
		LoginActivity login = AppDriver.launch(LoginActivity.class);
		AppDriver.type(login, R.id.et_username, phone);
		AppDriver.type(login, R.id.et_password, password);
		login.login(null);
		AppDriver.waitFor(() -> AppDriver.nextStarted(login) != null || ShadowToast.getTextOfLatestToast() != null);
		return login;
	}

	/** The register screen, opened from the login screen. */
	static RegisterFirstActivity openRegister() {
		LoginActivity login = AppDriver.launch(LoginActivity.class);
		login.reg(null);
		return (RegisterFirstActivity) AppDriver.follow(login);
	}

	/** Fills the register screen, gets the SMS code and registers; the screen then opens the next step. */
	static void register(RegisterFirstActivity reg, String name, String phone, String password) {
		AppDriver.type(reg, R.id.et_username, name);
		AppDriver.type(reg, R.id.et_phone, phone);
		reg.getCode(null);
		sure();
		toast("验证码已发送到你的手机");
		AppDriver.type(reg, R.id.et_pwd, password);
		AppDriver.type(reg, R.id.et_verification, StubServer.lastSmsCode(phone));
		reg.next(null);
		assertTrue(AppDriver.waitFor(() -> AppDriver.nextStarted(reg) != null));
	}

	/** Creates the services the app asked to start, as the system would. */
	static void startServices() {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
				Robolectric.buildService(cls, i).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The screen an activity started, as its class. */
	static Class<?> started(Activity a) {
		Intent i = AppDriver.nextStarted(a);
		try {
			return i == null ? null : Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
