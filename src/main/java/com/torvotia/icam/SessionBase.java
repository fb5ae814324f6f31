package com.torvotia.icam;

import java.nio.ByteBuffer;
import java.util.Date;

public abstract class SessionBase {
    UdpTransport transport;
    PeerAddress peer;
	int credits = 0;
	Date lastSent = null;
	Date lastReceived = null;
	Date lastSeen = null;
	byte[] sessionId = null;

    SessionBase(UdpTransport transport) {
        this.transport = transport;
    }

	/** A packet under sessionId, from this app's own address, of that type. */
	final ByteBuffer newMessage(byte typeByte) {
		ByteBuffer buf = ByteBuffer.allocate(1536);
		buf.put(sessionId);
        buf.put(PeerAddress.encode(transport.localAddress));
		buf.put(typeByte);
		return buf;
	}
}
