/*
 * Checks that opening the options stops the app's registrations with the relay. It also checks
 * that leaving the options saves the new account values, clears the old cameras and registers
 * under keys made from the new values. The test holds relay port 12613 itself and reads the first
 * 20 bytes of each registration as its key.
 */
package com.torvotia.icam;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account options drop the connection while open and reconnect with new keys. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
  Stubs stubs;
  AppHost host;
  DatagramSocket relay;

  @After
  public void stop() {
    stubs.close();
    relay.close();
  }

  /** The key of the next registration the relay's port receives, or null if none comes. */
  byte[] nextRegistration(int millis) throws Exception {
    // A short timeout lets the loop give the app time through host.waitMillis between tries.
    relay.setSoTimeout(10);
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      DatagramPacket packet = new DatagramPacket(new byte[1536], 1536);
      try {
        relay.receive(packet);
        return Arrays.copyOf(packet.getData(), 20);
      } catch (SocketTimeoutException e) {
        host.waitMillis(10);
      }
    }
    return null;
  }

  @Test
  public void leavingTheOptionsStoresThemRecomputesTheKeysAndReconnects() throws Exception {
    stubs = new Stubs(false);
    host = stubs.host;
    relay = new DatagramSocket(12613);
    host.launch();
    // With the stored name and password, the key is the SHA-1 of "homesecret".
    assertArrayEquals(Sha1Hasher.hash("homesecret".getBytes()), nextRegistration(3000));
    CameraEntry camera = new CameraEntry();
    camera.id = 0;
    // A camera entry with id 0, so the test can check that leaving the options clears it.
    host.service().updateCamera(camera);

    host.command("menu Options");
    assertTrue(host.top() instanceof OptionsActivity);
    assertEquals(2, iCamService.getState());
    // Drains a registration that may have been sent just before the state change, then requires
    // that none arrive for 2.5 seconds.
    nextRegistration(100);
    assertNull(nextRegistration(2500));

    // Edits the name and the password through their dialogs, then ticks the sound option, item 2.
    for (String line : new String[] {"item 0", "type garden", "dialog positive",
        "item 1", "type hidden", "dialog positive", "item 2"}) {
      host.command(line);
    }
    assertEquals("garden", AppSettings.getIdA(host.top()));
    assertEquals("hidden", AppSettings.getIdB(host.top()));
    assertTrue(AppSettings.isSoundOn(host.top()));
    host.command("back");

    assertTrue(host.top() instanceof ThumbActivity);
    // The old camera's id reads -1 after the options are left.
    assertEquals(-1, host.service().getCamera(0).id);
    // With name garden and password hidden, keyB hashes "hiddengarden" and the registration key
    // hashes "gardenhidden".
    assertArrayEquals(Sha1Hasher.hash("hiddengarden".getBytes()), host.service().getKeyB());
    assertArrayEquals(Sha1Hasher.hash("gardenhidden".getBytes()), nextRegistration(3000));
  }
}
