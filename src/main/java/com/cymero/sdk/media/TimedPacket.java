/*
 * Writes a 20-byte header: tag in byte 0, msgId in bytes 1-3, source id 4-8, timestamp 8-12,
 * baseSeconds 12-16, then the time since startMillis as 16-bit seconds and a 16-bit fraction of a
 * second.
 */
package com.cymero.sdk.media;

public class TimedPacket extends BasePacket {

	public long baseSeconds = 0;
	public long startMillis = 0;

	public TimedPacket(byte[] buf, int len) {
		super(buf, len);
		if (this.length < 20) {
			this.length = 20;
		}
	}

	public void setHeader(int tag, int msgId) {
		data[0] = (byte) (tag & 0xFF);
		RtpPacket.writeInt(msgId, data, 1, 4);
	}

	public void setSourceId(int id) {
		RtpPacket.writeInt(id, data, 4, 8);
	}

	public void setTimestamp(int timestamp) {
		RtpPacket.writeInt(timestamp, data, 8, 12);
	}

	public void setWallClock(long wallclock) {
		RtpPacket.writeUnsigned(baseSeconds, data, 12, 16);
		int diff = (int) (wallclock - startMillis);
		int seconds = diff / 1000;
		int millis = diff % 1000;
		// 2500 ms elapsed gives 2 seconds and 65536 * 500 / 1000 = 32768.
		int subMillis = (65536 * millis) / 1000;

		RtpPacket.writeInt(seconds, data, 16, 18);
		RtpPacket.writeInt(subMillis, data, 18, 20);
	}
}
