/*
 * Reads the current show's beacons and beaconAlerts tables into IBeacon and IBeaconAlert objects.
 * Every read goes through query, which returns null when the database isn't valid or the query
 * throws a RuntimeException. Callers then get an empty list instead of an exception. Times are
 * stored as seconds since the epoch and become Dates.
 */
package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.DataTypes.IBeaconAlert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Reads the current show's beacons and beacon alerts from its database (none without one). */
public class IBeaconManger {
	public static List<IBeacon> getAllBeacons(Context ctx) {
		List<IBeacon> list = new ArrayList<>();
		// A where clause of 1 matches every row.
		QueryResults q = query(ctx, "beacons", "1", null);
		// A new cursor starts before the first row, so the first moveToNext lands on it and no
		// moveToFirst is needed.
		while (q != null && q.moveToNext()) {
			list.add(beacon(q));
		}
		close(q);
		return list;
	}

	public static List<IBeaconAlert> getBeaconAlertsById(Context ctx, String beaconServerId) {
		return alerts(ctx, "beaconId = ?", new String[] { beaconServerId });
	}

	public static List<IBeaconAlert> getAllBeaconAlerts(Context ctx, boolean activatedOnly, boolean excludeDeleted) {
		// With both flags set, the clause is activated = 1 AND IFNULL(deleted, 0) = 0, so a null
		// deleted counts as not deleted.
		return alerts(ctx, (activatedOnly ? "activated = 1" : "1") + (excludeDeleted ? " AND IFNULL(deleted, 0) = 0" : ""), null);
	}

	private static List<IBeaconAlert> alerts(Context ctx, String where, String[] args) {
		List<IBeaconAlert> list = new ArrayList<>();
		QueryResults q = query(ctx, "beaconAlerts", where, args);
		while (q != null && q.moveToNext()) {
			list.add(alert(q));
		}
		close(q);
		return list;
	}

	private static QueryResults query(Context ctx, String table, String where, String[] args) {
		try {
			// isValidDatabase runs first, so a show without a database yields null instead of an
			// attempt to open one.
			return FMDatabase.isValidDatabase(ctx)
					? FMDatabase.getDatabase(ctx).rawQuery("SELECT * FROM " + table + " WHERE " + where, args) : null;
		} catch (RuntimeException e) {
			return null; // no such table
		}
	}

	private static void close(QueryResults q) {
		if (q != null) {
			q.close();
		}
	}

	private static Date date(QueryResults q, String column) {
		// Seconds become milliseconds: a stored 90 gives a Date 90000 ms after the epoch.
		return q.isNull(column) ? null : new Date(q.getLong(column) * 1000);
	}

	private static IBeacon beacon(QueryResults q) {
		IBeacon b = new IBeacon();
		b.serverId = q.getString("serverId");
		b.name = q.getString("name");
		b.physicalLabel = q.getString("physicalLabel");
		b.groupName = q.getString("groupName");
		b.lastDetected = date(q, "lastDetected");
		// Absent or null flags read as 0 and so default to false.
		b.deleted = q.getLong("deleted") != 0;
		b.activated = q.getLong("activated") != 0;
		return b;
	}

	private static IBeaconAlert alert(QueryResults q) {
		IBeaconAlert a = new IBeaconAlert();
		a.serverId = q.getString("serverId");
		a.beaconId = q.getString("beaconId");
		a.externalId = q.getString("externalId");
		a.exhibitorId = q.getString("exhibitorId");
		a.groupName = q.getString("groupName");
		a.title = q.getString("title");
		a.message = q.getString("message");
		a.actionUrl = q.getString("actionUrl");
		a.extendedAttributes = q.getString("extendedAttributes");
		a.activated = q.getLong("activated") != 0;
		a.deleted = q.getLong("deleted") != 0;
		a.startTime = date(q, "startTime");
		a.endTime = date(q, "endTime");
		a.triggerDistance = q.getDouble("triggerDistance");
		a.repeatDuration = q.getLong("repeatDuration");
		return a;
	}
}
