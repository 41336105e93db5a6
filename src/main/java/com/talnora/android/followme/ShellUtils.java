/*
 * Gives SharedPreferences for the shell, app-wide and per show, and keeps a multi-show app's group
 * record in group.json in the files folder. updateShellData downloads and checks the group before
 * writing it, getGroup and getAllShows read it back, and syncStats uploads the usage log. A
 * per-show preference file differs from the shared one only by an underscore and abbreviation
 * suffix.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Preferences app-wide and per show, and the group data of a multi-show app. */
public class ShellUtils {
	public static SharedPreferences getShellSharedPreferences(Context ctx, String name, int mode) {
		return ctx.getSharedPreferences(name, mode);
	}

	public static SharedPreferences getAppPreferences(Context ctx, String name, int mode) {
		return ctx.getSharedPreferences(name, mode);
	}

	public static SharedPreferences getSharedPreferences(Context ctx, String name, int mode) {
		return getSharedPreferences(ctx, name, mode, SyncEngine.abbreviation(ctx));
	}

	/**
	 * A show gets its own file only when the app has a non-empty slug and the abbreviation is
	 * non-empty. For example, name GCM with abbreviation abc gives GCM_abc; otherwise the file is
	 * plain GCM.
	 */
	public static SharedPreferences getSharedPreferences(Context ctx, String name, int mode, String abbreviation) {
		boolean own = SyncEngine.slug(ctx).length() > 0 && abbreviation != null && abbreviation.length() > 0;
		return ctx.getSharedPreferences(own ? name + "_" + abbreviation : name, mode);
	}

	public static void updateShellData(Context ctx) throws IOException {
		String group = SyncEngine.httpGet(SyncEngine.baseUrl(ctx) + "/groups/" + SyncEngine.slug(ctx));
		try {
			// Parsing first makes a body that is not a JSON object fail as an IOException, and the
			// stored group then stays unchanged.
			new JSONObject(group);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		Files.write(new File(ctx.getFilesDir(), "group.json").toPath(), group.getBytes(StandardCharsets.UTF_8));
	}

	public static JSONObject getGroup(Context ctx) {
		try {
			// Any failure, such as a missing file or bad JSON, reads as no group.
			return new JSONObject(new String(Files.readAllBytes(new File(ctx.getFilesDir(), "group.json").toPath()),
					StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		}
	}

	public static List<FMShow> getAllShows(Context ctx) {
		List<FMShow> shows = new ArrayList<>();
		JSONObject group = getGroup(ctx);
		JSONArray a = group == null ? null : group.optJSONArray("shows");
		for (int i = 0; a != null && i < a.length(); i++) {
			FMShow show = new FMShow();
			show.abbreviation = a.optJSONObject(i).optString("abbreviation");
			show.name = a.optJSONObject(i).optString("name");
			shows.add(show);
		}
		return shows;
	}

	public static boolean isShowInstalled(Context ctx, FMShow show) {
		return ctx.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE).getBoolean(show.abbreviation, false);
	}

	/** Posts the usage log to the group in the background, deletes the rows it posted once taken, then runs done on the UI thread. */
	public static void syncStats(final Context ctx, final Runnable done) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray log = UserDatabase.getLog(ctx);
					// Nothing is sent for an empty log, but done still runs.
					if (log.length() > 0) {
						HttpURLConnection c = SyncEngine.open(SyncEngine.baseUrl(ctx) + "/groups/" + SyncEngine.slug(ctx) + "/stats");
						c.setRequestMethod("POST");
						c.setDoOutput(true);
						c.setRequestProperty("Content-Type", "application/json");
						try (OutputStream out = c.getOutputStream()) {
							out.write(log.toString().getBytes(StandardCharsets.UTF_8));
						}
						// Only a 2xx status clears the log, passing the count of rows that were
						// sent. With any other status the rows stay for the next try.
						if (c.getResponseCode() / 100 == 2) {
							UserDatabase.clear(ctx, log.length());
						}
						c.disconnect();
					}
				} catch (Exception e) {
					// Failures are logged, never thrown, so done runs either way.
					Log.w("ShellUtils", "syncStats failed", e);
				}
				if (done != null) {
					new Handler(Looper.getMainLooper()).post(done);
				}
			}
		}).start();
	}
}
