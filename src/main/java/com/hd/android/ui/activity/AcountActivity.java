/*
 * Account screen that shows the phone number saved under the "tel" preference and opens
 * ChangePhoneActivity when that row is tapped.
 */
package com.hd.android.ui.activity;

import android.os.Message;
import android.view.View;

import com.androidquery.AQuery;
import com.hd.android.R;
import com.hd.android.util.PreferenceUtil;

/**
 * 账户页
 */

public class AcountActivity extends SwipeBackBaseActivity {

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_acount);
		((AQuery)aq.id(R.id.phone)).text(PreferenceUtil.getStringValue(getApplicationContext(), "tel"));
	}

	public void myphone(View v){
		// A second tap that comes too soon after the first is dropped, so only one phone-change
		// screen opens.
		if (!isFastDoubleClick())
			startActivity(ChangePhoneActivity.class);
	}
	@Override
	public void regUIEvent() {

	}
}
