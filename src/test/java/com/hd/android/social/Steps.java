package com.hd.android.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.hd.android.AppDriver;
import com.hd.android.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

import stubserver.Store;

/** Steps the social tests share: two accounts, list rows, and results. */
final class Steps {

	static final String A = "13800000001";
	static final String A_NAME = "华强数码";
	static final String B = "13800000002";
	static final String B_NAME = "深港通讯";

	private Steps() {
	}

	static int id(String phone) {
		return Integer.parseInt(Store.byMobile(phone).userid);
	}

	/** Logs in (password 123456) and opens the messages tab. */
	static Activity messages(String phone) {
		return AppDriver.tab(AppDriver.login(phone, "123456"), R.id.rb_mm);
	}

	/** Opens the friends page of the messages tab and waits for the friends list. */
	static AdapterView<?> friends(Activity xiaoxi) {
		AppDriver.click(xiaoxi, R.id.rb_friends);
		AdapterView<?> list = (AdapterView<?>) xiaoxi.findViewById(R.id.country_lvcountry);
		AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		return list;
	}

	/** The screens guard against double taps by the wall clock; a test taps faster than a user. */
	static void tapLater() {
		AppDriver.spaceOutTaps();
	}

	/** The texts of each row of a list (headers included), one string a row. */
	static String rows(AdapterView<?> list) {
		StringBuilder sb = new StringBuilder();
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			sb.append(texts(row(list, i))).append('\n');
		}
		return sb.toString();
	}

	static View row(AdapterView<?> list, int position) {
		return ((ListAdapter) list.getAdapter()).getView(position, null, (ViewGroup) list);
	}

	/** The position of the first row showing that text. */
	static int position(AdapterView<?> list, String text) {
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (texts(row(list, i)).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no row " + text + " in\n" + rows(list));
	}

	/** Taps the first row showing that text. */
	static void tap(AdapterView<?> list, String text) {
		tapLater();
		int i = position(list, text);
		list.performItemClick(row(list, i), i, list.getAdapter().getItemId(i));
		AppDriver.idle();
	}

	/** Taps a view inside the first row showing that text. */
	static void tapIn(AdapterView<?> list, String text, int viewId) {
		tapLater();
		row(list, position(list, text)).findViewById(viewId).performClick();
		AppDriver.idle();
	}

	/** Presses the view labelled with that text (or its nearest clickable parent), as a user would. */
	static void press(Activity a, String label) {
		tapLater();
		View v = clickable(a.getWindow().getDecorView(), label);
		if (v == null) {
			throw new AssertionError("no " + label + " to press on " + a + ":\n" + AppDriver.texts(a));
		}
		v.performClick();
		AppDriver.idle();
	}

	private static View clickable(View v, String label) {
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
			for (View up = v; up != null; up = up.getParent() instanceof View ? (View) up.getParent() : null) {
				if (up.hasOnClickListeners()) {
					return up;
				}
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = clickable(((ViewGroup) v).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Calls the app API on the stand-in server, as a client other than the app would. */
	static JSONObject call(String op, String act, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=')
					.append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/app.php?op=" + op + "&act=" + act)
				.openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append(' ');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** Starts the screen the activity asked for with startActivityForResult, as the system would. */
	static Activity followForResult(Activity from) {
		Intent asked = AppDriver.nextStarted(from);
		Activity started = AppDriver.follow(from);
		if (started == null) {
			throw new AssertionError("nothing started from " + from + " (" + asked + ")");
		}
		shadowOf(started).setCallingActivity(from.getComponentName());
		return started;
	}

	/** Hands a finished screen's result back to the screen that started it. */
	static void result(Activity to, Activity finished) {
		ShadowActivity done = shadowOf(finished);
		shadowOf(to).receiveResult(finished.getIntent(), done.getResultCode(), done.getResultIntent());
		AppDriver.idle();
	}
}
