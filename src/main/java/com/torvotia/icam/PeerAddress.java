/*
 * Tracks a peer by two socket addresses, an external and an internal one, and picks which to use.
 * read and toBytes share a 16-byte layout: external then internal, each as four IPv4 bytes
 * followed by a big-endian int port. updateFrom accepts a reported address when only one part has
 * moved. setRelayed picks the internal address when both sides share an external IP, and getActive
 * returns the chosen one.
 */
package com.torvotia.icam;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Holds a peer's external and internal socket addresses.
 */
public final class PeerAddress
{
  private boolean useInternal = false;
  private InetSocketAddress external, internal;
  
  PeerAddress(String string)
  {
    // Both addresses start as the same host on fixed port 12613; InetSocketAddress tries to
    // resolve the name here.
    external = new InetSocketAddress(string, 12613);
    internal = external;
  }
  
  PeerAddress(InetSocketAddress external, InetSocketAddress internal)
  {
    this.external = external;
    this.internal = internal;
  }
  
  public static PeerAddress read(ByteBuffer buffer)
  {
    InetSocketAddress external = readAddress(buffer);
    InetSocketAddress internal = readAddress(buffer);
    return new PeerAddress(external, internal);   
  }
  
  /**
   * An address a.b.c.d with port 8080 encodes as bytes a b c d 00 00 1F 90.
   */
  public static byte[] encode(InetSocketAddress addr)
  {
    ByteBuffer bb = ByteBuffer.allocate(8);
    bb.put(addr.getAddress().getAddress());
    bb.putInt(addr.getPort());
    bb.flip();
    return bb.array(); 
  }
  
  /**
   * Returns null when fewer than 8 bytes remain. If the 4 address bytes were read but the port was
   * not, those bytes stay consumed.
   */
  public static InetSocketAddress readAddress(ByteBuffer bb)
  {
    byte[] addrb = new byte[4];
    try {
      bb.get(addrb);
      int port = bb.getInt();
      return new InetSocketAddress(InetAddress.getByAddress(addrb), port);
    } catch (BufferUnderflowException e) {
      e.printStackTrace();
    } catch (UnknownHostException e) {
      e.printStackTrace();
    }
    return null;
  }
  
  public final InetSocketAddress getExternal()
  { return external; }
  
  /**
   * Returns true when the reported address is accepted as this peer's, adopting a changed external
   * port or internal IP. For example, stored external A:4000 and reported A:4100 with the same
   * internal address set external to A:4100 and return true. A different external IP returns
   * false.
   */
  public final boolean updateFrom(PeerAddress address)
  {
    if (internal.equals(address.internal))
    {
      // While the internal address is in use, changes on the external side are ignored.
      if (useInternal) return true;
      if (external.equals(address.external)) return true;
      else if (external.getAddress().equals(address.external.getAddress()))
      {
        System.out.println("Host External Port has changed: " + external.toString() + " -> " + address.external.toString());
        external = address.external;
        return true;
      }
    }
    else if (external.equals(address.external)
        && (internal.getPort() == address.internal.getPort()))
    {
      // Reached when the internal address differs but the external address and the internal port
      // both match.
      System.out.println("Host Internal IP has changed: " + internal.toString() + " -> " + address.internal.toString());
      internal = address.internal;
      return true;
    }
    return false;
  }
  
  public final InetSocketAddress getActive()
  { return useInternal ? internal : external; }
  
  /**
   * Updates the PeerAddress to use InetSocketAddresses on the same
   * network as the argument.
   * 
   * @param address Indicates our current network.
   */
  public final void setRelayed(PeerAddress address)
  {
    // Compares IPs only, not ports.
    if (external.getAddress().equals(address.external.getAddress()))
      useInternal = true;
    else useInternal = false;
  }
  
  /**
   * For example, external port 4100 and internal port 4000 give true.
   */
  public final boolean hasPortChanged()
  {
    return external.getPort() != internal.getPort();
  }
  
  /**
   * The copy shares both address objects and starts with useInternal false.
   */
  @Override
  protected final Object clone()
  { return new PeerAddress(external, internal); }
  
  public final byte[] toBytes()
  {
    ByteBuffer bb = ByteBuffer.allocate(16);
    bb.put(encode(external));
    bb.put(encode(internal));
    bb.flip();
    return bb.array();
  }
  
  @Override
  public final String toString()
  { return external.toString() + internal.toString(); }
}
