/*
 * Shows a single guide layout; click(View) opens the paged guide screen and finishes this one, so
 * Back does not return here.
 */
package com.hd.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.hd.android.R;

/**
 * 第一次进来需要
 */
public class ActivityFristGuide extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fristguide);
	}

	public void click(View v) {
		startActivity(new Intent(getApplication(), ActivityGuide.class));
		finish();
	}

}
