package com.torvotia.icam;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences under the keys that OptionsActivity
 * edits (res/xml/options.xml).
 */
public final class AppSettings
{
  private static SharedPreferences prefs(Context context)
  { return PreferenceManager.getDefaultSharedPreferences(context); }

  /** The account name. */
  public static String getIdA(Context context)
  { return prefs(context).getString("idA", ""); }

  /** The account password. */
  public static String getIdB(Context context)
  { return prefs(context).getString("idB", ""); }

  /** Whether the camera's sound is asked for with its full frames. */
  public static boolean isSoundOn(Context context)
  { return prefs(context).getBoolean("sound_on", false); }

  /** Whether motion plays the alert sound. */
  public static boolean isSoundEnabled(Context context)
  { return prefs(context).getBoolean("sound_enabled", false); }

  public static void setSoundEnabled(boolean enabled, Context context)
  { prefs(context).edit().putBoolean("sound_enabled", enabled).commit(); }

  /** A stored name, "" when none. */
  public static String getName(Context context)
  { return prefs(context).getString("name", ""); }
}
