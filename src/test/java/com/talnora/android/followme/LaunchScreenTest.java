/*
 * Drives LaunchScreen through its main paths against the stub server: a first sync, opening stored
 * data or a newer version, a forced sync with the sponsor graphic, push and launch-URI extras,
 * cancelling, failures, the alternate progress layout and autosync. A new version is served by
 * writing an edited copy of what doc reads from version 3 and naming it in currentVersion. Edits
 * therefore never pile up from one version to the next. Most tests first call syncDemo so stored
 * data exists, then relaunch with force_sync or no_delay.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.aagam2014.R;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Native graphics gives decoded bitmaps real pixels, which the getPixel comparisons below rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreenTest extends AppTest {
	String doc() throws Exception {
		return new String(Files.readAllBytes(new File(data, "api/demo/data/3").toPath()));
	}

	void serve(String version, String doc) throws Exception {
		write("api/demo/data/" + version, doc);
		// The document is written before currentVersion, so the version it names already exists
		// when the app reads it.
		write("api/demo/data/currentVersion", version);
	}

	String text(LaunchScreen l, int id) {
		return ((TextView) l.findViewById(id)).getText().toString();
	}

	@Test
	public void firstLaunchSyncsBehindTheLaunchGraphicThenOpensTheDashboard() throws Exception {
		// A past alert whose 9-digit date sorts after the others as text, not as a number
		serve("3", doc().replace("\"conferenceAlerts\": [", "\"conferenceAlerts\": [{\"serverId\": \"100\", \"date\": 999999999},"));
		prefs("Prefs").edit().putString("fm_abbreviation", "demo").commit();
		LaunchScreen l = start(LaunchScreen.class, new Intent());
		ImageView image = l.findViewById(R.id.image);
		// Task by task, so that the status is read before the sync's own reports replace it
		for (int n = 0; n < 2000 && image.getDrawable() == null; n++) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
			else shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertNotNull(image.getDrawable());
		assertEquals("Downloading Updates", text(l, R.id.status_text_view));
		Thread.sleep(2000); // the 1.5 s delay ends while the sync's callbacks still wait on the UI thread
		Intent i = next(l);
		// Max equal to progress (3 of 3) shows every image had finished downloading before the
		// dashboard was started.
		assertEquals(View.VISIBLE, l.findViewById(R.id.progress_view).getVisibility());
		assertEquals("Downloading images", text(l, R.id.status_text_view));
		ProgressBar bar = l.findViewById(R.id.progress);
		assertEquals(3, bar.getMax());
		assertEquals(3, bar.getProgress());
		assertEquals(ScreenRendererActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("dashboard", i.getStringExtra("name"));
		assertEquals("Demo Expo 2026", start(ScreenRendererActivity.class, i).getTitle());
		// A triggerDistance above 2 shows the beacon alerts table was filled from the served
		// document.
		assertTrue(FMDatabase.queryHasResults(app, "SELECT * FROM beaconAlerts WHERE triggerDistance > 2", null));
		assertTrue(ImageCaching.isCached(app, "/files/theme_bg.png") && ImageCaching.isCached(app, "/files/sponsor.png"));
		assertTrue(prefs("Prefs").contains("last_sync_date"));
		// Expecting 101 here, not the injected 100, is what fails if the alert dates are compared
		// as text.
		assertEquals("101", prefs("Prefs").getString("LatestAlertId", null));
	}

	@Test
	public void storedDataOpensTheDashboardOrSyncsANewVersion() throws Exception {
		syncDemo(new Intent());
		// Same version as stored: the dashboard opens with no startBgSync extra.
		Intent same = next(start(LaunchScreen.class, new Intent()));
		assertEquals("dashboard", same.getStringExtra("name"));
		assertFalse(same.hasExtra("startBgSync"));

		// Version 4 changes only the show name. The dashboard gets startBgSync, and the renderer
		// is expected to show the new name once that sync ends.
		serve("4", doc().replace("Demo Expo 2026", "Demo Expo 2027"));
		Intent dash = next(start(LaunchScreen.class, new Intent()));
		assertTrue(dash.getBooleanExtra("startBgSync", false));
		ScreenRendererActivity s = start(ScreenRendererActivity.class, dash);
		waitFor(() -> "Demo Expo 2027".equals(s.getTitle().toString()));

		// Version 5 turns backgroundShowDataSync off and is stored by the forced sync. After that,
		// a newer version 6 is synced during the launch itself. Its name is then already stored,
		// and no startBgSync extra is passed.
		serve("5", doc().replace("\"backgroundShowDataSync\": true", "\"backgroundShowDataSync\": false"));
		syncDemo(new Intent().putExtra("force_sync", true));
		serve("6", doc().replace("Demo Expo 2026", "Demo Expo 2028"));
		Intent synced = next(start(LaunchScreen.class, new Intent()));
		assertFalse(synced.hasExtra("startBgSync"));
		assertEquals("Demo Expo 2028", SyncEngine.getShowRecord(app).optString("name"));
	}

	@Test
	public void forcedSyncShowsTheSponsorGraphicForTwiceTheDelay() throws Exception {
		syncDemo(new Intent());
		long t = System.currentTimeMillis();
		LaunchScreen l = start(LaunchScreen.class, new Intent().putExtra("force_sync", true));
		ImageView image = l.findViewById(R.id.image);
		waitFor(() -> image.getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// One pixel compared with the served file shows which graphic was decoded, not just that
		// one was.
		assertEquals(BitmapFactory.decodeFile(data + "/files/sponsor.png").getPixel(1, 1), shown.getPixel(1, 1));
		Intent i = next(l);
		// Twice the 1.5 s delay: at least 3000 ms between start and the next activity.
		assertTrue(System.currentTimeMillis() - t >= 3000);
		assertTrue(i.getBooleanExtra("disableSplash", false));

		// Renaming sponsor_graphics and adding sponsor_launch_url serves the single-URL form,
		// whose graphic is checked the same way.
		serve("4", doc().replace("\"sponsor_graphics\"", "\"sponsor_launch_url\": \"/files/sponsor.png\", \"x\""));
		syncDemo(new Intent().putExtra("force_sync", true));
		LaunchScreen legacy = start(LaunchScreen.class, new Intent().putExtra("force_sync", true).putExtra("no_delay", true));
		waitFor(() -> legacy.findViewById(R.id.progress_view).getVisibility() == View.VISIBLE);
		shown = ((BitmapDrawable) ((ImageView) legacy.findViewById(R.id.image)).getDrawable()).getBitmap();
		assertEquals(BitmapFactory.decodeFile(data + "/files/sponsor.png").getPixel(1, 1), shown.getPixel(1, 1));
	}

	@Test
	public void pushAlertReachesTheAlertScreenAndLaunchUriGoesToTheLauncher() throws Exception {
		syncDemo(new Intent());
		Intent dash = syncDemo(new Intent().putExtra("google.message_id", "m1").putExtra("type", "alert")
				.putExtra("alert_id", "101").putExtra("abbreviation", "demo"));
		assertEquals("demo://alert?alert=101", dash.getStringExtra("alerturl"));
		assertTrue(dash.getBooleanExtra("startBgSync", false));
		Intent alert = next(start(ScreenRendererActivity.class, dash));
		assertEquals("alert", alert.getStringExtra("name"));
		ScreenRendererActivity a = start(ScreenRendererActivity.class, alert);
		assertEquals("Welcome\nDoors open at 9", ((TextView) ((ViewGroup) a.findViewById(R.id.activity_content_wrapper)).getChildAt(0)).getText().toString());

		// launch_uri makes the launch end in an ACTION_VIEW intent for that URI instead of the
		// dashboard.
		Intent web = syncDemo(new Intent().putExtra("launch_uri", "https://example.org/map"));
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://example.org/map", web.getDataString());
	}

	@Test
	public void cancelStopsTheSyncAndKeepsTheStoredData() throws Exception {
		syncDemo(new Intent());
		// This socket accepts a connection but never replies, so the image download from it stalls
		// and the sync is still running when back is pressed.
		try (ServerSocket slow = new ServerSocket(0)) {
			serve("4", doc().replace("Demo Expo 2026", "Demo Expo 2027").replace("[\"/files/theme_bg.png\"]",
					"[\"http://localhost:" + slow.getLocalPort() + "/slow.png\", \"/files/theme_bg.png\"]"));
			LaunchScreen l = start(LaunchScreen.class, new Intent().putExtra("force_sync", true).putExtra("no_delay", true));
			waitFor(() -> l.findViewById(R.id.progress_view).getVisibility() == View.VISIBLE);
			try (Socket s = slow.accept()) {
				l.getOnBackPressedDispatcher().onBackPressed();
				assertEquals("Cancelling...", text(l, R.id.status_text_view));
			}
			// Closing the socket ends the stalled download and the launch moves on; the stored
			// record and data_version stay at version 3.
			next(l);
		}
		assertEquals("Demo Expo 2026", SyncEngine.getShowRecord(app).optString("name"));
		assertEquals("3", prefs("Prefs").getString("data_version", null));
	}

	@Test
	public void failuresShowTheirErrors() throws Exception {
		String doc0 = doc();
		prefs("Prefs").edit().putString("fm_abbreviation", "demo").commit();
		File partial = new File(app.getFilesDir(), "shows/demo/show.json");
		partial.getParentFile().mkdirs();
		// A show.json holding only {} stands for half-written show data; when version 3 is missing
		// on the server the sync fails with the connection error and this file is removed.
		Files.write(partial.toPath(), "{}".getBytes());
		new File(data, "api/demo/data/3").delete();
		start(LaunchScreen.class, new Intent().putExtra("no_delay", true));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Unable to connect to server", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(partial.exists());

		serve("3", doc0);
		// With theme_bg.png gone the theme download fails; the dialog's positive button restarts
		// the launch with force_sync and no_delay.
		new File(data, "files/theme_bg.png").delete();
		LaunchScreen l = start(LaunchScreen.class, new Intent().putExtra("no_delay", true));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Failed to download theme resources".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent retry = next(l);
		assertTrue(retry.getBooleanExtra("force_sync", false) && retry.getBooleanExtra("no_delay", false));

		// Offline, the pending force_sync in State_Prefs is passed over and the stored dashboard
		// opens; after purgeBadData there is nothing to open, so the launch reports no internet.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		prefs("State_Prefs").edit().putBoolean("force_sync", true).commit();
		assertEquals("dashboard", next(start(LaunchScreen.class, new Intent())).getStringExtra("name"));
		SyncEngine.purgeBadData(app);
		start(LaunchScreen.class, new Intent());
		waitFor(() -> "Unable to connect to the internet".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}

	@Test
	public void alternateSyncLookPlacesItsProgressView() throws Exception {
		serve("3", doc().replace("\"AlternateSyncLook\": false", "\"AlternateSyncLook\": true, \"AlternateSyncHeightPercentage\": 25"));
		syncDemo(new Intent());
		LaunchScreen l = start(LaunchScreen.class, new Intent().putExtra("force_sync", true).putExtra("no_delay", true));
		View alt = l.findViewById(R.id.progress_view_alt);
		waitFor(() -> alt.getVisibility() == View.VISIBLE);
		// Free height is the root's height minus the view's: for example 800 px and 100 px leave
		// 700, and the top margin must be (int) (700 × 0.25) = 175.
		int free = l.findViewById(R.id.launch_screen_root_layout).getHeight() - alt.getHeight();
		assertTrue(free > 0);
		assertEquals((int) (free * 0.25f), ((RelativeLayout.LayoutParams) alt.getLayoutParams()).topMargin);
		assertEquals(View.INVISIBLE, l.findViewById(R.id.progress_view).getVisibility());
	}

	@Test
	public void autosyncDownloadsOnlyANewValidVersion() throws Exception {
		syncDemo(new Intent());
		boolean[] done = new boolean[1];
		// With the stored version current, autosync finishes without downloading anything.
		SyncEngine.autosync(app, () -> done[0] = true, true, false, false);
		waitFor(() -> done[0]);
		assertFalse(SyncEngine.downloadedUpdates());

		// Renaming tables yields a version 4 that fails validation. It is not adopted,
		// data_version stays 3, and the stored database and theme stay valid.
		serve("4", doc().replace("\"tables\"", "\"x\""));
		done[0] = false;
		SyncEngine.autosync(app, () -> done[0] = true, true, false, false);
		waitFor(() -> done[0]);
		assertFalse(SyncEngine.downloadedUpdates());
		assertEquals("3", prefs("Prefs").getString("data_version", null));
		assertTrue(FMDatabase.isValidDatabase(app) && SyncEngine.hasValidThemeJson(app));
	}
}
