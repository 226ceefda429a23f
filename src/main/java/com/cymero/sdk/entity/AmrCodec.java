/*
 * Wraps a native AMR codec from the amr-codec library, which the static block loads when the class
 * is first initialized. The int given to the constructor is passed as the state argument of every
 * native call, and the public methods forward buffers, offsets and sizes and return the native
 * result unchanged.
 */
package com.cymero.sdk.entity;

public class AmrCodec {
	
	/**
	 * initialize does not change this value; the new mode goes only to the native init.
	 */
	private int codecState = 0;
	
    public AmrCodec(int mode)
    {
      codecState = mode;
    }

    public int initialize(int newMode)
    {
      return init(this.codecState, newMode);
    }

    public int encodeFrame(byte[] raw, int readOffset, int maxReadSize, byte[] encoded, int writeOffset)
    {
      return encode(this.codecState, raw, readOffset, maxReadSize, encoded, writeOffset);
    }

    public int decodeFrame(byte[] encoded, int readOffset, int maxReadSize, byte[] raw, int writeOffset)
    {
      return decode(this.codecState, encoded, readOffset, maxReadSize, raw, writeOffset);
    }

    private native int init(int state, int mode);

    private native int encode(int state, byte[] input, int inputOffset, int inputSize, byte[] output, int outputOffset);

    private native int decode(int state, byte[] input, int inputOffset, int inputSize, byte[] output, int outputOffset);

    public static int getSampleRate()
    {
      return 8000;
    }

    static
    {
      System.loadLibrary("amr-codec");
    }

	
}
