/*
 * Shows the about page and fills the version label with "当前版本：V" followed by
 * ApplicationContext.getVersionName().
 */
package com.hd.android.ui.activity;

import android.os.Message;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.util.ApplicationContext;

/**
 * 关于我们
 */
public class AboutActivity extends SwipeBackBaseActivity {
	TextView tvVersion;

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		// The layout is set first so that findViewById can find the version label.
		setContentView(R.layout.activity_about);
		tvVersion = (TextView) findViewById(R.id.tv_version);
		tvVersion.setText("当前版本：V" + ApplicationContext.getVersionName());
	}

	@Override
	public void regUIEvent() {

	}
}
