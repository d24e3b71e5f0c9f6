/*
 * Shows the intent's "msg" string extra in a dialog-styled layout and closes when ok is called.
 */
package com.hd.android.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.hd.android.R;

/**
 * 对话框样式的提示页面，显示extra "msg"
 */
public class AlertDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.em_alert_dialog);
		((TextView) findViewById(R.id.alert_message)).setText(getIntent()
				.getStringExtra("msg"));
	}

	/**
	 * Takes a View so it can serve as a click handler.
	 */
	public void ok(View v) {
		finish();
	}
}
