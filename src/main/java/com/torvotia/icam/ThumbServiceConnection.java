/*
 * Once the service is bound, stores it on ThumbActivity, registers the activity under 0 and calls
 * setWakeLockHeld(true). Disconnection does nothing, so the activity keeps its reference.
 */
package com.torvotia.icam;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ThumbServiceConnection implements ServiceConnection {

	final ThumbActivity activity;

	ThumbServiceConnection(final ThumbActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		this.activity.service = ((IcamBinder)service).service;
		this.activity.service.registerActivity(0, this.activity);
		this.activity.service.setWakeLockHeld(true);
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
	}

}
