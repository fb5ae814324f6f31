/*
 * Pins down two PeerAddress rules with fixed sample addresses. The first is which address pairs
 * updateFrom accepts as the same peer, taking on their external address. The second is how
 * setRelayed moves getActive between the peer's external and internal address, depending on the
 * public address the relay reports for this side.
 */
package com.torvotia.icam;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import org.junit.Test;

/** The rules by which a packet's addresses are matched to a peer and a peer is reached. */
public class PeerAddressTest {
  static PeerAddress peer(String external, int externalPort, String internal, int internalPort) {
    return new PeerAddress(new InetSocketAddress(external, externalPort), new InetSocketAddress(internal, internalPort));
  }

  @Test
  public void updateFromKeepsThePeerAcrossANewExternalPortOrInternalAddressOnly() {
    PeerAddress peer = peer("198.51.100.1", 4000, "10.0.0.2", 5000);
    // Same external host and internal address with only the external port new: the update is
    // accepted and the external address becomes port 4001.
    assertTrue(peer.updateFrom(peer("198.51.100.1", 4001, "10.0.0.2", 5000)));
    assertEquals(new InetSocketAddress("198.51.100.1", 4001), peer.getExternal());
    // A different external host with the same internal address is refused.
    assertFalse(peer.updateFrom(peer("203.0.113.9", 4001, "10.0.0.2", 5000)));
    // A new internal host behind the same external address is accepted, but an internal port
    // change (next line) is refused, as is changing both sides at once.
    assertTrue(peer.updateFrom(peer("198.51.100.1", 4001, "10.0.0.3", 5000)));
    assertFalse(peer.updateFrom(peer("198.51.100.1", 4001, "10.0.0.3", 5001)));
    assertFalse(peer.updateFrom(peer("203.0.113.9", 4002, "10.0.0.4", 5000)));
  }

  @Test
  public void setRelayedReachesAPeerBehindTheSamePublicAddressAtItsInternalOne() {
    PeerAddress peer = peer("198.51.100.1", 4000, "10.0.0.2", 5000);
    assertEquals(new InetSocketAddress("198.51.100.1", 4000), peer.getActive());
    peer.setRelayed(peer("198.51.100.1", 6000, "10.0.0.7", 6000));
    assertEquals(new InetSocketAddress("10.0.0.2", 5000), peer.getActive());
    // Reached inside its network, the peer's packets carry a new external address.
    assertTrue(peer.updateFrom(peer("10.0.0.2", 5000, "10.0.0.2", 5000)));
    peer.setRelayed(peer("203.0.113.9", 6000, "10.0.0.7", 6000));
    assertEquals(new InetSocketAddress("198.51.100.1", 4000), peer.getActive());
  }
}
