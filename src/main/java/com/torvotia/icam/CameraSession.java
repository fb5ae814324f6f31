/*
 * Runs one camera's session on top of the inherited transfer machinery. Each outgoing request is a
 * one-byte opcode followed by packed fields in a ByteBuffer that is flipped and handed to start.
 * Incoming files and user data are dispatched on their first byte, parsed in order from the
 * buffer's position, and delivered to owner.service tagged with cameraId. After thumbnails arrive,
 * tick sends a status message once the app state and current view call for one. sendImageRequest
 * records its request so that only the matching 0x55 reply is delivered.
 */
package com.torvotia.icam;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Vector;

import javax.crypto.SecretKey;

public final class CameraSession extends TransferSession {

	boolean closed = false;
	boolean started = false;
	long sequence = 0;
	SecretKey sessionKey = null;

	boolean ready = false;
	boolean closing = false;

	Vector queue = new Vector();

    ConnectionManager owner;

    Date createdAt = new Date();
    Date deadline = null;

    boolean armed = false;

    int cameraId = 0;  // numeric camera identifier

    /**
     * Stamped at construction and on every sendStatus call.
     */
    Date lastStatusSent;

    /**
     * Set when a thumbnail message arrives and cleared by sendStatus, so tick sends at most one
     * status per batch of thumbnails, and only once the view and state match.
     */
    boolean streaming = false;

	/**
	 * Last request passed to sendImageRequest; incoming 0x55 replies whose text or code differ
	 * from it are ignored.
	 */
	Message expectedImage = new Message();
	
	CameraSession(ConnectionManager manager, UdpTransport transport, byte[] sessionId, byte[] payload, int cameraId) {
		super(transport, sessionId, payload);
	    lastStatusSent = new Date();

	    owner = manager;
	    this.cameraId = cameraId;

		this.credits = 15;
	}
	
    /**
     * Sends two bytes: 0,0 when thumbnailsOnly is true, otherwise 1 followed by the sound setting
     * (1 on, 0 off). It also clears streaming, so tick won't send again until another thumbnail
     * arrives.
     */
    private void sendStatus(boolean thumbnailsOnly) {
    	streaming = false;
		lastStatusSent = new Date();
		ByteBuffer buffer = ByteBuffer.allocate(2);
		if(thumbnailsOnly) {
			buffer.put((byte)0);
			buffer.put((byte)0);
		} else {
			buffer.put((byte)1);
			buffer.put(AppSettings.isSoundOn(owner.service) ? (byte)1 : 0);
		}
		// flip sets the limit to the bytes written and rewinds, so start sees exactly the payload;
		// every sender below does the same.
		buffer.flip();
		start(buffer);
    }
	
	@Override
	public final void tick() {
		super.tick();
		
		// Example: with no camera view open (-1) and state 0 the thumbnails-only status goes out;
		// with this camera's view open and state 1, set by ZoomActivity.onResume, the other status
		// goes out. Any other combination leaves streaming set, so it is checked again on the next
		// tick.
		if(streaming) {
			int level = iCamService.getState();
			int activeView = owner.service.getCurrentView();
			if( (activeView == -1 && level == 0) ) {
				sendStatus(true);
			} else if( (activeView == cameraId && level == 1) ) {
				sendStatus(false);
			}
		}
	}
	
	/**
	 * Seven bytes: opcode 64, the notifications flag, a four-byte big-endian sensitivity, then the
	 * record flag. 64 is the same value as the 0x40 settings message parsed in onFileReceived,
	 * whose incoming form also carries min and max.
	 */
	public final void sendSettings(CameraEntry entry) {
			ByteBuffer buffer = ByteBuffer.allocate(7);

			buffer.put((byte)64);
			if(entry.sendNotifications) buffer.put((byte)1);
			else buffer.put((byte)0);
			buffer.putInt(entry.sensitivity);
			if(entry.recordMotionEvents) buffer.put((byte)1);
			else buffer.put((byte)0);
			
			buffer.flip();
			
			start(buffer);
	}
	
	/**
	 * Records the request before sending, so the matching 0x55 reply can be recognised. It then
	 * sends opcode 84, the text bytes and three ints: the code, 427 and 320.
	 */
	public final void sendImageRequest(Message request) {
		
		expectedImage = request;
		
		// request the image
		ByteBuffer buffer = ByteBuffer.allocate(1 + 1 + request.text.getBytes().length + 4 + 4 + 4);
		buffer.put((byte)84);
		buffer.put(request.text.getBytes());
		buffer.putInt(request.code);
		buffer.putInt(427);
		buffer.putInt(320);
		
		buffer.flip();
		
		start(buffer);
	}

	/**
	 * Opcode 82 followed by the name bytes in the platform default charset. Names parsed in
	 * onFileReceived keep their terminating zero, so if one is passed back here, the zero is sent
	 * with it.
	 */
	public final void sendThumbnailRequest(String name) {
		ByteBuffer buffer = ByteBuffer.allocate(1 + 1 + name.getBytes().length);
		buffer.put((byte)82);
		buffer.put(name.getBytes());
		buffer.flip();
		start(buffer);
	}
	
	/**
	 * Sends a separate opcode-86 message for each MotionEventItem name, in list order; an empty
	 * vector sends nothing.
	 */
	public final void sendEventDeletions(Vector names) {
		for(int i = 0; i < names.size(); i++) {
			ByteBuffer buffer = ByteBuffer.allocate(1 + 1 + ((MotionEventItem)names.get(i)).name.getBytes().length);
			buffer.put((byte)86);
			buffer.put(((MotionEventItem)names.get(i)).name.getBytes());
			buffer.flip();
			start(buffer);
		}		
	}

	@Override
	protected final void onConnected(final boolean succeeded) {
		// Error code 3 reports the failed connection to the service before the session is torn
		// down.
		if(!succeeded) {
			owner.service.onCameraError(3);
			disconnect();
		} else {
			// Opcode 65 with value 1 is queued first, then the thumbnails-only status, so they go
			// out in that order.
			ByteBuffer buffer = ByteBuffer.allocate(2);
			buffer.put((byte)65);
			buffer.put((byte)1);
			buffer.flip();
			start(buffer);
			sendStatus(true);
		}
	}
	
	@Override
	protected final void onDataSent(ByteBuffer data) {
		super.onDataSent(data);
		
		// While closing, disconnect waits until every queued buffer has been sent, so pending
		// messages aren't cut off.
		if(closing && queuedBuffers.size() == 0) {
			disconnect();
		}
	}
	
	/**
	 * Sends one opcode-87 message per Message: its text bytes, then its code as a big-endian int.
	 */
	public final void sendImageDeletions(Vector entries) {
		for(int i = 0; i < entries.size(); i++) {
			ByteBuffer buffer = ByteBuffer.allocate(1 + 1 + ((Message)(entries.get(i))).text.getBytes().length + 4);
			buffer.put((byte)87);
			buffer.put(((Message)(entries.get(i))).text.getBytes());
			buffer.putInt(((Message)(entries.get(i))).code);
			buffer.flip();
			start(buffer);
		}		
	}
	
	@Override
	protected final void onRequestStart(final boolean succeeded) {
		// The beacon is told whether the request started before a failure tears the session down.
		owner.beacon.sendStatus(succeeded);
		if(!succeeded) {
			disconnect();
		}
	}
	
	@Override
	protected final void onComplete() {
		disconnect();
	}
	
	
		@Override
		protected final void onFileReceived(ByteBuffer data) {
			byte msgId = data.get();
			switch(msgId) {
			case 16:
			case 17:
				// Set on every thumbnail message, even one with an empty image, so the next tick
				// can send a status.
				streaming = true;
				int thumbLength = data.getInt();
				// length arrives in the opposite byte order
			    thumbLength = ((thumbLength & 0xff) << 24) | (((thumbLength >> 8) & 0xff) << 16) |
			    	(((thumbLength >> 16) & 0xff) << 8) | (((thumbLength >> 24) & 0xff) << 0);
			    // Example: wire bytes 01 00 00 00 are read by getInt as 0x01000000 and swap to 1.
			    // Only whether the length is positive is checked; the thumbnail is everything left
			    // in the buffer.
			    if(thumbLength > 0) {
				byte[] thumb = new byte[data.remaining()];
				data.get(thumb);
				owner.service.onThumbnailReady(cameraId, thumb);
			    }
				break;
			case 0x42:
			{
				boolean moving = data.get() == 1;
				owner.service.onMotionChanged(moving);
			}
				break;
			case 0x51:// receive event list
			{
				// A count larger than the bytes left drops the whole message before any entry is
				// parsed.
				int length = data.getInt();
				if(length > data.remaining()) {
					return;
				}
				Vector list = new Vector();
				for(int i = 0; i < length; i++) {
					MotionEventItem event = new MotionEventItem();
					int nameLength = 0;
					// Scans the backing array from the current position to the zero terminator.
					// The length then counts that zero, so the name string ends with a NUL
					// character.
					while (data.array()[data.position() + nameLength] != 0) {
						nameLength++;
					}
					nameLength++;
					event.name = new String(data.array(), data.position(), nameLength);
					// Skips past the name and its terminator before reading the four-byte image
					// count.
					data.position(data.position() + nameLength);
					event.imageCount = data.getInt();
					list.add(event);
				}
				// The list is delivered only after every entry has parsed.
				owner.service.setEventList(cameraId, list);
			}
				break;
			case 0x53:
			{
				// receive image
				MotionEventItem event = new MotionEventItem();
				int nameLength = 0;
				while (data.array()[data.position() + nameLength] != 0) {
					nameLength++;
				}
				nameLength++;
				event.name = new String(data.array(), data.position(), nameLength);
				data.position(data.position() + nameLength);
				int imageLength = data.getInt();
				// The image length must be non-negative and fit in the bytes left, otherwise the
				// message is dropped.
				if(imageLength < 0 || imageLength > data.remaining()) {
					return;
				}
				event.thumbnail = ByteBuffer.allocate(imageLength);
				// Copies the rest of the message into the new buffer, which is left positioned at
				// its end rather than flipped.
				event.thumbnail.put(data);
				owner.service.onEventThumbnail(cameraId, event);
			}
				break;
			case 0x40:
			// receive settings
			{
				CameraEntry entry = new CameraEntry();
				entry.id = cameraId;
				// Unless the byte is 1, the flag is left as CameraEntry initialises it.
				if(data.get() == 1) entry.sendNotifications = true;				
				entry.sensitivityMin = data.getInt();
				entry.sensitivityMax = data.getInt();				
				entry.sensitivity = data.getInt();
				// The record flag is optional: if the message ends after sensitivity, it is left
				// as CameraEntry initialises it instead of the read failing.
				if(data.hasRemaining() && data.get() == 1) entry.recordMotionEvents = true;
				
				owner.service.updateCamera(entry);
			}
				break;
			case 0x55:
			{
				Message message = new Message();
				int textLength = 0;
				while (data.array()[data.position() + textLength] != 0) {
					textLength++;
				}
				textLength++;
				message.text = new String(data.array(), data.position(), textLength);
				data.position(data.position() + textLength);
				
				message.code = data.getInt();
				if(!message.text.equals(expectedImage.text) ||
						message.code != expectedImage.code) {
					// Non-matching replies stop here, so their extra string and payload are never
					// read.
					break;
				}

				// A second zero-terminated string follows the matching text and code.
				int extraLength = 0;
				while (data.array()[data.position() + extraLength] != 0) {
					extraLength++;
				}
				extraLength++;
				message.extra = new String(data.array(), data.position(), extraLength);
				data.position(data.position() + extraLength);
				int payloadLength = data.getInt();
				if(payloadLength < 0 || payloadLength > data.remaining()) {
					return;
				}
				message.payload = ByteBuffer.allocate(payloadLength);
				message.payload.put(data);
				// As with event thumbnails, the payload buffer is left positioned at its end after
				// the copy.
				owner.service.onEventImage(cameraId, message);
			}
				break;
			}
		}

		@Override
		protected final void onUserData(ByteBuffer data) {
			// Only type 0x20 is handled; any other type byte is consumed and ignored.
			switch(data.get()) {
			case 0x20:// read media frames
			{
				// A count larger than the bytes left drops the message. Each frame then has a
				// 23-byte header (int id, byte kind, int position, two flag bytes, int width, int
				// height, int length) before its data.
				int listCount = data.getInt();
				if(listCount > data.remaining()) {
					return;
				}
				Vector list = new Vector();
				for (int i = 0; i < listCount; i++) {
					MediaFrame frame = new MediaFrame();
					frame.id = data.getInt();
					frame.kind = data.get();
					frame.position = data.getInt();
					frame.flagA = data.get();
					frame.flagB = data.get();
					frame.width = data.getInt();
					frame.height = data.getInt();
					int length = data.getInt();
					// A bad frame length drops the whole message, including any frames already
					// parsed.
					if(length < 0 || length > data.remaining()) {
						return;
					}
					frame.data = new byte[length];
					data.get(frame.data);
					list.add(frame);
				}
				owner.service.onMediaFrames(cameraId, list);				
			}
				break;
			}
		}
		
		public final void sendRefresh() {
			ByteBuffer buffer = ByteBuffer.allocate(1);
			buffer.put((byte)80);
			buffer.flip();
			start(buffer);
		}
		
		public final void sendDeleteAll() {
			ByteBuffer buffer = ByteBuffer.allocate(1);
			buffer.put((byte)88);
			buffer.flip();
			start(buffer);			
		}

		
}
