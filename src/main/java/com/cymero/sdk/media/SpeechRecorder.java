/*
 * Captures microphone PCM on a background ReadThread and prepares it for sending. Each 320-byte
 * frame is adjusted by AGC when available and metered, with level changes posted as 508. It is
 * then AMR-encoded, and 12 bytes per frame go into a 6000-slot ring. The sender drains the ring
 * through readFrames and can trim it with dropFrames, both under the recorder's monitor, which
 * encoding also takes. stop ends the thread and, for a positive speaker, posts the recorded frames
 * as a HistoryRecord in message 528.
 */
package com.cymero.sdk.media;

import android.media.AudioRecord;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import com.cymero.sdk.entity.AmrCodec;
import com.cymero.sdk.entity.AudioAgc;
import com.cymero.sdk.entity.HistoryRecord;

public class SpeechRecorder {

    /**
     * Uses 6000 slots of 12 bytes at offset slot*12. ringStart is the oldest unread slot and
     * ringCount is the number of filled slots.
     */
    private byte[] pcmRing = new byte[6000 * 13];
    private Handler handler = null;
    private AudioRecord audioRecord = null;
    private Thread readThread = null;
    private volatile boolean paused = false;
    private volatile boolean recording = false;
    /**
     * The reader thread changes these under the recorder's monitor while it runs.
     */
    private int ringStart, ringCount;
    private int recordedFrames;
    private int lastLevel = -1;
    private int[] levelHistory = new int[5];

    public SpeechRecorder(Handler handler) {
        this.handler = handler;
    }

    /**
     * Returns true even if the thread later fails to open the microphone; that failure only clears
     * recording.
     */
    public boolean start() {
        Log.i("media.recorder", "start recording, was:" + recording);
        if (!recording) {
            // A thread that outlived stop's join ends before the new one starts, so the two never
            // share the AudioRecord and the ring.
            if (readThread != null) {
                try {
                    readThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            readThread = new ReadThread();
            // recording is set before the thread starts, so its loop sees true on the first check.
            recording = true;
            paused = false;
            readThread.start();
        }
        return true;
    }

    /**
     * Clears recording and interrupts the thread so its loop exits at the next check, waiting at
     * most 100 ms; the thread stops and releases the AudioRecord itself.
     */
    public void stop(int sessionId, int speaker, long tag) {
        Log.i("media.recorder", "stop recorder for " + tag);
        if (recording) {
            recording = false;
            readThread.interrupt();
            try {
                readThread.join(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // ringStart serves as the frame count: the first ringStart slots, ringStart*12 bytes of
        // the ring, become the record, so a ringStart of 100 gives 1200 bytes. A value of 25 or
        // less posts nothing.
        if (speaker > 0 && ringStart > 25) {
            recordedFrames = ringStart;
            HistoryRecord item = new HistoryRecord(true, speaker, sessionId, tag,
                    recordedFrames * 2);
            item.setMediaData(pcmRing, recordedFrames * 12);
            handler.obtainMessage(528, 12, recordedFrames * 2, item).sendToTarget();
        }
    }

    // working in sending speech, 
    // must hold.
    void hold(boolean hold) {
        // While held, frames are still read from the microphone but dropped, not encoded.
        paused = hold;
    }

    //  keeps only the newest n encoded frames in the ring.
    synchronized void dropFrames(int n) {
        Log.i("media.recorder", "prefix enc frames is " + ringCount);
        // With ringStart 10, ringCount 50 and n 20, the oldest 30 are skipped, leaving ringStart
        // 40 and ringCount 20. An n at or above ringCount changes nothing.
        if (ringCount > n) {
            ringStart = (ringStart + ringCount - n) % 6000;
            ringCount = n;
        }
    }

    /**
     * Reads up to n encoded frames from the ring, but only when at least
     * m10mframes frames are buffered. The frames are appended to buffer
     * after position off and removed from the ring.
     *
     * @return the number of frames read
     */
    synchronized int readFrames(int m10mframes, int n, byte[] buffer, int off) {
        int nReturn = 0;
        // With m10mframes 5 and n 10, a count of 3 returns 0, while a count of 30 copies 10 frames
        // and leaves 20.
        if (ringCount < m10mframes) {
            nReturn = 0;
        } else {
            if (ringCount > n) {
                nReturn = n;
            } else {
                nReturn = ringCount;
            }
        }

        // Slots are copied one at a time because the run may wrap past slot 5999 back to 0; in
        // buffer they land one after another from off.
        for (int i = 0; i < nReturn; i++) {
            System.arraycopy(pcmRing, ((ringStart + i) % 6000) *
                            12, buffer,
                    i * 12 + off,
                    12);
        }

        if (nReturn > 0) {
            ringStart = (ringStart + nReturn) % 6000;
            ringCount -= nReturn;
        }

        return nReturn;
    }


    /**
     * Uses the same level scale as playback but with this recorder's own history, and skips the
     * message when no handler is set.
     */
    private void reportLevel(byte[] data, int n) {
        int level = SpeechPlayer.computeLevel(data, n, levelHistory);
        if (level < 0) {
            return;
        }
        if (level != lastLevel) {
            if (handler != null) {
                handler.obtainMessage(508, 12, level).sendToTarget();
            }
            lastLevel = level;
        }
    }

    /**
     * Reads 320-byte PCM frames into four rotating buffers, chosen by readIndex modulo 4.
     * encodedIndex trails readIndex, and encodeAvailable encodes the buffers between them into the
     * ring.
     */
    private class ReadThread extends Thread {
        private int readIndex = 0;
        private int encodedIndex = 0;
        private byte[][] pcmBuffers = new byte[4][320];
        /**
         * Recorder buffer size in bytes, rounded to whole 320-byte frames by createAudioRecord.
         */
        private int bufferSize = 1280;
        private AudioAgc agc = null;
        private AmrCodec codec = null;
        private int loopCount = 0;
        private int pendingTicks = 0;
        private int pausedCount = 0;
        private boolean idleFlag = false;
        private byte[] codecBuffer = new byte[13];
        private byte[] agcBuffer = new byte[320];

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            audioRecord = createAudioRecord();
            // If opening fails, recording is cleared so a later start can create a new thread.
            if (audioRecord == null) {
                recording = false;
                return;
            }
            Log.i("media.recorder", "recorder read thread started.");
            // Each session starts with an empty ring, discarding any frames the previous session
            // left unread.
            resetCounters();

            audioRecord.setRecordPositionUpdateListener(null);
            audioRecord.startRecording();

            codec = new AmrCodec(0);
            codec.initialize(0);
            agc = new AudioAgc();
            // A negative init result leaves frames unprocessed.
            if (agc.init(2, 12, 1) < 0) {
                agc = null;
            }

            while (recording) {
                if (isInterrupted()) {
                    break;
                }

                ++loopCount;

                if (paused) {
                    ++pausedCount;
                }

                // While loopCount is 1 to 4, or while held, reads go into the same buffer and are
                // discarded.
                if (readFrame(loopCount < 5 || paused, false)) {
                    encodeAvailable();
                } else {
                    try {
                        // A failed read waits 50 ms before the loop checks recording and tries
                        // again.
                        sleep(50);
                    } catch (InterruptedException e) {
                    }
                }
            }

            // The codec, AGC and AudioRecord are released on this thread once the loop ends.
            codec = null;
            if (agc != null) {
                agc.release();
                agc = null;
            }

            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }

            Log.i("media.recorder", "encRec reader thread exit.");
        }

        /**
         * Reads exactly one 320-byte buffer; a short read or a recorder that is not recording
         * returns false. With fill set, readIndex does not move, so the next read overwrites the
         * same buffer.
         */
        private boolean readFrame(boolean fill, boolean report) {

            if (audioRecord == null ||
                    audioRecord.getRecordingState() !=
                            AudioRecord.RECORDSTATE_RECORDING) {
                Log.e("media.recorder", "recorder state error.");
                return false;
            }

            int n = audioRecord.read(
                    pcmBuffers[readIndex % 4],
                    0,
                    pcmBuffers[readIndex % 4].length);

            if (n != pcmBuffers[readIndex % pcmBuffers.length].length) {
                Log.e("media.recorder", "recorder read error.");
                return false;
            }

            //  the first reads only fill the buffer and are not encoded.
            if (fill) {
                return true;
            }

            ++readIndex;
            // If encoding falls more than four reads behind, the oldest unencoded buffer has been
            // overwritten, so encodedIndex skips past it.
            if (readIndex - encodedIndex > 4) {
                ++encodedIndex;
            }

            return true;
        }

        /**
         * Encodes buffers from encodedIndex up to readIndex, each adjusted in place and metered
         * first. An encoder output other than 13 bytes ends the loop and returns false; that frame
         * is already counted as consumed, and later ones wait for the next call.
         */
        private boolean encodeAvailable() {
            boolean more = true;

            while (encodedIndex < readIndex && more) {
                byte[] frame = pcmBuffers[(encodedIndex % 4)];
                ++encodedIndex;

                applyAgc(frame, frame.length);

                reportLevel(frame, frame.length);

                int encodedBytes = codec.encodeFrame(frame, 0, frame.length, codecBuffer, 0);

                if (encodedBytes != codecBuffer.length) {
                    more = false;
                    break;
                } else {
                    // The ring is shared with the sender's readFrames and dropFrames.
                    synchronized (SpeechRecorder.this) {
                        // Byte 0 of the encoder output is skipped, and the next 12 bytes fill the
                        // slot after the newest frame.
                        System.arraycopy(codecBuffer, 1, pcmRing,
                                // start + counts
                                ((ringStart + ringCount) % 6000) *
                                        12,
                                12);

                        // When the ring is full, the write landed on the oldest slot, so ringStart
                        // moves past it and the count stays 6000.
                        if (ringCount >= 6000) {
                            ringStart = (ringStart + 1) % 6000;
                            ringCount = 6000;
                        } else {
                            ++ringCount;
                        }
                    }
                }
            }

            return more;
        }

        private AudioRecord createAudioRecord() {
            int minSize = android.media.AudioRecord.getMinBufferSize(
                    AmrCodec.getSampleRate(),
                    16,
                    2);
            Log.i("media.recorder", "create AudioRecord getMinBufferSize:" + minSize);
            // Rounds the minimum up to whole 320-byte frames: a 1000-byte minimum gives
            // (998/320+1)*320 = 1280, and 1600 stays 1600. Anything below 1280 is raised to 1280.
            bufferSize = (minSize - 2) / (2 * 160) + 1;
            bufferSize *= 2 * 160;
            if (bufferSize < 1280) {
                bufferSize = 1280;
            }
            int audioSource = android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? 0 : 1;

            AudioRecord record = new AudioRecord(
                    audioSource,
                    AmrCodec.getSampleRate(),
                    16,
                    2,
                    bufferSize * 1);
            // A recorder that did not initialize is released and null is returned, which stops the
            // thread.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e("media.recorder", "recorder initialized error.");
                record.release();
                record = null;
            }

            return record;
        }


        /**
         * AGC writes into agcBuffer, which is then copied back, so data changes in place; without
         * AGC the copy leaves it unchanged.
         */
        private void applyAgc(byte[] data, int byteLength) {
            //  byteLength is 320
            if (agc != null) {
                agc.process(data, byteLength, agcBuffer);
            } else {
                System.arraycopy(data, 0, agcBuffer, 0, byteLength);
            }

            System.arraycopy(agcBuffer, 0, data, 0, byteLength);            
        }

        /**
         * Resetting levelHistory[4] to 0 keeps computeLevel's index in range, and runs on the
         * reader thread before recording starts.
         */
        private void resetCounters() {
            ringStart = 0;
            ringCount = 0;
            levelHistory[4] = 0;
            readIndex = 0;
            encodedIndex = 0;
        }
    }

}
