/*
 * Shows a show's lock screen. onCreate builds its own view from a logo and the abbr_dialog form.
 * It fills the lock from the cached file lock_<abbreviation>.json in the files directory, or
 * downloads it in the background when that file can't be read. unlock compares the typed code with
 * the lock's codes and, on a match, relaunches LaunchScreen with the unlocked extra.
 * downloadLockData writes the same cache file this screen reads.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.aagam2014.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/** The unlock screen of a locked show: its lock's logo and an unlock code from the lock's codes. */
public class UnlockActivity extends TimedDualPaneActivity {
	/**
	 * Null until the lock is loaded, and for good if it can't be; while null, every code is
	 * rejected.
	 */
	private JSONObject lock;
	private ImageView logo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String abbr = SyncEngine.abbreviation(this);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		logo = new ImageView(this);
		root.addView(logo);
		View form = getLayoutInflater().inflate(R.layout.abbr_dialog, root, false);
		((TextView) form.findViewById(android.R.id.text1)).setText("Enter your unlock code");
		// The form's abbreviation field is hidden, and its unlock_code field takes the code.
		form.findViewById(R.id.username).setVisibility(View.GONE);
		final EditText code = form.findViewById(R.id.unlock_code);
		code.setHint("Unlock code");
		root.addView(form);
		Button unlock = new Button(this);
		unlock.setText("Unlock");
		unlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unlock(code.getText().toString().trim());
			}
		});
		root.addView(unlock);
		// Replaces the dual_pane layout set by the superclass onCreate.
		setContentView(root);
		try {
			// A missing file and malformed JSON both land in the catch and trigger a download.
			showLock(new JSONObject(new String(Files.readAllBytes(lockFile(this, abbr).toPath()), StandardCharsets.UTF_8)));
		} catch (Exception e) {
			final Context app = getApplicationContext();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs off the UI thread; the logo is downloaded before showLock runs on the
					// UI thread.
					final JSONObject l = downloadLockData(app, abbr);
					if (l != null) {
						ImageCaching.download(app, l.optString("logo"));
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showLock(l);
						}
					});
				}
			}).start();
		}
	}

	private void showLock(JSONObject l) {
		lock = l;
		if (l != null) {
			logo.setImageBitmap(ImageCaching.imageForURL(this, l.optString("logo"), true));
		}
	}

	private void unlock(String code) {
		JSONArray codes = lock == null ? null : lock.optJSONArray("codes");
		// An empty code never matches, even if the list holds an empty string.
		for (int i = 0; codes != null && code.length() > 0 && i < codes.length(); i++) {
			if (code.equals(codes.optString(i))) {
				// CLEAR_TOP removes any activities above an existing LaunchScreen in the task.
				startActivity(new Intent(this, LaunchScreen.class).putExtra("unlocked", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return;
			}
		}
		Toast.makeText(this, "Invalid unlock code", Toast.LENGTH_SHORT).show();
	}

	private static File lockFile(Context ctx, String abbr) {
		return new File(ctx.getFilesDir(), "lock_" + abbr + ".json");
	}

	/** Downloads and caches the show's lock; null when it has none or the download fails. */
	public static JSONObject downloadLockData(Context ctx, String abbr) {
		try {
			String body = SyncEngine.httpGet(SyncEngine.baseUrl(ctx) + "/api/" + abbr + "/lock");
			// Parsed before it is written, so a body that isn't JSON is never cached.
			JSONObject lock = new JSONObject(body);
			Files.write(lockFile(ctx, abbr).toPath(), body.getBytes(StandardCharsets.UTF_8));
			return lock;
		} catch (Exception e) {
			// A 404, any other HTTP error or bad JSON ends here with null.
			Log.w("UnlockActivity", "No lock for " + abbr, e);
			return null;
		}
	}
}
