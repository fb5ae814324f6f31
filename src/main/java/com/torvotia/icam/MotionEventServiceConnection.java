/*
 * Binds the single-event activity to the service. On connection it takes the service from the
 * binder and registers the activity as type 4, so onEventImage can post to it, then calls run.
 */
package com.torvotia.icam;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class MotionEventServiceConnection implements ServiceConnection
  {
    final MotionEventActivity activity;
    
    MotionEventServiceConnection(MotionEventActivity activity)
    {
      this.activity = activity;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      activity.service = ((IcamBinder)binder).service;
      activity.service.registerActivity(4, activity);
      // The image is asked for once this activity is registered to show it.
      activity.run();
    }
    
    /**
     * Does nothing, so activity.service keeps the last service it was given.
     */
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
    }
  }
