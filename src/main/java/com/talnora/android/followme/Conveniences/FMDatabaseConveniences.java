/*
 * Holds a track cache keyed by string and shared across threads. resetTrackCache empties it under
 * the map's own lock.
 */
package com.talnora.android.followme.Conveniences;

import java.util.HashMap;
import java.util.Map;

/** Caches over the show's database, dropped when new data arrives. */
public class FMDatabaseConveniences {
	static final Map<String, Object> trackCache = new HashMap<>();

	public static void resetTrackCache() {
		synchronized (trackCache) {
			trackCache.clear();
		}
	}
}
