/*
 * Holds a process-wide map of routes keyed by string, which reloadRoutes empties all at once.
 */
package com.talnora.android.followme;

import java.util.HashMap;
import java.util.Map;

/** Routes between the show's places, cached per process. */
public class MapRouter {
	static final Map<String, Object> routes = new HashMap<>();

	/** Drops the cached routes, so they are built again from the new show data. */
	public static void reloadRoutes() {
		routes.clear();
	}
}
