/*
 * Builds a full-screen confirm dialog with a title, a message, and cancel and confirm buttons. The
 * caller's callback runs only on confirm, both buttons dismiss the dialog, and tapping outside
 * cancels it.
 */
package com.hd.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.hd.android.R;

/**
 * 通用确认框：标题、内容、取消和确定两个按钮。iscall 为 true 时确定按钮显示“拨打”
 */
public class BaseDialog extends Dialog {
	/**
	 * 确定按钮的点击事件
	 */
	public interface OnBtnSureClick {
		void onSureClick();
	}

	/**
	 * iscall only changes the confirm label. clickSure must not be null, because the confirm
	 * handler calls it unconditionally.
	 */
	public BaseDialog(Context context, String title, String content, final OnBtnSureClick clickSure, boolean iscall) {
		super(context, R.style.my_dialog_style);
		setContentView(R.layout.dialog_base);
		setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);

		((TextView) findViewById(R.id.title)).setText(title);
		((TextView) findViewById(R.id.alert_message)).setText(content);
		TextView btn_sure = (TextView) findViewById(R.id.btn_sure);
		if (iscall)
			btn_sure.setText("拨打");
		btn_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the callback runs.
				dismiss();
				clickSure.onSureClick();
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void show() {
		super.show();
		// The gravity is applied after super.show() on every show.
		getWindow().setGravity(Gravity.CENTER);
	}
}
