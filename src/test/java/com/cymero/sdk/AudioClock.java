/*
 * Robolectric shadow of AudioTrack that answers the SDK's marker and period calls.
 * native_set_pos_update_period registers the track in a static list. tick walks a copy of that
 * list and fires events through AudioTrack's own postEventFromNative, so the track's listener runs
 * as it would on a device. A track leaves the list only once it is not playing and is
 * uninitialized.
 */
package com.cymero.sdk;

import android.media.AudioTrack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part of AudioTrack: Robolectric plays what is written at once but never reports
 * positions. This keeps the marker and the notification period and, on each tick, reports a new
 * position to playing tracks, and the marker once playback has reached it, as the audio system
 * would.
 */
@Implements(AudioTrack.class)
public class AudioClock extends ShadowAudioTrack {
	private static final int NATIVE_EVENT_MARKER = 3, NATIVE_EVENT_NEW_POS = 4;
	private static final List<AudioTrack> tracks = new ArrayList<AudioTrack>();

	@RealObject
	private AudioTrack track;
	private int marker, period;
	private boolean markerReported;

	@Implementation
	protected int native_set_marker_pos(int position) {
		marker = position;
		// Setting a marker re-arms it, so each new marker is reported once.
		markerReported = false;
		return AudioTrack.SUCCESS;
	}

	@Implementation
	protected int native_get_marker_pos() {
		return marker;
	}

	@Implementation
	protected int native_set_pos_update_period(int frames) {
		period = frames;
		synchronized (tracks) {
			if (!tracks.contains(track))
				tracks.add(track);
		}
		return AudioTrack.SUCCESS;
	}

	static void tick() {
		List<AudioTrack> now;
		synchronized (tracks) {
			// The copy is taken under the lock, so the list can change while events are being
			// posted.
			now = new ArrayList<AudioTrack>(tracks);
		}
		for (AudioTrack t : now) {
			AudioClock clock = Shadow.extract(t);
			// Paused or stopped tracks get no events but stay listed, so they get events again
			// once playing resumes.
			if (t.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
				if (t.getState() == AudioTrack.STATE_UNINITIALIZED)
					synchronized (tracks) {
						tracks.remove(t);
					}
				continue;
			}
			// A tick that reports the marker skips that tick's position event. For example, with
			// marker 800 and the head at 800, only the marker is posted, and later ticks post new
			// positions again.
			if (clock.marker > 0 && !clock.markerReported && t.getPlaybackHeadPosition() >= clock.marker) {
				clock.markerReported = true;
				post(t, NATIVE_EVENT_MARKER);
			} else if (clock.period > 0) {
				post(t, NATIVE_EVENT_NEW_POS);
			}
		}
	}

	private static void post(AudioTrack t, int what) {
		// Reflection reaches the private static postEventFromNative with a weak reference to the
		// track, the event code and zero arguments.
		ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
				ClassParameter.from(Object.class, new WeakReference<AudioTrack>(t)), ClassParameter.from(int.class, what),
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
	}
}
