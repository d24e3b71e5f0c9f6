package com.hd.android.accounts;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

	@Test
	public void rightPasswordOpensTheMainScreen() {
		Activity main = AppDriver.login("13800000001", "123456");
		assertTrue(main.getClass().getName(), main instanceof MainActivity);
		AppDriver.show(main, "main");
		int[] tabs = { R.id.rb_hy, R.id.rb_mm, R.id.rb_xw, R.id.rb_syq, R.id.rb_wo };
		for (int i = 0; i < tabs.length; i++) {
			Activity page = AppDriver.tab(main, tabs[i]);
			AppDriver.show(page, "main-tab-" + i);
		}
	}
}
