/*
 * After a handshake whose steps are each retried at most once a second from a 30-credit budget,
 * buffers are exchanged under their 20-byte hash. The sender announces length, hash and sequence
 * number (type 48); the receiver answers with the runs of chunks it holds (49); the sender replies
 * with up to windowSize chunks outside those runs (50). This repeats until one run covers the
 * buffer, when the sender sends a stop (51) and moves to its next queued buffer. tick drives
 * retries and timeouts; handleMessage advances state on incoming packets.
 */
package com.torvotia.icam;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/** One peer's session: a handshake, then transfer of byte buffers in both
    directions in 1024-byte chunks, acknowledged as runs of received chunks.
    Subclasses supply the hooks for handshake results, finished transfers
    and other messages. */
public abstract class TransferSession extends SessionBase {
	/**
	 * Extra bytes sent with each type-17 handshake message; may be null.
	 */
	byte[] payload = null;
	/**
	 * Buffer being sent; null whenever no outgoing transfer is running, which is how start decides
	 * to queue.
	 */
	byte[] fileData = null;
	byte[] receivedData = null;
	byte[] fileHash = null;
	byte[] receivedHash = null;
	/**
	 * Buffers handed to start while another was in flight, sent one after another in arrival
	 * order.
	 */
	Vector queuedBuffers = new Vector();
	private int receivedBytes = 0;
    private int sentBytes = 0;
	int highestChunk = 0;
	byte[] requestedChunks;
	protected int index;
	/** Chunks sent per range request: grows by one after a round without
        resent chunks, shrinks by two otherwise (kept between 8 and 60). */
	int windowSize = 60;
	/** Chunks sent more than once since the last range request. */
	int duplicateChunks = 0;
	/** How long to wait after a range request before asking again when no
        data has arrived since. */
	int stallTimeout = 250;
	/** How long to wait after the last chunk before asking for the missing
        ones again: raised by repeated or unexpected chunks, lowered by one
        after a clean round (kept between 20 and 250). */
	int rttEstimate = 20;
	/** Chunks received twice, or while no transfer was in progress, since
        the last range request. */
	int unexpectedChunks = 0;
	Date lastRequestTime = null;
	Date lastDataTime = null;
	/**
	 * Outgoing start-request number; lastSeq holds the highest one accepted from the peer.
	 */
	private int requestSeq = 0;
	private int lastSeq = 0;
	/** 1, 2 and 3 are handshake steps, 5 is established, 0 is closed. */
	int state = 0;
	/**
	 * 1 while the start request awaits its first range reply, 2 while chunks are flowing, 0 with
	 * nothing to send.
	 */
	int phase = 0;
	int receiving = 0;

    TransferSession(UdpTransport transport, byte[] sessionId, byte[] payload) {
        super(transport);
		this.sessionId = sessionId;
		this.payload = payload;
    }

	/**
	 * 2500 bytes give 3 chunks of 1024, 1024 and 452; an empty buffer gives 0.
	 */
	private static int chunkCount(byte[] data) {
		return (int) Math.ceil(data.length / 1024.0);
	}

	/**
	 * Sends the chunk as type 50 with hash and index; chunk 2 of a 2500-byte buffer starts at 2048
	 * and carries 452 bytes. A chunk sent before counts as a duplicate.
	 */
	private void requestChunk(int chunkId) {
		if (chunkId > highestChunk) {
			highestChunk = chunkId;
		}
		if (requestedChunks[chunkId] != 0) {
			duplicateChunks += 1;
		} else {
			requestedChunks[chunkId] = 1;
		}
		ByteBuffer buf = newMessage((byte) 50);
		buf.put(fileHash);
		buf.putInt(chunkId);
		byte[] src = fileData;
		int offset = chunkId * 1024;
		int size = src.length - offset;
		if (size > 1024) {
			size = 1024;
		}
		byte[] piece = new byte[size];
		System.arraycopy(src, offset, piece, 0, size);
		buf.put(piece);
		buf.flip();
		transport.enqueue(this, buf, peer);
	}

	/**
	 * Ignored unless receiving is 1; an index outside the buffer or a payload running past its end
	 * is rejected, so chunk 2 of 2500 bytes may hold at most 452. Repeats only count as
	 * unexpected.
	 */
	private void storeChunk(byte[] bytes, int chunkId) {
		if (receiving == 1) {
			if (chunkId < 0 || chunkId >= haveChunks.length
					|| bytes.length > receivedData.length - chunkId * 1024) {
				return;
			}
			if (haveChunks[chunkId] == 0) {
				receivedBytes += bytes.length;
				haveChunks[chunkId] = 1;
				System.arraycopy(bytes, 0, receivedData,
						chunkId * 1024, bytes.length);
			} else {
				unexpectedChunks += 1;
			}
		}
	}

	byte[] haveChunks;

	/** Runs of chunks already received; at most cutoff of them when
        cutoff is positive. */
	private Vector findReceivedRanges(int cutoff) {
		// Example: flags 1,1,0,1 give [0,1] and [3,3]; with cutoff 1, only [0,1].
		Vector ranges = new Vector();
		ChunkRange current = null;
		int chunkId = 0;
		while (chunkId < haveChunks.length) {
			if (current == null && haveChunks[chunkId] == 1) {
				current = new ChunkRange(this);
				current.start = chunkId;
			} else if (current != null && haveChunks[chunkId] == 0) {
				current.end = chunkId - 1;
				ranges.add(current);
                if (cutoff > 0 && ranges.size() == cutoff) {
			return ranges;
		}
				current = null;
			}
			chunkId++;
		}
		if (current != null) {
			current.end = chunkId - 1;
			ranges.add(current);
		}
		return ranges;
	}

	/**
	 * The receiver skips a start request whose number is not above the last one it took, so each
	 * resend gets a new number; past Integer.MAX_VALUE it wraps negative and restarts at 0, which
	 * the receiver always accepts.
	 */
	private void sendStartRequest() {
		requestSeq += 1;
		if (requestSeq < 0) {
			requestSeq = 0;
		}
		ByteBuffer buf = newMessage((byte) 48);
		buf.putInt(fileData.length);
		buf.put(fileHash);
		buf.putInt(requestSeq);
		buf.flip();
		transport.enqueue(this, buf, peer);
	}

	/**
	 * Example: at 20 with 3 unexpected chunks, rttEstimate becomes 23, and a clean round then
	 * takes it to 22. Only the first 128 runs are reported.
	 */
	private int sendRangeRequest() {
		lastRequestTime = new Date();
		// repeated or unexpected chunks lengthen the wait, a clean round shortens it
		if (unexpectedChunks > 0) {
			rttEstimate += unexpectedChunks;
			if (rttEstimate > 250) {
				rttEstimate = 250;
			}
		} else {
			rttEstimate -= 1;
			if (rttEstimate < 20) {
				rttEstimate = 20;
			}
		}
		unexpectedChunks = 0;
		Vector ranges = findReceivedRanges(128);
		ByteBuffer buf = newMessage((byte) 49);
		buf.put(receivedHash);
		buf.putInt(ranges.size());
		for (int i = 0; i < ranges.size(); i++) {
			ChunkRange r = (ChunkRange) ranges.get(i);
			buf.putInt(r.start);
			buf.putInt(r.end);
		}
		buf.flip();
		transport.enqueue(this, buf, peer);
		return ranges.size();
	}

	private void sendStopReceiving() {
		ByteBuffer buf = newMessage((byte) 51);
		buf.put(fileHash);
		buf.flip();
		transport.enqueue(this, buf, peer);
	}

    /**
     * Handshake states 1, 2 and 3 each resend their message at most once a second; when the 30
     * credits run out, state 1 disconnects and states 2 and 3 report failure through their hooks.
     */
    public void tick() {
		ByteBuffer buf;
		switch (state) {
		case 1:
			if (credits > 0) {
				if (lastSent != null
						&& new Date().getTime() - lastSent.getTime()
								<= 1000L) {
					return;
				}
				credits -= 1;
				lastSent = new Date();
				buf = newMessage((byte) 16);
				buf.flip();
                if (peer.hasPortChanged()) {
                    transport.enqueueBurst(this, buf, peer);
                } else {
				    transport.enqueue(this, buf, peer);
                }
			} else {
				disconnect();
			}
			return;
		case 2:
			if (credits > 0) {
				if (lastSent != null
						&& new Date().getTime() - lastSent.getTime()
								<= 1000L) {
					return;
				}
				credits -= 1;
				lastSent = new Date();
				buf = newMessage((byte) 17);
				if (payload != null) {
					buf.put(payload);
				}
				buf.flip();
                if (peer.hasPortChanged()) {
                    transport.enqueueBurst(this, buf, peer);
                } else {
				    transport.enqueue(this, buf, peer);
                }
			} else {
				onConnected(false);
			}
			return;
		case 3:
			if (credits > 0) {
				if (lastSent != null
						&& new Date().getTime() - lastSent.getTime()
								<= 1000L) {
					return;
				}
				credits -= 1;
				lastSent = new Date();
				buf = newMessage((byte) 18);
				buf.flip();
				transport.enqueue(this, buf, peer);
			} else {
				onRequestStart(false);
			}
			return;
		case 5:
			// lastSeen is refreshed by any packet accepted as from this peer, so after 60 seconds
			// of silence onComplete is called.
			if (new Date().getTime() - lastSeen.getTime() > 60000L) {
				onComplete();
				return;
			}
			if (new Date().getTime() - lastReceived.getTime() > 5000L) {
				ByteBuffer ka = newMessage((byte) 32);
				ka.flip();
				transport.enqueue(this, ka, peer);
			}
		// The start request is resent about once a second until the first range reply moves phase
		// to 2; after 30 resends onComplete is called.
		switch (phase) {
		case 1:
			if (credits > 0) {
				if (lastSent == null
						|| new Date().getTime() - lastSent.getTime()
								>= 1000L) {
					credits -= 1;
					lastSent = new Date();
					sendStartRequest();
				}
			} else {
				onComplete();
			}
			break;
		default:
		}
		switch (receiving) {
		case 1:
			// After data, the next request waits rttEstimate ms from the last chunk; without data
			// it waits stallTimeout ms from the request. With rttEstimate 20, a request at 0 ms
			// and a chunk at 5 ms, it goes out once a tick sees more than 25 ms.
			boolean dataSinceRequest = lastDataTime != null
					&& lastRequestTime.getTime() <= lastDataTime.getTime();
			if (dataSinceRequest) {
				if (new Date().getTime() - lastDataTime.getTime() > rttEstimate) {
					sendRangeRequest();
				}
			} else if (new Date().getTime() - lastRequestTime.getTime()
					> stallTimeout) {
				sendRangeRequest();
			}
		default:
		}
			return;
		default:
		}
	}

	/**
	 * One outgoing buffer at a time, and later calls queue. The buffer's remaining bytes are
	 * consumed, and lastSent is set after the first start request so tick's first resend waits a
	 * full second.
	 */
	protected final void start(ByteBuffer data) {
		if (fileData != null) {
			queuedBuffers.add(data);
		} else {
			fileData = new byte[data.remaining()];
			data.get(fileData);
			requestedChunks = new byte[chunkCount(fileData)];
			duplicateChunks = 0;
			fileHash = Sha1Hasher.hash(fileData);
			phase = 1;
			credits = 30;
			lastSent = null;
			sendStartRequest();
			lastSent = new Date();
		}
	}

    protected abstract void onConnected(boolean connected);

    /**
     * Returns false when the packet is not this session's (other peer, empty, wrong state or wrong
     * hash), so the caller can offer it to the next session; true otherwise, including unknown
     * types and skipped requests.
     */
    public final boolean handleMessage(PeerAddress peerAddr, ByteBuffer data) {
		if (!peer.updateFrom(peerAddr)) {
			return false;
		}
        lastSeen = new Date();
		if (data.remaining() != 0) {
			switch (data.get()) {
			case 17:
				if (state != 1) {
					return false;
				}
				state = 3;
				credits = 30;
				lastSent = null;
				break;
			case 18:
				if (state != 2) {
					return false;
				}
				ByteBuffer ok = newMessage((byte) 19);
				ok.flip();
				transport.enqueue(this, ok, peer);
				state = 5;
				onConnected(true);
				break;
			case 19:
				if (state != 3) {
					return false;
				}
				state = 5;
				credits = 30;
				lastSent = null;
				onRequestStart(true);
				break;
			case 20:
				if (state != 5) {
					return false;
				}
				onComplete();
				break;
			case 48:
				int length;
				if (state != 5) {
					return false;
				}
				length = data.getInt();
				byte[] rHash = new byte[20];
				data.get(rHash);
				int seq = data.getInt();
				// After 7 has been taken, 5 is skipped but 0 is taken.
				if (seq != 0 && seq <= lastSeq) {
					break;
				}
				lastSeq = seq;
				if (length < 0) {
					break;
				}
				// The first start request opens the transfer; a repeat with the same hash only
				// triggers a new range request, and a different hash is ignored until the current
				// buffer completes.
				if (receivedData == null) {
					receiving = 1;
					receivedData = new byte[length];
					receivedHash = rHash;
					haveChunks = new byte[chunkCount(receivedData)];
					unexpectedChunks = 0;
				} else if (!Arrays.equals(rHash, receivedHash)) {
					break;
				}
				sendRangeRequest();
				break;
			case 50:
				if (state != 5) {
					return false;
				}
				byte[] from = new byte[20];
				data.get(from);
				if (!Arrays.equals(from, receivedHash)) {
					return false;
				}
				int offset = data.getInt();
				int payloadSize = data.remaining();
				byte[] packet = new byte[payloadSize];
				data.get(packet);
				// A chunk with no transfer open, such as a late one after completion, counts
				// toward rttEstimate at the next range request.
				if (receivedData == null) {
					unexpectedChunks++;
				} else {
					lastDataTime = new Date();
					storeChunk(packet, offset);
                    Vector received = findReceivedRanges(0);
                    // Complete when a single run spans chunk 0 to the last: for 3 chunks, flags
                    // 1,1,1 give [0,2]. The final range request tells the sender everything
                    // arrived.
                    if (received.size() == 1) {
                        ChunkRange mr = (ChunkRange) received.get(0);
                        if (mr.start == 0 && mr.end == haveChunks.length - 1) {
						sendRangeRequest();
						ByteBuffer result = ByteBuffer.wrap(receivedData);
						receivedData = null;
						onFileReceived(result);
                        }
                    }
                }
                break;
			case 49:
				int i;
				if (state != 5) {
					return false;
				}
				byte[] fromHash = new byte[20];
				data.get(fromHash);
				if (!Arrays.equals(fromHash, fileHash)) {
					return false;
				}
				int rangeCount = data.getInt();
				// Each range takes 8 bytes, so 20 bytes left allow at most 2.
				if (rangeCount < 0 || rangeCount > data.remaining() / 8) {
					break;
				}
				// The first reply ends the start-request retries; with phase 0 nothing is being
				// sent, so the peer is told to stop.
				if (phase == 1) {
					phase = 2;
				} else if (phase == 2) {
				} else {
					sendStopReceiving();
					break;
				}

				ChunkRange[] ranges = new ChunkRange[rangeCount];

				for (i = 0; i < rangeCount; i++) {
					ChunkRange r = new ChunkRange(this);
					r.start = data.getInt();
					r.end = data.getInt();
					ranges[i] = r;
				}
				if (ranges.length == 1 && ranges[0].start == 0
						&& ranges[0].end == chunkCount(fileData) - 1) {
					sendStopReceiving();
					phase = 0;
					ByteBuffer fd = ByteBuffer.wrap(fileData);
					fileData = null;
					this.requestedChunks = null;
					highestChunk = 0;
					onDataSent(fd);
					if (queuedBuffers.size() > 0) {
						fd = (ByteBuffer) queuedBuffers.get(0);
						queuedBuffers.remove(0);
						this.start(fd);
					}
				} else {
				// Example: 60 becomes 58 after a round with resends, then 59 after a clean one.
				if (duplicateChunks > 0) {
					windowSize -= 2;
					if (windowSize < 8) {
						windowSize = 8;
					}
				} else {
					windowSize += 1;
					if (windowSize > 60) {
						windowSize = 60;
					}
				}
				duplicateChunks = 0;
				int chunksTotal = chunkCount(fileData);
				if (ranges.length == 0) {
					for (i = 0; i < chunksTotal && i < windowSize; i++) {
						requestChunk(i);
					}
                    break;
				}
				// Walks chunks in order, skipping each reported run, so runs must be ascending, as
				// findReceivedRanges builds them. With 6 chunks and runs [0,1] and [3,3], chunks
				// 2, 4 and 5 are sent.
				int rangeIdx = 0;
				i = 0;
				int requested = 0;
				while (i < chunksTotal && requested < windowSize) {
					if (rangeIdx < ranges.length
							&& i >= ranges[rangeIdx].start
							&& i <= ranges[rangeIdx].end) {
						i = ranges[rangeIdx].end + 1;
						rangeIdx += 1;
					} else {
						requestChunk(i);
						requested += 1;
						i += 1;
				}
				}
				}
				break;
			case 51:
				if (state != 5) {
					return false;
				}
				byte[] stopHash = new byte[20];
				data.get(stopHash);
				if (!Arrays.equals(stopHash, receivedHash)) {
					return false;
				}
				receiving = 0;
				break;
			case 127:
				if (state != 5) {
					return false;
				}
                onUserData(data);
                break;
            default:
            }
		} else {
			return false;
		}
        return true;
    }

	/** Says goodbye to an established peer and marks the session closed. */
    public final void disconnect() {
		if (state == 5) {
			ByteBuffer buf = newMessage((byte) 20);
			buf.flip();
			transport.enqueue(this, buf, peer);
		}
		state = 0;
	}

	/** Called once a sent buffer has been fully acknowledged. */
    protected void onDataSent(ByteBuffer data){
        sentBytes += data.remaining();
    }
    protected abstract void onRequestStart(boolean transferAccepted);
	protected abstract void onComplete();
	protected abstract void onFileReceived(ByteBuffer result);
	protected abstract void onUserData(ByteBuffer data);
}
