/*
 * Shows a fixed layout in the app's dialog style after a report is submitted; tapping outside
 * closes it.
 */
package com.hd.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;

import com.hd.android.R;

/**
 * 举报提交后的提示框
 */
public class JubaoSuccessDialog extends Dialog {

	public JubaoSuccessDialog(Context context) {
		super(context, R.style.my_dialog_style);
		setContentView(R.layout.dialog_jubaosuccess);
		setCanceledOnTouchOutside(true);
	}
}
