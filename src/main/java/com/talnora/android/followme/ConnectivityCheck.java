/*
 * Tells whether the device is online and whether its network is a captive portal. It also shows
 * connection-error dialogs and restarts DownloadsManager's queue whenever a network becomes
 * available. isConnected answers at once through the listener, on the caller's thread.
 * startServiceIfNeeded keeps one network callback per application context, so every screen can
 * call it.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

/** Tells whether the device is online or behind a captive portal, shows connection errors, and resumes queued downloads when the network returns. */
public class ConnectivityCheck {
	public interface ConnectivityDeterminedListener2 {
		void onConnectionDetermined(boolean connected, boolean isCaptive);
	}

	private static Context registeredFor;

	/**
	 * Connected comes from the older active-network info, and captive from the active network's
	 * capabilities. Both are false when there is no active network.
	 */
	public static void isConnected(Context ctx, ConnectivityDeterminedListener2 listener) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		Network n = cm.getActiveNetwork();
		NetworkCapabilities nc = n == null ? null : cm.getNetworkCapabilities(n);
		listener.onConnectionDetermined(info != null && info.isConnected(),
				nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL));
	}

	/**
	 * Retry restarts the activity with a copy of its own intent and finishes the current one. With
	 * finishOnDismiss, any dismissal, pressing OK included, also finishes the activity.
	 */
	public static AlertDialog showConnectionError(final Activity activity, String title, String body, boolean finishOnDismiss, boolean offerRetry) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(title).setMessage(body)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		if (offerRetry) {
			b.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.startActivity(new Intent(activity.getIntent()));
					activity.finish();
				}
			});
		}
		if (finishOnDismiss) {
			b.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					activity.finish();
				}
			});
		}
		return b.show();
	}

	/** Registers once per application a default network callback that restarts the queued downloads. */
	public static synchronized void startServiceIfNeeded(Context ctx) {
		final Context app = ctx.getApplicationContext();
		// The application context is one object per process, so this identity check stops a second
		// call from registering a second callback.
		if (registeredFor == app) {
			return;
		}
		registeredFor = app;
		((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				// Runs on a system callback thread. DownloadsManager.startServiceIfNeeded is
				// synchronized and does nothing when a worker is already running or the queue is
				// empty.
				DownloadsManager.startServiceIfNeeded(app);
			}
		});
	}
}
