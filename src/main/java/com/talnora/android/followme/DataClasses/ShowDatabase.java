/*
 * Wraps the SQLiteDatabase that FMDatabase keeps open. Each rawQuery returns a new QueryResults,
 * and the caller must close its cursor.
 */
package com.talnora.android.followme.DataClasses;

import android.database.sqlite.SQLiteDatabase;

/** A show's database, as FMDatabase opens it. */
public class ShowDatabase {
	private final SQLiteDatabase db;

	public ShowDatabase(SQLiteDatabase db) {
		this.db = db;
	}

	public QueryResults rawQuery(String sql, String[] args) {
		return new QueryResults(db.rawQuery(sql, args));
	}
}
