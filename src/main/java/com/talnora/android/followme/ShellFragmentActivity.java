/*
 * Lists the group's shows from the stored group file. It first fetches the file on a background
 * thread when the shellRefresh extra asks for it or no group is stored. Picking a show, by a tap
 * or by an abbreviation extra that matches one, makes it the current show, sets the shell update
 * flag and hands over to LaunchScreen.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The shell of a multi-show app: the group's shows; picking one makes it current and launches it. */
public class ShellFragmentActivity extends TimedDualPaneActivity {
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ListView(this);
		setContentView(list);
		// The fetch is network I/O, so it runs off the main thread. After a failed fetch, the list
		// still shows whatever group is stored, which may be none.
		if (extras.getBoolean("shellRefresh") || ShellUtils.getGroup(this) == null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						ShellUtils.updateShellData(getApplicationContext());
					} catch (IOException e) {
						Log.w("ShellFragmentActivity", "Group update failed", e);
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showList();
						}
					});
				}
			}).start();
		} else {
			showList();
		}
	}

	private void showList() {
		JSONObject group = ShellUtils.getGroup(this);
		if (group != null) {
			setTitle(group.optString("name"));
		}
		final List<FMShow> shows = ShellUtils.getAllShows(this);
		List<String> names = new ArrayList<>();
		for (FMShow show : shows) {
			// An abbreviation extra that matches a show skips the list entirely and picks that
			// show.
			if (show.abbreviation.equals(extras.getString("abbreviation"))) {
				pick(show);
				return;
			}
			// A show counts as installed when SlugPrefs holds a true flag under its abbreviation.
			names.add(show.name + (ShellUtils.isShowInstalled(this, show) ? " (installed)" : ""));
		}
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pick(shows.get(position));
			}
		});
	}

	/**
	 * commit writes synchronously, so LaunchScreen reads the new abbreviation. finish takes the
	 * shell off the back stack.
	 */
	private void pick(FMShow show) {
		ShellUtils.getShellSharedPreferences(this, "Prefs", MODE_PRIVATE).edit().putString("fm_abbreviation", show.abbreviation).commit();
		ShellUtils.getAppPreferences(this, "global_flags", MODE_PRIVATE).edit().putBoolean("shell_update_check", true).commit();
		startActivity(new Intent(this, LaunchScreen.class));
		finish();
	}
}
