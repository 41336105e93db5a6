/*
 * Tests the multi-show shell, chosen by the fm_slug set before every test. Before
 * ShellFragmentActivity opens, the launch updates the group data. The shell then lists the group's
 * shows and installs a picked one, and syncStats posts the usage log to the group. dialog returns
 * the latest dialog Robolectric has recorded.
 */
package com.talnora.android.followme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ShellTest extends AppTest {
	static final String SHELL = ShellFragmentActivity.class.getName();

	@Before
	public void slug() {
		prefs("Prefs").edit().putString("fm_slug", "expo").commit();
	}

	Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void groupDataIsUpdatedBeforeTheSetupUnlessForcedOrCancelled() throws Exception {
		// A forced launch goes straight to the shell with no update dialog, so no group is stored
		// yet.
		assertEquals(SHELL, next(start(LaunchScreen.class, new Intent().putExtra("force_sync", true))).getComponent().getClassName());
		assertNull(dialog());
		assertNull(ShellUtils.getGroup(app));

		// a show whose last sync did not complete is deactivated first
		prefs("Prefs").edit().putString("fm_abbreviation", "demo").commit();
		prefs("Prefs_demo").edit().putBoolean("sync_incomplete", true).commit();
		// shellRefresh and abbreviation are carried into the shell intent unchanged.
		LaunchScreen l = start(LaunchScreen.class, new Intent().putExtra("shellRefresh", true).putExtra("abbreviation", "demo-two"));
		assertFalse(prefs("Prefs").contains("fm_abbreviation"));
		// The group update runs behind a progress dialog whose negative button cancels it.
		ProgressDialog d = (ProgressDialog) dialog();
		assertEquals("Downloading Updates", shadowOf(d).getMessage().toString());
		assertEquals("Cancel", d.getButton(Dialog.BUTTON_NEGATIVE).getText().toString());
		Intent i = next(l);
		assertEquals(SHELL, i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("shellRefresh", false));
		assertEquals("demo-two", i.getStringExtra("abbreviation"));
		assertNotNull(ShellUtils.getGroup(app));

		// a server that never answers: only Cancel goes on
		try (ServerSocket s = new ServerSocket(0)) {
			prefs("Prefs").edit().putString("customStagingAPIUrl", "http://localhost:" + s.getLocalPort()).commit();
			l = start(LaunchScreen.class, new Intent());
			((ProgressDialog) dialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
			assertEquals(SHELL, next(l).getComponent().getClassName());
		}
		// one that is down: the failed update goes on with the setup
		assertEquals(SHELL, next(start(LaunchScreen.class, new Intent())).getComponent().getClassName());

		prefs("Prefs").edit().putString("customStagingAPIUrl", url()).putString("fm_abbreviation", "demo-two").commit();
		// A group naming a forced_show replaces demo-two with demo and restarts the launch with
		// force_sync.
		write("groups/expo", "{\"forced_show\": \"demo\", \"shows\": []}");
		i = next(start(LaunchScreen.class, new Intent()));
		assertEquals(LaunchScreen.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("force_sync", false));
		assertEquals("demo", SyncEngine.abbreviation(app));
	}

	@Test
	public void theShellListsTheShowsAndPickingOneInstallsIt() throws Exception {
		prefs("SlugPrefs").edit().putBoolean("demo-two", true).commit();
		ShellFragmentActivity s = start(ShellFragmentActivity.class, new Intent());
		ListView lv = (ListView) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals("Demo Expo 2026", lv.getAdapter().getItem(0));
		// A show marked in SlugPrefs gets the installed suffix.
		assertEquals("Demo Two (installed)", lv.getAdapter().getItem(1));

		// Picking a show makes it the abbreviation and raises shell_update_check. The next launch
		// clears that flag after its sync.
		lv.performItemClick(null, 0, 0);
		assertEquals("demo", SyncEngine.abbreviation(app));
		assertTrue(prefs("global_flags").getBoolean("shell_update_check", false));
		Intent i = next(s);
		assertEquals(LaunchScreen.class.getName(), i.getComponent().getClassName());
		assertEquals("dashboard", next(start(LaunchScreen.class, i.putExtra("no_delay", true))).getStringExtra("name"));
		assertFalse(prefs("global_flags").getBoolean("shell_update_check", true));
		// The sync date lands in the show's own Prefs_demo file, and the show is then marked
		// installed in SlugPrefs.
		assertTrue(prefs("Prefs_demo").contains("last_sync_date"));
		assertTrue(prefs("SlugPrefs").getBoolean("demo", false));
	}

	@Test
	public void syncStatsPostsTheLogToTheGroupAndDeletesThePostedRows() throws Exception {
		UserDatabase.logAction(app, "Open", "Shell");
		boolean[] done = new boolean[1];
		// done becomes true only if the callback runs on the main thread.
		ShellUtils.syncStats(app, () -> done[0] = Looper.myLooper() == Looper.getMainLooper());
		waitFor(() -> done[0]);
		// The stub server keeps each posted body under posted/ plus the request path.
		String posted = new String(Files.readAllBytes(new File(data, "posted/groups/expo/stats").toPath()));
		assertTrue(posted, posted.contains("\"action\":\"Open\",\"detail\":\"Shell\""));
		assertEquals(0, UserDatabase.getLog(app).length());

		// a row logged while the post is under way stays for the next one
		UserDatabase.logAction(app, "Open", "Shell");
		try (ServerSocket s = new ServerSocket(0)) {
			prefs("Prefs").edit().putString("customStagingAPIUrl", "http://localhost:" + s.getLocalPort()).commit();
			ShellUtils.syncStats(app, null);
			try (Socket c = s.accept()) {
				BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
				for (int ch = 0; ch != ']' && ch >= 0; ch = r.read()); // the request ends with the log's array
				// This row is logged after the body was sent but before the reply. It was not part
				// of the post, so deleting the posted rows must leave it.
				UserDatabase.logAction(app, "Open", "Dashboard");
				c.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
			}
			// Exactly one row must remain, and it must be the Dashboard one.
			waitFor(() -> UserDatabase.getLog(app).length() == 1);
		}
		assertEquals("Dashboard", UserDatabase.getLog(app).optJSONObject(0).optString("detail"));
	}
}
