/*
 * Keeps a repeating alarm that wakes this receiver about once an hour to run a background
 * autosync, and installs it again after the device boots. One receiver handles both the boot
 * broadcasts and the alarm, so the alarm's intent carries ACTION_AUTOSYNC to tell them apart.
 */
package com.talnora.android.followme;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/** Installs the hourly alarm on boot; the alarm runs a background autosync of the current show. */
public class BootReceiver extends BroadcastReceiver {
	static final String ACTION_AUTOSYNC = "com.talnora.android.followme.AUTOSYNC";
	public static boolean installed;

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		if (ACTION_AUTOSYNC.equals(action)) {
			SyncEngine.autosync(ctx, null, true, false, false);
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action) || "com.talnora.android.followme.BB10_BOOT_COMPLETED".equals(action)) {
			installAlarm(ctx);
		}
	}

	/**
	 * The same request code, action and FLAG_UPDATE_CURRENT reuse one PendingIntent, so a repeated
	 * call replaces the alarm instead of adding another. The first run comes an hour after the
	 * call, on elapsed time, and it does not wake a sleeping device.
	 */
	public static void installAlarm(Context ctx) {
		installed = true;
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, BootReceiver.class).setAction(ACTION_AUTOSYNC),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, pi);
	}
}
