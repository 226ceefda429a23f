/*
 * Routes audio output to the loudspeaker through AudioManager and reports each change to the
 * HeadsetStateListener as 1 for on or 0 for off. configure stores a route state from flags, and
 * connectOutput reads that state to choose between reporting "on" at once or 700 ms later through
 * the handler. turnOffOutput clears any pending handler work before reporting 0, and release calls
 * it only while the route is active.
 */
package com.cymero.sdk.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

public class AudioRouteSpeaker extends AudioRoute {
	private AudioManager audioManager = null;

	private Handler handler = null;
	
	private HeadsetStateListener routeListener = null;
	
	private int routeState = 0;
	
	private static int audioMode = AudioManager.MODE_NORMAL;
	
	@SuppressLint("HandlerLeak")
	public AudioRouteSpeaker(Context context, HeadsetStateListener listener){
		super(context);
		
		routeListener = listener;
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
			}
		};
	}
	
	@Override
	public void release(){
		if(active){
			turnOffOutput();
	
			active = false;
		}
	}
	
	@Override
	public int configure(long flags){
		int prev = routeState;
		// Only bit 0x40 counts: flags 0x41 give state 1, flags 0x01 give state 0; the previous
		// state is returned.
		if((flags&0x40L)>0){
			routeState =1;
		}else{
			routeState = 0;
		}
		return prev;
	}

	@Override
	public void connectOutput(){
		super.connectOutput();
		audioManager.setMode(audioMode);
		if(routeState == 1){
			// With A2DP on, the "on" report is posted 700 ms later, and turnOffOutput cancels it
			// if it runs first.
			if(audioManager.isBluetoothA2dpOn()){
				audioManager.setSpeakerphoneOn(true);	
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						routeListener.onOutputStateChanged(1);
					}
				}, 700);
			}else{
				// bluetooth a2dp is off, notify at once
				audioManager.setSpeakerphoneOn(true);
				routeListener.onOutputStateChanged(1);
			}
		}else{
			audioManager.setSpeakerphoneOn(true);
			routeListener.onOutputStateChanged(1);	
		}
	}
	
	@Override
	public void turnOffOutput(){
		super.turnOffOutput();
		// A delayed "on" report from connectOutput must not follow this "off".
		handler.removeCallbacksAndMessages(null);
		audioManager.setSpeakerphoneOn(false);
		routeListener.onOutputStateChanged(0);
	}
	
	@Override
	public void disconnectOutput(){
		super.disconnectOutput();
		audioManager.setMode(audioMode);
		audioManager.setSpeakerphoneOn(true);
		routeListener.onOutputStateChanged(1);				
	}
}
