/*
 * Runs four pre-sync checks, each reporting through SyncCheckCallback: onContinue to go on, onSkip
 * to go on without a fresh download, onAbort to stop. The connectivity check waits on
 * ConnectivityCheck's asynchronous answer. The storage and update checks answer at once or after a
 * dialog button. The auto-sync check fetches the server's data version on a worker thread and
 * posts its result to the main looper.
 */
package com.talnora.android.followme.Sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.talnora.android.followme.ConnectivityCheck;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;

import org.json.JSONObject;

/** The checks that come before a sync: connectivity, free storage, app update and the server's data version. */
public class SyncConveniences {
	public interface SyncCheckCallback {
		void onContinue();
		void onSkip();
		void onAbort();
	}

	public static void performSyncConnectivityCheck(final Activity a, final boolean forceSync, final SyncCheckCallback cb) {
		ConnectivityCheck.isConnected(a, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean connected, boolean captive) {
				if (connected && !captive) {
					cb.onContinue();
				} else if (FMDatabase.isValidDatabase(a) && SyncEngine.hasValidThemeJson(a) && SyncEngine.getShowRecord(a) != null && !forceSync) {
					cb.onSkip();
				} else {
					// With nothing usable stored, the error dialog is the only outcome, and
					// dismissing it aborts.
					ConnectivityCheck.showConnectionError(a,
							SyncEngine.localizeString(a, "noConnectionTitle", "Unable to connect to the internet"),
							SyncEngine.localizeString(a, "noConnectionBody", "Please check your connection and try again."), false, false)
							.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									cb.onAbort();
								}
							});
				}
			}
		});
	}

	public static void performDeviceStorageCheck(Activity a, final SyncCheckCallback cb, boolean showDialog) {
		// 20 MiB (20,971,520 bytes) free in the app's files directory passes without a dialog.
		if (a.getFilesDir().getUsableSpace() >= 20L * 1024 * 1024) {
			cb.onContinue();
		} else if (!showDialog) {
			cb.onSkip();
		} else {
			new AlertDialog.Builder(a).setTitle("Low storage").setCancelable(false)
					.setMessage("Your device is low on storage space; the show's data may not fit.")
					.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Continue reports onSkip, the same result as when no dialog may be
							// shown.
							cb.onSkip();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cb.onAbort();
						}
					}).show();
		}
	}

	public static void performAppUpdateCheck(final Activity a, final SyncCheckCallback cb, boolean showDialog) {
		JSONObject show = SyncEngine.getShowRecord(a);
		int versionCode;
		try {
			versionCode = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// If the installed version can't be read, MAX_VALUE makes every server version look
			// older, so no update is offered.
			versionCode = Integer.MAX_VALUE;
		}
		// A show record without android_version gives 0 and never prompts; with 42 on the server
		// and 41 installed, the dialog appears.
		if (!showDialog || show == null || show.optInt("android_version") <= versionCode) {
			cb.onContinue();
			return;
		}
		new AlertDialog.Builder(a).setTitle("Update available").setCancelable(false)
				.setMessage("A new version of this app is available.")
				.setPositiveButton("Update", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + a.getPackageName())));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
						// Aborts the sync whether or not a store app opened the link.
						cb.onAbort();
					}
				})
				.setNegativeButton("Later", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cb.onSkip();
					}
				}).show();
	}

	/** Asks the server for its data version off the UI thread; continues when it differs from the stored one. */
	public static void performAutoSyncCheck(Context ctx, final SyncCheckCallback cb) {
		final Context app = ctx.getApplicationContext();
		// Read on the calling thread, before the request starts.
		final String stored = ShellUtils.getSharedPreferences(app, "Prefs", Context.MODE_PRIVATE).getString("data_version", null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String v = SyncEngine.serverVersion(app);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// A failed request gives null and skips, so an unreachable server never
						// triggers a sync.
						if (v != null && !v.equals(stored)) {
							cb.onContinue();
						} else {
							cb.onSkip();
						}
					}
				});
			}
		}).start();
	}
}
