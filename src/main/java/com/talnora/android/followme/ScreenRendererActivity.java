/*
 * Renders one screen as a title plus a fragment, and renders again when an autosync it started
 * finishes. The extras can hide the splash, open an alert uri after the first render, and start a
 * background sync with this activity as its delegate.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.Bundle;

import com.talnora.android.followme.aagam2014.R;

import org.json.JSONObject;

/** Shows one screen of the show (the dashboard, an alert...) under the show's name. */
public class ScreenRendererActivity extends TimedDualPaneActivity implements SyncEngine.Delegate {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (extras.getBoolean("disableSplash")) {
			disableSplashScreen();
		}
		render();
		if (extras.containsKey("alerturl")) {
			FMUriLauncher.launchUri(this, Uri.parse(extras.getString("alerturl")));
		}
		if (extras.getBoolean("startBgSync")) {
			SyncEngine.autosync(this, this, true, false, false);
		}
	}

	@Override
	public void syncDone() {
		render();
	}

	/**
	 * Replacing the fragment, instead of adding one, keeps a single content fragment.
	 * commitAllowingStateLoss lets syncDone render even after the activity's state has been saved.
	 */
	private void render() {
		JSONObject show = SyncEngine.getShowRecord(this);
		if (show != null) {
			setTitle(show.optString("name"));
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.activity_content_wrapper, new ScreenRendererFragment()).commitAllowingStateLoss();
	}
}
