/*
 * Owns one non-blocking UDP socket registered with a shared selector. Sessions queue datagrams
 * through enqueue or enqueueBurst, which turn on write interest, and onWritable drains the queue
 * in order whenever the selector reports the channel writable. The handler is attached to its
 * selection key so the selector loop can reach it. The socket binds to a system-chosen port, and
 * an IPv4 address of a non-loopback interface is kept with that port as localAddress.
 */
package com.torvotia.icam;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

public abstract class UdpTransport extends ChannelHandler {

	DatagramChannel channel;
	SelectionKey key;
	Selector selector;

	Vector outgoing;
	
	int localPort;
	
	InetSocketAddress localAddress;
	
	UdpTransport(Selector selector) {

		try {
			this.selector = selector;

			channel = DatagramChannel.open();
			channel.configureBlocking(false);
	
			key = channel.register(this.selector, SelectionKey.OP_READ);
			// Attaching this handler lets the code processing the selector map the key back to it.
			key.attach(this);
	
			// Port 0 lets the system pick a free port, which is read back into localPort below.
			channel.socket().bind(new InetSocketAddress(0));
			channel.socket().setSoTimeout(1);
	
			localPort = channel.socket().getLocalPort();
			
			outgoing = new Vector();
			
			// set socket options
			channel.socket().setReceiveBufferSize(65535);
			channel.socket().setSendBufferSize(32767);
			
			// save local address
			try {
				ArrayList interfaces =
					Collections.list(NetworkInterface.getNetworkInterfaces());
				// When several non-loopback IPv4 addresses exist, the last one found is kept; if
				// there is none, localAddress stays null.
				for(int i = 0; i < interfaces.size(); i++) {
						if(((NetworkInterface)interfaces.get(i)).isLoopback()) continue;			
						ArrayList adapters = 
							Collections.list(((NetworkInterface)interfaces.get(i)).getInetAddresses());
						for(int j = 0; j < adapters.size(); j++) {
							if(adapters.get(j) instanceof Inet4Address) localAddress = new InetSocketAddress(
								(InetAddress)adapters.get(j), localPort);
						}
				}
			} catch(SocketException e) {
				localAddress = new InetSocketAddress("127.0.0.1", localPort);
			}
			
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	protected final void enqueue(SessionBase source, ByteBuffer buffer, PeerAddress destination) {
		try {
			key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
			PendingPacket p = new PendingPacket(source);
			// The packet takes the backing array from index 0 for the remaining byte count, so the
			// buffer must start at array offset 0 with position 0, as a freshly flipped buffer
			// does.
			p.packet = new DatagramPacket(buffer.array(), buffer.remaining(), destination.getActive());
			outgoing.add(p);
		} catch(SocketException e) {
		}
	}
	
	protected final void enqueueBurst(SessionBase source, ByteBuffer buffer, PeerAddress destination) {
		try {
			key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);

			int port = destination.getActive().getPort();
			
			// queue six copies aimed at the peer's port and the ports just above it
			for(int i = 1; i <= 6; i++) {				
				PendingPacket p = new PendingPacket(source);
				p.packet = new DatagramPacket(buffer.array(), buffer.remaining(), destination.getActive());
				if(i == 6) {
					p.packet.setPort(port + 1);
				} else if(i > 1) {
					p.packet.setPort(port + i);
				}
				outgoing.add(p);
			}
		} catch(SocketException e) {
		}		
	}
	
	@Override
	protected final void onWritable() {
		try {
			ByteBuffer buffer = ByteBuffer.allocate(1536);
			
			while(outgoing.size() > 0) {
				PendingPacket p = (PendingPacket)outgoing.get(0);

				buffer.clear();
				// Each queued packet must be at most 1536 bytes to fit this reused buffer.
				buffer.put(p.packet.getData(), 0, p.packet.getLength());
				buffer.flip();
				
				// send packet; stop if the channel cannot take it yet
				if(channel.send(buffer, p.packet.getSocketAddress()) != 0) {
					// A completed send stamps the sender's lastReceived with the current time.
					if(p.sender != null) p.sender.lastReceived = new Date();
					outgoing.remove(0);
				} else {
					// A zero return means the socket can't take the datagram yet. The packet stays
					// at the head and write interest stays on, so it is retried on the next
					// writable event.
					return;
				}				
			}			
			if(outgoing.isEmpty()) {
				// Write interest is dropped once the queue is empty, so the selector stops
				// reporting the channel writable.
				key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
			}
		} catch(IOException e) {
			// the packet can't be sent: drop it so the rest of the queue goes out
			outgoing.remove(0);
		}

	}
	
}
