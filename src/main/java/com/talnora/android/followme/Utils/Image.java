/*
 * Decodes bitmap resources at reduced size to save memory.
 */
package com.talnora.android.followme.Utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Bitmap helpers. */
public class Image {

	/** Decodes a resource scaled down by a power of 2 to no less than w x h. */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int id, int w, int h) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass reads only the dimensions.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, id, o);
		o.inSampleSize = 1;
		// Doubles while the next halving still covers w x h. A 2000x1000 image for 400x300 gets 2
		// (1000x500), because 4 would leave a height of 250.
		while (o.outWidth / (o.inSampleSize * 2) >= w && o.outHeight / (o.inSampleSize * 2) >= h) {
			o.inSampleSize *= 2;
		}
		o.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, id, o);
	}
}
