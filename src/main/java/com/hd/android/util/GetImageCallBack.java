/*
 * Resolves the Uri that an image picker returns to a file path: file Uris give their path
 * directly, and other Uris are queried through the content resolver for the media DATA column.
 */
package com.hd.android.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 从选图返回的Intent里取出图片的文件路径
 */
public class GetImageCallBack {

	/** 返回图片路径，取不到返回null */
	public static String onGetImage(Intent data, Activity activity) {
		if (data == null || data.getData() == null) {
			return null;
		}
		Uri uri = data.getData();
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = activity.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Only the first row is read; a null column value yields null.
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}
}
