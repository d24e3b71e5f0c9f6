/*
 * Shows the phone number stored under "tel" and opens PhoneActivity to change it, ignoring taps
 * that come too quickly.
 */
package com.hd.android.ui.activity;

import android.os.Message;
import android.view.View;

import com.hd.android.R;
import com.hd.android.util.PreferenceUtil;

public class ChangePhoneActivity extends SwipeBackBaseActivity {

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_changephone);
		aq.id(R.id.phone).text("你的手机号:" + PreferenceUtil.getStringValue(getApplicationContext(), "tel"));
	}

	public void change(View v) {
		// A second fast tap does not start a second screen.
		if (!isFastDoubleClick()) {
			startActivity(PhoneActivity.class);
		}
	}

	@Override
	public void regUIEvent() {

	}

}
