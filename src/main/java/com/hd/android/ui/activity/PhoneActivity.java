/*
 * Shows the activity_new_phone layout and adds no message or event handling of its own.
 */
package com.hd.android.ui.activity;

import android.os.Message;

import com.hd.android.R;

public class PhoneActivity extends SwipeBackBaseActivity {

	@Override
	public void undateUI(Message msg) {
		
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_new_phone);
	}

	@Override
	public void regUIEvent() {
		
	}

}
