/*
 * Converts dip values to pixels by the screen density, rounding positive results to the nearest
 * pixel.
 */
package com.hd.android.util;

import android.content.Context;

/**
 * dip与px转换
 */
public class DipUtil {

	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
}
