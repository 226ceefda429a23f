/*
 * Collects incoming speech into a SpeechPipe that it shares with a SpeechPlayer, and asks the
 * player to play each new entry unless undisturbed mode is on. Callers run beginSpeech, then
 * feedPcm for each piece of data, then endSpeech. At the end, endSpeech copies the entry's encoded
 * frames into a HistoryRecord and posts it to the handler as message 540. In undisturbed mode the
 * entry is then removed, because nothing will play it.
 */
package com.cymero.sdk.media;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.cymero.sdk.entity.AmrCodec;
import com.cymero.sdk.entity.HistoryRecord;

public class SpeechMuxer {

    private SpeechPlayer player = null;
    private SpeechPipe pipe = null;
    private Handler handler = null;
    /**
     * Holds 72000 bytes, which is 6000 frames of 12 bytes each; that is the most endSpeech asks
     * readFrames for.
     */
    private byte[] pcmBuffer = new byte[24000 * 3];
    private volatile boolean undisturbed = false;
    /**
     * Identifies the speech begun most recently; endSpeech works from these values, and its own
     * parameters appear only in the log.
     */
    private int sessionId = 0;
    private int speaker = 0;
    private long tag = 0;
    public SpeechMuxer(Context context, Handler handler) {

        AmrCodec codec = new AmrCodec(2);
        codec.initialize(0);

        this.handler = handler;

        pipe = new SpeechPipe(codec);

        player = new SpeechPlayer(context, handler, pipe);
    }

    /**
     * Clears only this reference, because the player got the pipe in its constructor and keeps it.
     * After this, beginSpeech skips addEntry, endSpeech returns at once and feedPcm drops its
     * data.
     */
    public void releasePipe() {
        pipe = null;
    }

    public void pump() {
        player.pump();
    }

    public void enableHwHi6Mode(boolean enable) {
        player.enableHwHi6Mode();
    }

    /**
     * Turning undisturbed on stops any current playback at once, while turning it off affects only
     * speech begun later.
     */
    public void setUndisturbed(boolean mute) {
        Log.i("media.mux", "set undistube state to: " + mute);
        if (undisturbed && !mute) {
            undisturbed = false;
        } else if (!undisturbed && mute) {
            undisturbed = true;
            player.stopPlaying();
        }
    }

    public void setTempMute(boolean mute) {
        player.setTempMute(mute);
    }

    void beginSpeech(int sessionId, int speaker, long tag) {
        Log.i("media.mux", "new pipe record for: " + tag);
        this.sessionId = sessionId;
        this.speaker = speaker;
        this.tag = tag;
        if (pipe != null) {
            pipe.addEntry(tag, sessionId, speaker);
        }
        if (!undisturbed) {
            //  request play speech, i.e. put to play-list, and send message to 
            //  activity.
            player.requestPlay(tag);
        }
    }

    void endSpeech(int sessionId, int speaker, long tag) {
        if (pipe == null) return;
        Log.i("media.mux", "end pipe record for:" + tag +
                " of " + speaker);
        this.pipe.endEntry(this.tag, this.speaker);

        //  in end speech, we make catch record message out.
        int n = pipe.readFrames(this.tag, pcmBuffer, 6000);
        // Entries of 25 frames or fewer give no record, as in SpeechRecorder.stop.
        if (n <= 25) {
            n = 0;
        }

        if (n > 0) {
            Log.i("media.mux", "catched: lastSpeaking from " + speaker +
                    " tag " + this.tag + " find frames:" + n);
            HistoryRecord item = new HistoryRecord(undisturbed, this.speaker,
                    this.sessionId, this.tag,
                    n * 2);
            // Each frame is 12 bytes, so 100 frames give 1200 bytes of media.
            item.setMediaData(pcmBuffer, n * 12);
            handler.obtainMessage(540, 12, speaker, item).sendToTarget();
        }

        // An undisturbed entry was never requested for play, so it is removed here after capture.
        if (undisturbed) {
            pipe.removeEntry(this.tag);
        }
    }

    void feedPcm(long tag, byte[] data, int dataStart, int length) {
        if (pipe != null) {
            pipe.appendFrames(tag, data, dataStart, length);
        }
    }
}
