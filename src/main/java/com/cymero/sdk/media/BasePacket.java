/*
 * Pairs a byte array with a length, raised to at least four.
 */
package com.cymero.sdk.media;

public class BasePacket {

	public byte[] data = null;
	public int length = 0;

	public BasePacket(byte[] buf, int len) {
		data = buf;
		length = len < 4 ? 4 : len;
	}
}
