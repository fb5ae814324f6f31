/*
 * Full-view screen for one camera. It binds to the service while started, shows the current
 * camera's frame scaled to a 4:3 area as tall as the display, and lets the user change that
 * camera's notification, sensitivity and event-recording settings. LoadFrameRunnable,
 * LoadSettingsRunnable and MotionLightRunnable call loadFrame, loadSettings and setMotionLight to
 * push updates in. User changes go out through sendSettings, which forwards only values that
 * differ from what the service holds. The seek bar starts at 0, so offset holds the minimum
 * sensitivity and is added back when reading the bar.
 */
package com.torvotia.icam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

public class ZoomActivity extends Activity implements android.view.View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	iCamService service;
	
	private int viewWidth = 0;
	private int viewHeight = 0;
	
	/**
	 * Minimum sensitivity of the current camera; seek bar progress plus offset gives the
	 * sensitivity.
	 */
	int offset = 0;
	
	/**
	 * Last state passed to setMotionLight, used to pick the matching drawable when the light is
	 * tapped.
	 */
	private boolean motionDetected = false;
	
	public AsyncPlayer soundPlayer = new AsyncPlayer("m_ap");
	
	private ServiceConnection serviceConnection = new ZoomServiceConnection(this);
	
	/**
	 * Returns quietly until the service is bound. Example: with min 10 and max 100 the bar's max
	 * is 90, so a bar at 40 produces sensitivityMin 10, sensitivityMax 100 and sensitivity 50.
	 */
	private void sendSettings() {
		if(service == null) return;
		ToggleButton notifications = (ToggleButton)findViewById(R.id.m_send_notifications);
		SeekBar sensitivity = (SeekBar)findViewById(R.id.m_sensitivity);
		ToggleButton recordEvents = (ToggleButton)findViewById(R.id.m_record_motion_events);
		
		CameraEntry entry = new CameraEntry();
		entry.selected = true;
		entry.id = service.getCurrentView();
		entry.sendNotifications = notifications.isChecked();
		entry.sensitivityMin = offset;
		entry.sensitivityMax = sensitivity.getMax() + offset;
		entry.sensitivity = sensitivity.getProgress() + offset;
		entry.recordMotionEvents = recordEvents.isChecked();
		
		CameraEntry cur = service.getCamera(entry.id);
		// An entry whose id is -1 is treated as no known camera, and nothing is sent. Otherwise
		// updateCamera runs only if some field changed, so re-applying identical values sends
		// nothing.
		if(cur.id != -1) {
			boolean equal = true;
			if(entry.sendNotifications != cur.sendNotifications)
				equal = false;
			else if(entry.sensitivityMin != cur.sensitivityMin)
				equal = false;
			else if(entry.sensitivityMax != cur.sensitivityMax)
				equal = false;
			else if(entry.sensitivity != cur.sensitivity)
				equal = false;
			else if(entry.recordMotionEvents != cur.recordMotionEvents)
				equal = false;
			
			if(!equal)
				service.updateCamera(entry);
		}
	}
	
	/**
	 * Inverse of sendSettings: the bar max becomes max minus min and progress becomes sensitivity
	 * minus min, e.g. min 10, max 100 and sensitivity 50 give max 90 and progress 40. It requires
	 * a bound service and takes the activity's lock, the same one the synchronized methods use.
	 */
	public final void loadSettings() {
		synchronized(this) {
			CameraEntry entry = service.getCamera(service.getCurrentView());
			ToggleButton notifications = (ToggleButton)findViewById(R.id.m_send_notifications);
			SeekBar sensitivity = (SeekBar)findViewById(R.id.m_sensitivity);
			notifications.setChecked(entry.sendNotifications);
			offset = entry.sensitivityMin;
			sensitivity.setMax(entry.sensitivityMax - offset);
			sensitivity.setProgress(entry.sensitivity - offset);
			ToggleButton recordEvents = (ToggleButton)findViewById(R.id.m_record_motion_events);
			recordEvents.setChecked(entry.recordMotionEvents);
		}
	}
	
	/**
	 * Gets the frame bytes for the id from the service; missing or undecodable data leaves the
	 * current image in place. The bitmap is stretched to the viewWidth by viewHeight set in
	 * onCreate, whatever its own aspect ratio.
	 */
	public final synchronized void loadFrame(int id) {
		byte[] data = service.getThumbnail(id);
		if(data != null) {
			// decode the frame and scale it to the view size
			Bitmap bMap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if(bMap == null) return;
	        Bitmap bMapScaled = Bitmap.createScaledBitmap(bMap, viewWidth, viewHeight, true);
			if(bMapScaled.getHeight() > 0) {
				((ImageView)findViewById(R.id.m_image_view)).setImageBitmap(bMapScaled);
			}
		}
	}
	
	/**
	 * Records the state, then picks one of four drawables from the motion state and the sound
	 * setting. The alert plays only when motion is on and sound is enabled, on the notification
	 * stream.
	 */
	public final synchronized void setMotionLight(boolean on) {
		motionDetected = on;
		ImageView view = (ImageView)findViewById(R.id.m_motion_light);
		
		if(on) {
			Resources res = getResources();
			if(AppSettings.isSoundEnabled(this)) {
				view.setImageDrawable(res.getDrawable(R.drawable.motion_sound_on));
				// AsyncPlayer plays on its own thread, so this call doesn't wait for the sound to
				// finish.
				soundPlayer.play(this, Uri.parse("android.resource://com.torvotia.icam/" + R.raw.alert), false, AudioManager.STREAM_NOTIFICATION);
			} else {
				view.setImageDrawable(res.getDrawable(R.drawable.motion_on));
			}
		} else {
			Resources res = getResources();
			if(AppSettings.isSoundEnabled(this)) {
				view.setImageDrawable(res.getDrawable(R.drawable.motion_sound_off));
			} else {
				view.setImageDrawable(res.getDrawable(R.drawable.motion_off));
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		// handle control toggle
		if(view == findViewById(R.id.m_send_notifications)
			|| view == findViewById(R.id.m_record_motion_events)) {
			// Both toggles send settings at once; the seek bar sends only when a drag ends.
			sendSettings();
		} else if(view == findViewById(R.id.m_motion_light)) {
			// Tapping the light flips the stored sound setting and redraws the icon for the
			// current motion state, without playing a sound.
			ImageView v = (ImageView)view;
			Resources res = getResources();
			if(AppSettings.isSoundEnabled(this)) {
				AppSettings.setSoundEnabled(false, this);
				if(motionDetected)
					v.setImageDrawable(res.getDrawable(R.drawable.motion_on));
				else
					v.setImageDrawable(res.getDrawable(R.drawable.motion_off));				
			} else {
				AppSettings.setSoundEnabled(true, this);
				if(motionDetected)
					v.setImageDrawable(res.getDrawable(R.drawable.motion_sound_on));
				else
					v.setImageDrawable(res.getDrawable(R.drawable.motion_sound_off));				
			}
		} else if(view == findViewById(R.id.m_image_view)) {
			// toggle zoom view controls
			RelativeLayout bottomControls = (RelativeLayout)findViewById(R.id.m_bottom_zoom_controls);
			RelativeLayout topControls = (RelativeLayout)findViewById(R.id.m_top_zoom_controls);
			// Hiding the controls also turns the motion light off.
			if(bottomControls.getVisibility() == View.INVISIBLE) {
				bottomControls.setVisibility(View.VISIBLE);
				topControls.setVisibility(View.VISIBLE);
			} else {
				bottomControls.setVisibility(View.INVISIBLE);
				topControls.setVisibility(View.INVISIBLE);
				setMotionLight(false);
			}
		} else if(view == findViewById(R.id.m_view_motion_events)) {
			// start motion events activity
			Intent intent = new Intent("com.torvotia.icam.START_MOTION_EVENTS_ACTIVITY");
			// The motion events screen is reached through this intent action rather than by naming
			// a class.
			startActivity(intent);
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
		
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {		
		// Settings go out once per drag, when the finger lifts, rather than at every progress
		// step.
		sendSettings();
	}

		
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {		
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Window window = getWindow();
        
        // calculate viewWidth, viewHeight
        int h = window.getWindowManager().getDefaultDisplay().getHeight();
        
        setContentView(R.layout.zoom);
        
        // set up initial controls and options
        viewHeight = h;
        // Width follows a 4:3 ratio to the display height, e.g. a height of 480 gives a width of
        // 640.
        viewWidth = (int)(viewHeight * (4.0/3.0));
        // A blank image at the view size fills the frame until loadFrame supplies one.
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.blank);
        Bitmap bMapScaled = Bitmap.createScaledBitmap(b, viewWidth, viewHeight, true);
        
        RelativeLayout bottomControls = (RelativeLayout)findViewById(R.id.m_bottom_zoom_controls);    	    	
    	RelativeLayout topControls = (RelativeLayout)findViewById(R.id.m_top_zoom_controls);
    	bottomControls.setOnClickListener(this);
    	topControls.setOnClickListener(this);
    	
    	ImageView v = (ImageView)this.findViewById(R.id.m_image_view);
    	v.setOnClickListener(this);
    	v.setMaxHeight(viewHeight);
    	v.setImageBitmap(bMapScaled);
    	
    	// Starts with the light off; the drawable shown depends on the sound setting.
    	setMotionLight(false);
    	
    	SeekBar s = (SeekBar)findViewById(R.id.m_sensitivity);
    	s.setOnSeekBarChangeListener(this);
    	ToggleButton t = (ToggleButton)findViewById(R.id.m_send_notifications);
    	t.setOnClickListener(this);
    	
    	ImageView motionLight = (ImageView)findViewById(R.id.m_motion_light);
    	motionLight.setOnClickListener(this);
    	if(AppSettings.isSoundEnabled(this)) {
    		Resources res = getResources();
    		motionLight.setImageDrawable(res.getDrawable(R.drawable.motion_sound_off));
    	}
    	
    	ToggleButton recordEvents = (ToggleButton)findViewById(R.id.m_record_motion_events);
    	recordEvents.setOnClickListener(this);
    	
    	Button viewMotionEvents = (Button)findViewById(R.id.m_view_motion_events);
    	viewMotionEvents.setOnClickListener(this);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	// Binding here and unbinding in onStop ties the connection to the started period. The
    	// service field is filled in by ZoomServiceConnection once the binding completes.
    	bindService(new Intent("com.torvotia.icam.START_ICAM_SERVICE"), serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    @Override
    public void onRestart() {
    	super.onRestart();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// CameraSession.tick checks for state 1, together with this camera being the current view,
    	// before sending the status that is not thumbnails-only.
    	iCamService.setState(1);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	unbindService(serviceConnection);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration config) {
    	super.onConfigurationChanged(config);
    }
}
