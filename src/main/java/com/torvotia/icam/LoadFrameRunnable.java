/*
 * Runnable that passes an id, fixed at construction, to the service's zoomActivity.loadFrame.
 */
package com.torvotia.icam;

final class LoadFrameRunnable implements Runnable {

	final iCamService service;
	final int value;

	LoadFrameRunnable(final iCamService service, final int value) {
		this.service = service;
		this.value = value;
	}

	@Override
	public final void run() {
		this.service.zoomActivity.loadFrame(this.value);
	}

}
