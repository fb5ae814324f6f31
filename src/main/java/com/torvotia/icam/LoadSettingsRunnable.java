/*
 * Runnable that makes the service's zoomActivity reload its settings controls from the current
 * camera entry.
 */
package com.torvotia.icam;

final class LoadSettingsRunnable implements Runnable {

	final iCamService service;

	LoadSettingsRunnable(final iCamService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		this.service.zoomActivity.loadSettings();
	}

}
