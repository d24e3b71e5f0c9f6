package com.hd.android.mall;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.ShopDetailActivity;
import com.hd.android.util.PreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Steps of the mall screens that several tests take. */
final class Shop {

	static final String USER = "13800000001";

	private Shop() {
	}

	/** Logs in as the seed account with orders and opens a tab of the main screen (past the last test's taps). */
	static Activity tab(int radioId) {
		Activity main = AppDriver.login(USER, "123456");
		Activity tab = AppDriver.tab(main, radioId);
		AppDriver.spaceOutTaps();
		return tab;
	}

	/** Waits for the app to show that toast. */
	static void toast(String text) {
		assertTrue("toast \"" + text + "\", last was \"" + ShadowToast.getTextOfLatestToast() + "\"",
				AppDriver.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
		ShadowToast.reset();
	}

	/** Waits until the screen shows that text. */
	static void shows(Activity a, String text) {
		assertTrue("\"" + text + "\" on " + a.getClass().getSimpleName() + ":\n" + AppDriver.texts(a),
				AppDriver.waitFor(() -> {
					layout(a);
					return AppDriver.texts(a).contains(text);
				}));
	}

	/** Waits until the list holds at least n rows. */
	static void rows(AdapterView<?> list, int n) {
		assertTrue("rows: " + list.getCount(), AppDriver.waitFor(() -> list.getAdapter() != null && count(list) >= n));
	}

	static int count(AdapterView<?> list) {
		ListAdapter a = (ListAdapter) list.getAdapter();
		int n = a.getCount();
		if (list instanceof ListView) {
			n -= ((ListView) list).getHeaderViewsCount() + ((ListView) list).getFooterViewsCount();
		}
		return n;
	}

	/** Taps a row of a list, as a user would (position counts the list's headers). */
	static void tapRow(AdapterView<?> list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		AppDriver.idle();
	}

	/** The row view the adapter shows at that data position (after the headers). */
	static View row(AdapterView<?> list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** A pull up on a pull-to-refresh list: the gesture's "load more" callback. */
	static void pullUp(PullToRefreshBase<?> v) {
		AppDriver.spaceOutTaps();
		Object l = ReflectionHelpers.getField(v, "listener");
		ReflectionHelpers.callInstanceMethod(l, "loadMore");
		AppDriver.idle();
	}

	/** Opens the screen the activity started, after a short wait for the network. */
	static Activity next(Activity from, Class<? extends Activity> expected) {
		assertTrue("nothing started from " + from.getClass().getSimpleName() + "; toast " + ShadowToast.getTextOfLatestToast(),
				AppDriver.waitFor(() -> AppDriver.nextStarted(from) != null));
		Intent i = AppDriver.nextStarted(from);
		assertTrue("started " + i.getComponent().getClassName(), i.getComponent().getClassName().equals(expected.getName()));
		Activity a = AppDriver.follow(from);
		assertNotNull(a);
		return a;
	}

	/** Hands an activity result back to the screen that asked for it. */
	static void result(Activity from, Activity to) {
		shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
		AppDriver.idle();
	}

	/** Confirms the dialog the app shows last. */
	static void sure() {
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btn_sure).performClick();
		AppDriver.idle();
	}

	/** Checks the radio button with that text in a group. */
	static void choose(RadioGroup g, String text) {
		for (int i = 0; i < g.getChildCount(); i++) {
			RadioButton b = (RadioButton) g.getChildAt(i);
			if (b.getText().toString().equals(text)) {
				b.performClick();
				AppDriver.idle();
				return;
			}
		}
		throw new IllegalStateException("no choice " + text);
	}

	/** Chooses a value of the product's n-th property in the spec dialog. */
	static void spec(Dialog d, int n, String value) {
		ViewGroup props = (ViewGroup) d.findViewById(R.id.lin_view);
		choose((RadioGroup) props.getChildAt(n).findViewById(R.id.radio_main), value);
	}

	/** Opens the big recommended product on top of the mall tab (Apple iPhone 6s). */
	static ShopDetailActivity product(Activity shop) {
		shows(shop, "4.7英寸 全网通4G手机");
		shop.findViewById(R.id.lin_top).performClick();
		ShopDetailActivity d = (ShopDetailActivity) next(shop,
				ShopDetailActivity.class);
		shows(d, "已售");
		return d;
	}

	/** Opens the spec dialog by the label, chooses colour and capacity and a quantity by "+", and confirms. */
	static void specDialog(Activity detail, String label, String colour, String capacity, int qty) {
		tap(detail, label);
		Dialog d = ShadowDialog.getLatestDialog();
		spec(d, 0, colour);
		spec(d, 1, capacity);
		for (int i = 1; i < qty; i++) {
			d.findViewById(R.id.add).performClick();
		}
		d.findViewById(R.id.btn_sure).performClick();
		AppDriver.idle();
	}

	/** Adds a spec of the product to the cart, as the "加入购物车" dialog does. */
	static void addToCart(Activity detail, String colour, String capacity, int qty) {
		ShadowToast.reset();
		specDialog(detail, "加入购物车", colour, capacity, qty);
		toast("已添加到购物车");
	}

	/** The screen comes to the front again (the one above it closed), as the system resumes it. */
	static void back(Activity a) {
		Instrumentation i = new Instrumentation();
		i.callActivityOnPause(a);
		i.callActivityOnResume(a);
		AppDriver.idle();
	}

	/** Fetches a page from the stand-in server, as a WebView would (POST when post is true). */
	static String fetch(String url, boolean post) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod(post ? "POST" : "GET");
			if (post) {
				c.setDoOutput(true);
				c.getOutputStream().close();
			}
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				return out.toString(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			throw new IllegalStateException(url, e);
		}
	}

	/** Lays the screen out on a tall display, so every row of its lists exists as a view. */
	static void layout(Activity a) {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 6000);
	}

	/** The shown view with exactly that text, on the laid-out screen or in a view. */
	static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Taps the view labelled with that text. */
	static void tap(Activity a, String text) {
		layout(a);
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull("no \"" + text + "\" on " + a.getClass().getSimpleName() + ":\n" + AppDriver.texts(a), v);
		tap(v);
	}

	/** Taps the view labelled with that text inside a view (a dialog's window). */
	static void tap(View root, String text) {
		View v = find(root, text);
		assertNotNull("no \"" + text + "\"", v);
		tap(v);
	}

	private static void tap(View v) {
		// a touch the view does not take goes to the nearest parent that takes clicks
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
		AppDriver.idle();
	}

	/** The logged-in account's token, as the app keeps it. */
	static String token() {
		return PreferenceUtil.getStringValue(app(), "token");
	}

	/** Calls the mall API as the logged-in app does (a form POST with its token). */
	static JSONObject api(String path, String... nameValues) {
		return post(token(), path, nameValues);
	}

	/** Calls the mall API with that token: a form POST, the answer as JSON. */
	static JSONObject post(String token, String path, String... nameValues) {
		StringBuilder form = new StringBuilder("token=").append(token);
		try {
			for (int i = 0; i < nameValues.length; i += 2) {
				form.append('&').append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL("http://mall.shop.example" + path).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				return new JSONObject(body.toString("UTF-8"));
			}
		} catch (Exception e) {
			throw new IllegalStateException(path, e);
		}
	}

	/**
	 * Creates an unpaid order of one SKU to the default address, as the online-payment page that
	 * OrderPayActivity posts to does; returns its number.
	 */
	static String unpaidOrder(String sku, int qty) {
		try {
			String address = api("/api/account/address/get_reciver_address_list").getJSONArray("data").getJSONObject(0)
					.getString("address_book_id");
			String page = fetch("http://mall.store.example/api/account/order/add?token=" + token() + "&itemids[" + sku + "]="
					+ qty + "&addressid=" + address + "&payment_id=1&delivery_id=1", true);
			Matcher m = Pattern.compile("订单编号：(\\d+)").matcher(page);
			assertTrue(page, m.find());
			return m.group(1);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The row of a list whose order number is that one. */
	static View orderRow(AdapterView<?> list, String orderNo) {
		for (int i = 0; i < count(list); i++) {
			int p = i + (list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0);
			View row = row(list, p);
			if (((TextView) row.findViewById(R.id.order_no)).getText().toString().equals(orderNo)) {
				return row;
			}
		}
		throw new IllegalStateException("no order " + orderNo);
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}
}
