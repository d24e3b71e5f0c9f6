/*
 * Converts byte counts to megabytes, rounding up to two decimals: 1,048,577 bytes gives 1.01.
 */
package com.hd.android.util;

import java.math.BigDecimal;

/**
 * 数值换算
 */
public class MathUtil {

	/** 字节数换算成MB，保留两位小数（不足0.01MB的非空大小记为0.01） */
	public static double convert(long size) {
		return new BigDecimal(size).divide(new BigDecimal(1024 * 1024), 2,
				BigDecimal.ROUND_UP).doubleValue();
	}
}
