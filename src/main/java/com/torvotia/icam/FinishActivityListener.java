/*
 * Dialog button handler that finishes the given activity whichever button was pressed, since
 * onClick ignores its arguments.
 */
package com.torvotia.icam;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Finishes the activity.
 */
final class FinishActivityListener implements DialogInterface.OnClickListener
{
  final Activity activity;
  
  FinishActivityListener(Activity activity)
  { this.activity = activity; }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    activity.finish();
  }
}
