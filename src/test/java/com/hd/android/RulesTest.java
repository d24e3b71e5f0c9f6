/*
 * Tests the rules under the screens without driving a whole flow. One test encrypts a password,
 * stores it with the phone number in preferences and checks that a fresh login screen shows both
 * back as plain text. The adapter tests build their input by hand and read the text of the views
 * the adapters return. Those inputs are a one-row post list for the relative post time, a list of
 * friends sorted by pinyin with side-bar sections, and the wheel adapter's product items. All
 * tests share the Robolectric application context.
 */
package com.hd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hd.androd.domain.FriendsInfo;
import com.hd.android.adapter.ArrayWheelAdapter;
import com.hd.android.adapter.BigCountAdapter;
import com.hd.android.adapter.SortAdapter;
import com.hd.android.ui.activity.LoginActivity;
import com.hd.android.util.CharacterParser;
import com.hd.android.util.DESCoder;
import com.hd.android.util.DataForBigDeal;
import com.hd.android.util.PinyinComparator;
import com.hd.android.util.PreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules below the screens that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * A field, so each test gets it again: JUnit makes a new instance of the class for every test
	 * method.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void loginShowsTheStoredPasswordDecrypted() {
		// The assertNotEquals after this proves the stored value differs from the plain text, so
		// the login screen must decrypt it to pass.
		String stored = new DESCoder("com.hd.android").ebotongEncrypto("abc123");
		assertNotEquals("abc123", stored);
		PreferenceUtil.setStringValue(ctx, "tel", "13800000001");
		// Both values are written before launch so they are already in place when the login screen
		// is created.
		PreferenceUtil.setStringValue(ctx, "password", stored);
		LoginActivity login = AppDriver.launch(LoginActivity.class);
		assertEquals("13800000001", ((EditText) login.findViewById(R.id.et_username)).getText().toString());
		assertEquals("abc123", ((EditText) login.findViewById(R.id.et_password)).getText().toString());
	}

	@Test
	public void firstLoginHasNoStoredPassword() {
		// Nothing is written to preferences here, so the password field starts empty.
		LoginActivity login = AppDriver.launch(LoginActivity.class);
		assertEquals("", ((EditText) login.findViewById(R.id.et_password)).getText().toString());
	}

	@Test
	public void postTimesShowAsTheDistanceFromNow() {
		long now = System.currentTimeMillis();
		// A date formatted to the minute is at most 59 s before now, which the row must show as
		// the just-now text.
		assertEquals("刚刚", bigDealTime(new Date(now)));
		// the row keeps whole minutes: five minutes before the start of this minute
		assertEquals("5分钟前", bigDealTime(new Date(now - now % 60000 - 5 * 60000)));
		// 400 days is more than a year back, so the row shows the full date. The expected text
		// uses the same pattern and so does not depend on today's date. The 400L keeps the product
		// in long: 400 × 24 × 3600000 = 34,560,000,000, which is past the int maximum of
		// 2,147,483,647.
		Date lastYear = new Date(now - 400L * 24 * 3600000);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(lastYear), bigDealTime(lastYear));
	}

	/**
	 * Builds a one-row list holding the given time, renders row 0 through the adapter's getView
	 * and returns the text of its time view.
	 */
	private String bigDealTime(Date date) {
		HashMap<String, String> row = new HashMap<>();
		row.put("title", "t");
		row.put("content", "c");
		row.put("username", "u");
		row.put("fenlei", "11");
		row.put("userid", "1");
		row.put("id", "1");
		// The pattern drops the seconds, so the adapter only ever sees whole minutes.
		row.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date));
		ArrayList<Map<String, String>> rows = new ArrayList<>();
		rows.add(row);
		BigCountAdapter adapter = new BigCountAdapter(rows, ctx, null);
		// A real parent is passed so the row is inflated with layout params.
		return ((TextView) adapter.getView(0, null, new FrameLayout(ctx)).findViewById(R.id.tv_buyandsell_push_time))
				.getText().toString();
	}

	@Test
	public void friendsSortByPinyinWithTheSideBarLetters() {
		List<FriendsInfo> friends = new ArrayList<>();
		// The names mix hanzi, a Latin name and a name that starts with a digit, so both the
		// letter sections and the '#' section get entries.
		for (String name : new String[] { "张三", "123", "阿明", "Bob", "李四" }) {
			FriendsInfo f = new FriendsInfo();
			f.setUserName(name);
			// The first pinyin letter, upper-cased: 张三 gives Z, but "123" gives "1", which fails
			// [A-Z] and is filed under "#".
			String first = CharacterParser.getInstance().getSelling(name).substring(0, 1).toUpperCase();
			f.setSortLetters(first.matches("[A-Z]") ? first : "#");
			friends.add(f);
		}
		Collections.sort(friends, new PinyinComparator());
		StringBuilder order = new StringBuilder();
		for (FriendsInfo f : friends) {
			order.append(f.getSortLetters()).append(f.getUserName()).append(' ');
		}
		// Letters run A to Z and '#' comes last, after every letter.
		assertEquals("A阿明 BBob L李四 Z张三 #123 ", order.toString());
		SortAdapter adapter = new SortAdapter(ctx, friends);
		// getPositionForSection returns the first index with that letter: L is at index 2, '#' is
		// at index 4, and Q has no entry, so it returns -1.
		assertEquals(2, adapter.getPositionForSection('L'));
		assertEquals(4, adapter.getPositionForSection('#'));
		assertEquals(-1, adapter.getPositionForSection('Q'));
		assertEquals('Z', adapter.getSectionForPosition(3));
	}

	@Test
	public void wheelAdapterShowsEachItem() {
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(ctx, DataForBigDeal.PRODUCT);
		assertEquals(DataForBigDeal.PRODUCT.length, adapter.getItemsCount());
		int last = DataForBigDeal.PRODUCT.length - 1;
		TextView item = (TextView) adapter.getItem(last, null, new FrameLayout(ctx));
		assertEquals(DataForBigDeal.PRODUCT[last], item.getText().toString());
		// One past the end returns null rather than throwing.
		assertTrue(adapter.getItem(last + 1, null, new FrameLayout(ctx)) == null);
	}
}
