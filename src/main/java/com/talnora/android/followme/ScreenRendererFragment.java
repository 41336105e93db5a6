/*
 * Shows the screen name as text. For the alert screen it shows the alert's title and message from
 * conferenceAlerts, looked up by the uri's alert query parameter. While resumed, it reloads the
 * ads a minute after resume and then every minute, and it stops when paused.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.DataClasses.QueryResults;

/** The content of the screen named by the activity's `name` extra; reloads the ads every minute while shown. */
public class ScreenRendererFragment extends Fragment {
	/**
	 * Static and on the main looper, so every instance posts to the same queue, and
	 * resetAdRefreshHandler clears them all at once.
	 */
	private static final Handler adRefreshHandler = new Handler(Looper.getMainLooper());
	private final Runnable adRefresh = new Runnable() {
		@Override
		public void run() {
			AdEngine.reload(requireContext());
			// Reposts itself, so the single post made in onResume gives one reload per minute
			// until onPause removes it.
			adRefreshHandler.postDelayed(this, DateUtils.MINUTE_IN_MILLIS);
		}
	};

	public static void resetAdRefreshHandler() {
		adRefreshHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView tv = new TextView(getContext());
		String name = requireActivity().getIntent().getStringExtra("name");
		Uri data = requireActivity().getIntent().getData();
		tv.setText(name);
		if ("alert".equals(name) && data != null) {
			QueryResults q = FMDatabase.getDatabase(getContext()).rawQuery(
					"SELECT title, message FROM conferenceAlerts WHERE serverId = ?", new String[] { data.getQueryParameter("alert") });
			// Only the first matching row is used. With no match, the text stays the screen name.
			if (q.moveToFirst()) {
				tv.setText(q.getString(0) + "\n" + q.getString(1));
			}
			q.close();
		}
		return tv;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the removeCallbacks in onPause, so repeated resumes do not stack refreshes.
		adRefreshHandler.postDelayed(adRefresh, DateUtils.MINUTE_IN_MILLIS);
	}

	@Override
	public void onPause() {
		super.onPause();
		adRefreshHandler.removeCallbacks(adRefresh);
	}
}
