/*
 * Binder that carries the iCamService; both service connections cast the IBinder they receive to
 * this type to read service.
 */
package com.torvotia.icam;

import android.os.Binder;

public final class IcamBinder extends Binder {

	final iCamService service;

	public IcamBinder(final iCamService service) {
		super();
		this.service = service;
	}

}
