/*
 * Checks the licence dialog on first launch. Accepting stores eula.accepted in the "eula"
 * preferences, binds the service, and is not asked again on a later launch. Refusing, or pressing
 * back, finishes the screen without creating or binding the service.
 */
package com.torvotia.icam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The licence on first start. */
@RunWith(RobolectricTestRunner.class)
public class EulaTest {
  /**
   * A new AppHost for each test, which stop closes afterwards.
   */
  AppHost host = new AppHost();

  @After
  public void stop() {
    host.close();
  }

  @Test
  public void acceptStoresItAndBindsTheServiceAndIsNotAskedAgain() throws Exception {
    host.launch();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    // The dialog text must match the EULA asset exactly.
    assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/EULA"))),
        shadowOf(dialog).getMessage().toString());
    // Nothing is bound before the user answers.
    assertNull(((ThumbActivity) host.top()).service);
    host.command("dialog positive");
    assertTrue(host.top().getSharedPreferences("eula", Activity.MODE_PRIVATE).getBoolean("eula.accepted", false));
    assertSame(host.service(), ((ThumbActivity) host.top()).service);
    assertTrue(iCamService.running);

    AppHost again = new AppHost();
    again.launch();
    // The latest dialog is still the first one, so the second launch showed no dialog.
    assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    assertNotNull(((ThumbActivity) again.top()).service);
    again.close();
  }

  @Test
  public void refuseOrBackClosesTheAppAndBindsNothing() {
    for (String answer : new String[] {"dialog negative", "back"}) {
      AppHost host = new AppHost();
      host.launch();
      Activity thumbs = host.top();
      host.command(answer);
      assertTrue(thumbs.isFinishing());
      assertNull(host.top());
      // The service is not even created, because onCreate starts it only when eulaAccepted is set.
      assertFalse(host.serviceCreated);
      assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    }
  }
}
