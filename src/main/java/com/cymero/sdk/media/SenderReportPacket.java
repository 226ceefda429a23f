/*
 * Fills a 20-byte report body in the BasePacket data. accumulate sums counters between reset
 * calls, and fillReport writes a 64-bit time made from milliseconds at bytes 0-8, rtpTimestamp
 * times 160 at 8-12, then the packet and octet counts. computeDelay reads 16.16 values to get
 * arrival minus send time minus delay.
 */
package com.cymero.sdk.media;

public class SenderReportPacket extends BasePacket {

	public int packetCount;
	public int octetCount;

	public SenderReportPacket(byte[] buf, int len) {
		super(buf, len);

		if (this.length < 20) {
			this.length = 20;
		}
	}

	public void reset() {
		packetCount = 0;
		octetCount = 0;
	}

	public void accumulate(int nPackets, int nOctets) {
		packetCount += nPackets;
		octetCount += nOctets;
	}

	public void fillReport(long sntpTime, int rtpTimestamp) {
		writeNtp(data, 0, sntpTime);
		setRtpTimestamp(rtpTimestamp * 160);
		RtpPacket.writeUnsigned(packetCount, data, 12, 16);
		RtpPacket.writeUnsigned(octetCount, data, 16, 20);
	}

	private static void writeNtp(byte[] buf, int offset, long timestamp) {
		long seconds = timestamp / 1000;
		// Leftover milliseconds are scaled by 2^32 / 1000: 500 ms gives 2147483648.
		double frac = (timestamp % 1000) * 4294967.296;
		RtpPacket.writeUnsigned((long) frac, buf, offset + 4, offset + 8);
		RtpPacket.writeUnsigned(seconds, buf, offset, offset + 4);
	}

	private void setRtpTimestamp(long timestamp) {
		RtpPacket.writeUnsigned(timestamp, data, 8, 12);
	}

	public static float computeDelay(long receiveSntp, byte[] reportData) {
		byte[] ntpData = new byte[8];
		writeNtp(ntpData, 0, receiveSntp);

		// middle 32 bit of 64 bits
		float arriveTime = readFixed16(ntpData, 2);
		float sendTime = readFixed16(reportData, 24);
		float delay = readFixed16(reportData, 28);
		return arriveTime - sendTime - delay;
	}

	private static float readFixed16(byte[] data, int offset) {
		int wholeNum = RtpPacket.readInt(data, offset, offset + 2);
		int fracNum = RtpPacket.readInt(data, offset + 2, offset + 4);
		// Two unsigned 16-bit halves: 0x0001 and 0x8000 give 1.5.
		return wholeNum + (float) (fracNum / 65536.0);
	}

}
