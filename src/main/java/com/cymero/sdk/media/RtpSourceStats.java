package com.cymero.sdk.media;

public class RtpSourceStats {
	public int probation = 1; // the number of packets to get started
	public int maxSeq = 0; // the highest sequence number received
	public int baseSeq = 0; // the base sequence number
	public int badSeq = 0; // the next expected sequence number on probation
	public int cycles = 0; // the number of times seq number wrap around
	public int received = 0;

	public int receivedPrior = 0; // packets received prior to sr
	public int srSeq = 0;

	public int jitter = 0;
	public long lastArrival = 0;
	public long lastRtpTs = 0;
	public long srRtpTs = 0;
	public long srArrival = 0;

	public int lossCount = 0;

	public void reset() {
		init(0);
		probation = 1;
		jitter = 0;
		lastRtpTs = 0;
		srRtpTs = 0;
		srArrival = 0;
		lossCount = 0;
	}

	void init(int seq) {
		// these 2 vars are same now, should be differences
		baseSeq = seq;
		maxSeq = seq;

		// 65537 is outside the 16-bit range, so no packet matches until a jump sets it.
		badSeq = 1024 * 64 + 1;

		cycles = 0;
		received = 0;
		receivedPrior = 0;
		srSeq = 0;
	}

	// return 1 if packet is valid, else 0
	public int updateSeq(int seq) {
		final int maxDropout = 500;
		final int maxMisorder = 100;
		final int minSequentical = 2;

		boolean ret = false;
		// & binds after + and -, so this is (seq - maxSeq) modulo 65536: maxSeq 65530 and seq 3
		// give 9.
		int delta = 1024 * 64 + seq - maxSeq & 0xFFFF;
		if (probation != 0) {
			// still in probation
			if (seq == maxSeq + 1) {
				// After reset, seq 1 is accepted at once; any other start needs one more
				// consecutive packet.
				probation--;
				maxSeq = seq;
				if (probation == 0) {
					init(seq);
					received++;
					return 1; // valid
				}
			} else {
				probation = minSequentical - 1;
				maxSeq = seq;
			}
		} else {
			// sequence already valid
			if (delta < maxDropout) {
				// A forward step to a smaller number means the 16-bit sequence wrapped.
				if (seq < maxSeq) {
					cycles += 1024 * 64;
				}
				maxSeq = seq;
				ret = true;
			} else if (delta > 1024 * 64 - maxMisorder) {
				// duplicate or reordered packet
				ret = false;
			} else {
				// restart sequence
				if (seq == badSeq) {
					init(seq);
					ret = true;
				} else {
					// The first packet of a large jump only records badSeq; it is accepted, with a
					// re-init, when the next packet follows it.
					badSeq = seq + 1 & 0xFFFF;
					ret = false;
				}
			}
		}

		if (ret) {
			received++;
			return 1;
		} else {
			return 0;
		}
	}

	public void setSrTimes(long rtpTs, long timestamp) {
		srRtpTs = rtpTs;
		srArrival = timestamp;
	}

	public void markSenderReport(int srSeq) {
		this.srSeq = srSeq;
		receivedPrior = received;
	}

	public int updateJitter(long rtpTs, long timestamp) {
		if (lastRtpTs != 0) {
			int delta = (int) ((rtpTs - lastRtpTs) * 8 - (timestamp - lastArrival));
			// Moves 1/16 of the way to |delta|, truncating: from 0, a delta of 32 gives 2. A zero
			// lastRtpTs counts as no earlier sample.
			jitter += (Math.abs(delta) - jitter) / 16;
		}
		lastRtpTs = rtpTs;
		lastArrival = timestamp;
		return jitter;
	}
}
