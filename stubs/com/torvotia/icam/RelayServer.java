/*
 * Stand-in for the relay server, which can't be had here: a small working replacement that keeps
 * the registration table of the relay protocol (README, DESIGN.md). Apps register with type 1 and
 * camera sources with type 4 under their 20-byte keyA; each registration is answered (type 2)
 * with the registrant's address as seen here and the other side's registrants under the same
 * keyA seen in the last 30 s. Status packets (type 3) are printed.
 * Run: RelayServer [port], port 12613 by default.
 */
package com.torvotia.icam;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RelayServer implements Runnable {
  long forgetAfter = 30000L;

  /** One registration: who, from where, and when it was last seen. */
  static final class Registrant {
    int type;
    PeerAddress address;
    InetSocketAddress seen;
    long lastSeen;
  }

  final DatagramSocket socket;
  final Map<String, List<Registrant>> table = new HashMap<>();

  RelayServer(int port) throws SocketException {
    socket = new DatagramSocket(port);
  }

  public static void main(String[] args) throws Exception {
    RelayServer relay = new RelayServer(args.length > 0 ? Integer.parseInt(args[0]) : 12613);
    System.out.println("relay server on UDP " + relay.socket.getLocalPort());
    relay.run();
  }

  /** Serves until the socket is closed. */
  @Override
  public void run() {
    byte[] buffer = new byte[1536];
    while (!socket.isClosed()) {
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      try {
        socket.receive(packet);
        handle((InetSocketAddress) packet.getSocketAddress(), ByteBuffer.wrap(buffer, 0, packet.getLength()));
      } catch (IOException | RuntimeException e) {
        if (!socket.isClosed()) System.out.println("relay: " + e);
      }
    }
  }

  public void close() {
    socket.close();
  }

  void handle(InetSocketAddress sender, ByteBuffer data) throws IOException {
    byte[] key = new byte[20];
    data.get(key);
    InetSocketAddress internal = PeerAddress.readAddress(data);
    int type = data.get();
    if (type == 3) {
      System.out.println("status from " + sender + ": " + data.get());
      return;
    }
    if (type != 1 && type != 4) return;

    long now = System.currentTimeMillis();
    List<Registrant> registrants = table.computeIfAbsent(new String(key, "ISO-8859-1"), k -> new ArrayList<>());
    Registrant self = null;
    for (Iterator<Registrant> i = registrants.iterator(); i.hasNext(); ) {
      Registrant r = i.next();
      if (now - r.lastSeen > forgetAfter) i.remove();
      else if (r.seen.equals(sender)) self = r;
    }
    if (self == null) {
      self = new Registrant();
      self.seen = sender;
      registrants.add(self);
      System.out.println((type == 1 ? "app " : "camera ") + sender + " registered");
    }
    self.type = type;
    self.address = new PeerAddress(sender, internal);
    self.lastSeen = now;

    List<Registrant> others = new ArrayList<>();
    for (Registrant r : registrants) {
      if (r.type != type) others.add(r);
    }
    ByteBuffer answer = ByteBuffer.allocate(20 + 1 + 8 + 4 + 16 * others.size());
    answer.put(key);
    answer.put((byte) 2);
    answer.put(PeerAddress.encode(sender));
    answer.putInt(others.size());
    for (Registrant r : others) answer.put(r.address.toBytes());
    socket.send(new DatagramPacket(answer.array(), answer.position(), sender));
  }
}
