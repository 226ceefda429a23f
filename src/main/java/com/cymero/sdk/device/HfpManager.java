/*
 * Wraps the default Bluetooth adapter to list bonded devices and to look one up by address. It
 * keeps at most one BluetoothHeadsetDetector watching a chosen headset. connect always drops the
 * previous detector first. Its listener turns a headset state of 1 into one event code for the
 * sink and any other state into the other, and it ignores output and device status.
 */
package com.cymero.sdk.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.cymero.sdk.device.bluetooth.ScoEventSink;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth headset manager of the FSM: lists the bonded devices and watches the chosen headset,
 * telling the sink in BluetoothScoAudio's event codes.
 */
public class HfpManager {
	private static final int SCO_EV_AudioConnecting = 1072, SCO_EV_Loss = 1080;

	private Context context = null;
	private BluetoothAdapter adapter = null;
	private BluetoothHeadsetDetector detector = null;

	public HfpManager(Context context) {
		this.context = context;
		this.adapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Bonded devices as {name, address}.
	 */
	public List<String[]> listPaired() {
		List<String[]> list = new ArrayList<String[]>();
		// getDefaultAdapter returns null on a device without Bluetooth, so the list is then empty
		// instead of failing.
		if (adapter != null) {
			for (BluetoothDevice dev : adapter.getBondedDevices()) {
				list.add(new String[] { dev.getName(), dev.getAddress() });
			}
		}
		return list;
	}

	public BluetoothDevice find(String address) {
		if (adapter != null && address != null) {
			for (BluetoothDevice dev : adapter.getBondedDevices()) {
				if (address.equals(dev.getAddress()))
					return dev;
			}
		}
		return null;
	}

	public void connect(final String address, boolean watch, final ScoEventSink sink) {
		close();
		// Because close runs first, watch=false or a null address simply stops watching.
		if (!watch || address == null)
			return;
		detector = new BluetoothHeadsetDetector(context, address, new AudioRoute.HeadsetStateListener() {
			@Override
			public void onHeadsetStateChanged(int state) {
				sink.onEvent(address, state == 1 ? SCO_EV_AudioConnecting : SCO_EV_Loss);
			}

			@Override
			public void onOutputStateChanged(int state) {
			}

			@Override
			public void onDeviceStatus(int state) {
			}
		});
	}

	public void close() {
		if (detector != null) {
			detector.disconnectHeadset();
			detector = null;
		}
	}
}
