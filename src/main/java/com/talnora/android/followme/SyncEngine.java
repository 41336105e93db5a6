/*
 * Runs a show's sync and reads back what it stored. run fetches the current data version and then
 * the whole data document, and downloads every image url in it. Only then does it write the tables
 * to FMDatabase, write show.json and theme.json under files/shows/<abbreviation>, and save the new
 * data_version to "Prefs". The static cancelled, downloadedUpdates and progressDelegate fields are
 * shared by every sync, and progress reaches the delegate only through main-looper posts. The
 * readers below parse the stored files on every call, so they see a new sync as soon as its files
 * are written.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talnora.android.followme.aagam2014.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Downloads a show's data from the server, stores it, caches its images, and answers questions about the stored show. */
public class SyncEngine {
	public interface Delegate { void syncDone(); }

	public interface ProgressDelegate {
		void initDialog();
		void updateStatus(String message);
		void setMaxProgress(int max);
		void setCurrentProgress(int progress);
	}

	/**
	 * Checked before each image and once after the last one; setting it stops a running sync
	 * before anything is stored.
	 */
	public static volatile boolean cancelled;
	/**
	 * One delegate serves all syncs; a foreground sync uses whichever delegate is set when it
	 * starts.
	 */
	private static ProgressDelegate progressDelegate;
	/**
	 * Reset at the start of each sync and set only once the new data is fully stored.
	 */
	private static volatile boolean downloadedUpdates;

	public static void setProgressDelegate(Context ctx, ProgressDelegate d) {
		// ctx is not used.
		progressDelegate = d;
	}

	public static void sync(Context ctx, Delegate d, boolean background, boolean initialShellSync, boolean forceFullDownload) {
		run(ctx, d, background, initialShellSync, forceFullDownload, false);
	}

	public static void autosync(Context ctx, Delegate d, boolean background, boolean initialShellSync, boolean forceFullDownload) {
		run(ctx, d, background, initialShellSync, forceFullDownload, true);
	}

	/** Stores nothing until the data document and every image have been downloaded. */
	private static void run(Context c, final Delegate d, boolean background, final boolean initialShellSync, final boolean force, final boolean auto) {
		final Context ctx = c.getApplicationContext();
		// Background syncs report no progress at all.
		final ProgressDelegate pd = background ? null : progressDelegate;
		final String abbr = abbreviation(ctx);
		final SharedPreferences prefs = showPrefs(ctx);
		cancelled = false;
		downloadedUpdates = false;
		// Stays true until the worker's finally block, so a process killed midway leaves it set.
		prefs.edit().putBoolean("sync_incomplete", true).commit();
		progress(pd, localizeString(ctx, "Downloading Updates"), -1, 0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String v = serverVersion(ctx);
					if (v == null) {
						throw new IOException("No data version for " + abbr);
					}
					// An autosync stops here when the version matches and the stored data is
					// readable; force or initialShellSync always downloads.
					if (auto && !force && !initialShellSync && v.equals(prefs.getString("data_version", null))
							&& FMDatabase.isValidDatabase(ctx) && hasValidThemeJson(ctx) && getShowRecord(ctx) != null) {
						// Returning still runs finally, so the flag clears and syncDone is called.
						return;
					}
					JSONObject doc = new JSONObject(httpGet(baseUrl(ctx) + "/api/" + abbr + "/data/" + v));
					JSONObject show = doc.getJSONObject("show");
					JSONObject theme = doc.getJSONObject("theme");
					JSONObject tables = doc.getJSONObject("tables");
					// A LinkedHashSet downloads a url shared by several sections only once, in the
					// order it was first found.
					Set<String> urls = new LinkedHashSet<>();
					collectUrls(theme.opt("resources"), urls);
					collectUrls(show.opt("graphics"), urls);
					collectUrls(show.opt("sponsor_graphics"), urls);
					collectUrls(show.opt("sponsor_launch_url"), urls);
					progress(pd, localizeString(ctx, "Downloading images"), urls.size(), 0);
					int i = 0;
					for (String u : urls) {
						if (cancelled) {
							// A cancelled sync leaves the previous data and data_version in place.
							return;
						}
						ImageCaching.download(ctx, u);
						progress(pd, null, -1, ++i);
					}
					if (cancelled) {
						return;
					}
					// Tables are written first, then the two json files, then data_version last.
					// An interruption between these steps leaves the old version recorded, so a
					// later autosync downloads again.
					FMDatabase.replaceTables(ctx, abbr, tables);
					File dir = showDir(ctx, abbr);
					dir.mkdirs();
					Files.write(new File(dir, "show.json").toPath(), show.toString().getBytes(StandardCharsets.UTF_8));
					Files.write(new File(dir, "theme.json").toPath(), theme.toString().getBytes(StandardCharsets.UTF_8));
					// last_sync_date is stored in milliseconds.
					prefs.edit().putString("data_version", v).putLong("last_sync_date", System.currentTimeMillis()).commit();
					downloadedUpdates = true;
				} catch (Exception e) {
					// Any failure, including a 404 or a malformed document, is logged and still
					// ends in syncDone; downloadedUpdates tells callers whether data changed.
					Log.w("SyncEngine", "Sync failed", e);
				} finally {
					prefs.edit().putBoolean("sync_incomplete", false).commit();
					if (d != null) {
						ui(new Runnable() {
							@Override
							public void run() {
								d.syncDone();
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * run makes three kinds of calls. (status, -1, 0) opens the dialog and shows the status.
	 * (status, n, 0) shows a new status and sets the maximum to n without reopening. (null, -1, i)
	 * only moves the bar to i.
	 */
	private static void progress(final ProgressDelegate pd, final String status, final int max, final int current) {
		if (pd == null) {
			return;
		}
		ui(new Runnable() {
			@Override
			public void run() {
				if (status != null) {
					// A negative max marks the start of a sync, the only time initDialog is
					// called.
					if (max < 0) {
						pd.initDialog();
					}
					pd.updateStatus(status);
				}
				if (max >= 0) {
					pd.setMaxProgress(max);
				}
				pd.setCurrentProgress(current);
			}
		});
	}

	private static void ui(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** Adds every string found in o (a url, an array or an object of them) to out. */
	private static void collectUrls(Object o, Set<String> out) {
		// Empty strings are skipped, and numbers, booleans and JSON null are ignored; for objects
		// only the values are visited, never the keys.
		if (o instanceof String && ((String) o).length() > 0) {
			out.add((String) o);
		} else if (o instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) o).length(); i++) {
				collectUrls(((JSONArray) o).opt(i), out);
			}
		} else if (o instanceof JSONObject) {
			for (Iterator<String> k = ((JSONObject) o).keys(); k.hasNext();) {
				collectUrls(((JSONObject) o).opt(k.next()), out);
			}
		}
	}

	public static boolean downloadedUpdates() {
		return downloadedUpdates;
	}

	public static String abbreviation(Context ctx) {
		return ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("fm_abbreviation", null);
	}

	public static String slug(Context ctx) {
		return ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("fm_slug", "");
	}

	public static String baseUrl(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		// A custom url applies only in staging. Outside staging the production resource always
		// wins, and staging without a custom url uses the staging resource.
		String u = p.getString("customStagingAPIUrl", "");
		if (!p.getBoolean("staging", false)) {
			u = ctx.getString(R.string.server_m_url);
		} else if (u.length() == 0) {
			u = ctx.getString(R.string.server_m_url_staging);
		}
		// Drops one trailing slash so callers can append "/api/..." without doubling it.
		return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
	}

	public static String resolveUrl(Context ctx, String url) {
		// Absolute http and https urls, in either case, pass through unchanged.
		if (url.matches("(?i)https?://.*")) {
			return url;
		}
		// Joins with exactly one slash: "img/a.png" and "/img/a.png" both become the base url
		// followed by "/img/a.png".
		return baseUrl(ctx) + (url.startsWith("/") ? "" : "/") + url;
	}

	static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Allows 15 seconds to connect and 15 seconds between reads.
		c.setConnectTimeout(15000);
		c.setReadTimeout(15000);
		return c;
	}

	public static String httpGet(String url) throws IOException {
		HttpURLConnection c = open(url);
		try {
			int code = c.getResponseCode();
			// A 404 becomes FileNotFoundException, so callers can tell a missing resource apart.
			// Every other status but 200, including other 2xx codes, is a plain IOException.
			if (code == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new FileNotFoundException(url);
			}
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				byte[] b = new byte[8192];
				// Reads to the end of the stream and decodes only the complete body as UTF-8, so
				// multibyte characters are never split across buffers.
				for (int n; (n = in.read(b)) > 0;) {
					out.write(b, 0, n);
				}
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			// Runs on success and on every exception.
			c.disconnect();
		}
	}

	public static String serverVersion(Context ctx) {
		try {
			// Trimmed so a trailing newline in the response doesn't make an unchanged version look
			// new.
			return httpGet(baseUrl(ctx) + "/api/" + abbreviation(ctx) + "/data/currentVersion").trim();
		} catch (Exception e) {
			// Any failure, network or otherwise, gives null.
			return null;
		}
	}

	private static SharedPreferences showPrefs(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
	}

	private static File showDir(Context ctx, String abbr) {
		return new File(ctx.getFilesDir(), "shows/" + abbr);
	}

	private static JSONObject readJson(Context ctx, String name, boolean logErrors) {
		String abbr = abbreviation(ctx);
		File f = new File(showDir(ctx, abbr), name);
		// No stored abbreviation, or no file, gives null without logging.
		if (abbr == null || !f.exists()) {
			return null;
		}
		try {
			return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		} catch (Exception e) {
			// An unreadable or malformed file also gives null; logErrors only decides whether it
			// is logged.
			if (logErrors) {
				Log.w("SyncEngine", "Unreadable " + f, e);
			}
			return null;
		}
	}

	public static boolean verifyThemeResources(Context ctx) {
		JSONObject theme = getTheme(ctx);
		if (theme == null) {
			// With no stored theme there is nothing to verify, so it reports true.
			return true;
		}
		Set<String> urls = new LinkedHashSet<>();
		collectUrls(theme.opt("resources"), urls);
		for (String u : urls) {
			// Stops at the first theme resource missing from the image cache.
			if (!ImageCaching.isCached(ctx, u)) {
				return false;
			}
		}
		return true;
	}

	public static boolean hasValidThemeJson(Context ctx) {
		return getTheme(ctx) != null;
	}

	public static JSONObject getTheme(Context ctx) {
		return readJson(ctx, "theme.json", true);
	}

	public static JSONObject getShowRecord(Context ctx) {
		return getShowRecord(ctx, false, true);
	}

	/** Reads the stored show record; nothing is cached, so every call reads it afresh. */
	public static JSONObject getShowRecord(Context ctx, boolean reload, boolean logErrors) {
		// reload is not used; logErrors is passed through to readJson.
		return readJson(ctx, "show.json", logErrors);
	}

	public static void purgeBadData(Context ctx) {
		String abbr = abbreviation(ctx);
		// Deletes only the files directly inside the show's directory; File.delete then removes
		// the directory only if it is empty.
		File[] files = showDir(ctx, abbr).listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		showDir(ctx, abbr).delete();
		FMDatabase.deleteDatabase(ctx, abbr);
		// Without data_version, the next autosync sees any server version as new and downloads
		// again.
		showPrefs(ctx).edit().remove("data_version").commit();
	}

	public static boolean isFeatureEnabled(Context ctx, String name, boolean def) {
		JSONObject show = getShowRecord(ctx, false, false);
		JSONObject features = show == null ? null : show.optJSONObject("features");
		// def applies when there is no show, no features object, or no such flag.
		return features == null ? def : features.optBoolean(name, def);
	}

	public static float positiveFloatNamed(Context ctx, String name, float def) {
		JSONObject show = getShowRecord(ctx, false, false);
		// optDouble gives NaN for a missing or non-numeric field. NaN fails the test below just as
		// zero or a negative value does, so def is returned.
		double v = show == null ? 0 : show.optDouble(name);
		return v > 0 ? (float) v : def;
	}

	public static String localizeString(Context ctx, String key) {
		return localizeString(ctx, key, null);
	}

	public static String localizeString(Context ctx, String key, String def) {
		JSONObject show = getShowRecord(ctx, false, false);
		JSONObject strings = show == null ? null : show.optJSONObject("strings");
		String s = strings == null ? null : strings.optString(key, null);
		// Falls back to def, and with no def to the key itself, so the result is never null.
		return s != null ? s : def != null ? def : key;
	}

	public static boolean showLocked(Context ctx) {
		SharedPreferences p = showPrefs(ctx);
		// A stored "locked" preference overrides the show record.
		if (p.contains("locked")) {
			return p.getBoolean("locked", false);
		}
		JSONObject show = getShowRecord(ctx, false, false);
		return show != null && show.optBoolean("locked");
	}

	public static boolean isExhibitorDevice(Context ctx) {
		return showPrefs(ctx).getBoolean("exhibitorDevice", false);
	}

	public static boolean isDevMode(Context ctx) {
		// True for debuggable builds.
		return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static String getFMVersion(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Package info that can't be read gives an empty string rather than null.
			return "";
		}
	}

	public static int getScreenWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context ctx) {
		return ctx.getResources().getDisplayMetrics().heightPixels;
	}

	public static Bitmap fullScreenImage(Context ctx, String name, JSONObject graphics, boolean download) {
		String url = graphics.optString(name);
		// name selects a url in graphics; a missing or empty entry gives null.
		return url.length() == 0 ? null : ImageCaching.imageForURL(ctx, url, download);
	}

	public static Bitmap initialLaunchImage(Context ctx, String name) {
		// Looks for name plus ".png" in the app's assets; a missing asset gives null.
		try (InputStream in = ctx.getAssets().open(name + ".png")) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}
}
