/*
 * Clears the current show by removing its abbreviation from the Prefs preferences. It uses commit,
 * so the write is finished before the call returns.
 */
package com.talnora.android.followme.Conveniences;

import android.content.Context;

/** Switching the app's current show. */
public class ShowManagement {
	public static void deactivateShow(Context ctx) {
		ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().remove("fm_abbreviation").commit();
	}
}
