/*
 * Plays one stored speech of raw 12-byte codec frames through a streaming mono 16-bit AudioTrack.
 * play copies the frames into pcmBuffer, opens a track, prefills it with decoded 320-byte PCM
 * frames and starts it. The track's periodic callback then decodes up to four frames at a time.
 * When the frames run out, it sets a marker and feeds silence until the marker callback releases
 * the track and posts 1036. The callbacks read and change the track and the frame counters while
 * holding the object's monitor.
 */
package com.cymero.sdk.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import com.cymero.sdk.PocFsm;
import com.cymero.sdk.entity.AmrCodec;

import org.json.JSONException;
import org.json.JSONObject;

public class LastSpeechPlayer {

	private Context context = null;
	private Handler handler = null;
	private AmrCodec codec = null;
	private AudioTrack track = null;
	private int markerPosition = 0;

	/**
	 * Holds the copied speech; a buf longer than 72000 bytes (6000 frames) makes the copy in
	 * playBuffer throw.
	 */
	private byte[] pcmBuffer = new byte[72000];
	private int totalFrames = 0;
	private int frameIndex = 0;
	private int playIndex = 0;

	private int bufferBytes = 0;
	private int lastProgress = -1;
	private int[] levelStats = new int[5];

	public LastSpeechPlayer(Context context, Handler hdl) {
		this.context = context;
		this.handler = hdl;
		this.codec = new AmrCodec(1);
		this.codec.initialize(0);
	}

	public void stop() {
		releaseTrack();
	}

	public boolean play(int speechIndex, byte[] buf) {
		Log.i("last.speech.player", "audio track play back @" + speechIndex
				+ " len: " + buf.length);
		this.playIndex = speechIndex;
		if (playBuffer(buf)) {
			JSONObject jobj = new JSONObject();
			try {
				// Twice the frame count: a 600-byte speech holds 50 frames and reports 100.
				jobj.put("dur10ms", 2 * buf.length / 12);
				jobj.put("play_idx", playIndex);
			} catch (JSONException e) {
			}
			handler.obtainMessage(544, 12, playIndex, jobj.toString())
					.sendToTarget();
			return true;
		} else {
			return false;
		}
	}

	public int stopAndGetIndex() {
		releaseTrack();
		return playIndex;
	}

	private boolean playBuffer(byte[] buf) {
		// Earlier playback is torn down under the lock, so its callbacks see a null track, and
		// the new speech is taken in under it too.
		synchronized (this) {
			if (track != null) {
				track.stop();
				track.release();
				track = null;
			}
			System.arraycopy(buf, 0, pcmBuffer, 0, buf.length);
			totalFrames = (buf.length / 12);
			frameIndex = 0;
		}
		track = openTrack();
		if (track == null) {
			return false;
		}

		// 640 samples is four decoded frames of 160 samples, matching the four frames each
		// periodic callback writes.
		int ret = track.setPositionNotificationPeriod(640);
		if (ret != AudioTrack.SUCCESS) {
			Log.e("last.speech.player", "set callback error play last speaker");
			track.stop();
			track.release();
			track = null;
			return false;
		}
		track.setPlaybackPositionUpdateListener(new PlaybackListener());

		markerPosition = 0;
		// markerPosition is zero here, so the whole prefill is requested: a 4096-byte buffer gives
		// 2048 / 160 + 2 = 14 frames.
		int playFrames = getPrefillFrames() - (markerPosition / 160);
		if (playFrames > 0) {
			int framesLeft = totalFrames - frameIndex;
			int leftReq = framesLeft > playFrames ? playFrames : framesLeft;
			int playedFrames = writeDecoded(pcmBuffer, frameIndex, leftReq,
					track);
			markerPosition += playedFrames * 160;
			frameIndex = playedFrames;

			// A speech shorter than the prefill is padded with silence and frameIndex moves past
			// totalFrames, so the first periodic callback goes straight to the marker; 5 frames
			// against 14 add 9 silent ones and leave markerPosition at 2240.
			if (playedFrames < playFrames) {
				// zero frames
				int zeros = playFrames - playedFrames;
				int zeroPlayFrames = writeSilence(zeros, track);
				markerPosition += (zeroPlayFrames * 160);
				frameIndex += zeroPlayFrames;
			}
			Log.i("last.speech.player", "first req " + leftReq
					+ " frames and played " + playedFrames + " and reach "
					+ frameIndex);
		}
		track.play();

		return true;
	}

	private void releaseTrack() {
		synchronized (this) {
			if (track != null) {
				AudioTrack tmptrack = track;
				track = null;
				tmptrack.stop();
				tmptrack.release();
			}
			frameIndex = 0;
		}
	}

	private AudioTrack openTrack() {
		bufferBytes = getTrackBufferSize();
		AudioTrack track = newAudioTrack(bufferBytes);
		if (track != null) {
			track.setStereoVolume(1.0f, 1.0f);
		}
		return track;
	}

	private int getTrackBufferSize() {
		int minSize = AudioTrack.getMinBufferSize(AmrCodec.getSampleRate(),
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// Twice the platform minimum with a 4096-byte floor: a minimum of 1600 gives 3200, raised
		// to 4096; a negative error code also ends as 4096.
		int trackBuffer = minSize * 2;
		if (trackBuffer < 4096) {
			trackBuffer = 4096;
		}

		Log.i("last.speech.player", "minSize:" + minSize + " track buffer: "
				+ trackBuffer);
		return trackBuffer;
	}

	private AudioTrack newAudioTrack(int trackSize) {
		AudioTrack track = new AudioTrack(PocFsm.getMachineType(),
				AmrCodec.getSampleRate(), AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferBytes,
				AudioTrack.MODE_STREAM);

		// An uninitialised track is released and null returned, so playBuffer reports failure.
		if (track.getState() == AudioTrack.STATE_UNINITIALIZED) {
			track.release();
			track = null;
			Log.e("last.speech.player", "audio track init error.");
		}
		return track;
	}

	private int writeSilence(int zeros, AudioTrack track) {
		byte[] zeroBuffer = new byte[320];
		for (int i = 0; i < 320; i++)
			zeroBuffer[i] = 0;
		int offset = 0;
		for (offset = 0; offset < zeros; ++offset) {
			if (track.write(zeroBuffer, 0, 320) < 0) {
				Log.e("last.speech.player", "write zero to Track error ");
				break;
			}
		}
		return offset;
	}

	private int writeDecoded(byte[] data, int framePos, int frames,
			AudioTrack track) {
		byte[] amrFrame = new byte[13];
		byte[] pcmBuf = new byte[320];
		int i = 0;
		// Each stored 12-byte frame gets header byte 4 to form a 13-byte codec frame, decodes to
		// 320 PCM bytes and is written; the count stops at the first failed write.
		for (i = 0; i < frames; i++) {
			amrFrame[0] = 4;
			for (int j = 0; j < 12; j++) {
				amrFrame[j + 1] = data[(framePos + i) * 12 + j];
			}
			codec.decodeFrame(amrFrame, 0, 13, pcmBuf, 0);
			if (track.write(pcmBuf, 0, 320) < 0) {
				Log.e("last.speech.player", "write to AudioTrack error ");
				break;
			}
			sendProgress(pcmBuf, 320);
		}
		return i;
	}

	// compute the progress data
	private void sendProgress(byte[] buf, int len) {
		int progress = SpeechPlayer.computeLevel(buf, len, levelStats);
		// Only changed non-negative levels are posted as 510, so repeated levels send nothing.
		if (progress >= 0 && progress != lastProgress) {
			handler.obtainMessage(510, 12, progress).sendToTarget();
			lastProgress = progress;
		}
	}

	private int getPrefillFrames() {
		// Frames that fill the track buffer plus two: bufferBytes / 2 samples over 160 samples per
		// frame.
		return ((bufferBytes / 2) / 160) + 2;
	}
	
	private class PlaybackListener implements AudioTrack.OnPlaybackPositionUpdateListener {

		@Override
		public void onMarkerReached(AudioTrack aTrack) {
			synchronized (LastSpeechPlayer.this) {
				if (track != null) {
					track.stop();
					track.release();
					track = null;
					frameIndex = 0;
				}
			}
			handler.obtainMessage(1036, 16, playIndex)
					.sendToTarget();
		}

		@Override
		public void onPeriodicNotification(AudioTrack aTrack) {
			synchronized (LastSpeechPlayer.this) {
				if (track == null) {
					Log.e("last.speech.player",
							"audioTrack is null when playLast.");
					return;
				}
				int framesLeft = totalFrames - frameIndex;
				if (framesLeft <= 0) {
					// A zero marker position means none is set yet, so the marker is placed once
					// at all samples written so far, and silence keeps the track running up to it.
					if (track.getNotificationMarkerPosition() == 0) {
						track.setNotificationMarkerPosition(markerPosition);
						Log.i("last.speech.player", "set mark " + markerPosition);
					}
					
					int nZeros = writeSilence(4, track);
					markerPosition += nZeros * 160;
				} else {
					int refFrames = framesLeft > 4 ? 4 : framesLeft;
					int nFrames = writeDecoded(pcmBuffer, frameIndex,
							refFrames, track);
					markerPosition += nFrames * 160;
					frameIndex += nFrames;

					// zero frames
					if (nFrames < 4) {
						int zeros = 4 - nFrames + 1;
						int nZeros = writeSilence(zeros, track);
						markerPosition += nZeros * 160;
						frameIndex += nZeros;
					}
				}
			}
		}
		
	}
}
