/*
 * Plain Dialog subclass with the default theme and no content of its own.
 */
package com.hd.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * 电话对话框（界面里只声明了这个类型的字段）
 */
public class PhoneDialog extends Dialog {

	public PhoneDialog(Context context) {
		super(context);
	}
}
