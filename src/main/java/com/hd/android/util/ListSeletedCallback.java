/*
 * Callback that receives the id and display name of a chosen list item.
 */
package com.hd.android.util;

/**
 * 列表选择回调
 */
public interface ListSeletedCallback {
	void onSelected(String id, String name);
}
