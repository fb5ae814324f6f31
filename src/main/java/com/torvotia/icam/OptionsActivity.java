package com.torvotia.icam;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/** Account name, password and camera sound, kept where AppSettings reads them.
    The connection is dropped while this screen is open (state 2). */
public class OptionsActivity extends PreferenceActivity {

	iCamService service;

	private ServiceConnection serviceConnection = new OptionsServiceConnection(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.options);
	}

	@Override
	public void onStart() {
		super.onStart();
		bindService(new Intent("com.torvotia.icam.START_ICAM_SERVICE"), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onResume() {
		super.onResume();
		iCamService.setState(2);
	}

	/** On leaving, the cameras of the old account go and the keys are
	    recomputed from the new values before reconnecting. */
	@Override
	public void onPause() {
		super.onPause();
		if(service != null) {
			service.clearCameras();
			service.startWorkers();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		unbindService(serviceConnection);
	}
}
