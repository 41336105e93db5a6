/*
 * Rotates through the show record's sponsor_graphics urls, keeping whose turn it is as a
 * "sponsor_index" int in the shared "Prefs". graphics re-reads the list from the stored show on
 * every call. next picks the current url without moving the turn, and loadNextSponsorBitmap loads
 * that url and advances the turn. shouldShowGraphic only asks whether the current graphic is
 * cached, starting its download when asked to.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

/** The show's sponsor launch graphics (`sponsor_graphics`), shown in turn. */
public class SponsorGraphics {
	private static JSONArray graphics(Context ctx) {
		JSONObject show = SyncEngine.getShowRecord(ctx, false, false);
		JSONArray a = show == null ? null : show.optJSONArray("sponsor_graphics");
		// An empty list counts as none, so callers only check for null, and the modulo in next
		// never sees a length of 0.
		return a == null || a.length() == 0 ? null : a;
	}

	private static SharedPreferences prefs(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
	}

	/** The url of the graphic whose turn it is, null when there are none. */
	private static String next(Context ctx) {
		JSONArray a = graphics(ctx);
		// The modulo keeps a stale index usable after the list shrinks: index 5 with 3 graphics
		// picks graphic 2.
		return a == null ? null : a.optString(prefs(ctx).getInt("sponsor_index", 0) % a.length());
	}

	public static boolean hasMultipleSponsorLaunchGraphics(Context ctx) {
		// True as soon as one graphic is listed.
		return graphics(ctx) != null;
	}

	public static Bitmap loadNextSponsorBitmap(Context ctx) {
		JSONArray a = graphics(ctx);
		if (a == null) {
			return null;
		}
		String url = next(ctx);
		SharedPreferences p = prefs(ctx);
		// Advances and wraps before loading: with 3 graphics, index 2 is shown and 0 is stored.
		p.edit().putInt("sponsor_index", (p.getInt("sponsor_index", 0) + 1) % a.length()).commit();
		return ImageCaching.imageForURL(ctx, url, true);
	}

	public static boolean shouldShowGraphic(Context ctx, boolean download) {
		String url = next(ctx);
		if (url == null) {
			return false;
		}
		if (ImageCaching.isCached(ctx, url)) {
			return true;
		}
		if (download) {
			ImageCaching.cacheURL(ctx, url, null);
		}
		return false;
	}
}
