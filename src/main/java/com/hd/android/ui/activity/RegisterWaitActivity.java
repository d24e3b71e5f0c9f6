/*
 * Shows the fixed waiting-screen layout opened after registration or verification is submitted,
 * and handles no messages or events.
 */
package com.hd.android.ui.activity;

import android.os.Message;

import com.hd.android.R;

public class RegisterWaitActivity extends BaseActivity {

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_register_wait);
	}

	@Override
	public void regUIEvent() {

	}

}
