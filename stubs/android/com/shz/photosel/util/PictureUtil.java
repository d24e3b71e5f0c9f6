/*
 * Stand-in for com.shz.photosel.util.PictureUtil (an image-picker library that no registry
 * serves): scales an image down and compresses it to a JPEG file.
 */
package com.shz.photosel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureUtil {

	/** Longest side, in pixels, of a compressed image. */
	private static final int MAX_SIDE = 1280;

	/**
	 * Decodes src at most MAX_SIDE pixels on its longest side (a power-of-two inSampleSize) and
	 * writes it as JPEG at the given quality into targetDir under src's name.
	 *
	 * @param deleteSrc delete src afterwards (a camera shot, whose compressed copy replaces it)
	 * @return the path of the compressed file
	 */
	public static String compressImage(Context context, File src, String targetDir, int quality,
			boolean deleteSrc) throws FileNotFoundException {
		if (src == null || !src.exists())
			throw new FileNotFoundException(src == null ? "null" : src.getPath());
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src.getPath(), options);
		int side = Math.max(options.outWidth, options.outHeight);
		int sample = 1;
		while (side / (sample * 2) >= MAX_SIDE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(src.getPath(), options);
		if (bitmap == null)
			throw new FileNotFoundException(src.getPath() + " is not an image");

		File dir = new File(targetDir);
		dir.mkdirs();
		String name = src.getName();
		int dot = name.lastIndexOf('.');
		File target = new File(dir, (dot > 0 ? name.substring(0, dot) : name) + ".jpg");
		File temp = new File(dir, target.getName() + ".tmp");
		FileOutputStream out = new FileOutputStream(temp);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			bitmap.recycle();
		}
		if (deleteSrc && !src.getAbsoluteFile().equals(target.getAbsoluteFile()))
			src.delete();
		target.delete();
		if (!temp.renameTo(target))
			throw new FileNotFoundException(target.getPath());
		return target.getPath();
	}
}
