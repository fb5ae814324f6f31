package com.torvotia.icam;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Sets eula.accepted to true and invokes onEulaAccepted on the
 * activity if it is an EulaCallback.
 */
final class EulaAcceptListener implements DialogInterface.OnClickListener
{
  final SharedPreferences preferences;
  final Activity activity;
  
  EulaAcceptListener(SharedPreferences preferences, Activity activity)
  {
    this.preferences = preferences;
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // commit writes synchronously, so the flag is stored before onEulaAccepted runs.
    preferences.edit().putBoolean("eula.accepted", true).commit();
    if (activity instanceof EulaCallback)
      ((EulaCallback)activity).onEulaAccepted();
  }
}
