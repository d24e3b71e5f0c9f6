/*
 * Stand-in for com.shz.photosel.multiimagechooser.GetImageDialog (an image-picker library that no
 * registry serves): a dialog offering 拍照 (take a photo) or 从相册选择 (pick from the album). It
 * hands the choice to the callback; the caller starts the camera or its album screen.
 */
package com.shz.photosel.multiimagechooser;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

public class GetImageDialog extends Dialog {

	public interface GetImageCallback {
		void onTakePhoto();

		void onGetPhoto();
	}

	public GetImageDialog(Context context, final GetImageCallback callback) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		layout.addView(button(context, "拍照", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				callback.onTakePhoto();
			}
		}));
		layout.addView(button(context, "从相册选择", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				callback.onGetPhoto();
			}
		}));
		layout.addView(button(context, "取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		}));
		setContentView(layout);
	}

	private static Button button(Context context, String text, View.OnClickListener listener) {
		Button button = new Button(context);
		button.setText(text);
		button.setOnClickListener(listener);
		button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return button;
	}
}
