/*
 * Runnable that calls clearEvents on the service's motionEventsActivity and holds only the service
 * reference.
 */
package com.torvotia.icam;

final class ClearEventsRunnable implements Runnable {

	final iCamService service;

	ClearEventsRunnable(final iCamService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		this.service.motionEventsActivity.clearEvents();
	}

}
