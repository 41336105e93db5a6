/*
 * Logs swallowed exceptions and the current show's abbreviation and slug under fixed tags, so
 * other classes can report a problem without crashing.
 */
package com.talnora.android.followme;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/** The application. Crash reporting (Rollbar) is an outside service, not rebuilt: these stand-ins only log. */
public class FMApplication extends Application {

	public static void handleSilentException(Throwable t) {
		Log.e("FMApplication", "Silent exception", t);
	}

	/** Stand-in for the crash report's custom data: the current show. */
	public static void updateRollbarCustomData(Context ctx) {
		Log.i("FMApplication", "Crash report data: abbreviation=" + SyncEngine.abbreviation(ctx) + ", slug=" + SyncEngine.slug(ctx));
	}
}
