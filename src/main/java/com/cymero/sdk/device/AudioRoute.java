/*
 * Holds the state shared by output routes: the context, whether output is connected, whether the
 * route has started and whether talk is on. Subclasses supply configure and release, and setVolume
 * maps a 0..5 level to a stream volume through Utils.spkAmpR.
 */
package com.cymero.sdk.device;

import android.content.Context;
import android.media.AudioManager;

import com.cymero.sdk.PocFsm;
import com.cymero.sdk.entity.Utils;

/**
 * Base of the voice output routes (speaker, wired headset, Bluetooth SCO). active is true while
 * output is on.
 */
public abstract class AudioRoute {

	/**
	 * Route events for the FSM: SCO/link state 0, 1, 4; output state 0/1; HFP/device state 0, 2, 3.
	 */
	public interface HeadsetStateListener {
		void onHeadsetStateChanged(int state);

		void onOutputStateChanged(int state);

		void onDeviceStatus(int state);
	}

	protected Context context = null;
	protected boolean active = false;
	private boolean running = false;
	private boolean talking = false;

	public AudioRoute(Context context) {
		this.context = context;
	}

	public abstract int configure(long flags);

	public abstract void release();

	public void start() {
		running = true;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isConnected() {
		return active;
	}

	public void connectOutput() {
		active = true;
	}

	public void disconnectOutput() {
		active = true;
	}

	public void turnOffOutput() {
		active = false;
	}

	public void onCallStateChanged(boolean onCall) {
	}

	public void startTalk() {
		talking = true;
	}

	/**
	 * Returns whether talk was on before clearing it, so a second stop in a row returns false.
	 */
	public boolean stopTalk() {
		boolean wasTalking = talking;
		talking = false;
		return wasTalking;
	}

	/**
	 * level 0..5, the SDK's amp rate: the stream volume becomes the share of its maximum that
	 * Utils.spkAmpR names.
	 */
	public void setVolume(int level) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int stream = PocFsm.getMachineType();
		String share = Utils.spkAmpR(level);
		// Strips the trailing percent sign and parses the number. For example, level 1 gives
		// "60%", as HelperTest expects, so a stream maximum of 15 becomes 15*60/100 = 9 by integer
		// division.
		int percent = Integer.parseInt(share.substring(0, share.length() - 1));
		am.setStreamVolume(stream, am.getStreamMaxVolume(stream) * percent / 100, 0);
	}
}
