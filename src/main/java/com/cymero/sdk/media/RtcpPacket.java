/*
 * Lays out a 16-byte control header in a caller's buffer, followed by up to 15 four-byte source
 * ids and the payload. Byte 0 carries the version in its top two bits and the id count in its low
 * four, byte 1 a flag bit and a 7-bit type, then big-endian fields at bytes 2-4, 4-8, 8-12 and
 * 12-16. Header accessors do nothing below a length of 16; the constructor raises length to 16,
 * then init writes version 2, type 15, random field values and a zero rtp time.
 */
package com.cymero.sdk.media;

import java.util.Random;

public class RtcpPacket {

	byte[] buffer;
	int length;

	Random random = new Random(System.currentTimeMillis());

	public int getLength() {
		return length;
	}

	public int getPayloadOffset() {
		if (length >= 16) {
			// The payload starts after the header and the listed ids: a count of 3 gives 28.
			return 16 + getCount() * 4;
		} else {
			return length;
		}
	}

	public int getPayloadLength() {
		if (length >= 16) {
			// Negative when length is below the offset, e.g. length 16 with a count of 3 gives
			// -12.
			return (length - getPayloadOffset());
		} else {
			return 0;
		}
	}

	public void extendPayload(int payloadLength) {
		// Replaces length rather than adding to it: count 2 and payloadLength 10 give 34.
		length = getPayloadOffset() + payloadLength;
	}

	public void setVersion(int v) {
		if (length >= 16) {
			buffer[0] = (byte) ((buffer[0] & 0x3F) | (v & 0x03) << 6);
		}
	}

	public int getCount() {
		if (length >= 16) {
			return buffer[0] & 0x0F;
		} else {
			return 0;
		}
	}

	public void setPadding(boolean p) {
		if (length >= 16) {
			buffer[1] = setBit(p, buffer[1], 7);
		}
	}

	public int getPayloadType() {
		if (length >= 16) {
			return (buffer[1] & 0x7F);
		} else {
			return -1;
		}
	}

	public void setType(int type) {
		if (length >= 16) {
			buffer[1] = (byte) ((buffer[1] & 0x80) | (type & 0x7F));
		}
	}

	public int getRtcpLength() {
		if (length >= 16) {
			return readInt(buffer, 2, 4);
		} else {
			return 0;
		}
	}

	public void setRtcpLength(int rtcpLength) {
		if (length >= 16) {
			writeInt(rtcpLength, buffer, 2, 4);
		}
	}

	public long getSsrc() {
		if (length >= 16) {
			return readLong(buffer, 4, 8);
		} else {
			return 0;
		}
	}

	public void setSsrc(long ssrc) {
		if (length >= 16) {
			writeLong(ssrc, buffer, 4, 8);
		}
	}

	public long getNtpTime() {
		if (length >= 16) {
			return readLong(buffer, 8, 12);
		} else {
			return 0;
		}
	}

	public void setNtpTime(long ntpTime) {
		if (length >= 16) {
			writeLong(ntpTime, buffer, 8, 12);
		}
	}

	public void setRtpTime(long rtpTime) {
		if (length >= 16) {
			writeLong(rtpTime, buffer, 12, 16);
		}
	}

	public void setSourceIds(long[] sourceIds) {
		if (length >= 16) {
			int count = sourceIds.length;
			if (count > 15) {
				count = 15;
			}

			// Keeps the top four bits of byte 0 and puts the capped count in the low four; the
			// buffer must hold 16 + 4 * count bytes.
			buffer[0] = (byte) (((buffer[0] >> 4) << 4) + count);
			for (int i = 0; i < count; i++) {
				writeLong(sourceIds[i], buffer, 16 + 4 * i, 20 + 4 * i);
			}
		}
	}

	public RtcpPacket(byte[] buf, int len) {
		buffer = buf;
		length = len;
		if (length < 16) {
			length = 16;
		}

		init(15);
	}

	public void init(int type) {
		long ntpTime = random.nextLong();
		fillHeader(type, ntpTime, 0);
	}

	private void fillHeader(int type, long ntpTime, long rtpTime) {
		int randomInt = random.nextInt();
		long ssrc = random.nextLong();
		fillFields(type, randomInt, ssrc, ntpTime, rtpTime);
	}

	private void fillFields(int type, int count, long ssrc, long ntpTime,
			long rtpTime) {
		setVersion(2);
		setType(type);
		setRtcpLength(count);
		setSsrc(ssrc);
		setNtpTime(ntpTime);
		setRtpTime(rtpTime);
	}

	private static long readLong(byte[] buf, int start, int end) {
		long n = 0;
		for (int i = start; i < end; i++) {
			n = (n << 8) + (buf[i] & 0xFF);
		}
		return n;
	}

	public static void writeLong(long n, byte[] buf, int start, int end) {
		for (int i = end - 1; i >= start; i--) {
			// n % 256 has the same low eight bits as n, even for negative n, so the bytes come out
			// big-endian from end backwards.
			buf[i] = (byte) (n % 256);
			n = n >> 8;
		}
	}

	public static int readInt(byte[] buf, int start, int end) {
		return (int) readLong(buf, start, end);
	}

	public static void writeInt(int n, byte[] buf, int start, int end) {
		writeLong((long) n, buf, start, end);
	}

	private static byte setBit(boolean on, byte c, int pos) {
		if (on)
			return (byte) (c | (1 << pos));
		else {
			// Setting and then toggling the bit clears it whatever its prior state.
			int tmp = c | (1 << pos);
			byte newC = (byte) (tmp ^ (1 << pos));
			return newC;
		}
	}
}
