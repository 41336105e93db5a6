/*
 * Wraps a Cursor over a ShowDatabase query. The named getters look up the column on every call and
 * give null or 0 when the column is absent or its value is SQL NULL.
 */
package com.talnora.android.followme.DataClasses;

import android.database.Cursor;

/** The rows of a query on a ShowDatabase; a column missing from the table reads as null. */
public class QueryResults {
	private final Cursor c;

	public QueryResults(Cursor c) {
		this.c = c;
	}

	public boolean moveToFirst() {
		return c.moveToFirst();
	}

	public boolean moveToNext() {
		return c.moveToNext();
	}

	/**
	 * Reads by position, without the absent-column check that the named getters make.
	 */
	public String getString(int column) {
		return c.getString(column);
	}

	public String getString(String column) {
		return isNull(column) ? null : c.getString(c.getColumnIndex(column));
	}

	public long getLong(String column) {
		return isNull(column) ? 0 : c.getLong(c.getColumnIndex(column));
	}

	public double getDouble(String column) {
		return isNull(column) ? 0 : c.getDouble(c.getColumnIndex(column));
	}

	public boolean isNull(String column) {
		int i = c.getColumnIndex(column);
		return i < 0 || c.isNull(i);
	}

	public void close() {
		c.close();
	}
}
