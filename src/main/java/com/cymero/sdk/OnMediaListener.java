/*
 * Callback contract for push-to-talk media events, installed through SessionApi.setOnMediaListener
 * and reset to null by API.leave. It covers talk requests, playback, speaker activity, transfer
 * statistics and Bluetooth state, and every method must be implemented.
 */
package com.cymero.sdk;

import com.cymero.sdk.entity.HistoryRecord;

public interface OnMediaListener {
	/**
	 * Media初始化完成回调
	 * 
	 * @param userId
	 *            用户ID
	 * @param channelId
	 *            频道ID
	 * @param broken
	 */
	public void onMediaInitializedEnd(int userId, int channelId, int broken);
	
	public void onPttButtonPressed(int userId, int actionFlag);

	/**
	 * ptt请求确认回调
	 * 
	 * @param seqNumber
	 * @param responseCode
	 *            返回码
	 */
	public void onTalkRequestConfirm(int seqNumber, int userId, int result,
			int responseCode, boolean success);
	
	/**
	 * take denied
	 * 
	 * @param userId
	 * @param sessionType
	 * @param channelId
	 */
	public void onTalkRequestDeny(int userId, int sessionType, int channelId);

	/**
	 * 请求进入队列
	 * 
	 * @param userId
	 *            用户ID
	 */
	public void onTalkRequestQueued(int userId, int queueSize,
			int oldSeqNum, int newSeqNum);

	/**
	 * 释放channel回调
	 */
	public void onTalkReleaseConfirm(int seqNumber, int userId);
	
	public void onTalkTransmitBroken(int seqNumber, int channelId);
	/**
	 * 开始播放回调
	 */
	public void onStartPlaying(int seqNumber, int sessionId, int tag,
			int channelId);

	/**
	 * Carries only a sequence number, the same kind of parameter that onStartPlaying receives.
	 */
	public void onPlayStopped(int seqNumber);

	/**
	 * 收到语音speaking
	 * 
	 * @param datalen
	 *            语音数据的长度
	 */
	public void onSomeoneSpeaking(int seqNumber, int sessionId,
			int tag, int userId, int datalen);

	public void onThatoneSayOver(int userId, int channelId);
	
	/**
	 * 当收到attempt的时候回调
	 * 
	 * @param speakerId
	 *            主讲人
	 */
	public void onSomeoneAttempt(int speakerId, int sessionType,
			int channelId);

	public void onThatAttemptQuit(int speakerId, int sessionType, int channelId);

	public void onNewSpeakingCatched(HistoryRecord record);

	/**
	 * 点播语音的回调
	 */
	public void onPlayLastSpeaking(int err, int len);

	/**
	 * The end of on-demand playback reports only an error code, with no length.
	 */
	public void onPlayLastSpeakingEnd(int err);
	
	public void onMediaSenderCutted(int userId, int channelId);
	/**
	 * The send count is a long, while the other counters are int.
	 */
	public void onMediaSenderReport(long sendCount, int byteCount, int lostCount,
			int delayPersecond, int deviationPerSecond);

	public void onMediaReceiverReport(long receiveCount, int byteCount, int lostCount,
	       int delayPersecond, int deviationPerSecond);
	/**
	 * The meter callbacks report only the sequence number and an int event code.
	 */
	public  void      onRecorderMeter(int seqNumber, int event);
	public  void      onPlayerMeter(int seqNumber, int event);

	public void onBluetoothBatteryGet(int value);

	public void onBluetoothConnect(int type);
}
