/*
 * A plain holder for one frame's header values and its data bytes.
 */
package com.torvotia.icam;

public final class MediaFrame {

	public int id = 0;
	public byte kind = 0;
	public int position = 0;
	public byte flagA = 0;
	public byte flagB = 0;
	public int width = 0;
	public int height = 0;
	
	public byte[] data;
	
	MediaFrame() {
	}
	
}
