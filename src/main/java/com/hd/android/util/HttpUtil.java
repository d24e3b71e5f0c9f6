package com.hd.android.util;

import com.loopj.android.http.AsyncHttpClient;

/**
 * 全局共用的网络请求客户端
 */
public class HttpUtil {

	private static AsyncHttpClient client = new AsyncHttpClient();

	public static AsyncHttpClient getClient() {
		return client;
	}
}
