/*
 * Keeps a single provider per application context and stores in lastLocation each new fix the
 * system reports. Whether the show offers its own location server is read from the show record on
 * every call.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.text.format.DateUtils;
import android.util.Log;

import org.json.JSONObject;

/** The device's location for the maps, one provider per process. */
public class MapsLocationProvider {
	private static MapsLocationProvider instance;
	private final Context ctx;
	Location lastLocation;
	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			lastLocation = location;
		}
	};

	private MapsLocationProvider(Context ctx) {
		this.ctx = ctx;
	}

	public static synchronized MapsLocationProvider getInstance(Context ctx) {
		// Rebuilt when the stored context is not this call's application context. It only ever
		// holds the application context, never an activity.
		if (instance == null || instance.ctx != ctx.getApplicationContext()) {
			instance = new MapsLocationProvider(ctx.getApplicationContext());
		}
		return instance;
	}

	public boolean isLocationServerProvided() {
		JSONObject show = SyncEngine.getShowRecord(ctx);
		return show != null && show.optString("location_server").length() > 0;
	}

	public void startUpdatingLocation(boolean gps) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		try {
			// Asks for updates with a one-minute interval and a 10-metre minimum distance. Without
			// location permission the request throws SecurityException, which is only logged, and
			// lastLocation stays unchanged.
			lm.requestLocationUpdates(gps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER, DateUtils.MINUTE_IN_MILLIS, 10, listener);
		} catch (SecurityException e) {
			Log.w("MapsLocationProvider", "No location permission", e);
		}
	}
}
