/*
 * Keeps one open SQLite connection to the current show's database file, which is named after the
 * show's abbreviation, and reopens it when the current show changes. A sync rebuilds the whole
 * file in replaceTables: it writes a temporary database, then renames it over the old one under
 * the class lock. Because of that lock, getDatabase never hands out a half-written file. The query
 * helpers turn any failure into false.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The current show's SQLite database, holding the tables that a sync downloads. */
public class FMDatabase {
	private static SQLiteDatabase open;

	/**
	 * Valid means an abbreviation is set, its file exists and the file holds at least one table.
	 * The file check comes first, so no open is tried on a missing file.
	 */
	public static boolean isValidDatabase(Context ctx) {
		String abbr = SyncEngine.abbreviation(ctx);
		return abbr != null && ctx.getDatabasePath("show_" + abbr + ".db").exists()
				&& hasRow(ctx, "SELECT name FROM sqlite_master WHERE type = 'table'", null);
	}

	public static synchronized ShowDatabase getDatabase(Context ctx) {
		String path = ctx.getDatabasePath("show_" + SyncEngine.abbreviation(ctx) + ".db").getPath();
		// Reopens when there is no connection, when the connection was closed, or when the current
		// show now maps to a different file. Otherwise all callers share the one connection.
		if (open == null || !open.isOpen() || !open.getPath().equals(path)) {
			close();
			open = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		}
		return new ShowDatabase(open);
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		return isValidDatabase(ctx) && hasRow(ctx, sql, args);
	}

	/**
	 * Any exception, such as a missing table or a file that can't be opened, reads as no rows. The
	 * cursor is always closed.
	 */
	private static boolean hasRow(Context ctx, String sql, String[] args) {
		try {
			QueryResults q = getDatabase(ctx).rawQuery(sql, args);
			try {
				return q.moveToFirst();
			} finally {
				q.close();
			}
		} catch (Exception e) {
			return false;
		}
	}

	/** Writes the tables into a new database, typed by their values, then swaps it in for the old one. */
	public static void replaceTables(Context ctx, String abbreviation, JSONObject tables) {
		String name = "show_" + abbreviation + ".db";
		// Removes a temporary file left by an earlier run, so the new tables start from an empty
		// database.
		ctx.deleteDatabase(name + ".tmp");
		SQLiteDatabase db = ctx.openOrCreateDatabase(name + ".tmp", Context.MODE_PRIVATE, null);
		try {
			db.beginTransaction();
			// Each column's type comes from the first non-null value seen for it across all rows.
			// Integer, Long and Boolean give INTEGER, Double and Float give REAL, and anything
			// else gives TEXT. A column that is only ever null falls back to TEXT. For example,
			// rows {a:1} and {a:"x", b:null} give a as INTEGER and b as TEXT. Columns keep the
			// order in which they were first seen.
			for (Iterator<String> t = tables.keys(); t.hasNext();) {
				String table = t.next();
				JSONArray rows = tables.optJSONArray(table);
				Map<String, String> cols = new LinkedHashMap<>();
				for (int i = 0; rows != null && i < rows.length(); i++) {
					JSONObject row = rows.optJSONObject(i);
					for (Iterator<String> k = row.keys(); k.hasNext();) {
						String c = k.next();
						Object v = row.opt(c);
						if (cols.get(c) == null) {
							cols.put(c, v == JSONObject.NULL ? null : v instanceof Integer || v instanceof Long
									|| v instanceof Boolean ? "INTEGER" : v instanceof Double || v instanceof Float ? "REAL" : "TEXT");
						}
					}
				}
				// A table with no rows, or whose rows have no keys, is not created at all.
				if (cols.isEmpty()) {
					continue;
				}
				List<String> defs = new ArrayList<>();
				List<String> names = new ArrayList<>();
				List<String> marks = new ArrayList<>();
				for (Map.Entry<String, String> c : cols.entrySet()) {
					defs.add(quote(c.getKey()) + " " + (c.getValue() == null ? "TEXT" : c.getValue()));
					names.add(quote(c.getKey()));
					marks.add("?");
				}
				db.execSQL("CREATE TABLE " + quote(table) + " (" + String.join(", ", defs) + ")");
				String insert = "INSERT INTO " + quote(table) + " (" + String.join(", ", names) + ") VALUES ("
						+ String.join(", ", marks) + ")";
				// Values are bound in the same column order as the names. A key missing from a row
				// binds null.
				for (int i = 0; i < rows.length(); i++) {
					Object[] values = new Object[names.size()];
					int j = 0;
					for (String c : cols.keySet()) {
						Object v = rows.optJSONObject(i).opt(c);
						values[j++] = v == JSONObject.NULL ? null : v;
					}
					db.execSQL(insert, values);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
		// The swap holds the same lock as getDatabase, so no connection can open between closing
		// the old file and renaming the new one into place.
		synchronized (FMDatabase.class) {
			close();
			ctx.deleteDatabase(name);
			ctx.getDatabasePath(name + ".tmp").renameTo(ctx.getDatabasePath(name));
		}
	}

	/**
	 * Closes the shared connection first, so it is not left pointing at the deleted file.
	 */
	public static synchronized void deleteDatabase(Context ctx, String abbreviation) {
		close();
		ctx.deleteDatabase("show_" + abbreviation + ".db");
	}

	private static void close() {
		if (open != null) {
			open.close();
		}
		open = null;
	}

	/**
	 * Wraps an identifier in double quotes and doubles any quote inside it, so a key with spaces
	 * or quotes still forms valid SQL. For example, a"b becomes "a""b".
	 */
	private static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
