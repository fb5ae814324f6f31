/*
 * Only the run thread touches the ConnectionManager; other threads just set the reconnect and stop
 * flags, which run reads under the same lock. A consumed reconnect request discards the current
 * manager, and a new one is built with the same key in that pass. Stop is checked at the end of
 * each pass, after the optional sleep, and the last manager is closed on exit.
 */
package com.torvotia.icam;

/** Background thread: polls the ConnectionManager, sleeping briefly when
    nothing was ready, and handles reconnect and stop requests. While the
    service state is 2 the connection is dropped. */
public final class ServiceLoop implements Runnable {
	iCamService service = null;
    Thread thread = null;
	boolean reconnectRequested = false;

    private byte[] key;
	private boolean stopRequested = false;

	ServiceLoop(iCamService setService, byte[] setKey) {
		service = setService;
        key = setKey;
    }

	private boolean consumeReconnect() {
		synchronized (this) {
			boolean result = reconnectRequested;
			reconnectRequested = false;
			return result;
		}
	}

	private boolean isStopRequested() {
		synchronized (this) { return stopRequested; }
	}

	public final void requestReconnect() {
		synchronized (this) { reconnectRequested = true; }
	}

	public final void requestStop() {
		synchronized (this) { stopRequested = true; }
	}

	@Override
	public final void run() {
		ConnectionManager cm = null;
		while (true) {
			boolean backoff = false;
			if (iCamService.getState() == 2) {
				if (cm != null) {
					cm.close();
				}
				cm = null;
				backoff = true;
			} else {
				if (consumeReconnect()) {
					if (cm != null) {
						cm.close();
					}
					cm = null;
				}
				if (cm == null) {
				    cm = new ConnectionManager(service, key);
                }
				// poll returns false when no key was ready, so the thread sleeps only then.
				backoff = !cm.poll();
			}
			if (backoff) {
				try {
					Thread.sleep(10L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (isStopRequested()) {
				break;
			}
		}
		if (cm != null) {
			cm.close();
		}
	}
}
