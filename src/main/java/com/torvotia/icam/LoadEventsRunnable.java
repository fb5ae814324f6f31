/*
 * Runnable that calls loadEvents on the service's motionEventsActivity and holds only the service
 * reference.
 */
package com.torvotia.icam;

final class LoadEventsRunnable implements Runnable {

	final iCamService service;

	LoadEventsRunnable(final iCamService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		this.service.motionEventsActivity.loadEvents();
	}

}
