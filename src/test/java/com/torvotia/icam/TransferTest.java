/*
 * Runs two TransferSession instances against each other over loopback UDP sockets sharing one
 * selector. The receiving socket drops the first copy of every third chunk. The test drives the
 * loop by hand: each pass ticks both sessions, selects for up to 5 ms and hands readable and
 * writable keys to the ChannelHandler attached to each key. It stops once two files arrive or 10
 * seconds pass. The files are 20,780 and 5,000 random bytes, and both must arrive whole and in
 * order.
 */
package com.torvotia.icam;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import org.junit.Test;

/** Files sent in 1024-byte chunks arrive whole, in order, though chunks are lost on the way. */
public class TransferTest {
  static final byte[] KEY = new byte[20];

  static class Session extends TransferSession {
    final List<byte[]> received = new ArrayList<>();

    Session(UdpTransport transport) {
      super(transport, KEY, null);
      // Each session starts directly in state 5 with current seen and received times, so the test
      // needs no connection exchange before sending.
      state = 5;
      lastSeen = lastReceived = new Date();
    }

    @Override protected void onFileReceived(ByteBuffer result) { received.add(result.array()); }
    @Override protected void onConnected(boolean connected) {}
    @Override protected void onRequestStart(boolean transferAccepted) {}
    @Override protected void onComplete() {}
    @Override protected void onUserData(ByteBuffer data) {}
  }

  /** A socket that loses the first copy of every third chunk it receives. */
  static class LossySocket extends UdpTransport {
    Session session;
    final Set<String> lost = new HashSet<>();

    LossySocket(Selector selector) {
      super(selector);
    }

    @Override
    protected void onReadable() {
      while (true) {
        ByteBuffer packet = ByteBuffer.allocate(1536);
        InetSocketAddress sender;
        try {
          sender = (InetSocketAddress) channel.receive(packet);
        } catch (java.io.IOException e) {
          throw new RuntimeException(e);
        }
        if (sender == null) return;
        // The 20-byte key is skipped; readAddress then consumes the sender's encoded internal
        // address, leaving the position on the message type byte.
        packet.flip().position(20);
        PeerAddress from = new PeerAddress(sender, PeerAddress.readAddress(packet));
        if (packet.get(packet.position()) == 50) {
          int chunk = packet.getInt(packet.position() + 21);
          // For type 50, the byte after the type and the int 21 bytes after it form the key. A
          // chunk numbered 1 mod 3 is dropped the first time its key is seen, so chunk 4 is lost
          // once and its resend is delivered.
          if (chunk % 3 == 1 && lost.add(packet.get(packet.position() + 1) + ":" + chunk)) continue;
        }
        session.handleMessage(from, packet);
      }
    }
  }

  @Test
  public void filesArriveWholeAndInOrderThoughChunksAreLost() throws Exception {
    Selector selector = Selector.open();
    LossySocket a = new LossySocket(selector);
    LossySocket b = new LossySocket(selector);
    Session sender = a.session = new Session(a);
    Session receiver = b.session = new Session(b);
    // Each session's peer is the other socket's local address, used as both its external and
    // internal address.
    sender.peer = new PeerAddress(b.localAddress, b.localAddress);
    receiver.peer = new PeerAddress(a.localAddress, a.localAddress);
    byte[] first = new byte[20 * 1024 + 300];
    byte[] second = new byte[5000];
    new Random(1).nextBytes(first);
    new Random(2).nextBytes(second);

    sender.start(ByteBuffer.wrap(first));
    sender.start(ByteBuffer.wrap(second));
    long end = System.currentTimeMillis() + 10000;
    while (receiver.received.size() < 2 && System.currentTimeMillis() < end) {
      sender.tick();
      receiver.tick();
      selector.select(5);
      for (SelectionKey key : selector.selectedKeys()) {
        ChannelHandler handler = (ChannelHandler) key.attachment();
        if (key.isReadable()) handler.onReadable();
        // isWritable throws on a cancelled key, hence the isValid check first.
        if (key.isValid() && key.isWritable()) handler.onWritable();
      }
      selector.selectedKeys().clear();
    }
    assertEquals(2, receiver.received.size());
    assertArrayEquals(first, receiver.received.get(0));
    assertArrayEquals(second, receiver.received.get(1));
    // The first file fills 21 chunks of 1024 bytes, seven of them numbered 1 mod 3 whether
    // numbering starts at 0 or 1, so at least seven first copies were dropped.
    assertTrue(b.lost.size() >= 7);
  }
}
