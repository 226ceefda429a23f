/*
 * Plays queued speech entries from a SpeechPipe through a streaming AudioTrack, feeding 320-byte
 * chunks of 16-bit PCM (160 samples each). A track is fed in one of two ways: a position listener
 * that fires every 640 samples and at an end marker, or, in hi6 mode, a WriteThread that polls
 * every 80 ms. pump, stopPlaying and setTempMute are called from outside and move a state machine
 * through IDLE, PLAY, PAUSE and STOP, and the feeding code reacts to that state. Progress goes out
 * as handler messages: 502 on start, 506 on end, 1024 on release and 510 on level change. Listener
 * callbacks, WriteThread and the track setup and release paths share the state under this object's
 * monitor.
 */
package com.cymero.sdk.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import com.cymero.sdk.PocFsm;
import com.cymero.sdk.entity.AmrCodec;
import com.cymero.sdk.entity.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listener callbacks, WriteThread, stopPlaying, startPlayback, flushPending and releaseTrack
 * all synchronize on this instance, so when releaseTrack sets audioTrack to null, every one of
 * them sees it under the lock.
 */
class SpeechPlayer {
    private Context context = null;
    private SpeechPipe pipe = null;
    private Handler handler = null;
    private AudioTrack audioTrack = null;
    /**
     * Counts the samples written to the current track since startPlayback, at 160 per 320-byte
     * chunk; subtracting getPlaybackHeadPosition gives the number still queued.
     */
    private int writtenFrames = 0;
    private byte[] sampleBuffer;
    /**
     * Set by createAudioTrack. The track holds bufferSize*2 bytes, which the feeding code treats
     * as room for bufferSize samples.
     */
    private int bufferSize;
    private byte[] silenceBuffer;
    /**
     * When true, WriteThread polling feeds the track; when false, the position listener does.
     */
    private boolean hwHi6Mode = false;

    /**
     * playingTag is the entry now being fed. requestedTag is the one last passed to requestPlay,
     * and pump reports it if the queue is empty. lastTag is the entry that finished when STOP
     * began, and a later release message carries it.
     */
    private long playingTag = 0;
    private long requestedTag = 0;
    private long lastTag = 0;

    private volatile boolean muted = false;

    /**
     * Feeds the track when not in hi6 mode. Each periodic notification tops the track up, and the
     * marker set after the last entry moves on to the next entry or releases the track.
     */
    private class PlaybackPositionListener
            implements AudioTrack.OnPlaybackPositionUpdateListener {
        public void onMarkerReached(AudioTrack track) {
            Log.i("media.player", "rt audioTrack onMarderReached.");
            // In hi6 mode WriteThread does the feeding, so these callbacks do nothing.
            if (hwHi6Mode) return;
            synchronized (SpeechPlayer.this) {
                // releaseTrack may have run after this callback was queued but before the lock was
                // taken.
                if (audioTrack == null || pipe == null) {
                    Log.e("media.player", "RT onMarkReached meet audioTrack/sPipe is null");
                    return;
                }
                Log.i("media.player",
                        "At mark. header pos:" + audioTrack.getPlaybackHeadPosition());
                advanceToNext();
            }
        }

        public void onPeriodicNotification(AudioTrack track) {
            if (hwHi6Mode) return;
            synchronized (SpeechPlayer.this) {
                if (audioTrack == null || pipe == null) {
                    Log.e("media.player", "RT play speech meet audioTrack/sPipe is null");
                    return;
                }
                Log.i("media.player", "onPeriodicNotification, player state: " + state);
                logHeadPosition();
                writeNextChunk();
            }
        }
    }

    private int writtenRtFrames = 0;
    private int preRtAtPosition = 0;

    /**
     * Feeds the track in hi6 mode. Every 80 ms it compares the play head with endPosition: past
     * it, advanceToNext switches entry or releases the track; otherwise writeNextChunk tops the
     * track up.
     */
    private class WriteThread extends Thread {
        private boolean running = false;
        private long preTime = 0;
        private int atPosition = 0;

        WriteThread() {
            preTime = System.currentTimeMillis();
            // Starts at the whole track buffer in samples, matching what startPlayback prefilled:
            // with bufferSize 1280, 8 chunks * 320 / 2 = 1280.
            endPosition = bufferFrameCount() * 320 / 2;
        }

        @Override
        public void run() {
            Log.i("media.player", "audio track write thread started.");
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            running = true;
            while (running) {
                preTime = sleepForPeriod(preTime, 80);
                synchronized (SpeechPlayer.this) {
                    // The track is released by stopPlaying, setTempMute or advanceToNext. The
                    // thread then ends here, and startPlayback starts a new one for the next
                    // track.
                    if (audioTrack == null || pipe == null) {
                        Log.e("media.player", "RT play speech meet audioTrack/sPipe is null");
                        running = false;
                        break;
                    }
                    atPosition = audioTrack.getPlaybackHeadPosition();
                    Log.i("media.player",
                            "rtAudioTrack.getPlaybackHeadPosition() = " + atPosition +
                                    " endPos: " + endPosition + " write:" + writtenFrames);
                    // The comparison is strict, so the head must pass every sample written before
                    // the entry counts as played out.
                    if (atPosition > endPosition) {
                        advanceToNext();
                    } else {
                        writeNextChunk();
                    }
                }
            }
            writeThread = null;
            Log.i("media.player", "audio track write thread exit.");
        }

        /**
         * Keeps a fixed cadence measured from the previous wake time. With pre 1000 and now 1030
         * it sleeps 50 ms and returns 1080; if the thread is already late, it returns the current
         * time without sleeping.
         */
        private long sleepForPeriod(long pre, long milSec) {
            long cur = System.currentTimeMillis();
            long rest = milSec - (cur - pre);
            if (rest > 0) {
                try {
                    sleep(rest);
                    cur += rest;
                } catch (InterruptedException e) {
                    cur = System.currentTimeMillis();
                }
            }
            return cur;
        }
    }

    private WriteThread writeThread = null;
    /**
     * IDLE becomes PLAY on start, PLAY and PAUSE switch on temp mute, PLAY becomes STOP when the
     * queue runs out, and a release returns the player to IDLE.
     */
    private static final int IDLE = 0;
    private static final int PLAY = 3;
    private static final int PAUSE = 2;
    private static final int STOP = 4;
    private int state = IDLE;

    /**
     * Holds the sample count written when feeding last ran; WriteThread reads it without the lock,
     * hence volatile.
     */
    private volatile int endPosition = 0;

    /**
     * Only allocates buffers; no track exists until pump starts one from IDLE.
     */
    SpeechPlayer(Context context, Handler handler, SpeechPipe pipe) {
        this.context = context;
        this.handler = handler;
        this.pipe = pipe;
        audioTrack = null;
        sampleBuffer = new byte[320];
        bufferSize = 0;
        silenceBuffer = new byte[320];
        for (int i = 0; i < 320; i++) silenceBuffer[i] = 0;
        hwHi6Mode = Utils.isHwHi6();
    }

    void enableHwHi6Mode() {
        hwHi6Mode = true;
    }

    /**
     * Does not start playback by itself. When not muted it records the tag and posts 1018; while
     * muted it posts 1064 with 200. Playback starts only when pump later runs in IDLE.
     */
    void requestPlay(long tag) {
        Log.i("media.player", "requestPlaySpeech at player state: " + state);
        if (!muted) {
            requestedTag = tag;
            // The tag is cast to int, so only its low 32 bits reach the handler; every message
            // here does the same.
            handler.obtainMessage(1018, 16, (int) tag).sendToTarget();
        } else {
            handler.obtainMessage(1064, 16, 200).sendToTarget();
        }
    }

    /**
     * Advances the state machine by one step per call.
     */
    void pump() {
        switch (state) {
            case PAUSE:
                // Resuming from PAUSE refills the track's free space with silence and restarts
                // play.
                if (!muted) {
                    setState(PLAY);
                    flushPending();
                }
                break;
            case STOP:
            case PLAY:
                // In listener mode, PLAY and STOP calls also fill free track space with silence;
                // in hi6 mode WriteThread does all the feeding.
                if (!hwHi6Mode) {
                    flushPending();
                }
                break;
            case IDLE:
                // start new one
                SpeechPipe.SpeechEntry playingSpeech;
                // An empty queue in IDLE posts 1024 for requestedTag and releases any leftover
                // track.
                if (pipe == null || (playingSpeech = pipe.getHead()) == null) {
                    Log.e("media.player", "startPlaySpeech but get piped speech Returns null.");
                    handler.obtainMessage(1024, 16, (int) requestedTag).sendToTarget();
                    playingTag = 0;
                    synchronized (this) {
                        releaseTrack();
                    }
                    break;
                }
                Log.i("media.player", "start play speech tag:" + playingSpeech.tag);
                playingTag = playingSpeech.tag;
                // If the track cannot be created, the state stays IDLE and the release message
                // goes out at once.
                if (startPlayback()) {
                    setState(PLAY);
                    sendStartMessage(playingTag, playingSpeech.startIndex, playingSpeech.totalFrames);
                } else {
                    handler.obtainMessage(1024, 16, (int) playingTag).sendToTarget();
                    playingTag = 0;
                }
                break;
            default:
                //  do nothing.
                break;
        }
    }

    // Holds the lock like WriteThread, so its state change cannot interleave with this one.
    synchronized void stopPlaying() {
        // PLAY posts both 1024 and the end message, because the entry was cut off; in STOP the end
        // message already went out from writeNextChunk.
        switch (state) {
            case STOP:
                // The end message went out when the last entry finished; the release carries that
                // entry.
                setState(IDLE);
                handler.obtainMessage(1024, 16, (int) lastTag).sendToTarget();
                lastTag = 0;
                break;
            case PLAY:
                Log.e("media.player", "stop play speech "+playingTag);
                setState(IDLE);
                handler.obtainMessage(1024, 16, (int) playingTag).sendToTarget();
                sendEndMessage(playingTag);
                playingTag = 0;
                break;
            case IDLE:
            case PAUSE:
            default:
                setState(IDLE);
                break;
        }

        // The release comes after the state change, so callbacks that take the lock next find
        // audioTrack null and return.
        synchronized (this) {
            releaseTrack();
        }
    }

    /**
     * Acts only on a change of m from the previous muted value, which is written last; setting the
     * same value again does nothing.
     */
    void setTempMute(boolean m) {
        Log.i("media.player", "set temprate mute to " + m + ", (was " + muted +
                ") play st:" + state);
        switch (state) {
            case IDLE:
                // Unmuting while idle posts 1018 for the queue head, because requestPlay sent 1064
                // instead of 1018 while muted.
                if (muted && !m) {
                    SpeechPipe.SpeechEntry playingSpeech;
                    if (pipe != null && (playingSpeech = pipe.getHead()) != null) {
                        Log.i("media.player", "un-mute triggered audio output request in idle.");
                        handler.obtainMessage(1018, 16, (int) playingSpeech.tag).sendToTarget();
                    }
                }
                break;
            case PAUSE:
                // This only posts the request. pump's PAUSE case does the actual resume, and if
                // the queue has emptied the track is dropped instead.
                if (muted && !m) {
                    if (pipe != null && pipe.getHead() != null) {
                        Log.i("media.player", "un-mute triggered audio output request.");
                        handler.obtainMessage(1018, 16, (int) playingTag).sendToTarget();
                    } else {
                        Log.i("media.player", "un-mute with audioTrack != null but no audio data found.");
                        setState(IDLE);
                        playingTag = 0;
                        synchronized (this) {
                            releaseTrack();
                        }
                    }
                }
                break;
            case PLAY:
                // Muting mid-entry pauses rather than stops, so queued samples and playingTag stay
                // for pump to resume.
                if (!muted && m) {
                    setState(PAUSE);
                    handler.obtainMessage(1024, 16, (int) playingTag).sendToTarget();
                    if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        audioTrack.pause();
                        Log.i("media.player", "pause audiotrack, and get track state: " +
                                audioTrack.getPlayState() + " playingTag " + playingTag);
                    }
                    handler.obtainMessage(504, 12, (int) playingTag).sendToTarget();
                }
                break;
            case STOP:
                if (!muted && m) {
                    // As in stopPlaying, the release carries the entry that already ended.
                    handler.obtainMessage(1024, 16, (int) lastTag).sendToTarget();
                    lastTag = 0;
                    setState(IDLE);
                    synchronized (this) {
                        releaseTrack();
                    }
                }
                break;
            default:
                break;
        }

        muted = m;
    }

    /**
     * Posts 502 with a JSON body holding the tag and the entry's startIndex and totalFrames. arg2
     * is playingTag, and each caller sets playingTag before calling.
     */
    private void sendStartMessage(long tag, int startIndex, int totalFrames) {
        JSONObject json = new JSONObject();
        try {
            json.put("tag", tag);
            json.put("session_id", startIndex);
            json.put("speaker", totalFrames);
        } catch (JSONException e) {
        }
        handler.obtainMessage(502, 12, (int) playingTag, json.toString()).sendToTarget();
    }

    /**
     * Posts 506 with the tag in JSON. arg2 is playingTag, so callers clear playingTag only
     * afterward.
     */
    private void sendEndMessage(long tag) {
        JSONObject json = new JSONObject();
        try {
            json.put("tag", tag);
        } catch (JSONException e) {
        }
        handler.obtainMessage(506, 12, (int) playingTag, json.toString()).sendToTarget();
    }

    /**
     * Creates the track and fills exactly bufferFrameCount chunks before play: silence first, then
     * the entry's frames, so a short entry starts after a leading gap. Example: with 8 chunks and
     * 3 frames available, 5 silent chunks (800 samples) then 3 frames are written, and
     * writtenFrames ends at 1280.
     */
    private boolean startPlayback() {
        synchronized (this) {
            Log.i("media.player", "start play meet rt AT is null.");
            audioTrack = createAudioTrack();
            if (audioTrack == null) return false;

            if (!hwHi6Mode) {
                audioTrack.setPlaybackPositionUpdateListener(new PlaybackPositionListener());
                audioTrack.setPositionNotificationPeriod(640);
            } else {
                audioTrack.setPlaybackPositionUpdateListener(null);
            }
            // A new track's play head starts at 0, so the written count restarts to match.
            writtenFrames = 0;

            // The remaining count is treated as a number of 320-byte chunks and subtracted from
            // the chunk capacity.
            int nValidFrames = pipe.getRemainingFrames(playingTag);
            int nZeroFrames = bufferFrameCount() - nValidFrames - writtenFrames / 160;

            writtenFrames += (nZeroFrames <= 0 ? 0 : writeSilence(audioTrack, nZeroFrames));

            //  at the time, one half of buffer is feed with zero.
            //  so total frames count minor validframes is the left
            //  part available for write.
            Log.i("media.player", "valid frames " + nValidFrames + ", 1st feed Zero, reach " +
                    writtenFrames + " samples.");

            nZeroFrames = bufferFrameCount() - writtenFrames / 160;
            // An entry with no frames yet gets only silence here; later feeding writes its data.
            if (nValidFrames > 0 && nZeroFrames > 0) {
                writtenFrames += writeSamples(audioTrack, nZeroFrames, playingTag);
                Log.i("media.player", "rtWriteSamples reach " + writtenFrames +
                        " samples. at header pos:" + audioTrack.getPlaybackHeadPosition());
            }

            audioTrack.play();

            // Reuses a WriteThread that is still alive, so one track never has two writers.
            if (hwHi6Mode) {
                if (writeThread == null || !writeThread.isAlive()) {
                    writeThread = new WriteThread();
                    writeThread.start();
                }
            }
            return true;
        }
    }

    /**
     * Fills all free track space with silence and starts play. Free space is bufferSize minus
     * (writtenFrames minus head) samples: with bufferSize 1280, 1000 written and the head at 600,
     * that is 880 samples, or 1760 bytes, written as 5 full chunks plus a 160-byte tail.
     */
    private void flushPending() {
        synchronized (this) {
            if (audioTrack == null) return;
            int atPosition = audioTrack.getPlaybackHeadPosition();
            int freeSamples = bufferSize * 2 / 2 -
                    (writtenFrames - atPosition);
            Log.d("media.player", "PUSH at playstate: " + audioTrack.getPlayState() +
                    " at playposition:" + atPosition + " and distance: " + freeSamples);
            if (freeSamples * 2 / 320 > 0) {
                writtenFrames += writeSilence(audioTrack, freeSamples * 2 / 320);
            }
            if (freeSamples * 2 % 320 > 0) {
                // The tail write returns bytes, and halving gives samples: 160 bytes add 80.
                writtenFrames += audioTrack.write(silenceBuffer, 0,
                        freeSamples * 2 % 320) / 2;
            }
            audioTrack.play();
        }
    }

    /**
     * Called with the lock held, only from the periodic listener and WriteThread.
     */
    private void writeNextChunk() {
        switch (state) {
            case IDLE:
            case PAUSE:
                Log.i("media.player", "player muted/paused. no write.");
                break;
            case PLAY:
                //  get next chunk of samples.
                if (!pipe.isEntryDone(playingTag)) {
                    // With bufferSize 1280 and 500 samples queued, 780 are free, so 4 whole chunks
                    // (640 samples) are read from the pipe; fewer than 160 free samples skips the
                    // write.
                    int freeSamples = bufferSize * 2 / 2 -
                            (writtenFrames - audioTrack.getPlaybackHeadPosition());
                    if (freeSamples >= 160) {
                        writtenFrames += writeSamples(audioTrack, freeSamples / 160, playingTag);
                        Log.i("media.player", "AT write frames: " + freeSamples / 160);
                        endPosition = writtenFrames;
                    } else {
                        Log.e("media.player", "AT skip write.");
                    }
                } else {
                    //  if current tag is done.
                    //  peek for next tag.
                    //  if we have next tag.
                    Log.i("media.player", "tag " + playingTag + " played end.");
                    // A finished entry leaves the pipe before the next head is checked.
                    pipe.removeEntry(playingTag);
                    SpeechPipe.SpeechEntry playingSpeech = pipe.getHead();
                    if (playingSpeech != null) {
                        //  if there is more tag,
                        //  sending start message out, then send this tag to AT.
                        //  we do not send end message out.
                        playingTag = playingSpeech.tag;
                        sendStartMessage(playingSpeech.tag, playingSpeech.startIndex, playingSpeech.totalFrames);
                        // Four silent chunks (640 samples) separate back-to-back entries, and only
                        // a new start message, not an end message, marks the switch.
                        writtenFrames += writeSilence(audioTrack, 4);
                        Log.i("media.player", "RT continuely play next speech: " + playingTag);
                    } else {
                        //  or we mark it as stop.
                        //  we sent 4 frames zero after done.
                        //  which will be played follow current content.
                        //  send play end message out. and set current tag zero.
                        //  set state to STOP.
                        writtenFrames += writeSilence(audioTrack, 4);

                        //  in hi6 mode, never set marker.
                        if (!hwHi6Mode) {
                            // The marker sits at the last sample written, so onMarkerReached fires
                            // once the trailing silence has played.
                            audioTrack.setNotificationMarkerPosition(writtenFrames);
                            Log.i("media.player", "end playing tag:" + playingTag +
                                    ", RT set mark " + writtenFrames);
                        }
                        sendEndMessage(playingTag);
                        setState(STOP);
                        // lastTag keeps the finished entry for the 1024 message that a later
                        // release sends.
                        lastTag = playingTag;
                        playingTag = 0;
                    }
                }
                // Marks how far data goes, so WriteThread calls advanceToNext only after the head
                // passes all of it.
                endPosition = writtenFrames;
                break;
            case STOP:
                Log.i("media.player", "at STOP state, feed ZERO 4 frames. rtWriteSamples: " + writtenFrames);
                // STOP keeps the track supplied with silence until advanceToNext, stopPlaying or a
                // mute ends it.
                writtenFrames += writeSilence(audioTrack, 4);
                break;
            default:
                break;
        }
    }

    /**
     * Runs under the lock once the head reaches the end of what was written, reported by the
     * marker or by WriteThread. With nothing queued or a track that is not initialized, it
     * releases the track and posts 1024 for lastTag. Otherwise it starts the head entry on the
     * same track with 4 sample chunks, preceded by 4 silent ones in listener mode.
     */
    private void advanceToNext() {
        //  get next speech tag
        SpeechPipe.SpeechEntry noSpeech = pipe.getHead();
        if (noSpeech == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            releaseTrack();
            setState(IDLE);
            handler.obtainMessage(1024, 16, (int) lastTag).sendToTarget();
            lastTag = 0;
            return;
        }

        //  otherwise start playing the next speech.
        setState(PLAY);
        playingTag = noSpeech.tag;
        sendStartMessage(noSpeech.tag, noSpeech.startIndex, noSpeech.totalFrames);
        if (!hwHi6Mode) {
            writtenFrames += writeSilence(audioTrack, 4);
        }
        writtenFrames += writeSamples(audioTrack, 4, playingTag);
        endPosition = writtenFrames;
    }

    /**
     * Logs head and write progress since the previous call, then keeps both values for the next
     * delta.
     */
    private void logHeadPosition() {
        int currentHead = audioTrack.getPlaybackHeadPosition();
        Log.d("media.player", "RT hdpos:" +
                currentHead + " (" + (currentHead - preRtAtPosition) +
                "). rtWriteS:" + writtenFrames + " (" + (writtenFrames - writtenRtFrames) +
                "). distance:" + (writtenFrames - currentHead));
        preRtAtPosition = currentHead;
        writtenRtFrames = writtenFrames;
    }

    /**
     * nSamples counts 320-byte chunks. When the pipe has no frame, silence is written instead, so
     * the count still advances through gaps. Returns 160 samples per chunk, or the partial total
     * after a short write; only real frames feed the level meter.
     */
    private int writeSamples(AudioTrack track, int nSamples, long tag) {
        int writtenSamples = 0;
        for (int i = 0; i < nSamples; i++) {
            int written = 0;
            if (pipe.readFrame(tag, sampleBuffer)) {
                written = track.write(sampleBuffer, 0, sampleBuffer.length);
                if (written != sampleBuffer.length) {
                    Log.e("media.player", "rt write Samples error.");
                    return writtenSamples + written / 2;
                }
                reportLevel(sampleBuffer, sampleBuffer.length);
            } else {
                written = track.write(silenceBuffer, 0, silenceBuffer.length);
                if (written != silenceBuffer.length) {
                    Log.e("media.player", "rt write Samples error.");
                    return writtenSamples + written / 2;
                }
            }
            writtenSamples += 160;
        }

        return writtenSamples;
    }

    /**
     * bufferSize is the minimum buffer in bytes, raised to at least 1280, and the track gets twice
     * that: a 1600-byte minimum gives a 3200-byte track, which bufferFrameCount counts as 10
     * chunks.
     */
    private AudioTrack createAudioTrack() {
        int sampleRate = AmrCodec.getSampleRate();
        int nMinByte = AudioTrack.getMinBufferSize(sampleRate, 4, 2);
        bufferSize = nMinByte < 1280 ? 1280 : nMinByte;

        Log.i("media.player", "minSize:" + nMinByte +
                " track buffer: " + bufferSize * 2);

        AudioTrack audioTrack = new AudioTrack(
                PocFsm.getMachineType(),
                sampleRate, 4,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize * 2, 1);
        // A track that failed to initialize is released here, and callers treat null as a failed
        // start.
        if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            audioTrack.release();
            Log.e("media.player", "audio track init error.");
            return null;
        }
        audioTrack.setStereoVolume(1.0f, 1.0f);
        return audioTrack;
    }

    /**
     * Sets the field to null before stop and release, so any later holder of the lock sees no
     * track; every caller holds the lock.
     */
    private void releaseTrack() {
        if (audioTrack != null) {
            AudioTrack t = audioTrack;
            audioTrack = null;
            t.stop();
            t.release();
        }
    }

    private void setState(int s) {
        state = s;
    }

    /**
     * Posts 510 only when the level changes. Starting lastLevel at -1 makes the first computed
     * level always go out.
     */
    private int lastLevel = -1;
    private int[] levelHistory = new int[5];
    private void reportLevel(byte[] data, int n) {
        int level = computeLevel(data, n, levelHistory);
        if (level < 0) {
            return;
        }
        if (level != lastLevel) {
            handler.obtainMessage(510, 12, level).sendToTarget();
            lastLevel = level;
        }
    }

    //  levelHistory[0..3] keeps recent peaks, levelHistory[4] is the write index.
    //  returns a level 0..6 every fourth call, -1 otherwise.
    static int computeLevel(byte[] data, int n, int[] levelHistory) {
        int cur = 0;

        // For each i below n/4, the absolute values of the samples at bytes 2i and 2i+2 are each
        // cast to short and summed, and the largest sum is kept; a 320-byte frame gives 80 such
        // sums.
        for (int i = 0; i < n / 4; i++) {
            cur = Math.max(cur, (short) Math.abs(readShortLE(data, i * 2)) +
                    (short) Math.abs(readShortLE(data, i * 2 + 2)));
        }

        // Stores this call's peak at the write index. On the call where the index is 3, slots 0 to
        // 2 are combined with it and the index wraps to 0.
        levelHistory[levelHistory[4]] = cur;
        if (levelHistory[4] == 3) {
            levelHistory[4] = 0;

            for (int j = 0; j < 3; j++) {
                cur = Math.max(cur, levelHistory[j]);
            }

            // The peak of the last four calls is halved and bucketed: a peak of 1000 becomes 500,
            // which gives level 2. levelHistory[4] must be in 0..3 on entry.
            cur = cur >> 1;

            if (cur < 70) {
                return 0;
            }

            if (cur < 180) {
                return 1;
            }

            if (cur < 520) {
                return 2;
            }

            if (cur < 2000) {
                return 3;
            }

            if (cur < 8000) {
                return 4;
            }

            if (cur < 20000) {
                return 5;
            }

            return 6;
        } else {
            levelHistory[4]++;
            return -1;
        }
    }

    /**
     * Reads the two bytes at p as a signed little-endian value; p+2 must not pass the end of data.
     */
    private static short readShortLE(byte[] data, int p) {
        ByteBuffer buffer = ByteBuffer.wrap(data, p, 2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getShort();
    }

    /**
     * nSamples counts 320-byte silent chunks; returns samples written and stops at the first short
     * write.
     */
    private int writeSilence(AudioTrack track, int nSamples) {
        int writtenSamples = 0;
        for (int i = 0; i < nSamples; i++) {
            int written = track.write(silenceBuffer, 0, silenceBuffer.length);
            if (written != silenceBuffer.length) {
                Log.e("media.player", "write zero to Track error, at " +
                        i + " of " + nSamples);
                return writtenSamples + written / 2;
            }
            writtenSamples += 160;
        }

        return writtenSamples;
    }

    /**
     * Track bytes divided by 320, rounded up: 2560 bytes give 8 chunks and 2600 would give 9.
     */
    private int bufferFrameCount() {
        return (bufferSize * 2 +
                320 - 1) /
                320;
    }
}
