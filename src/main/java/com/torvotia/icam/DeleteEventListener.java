/*
 * Dialog button handler that deletes the motion event at the index fixed at construction by
 * passing that index and the activity to MotionEventsActivity.deleteEvent.
 */
package com.torvotia.icam;

import android.content.DialogInterface;

final class DeleteEventListener implements DialogInterface.OnClickListener
{
  final MotionEventsActivity activity;
  final int index;
  
  DeleteEventListener(MotionEventsActivity activity, int index)
  {
    this.activity = activity;
    this.index = index;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    MotionEventsActivity.deleteEvent(activity, index);
  }
}
