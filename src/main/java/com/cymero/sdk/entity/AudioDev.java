package com.cymero.sdk.entity;

// 音频设备

public class AudioDev {
	//status
	public int status;		// 音频设备状态，正常(已打开),错误,关闭
	public String name;		// 音频设备名称
	public int type;		// 音频设备类型, 参考 Constant.AUDIO_*
	/**
	 * sco and keepOn stay false until set by the caller.
	 */
	public boolean sco;
	public boolean keepOn;
}
