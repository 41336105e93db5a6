/*
 * One row of the beaconAlerts table as IBeaconManger reads it. Absent text columns stay null,
 * absent numbers and flags read as 0 or false, and absent times read as null.
 */
package com.talnora.android.followme.DataTypes;

import java.util.Date;

/** An alert of the show's `beaconAlerts` table. */
public class IBeaconAlert {
	public String serverId;
	public String beaconId;
	public String externalId;
	public String exhibitorId;
	public String groupName;
	public String title;
	public String message;
	public String actionUrl;
	public String extendedAttributes;
	public boolean activated;
	public boolean deleted;
	public Date startTime;
	public Date endTime;
	public double triggerDistance;
	public long repeatDuration;
}
