/*
 * Shows every stored beacon in a pull-to-refresh list and lets the user tap one to fetch that
 * beacon's alerts. updateList loads the beacons with IBeaconManger on a background AsyncTask. Its
 * onPostExecute then swaps in a new BeaconAdapter while keeping the scroll position. The loaded
 * list is also kept in showBeaconsList, so onItemClick can turn a tapped position into a beacon
 * and start BeaconManualTrigger. Each row reuses the shared beacon_debug_row layout through a
 * BeaconHolder, with the fields this screen does not fill hidden.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.aagam2014.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class BeaconList extends TimedDualPaneActivity implements
		AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
	TextView empty;
	ListView listView;
	SwipeRefreshLayout swipeRefresh;
	List<IBeacon> showBeaconsList;
	/**
	 * Renders lastDetected as hours, minutes and seconds on a 12-hour clock, with no date. One
	 * instance serves every row the adapter draws.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list_with_search);
		defaultBar.setTitle("Beacon List");
		// The shared layout includes a search bar that this screen does not use, so it is removed
		// from the layout rather than left empty.
		findViewById(androidx.appcompat.R.id.search_bar).setVisibility(View.GONE);

		listView = findViewById(android.R.id.list);

		listView.setOnItemClickListener(this);

		empty = findViewById(android.R.id.empty);
		empty.setText("No Beacons in database");

		swipeRefresh = findViewById(R.id.swipeRefreshView);
		swipeRefresh.setOnRefreshListener(this);

		// The first load starts straight away; later pull-to-refresh gestures reach the same
		// updateList path through onRefresh.
		updateList();
	}

	@Override
	public void onRefresh() {
		updateList();
	}

	protected void updateList() {
		// The database query runs in doInBackground, off the UI thread; only onPostExecute, which
		// runs back on the UI thread, touches the views.
		new AsyncTask<Void, Void, List<IBeacon>>() {

			@Override
			public List<IBeacon> doInBackground(Void... params) {
				return IBeaconManger.getAllBeacons(BeaconList.this);
			}

			@Override
			public void onPostExecute(final List<IBeacon> list) {
				// Stored in the field together with the adapter swap below, because onItemClick
				// maps a tapped position back to a beacon through it.
				showBeaconsList = list;
				if (list.size() > 0) {
					empty.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					// The first visible position is read before setAdapter resets the scroll and
					// reapplied afterwards. For example, if row 12 was at the top before a
					// refresh, it stays at the top when the new list still has that many rows.
					int i = listView.getFirstVisiblePosition();
					listView.setAdapter(new BeaconAdapter(BeaconList.this, list));
					listView.setSelectionFromTop(i, 0);
				} else {
					listView.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				}
				// This sits outside the if, so the refresh spinner stops whether or not any
				// beacons came back.
				swipeRefresh.setRefreshing(false);
			}
		}.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes showBeaconsList, which has the same order as the adapter because both
		// were set from the same list in onPostExecute.
		IBeacon beacon = showBeaconsList.get(position);
		BeaconManualTrigger bmt = new BeaconManualTrigger(BeaconList.this,
				beacon);
		bmt.execute();
	}

	/**
	 * Looks up, in the background, the alerts linked to one beacon by the beacon's serverId.
	 */
	class BeaconManualTrigger extends
			AsyncTask<Void, Void, List<IBeaconAlert>> {

		Context ctx;
		IBeacon beacon;

		public BeaconManualTrigger(Context ctx, IBeacon beacon) {
			this.ctx = ctx;
			this.beacon = beacon;
		}

		@Override
		public List<IBeaconAlert> doInBackground(Void... params) {
			return IBeaconManger.getBeaconAlertsById(ctx,
					beacon.serverId);
		}

		@Override
		protected void onPostExecute(List<IBeaconAlert> list) {
			if (list != null) {
				list.size();
			}
		}
	}

	/**
	 * The superclass receives an array copy of the list, which it uses for the row count. getView
	 * reads items from the kept beaconsList reference, so the two hold the same beacons in the
	 * same order.
	 */
	private class BeaconAdapter extends ArrayAdapter<IBeacon> {

		List<IBeacon> beaconsList;
		Context ctx;

		public BeaconAdapter(Context context, List<IBeacon> beaconsList) {
			super(context, R.layout.beacon_debug_row,
					beaconsList.toArray(new IBeacon[beaconsList.size()]));
			this.beaconsList = beaconsList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			BeaconHolder beaconHolder;
			View rowView = convertView;

			// A null convertView means no recycled row is available. A row is then inflated, the
			// unused fields are hidden once, and the view lookups are cached as the row's tag.
			// Recycled rows keep those hidden states and need no reset.
			if (rowView == null) {

				rowView = LayoutInflater.from(BeaconList.this).inflate(
						R.layout.beacon_debug_row, null);

				beaconHolder = new BeaconHolder(rowView);

				beaconHolder.uuid.setVisibility(View.GONE);
				beaconHolder.max.setVisibility(View.GONE);
				beaconHolder.min.setVisibility(View.GONE);
				beaconHolder.range.setVisibility(View.GONE);
				beaconHolder.rssi.setVisibility(View.GONE);
				beaconHolder.bluetoothAddress.setVisibility(View.GONE);
				beaconHolder.distance.setVisibility(View.GONE);
				beaconHolder.typeCode.setVisibility(View.GONE);
				rowView.setTag(beaconHolder);
			} else {
				beaconHolder = (BeaconHolder) rowView.getTag();

			}

			IBeacon beacon = beaconsList.get(position);

			beaconHolder.serverId.setText("ServerId: " + beacon.serverId);
			beaconHolder.name.setText("Name: " + beacon.name);
			beaconHolder.physicalLabel.setText("Physical label: "
					+ beacon.physicalLabel);
			beaconHolder.groupName.setText("Group name: " + beacon.groupName);
			// A null lastDetected leaves the label with nothing after it instead of passing null
			// to the formatter.
			beaconHolder.lastDetected.setText("Last detected: "
					+ (beacon.lastDetected != null ? dateFormat
							.format(beacon.lastDetected) : ""));
			beaconHolder.deleted.setText("Deleted: " + beacon.deleted);
			beaconHolder.activated.setText("Activated: " + beacon.activated);

			return rowView;
		}
	}

	/**
	 * Caches the text views of one beacon_debug_row so recycled rows skip repeated findViewById
	 * calls. The ids here map to different fields than the ones BeaconAlertHolder uses for the
	 * same layout.
	 */
	class BeaconHolder {
		public TextView uuid;
		public TextView serverId;
		public TextView max;
		public TextView min;
		public TextView name;
		public TextView physicalLabel;
		public TextView groupName;
		public TextView range;
		public TextView distance;
		public TextView bluetoothAddress;
		public TextView typeCode;
		public TextView rssi;
		public TextView txPower;
		public TextView lastDetected;
		public TextView deleted;
		public TextView activated;

		public BeaconHolder(View view) {

			uuid = view.findViewById(R.id.tv_1);
			serverId = view.findViewById(R.id.tv_16);
			max = view.findViewById(R.id.tv_2);
			min = view.findViewById(R.id.tv_3);
			name = view.findViewById(R.id.tv_4);
			physicalLabel = view.findViewById(R.id.tv_11);
			groupName = view.findViewById(R.id.tv_12);
			range = view.findViewById(R.id.tv_5);
			distance = view.findViewById(R.id.tv_13);
			bluetoothAddress = view.findViewById(R.id.tv_6);
			typeCode = view.findViewById(R.id.tv_7);
			rssi = view.findViewById(R.id.tv_8);
			txPower = view.findViewById(R.id.tv_9);
			lastDetected = view.findViewById(R.id.tv_10);
			deleted = view.findViewById(R.id.tv_14);
			activated = view.findViewById(R.id.tv_15);
		}
	}
}
