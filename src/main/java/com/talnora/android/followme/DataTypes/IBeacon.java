/*
 * One row of the beacons table as IBeaconManger reads it. lastDetected is null when that column is
 * null or absent.
 */
package com.talnora.android.followme.DataTypes;

import java.util.Date;

/** A beacon of the show's `beacons` table. */
public class IBeacon {
	public String serverId;
	public String name;
	public String physicalLabel;
	public String groupName;
	public Date lastDetected;
	public boolean deleted;
	public boolean activated;
}
