/*
 * Callback through which HfpManager reports a headset's link events by address.
 */
package com.cymero.sdk.device.bluetooth;

/**
 * Receives Bluetooth link events as BluetoothScoAudio's SCO_EV_* codes.
 */
public interface ScoEventSink {
	void onEvent(String address, int what);
}
