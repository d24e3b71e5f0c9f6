/*
 * Helpers for EditText input checks, phone and email validation, caret placement, and TextViews
 * with colored clickable spans; setTextURLToIntent builds on appTextURLToIntent, which appends one
 * span-wrapped piece of text and enables link movement.
 */
package com.hd.android.util;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.EditText;
import android.widget.TextView;

import com.hd.android.R;

import java.util.regex.Pattern;

/**
 * 文本输入与显示工具
 */
public class TextUtil {

	/** 输入框是否有内容（去掉首尾空格） */
	public static boolean checkIsInput(EditText editText) {
		return getEditText(editText).length() > 0;
	}

	/** 输入框的内容（去掉首尾空格） */
	public static String getEditText(EditText editText) {
		return editText.getText().toString().trim();
	}

	public static boolean isMobileNumber(String mobile) {
		// Pattern.matches needs the whole string to match: exactly eleven digits, the first 1 and
		// the second 3 to 9.
		return mobile != null && Pattern.matches("^1[3-9]\\d{9}$", mobile);
	}

	public static boolean isEmail(String email) {
		return email != null
				&& Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email);
	}

	/** 光标移到文字末尾 */
	public static void setEditTextCursorLocation(EditText editText) {
		// Puts the caret after the last character.
		editText.setSelection(editText.getText().length());
	}

	/** 显示“用户名:内容”，点用户名打开intent */
	public static void setTextURLToIntent(TextView tv, Context context,
			String username, String content, Intent intent) {
		tv.setText("");
		// The span covers the whole username, so only the name responds to taps; the colon and
		// content are appended as plain text.
		appTextURLToIntent(tv, context, username, 0, username.length(), intent);
		tv.append(":");
		tv.append(content);
	}

	/** 追加文字，start到end之间可点击并打开intent */
	public static void appTextURLToIntent(TextView tv, Context context,
			String text, int start, int end, Intent intent) {
		SpannableString s = new SpannableString(text);
		s.setSpan(new IntentSpan(intent, context.getResources().getColor(
				R.color.business_user_color)), start, end,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.append(s);
		// Without LinkMovementMethod the TextView does not pass taps to ClickableSpans.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
