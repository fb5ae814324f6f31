/*
 * Shows one grid cell per camera with its latest thumbnail, and starts the service once the
 * licence is accepted. In onCreate, EulaChecker.checkEula sets eulaAccepted; when it is true the
 * service starts at once, and otherwise onEulaAccepted starts and binds it later. onStart binds
 * and onStop unbinds only when eulaAccepted is set, so binding and unbinding stay paired.
 * applyGridSize, showThumb and showError show data that the service holds. Clicking a cell selects
 * that camera and opens ZoomActivity.
 */
package com.torvotia.icam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

/** The launcher: a grid with every camera's live thumbnail. */
public class ThumbActivity extends Activity implements EulaCallback, AdapterView.OnItemClickListener {

	iCamService service;

	private boolean eulaAccepted = false;

	private ThumbGridAdapter adapter;

	private final Intent serviceIntent = new Intent("com.torvotia.icam.START_ICAM_SERVICE");

	private ServiceConnection serviceConnection = new ThumbServiceConnection(this);

	public final void applyGridSize(int count) {
		((GridView)findViewById(R.id.t_grid)).setNumColumns((int)Math.ceil(Math.sqrt(count)));
		adapter.setCount(count);
	}

	public final void showThumb(int id) {
		byte[] data = service.getThumbnail(id);
		// When data is null there is no thumbnail yet, and the cell keeps the image it already
		// shows.
		if(data != null) {
			adapter.setThumb(id, BitmapFactory.decodeByteArray(data, 0, data.length));
		}
	}

	/** Code 3: a camera did not answer. */
	public final void showError(int code) {
		TextView error = (TextView)findViewById(R.id.t_error);
		error.setText(R.string.camera_error);
		error.setVisibility(View.VISIBLE);
	}

	@Override
	public void onEulaAccepted() {
		eulaAccepted = true;
		startService(serviceIntent);
		// Bound here because onStart ran before the licence was accepted and did not bind.
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		service.setCurrentView(position);
		startActivity(new Intent(this, ZoomActivity.class));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.options);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		startActivity(new Intent(this, OptionsActivity.class));
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thumbs);
		adapter = new ThumbGridAdapter(this);
		GridView grid = (GridView)findViewById(R.id.t_grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		eulaAccepted = EulaChecker.checkEula(this);
		if(eulaAccepted) {
			startService(serviceIntent);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if(eulaAccepted) {
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		iCamService.setState(0);
		// service stays null until the binding completes, so the first resume skips this reset,
		// and later resumes set the current view back to -1.
		if(service != null) {
			service.setCurrentView(-1);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if(eulaAccepted) {
			unbindService(serviceConnection);
		}
	}

	/** Leaving the first screen ends the app: the service stops, and with it every screen and thread. */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(service != null) {
			// The wake lock is released on every destroy, but the service is stopped only when the
			// activity is really finishing.
			service.setWakeLockHeld(false);
		}
		if(isFinishing()) {
			stopService(serviceIntent);
		}
	}
}
