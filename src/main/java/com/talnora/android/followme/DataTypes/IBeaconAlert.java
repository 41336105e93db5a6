package com.talnora.android.followme.DataTypes;

import java.util.Date;

/** An alert of the show's `beaconAlerts` table. */
public class IBeaconAlert {
	public String serverId, beaconId, externalId, exhibitorId, groupName, title, message, actionUrl, extendedAttributes;
	public boolean activated, deleted;
	public Date startTime, endTime;
	public double triggerDistance;
	public long repeatDuration;
}
