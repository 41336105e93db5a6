package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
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

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreenTest extends AppTest {
	String doc() throws Exception {
		return new String(Files.readAllBytes(new File(data, "api/demo/data/3").toPath()));
	}

	void serve(String version, String doc) throws Exception {
		write("api/demo/data/" + version, doc);
		write("api/demo/data/currentVersion", version);
	}

	String text(LaunchScreen l, int id) {
		return ((TextView) l.findViewById(id)).getText().toString();
	}

	@Test
	public void firstLaunchSyncsBehindTheLaunchGraphicThenOpensTheDashboard() throws Exception {
		prefs("Prefs").edit().putString("fm_abbreviation", "demo").commit();
		LaunchScreen l = start(LaunchScreen.class, new Intent());
		waitFor(() -> "Downloading Updates".equals(text(l, R.id.status_text_view)));
		assertNotNull(((ImageView) l.findViewById(R.id.image)).getDrawable());
		Thread.sleep(2000); // the 1.5 s delay ends while the sync's callbacks still wait on the UI thread
		Intent i = next(l);
		assertEquals(View.VISIBLE, l.findViewById(R.id.progress_view).getVisibility());
		assertEquals("Downloading images", text(l, R.id.status_text_view));
		ProgressBar bar = l.findViewById(R.id.progress);
		assertEquals(3, bar.getMax());
		assertEquals(3, bar.getProgress());
		assertEquals(ScreenRendererActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("dashboard", i.getStringExtra("name"));
		assertEquals("Demo Expo 2026", start(ScreenRendererActivity.class, i).getTitle());
		assertTrue(FMDatabase.queryHasResults(app, "SELECT * FROM beaconAlerts WHERE triggerDistance > 2", null));
		assertTrue(ImageCaching.isCached(app, "/files/theme_bg.png") && ImageCaching.isCached(app, "/files/sponsor.png"));
		assertTrue(prefs("Prefs").contains("last_sync_date"));
		assertEquals("101", prefs("Prefs").getString("LatestAlertId", null));
	}

	@Test
	public void storedDataOpensTheDashboardOrSyncsANewVersion() throws Exception {
		syncDemo(new Intent());
		Intent same = next(start(LaunchScreen.class, new Intent()));
		assertEquals("dashboard", same.getStringExtra("name"));
		assertFalse(same.hasExtra("startBgSync"));

		serve("4", doc().replace("Demo Expo 2026", "Demo Expo 2027"));
		Intent dash = next(start(LaunchScreen.class, new Intent()));
		assertTrue(dash.getBooleanExtra("startBgSync", false));
		ScreenRendererActivity s = start(ScreenRendererActivity.class, dash);
		waitFor(() -> "Demo Expo 2027".equals(s.getTitle().toString()));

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
		waitFor(() -> "Downloading Updates".equals(text(l, R.id.status_text_view)));
		Bitmap shown = ((BitmapDrawable) ((ImageView) l.findViewById(R.id.image)).getDrawable()).getBitmap();
		assertEquals(BitmapFactory.decodeFile(data + "/files/sponsor.png").getPixel(1, 1), shown.getPixel(1, 1));
		Intent i = next(l);
		assertTrue(System.currentTimeMillis() - t >= 3000);
		assertTrue(i.getBooleanExtra("disableSplash", false));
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

		Intent web = syncDemo(new Intent().putExtra("launch_uri", "https://example.org/map"));
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://example.org/map", web.getDataString());
	}
}
