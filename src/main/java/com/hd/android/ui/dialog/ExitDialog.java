/*
 * Builds a centred confirmation dialog whose title, message and confirm label are set from
 * constructor arguments. A confirm tap runs the caller's OnBtnSureClick and then dismisses.
 */
package com.hd.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.hd.android.R;

public class ExitDialog extends Dialog {
	/**
	 * 确定按钮的点击事件
	 */
	public interface OnBtnSureClick {
		void onSureClick();
	}

	public ExitDialog(Context context, String title, String content, OnBtnSureClick clickSure, boolean iscall) {
		// Passing -1 for width and height makes the window MATCH_PARENT in both directions.
		this(context, R.layout.dialog_exit, R.style.my_dialog_style, -1, -1, title, content, clickSure, iscall);
	}

	public ExitDialog(Context context, int layout, int style, int width, int height, String title, String content, final OnBtnSureClick clickSure, boolean iscall) {
		super(context, style);
		setContentView(layout);
		this.setCanceledOnTouchOutside(true);
		// Applied last, this leaves the dialog non-cancelable, so neither the back key nor the
		// outside-touch setting above closes it.
		this.setCancelable(false);
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.width = width;
		lp.height = height;
		this.getWindow().setAttributes(lp);

		TextView tv_title = (TextView) findViewById(R.id.title);
		tv_title.setText(title);
		TextView tv_message = (TextView) findViewById(R.id.alert_message);
		tv_message.setText(content);
		TextView btn_sure = (TextView) findViewById(R.id.btn_sure);
		// With iscall the confirm button gets a dialling label; otherwise the layout's own text
		// remains.
		if (iscall)
			btn_sure.setText("拨打");
		findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickSure.onSureClick();
				ExitDialog.this.dismiss();
			}
		});
	}

	@Override
	public void show() {
		super.show();
		this.getWindow().setGravity(Gravity.CENTER);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

}
