/*
 * Checks the push setup done on launch. The messaging token is stored in the GCM preferences, and
 * topics are subscribed only when the Play services package is installed. launch clears the
 * recorded topics before each start, so the returned set holds only that launch's subscriptions.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Set;

import org.junit.Test;

public class PushTest extends AppTest {
	Set<String> launch() {
		Set<String> t = FirebaseMessaging.getInstance().getTopics();
		t.clear();
		// offline: the launch stops at once, without a sync
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		start(LaunchScreen.class, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		return t;
	}

	void installGms() {
		PackageInfo p = new PackageInfo();
		p.packageName = "com.google.android.gms";
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = p.packageName;
		shadowOf(app.getPackageManager()).installPackage(p);
	}

	@Test
	public void singleShowStoresTheTokenAndSubscribesOnlyWithPlayServices() {
		prefs("Prefs").edit().putString("fm_abbreviation", "my-show").commit();
		assertTrue(launch().isEmpty());
		// The token is stored even without Play services.
		assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), prefs("GCM").getString("registration_id", null));
		installGms();
		// Topics are android plus the abbreviation with '-' turned into '_': my-show becomes
		// my_show.
		assertEquals(Set.of("android", "my_show"), launch());
	}

	@Test
	public void multiShowSubscribesToTheSlugAndTheInstalledShows() throws Exception {
		installGms();
		prefs("Prefs").edit().putString("fm_slug", "my-slug").commit();
		prefs("SlugPrefs").edit().putBoolean("show-b", true).commit();
		java.nio.file.Files.write(new java.io.File(app.getFilesDir(), "group.json").toPath(),
				"{\"shows\": [{\"abbreviation\": \"show-a\"}, {\"abbreviation\": \"show-b\"}]}".getBytes());
		// The slug is subscribed, and of the group's shows only those marked true in SlugPrefs;
		// show-a is listed in group.json but left out.
		assertEquals(Set.of("android", "my_slug", "show_b"), launch());
	}
}
