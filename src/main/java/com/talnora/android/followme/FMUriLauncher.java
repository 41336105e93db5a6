/*
 * Sends a uri to a screen by its scheme. http and https go to an outside viewer, the schemes this
 * app owns open ScreenRendererActivity, and anything else is logged and dropped.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.talnora.android.followme.aagam2014.R;

/** Opens a uri: web links in a viewer, the app's own scheme as the screen named by its host. */
public class FMUriLauncher {

	public static void launchUri(Context ctx, Uri uri) {
		String s = uri.getScheme();
		Intent i;
		if ("http".equals(s) || "https".equals(s)) {
			i = new Intent(Intent.ACTION_VIEW, uri);
		} else if (s != null && (s.equals(SyncEngine.abbreviation(ctx)) || s.equals(ctx.getString(R.string.fm_shortcode))
				|| s.equals(ShellUtils.getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("urlscheme", null)))) {
			i = new Intent(ctx, ScreenRendererActivity.class).setData(uri).putExtra("name", uri.getHost());
		} else {
			Log.w("FMUriLauncher", "Ignored uri " + uri);
			return;
		}
		ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
