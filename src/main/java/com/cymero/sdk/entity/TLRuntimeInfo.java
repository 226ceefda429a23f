/*
 * Accumulates runtime statistics from construction on: packet and byte counts for each protocol
 * and direction, talk and listen time, and offline episodes. Each put method adds to a running
 * total and each getter returns one, with the network getters summing across UDP and TCP; nothing
 * in the class resets the totals.
 */
package com.cymero.sdk.entity;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class TLRuntimeInfo {
	// 应用启动时间
	private long appStartTime = 0;
	
	private long udpSentPackets = 0;
	private long udpSentBytes = 0;
	private long tcpSentPackets = 0;
	private long tcpSentBytes = 0;
	
	private long udpRecePackets = 0;
	private long udpReceBytes = 0;
	private long tcpRecePackets = 0;
	private long tcpReceBytes = 0;
	
	private long	talkMSeconds = 0;
	private long	listenMSeconds = 0;
	
	private long offlineTimes = 0;
	private long offlineSeconds = 0;
	
	
	public TLRuntimeInfo() {
		this.appStartTime = System.currentTimeMillis();
	}
	
	// 应用启动时间
	public String getAppStartTime() {
		Date date = new Date(this.appStartTime);
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
		// pattern has no year and uses the default time zone.
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss");
		return format.format(date);
	}

	// 每包加上协议头开销: UDP 42 bytes, TCP 66 bytes
	public void putUdpSentBytes(int len) {
		// For example, putUdpSentBytes(100) adds one packet and 142 bytes.
		this.udpSentPackets++;
		this.udpSentBytes += (len + 42);
	}
	
	public void putUdpReceBytes(int len) {
		this.udpRecePackets++;
		this.udpReceBytes += (len + 42);
	}
	
	public void putTcpSentBytes(int len) {
		this.tcpSentPackets++;
		this.tcpSentBytes += (len + 66);
	}
	
	public void putTcpReceBytes(int len) {
		this.tcpRecePackets++;
		this.tcpReceBytes += (len + 66);
	}
	
	// 收发包数
	public long getNetworkPackets() {
		return this.udpSentPackets + this.tcpSentPackets + this.udpRecePackets + this.tcpRecePackets;
	}
	
	// 发送流量
	public long getNetworkSent() {
		return this.udpSentBytes + this.tcpSentBytes;
	}
	
	// 接收流量
	public long getNetworkReceived() {
		return this.udpReceBytes + this.tcpReceBytes;
	}
	
	/**
	 * The argument is added unchanged to talkMSeconds.
	 */
	public void putTalkMSeconds(int seconds) {
		this.talkMSeconds += seconds;
	}
	
	public void putListenMSeconds(int seconds) {
		this.listenMSeconds += seconds;
	}
	
	// 通话时长(发言时间和监听时间)
	public long getTalkMSeconds() {
		return this.talkMSeconds;
	}
	
	public long getListenMSeconds() {
		return this.listenMSeconds;
	}
	
	// 掉线时长
	public void putOfflineSeconds(int seconds) {
		// Each call counts one offline episode; calls with 3 and then 5 give 2 times and 8
		// seconds.
		this.offlineTimes++;
		this.offlineSeconds += seconds ;
	}
	
	public long getOfflineTimes() {
		return this.offlineTimes;
	}
	
	public long getOfflineSeconds() {
		return this.offlineSeconds;
	}
}
