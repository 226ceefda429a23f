/*
 * Builds a 12-byte media header in a caller's buffer and appends payloads after it. The
 * constructor raises length to 12 and writes version 2, no padding, zero source count, type 15,
 * value 1 in bytes 2-3, and a zero timestamp and ssrc; initHeader can rewrite these. Multi-byte
 * fields are big-endian via writeUnsigned.
 */
package com.cymero.sdk.media;

public class RtpPacket {

	byte[] buffer;
	int length;

	public int getLength() {
		return length;
	}

	public void setVersion(int v) {
		if (length >= 12) {
			buffer[0] = (byte) ((buffer[0] & 0x3F) | (v & 0x03) << 6);
		}
	}

	public void setPadding(boolean p) {
		if (length >= 12) {
			buffer[0] = setBit(p, buffer[0], 5);
		}
	}

	public void setCsrcCount(int n) {
		if (length >= 12) {
			buffer[0] = (byte) ((buffer[0] & 0xE0) | (n & 0x1f));
		}
	}

	private void setPayloadType(int type) {
		if (length >= 12) {
			buffer[1] = (byte) (type & 0xFF);
		}
	}

	public void setSequence(int n) {
		if (length >= 12) {
			writeInt(n, buffer, 2, 4);
		}
	}

	private void setTimestamp(long t) {
		if (length >= 12) {
			writeUnsigned(t, buffer, 4, 8);
		}
	}

	private void setSsrc(long s) {
		if (length >= 12) {
			writeUnsigned(s, buffer, 8, 12);
		}
	}

	public void appendPayload(BasePacket payload) {
		int offset = getLength();
		for (int i = 0; i < payload.length; i++) {
			buffer[offset + i] = payload.data[i];
		}
		length = offset + payload.length;

		// Pads with zeros to a multiple of four and flags it, then writes the word count minus one
		// into bytes 2-3: a 12-byte header plus a 10-byte payload gives 22, 2 padding bytes, 24
		// bytes and 5.
		int mod = length % 4;
		int padding = 0;
		if (mod != 0) {
			padding = 4 - mod;
			for (int i = 0; i < padding; i++) {
				buffer[length + i] = 0x00;
			}
			setPadding(true);
		} else {
			setPadding(false);
		}

		int nLen = length + padding;
		int nRtpLen = (nLen / 4) - 1;
		setSequence(nRtpLen);
		length += padding;
	}

	public RtpPacket(byte[] buf, int len) {
		buffer = buf;
		length = len;

		if (length < 12) {
			length = 12;
		}

		initHeader(15, 0, 0);
	}

	public void initHeader(int type, long timestamp, int ssrc) {
		setVersion(2);
		setPadding(false);
		setCsrcCount(0); // default with no contributing source
		setPayloadType(type);
		setSequence(1);
		setTimestamp(timestamp);
		setSsrc(ssrc);

		// Resetting length to 12 makes the next appendPayload overwrite whatever followed the
		// header.
		length = 12;
	}

	public static long readUnsigned(byte[] buf, int start, int end) {
		long n = 0;
		for (int i = start; i < end; i++) {
			n = (n << 8) + (buf[i] & 0xFF);
		}
		return n;
	}

	public static void writeUnsigned(long n, byte[] buf, int start, int end) {
		for (int i = end - 1; i >= start; i--) {
			buf[i] = (byte) (n % 256);
			n = n >> 8;
		}
	}

	public static int readInt(byte[] buf, int start, int end) {
		return (int) readUnsigned(buf, start, end);
	}

	public static void writeInt(int n, byte[] buf, int start, int end) {
		writeUnsigned((long) n, buf, start, end);
	}

	public static byte setBit(boolean on, byte c, int pos) {
		if (on) {
			return (byte) (c | (1 << pos));
		} else {
			int tmp = c | (1 << pos);
			byte newC = (byte) (tmp ^ (1 << pos));
			return newC;
		}
	}
}
