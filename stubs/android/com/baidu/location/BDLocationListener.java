/*
 * Stand-in for com.baidu.location.BDLocationListener (Baidu location SDK), which no registry
 * serves.
 */
package com.baidu.location;

public interface BDLocationListener {

	/** Called on the main thread with each location result. */
	void onReceiveLocation(BDLocation location);
}
