package com.torvotia.icam;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Date;

/** The beacon: registers this app under keyA with the relay server, and
    hands each camera source the relay lists to the ConnectionManager. */
public final class IcamConnection extends SessionBase {
	byte[] payload;
	ConnectionManager manager;
	boolean answered = false;

	IcamConnection(UdpTransport transport, ConnectionManager manager, byte[] sessionId, byte[] payload) {
		super(transport);
		this.manager = manager;
		this.sessionId = sessionId;
		this.payload = payload;
		peer = new PeerAddress(manager.service.getString(R.string.relay_host));
	}

	/** Registers every second until the relay answers, then every five. */
	public final void tick() {
		long interval = answered ? 5000L : 1000L;
		if (lastSent != null && new Date().getTime() - lastSent.getTime() < interval) {
			return;
		}
		lastSent = new Date();
		ByteBuffer buf = newMessage((byte) 1);
		buf.put(payload);
		buf.flip();
		transport.enqueue(this, buf, peer);
	}

	public final void sendStatus(boolean succeeded) {
		ByteBuffer buf = newMessage((byte) 3);
		buf.put(succeeded ? (byte) 1 : 0);
		buf.flip();
		transport.enqueue(this, buf, peer);
	}

	/** Takes the relay's answer: this app's address as the relay sees it,
	    then the camera sources registered under the same key; the grid keeps
	    a cell for each camera session. Returns false, leaving the packet
	    unread, when it is not from the relay. */
	public final boolean handlePacket(InetSocketAddress sender, ByteBuffer data) {
		if (!sender.equals(peer.getActive())) {
			return false;
		}
		lastSeen = new Date();
		if (data.get() != 2) {
			return true;
		}
		PeerAddress self = new PeerAddress(PeerAddress.readAddress(data), transport.localAddress);
		int count = data.getInt();
		if (count < 0 || count > data.remaining() / 16) {
			return true;
		}
		for (int i = 0; i < count; i++) {
			PeerAddress camera = PeerAddress.read(data);
			camera.setRelayed(self);
			manager.attachPeer(camera);
		}
		answered = true;
		manager.service.onCameraCount(manager.sessions.size());
		return true;
	}
}
