/*
 * Byte-level file helpers: read a whole file into memory, sum sizes down a directory tree, and
 * empty a directory tree.
 */
package com.hd.android.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 文件工具
 */
public class FileUtil {

	/** 读出文件全部内容，读不了返回空数组 */
	public static byte[] getBytes(String path) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return out.toByteArray();
	}

	/** 文件或文件夹的总字节数 */
	public static long getFolderSize(File file) throws Exception {
		long size = 0;
		// A file's length ends the recursion; a missing path is neither a file nor listable, so it
		// adds 0.
		if (file.isFile()) {
			return file.length();
		}
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getFolderSize(f);
			}
		}
		return size;
	}

	/** 删除文件夹里的所有内容（保留文件夹本身），全部删掉返回true */
	public static boolean deleteFileDir(File dir) {
		boolean result = true;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					// Children are emptied first because File.delete removes only an empty
					// directory; &= lets deletion continue after a failure while keeping the
					// result false.
					result &= deleteFileDir(f);
				}
				result &= f.delete();
			}
		}
		return result;
	}
}
