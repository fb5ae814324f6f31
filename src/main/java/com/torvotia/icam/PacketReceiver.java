package com.torvotia.icam;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.util.Arrays;

/** Reads datagrams from the shared socket. Only packets whose first 20
    bytes match the beacon's id are used: the beacon gets the first look,
    and if it doesn't take the packet, the sender's address record is
    parsed and each session is offered the rest until one accepts it. */
public final class PacketReceiver extends UdpTransport {
    ConnectionManager manager;

	PacketReceiver(ConnectionManager m, Selector selector) {
		super(selector);
        manager = m;
	}

	@Override
	protected final void onReadable() {
		while (true) {
			ByteBuffer receiveBuf = ByteBuffer.allocate(1536);
			InetSocketAddress sender = null;
			try {
				sender = (InetSocketAddress) channel.receive(receiveBuf);
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
			receiveBuf.flip();
			if (sender == null)
				break;
			if (receiveBuf.remaining() < 20)
				continue;

			byte[] sessId = new byte[20];
			receiveBuf.get(sessId);

			if (Arrays.equals(sessId, manager.beacon.sessionId)
					&& !manager.beacon.handlePacket(sender, receiveBuf)
					&& receiveBuf.remaining() != 0) {
				InetSocketAddress from = PeerAddress.readAddress(receiveBuf);
				if (from == null)
					continue;
				PeerAddress pa = new PeerAddress(sender, from);
				for (int i = 0; i < manager.sessions.size(); i++) {
					if (((CameraSession) manager.sessions.get(i)).handleMessage(pa, receiveBuf.duplicate())) {
						break;
					}
				}
			}
		}
	}
}
