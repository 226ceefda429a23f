/*
 * Plays a tone by its code in place of NotifySound's Handler path, once set on NotifySound.
 */
package com.cymero.sdk.entity;

public interface OEMToneGenerator {
	public void alertTone(int alertTone);
}
