/*
 * Wires one PacketReceiver, on a selector opened here, to a beacon connection and to a growing
 * list of CameraSessions that PacketReceiver also reads when dispatching packets. attachPeer adds
 * a session in handshake state 2 unless a live one already claims the peer, and closed sessions
 * stay in the list. poll runs repeatedly on one thread: it forwards commands queued on iCamService
 * to sessions matched by camera id, ticks everything, then hands ready keys to their
 * ChannelHandler attachments.
 */
package com.torvotia.icam;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Vector;

/** Owns the selector and the shared UDP socket, and drives the beacon
    and the per-peer sessions. */
public final class ConnectionManager {
    IcamConnection beacon;

	PacketReceiver receiver;
	Vector sessions = new Vector();
	iCamService service;
	Selector selector;

	ConnectionManager(iCamService parent, byte[] beaconKey) {
		service = parent;
		try {
			// Set before the selector and the receiver's socket are created, so Java address
			// lookups prefer IPv4.
			System.setProperty("java.net.preferIPv6Addresses", "false");
			selector = Selector.open();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The receiver must exist first, because the beacon is built on it as its transport.
		receiver = new PacketReceiver(this, selector);
		beacon = new IcamConnection(receiver, this, service.getKeyA(),
				beaconKey);
	}

	/** Closes the shared socket and the selector. */
	public final void close() {
		try {
			receiver.channel.close();
			selector.close();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}

	/** Starts a session with the peer unless a live session already
        matches it. */
	public final void attachPeer(PeerAddress peer) {
		for (int i = 0; i < sessions.size(); i++) {
        // Closed sessions (state 0) are passed over, so a returning peer gets a fresh session
        // instead of a closed one.
        boolean dead = ((CameraSession) sessions.get(i)).state == 0;
			if (!dead && ((CameraSession) sessions.get(i)).peer.updateFrom(peer)) {
			    return;
		    }
		}
        
		// The last argument is the new session's position in the list, taken before it is added.
		TransferSession cs = new CameraSession(
			this,
			receiver,
			service.getKeyA(),
			service.getKeyB(),
			sessions.size());
		sessions.add(cs);
		cs.peer = peer;
        // State 2 with 30 credits and no lastSent makes the next tick send the handshake at once
        // and retry about once a second, up to 30 times.
        cs.state = 2;
		cs.credits = 30;
        cs.lastSent = null;
	}

    /** One pass of the service loop: tick the beacon, hand queued commands
        to the session of the current camera, tick every session, then
        handle the ready keys. Returns false when no key was ready. */
	public final boolean poll() {
		if (beacon != null) {
			beacon.tick();
		}

		Vector changedSettings = service.collectMarkedCameras();
		if (changedSettings.size() > 0) {
			for (int i = 0; i < changedSettings.size(); i++) {
				for (int j = 0; j < sessions.size(); j++) {
					// A changed camera's settings go to every session with that id, not just the
					// first.
					if (((CameraEntry) changedSettings.get(i)).id
							== ((CameraSession) sessions.get(j)).cameraId) {
						((CameraSession) sessions.get(j)).sendSettings((CameraEntry) changedSettings.get(i));
					}
				}
			}
		}

		// This and the following command blocks reach only the first session bound to the
		// currently viewed camera; if none is bound, nothing is sent.
		if (iCamService.consumeRefresh()) {
            int camId = service.getCurrentView();
			for (int i = 0; i < sessions.size(); i++) {
				if (((CameraSession) sessions.get(i)).cameraId == camId) {
					((CameraSession) sessions.get(i)).sendRefresh();
					break;
				}
			}
		}

		String eventName = iCamService.consumePendingName();
		if (eventName.length() > 0) {
			int camId = service.getCurrentView();
			for (int i = 0; i < sessions.size(); i++) {
				if (((CameraSession) sessions.get(i)).cameraId == camId) {
					((CameraSession) sessions.get(i)).sendThumbnailRequest(eventName);
					break;
				}
			}
		}

		Message request = iCamService.consumePendingMessage();
		if (request != null) {
			int camId = service.getCurrentView();
			for (int i = 0; i < sessions.size(); i++) {
                if (((CameraSession) sessions.get(i)).cameraId == camId) {
					((CameraSession) sessions.get(i)).sendImageRequest(request);
					break;
				}
			}
		}

		if (iCamService.consumeDeleteAll()) {
			int camId = service.getCurrentView();
			for (int i = 0; i < sessions.size(); i++) {
				if (((CameraSession) sessions.get(i)).cameraId == camId) {
					((CameraSession) sessions.get(i)).sendDeleteAll();
					break;
				}
			}
		}

		Vector deletedEvents = iCamService.drainDeletedEvents();
		if (deletedEvents.size() > 0) {
			int camId = service.getCurrentView();
			for (int i = 0; i < sessions.size(); i++) {
				if (((CameraSession) sessions.get(i)).cameraId == camId) {
					((CameraSession) sessions.get(i)).sendEventDeletions(deletedEvents);
					break;
				}
			}
		}
		Vector deletedImages = iCamService.drainDeletedImages();
		if (deletedImages.size() > 0) {
			int camId = service.getCurrentView();
			for (int i = 0; i < sessions.size(); i++) {
				if (((CameraSession) sessions.get(i)).cameraId == camId) {
					((CameraSession) sessions.get(i)).sendImageDeletions(deletedImages);
					break;
				}
			}
		}

		for (int i = 0; i < sessions.size(); i++) {
			((CameraSession) sessions.get(i)).tick();
		}

		try {
			// Non-blocking, so a false return lets the caller sleep instead of spinning.
			int keys = selector.selectNow();
			if (keys == 0) {
				return false;
			}
			Iterator iter = selector.selectedKeys().iterator();
			while (iter.hasNext()) {
				SelectionKey key = (SelectionKey) iter.next();
				// The selector never clears its selected-key set itself, so each key is removed to
				// avoid handling it again on the next pass.
				iter.remove();
				ChannelHandler ch = (ChannelHandler) key.attachment();
				if (key.isAcceptable() || key.isConnectable()) {
				} else if (key.isReadable()) {
					ch.onReadable();
				} else if (key.isWritable()) {
					ch.onWritable();
				} else if (!key.isValid()) {
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
}
