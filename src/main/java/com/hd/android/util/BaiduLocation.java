/*
 * Runs a single location request with address lookup and delivers the result on the main thread.
 * Each call creates its own client, starts it, and stops it in the listener at the first result.
 */
package com.hd.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 百度定位：定位一次，把结果（带地址）交给回调
 */
public class BaiduLocation {

	public interface OnLocation {
		/** 定位结果，失败时为null；在主线程回调 */
		void onResult(BDLocation location);
	}

	public static void location(Context context, final OnLocation onLocation) {
		final LocationClient client = new LocationClient(context);
		LocationClientOption option = new LocationClientOption();
		option.setIsNeedAddress(true);
		client.setLocOption(option);
		client.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(final BDLocation location) {
				// Stopped on the first callback so only one result is delivered per call.
				client.stop();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// A location without an address string counts as a failure and is reported
						// as null.
						onLocation.onResult(location != null
								&& location.getAddrStr() != null ? location : null);
					}
				});
			}
		});
		client.start();
	}
}
