/*
 * On its own thread, starts a SpeechRecorder, keeps it running for about one second, then stops
 * it.
 */
package com.cymero.sdk.device;

import android.util.Log;

import com.cymero.sdk.media.SpeechRecorder;

public class RecorderPermissionThread extends Thread {
	
	public RecorderPermissionThread(){
		
	}
	
	@Override
	public void run(){
		SpeechRecorder recorder =  new SpeechRecorder(null);
		recorder.start();
		try {
			// An interrupt ends the wait early, but the recorder is still stopped.
			sleep(1000);
		} catch (InterruptedException e) {

		}
		recorder.stop(0,0,0L);
		Log.i("rec.permission","recorder permission req thread stopped.");
	}
}
