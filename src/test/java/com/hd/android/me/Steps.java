package com.hd.android.me;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hd.android.AppDriver;
import com.hd.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;


/** Steps of the 我 tab's tests: taps on texts, results handed back, a camera shot, a pull-up. */
final class Steps {

	private Steps() {
	}

	/** Logs in and opens the 我 tab, on a device with its SD card in. */
	static Activity tab(String phone) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity main = AppDriver.login(phone, "123456");
		return AppDriver.tab(main, R.id.rb_wo);
	}

	/**
	 * Taps the view showing that text (or its nearest clickable parent), as a user would: at least
	 * half a second after the last tap, since the screens drop quicker taps as double clicks.
	 */
	static void tap(View root, String text) {
		View v = clickable(root, root, text);
		assertNotNull("nothing to tap shows \"" + text + "\"", v);
		AppDriver.spaceOutTaps();
		v.performClick();
		AppDriver.idle();
	}

	static void tap(Activity a, String text) {
		tap(a.getWindow().getDecorView(), text);
	}

	/** Taps that text in the dialog on screen that shows it. */
	static void tapInDialog(String text) {
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && clickable(d.getWindow().getDecorView(), d.getWindow().getDecorView(), text) != null) {
				found = d;
			}
		}
		assertNotNull("no dialog shows \"" + text + "\"", found);
		tap(found.getWindow().getDecorView(), text);
	}

	/** Taps the text and returns the screen it opened. */
	static Activity open(Activity a, String text) {
		tap(a, text);
		Activity next = AppDriver.follow(a);
		assertNotNull(text + " opened nothing", next);
		return next;
	}

	/** The view showing that text, or its nearest parent, that takes taps. */
	private static View clickable(View root, View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			for (View p = v; p != root; p = (View) p.getParent()) {
				if (p.hasOnClickListeners()) {
					return p;
				}
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = clickable(root, ((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Waits for background work; fails with the screen's texts and the last toast. */
	static void await(Activity a, String what, BooleanSupplier done) {
		assertTrue(what + "\n-- screen:\n" + AppDriver.texts(a) + "-- toast: " + toast(), AppDriver.waitFor(done));
	}

	static void awaitText(Activity a, String text) {
		await(a, "text " + text, () -> find(a.getWindow().getDecorView(), text) != null);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Hands the finished screen's result back to the screen that asked for it. */
	static void handBack(Activity caller, Activity callee) {
		assertTrue(callee + " did not finish", callee.isFinishing());
		ShadowActivity s = shadowOf(callee);
		shadowOf(caller).receiveResult(callee.getIntent(), s.getResultCode(), s.getResultIntent());
		AppDriver.idle();
	}

	/** Clicks a list row as a user would (position counts the list's header rows). */
	static void item(AdapterView<?> list, int position) {
		AppDriver.spaceOutTaps();
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		AppDriver.idle();
	}

	/** Posts a form to the stand-in server, as another user's device does, and returns its answer. */
	static JSONObject post(String url, String... form) {
		try {
			return postForm(url, form);
		} catch (Exception e) {
			throw new IllegalStateException(url, e);
		}
	}

	private static JSONObject postForm(String url, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < form.length; i += 2) {
			body.append(body.length() == 0 ? "" : "&").append(form[i]).append('=')
					.append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The position of the row (or grid cell) that shows that text, or -1. */
	static int row(AdapterView<?> list, String text) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (find(list.getAdapter().getView(i, null, list), text) != null) {
				return i;
			}
		}
		return -1;
	}

	/** The row of the list that shows that text, as the list's adapter binds it. */
	static View rowView(ListView list, String text) {
		int i = row(list, text);
		assertTrue("no row \"" + text + "\"", i >= 0);
		return list.getAdapter().getView(i, null, list);
	}

	/** Taps a view (on screen, in a row or a dialog), at least half a second after the last tap. */
	static void tap(View v) {
		AppDriver.spaceOutTaps();
		v.performClick();
		AppDriver.idle();
	}

	/** Clicks the row (or grid cell) that shows that text. */
	static void pick(AdapterView<?> list, String text) {
		int i = row(list, text);
		assertTrue("no row \"" + text + "\"", i >= 0);
		item(list, i);
	}

	/** The texts of all rows, header rows included, whether on screen or not. */
	static String rows(AdapterView<?> list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts(list.getAdapter().getView(i, null, list), sb);
		}
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/**
	 * The camera app: the screen asked for a shot into a file; a picture is written there and the
	 * shot is handed back.
	 */
	static void takePhoto(Activity a, int color) throws Exception {
		Intent shot = AppDriver.nextStarted(a);
		assertTrue("no camera was asked for",
				shot != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(shot.getAction()));
		shadowOf(a).getNextStartedActivity();
		Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		try (FileOutputStream fos = new FileOutputStream(new File(out.getPath()))) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		}
		shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
		AppDriver.idle();
	}

	/** Scrolls the list to its end and drags it up, as a user asks for the next page. */
	static void pullUp(PullToRefreshListView ptr) {
		AppDriver.spaceOutTaps();
		ListView lv = ptr.getRefreshableView();
		lv.setSelection(lv.getCount() - 1);
		AppDriver.idleFor(100);
		int x = ptr.getWidth() / 2;
		int y = ptr.getHeight() - 10;
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x, y - 400, 0));
		AppDriver.idleFor(1000);
	}
}
