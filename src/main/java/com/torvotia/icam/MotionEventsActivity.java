/*
 * Lists the motion events of the camera being viewed, filled through the bound service.
 * clearEvents replaces every row with the event list drained from the service and asks for
 * thumbnails again. loadEvents puts the thumbnails that have arrived into their rows. Selecting a
 * row stores the event and its position in iCamService's static selectedEvent and selectedIndex
 * before opening MotionEventActivity. Deleting one event or all of them clears that selection.
 * onStart and onStop bind and unbind the service, and onResume sets state 3.
 */
package com.torvotia.icam;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Vector;

/** The motion events the current camera recorded, with their thumbnails. */
public class MotionEventsActivity extends ListActivity implements AdapterView.OnItemLongClickListener {

	iCamService service;

	/**
	 * Created in onCreate; every method here that reads or changes rows uses it.
	 */
	MotionEventsAdapter adapter;

	private ServiceConnection serviceConnection = new MotionEventsServiceConnection(this);

	/** Asks the camera to delete the event, drops its row and clears the selection. */
	static void deleteEvent(MotionEventsActivity activity, int index) {
		// The camera is asked first because after removeItem the same index would return a
		// different event.
		iCamService.deleteEvent(activity.adapter.getItem(index));
		activity.adapter.removeItem(index);
		// The selection is cleared as a pair, and selectedIndex -1 means no event is selected.
		iCamService.selectedEvent = null;
		iCamService.selectedIndex = -1;
	}

	/** Puts the thumbnails that arrived into the list. */
	public final void loadEvents() {
		adapter.updateThumbnails(service.drainQueuedEvents(), getListView());
	}

	/** The camera's new event list replaces the items. */
	public final void clearEvents() {
		adapter.setItems(service.drainEventList());
		adapter.refreshThumbnails();
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		iCamService.selectedEvent = adapter.getItem(position);
		iCamService.selectedIndex = position;
		startActivity(new Intent(this, MotionEventActivity.class));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		new AlertDialog.Builder(this)
			.setTitle(R.string.delete_event)
			.setMessage(adapter.getItem(position).name)
			.setPositiveButton(R.string.delete, new DeleteEventListener(this, position))
			.setNegativeButton(R.string.cancel, null)
			.show();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.delete_all);
		return true;
	}

	/** Delete all: asks the camera to delete every event and empties the list. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		iCamService.requestDeleteAll();
		// The rows are emptied at once, without waiting for the camera to finish deleting.
		adapter.setItems(new Vector());
		iCamService.selectedEvent = null;
		iCamService.selectedIndex = -1;
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new MotionEventsAdapter(this);
		setListAdapter(adapter);
		getListView().setOnItemLongClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		bindService(new Intent("com.torvotia.icam.START_ICAM_SERVICE"), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each screen sets its own state number when it comes to the front, and this one uses 3.
		iCamService.setState(3);
	}

	@Override
	public void onStop() {
		super.onStop();
		unbindService(serviceConnection);
	}
}
