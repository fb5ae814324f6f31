/*
 * Runnable that passes an on/off flag, fixed at construction, to the service's
 * zoomActivity.setMotionLight.
 */
package com.torvotia.icam;

final class MotionLightRunnable implements Runnable {

	final iCamService service;
	final boolean enabled;

	MotionLightRunnable(final iCamService service, final boolean enabled) {
		this.service = service;
		this.enabled = enabled;
	}

	@Override
	public final void run() {
		this.service.zoomActivity.setMotionLight(this.enabled);
	}

}
