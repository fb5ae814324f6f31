/*
 * Robolectric tests that run the app against the stub cameras and stub relay from Stubs and check
 * ThumbActivity's grid. The first test checks that two cameras with different coloured frames each
 * show their own colour in their own cell. The second registers a camera that never answers. It
 * checks that the error shows only after more than 29 seconds. It also checks that the same
 * camera, registering again, gets a new cell whose session receives its reply.
 */
package com.torvotia.icam;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import java.awt.Color;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Connecting to the account's cameras and the thumbnail grid. */
@RunWith(RobolectricTestRunner.class)
public class CamerasTest {
  @Test
  public void theGridIsSizedToTheCamerasAndShowsEachOnesOwnFrames() throws Exception {
    try (Stubs stubs = new Stubs()) {
      File red = Stubs.frames(Color.RED);
      File blue = Stubs.frames(Color.BLUE);
      stubs.camera(red, red, null);
      stubs.camera(blue, blue, null);
      stubs.host.launch();
      GridView grid = (GridView) stubs.host.top().findViewById(R.id.t_grid);
      // Waits until the grid has two cells and both of them hold a bitmap.
      stubs.waitFor(15, () -> grid.getAdapter().getCount() == 2
          && grid.getAdapter().getItem(0) != null && grid.getAdapter().getItem(1) != null);
      int first = Stubs.centre((Bitmap) grid.getAdapter().getItem(0));
      int second = Stubs.centre((Bitmap) grid.getAdapter().getItem(1));
      // Which camera ends up in which cell is not fixed, so the test only requires one red cell
      // and one blue cell.
      assertTrue(Integer.toHexString(first), Stubs.near(first, Color.RED) || Stubs.near(first, Color.BLUE));
      assertTrue(Integer.toHexString(second), Stubs.near(second, Color.RED) != Stubs.near(first, Color.RED));
      assertTrue(Stubs.near(second, Color.RED) || Stubs.near(second, Color.BLUE));
    }
  }

  @Test
  public void aCameraThatNeverAnswersShowsTheErrorAfterItsTries() throws Exception {
    try (Stubs stubs = new Stubs(); DatagramSocket silent = new DatagramSocket()) {
      // The registration is built by hand in 29 bytes: the 20-byte SHA-1 key, the encoded address
      // of the silent socket, and the type byte at offset 28.
      ByteBuffer registration = ByteBuffer.allocate(29);
      registration.put(Sha1Hasher.hash("homesecret".getBytes()));
      registration.put(PeerAddress.encode(new InetSocketAddress("127.0.0.1", silent.getLocalPort())));
      registration.put((byte) 4);
      // Sent from the silent socket to relay port 12613, so that the relay lists this socket's
      // address as a camera.
      silent.send(new DatagramPacket(registration.array(), 29, new InetSocketAddress("localhost", 12613)));
      long launched = System.currentTimeMillis();
      stubs.host.launch();
      TextView error = (TextView) stubs.host.top().findViewById(R.id.t_error);
      GridView grid = (GridView) stubs.host.top().findViewById(R.id.t_grid);
      stubs.waitFor(15, () -> grid.getAdapter().getCount() == 1);
      // There is no error yet, because the camera has only just been listed.
      assertEquals(View.GONE, error.getVisibility());
      // A live camera joins in cell 1; the relay soon forgets the silent one in cell 0.
      stubs.camera(Stubs.frames(Color.RED), Stubs.frames(Color.RED), null);
      stubs.relay.forgetAfter = 2000;
      stubs.waitFor(40, () -> error.getVisibility() == View.VISIBLE);
      // The error must take more than 29 seconds from launch, which shows that the tries are not
      // given up early.
      assertTrue(System.currentTimeMillis() - launched > 29000);
      assertEquals("A camera did not answer.", error.getText().toString());
      // The silent camera's cell 0 stays next to the live camera's cell 1.
      assertEquals(2, grid.getAdapter().getCount());
      assertTrue(Stubs.near(Stubs.centre((Bitmap) grid.getAdapter().getItem(1)), Color.RED));
      // Back again, the camera gets a new cell, and its answer on the same port reaches the new
      // session past the old one.
      silent.send(new DatagramPacket(registration.array(), 29, new InetSocketAddress("localhost", 12613)));
      stubs.waitFor(15, () -> grid.getAdapter().getCount() == 3);
      // The same buffer becomes the reply by changing byte 28 to 18, and the loop sends it only in
      // answer to a datagram of type 17.
      registration.put(28, (byte) 18);
      silent.setSoTimeout(1);
      DatagramPacket packet = new DatagramPacket(new byte[1536], 1536);
      long end = System.currentTimeMillis() + 15000;
      // packet is reused, so byte 28 holds the type of the last datagram received; the loop ends
      // when that type is 19 and fails after 15 seconds.
      while (packet.getData()[28] != 19) {
        assertTrue("no 19", System.currentTimeMillis() < end);
        stubs.host.waitMillis(10);
        if (Stubs.receive(silent, packet) != null && packet.getData()[28] == 17)
          silent.send(new DatagramPacket(registration.array(), 29, packet.getSocketAddress()));
      }
    }
  }
}
