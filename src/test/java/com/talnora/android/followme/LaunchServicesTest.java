/*
 * Covers two background services a launch sets up: the auto-sync alarm that BootReceiver schedules
 * and handles, and the URL download queue behind ImageCaching. alarm reads the intent of the next
 * scheduled alarm and cancels it, so each check sees only a newly scheduled alarm.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;

import stubs.StubServer;

public class LaunchServicesTest extends AppTest {
	Intent alarm() { // cancels it
		AlarmManager am = app.getSystemService(AlarmManager.class);
		PendingIntent p = shadowOf(am).peekNextScheduledAlarm().operation;
		am.cancel(p);
		return shadowOf(p).getSavedIntent();
	}

	@Test
	public void alarmIsSetAndSyncs() throws Exception {
		syncDemo(new Intent());
		assertTrue(BootReceiver.installed);
		Intent i = alarm();
		assertEquals(BootReceiver.class.getName(), i.getComponent().getClassName());
		assertEquals("com.talnora.android.followme.AUTOSYNC", i.getAction());
		// BootReceiver.installed is still true, so this launch schedules nothing and the alarm
		// list stays empty after the first was cancelled.
		syncDemo(new Intent());
		assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
		// Each boot action schedules the alarm again once installed is cleared.
		for (String a : new String[] { Intent.ACTION_BOOT_COMPLETED, "com.talnora.android.followme.BB10_BOOT_COMPLETED" }) {
			BootReceiver.installed = false;
			new BootReceiver().onReceive(app, new Intent(a));
			i = alarm();
		}
		Files.copy(new File(data, "api/demo/data/3").toPath(), new File(data, "api/demo/data/4").toPath());
		write("api/demo/data/currentVersion", "4");
		// Delivering the alarm's own intent runs an auto-sync, which adopts the version 4 copied
		// from 3.
		new BootReceiver().onReceive(app, i);
		waitFor(() -> "4".equals(ShellUtils.getSharedPreferences(app, "Prefs", 0).getString("data_version", null)));
	}

	@Test
	public void queuedUrlsAreCachedAndOnlyAnUnreachableOneWaitsForTheNetwork() throws Exception {
		syncDemo(new Intent());
		boolean[] ran = new boolean[3];
		ImageCaching.cacheURL(app, "/files/none.png", () -> ran[2] = true); // the server refuses it
		ImageCaching.cacheURL(app, "/files/logo.png", () -> ran[0] = true);
		waitFor(() -> ran[0] && ImageCaching.isCached(app, "/files/logo.png"));
		assertFalse(ran[2]);

		int port = server.port();
		// With the server stopped the queued download fails; once worker is null the queue has
		// stopped, and neither the callback nor the cache may have been touched.
		server.stop();
		ImageCaching.cacheURL(app, "/files/late.png", () -> ran[1] = true);
		Field w = DownloadsManager.class.getDeclaredField("worker");
		w.setAccessible(true);
		for (int n = 0; n < 1000 && w.get(null) != null; n++) Thread.sleep(20); // the failed download has ended
		assertFalse(ran[1] || ImageCaching.isCached(app, "/files/late.png"));
		write("files/late.png", "x");
		// The server comes back on the same port, so the queued URL resolves to it again.
		server = new StubServer(port, data);
		server.start();
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// Reporting a network to every registered callback is what restarts the waiting download.
		for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) c.onAvailable(cm.getActiveNetwork());
		waitFor(() -> ran[1] && ImageCaching.isCached(app, "/files/late.png"));
	}
}
