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
		final ToggleButton b1 = (ToggleButton) this.activity.findViewById(R.id.m_send_notifications);
		final SeekBar b2 = (SeekBar) this.activity.findViewById(R.id.m_sensitivity);
		b1.setChecked(entry.online);
		this.activity.offset = entry.port;
		b2.setMax(entry.width - this.activity.offset);
		b2.setProgress(entry.height - this.activity.offset);
		final ToggleButton b3 = (ToggleButton) this.activity.findViewById(R.id.m_record_motion_events);
		b3.setChecked(entry.changed);
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
	}

}
