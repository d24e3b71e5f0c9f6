/*
 * Turns face codes in text, such as a name in square brackets, into inline images. A lazily built
 * map from the "emoji" asset pairs each code with a drawable name, and getExpressionString matches
 * bracketed runs, looks each one up, resolves the drawable by name and covers the code's
 * characters with an ImageSpan.
 */
package com.hd.android.face;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情转换：把文字里的表情代码（如“[微笑]”）换成表情图片。
 * 代码与图片的对应关系在assets/emoji里，每行“图片文件名,[代码]”，图片放在drawable里。
 */
public class FaceConversionUtil {

	private static FaceConversionUtil instance;
	/**
	 * Matches a "[" followed by one or more non-"]" characters and a "]", so "[a][b]" yields two
	 * matches.
	 */
	private static final Pattern FACE_PATTERN = Pattern.compile("\\[[^\\]]+\\]");
	/** 表情代码 -> drawable名 */
	private Map<String, String> emojiMap;

	private FaceConversionUtil() {
	}

	public static FaceConversionUtil getInstace() {
		if (instance == null) {
			instance = new FaceConversionUtil();
		}
		return instance;
	}

	/** 得到带表情图片的文字 */
	public SpannableString getExpressionString(Context context, String str) {
		SpannableString spannableString = new SpannableString(str == null ? "" : str);
		Map<String, String> map = getEmojiMap(context);
		if (map.isEmpty()) {
			return spannableString;
		}
		// Images are square at 20 dp; at density 2.0 that is 40 pixels.
		int size = (int) (20 * context.getResources().getDisplayMetrics().density);
		Matcher matcher = FACE_PATTERN.matcher(spannableString);
		while (matcher.find()) {
			String name = map.get(matcher.group());
			if (name == null) {
				continue;
			}
			int resId = context.getResources().getIdentifier(name, "drawable",
					context.getPackageName());
			// Codes whose drawable name has no resource in the package stay as text.
			if (resId == 0) {
				continue;
			}
			Drawable drawable = context.getResources().getDrawable(resId);
			drawable.setBounds(0, 0, size, size);
			spannableString.setSpan(new ImageSpan(drawable), matcher.start(),
					matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannableString;
	}

	private Map<String, String> getEmojiMap(Context context) {
		if (emojiMap != null) {
			return emojiMap;
		}
		// The map is assigned before reading, so if the asset cannot be read an empty map is kept
		// and the asset is not read again.
		emojiMap = new HashMap<String, String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getAssets().open("emoji"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				int comma = line.indexOf(',');
				if (comma > 0) {
					String file = line.substring(0, comma).trim();
					// For a line "face_1.png,[smile]" the key is "[smile]" and the value "face_1";
					// lines without a comma, or starting with one, are skipped.
					int dot = file.lastIndexOf('.');
					emojiMap.put(line.substring(comma + 1).trim(),
							dot > 0 ? file.substring(0, dot) : file);
				}
			}
			reader.close();
		} catch (IOException e) {
			// 没有表情对应表时按原文显示
		}
		return emojiMap;
	}
}
