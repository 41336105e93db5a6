/*
 * Stores the push registration id, checks for Google Play services by looking up its package, and
 * subscribes to topics through FirebaseMessaging.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.FirebaseMessaging;

/** Push registration and channels; FirebaseMessaging is the push service's stand-in in stubs/firebase. */
public class PushNotificationService {

	public static void setRegistrationId(Context ctx, String id) {
		// Uses per-show preferences: when a slug and an abbreviation are set, the file is GCM_
		// plus the abbreviation, so each show keeps its own id.
		ShellUtils.getSharedPreferences(ctx, "GCM", Context.MODE_PRIVATE).edit().putString("registration_id", id).commit();
	}

	/** True when Google Play services is installed. */
	public static boolean hasGooglePlayServices(Context ctx) {
		try {
			ctx.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void subscribe(String topic) {
		FirebaseMessaging.getInstance().subscribeToTopic(topic);
	}
}
