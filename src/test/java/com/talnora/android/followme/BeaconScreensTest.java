/*
 * Checks the beacon list and beacon alert list screens. With demo data stored by syncDemo, both
 * lists fill from the database; without it, each shows its empty message instead of the list.
 * loaded and empty poll until the screen's background load has set an adapter or swapped the
 * views.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.aagam2014.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class BeaconScreensTest extends AppTest {
	static ListView list(Activity a) {
		return a.findViewById(android.R.id.list);
	}

	static ListAdapter loaded(Activity a) throws Exception {
		waitFor(() -> list(a).getAdapter() != null);
		return list(a).getAdapter();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void beaconListShowsTheStoredBeaconsAndTheirAlertsOnTap() throws Exception {
		syncDemo(new Intent());
		BeaconList b = start(BeaconList.class, new Intent());
		assertEquals("Beacon List", b.getSupportActionBar().getTitle());
		assertEquals(View.GONE, b.findViewById(androidx.appcompat.R.id.search_bar).getVisibility());
		// Rows are built straight from the adapter with getView, so their text can be read without
		// laying out the list.
		ListAdapter a = loaded(b);
		assertEquals(2, a.getCount());
		View row = a.getView(0, null, list(b));
		assertEquals("Name: Entrance", text(row, R.id.tv_4));
		assertEquals("Physical label: E-1", text(row, R.id.tv_11));
		assertEquals("Name: Stage", text(a.getView(1, null, list(b)), R.id.tv_4));
		// runs the lookup on this thread, so that an error in it fails the test
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Tapping the first row (Entrance) is what the alert list started next depends on: it is
		// expected to show two alerts, Hello then Showtime.
		list(b).performItemClick(row, 0, 0);

		BeaconMessagesList m = start(BeaconMessagesList.class, new Intent());
		ListAdapter ma = loaded(m);
		assertEquals(2, ma.getCount());
		row = ma.getView(0, null, list(m));
		assertEquals("Title: Hello", text(row, R.id.tv_6));
		assertEquals("Message: Welcome in", text(row, R.id.tv_7));
		assertEquals("Title: Showtime", text(ma.getView(1, null, list(m)), R.id.tv_6));
	}

	@Test
	public void withoutShowDataBothListsSayEmpty() throws Exception {
		assertEquals("No Beacons in database", empty(start(BeaconList.class, new Intent())));
		assertEquals("No beacon alerts in database", empty(start(BeaconMessagesList.class, new Intent())));
	}

	static String empty(Activity a) throws Exception {
		// The empty view must be visible and the list gone at once, meaning the load ended with no
		// rows; only then is the empty view's text read.
		waitFor(() -> a.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE && list(a).getVisibility() == View.GONE);
		return text(a.getWindow().getDecorView(), android.R.id.empty);
	}
}
