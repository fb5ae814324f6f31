/*
 * Runnable that passes an int, fixed at construction, to the service's thumbActivity.showThumb.
 */
package com.torvotia.icam;

final class ShowThumbRunnable implements Runnable {

	final iCamService service;
	final int value;

	ShowThumbRunnable(final iCamService service, final int value) {
		this.service = service;
		this.value = value;
	}

	@Override
	public final void run() {
		this.service.thumbActivity.showThumb(this.value);
	}

}
