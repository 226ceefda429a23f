/*
 * Holds one history entry, voice or text, with its sender, session, time tag and duration; voice
 * data is attached afterwards through setMediaData.
 */
package com.cymero.sdk.entity;

// 历史记录(语音和文字消息)
public class HistoryRecord {	
	public HistoryRecord(boolean played, int contact, int session, long time, int duration){
		this.played = played;	// 是否已播放
		this.owner = contact;	// 联系人id
		this.session = session;	// 会话id
		this.tag = time;		// 时间戳
		this.duration = duration;
	}
	
	public boolean setMediaData(byte[] data, int dataLen){
		// Returns false and keeps any earlier data when data is null or dataLen exceeds its
		// length. Otherwise the first dataLen bytes are copied into a new array, so later changes
		// to the caller's buffer do not reach the record.
		if ((data == null) || (dataLen > data.length))
			return false;
		
		mediaData = new byte[dataLen];
		System.arraycopy(data, 0, mediaData, 0, dataLen);
		return true;
	}

	public boolean played = true;		// 播放状态
	public int owner = 0;	// 媒体内容来源用户id
	public int session = 0;	// session id
	public long tag = 0;		// 时间戳
	public int duration = 0;	// 持续时间(语音时长)
	public String text = null;	// 文字消息
	public byte[] mediaData = null; // 语音内容
}
