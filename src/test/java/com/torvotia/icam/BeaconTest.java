package com.torvotia.icam;

import static org.junit.Assert.*;

import android.widget.GridView;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The beacon registers with the relay and greets each camera of its answer where it can be reached. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
  @Test
  public void theRelaysAnswerSizesTheGridAndEachCameraIsGreetedAtTheAddressItCanBeReached() throws Exception {
    byte[] keyA = Sha1Hasher.hash("homesecret".getBytes());
    byte[] keyB = Sha1Hasher.hash("secrethome".getBytes());
    try (Stubs stubs = new Stubs(false);
        DatagramSocket relay = new DatagramSocket(12613);
        DatagramSocket near = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        DatagramSocket far = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
      for (DatagramSocket socket : new DatagramSocket[] {relay, near, far}) socket.setSoTimeout(1);
      // Behind the app's public address, only the near camera's internal address is reachable;
      // the far camera is reached at its public one.
      PeerAddress nearCamera = new PeerAddress(new InetSocketAddress("127.0.0.1", 9),
          (InetSocketAddress) near.getLocalSocketAddress());
      PeerAddress farCamera = new PeerAddress((InetSocketAddress) far.getLocalSocketAddress(),
          new InetSocketAddress("10.255.255.1", 9));
      // A camera that can't be sent to (port 0), listed first, holds back no other.
      InetSocketAddress noPort = new InetSocketAddress("127.0.0.1", 0);
      PeerAddress unsendable = new PeerAddress(noPort, noPort);
      stubs.host.launch();
      GridView grid = (GridView) stubs.host.top().findViewById(R.id.t_grid);
      byte[] nearHello = null, farHello = null;
      DatagramPacket packet = new DatagramPacket(new byte[1536], 1536);
      long end = System.currentTimeMillis() + 15000;
      while ((nearHello == null || farHello == null || grid.getAdapter().getCount() != 3)
          && System.currentTimeMillis() < end) {
        byte[] registration = Stubs.receive(relay, packet);
        if (registration != null) {
          assertArrayEquals(keyA, Arrays.copyOf(registration, 20));
          assertEquals(1, registration[28]);
          assertEquals(49, registration.length);
          ByteBuffer answer = ByteBuffer.allocate(81).put(keyA).put((byte) 2)
              .put(PeerAddress.encode((InetSocketAddress) packet.getSocketAddress()))
              .putInt(3).put(unsendable.toBytes()).put(nearCamera.toBytes()).put(farCamera.toBytes());
          relay.send(new DatagramPacket(answer.array(), 81, packet.getSocketAddress()));
          // A datagram too short for an id, and a camera's whose address record is cut short, are dropped.
          near.send(new DatagramPacket(new byte[10], 10, packet.getSocketAddress()));
          far.send(new DatagramPacket(Arrays.copyOf(keyA, 23), 23, packet.getSocketAddress()));
        }
        if (nearHello == null) nearHello = Stubs.receive(near, packet);
        if (farHello == null) farHello = Stubs.receive(far, packet);
        stubs.host.waitMillis(10);
      }
      assertEquals(3, grid.getAdapter().getCount());
      for (byte[] hello : new byte[][] {nearHello, farHello}) {
        assertArrayEquals(keyA, Arrays.copyOf(hello, 20));
        assertEquals(17, hello[28]);
        assertArrayEquals(keyB, Arrays.copyOfRange(hello, 29, 49));
      }
    }
  }
}
