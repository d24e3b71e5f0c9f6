package com.hd.android.community;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ListView;

import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.BuyAndSellPageActivity;
import com.hd.android.ui.activity.ShequActivity;
import com.hd.android.ui.activity.TieziDetailActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Store;

/** Steps of the community jobs that several tests take. */
final class Shequ {

	static final String HQ = "华强数码", HQ_TEL = "13800000001", SG = "深港通讯", SG_TEL = "13800000002";

	private Shequ() {
	}

	static String userid(String name) {
		return Store.byName(name).userid;
	}

	/** Logs in and opens the 社区 tab, its boards loaded. */
	static ShequActivity home(String tel) {
		ShequActivity home = (ShequActivity) AppDriver.tab(AppDriver.login(tel, "123456"), R.id.rb_hy);
		assertTrue(AppDriver.waitFor(() -> ((View) home.findViewById(R.id.ll_dots)).getVisibility() == View.VISIBLE
				&& ((ViewGroup) home.findViewById(R.id.ll_dots)).getChildCount() > 0));
		return home;
	}

	/** Opens a board by its tile, as a user taps it. */
	static Activity board(ShequActivity home, int tile) {
		tap(() -> home.findViewById(tile).performClick());
		return open(home);
	}

	/** The screen the activity (or its tab host) started, started now. */
	static Activity open(Activity from) {
		Activity a = AppDriver.follow(from);
		if (a == null && from.getParent() != null) {
			a = AppDriver.follow(from.getParent());
		}
		return a;
	}

	/** Taps as a user does: the app ignores taps less than half a second apart. */
	static void tap(Runnable r) {
		AppDriver.spaceOutTaps();
		r.run();
		AppDriver.idle();
	}

	/** Picks an entry of a board's right menu and waits for the rows it shows and hides. */
	static void filter(BuyAndSellPageActivity page, int item, ListView lv, String shown, String hidden) {
		tap(() -> page.showMore(null));
		AppDriver.click(page, item);
		assertTrue(AppDriver.waitFor(() -> row(lv, shown) >= 0 && (hidden == null || row(lv, hidden) < 0)));
	}

	/** Lays the screen out, so lists and pagers make their rows. */
	static void layout(Activity a) {
		(a.getParent() != null ? a.getParent() : a).getWindow().getDecorView().requestLayout();
		AppDriver.idle();
	}

	/** Pulls the list down (refresh) or, scrolled to its end, up (next page), as a finger does. */
	static void pull(Activity a, PullToRefreshListView ptr, boolean down) {
		ListView lv = ptr.getRefreshableView();
		for (int i = 0; i < 5 && (down ? lv.getFirstVisiblePosition() > 0 : lv.getLastVisiblePosition() < lv.getCount() - 1); i++) {
			lv.scrollListBy(down ? -2000 : 2000);
			layout(a);
		}
		swipe(ptr, down ? 20 : 400, down ? 600 : -600);
	}

	/** Moves a finger on the view from y by dy, in steps, then lifts it. */
	static void swipe(View v, int y, int dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, y, 0));
		for (int i = 1; i <= 15; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 240, y + i * dy / 15, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 240, y + dy, 0));
		AppDriver.idleFor(1000);
	}

	/** The list position of the row whose "title" is that, or -1. */
	static int row(ListView lv, String title) {
		return row(lv, "title", title);
	}

	/** The list position of the row whose field key is that value, or -1. */
	static int row(ListView lv, String key, String value) {
		ListAdapter a = lv.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			Object item = a.getItem(i);
			if (item instanceof Map && value.equals(((Map<?, ?>) item).get(key))) {
				return i;
			}
		}
		return -1;
	}

	/** Waits for the row to show. */
	static int waitRow(ListView lv, String title) {
		assertTrue("no row " + title, AppDriver.waitFor(() -> row(lv, title) >= 0));
		return row(lv, title);
	}

	/** Taps the row. */
	static void clickRow(ListView lv, String title) {
		int p = waitRow(lv, title);
		tap(() -> lv.performItemClick(rowView(lv, p), p, lv.getAdapter().getItemId(p)));
	}

	/** The row's view as the list's adapter makes it. */
	static View rowView(ListView lv, int position) {
		return lv.getAdapter().getView(position, null, lv);
	}

	/** A view of the row, found by id. */
	static View inRow(ListView lv, String title, int id) {
		return rowView(lv, waitRow(lv, title)).findViewById(id);
	}

	/** The command messages the chat stand-in delivered to that account. */
	@SuppressWarnings("unchecked")
	static Collection<EMMessage> commandsTo(String account) {
		Map<String, Map<String, EMMessage>> all = (Map<String, Map<String, EMMessage>>) ReflectionHelpers
				.getField(EMChatManager.getInstance(), "cmdMessages");
		return all.containsKey(account) ? all.get(account).values() : new ArrayList<EMMessage>();
	}

	/** Whether the account got the chat command a post's comment sends, with that text. */
	static boolean told(String account, String text) {
		for (EMMessage m : commandsTo(account)) {
			if ("#@syq#".equals(((CmdMessageBody) m.getBody()).action) && "4".equals(m.getStringAttribute("type", ""))
					&& text.equals(m.getStringAttribute("data", ""))) {
				return true;
			}
		}
		return false;
	}

	/** Comments on the open post, as a user types and sends. */
	static void comment(TieziDetailActivity post, String text) {
		AppDriver.type(post, R.id.et_comment, text);
		tap(() -> post.findViewById(R.id.btn_search).performClick());
		EditText input = (EditText) post.findViewById(R.id.et_comment);
		assertTrue(AppDriver.waitFor(() -> input.getText().length() == 0 && "发表评论成功".equals(toast())));
	}

	/** Taps the button of the dialog on top that shows that text. */
	static void dialogButton(String text) {
		tap(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick());
	}

	static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Posts a form to the app API as another client would: op=list&act=ACT. */
	static JSONObject call(String act, String... kv) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < kv.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL("http://www.app-host.example/app.php?op=list&act=" + act)
					.openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			return new JSONObject(get(c));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The body of a GET. */
	static String get(String url) {
		try {
			return get((HttpURLConnection) new URL(url).openConnection());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String get(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			return b.toString("UTF-8");
		}
	}
}
