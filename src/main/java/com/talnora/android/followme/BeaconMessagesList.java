/*
 * Lists every stored beacon alert in the shared beacon_debug_row layout, with many of the alert's
 * fields shown as labelled text. updateList fetches the alerts with IBeaconManger on a background
 * AsyncTask. Its onPostExecute then either installs a new BeaconAlertAdapter, keeping the scroll
 * position, or shows the empty message. Each row binds the alert's fields through a
 * BeaconAlertHolder, and the three text views an alert does not use are hidden.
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

import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.aagam2014.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class BeaconMessagesList extends TimedDualPaneActivity implements AdapterView.OnItemClickListener, 
																	SwipeRefreshLayout.OnRefreshListener{

	SwipeRefreshLayout swipeRefresh;
	TextView empty;
	ListView listView;
    /**
     * Start and end times appear as hours, minutes and seconds on a 12-hour clock, with no date.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss");
	List<IBeaconAlert> beaconAlertList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.generic_list_with_search);
		
		defaultBar.setTitle("Beacon Messages List");
		findViewById(androidx.appcompat.R.id.search_bar).setVisibility(View.GONE);
		
		listView = findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		
		empty = findViewById(android.R.id.empty);
		empty.setText("No beacon alerts in database");
		
		swipeRefresh = findViewById(R.id.swipeRefreshView);
        swipeRefresh.setOnRefreshListener(this);
        // Pull-to-refresh is switched off, so the list loads once here. The listener is still
        // registered, and onRefresh would reload through the same path if the view were enabled
        // again.
        swipeRefresh.setEnabled(false);
                 updateList();
	}

	@Override
	public void onRefresh() {
		updateList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}
	
	protected void updateList(){
		
		new AsyncTask<Void, Void, List<IBeaconAlert>>(){
			@Override
			public List<IBeaconAlert> doInBackground(Void... params) {
				
				// The fetched list is stored in beaconAlertList on the background thread as well
				// as returned. onPostExecute builds the views only from the returned value.
				beaconAlertList = IBeaconManger.getAllBeaconAlerts(BeaconMessagesList.this, false, false);

				return beaconAlertList;
			}

			@Override
			public void onPostExecute(final List<IBeaconAlert> result) {
				// With zero alerts the list is hidden and the empty message is shown instead.
				if (result.size() > 0) {
					empty.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					// The scroll position is saved before setAdapter resets it and restored right
					// after, so a reload does not jump back to the first alert.
					int i = listView.getFirstVisiblePosition();
					listView.setAdapter(new BeaconAlertAdapter(BeaconMessagesList.this, result));					
					listView.setSelectionFromTop(i, 0);
				} else {
					listView.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				}
				swipeRefresh.setRefreshing(false);
			}
		
		}.execute();
		
	}
	
	/**
	 * getView takes items from alertsList, while the superclass counts rows from its array copy of
	 * the same list. Both must keep the same order.
	 */
	private class BeaconAlertAdapter extends ArrayAdapter<IBeaconAlert>{

		List<IBeaconAlert> alertsList;
		Context ctx;
		
		public BeaconAlertAdapter(Context context,
				List<IBeaconAlert> alertsList) {
			super(context, R.layout.beacon_debug_row, alertsList.toArray(new IBeaconAlert[alertsList.size()]));
			this.alertsList = alertsList;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			BeaconAlertHolder beaconAlertHolder;
			View rowView = convertView;

			// Only newly inflated rows get a holder attached as their tag. A recycled row already
			// carries one from its first use.
			if (rowView == null) {

				rowView = LayoutInflater.from(BeaconMessagesList.this).inflate(R.layout.beacon_debug_row, null);
				
				beaconAlertHolder = new BeaconAlertHolder(rowView);
				rowView.setTag(beaconAlertHolder);
			} else {
				beaconAlertHolder = (BeaconAlertHolder) rowView.getTag();

			}
			IBeaconAlert alert = alertsList.get(position);
			beaconAlertHolder.serverId.setText("ServerId: " + alert.serverId);
			beaconAlertHolder.externalId.setText("External id: " + alert.externalId);
			beaconAlertHolder.exhibitorId.setText("Exhibitor id: " + alert.exhibitorId);
			beaconAlertHolder.activated.setText("Activated: " + alert.activated);
			beaconAlertHolder.groupName.setText("Group name: " + alert.groupName);
			beaconAlertHolder.title.setText("Title: " + alert.title);
			beaconAlertHolder.message.setText("Message: " + alert.message);
			beaconAlertHolder.actionUrl.setText("Action url: " + alert.actionUrl);
			// A missing start or end time leaves the label blank instead of formatting null.
			beaconAlertHolder.startTime.setText("Start time: " + (alert.startTime != null ? dateFormat.format(alert.startTime) : ""));
			beaconAlertHolder.endTime.setText("End time: " + (alert.endTime != null ? dateFormat.format(alert.endTime) : ""));
			beaconAlertHolder.triggerDistance.setText("Trigger distance: " + alert.triggerDistance);
			beaconAlertHolder.repeatDuration.setText("Repeat duration: " + alert.repeatDuration);
			beaconAlertHolder.extendedAttributes.setText("Extended attributes: " + alert.extendedAttributes);

			// The layout has sixteen text views, but an alert fills only tv_1 to tv_13. The last
			// three are hidden on every call, for new and recycled rows alike.
			rowView.findViewById(R.id.tv_14).setVisibility(View.GONE);
			rowView.findViewById(R.id.tv_15).setVisibility(View.GONE);
			rowView.findViewById(R.id.tv_16).setVisibility(View.GONE);

			return rowView;

		}
	
	}

	
	/**
	 * Maps tv_1 to tv_13, in order, onto the alert fields that getView fills.
	 */
	class BeaconAlertHolder {
		public TextView subject;
		public TextView serverId;
		public TextView externalId;
		public TextView exhibitorId;
		public TextView activated;
		public TextView groupName;
		public TextView title;
		public TextView message;
		public TextView actionUrl;
		public TextView startTime;
		public TextView endTime;
		public TextView triggerDistance;
		public TextView repeatDuration;
		public TextView extendedAttributes;

		public BeaconAlertHolder(View view) {

			serverId = view.findViewById(R.id.tv_1);
			externalId = view.findViewById(R.id.tv_2);
			exhibitorId = view.findViewById(R.id.tv_3);
			activated = view.findViewById(R.id.tv_4);
			groupName = view.findViewById(R.id.tv_5);
			title = view.findViewById(R.id.tv_6);
			message = view.findViewById(R.id.tv_7);
			actionUrl = view.findViewById(R.id.tv_8);
			startTime = view.findViewById(R.id.tv_9);
			endTime = view.findViewById(R.id.tv_10);
			triggerDistance = view.findViewById(R.id.tv_11);
			repeatDuration = view.findViewById(R.id.tv_12);
			extendedAttributes = view.findViewById(R.id.tv_13);
		}
	}

}
