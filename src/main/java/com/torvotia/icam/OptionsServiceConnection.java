/*
 * Binds the options activity to the service. On connection it takes the service from the binder
 * and registers the activity as type 2, which lets the service's onDestroy finish it.
 */
package com.torvotia.icam;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class OptionsServiceConnection implements ServiceConnection
  {
    final OptionsActivity activity;
    
    OptionsServiceConnection(OptionsActivity activity)
    {
      this.activity = activity;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      activity.service = ((IcamBinder)binder).service;
      activity.service.registerActivity(2, activity);
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
    }
  }
