/*
 * Serves as the shared base of the app's activities. onCreate sets the dual_pane layout, the
 * portrait lock and the action bar. Every resume stamps "last_open" in the app-wide "global_flags"
 * preferences and logs an Open action to UserDatabase. forceAfterDaysSinceOpen measures from that
 * stamp, and checkForcedShow switches to a show the group forces.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.window.SplashScreen;
import android.window.SplashScreenView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talnora.android.followme.aagam2014.R;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Base of the app's screens: the dual-pane layout, the action bar, the rotation setting and the time of the last open. */
public class TimedDualPaneActivity extends AppCompatActivity {
	protected ActionBar actionBar;
	/**
	 * actionBar and defaultBar start as the same bar.
	 */
	protected ActionBar defaultBar;
	protected Bundle extras;
	/**
	 * A subclass can set this false before onResume so its resumes neither stamp last_open nor
	 * log.
	 */
	protected boolean logResumes = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Never null after onCreate, so subclasses can read extras without a check.
		extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		// The dialog's Rotation toggle: off keeps the app's screens in portrait.
		if (!ShellUtils.getShellSharedPreferences(this, "Prefs", MODE_PRIVATE).getBoolean("rot", true)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.dual_pane);
		actionBar = defaultBar = getSupportActionBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (logResumes) {
			globalFlags().edit().putLong("last_open", System.currentTimeMillis()).apply();
			// Logs the concrete subclass name, such as "UnlockActivity".
			UserDatabase.logAction(this, "Open", getClass().getSimpleName());
		}
	}

	private SharedPreferences globalFlags() {
		return ShellUtils.getAppPreferences(this, "global_flags", MODE_PRIVATE);
	}

	/** The system splash gives way at once to the launch graphic. */
	protected void disableSplashScreen() {
		// getSplashScreen exists only from API 31; older releases are left alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			getSplashScreen().setOnExitAnimationListener(new SplashScreen.OnExitAnimationListener() {
				@Override
				public void onSplashScreenExit(SplashScreenView view) {
					// Removing the view drops the system splash without its exit animation.
					view.remove();
				}
			});
		}
	}

	/** True when no group is stored yet, or the group's force_after_days have passed since the last open. */
	protected boolean forceAfterDaysSinceOpen() {
		JSONObject group = ShellUtils.getGroup(this);
		// A missing stamp reads as 0, so a first open always forces, and a missing
		// force_after_days means 1 day. With 3 days, an open 4 days ago forces and one 2 days ago
		// doesn't. Called after onResume, the stamp is this open's own, so the gap is near zero.
		return group == null || System.currentTimeMillis() - globalFlags().getLong("last_open", 0)
				>= TimeUnit.DAYS.toMillis(group.optInt("force_after_days", 1));
	}

	/** When the group forces another show: makes it current, relaunches with a forced sync and returns true. */
	protected boolean checkForcedShow() {
		JSONObject group = ShellUtils.getGroup(this);
		String forced = group == null ? "" : group.optString("forced_show");
		if (forced.length() == 0 || forced.equals(SyncEngine.abbreviation(this))) {
			return false;
		}
		// Committed synchronously so the relaunched LaunchScreen reads the new abbreviation.
		ShellUtils.getShellSharedPreferences(this, "Prefs", MODE_PRIVATE).edit().putString("fm_abbreviation", forced).commit();
		startActivity(new Intent(this, LaunchScreen.class).putExtra("force_sync", true));
		// The activity is finishing, so a caller that gets true should stop its own setup.
		finish();
		return true;
	}
}
