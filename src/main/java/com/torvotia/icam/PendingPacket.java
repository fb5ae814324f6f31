package com.torvotia.icam;

import java.net.DatagramPacket;

/**
 * Pairs a datagram packet with a SessionBase.
 */
public final class PendingPacket
{
  SessionBase sender;
  DatagramPacket packet;
  
  /**
   * Only the sender is set here; packet starts null.
   */
  PendingPacket(SessionBase sender)
  { this.sender = sender; }
}
