/*
 * Shrinks and rotates photos. The byte[] overload decodes a JPEG with a power-of-two inSampleSize
 * picked from its bounds, so the whole image is never loaded at full size. The Bitmap overload
 * then scales and rotates the result with one Matrix.
 */
package com.raldetix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Shrinks a photo so that its longer side is at most a given size, and turns it.
 */
public class ImageUtil {

	/**
	 * Decodes a JPEG, then resizes and turns it as {@link #reSizeAndRotate(Bitmap, int, int)}.
	 * The decoder first samples by a power of two that keeps the longer side at or above maxSize.
	 */
	public static Bitmap reSizeAndRotate(byte[] data, int maxSize, int degrees) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this fills in outWidth and outHeight without decoding any
		// pixels.
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		int longer = Math.max(opts.outWidth, opts.outHeight);
		int sample = 1;
		// The longer side must stay at or above maxSize after sampling. For 2560x1920 with 640,
		// 2560/2 and 2560/4 both pass, while 2560/8 = 320 does not, so sample is 4 and the decode
		// gives 640x480.
		while (longer / (sample * 2) >= maxSize) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return reSizeAndRotate(BitmapFactory.decodeByteArray(data, 0, data.length, opts), maxSize,
				degrees);
	}

	/**
	 * Scales the bitmap down, keeping its ratio, so that its longer side is at most maxSize, then
	 * turns it by degrees. For example 1280x960 with 640 and 90 gives 480x640.
	 */
	public static Bitmap reSizeAndRotate(Bitmap b, int maxSize, int degrees) {
		int width = b.getWidth();
		int height = b.getHeight();
		// The scale is capped at 1, so smaller images are not enlarged.
		float scale = Math.min(1f, (float) maxSize / Math.max(width, height));
		// With no scaling and a whole number of full turns, such as 0 or 360, the input bitmap
		// itself is returned.
		if (scale == 1f && degrees % 360 == 0) {
			return b;
		}
		Matrix matrix = new Matrix();
		// The scale is applied before the rotation, and createBitmap filters the result.
		matrix.postScale(scale, scale);
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
	}
}
