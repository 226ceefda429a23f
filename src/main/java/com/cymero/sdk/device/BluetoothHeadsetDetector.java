package com.cymero.sdk.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.List;

// check HEADSET profile connection of remote bluetooth device
// target api level 11

@TargetApi(11)
public class BluetoothHeadsetDetector{
	// bluetooth device address
	private String deviceAddress = null;
	
	// bluetooth headset connected
	private boolean connected = false;
	
	// headset callback notification listener
	private AudioRoute.HeadsetStateListener headsetListener = null;
	
	/*
	 * Bluetooth adapter and service
	 */
	
	private BluetoothAdapter bluetoothAdapter = null;
	
	private BluetoothHeadset headset = null;

	
	/**
	 * Closes the HEADSET profile proxy. It does nothing until onServiceConnected has stored a
	 * proxy, and it does not clear the field.
	 */
	public void disconnectHeadset(){
		if(bluetoothAdapter!=null){
			if(headset!=null){
				bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
			}
		}
	}
	
	private class HeadsetServiceListener implements BluetoothProfile.ServiceListener {

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {

			if(profile == BluetoothProfile.HEADSET) {
				headset = (BluetoothHeadset)proxy;
				// check whether the device is connected
				List<BluetoothDevice> devices = headset.getConnectedDevices(); 
				checkConnectedDevices(deviceAddress, devices);
				disconnectHeadset();
			}
		}

		@Override
		public void onServiceDisconnected(int profile) {
			if(profile == BluetoothProfile.HEADSET) {
				headset = null;
			}
		}

		/**
		 * Reports 1 on the first device whose address equals the given one, otherwise 0. A null or
		 * empty list reports 0 unless an earlier check set connected.
		 */
		private void checkConnectedDevices(String address, List<BluetoothDevice> devices){
			if(devices!=null&&devices.size()!=0){
				for(BluetoothDevice dev:devices){
					Log.d("blt.hfp","check "+dev.getName()+" with "+address);
					if(dev.getAddress().equals(address)) {
						connected = true;
						headsetListener.onHeadsetStateChanged(1);
						break;
					}
				}
			}
			
			if(!connected){
				headsetListener.onHeadsetStateChanged(0);				
			}
		}
	
	}
	
	public BluetoothHeadsetDetector(Context context, String bltDeviceAddress,
			AudioRoute.HeadsetStateListener listener){

		deviceAddress = bltDeviceAddress;
		connected = false;
		headsetListener = listener;	
		Log.i("blt.hfp","bluetooth connectivity detecotor for "+deviceAddress);
		
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				
		// set service listener for bluetooth headset				
		HeadsetServiceListener serviceListener = new HeadsetServiceListener();
		
	    // The result arrives asynchronously through the service listener, so the constructor
	    // returns before any state is reported. Without an adapter nothing is reported.
	    if(bluetoothAdapter!=null)
	    	bluetoothAdapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET);
	}



}
