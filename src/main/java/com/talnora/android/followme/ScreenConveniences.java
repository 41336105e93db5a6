/*
 * Walks the show record's graphics object and sponsor_graphics array, and queues for
 * DownloadsManager every non-empty url that is not yet cached.
 */
package com.talnora.android.followme;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Helpers of the screens. */
public class ScreenConveniences {

	/** Queues the show's graphics that are not cached yet. */
	public static void backgroundCache(Context ctx) {
		JSONObject show = SyncEngine.getShowRecord(ctx);
		if (show == null) {
			return;
		}
		JSONObject graphics = show.optJSONObject("graphics");
		if (graphics != null) {
			for (Iterator<String> k = graphics.keys(); k.hasNext();) {
				cache(ctx, graphics.optString(k.next()));
			}
		}
		JSONArray sponsors = show.optJSONArray("sponsor_graphics");
		for (int i = 0; sponsors != null && i < sponsors.length(); i++) {
			cache(ctx, sponsors.optString(i));
		}
	}

	private static void cache(Context ctx, String url) {
		// Missing entries read as empty strings and are skipped, so no request goes out for them.
		if (url.length() > 0 && !ImageCaching.isCached(ctx, url)) {
			ImageCaching.cacheURL(ctx, url, null);
		}
	}
}
