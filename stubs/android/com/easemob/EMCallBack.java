/*
 * Stand-in for com.easemob.EMCallBack of the EaseMob (环信) chat SDK 2.x, which no registry serves.
 * Only the members the app calls.
 */
package com.easemob;

public interface EMCallBack {

	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
