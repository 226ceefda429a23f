/*
 * Queues speeches by tag. The writer works on the tail entry: it adds entries, stores raw 12-byte
 * frames and decodes them to 320-byte PCM chunks as they arrive, then ends the entry with its
 * final frame count. The reader works on the head: it pulls one PCM frame per readFrame and gets
 * silence while the head has no data and is not ended. It marks the head done once it is ended and
 * drained, before removeEntry drops it. A tag that does not match the tail or head is logged and
 * treated as no entry.
 */
package com.cymero.sdk.media;

import android.util.Log;

import com.cymero.sdk.entity.AmrCodec;

import java.util.ArrayList;
import java.util.List;

class SpeechPipe {
	private List<SpeechEntry> entries = null;
	private AmrCodec codec = null;
	private byte[] pcmBuf = new byte[320];
	private byte[] frameBuf = new byte[13];

	SpeechPipe(AmrCodec dec) {
		codec = dec;
	}

	class SpeechEntry {
		public long tag;
		public int startIndex;
		public int totalFrames;

		boolean done = false;
		boolean ended = false;
		int chunkIndex = 0;
		int chunkOffset = 0;
		ArrayList<byte[]> frames = new ArrayList<byte[]>();
		ArrayList<byte[]> pcmChunks = new ArrayList<byte[]>();

		SpeechEntry(long tag, int startIndex, int totalFrames) {
			this.tag = tag;
			this.startIndex = startIndex;
			this.totalFrames = totalFrames;
		}
	}

	void addEntry(long tag, int startIndex, int totalFrames) {
		if (entries == null) {
			entries = new ArrayList<SpeechEntry>();
		}
		SpeechEntry entry = new SpeechEntry(tag, startIndex, totalFrames);
		entries.add(entries.size(), entry);
	}

	void appendFrames(long tag, byte[] data, int offset, int nFrames) {
		SpeechEntry entry = findTail(tag);
		encodeAndStore(entry, data, offset, nFrames);
	}

	void endEntry(long tag, int totalFrames) {
		SpeechEntry entry = findTail(tag);
		finishEntry(entry, totalFrames);
	}

	int readFrames(long tag, byte[] frames, int nFrames) {
		// Copies the tail entry's stored raw frames from their start on every call, stopping at
		// nFrames * 12 bytes; chunks of 5 and 3 frames with nFrames 6 return 6.
		int nBufSize = nFrames * 12;
		int offset = 0;

		SpeechEntry entry = findTail(tag);
		if (entry != null) {
			for (int i = 0; i < entry.frames.size(); i++) {
				byte[] frame = entry.frames.get(i);
				for (byte frameByte : frame) {
					frames[offset] = frameByte;
					offset++;
					if (offset >= nBufSize) {
						break;
					}	
				}
				if (offset >= nBufSize) {
					break;
				}
			}
			return offset / 12;
		} else {
			return 0;
		}
	}

	private SpeechEntry findTail(long tag) {
		SpeechEntry entry = null;
		if (entries != null) {
			// entries is null whenever it empties, since both removal paths null it, so these gets
			// never index an empty list.
			entry = entries.get(entries.size() - 1);
			if (entry.tag != tag) {
				Log.e("DecPlayer.SpeechPipe",
						"tail speech tag mismatch, was " + entry.tag + " is "
								+ tag);
				entry = null;
			}
		}

		return entry;
	}

	private void encodeAndStore(SpeechEntry entry, byte[] data, int offset,
			int nFrames) {
		// Frames arriving after endEntry, or for a tag that is not the tail, are dropped.
		if (entry == null || entry.ended) {
			return;
		}

		byte[] amrData = new byte[nFrames * 12];
		System.arraycopy(data, offset, amrData, 0, nFrames * 12);
		entry.frames.add(amrData);

		byte[] pcmData = new byte[nFrames * 320];
		for (int i = 0; i < nFrames; i++) {
			// Each 12-byte frame gets header byte 4 before decoding; frameBuf and pcmBuf are
			// reused scratch, so decoded bytes are copied out at once.
			frameBuf[0] = 4;
			System.arraycopy(amrData, i * 12, frameBuf, 1, 12);

			codec.decodeFrame(frameBuf, 0, 13, pcmBuf, 0);
			System.arraycopy(pcmBuf, 0, pcmData, i * 320, 320);
		}

		entry.pcmChunks.add(pcmData);
	}

	private void finishEntry(SpeechEntry entry, int nTotalFrames) {
		if (entry != null) {
			entry.ended = true;
			entry.totalFrames = nTotalFrames;
		}
	}

	// ---- play speech ----
	SpeechEntry getHead() {
		SpeechEntry entry = null;
		if (entries != null) {
			entry = entries.get(0);
		}
		return entry;
	}

	void removeEntry(long tag) {
		SpeechEntry tail = findHead(tag);
		if (tail != null && tail.tag == tag) {
			entries.remove(tail);
		} else {
			Log.e("DecPlayer.SpeechPipe", "rm speech tag mismatch. rm tag:"
					+ tag + " Hd tag:" + (tail != null ? tail.tag : "null"));
			// A head whose tag does not match is still removed, so the queue advances.
			removeHead();
		}

		if (entries != null && entries.size() == 0) {
			entries = null;
		}
	}

	boolean isEntryDone(long tag) {
		SpeechEntry entry = findHead(tag);
		return isDone(entry);
	}

	int getRemainingFrames(long tag) {
		SpeechEntry entry = findHead(tag);
		return countRemaining(entry);
	}

	boolean readFrame(long tag, byte[] frame) {
		SpeechEntry entry = findHead(tag);
		if (entry == null) {
			return false;
		}

		return readOrFill(entry, frame);
	}

	private SpeechEntry findHead(long tag) {
		SpeechEntry entry = null;
		if (entries != null) {
			entry = entries.get(0);
			if (entry.tag != tag) {
				Log.e("DecPlayer.SpeechPipe",
						"header speech tag mismatch, was " + entry.tag
								+ " is " + tag);
				entry = null;
			}
		}
		return entry;
	}

	private void removeHead() {
		if (entries != null) {
			entries.remove(0);
		}

		if (entries != null && entries.size() == 0) {
			entries = null;
		}
	}

	private boolean isDone(SpeechEntry entry) {
		return (entry == null || entry.done);
	}

	// count the decoded frames not yet read
	private int countRemaining(SpeechEntry entry) {
		if (entry == null) {
			return 0;
		}

		if (entry.chunkIndex >= entry.pcmChunks.size()) {
			return 0;
		}

		byte[] chunk = entry.pcmChunks.get(entry.chunkIndex);
		int nFrames = 0;
		// Frames left in the current chunk plus all later chunks: chunks of 5 and 3 at chunkIndex
		// 0 and chunkOffset 2 give 3 + 3 = 6.
		if (entry.chunkOffset < chunk.length / 320) {
			nFrames = chunk.length / 320 - entry.chunkOffset;
		}

		for (int i = entry.chunkIndex + 1; i < entry.pcmChunks.size(); i++) {
			chunk = entry.pcmChunks.get(i);
			nFrames += chunk.length / 320;
		}

		return nFrames;
	}

	private boolean readOrFill(SpeechEntry entry, byte[] frame) {
		if (readNext(entry, frame)) {
			return true;
		} else {
			// Running out of data before the end yields silence and true; once ended and drained,
			// the entry is marked done, which isEntryDone then reports.
			if (!entry.ended) {
				return fillSilence(frame);
			} else {
				entry.done = true;
				return false;
			}
		}
	}

	private boolean readNext(SpeechEntry entry, byte[] frame) {
		if (entry.chunkIndex >= entry.pcmChunks.size()) {
			return false;
		}

		byte[] chunk = entry.pcmChunks.get(entry.chunkIndex);
		// chunkOffset counts 320-byte frames; an exhausted chunk, an empty one included, moves on
		// to the next.
		if (entry.chunkOffset >= chunk.length / 320) {
			entry.chunkOffset = 0;
			entry.chunkIndex += 1;
			return readNext(entry, frame);
		}

		System.arraycopy(chunk, entry.chunkOffset * 320, frame, 0, 320);
		entry.chunkOffset++;
		return true;
	}

	// silence while more speech is still expected
	private boolean fillSilence(byte[] frame) {
		for (int i = 0; i < 320; i++) {
			frame[i] = 0;
		}

		return true;
	}
}
