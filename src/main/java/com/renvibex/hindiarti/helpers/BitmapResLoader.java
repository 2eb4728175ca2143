/*
 * Reads the resource twice: first the bounds only, then the pixels at the chosen power-of-two
 * sample size and pixel config.
 */
package com.renvibex.hindiarti.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a drawable resource scaled down by a power of two to about the requested size.
 */
public class BitmapResLoader {

	public Bitmap decodeBitmapFromResource(Bitmap.Config config, Resources res,
			int resId, int reqWidth, int reqHeight) {
		// First pass reads only the bounds to pick the sample size.
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		int inSampleSize = 1;
		// Doubles while both halved sides still reach the request. A 1600x1200 image asked at
		// 400x400 goes to 2 (800x600), then stops because 1200/4 = 300 < 400. An image already
		// smaller than the request keeps 1.
		while (options.outHeight / (inSampleSize * 2) >= reqHeight
				&& options.outWidth / (inSampleSize * 2) >= reqWidth) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inPreferredConfig = config;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}
}
