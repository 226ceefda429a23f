/*
 * Declares native init, process and release from the tl_agc library, which the static block loads
 * when the class is initialized.
 */
package com.cymero.sdk.entity;

public class AudioAgc {
	
	public native int init(int fragNumber, int fragSize, int version);
	public native int process(byte[] dataIn, int rate, byte[] dataOut);
	public native int release();
	
	static {
		System.loadLibrary("tl_agc");
	}
}
