package com.torvotia.icam;

import java.util.Date;

public abstract class SessionBase {
    UdpTransport transport;
    PeerAddress peer;
	int credits = 0;
	Date lastSent = null;
	Date lastReceived = null;
	Date lastSeen = null;

    SessionBase(UdpTransport transport) {
        this.transport = transport;
    }
}
