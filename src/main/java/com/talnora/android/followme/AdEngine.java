/*
 * Holds the current show's ads list, taken from the stored show record. ScreenRendererFragment
 * calls reload every minute while a screen is shown.
 */
package com.talnora.android.followme;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ads. The ad service is not rebuilt: this plain stand-in only keeps the show's "ads" list. */
public class AdEngine {
	private static boolean enabled;
	static JSONArray ads;

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	/**
	 * While disabled, the last loaded list stays as it is. With no show record, the list becomes
	 * null.
	 */
	public static void reload(Context ctx) {
		if (enabled) {
			JSONObject show = SyncEngine.getShowRecord(ctx);
			ads = show == null ? null : show.optJSONArray("ads");
		}
	}
}
