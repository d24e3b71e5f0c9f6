/*
 * ProgressDialog subclass that adds nothing; BuyAndSellFragment uses it as its loading dialog.
 */
package com.hd.android.ui.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 应用内统一的加载等待框
 */
public class AppProgressDialog extends ProgressDialog {

	public AppProgressDialog(Context context) {
		super(context);
	}
}
