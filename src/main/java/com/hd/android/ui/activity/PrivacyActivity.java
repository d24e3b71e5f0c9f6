/*
 * Shows the privacy screen layout only; the message, event and onResume hooks add nothing beyond
 * the base class.
 */
package com.hd.android.ui.activity;

import android.os.Message;

import com.hd.android.R;

/**
 * <p>
 * 我的隐私
 * 
 */
public class PrivacyActivity extends SwipeBackBaseActivity {

	@Override
	public void undateUI(Message msg) {
		
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_privacy);
	}

	@Override
	public void regUIEvent() {
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
