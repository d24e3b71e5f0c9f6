/*
 * A clickable text span that starts its stored Intent when tapped and draws its text in a fixed
 * color without underline.
 */
package com.hd.android.util;

import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 点击后打开指定界面的彩色文字
 */
public class IntentSpan extends ClickableSpan {

	private Intent intent;
	private int color;

	public IntentSpan(Intent intent, int color) {
		this.intent = intent;
		this.color = color;
	}

	@Override
	public void onClick(View widget) {
		// A null intent leaves the span colored but inert.
		if (intent != null) {
			widget.getContext().startActivity(intent);
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(color);
		ds.setUnderlineText(false);
	}
}
