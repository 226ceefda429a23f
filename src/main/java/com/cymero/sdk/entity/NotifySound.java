/*
 * Routes notify tones either to an OEMToneGenerator, once one is set, or else to the Handler as
 * message 1066 with arg1 16 and the tone as arg2. The listener from getToneProgressListener posts
 * that same message when an OEM tone stops, so the Handler sees both paths the same way.
 */
package com.cymero.sdk.entity;

import android.os.Handler;

public class NotifySound {
	public final static String TAG = "NotifySound.media";

	// --------- 提示音类型	--------- //
	public static final int MEDIA_ON				= 1;
	public static final int MEDIA_OFF				= 2;
	public static final int MEDIA_OTHER_ON		= 3;
	public static final int MEDIA_OTHER_OFF		= 4;
	public static final int MEDIA_KNOCK			= 5;
	public static final int MEDIA_ERROR			= 6;
	public static final int SILENCE				= 7;
	public static final int NOISE				= 8;
	public static final int NOTE					= 9;
	
	public static final int DIALOG_MIC_ON		= 10;
	public static final int DIALOG_SPK_ON		= 11;
	public static final int DIALOG_IN			= 12;
	public static final int DIALOG_CHANGE		= 13;
	public static final int DIALOG_OUT			= 14;
	public static final int SMS_IN				= 15;
	public static final int VIBRATOR			= 16;
	
	private Handler handler = null;

	public NotifySound(Handler handler) {
		this.handler = handler;
	}

	public OEMToneProgressListener getToneProgressListener() {
		return new OEMToneProgressListener(){
			@Override
			public void onToneStopped(int tone) {
				if (handler != null)
					handler.obtainMessage(1066, 16, tone).sendToTarget();				
			}};
	}
	
	/**
	 * Null until setOemToneGenerator is called; setting it back to null restores the Handler path.
	 */
	private OEMToneGenerator toneGenerator = null;
	public void setOemToneGenerator(OEMToneGenerator toneGenerator) {
		this.toneGenerator = toneGenerator;
	}
	
	/**
	 * Without a generator the Handler is used directly, so it must be non-null at that point.
	 */
	public void playNotifySound(int sound) {
		if (toneGenerator != null)
			toneGenerator.alertTone(sound);
		else 
			this.handler.obtainMessage(1066, 16, sound).sendToTarget();
	}
}
