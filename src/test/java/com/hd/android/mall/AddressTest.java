/*
 * Walks the address book from the "me" tab. The book starts with one seeded address. A second
 * address is added through the add screen, where each save with a field still empty draws its own
 * toast, in the order name, phone, area, detail. The new address's area is then edited, it is made
 * the default, and it is deleted. Areas are picked in a three-wheel dialog, and areasLoaded must
 * run before the area field is clicked, so that the wheels have provinces to show.
 */
package com.hd.android.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.AddressActivity;
import com.hd.android.ui.activity.EditAddressActivity;
import com.hd.android.ui.activity.MyAddressActivity;
import com.hd.android.ui.view.WheelView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Addresses — add one with the area wheel (missing fields refused), edit, set the default, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddressTest {

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	@Test
	public void addWithTheWheelEditSetDefaultAndDelete() {
		Activity me = Shop.tab(R.id.rb_wo);
		Shop.tap(me, "收货地址");
		MyAddressActivity book = (MyAddressActivity) Shop.next(me, MyAddressActivity.class);
		ListView list = (ListView) book.findViewById(R.id.lv_address);
		// One row to start: the seeded address that is left again at the end.
		Shop.rows(list, 1);

		Shop.tap(book, "新增地址");
		AddressActivity add = (AddressActivity) Shop.next(book, AddressActivity.class);
		areasLoaded(add);
		// Each save below must stop at the next empty field, so the toasts prove the order of the
		// checks.
		Shop.tap(add, "保存地址");
		Shop.toast("请输入收件人");
		AppDriver.type(add, R.id.name, "王小明");
		Shop.tap(add, "保存地址");
		Shop.toast("电话号码不能为空");
		AppDriver.type(add, R.id.phone, "13912345678");
		Shop.tap(add, "保存地址");
		Shop.toast("请选择地区");
		AppDriver.click(add, R.id.area);
		// Indexes 1, 0, 1 pick 北京, 北京市, 海淀区 from the loaded area data, as the next assertion
		// shows.
		wheels(1, 0, 1);
		assertEquals("北京-北京市-海淀区", ((TextView) add.findViewById(R.id.area)).getText().toString());
		Shop.tap(add, "保存地址");
		Shop.toast("请输入详细地址");
		AppDriver.type(add, R.id.address, "中关村大街1号");
		Shop.tap(add, "保存地址");
		Shop.toast("新增地址成功");
		assertTrue(add.isFinishing());

		Shop.back(book);
		// The list row joins the area parts with no separators, followed by the detail address.
		Shop.shows(book, "北京北京市海淀区中关村大街1号");
		assertEquals(2, Shop.count(list));
		// the second row is the new one; edit it to 东莞 (a city without counties)
		Shop.row(list, 1).findViewById(R.id.tv_edit).performClick();
		EditAddressActivity edit = (EditAddressActivity) Shop.next(book, EditAddressActivity.class);
		assertEquals("北京-北京市-海淀区", ((TextView) edit.findViewById(R.id.area)).getText().toString());
		areasLoaded(edit);
		AppDriver.click(edit, R.id.area);
		// County index 0 on a city without counties, so the row later shows only 广东东莞 before the
		// detail.
		wheels(0, 2, 0);
		AppDriver.type(edit, R.id.address, "东城大道8号");
		Shop.tap(edit, "修改地址");
		Shop.toast("修改地址成功");

		Shop.back(book);
		Shop.shows(book, "广东东莞东城大道8号");
		Shop.row(list, 1).findViewById(R.id.isdefault).performClick();
		Shop.shows(book, "王小明 13912345678");
		// The reorder after setting the default arrives asynchronously, so the test polls before
		// asserting that the row is first.
		AppDriver.waitFor(() -> "王小明 13912345678".equals(name(list, 0)));
		assertEquals("the default comes first", "王小明 13912345678", name(list, 0));
		AppDriver.show(book, "mall-addresses");

		Shop.row(list, 0).findViewById(R.id.tv_del).performClick();
		// Deleting the default row, now first, must leave only the seeded address.
		AppDriver.waitFor(() -> Shop.count(list) == 1 && "李华强 13800000001".equals(name(list, 0)));
		assertEquals(1, Shop.count(list));
		assertEquals("李华强 13800000001", name(list, 0));
	}

	private static String name(ListView list, int i) {
		// Returns an empty string for a row that does not exist yet, so polling lambdas can call
		// it without failing.
		return Shop.count(list) <= i ? "" : ((TextView) Shop.row(list, i).findViewById(R.id.name)).getText().toString();
	}

	/** Waits for the screen's areas, as a user waits for its loading to end before picking one. */
	private static void areasLoaded(Activity a) {
		// Reads the activity's private provinceList by reflection and also waits until the latest
		// dialog is gone or hidden, so that the next click opens the area dialog.
		AppDriver.waitFor(() -> !((List<?>) ReflectionHelpers.getField(a, "provinceList")).isEmpty()
				&& (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
	}

	/** Turns the area dialog's three wheels (province, city, county) and confirms. */
	private static void wheels(int province, int city, int county) {
		// The latest dialog is taken to be the area dialog opened by the click just before this
		// call.
		Dialog d = ShadowDialog.getLatestDialog();
		((WheelView) d.findViewById(R.id.wheel_1)).setCurrentItem(province);
		((WheelView) d.findViewById(R.id.wheel_2)).setCurrentItem(city);
		((WheelView) d.findViewById(R.id.wheel_3)).setCurrentItem(county);
		d.findViewById(R.id.btn_sure).performClick();
		// Idling lets the confirm's update to the area text land before callers read it.
		AppDriver.idle();
	}
}
