/*
 * Thin pass-through from audio and Bluetooth device calls to the Controller the object was built
 * with. No argument checks or state live here, so accepted values, ranges and returned results are
 * whatever the Controller accepts and reports.
 */
package com.cymero.sdk;

import com.cymero.sdk.entity.AudioDev;
import com.cymero.sdk.entity.OEMToneGenerator;
import com.cymero.sdk.entity.OEMToneProgressListener;

import java.util.List;

public class DeviceApi {

	private Controller controller = null;
	
	public DeviceApi(Controller ctrl) {
		controller = ctrl;
	}

	/**
	 * 设置oem tone生成器
	 * 
	 * @param g
	 *            OEMToneGenerator, the generator
	 */
	public void setOemToneGenerator(OEMToneGenerator g) {
		controller.setToneGenerator(g);
		return;
	}

	/**
	 * 获取oem tone listener
	 * 
	 * @return OEMToneProgressListener, the listener
	 */
	public OEMToneProgressListener getToneProgressListener() {
		return controller.getToneProgressListener();
	}
	
	/**
	 * 设置音量增益
	 * 
	 * @param volume
	 *            增益
	 */
	public void setAudioAmpRate(int volume) {
		// The volume is forwarded unchecked; getAudioAmpRate reads it back from the controller.
		controller.setVolume(volume);
	}
	
	/**
	 * 获取音量增益
	 * 
	 * @return 增益
	 */
	public int getAudioAmpRate() {
		return controller.getVolume();
	}

	/**
	 * 获取系统中配对的蓝牙设备列表
	 * 
	 * @return 设备列表
	 */
	public List<String[]> getPairedBluetooths() {
		return controller.getAudioDeviceList();
	}
	
	/**
	 * set bluetooth on
	 */
	public boolean setBluetoothOn(String name, String address, boolean powerOn) {
		// The boolean result is the controller's, passed back unchanged.
		return controller.chooseHandset(name, address, powerOn);
	}
	
	/**
	 * 以免提模式打开/关闭
	 * 
	 * @param onOff
	 *            是否打开
	 */
	public void setDefaultSpeakerOn(boolean onOff) {
		controller.setSpeakerOn(onOff);
		return;
	}
	
	public AudioDev getCurrentAudioDevice() {
		return controller.getAudioDevice();
	}
}
