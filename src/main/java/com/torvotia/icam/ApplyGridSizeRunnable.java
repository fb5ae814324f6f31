/*
 * Wraps a call to the service's thumbActivity.applyGridSize with an int fixed at construction, so
 * it can run later as a Runnable.
 */
package com.torvotia.icam;

final class ApplyGridSizeRunnable implements Runnable {

	final iCamService service;
	final int value;

	ApplyGridSizeRunnable(final iCamService service, final int value) {
		this.service = service;
		this.value = value;
	}

	@Override
	public final void run() {
		this.service.thumbActivity.applyGridSize(this.value);
	}

}
