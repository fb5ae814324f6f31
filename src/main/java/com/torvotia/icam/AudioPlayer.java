/*
 * Frames from other threads are buffered in a queue, and run() plays them by polling about every
 * 10 ms. enqueue, stop and the drain all lock on the player, so the playback loop works on a copy
 * while producers keep appending. Only frames whose kind is 0 reach the track; others are dropped.
 * After stop, the loop still writes what it already drained, then releases the track and returns.
 */
package com.torvotia.icam;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Vector;

/** Plays queued audio frames as 8 kHz 16-bit mono PCM on its own thread. */
public final class AudioPlayer implements Runnable {
    Thread thread = null;
	private AudioTrack track = null;
    private boolean stopped = false;
	Vector pending = new Vector();

	AudioPlayer() {
	}

	/**
	 * Copies and clears the queue under the same lock as enqueue, so no frame is lost or played
	 * twice between the two steps.
	 */
	private Vector drainPending() {
		synchronized (this) {
			Vector got = new Vector();
			got.addAll(pending);
			pending.clear();
			return got;
		}
	}

	private boolean isStopped() {
		synchronized (this) { return stopped; }
	}

	public final void stop() {
		synchronized (this) { stopped = true; }
	}

	public final void enqueue(Vector frames) {
		synchronized (this) { pending.addAll(frames); }
	}

	@Override
	public final void run() {
		int size = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack output = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				size, AudioTrack.MODE_STREAM);
		try {
			output.play();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		while (true) {
			Vector snapshot = drainPending();
			for (int i = 0; i < snapshot.size(); i++) {
				MediaFrame frame = (MediaFrame) snapshot.get(i);
				if (frame.kind == 0) {
					output.write(frame.data, 0, frame.data.length);
				}
			}
			if (isStopped()) {
				output.release();
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
