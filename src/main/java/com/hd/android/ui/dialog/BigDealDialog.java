/*
 * Bottom sheet dialog. The constructor sizes the window to full width and content height and wires
 * the cancel and confirm buttons, while setViewAndTitle swaps in the caller's content view and
 * title. Call setViewAndTitle before show; it returns this, so the two can be chained.
 */
package com.hd.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hd.android.R;

/**
 * 底部弹出的选择框：标题加调用方给的内容（滚轮、输入框等），取消和确定两个按钮
 */
public class BigDealDialog extends Dialog {
	/**
	 * 确定按钮的点击事件
	 */
	public interface OnBtnSureClick {
		void onSureClick();
	}

	private TextView tv_title;
	private LinearLayout ll_container;

	/**
	 * The confirm callback is held only by the button listener and is called after dismiss.
	 */
	public BigDealDialog(Context context, final OnBtnSureClick clickSure) {
		super(context, R.style.my_dialog_style);
		setContentView(R.layout.dialog_bigdeal);
		setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);

		tv_title = (TextView) findViewById(R.id.title);
		ll_container = (LinearLayout) findViewById(R.id.ll_container);
		findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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

	/**
	 * 放入内容并设置标题
	 */
	public BigDealDialog setViewAndTitle(View view, String title) {
		// Clears any earlier content, so repeated calls leave exactly one child in the container.
		ll_container.removeAllViews();
		ll_container.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		tv_title.setText(title);
		return this;
	}

	@Override
	public void show() {
		super.show();
		getWindow().setGravity(Gravity.BOTTOM);
		// The bottom placement and the window animation are applied on every show.
		getWindow().setWindowAnimations(R.style.dialogWindowAnim);
	}
}
