/*
 * Robolectric tests of the abbreviation dialog that LaunchScreen shows. Each test fills the dialog
 * through ok and presses OK, then either waits for the dialog to reopen with a toast through
 * again, or reads the next started activity. They cover the abbreviation and slug checks against a
 * server and that OK doesn't block the UI thread. They also cover the offline and captive-portal
 * errors, the default show, and the rotation, tablet-mode and lock toggles.
 */
package com.talnora.android.followme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.aagam2014.R;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

public class AbbreviationDialogTest extends AppTest {
	LaunchScreen l;

	@Before
	public void noCustomUrl() {
		// Each test starts without a saved custom url; the lock test sets one itself.
		prefs("Prefs").edit().remove("customStagingAPIUrl").commit();
	}

	AlertDialog launch() throws Exception {
		// Starts LaunchScreen with the no_delay extra and waits for its first dialog.
		l = start(LaunchScreen.class, new Intent().putExtra("no_delay", true));
		return shown(null);
	}

	static AlertDialog shown(AlertDialog old) throws Exception {
		// Waits for a dialog other than old, so a reopened dialog is told apart from the one just
		// answered.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != old && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void ok(AlertDialog d, String abbr, String slug, String url) {
		((EditText) d.findViewById(R.id.username)).setText(abbr);
		((EditText) d.findViewById(R.id.unlock_code)).setText(slug);
		// The custom-url checkbox is clicked only when a url is given; the abbreviation goes in
		// username and the slug in unlock_code.
		if (url != null) {
			d.findViewById(R.id.chkCustom).performClick();
			((EditText) d.findViewById(R.id.etCustomUrl)).setText(url);
		}
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work the click posted before the test checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog again(AlertDialog d, String toast) throws Exception {
		AlertDialog reopened = shown(d);
		// The toast explains why the dialog came back.
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		return reopened;
	}

	@Test
	public void abbreviationIsCheckedThenSavedWithTheCustomServerAndSynced() throws Exception {
		prefs("Prefs").edit().remove("staging").commit();
		AlertDialog d = launch();
		d.findViewById(R.id.chkCustom).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.etCustomUrl).getVisibility());
		assertFalse(d.<CheckBox>findViewById(R.id.chkProd).isChecked());
		// A blank custom url is refused first, then an unknown abbreviation, and then "demo" on
		// the test server is accepted.
		ok(d, "demo", "", "");
		ok(d = again(d, "Please Enter a custom url..."), "nope", "", url());
		ok(again(d, "Invalid abbreviation"), "demo", "", url());
		Intent i = next(l);
		assertEquals("demo", prefs("Prefs").getString("fm_abbreviation", null));
		// A custom url is saved together with the staging flag, so baseUrl uses that url.
		assertTrue(prefs("Prefs").getBoolean("staging", false));
		assertEquals(url(), prefs("Prefs").getString("customStagingAPIUrl", null));
		assertEquals("dashboard", i.getStringExtra("name"));
		// Rotation left off: the app's screens stay in portrait
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, start(ScreenRendererActivity.class, i).getRequestedOrientation());
	}

	@Test
	public void slugOpensTheShellOnceTheServerKnowsIt() throws Exception {
		AlertDialog d = launch();
		ok(d, "demo", "expo", url());
		// An abbreviation and a slug together are refused, then an unknown slug; a known slug
		// alone opens ShellFragmentActivity.
		ok(d = again(d, "Enter either an abbreviation or a slug."), "", "nope", url());
		ok(again(d, "Invalid slug"), "", "expo", url());
		assertEquals(ShellFragmentActivity.class.getName(), next(l).getComponent().getClassName());
		assertEquals("expo", prefs("Prefs").getString("fm_slug", null));
	}

	@Test
	public void okLeavesTheUiThreadFreeWhileTheServerChecksTheShow() throws Exception {
		CountDownLatch clicked = new CountDownLatch(1);
		boolean[] answeredAfterTheClick = new boolean[1];
		// Port 0 takes any free port for a one-shot server.
		try (ServerSocket s = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket c = s.accept()) {
					// The server replies only after the click has returned. If OK waited on the
					// request on the UI thread, this would time out after 5 seconds and record
					// false.
					answeredAfterTheClick[0] = clicked.await(5, TimeUnit.SECONDS);
					// A bare 404 makes the abbreviation invalid.
					c.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
				} catch (Exception e) {
				}
			}).start();
			AlertDialog d = launch();
			ok(d, "demo", "", "http://localhost:" + s.getLocalPort());
			clicked.countDown();
			again(d, "Invalid abbreviation");
		}
		assertTrue("OK waited for the server", answeredAfterTheClick[0]);
	}

	@Test
	public void offlineOrCaptiveGivesTheErrorAndNoCheckElseBlankIsTheDefaultShow() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo on = cm.getActiveNetworkInfo();
		AlertDialog d = launch();
		// With no active network, the error dialog appears and no abbreviation is saved.
		shadowOf(cm).setActiveNetworkInfo(null);
		ok(d, "", "", url());
		assertEquals("Unable to connect to the internet", shadowOf(shown(d)).getTitle());
		assertFalse(prefs("Prefs").contains("fm_abbreviation"));

		shadowOf(cm).setActiveNetworkInfo(on);
		d = launch();
		NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
		// A captive-portal capability gives the server error instead.
		shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
		ok(d, "", "", url());
		AlertDialog e = shown(d);
		assertEquals("Unable to connect to server", shadowOf(e).getTitle());
		assertTrue(shadowOf(e).getMessage().toString().contains("login credentials"));

		// Plain capabilities restore a normal connection, where blank fields choose the
		// default_show resource.
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
		ok(launch(), "", "", url());
		assertEquals(app.getString(R.string.default_show), prefs("Prefs").getString("fm_abbreviation", null));
		next(l);
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void togglesSaveRotationTabletModeAndTheLock() throws Exception {
		// the lock is downloaded before OK saves a server
		prefs("Prefs").edit().putString("customStagingAPIUrl", url()).commit();
		AlertDialog d = launch();
		// sw600dp makes the device a tablet, so the tablet-mode row is shown.
		assertEquals(View.VISIBLE, d.findViewById(R.id.tabletLayout).getVisibility());
		CompoundButton lock = d.findViewById(R.id.toggleLocked);
		EditText abbr = d.findViewById(R.id.username), slug = d.findViewById(R.id.unlock_code);
		slug.setText("expo");
		lock.performClick();
		// Locking is refused while a slug is entered, and the toggle stays off.
		assertEquals("An MSA cannot be locked", ShadowToast.getTextOfLatestToast());
		assertFalse(lock.isChecked());
		slug.setText("");
		abbr.setText("nope");
		lock.performClick();
		// An unknown abbreviation has no lock to download.
		waitFor(() -> "Invalid or missing lock configuration.".equals(ShadowToast.getTextOfLatestToast()));
		lock.performClick();
		abbr.setText("demo");
		lock.performClick();
		waitFor(() -> "Lock configuration cached.".equals(ShadowToast.getTextOfLatestToast()));
		// A downloaded lock sets "locked" in Prefs, which showLocked reads ahead of the show
		// record.
		assertTrue(prefs("Prefs").getBoolean("locked", false));
		d.findViewById(R.id.toggleRot).performClick();
		d.findViewById(R.id.toggleTabletMode).performClick();
		ok(d, "demo", "", url());
		Intent u = next(l);
		assertTrue(prefs("Prefs").getBoolean("rot", false));
		// Tablet mode on, an sw600dp screen and a show that doesn't forbid multiPane together give
		// two panes.
		assertTrue(Theming.isPanesTablet(l));
		// A locked show launches UnlockActivity.
		assertEquals(UnlockActivity.class.getName(), u.getComponent().getClassName());
		// With rotation switched on, no portrait lock is requested.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, start(UnlockActivity.class, u).getRequestedOrientation());
	}
}
