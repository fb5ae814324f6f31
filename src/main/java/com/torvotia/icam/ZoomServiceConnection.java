/*
 * Completes ZoomActivity's setup once the service is bound. It keeps the service from the
 * IcamBinder, registers the activity under 1, shows the current view's frame and copies that
 * camera's settings into the controls with the same offset mapping as loadSettings. Disconnection
 * does nothing, so the service reference stays set.
 */
package com.torvotia.icam;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.SeekBar;
import android.widget.ToggleButton;

final class ZoomServiceConnection implements ServiceConnection {

	final ZoomActivity activity;

	ZoomServiceConnection(final ZoomActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		this.activity.service = ((IcamBinder)service).service;
		this.activity.service.registerActivity(1, this.activity);
		this.activity.loadFrame(this.activity.service.getCurrentView());		
		final CameraEntry entry = this.activity.service.getCamera(this.activity.service.getCurrentView());
		final ToggleButton notifications = (ToggleButton) this.activity.findViewById(R.id.m_send_notifications);
		final SeekBar sensitivity = (SeekBar) this.activity.findViewById(R.id.m_sensitivity);
		notifications.setChecked(entry.sendNotifications);
		// Example: min 5, max 50 and sensitivity 20 give a bar max of 45 and progress 15.
		this.activity.offset = entry.sensitivityMin;
		sensitivity.setMax(entry.sensitivityMax - this.activity.offset);
		sensitivity.setProgress(entry.sensitivity - this.activity.offset);
		final ToggleButton recordEvents = (ToggleButton) this.activity.findViewById(R.id.m_record_motion_events);
		recordEvents.setChecked(entry.recordMotionEvents);
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
	}

}
