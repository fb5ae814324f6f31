/*
 * Callbacks the selector loop calls for a readable or writable key.
 */
package com.torvotia.icam;

public abstract class ChannelHandler {
    protected abstract void onReadable();
	protected abstract void onWritable();
}
