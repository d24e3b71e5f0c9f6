/*
 * Shows the sell-detail layout with no data loading, message handling or event wiring of its own.
 */
package com.hd.android.ui.activity;

import android.os.Message;

import com.hd.android.R;

public class SellDetailActivity extends BaseActivity {

	@Override
	public void undateUI(Message msg) {
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_sell_detail);
	}

	@Override
	public void regUIEvent() {
	}
}
