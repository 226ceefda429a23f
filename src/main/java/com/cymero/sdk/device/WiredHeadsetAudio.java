/*
 * Routes call audio to a wired headset through AudioManager and reports each change to the
 * listener. connectOutput and disconnectOutput both set communication mode with the headset on and
 * report 1; turnOffOutput restores normal mode with the headset off and reports 0.
 */
package com.cymero.sdk.device;

import android.content.Context;
import android.media.AudioManager;

public class WiredHeadsetAudio extends AudioRoute {

	private AudioManager audioManager = null;
    private HeadsetStateListener callback = null;
	private static int inCallMode = AudioManager.MODE_IN_COMMUNICATION;
		
	public WiredHeadsetAudio(Context ctx, HeadsetStateListener listener) {
		super(ctx);
		
		this.callback = listener;
    	this.audioManager = (AudioManager) ctx
                .getSystemService(Context.AUDIO_SERVICE);
    }
	
	@Override
	public void release() {
		// Turns output off first only when active, then leaves normal mode set with the
		// speakerphone on.
		if(active)
		{
			turnOffOutput();
			active = false;
		}
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(true);
	}
	
	@Override
	public int configure(long flags) {
		// Flags are ignored.
		return 0;
	}
	
    @Override
	public void connectOutput() {
		super.connectOutput();
		audioManager.setMode(inCallMode);
        audioManager.setWiredHeadsetOn(true);
		callback.onOutputStateChanged(1);
	}
	
	@Override
	public void turnOffOutput() {
		super.turnOffOutput();
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setWiredHeadsetOn(false);
		callback.onOutputStateChanged(0);
	}
	
	@Override
	public void disconnectOutput() {
		super.disconnectOutput();
		audioManager.setMode(inCallMode);
	    audioManager.setWiredHeadsetOn(true);
		callback.onOutputStateChanged(1);
	}
	
}
