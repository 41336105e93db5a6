/*
 * Keeps a single-table SQLite log of user actions, each row holding time, action and detail. Every
 * call opens its own helper and closes it before returning, so no connection is held between
 * calls. getLog and clear pair up: clear removes as many of the oldest rows as getLog returned.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The usage log ("user.db"): what the user did, kept until ShellUtils.syncStats posts it. */
public class UserDatabase extends SQLiteOpenHelper {
	private UserDatabase(Context ctx) {
		// Schema version 1; onUpgrade does nothing.
		super(ctx, "user.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE log (time INTEGER, action TEXT, detail TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static void logAction(Context ctx, String action, String detail) {
		// time is stored in milliseconds.
		execute(ctx, "INSERT INTO log (time, action, detail) VALUES (?, ?, ?)",
				new Object[] { System.currentTimeMillis(), action, detail });
	}

	/** Deletes the first count rows, those that getLog gave. */
	public static void clear(Context ctx, int count) {
		// rowid order matches getLog's order, so rows logged after getLog survive: with 5 rows
		// read and 2 added since, clear(5) leaves the 2 new ones.
		execute(ctx, "DELETE FROM log WHERE rowid IN (SELECT rowid FROM log ORDER BY rowid LIMIT ?)", new Object[] { count });
	}

	private static void execute(Context ctx, String sql, Object[] args) {
		UserDatabase h = new UserDatabase(ctx);
		try {
			h.getWritableDatabase().execSQL(sql, args);
		} finally {
			h.close();
		}
	}

	public static JSONArray getLog(Context ctx) {
		JSONArray log = new JSONArray();
		UserDatabase h = new UserDatabase(ctx);
		try (Cursor c = h.getReadableDatabase().rawQuery("SELECT time, action, detail FROM log ORDER BY rowid", null)) {
			while (c.moveToNext()) {
				log.put(new JSONObject().put("time", c.getLong(0)).put("action", c.getString(1))
						.put("detail", c.isNull(2) ? JSONObject.NULL : c.getString(2)));
			}
		} catch (JSONException e) {
			// Rethrown unchecked so callers need no JSONException handling.
			throw new IllegalStateException(e);
		} finally {
			h.close();
		}
		return log;
	}
}
