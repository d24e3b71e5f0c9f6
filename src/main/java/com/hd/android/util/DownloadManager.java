/*
 * Streams an HTTP response to update.apk in the external cache directory, or the internal one, and
 * moves a ProgressBar by the bytes written so far, then returns the file.
 */
package com.hd.android.util;

import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件（新版本安装包）
 */
public class DownloadManager {

	/** 下载url到缓存目录的update.apk，进度显示在pb上；阻塞调用，不要在主线程执行 */
	public static File getFileFromServer(String path, ProgressBar pb) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(5000);
		// getContentLength is -1 when the server sends no length, and the bar's maximum then does
		// not match the byte count.
		pb.setMax(conn.getContentLength());
		ApplicationContext app = ApplicationContext.getInstance();
		// getExternalCacheDir returns null when external storage is unavailable, so the internal
		// cache is the fallback.
		File dir = app.getExternalCacheDir() != null ? app.getExternalCacheDir() : app.getCacheDir();
		// The name is fixed, so each download overwrites the file from the previous one.
		File file = new File(dir, "update.apk");
		InputStream is = new BufferedInputStream(conn.getInputStream());
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			int total = 0;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				// Progress is counted in bytes, the same unit as the maximum set above.
				pb.setProgress(total);
			}
		} finally {
			if (fos != null) {
				fos.close();
			}
			is.close();
			conn.disconnect();
		}
		return file;
	}
}
