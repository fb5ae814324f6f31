/*
 * Binds the motion events list to the service and registers it as type 3. If the adapter is empty
 * it asks for the event list. It then settles any event left selected, and only after that asks
 * for the next missing thumbnail.
 */
package com.torvotia.icam;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class MotionEventsServiceConnection implements ServiceConnection
  {
    final MotionEventsActivity activity;
    
    MotionEventsServiceConnection(MotionEventsActivity activity)
    {
      this.activity = activity;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      activity.service = ((IcamBinder)binder).service;
      activity.service.registerActivity(3, activity);
      // The event list is asked for once this activity is registered to show it, while the list
      // is empty.
      if (activity.adapter.getCount() == 0)
        iCamService.requestRefresh();
      if (iCamService.selectedEvent != null)
      {
        // A selected event whose image count has dropped to zero is removed at its stored index.
        if (iCamService.selectedEvent.imageCount == 0)
          MotionEventsActivity.deleteEvent(activity, iCamService.selectedIndex);
        else
        {
          // Otherwise its thumbnail is cleared, so the row shows the default and the
          // refreshThumbnails call below can request it again.
          activity.adapter.getItem(iCamService.selectedIndex).thumbnail = null;
          activity.adapter.notifyDataSetChanged();
        }
      }
      activity.adapter.refreshThumbnails();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
    }
  }
