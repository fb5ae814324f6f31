/*
 * Checks under Robolectric, through AppHost, that finishing the launch screen while the options
 * screen is open shuts the app down. The service stops and is destroyed, the options screen
 * finishes, the wake lock is released, and the service's two worker threads end.
 */
package com.torvotia.icam;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.PowerManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** The screen stays on while the app is in use; leaving the first screen ends it all. */
@RunWith(RobolectricTestRunner.class)
public class QuitTest {
  @Test
  public void leavingTheFirstScreenStopsTheServiceItsScreensAndThreads() {
    RuntimeEnvironment.getApplication().getSharedPreferences("eula", Activity.MODE_PRIVATE)
        .edit().putBoolean("eula.accepted", true).commit();
    AppHost host = new AppHost();
    host.launch();
    PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(wakeLock.isHeld());
    Activity thumbs = host.top();
    host.command("menu Options");
    Activity options = host.top();
    // Both threads are captured from the service's fields before the quit, so their liveness can
    // still be checked after the service is destroyed.
    Thread serviceLoop = ((ServiceLoop) ReflectionHelpers.getField(host.service(), "serviceLoop")).thread;
    Thread audioPlayer = ((AudioPlayer) ReflectionHelpers.getField(host.service(), "audioPlayer")).thread;

    thumbs.finish();
    host.idle();

    assertFalse(iCamService.running);
    assertFalse(host.serviceCreated);
    assertTrue(options.isFinishing());
    assertNull(host.top());
    assertFalse(wakeLock.isHeld());
    // The threads get half a second of real time and advanced clock before their liveness is
    // checked.
    host.waitMillis(500);
    assertFalse(serviceLoop.isAlive());
    assertFalse(audioPlayer.isAlive());
  }
}
