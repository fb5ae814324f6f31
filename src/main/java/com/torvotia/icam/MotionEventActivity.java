package com.torvotia.icam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** The images of the selected motion event, one at a time with their captions. */
public class MotionEventActivity extends Activity implements View.OnClickListener, Runnable {

	iCamService service;

	/** The image shown, from 0 to the event's image count less one. */
	private int index = 0;

	private ServiceConnection serviceConnection = new MotionEventServiceConnection(this);

	/** The selected event's name with the index of the image shown. */
	private Message shownImage() {
		Message message = new Message(iCamService.selectedEvent.name);
		message.code = index;
		return message;
	}

	/** Asks the camera for the image at index, unless the screen has closed. */
	@Override
	public final void run() {
		if(isFinishing()) {
			return;
		}
		iCamService.setPendingMessage(shownImage());
	}

	public final void refreshEvents() {
		Message message = service.drainMessage();
		if(message != null) {
			byte[] data = message.payload.array();
			((ImageView)findViewById(R.id.me_image)).setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
			((TextView)findViewById(R.id.me_caption)).setText(message.extra.trim());
		}
	}

	@Override
	public void onClick(View view) {
		int count = iCamService.selectedEvent.imageCount;
		if(view.getId() == R.id.me_delete) {
			iCamService.deleteImage(shownImage());
			iCamService.selectedEvent.imageCount = --count;
			if(count == 0) {
				finish();
				return;
			}
			if(index == count) {
				index--;
			}
			// The service loop sends a pending request before deletions, so the
			// next image is asked for once the deletion has gone out.
			view.postDelayed(this, 250);
			return;
		}
		if(view.getId() == R.id.me_next && index + 1 < count) {
			index++;
		} else if(view.getId() == R.id.me_previous && index > 0) {
			index--;
		} else {
			return;
		}
		run();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.motion_event);
		findViewById(R.id.me_previous).setOnClickListener(this);
		findViewById(R.id.me_next).setOnClickListener(this);
		findViewById(R.id.me_delete).setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		bindService(new Intent("com.torvotia.icam.START_ICAM_SERVICE"), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onResume() {
		super.onResume();
		iCamService.setState(4);
	}

	@Override
	public void onStop() {
		super.onStop();
		unbindService(serviceConnection);
	}
}
