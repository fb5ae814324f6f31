/*
 * Gates an activity on a license agreement remembered as a boolean in the private "eula"
 * preferences. checkEula returns true if it is already set; otherwise it shows a cancelable dialog
 * holding the EULA asset text and returns false at once, leaving the outcome to the listeners, of
 * which only the accept listener receives the preferences.
 */
package com.torvotia.icam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

/** Shows the EULA dialog until it has been accepted. */
final class EulaChecker {
    /**
     * Swallows close errors so the finally block in readEula cannot replace the text or empty
     * string already being returned.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    static boolean checkEula(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(
                "eula", Activity.MODE_PRIVATE);

        boolean accept = prefs.getBoolean("eula.accepted",
                false);
        if (!accept) {
            AlertDialog.Builder buttons = new AlertDialog.Builder(activity);
            buttons.setTitle(R.string.eula_title);
            buttons.setCancelable(true);
            buttons.setPositiveButton(R.string.eula_accept, new EulaAcceptListener(
                    prefs, activity));
            buttons.setNegativeButton(R.string.eula_refuse, new FinishActivityListener(
                    activity));
            buttons.setOnCancelListener(new FinishOnCancelListener(activity));
            buttons.setMessage(readEula(activity));
            buttons.create().show();
            return false;
        }
        return true;
    }

    /** Read the license text from the application's assets. */
    private static CharSequence readEula(Activity activity) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(
                    activity.getAssets().open("EULA")));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) {
                // readLine drops line terminators; appending '\n' keeps the text's line breaks.
                buffer.append(line).append('\n');
            }
            return buffer;
        } catch (IOException e) {
            // A missing or unreadable asset gives an empty message rather than no dialog.
            return "";
        } finally {
            closeQuietly(in);
        }
    }
}
