/*
 * Runnable that calls refreshEvents on the service's motionEventActivity and keeps only the
 * service reference.
 */
package com.torvotia.icam;

final class RefreshEventsRunnable implements Runnable {

	final iCamService service;

	RefreshEventsRunnable(final iCamService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		this.service.motionEventActivity.refreshEvents();
	}

}
