/*
 * Callback for a finished OEM tone; NotifySound's listener forwards the tone code to its Handler.
 */
package com.cymero.sdk.entity;

public abstract class OEMToneProgressListener {
	public abstract void onToneStopped(int doneTone);	
}
