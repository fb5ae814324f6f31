/*
 * Cancel handler that finishes the given activity when its dialog is cancelled, for example with
 * the back key, rather than closed by a button.
 */
package com.torvotia.icam;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Finishes onCancel.
 */
final class FinishOnCancelListener implements DialogInterface.OnCancelListener
{
  final Activity activity;
  
  FinishOnCancelListener(Activity activity)
  { this.activity = activity; }
  
  @Override
  public final void onCancel(DialogInterface dialog)
  {
    activity.finish();
  }
}
