/*
 * Runnable that passes an int, fixed at construction, to the service's thumbActivity.showError.
 */
package com.torvotia.icam;

final class ShowErrorRunnable implements Runnable {

	final iCamService service;
	final int value;

	ShowErrorRunnable(final iCamService service, final int value) {
		this.service = service;
		this.value = value;
	}

	@Override
	public final void run() {
		this.service.thumbActivity.showError(this.value);
	}

}
