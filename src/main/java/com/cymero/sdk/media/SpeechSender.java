/*
 * Streams recorded AMR speech over UDP to a media server and drives the control packets around
 * each talk burst. A state machine in state moves from initialization (SDES announcements) to an
 * idle INITIALIZED state, then through INTERRUPT (waiting for a tag), SPEECHING and SPEECH_PENDING
 * (draining the recorder) and back. Public callbacks set volatile flags or change state and call
 * interrupt() to wake the sending thread, and run() acts on them at its next pass. Results go back
 * to the caller through the shared Handler as numbered messages.
 */
package com.cymero.sdk.media;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cymero.sdk.API;
import com.cymero.sdk.entity.AmrCodec;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送者发言过程中发送数据，发言时主动发送RTCP包的逻辑封装
 */
class SpeechSender extends Thread {

	private volatile boolean running = false;
	// 状态相关值定义
	private volatile int state = SENDER_STATE_INITIALIZE_PENDING;
	/**
	 * Values of state; speaking states are entered only after onTransInitialized has moved the
	 * sender to INITIALIZED.
	 */
	private static final int SENDER_STATE_INITIALIZED = 55;
	private static final int SENDER_STATE_INITIALIZE_PENDING = 50;
	private static final int SENDER_STATE_INITIALIZE_WAITING = 52;
	private static final int SENDER_STATE_INTERRUPT = 60;
	private static final int SENDER_STATE_SPEECH_PENDING = 70;
	private static final int SENDER_STATE_SPEECHING = 65;
	private volatile boolean stopPending = false;
	/**
	 * Stage 1 until onBeepEnd sets 2; the loop sets 3 once the recorder hold is released.
	 */
	private volatile int beepStage = 1;
	/**
	 * Counts SPEECHING passes since the tag arrived; pinned at 30 after release, so the release
	 * runs once per speech.
	 */
	private volatile int muteCount = 0;
	private volatile boolean rtcpPending = false; // 发送类SR
	private volatile boolean rrRequested = false; // 发送类SDES
	private int ssrc;
	private String senderName;
	private volatile int sessionId;
	/**
	 * Per-packet counter for audio packets, raised on every send and reset to 1 by startNewSpeech.
	 */
	private volatile int sequence = 1;
	/**
	 * Tag of the current speech, set only by onTagReceived; the low 32 bits go out as arg2 of
	 * Handler messages.
	 */
	private volatile long tag = 0;
	private boolean redundancyEnabled = false;

	private DatagramSocket socket = null;
	private UdpTransport rtpSender = null;
	private Handler handler = null;
	private SpeechRecorder recorder = null;

	private boolean talkTimerStarted = false;
	private long talkStartTime = 0;
	private long lastActivityTime;

	/**
	 * Backing store for senderReport, which updateReport fills and run() sends when rtcpPending is
	 * set.
	 */
	private byte[] rtcpBuffer = new byte[52];
	private TimedPacket senderReport = new TimedPacket(rtcpBuffer, 0);
	/**
	 * Keeps the last three audio packets so redundant mode can resend up to two of them.
	 */
	private PacketHistory history = new PacketHistory();

	SpeechSender(int ssrc, String senderName, int compactId, int profile, DatagramSocket socket, String server,
			int port, Handler handler) {
		this.ssrc = ssrc;
		this.senderName = senderName;

		this.sessionId = compactId;
		this.socket = socket;
		try {
			// If the host cannot be resolved, rtpSender stays null and run() returns at once.
			rtpSender = new UdpTransport(socket, InetAddress.getByName(server), port);
		} catch (UnknownHostException e) {
			Log.e("media.sender", "unknown media server: " + server);
		}
		this.handler = handler;

		Log.d("media.sender", "start SpeechSender with session:" + sessionId);

		// Profile 2 turns on redundant packets, which move frame data from offset 16 to 18.
		redundancyEnabled = profile == 2;
		String addr = socket.getLocalAddress().getHostAddress();
		Log.i("media.sender", addr + " wifi on is " + redundancyEnabled);

		recorder = new SpeechRecorder(handler);
	}

	// 结束发送线程
	void endSending() {
		// Only a sender that is still speaking posts 1046; the loop stops at its next check of
		// running.
		if (state == SENDER_STATE_SPEECHING) {
			handler.obtainMessage(1046, 16, (int) tag)
					.sendToTarget();
		}
		running = false;
		if (recorder != null) {
			recorder.stop(sessionId, 0, 0);
		}
	}

	/**
	 * Returns the negation of running, so it is true before run() sets the flag and after the loop
	 * has ended.
	 */
	boolean isRunning() {
		return !running;
	}

	/*
	 * 开始发言。
	 * 
	 * @return true 开始过程成功 false 开始过程失败。
	 */
	boolean startSpeech() {
		if (state == SENDER_STATE_INITIALIZE_WAITING || state == SENDER_STATE_INITIALIZE_PENDING) {
			Log.e("media.sender", "start speech in error state: " + state);
			return false;
		}
		// A speech still draining in SPEECH_PENDING resumes under the same tag instead of starting
		// over.
		if (state == SENDER_STATE_SPEECH_PENDING) {
			recorder.start();

			state = SENDER_STATE_SPEECHING;
		} else {
			startNewSpeech();
		}
		if (!talkTimerStarted) {
			talkTimerStarted = true;
			talkStartTime = System.currentTimeMillis();
		}
		return true;
	}

	/**
	 * From INITIALIZED, starts recording and enters INTERRUPT with stopPending set, so the woken
	 * loop sends a fresh report and waits for onTagReceived; in other states only the counters
	 * reset.
	 */
	private void startNewSpeech() {
		tag = 0;
		sequence = 1;
		lastActivityTime = System.currentTimeMillis();
		Log.i("media.sender", "sender startNewSpeech, state:" + state);
		if (state == SENDER_STATE_INITIALIZED) {
			recorder.start();

			this.stopPending = true;
			state = SENDER_STATE_INTERRUPT;
			interrupt();
		}
	}

	void stopSpeech() {
		Log.i("media.sender", "sender stopSpeech, state:" + state);
		boolean mustReport = false;
		// A speaking sender moves to SPEECH_PENDING so the loop sends the frames still recorded
		// before BYE.
		if (state == SENDER_STATE_SPEECHING) {
			recorder.stop(sessionId, ssrc, tag);
			state = SENDER_STATE_SPEECH_PENDING;
		} else if (state == SENDER_STATE_INTERRUPT) {
			// No tag came yet, so the recorder stops with tag 0 and the loop sends BYE from
			// INITIALIZED.
			recorder.stop(sessionId, ssrc, 0);
			this.stopPending = true;
			state = SENDER_STATE_INITIALIZED;
			interrupt();
			mustReport = true;
		}
		if (talkTimerStarted) {
			talkTimerStarted = false;
			int duration = (int) (System.currentTimeMillis() - talkStartTime);
			// Only an abandoned request (no tag yet) lasting over 750 ms is reported; every timed
			// burst adds to the talk total.
			if (mustReport && duration > 750) {
				handler.obtainMessage(58, 10, duration).sendToTarget();
			}
			API.runtimeInfo.putTalkMSeconds(duration);
		}
	}

	void onBeepEnd() {
		if (beepStage == 1) {
			beepStage = 2;
		}
	}

	// 收到抢麦返回值
	void onDelayReceived() {
		Log.i("media.sender", "delay received, in state: " + state);
		handler.obtainMessage(1048, 16, (int) tag)
				.sendToTarget();
	}

	/**
	 * Ends the speech in any talking state; stopPending makes the INITIALIZED branch send BYE and
	 * the timestamp message.
	 */
	void onCutReceived(long cutTag) {
		Log.i("media.sender", "cut received " + cutTag + " in state: " + state);
		if (state == SENDER_STATE_SPEECHING || state == SENDER_STATE_INTERRUPT
				|| state == SENDER_STATE_SPEECH_PENDING) {
			handler.obtainMessage(1046, 16, (int) tag)
					.sendToTarget();

			if (state == SENDER_STATE_SPEECHING) {
				recorder.stop(sessionId, ssrc, tag);
			} else if (state == SENDER_STATE_INTERRUPT) {
				recorder.stop(sessionId, ssrc, 0);
			}
			this.stopPending = true;
			state = SENDER_STATE_INITIALIZED;
			interrupt();
		}
	}

	void onTagReceived(int session, long tag, int delay) {
		lastActivityTime = System.currentTimeMillis();
		// A repeated tag is ignored while in INTERRUPT; a tag seen while INITIALIZED makes the
		// loop send BYE again.
		if (state == SENDER_STATE_INTERRUPT && this.tag != tag) {
			this.muteCount = 0;
			this.beepStage = 1;
			this.tag = tag;

			state = SENDER_STATE_SPEECHING;
			handler.obtainMessage(1016, 16, (int) tag)
					.sendToTarget();
			JSONObject data = new JSONObject();
			try {
				data.put("session_id", sessionId).put("tag", tag)
						.put("red_en", redundancyEnabled ? "yes" : "no");
			} catch (JSONException e) {
			}
			handler.obtainMessage(416, 18, 0,
					data.toString()).sendToTarget();
		} else if (state == SENDER_STATE_INITIALIZED) {
			this.stopPending = true;
			interrupt();
		}
	}

	// 响应初始化完毕消息
	void onTransInitialized(int session) {
		// 50 and 52 are INITIALIZE_PENDING and INITIALIZE_WAITING, and 55 is INITIALIZED.
		if (session == sessionId && (state == 50 || state == 52)) {
			state = 55;
			JSONObject data = new JSONObject();
			try {
				data.put("session_id", sessionId);
			} catch (JSONException e11) {
			}
			handler.obtainMessage(412, 18, 0,
					data.toString()).sendToTarget();
		} else if (session != sessionId) {
			Log.e("media.sender", "setMediaTransInitialized " + session + ", sender sessionId = "
					+ sessionId);
		}
	}

	// 主动请求登录者状态（发送此RTCP报文）
	void requestReceiverReport() {
		rrRequested = true;
		// Only the long-sleeping states need waking; faster states see the flag within one
		// interval.
		if (state == SENDER_STATE_INITIALIZED || state == SENDER_STATE_INITIALIZE_WAITING) {
			interrupt();
		}
	}

	/**
	 * Stores the fields in senderReport; the next pass sends it with type 201 at the top of the
	 * loop.
	 */
	void updateReport(int count, int type, int ssrc, int rtpTime, long ntpSec, long ntpMSec) {
		senderReport.baseSeconds = ntpSec;
		senderReport.startMillis = ntpMSec;
		senderReport.setHeader(type, count);
		senderReport.setSourceId(ssrc);
		senderReport.setTimestamp(rtpTime);
		rtcpPending = true;
		if (state == SENDER_STATE_INITIALIZED) {
			interrupt();
		}
	}

	// 主循环
	@Override
	public void run() {
		// A failed host lookup in the constructor ends the thread here without entering the loop.
		if (socket == null || rtpSender == null) {
			return;
		}

		// 400 bytes hold the largest redundant packet: 18 + 9*12 = 126 bytes of primary frames
		// plus two history blocks of 5 + 108 bytes gives 352.
		byte[] amrFrame = new byte[20 * 20];
		RtcpPacket amrFramePacket = new RtcpPacket(amrFrame, 0);
		amrFramePacket.setType(114);
		long[] ids = new long[0];
		amrFramePacket.setSourceIds(ids);

		byte[] senderBuffer = new byte[52];
		RtpPacket speakerPacket = new RtpPacket(senderBuffer, 0);
		byte[] reportMemoBuffer = new byte[52];

		// Frames per second is the sample rate over 160 samples; for example at 8000 Hz that is 50
		// per second and 20 ms per frame.
		long frameTimeInMs = 1000 / (AmrCodec.getSampleRate() / 160);
		long beginTime = System.currentTimeMillis();
		long lastReadTime = beginTime;
		long lastRtcpTime = beginTime;

		int amrFrameSize = 0;

		int rtpSequence = -1;

		TextPacket textPacket = new TextPacket(reportMemoBuffer, 0);
		SenderReportPacket senderReportPacket = new SenderReportPacket(reportMemoBuffer, 0);

		int rrFailedCount = 0;
		// Each run starts over in initialization regardless of earlier state.
		state = SENDER_STATE_INITIALIZE_PENDING;
		running = true;
		while (running) {
			beginTime = waitFrameInterval(beginTime, frameTimeInMs);

			// 先看RR的状态
			if (rrRequested) {
				// Requested reports are answered first, before the state branch, on whatever pass
				// the flag is seen.
				handler.obtainMessage(426, 12, 0, null)
						.sendToTarget();
				sendSdes(speakerPacket, textPacket);
				rrRequested = false;
			}

			// 再看SR的状态
			if (rtcpPending) {
				// Cleared here before the switch, so the SR branch of sendRtcpReport fires only if
				// updateReport sets the flag again after this check.
				rtcpPending = false;
				sendReceiverReportWithSr(speakerPacket, beginTime, senderReport);
				lastRtcpTime = beginTime;
			}

			switch (state) {
			case SENDER_STATE_INITIALIZE_WAITING:
				sendSdes(speakerPacket, textPacket);
				break;
			case SENDER_STATE_INITIALIZE_PENDING:
				// With 20 ms frames this sends SDES once per second for nine passes, then falls
				// back to WAITING, which sends every 10 seconds.
				++rrFailedCount;
				if (rrFailedCount < 10) {
					handler.obtainMessage(426, 12, 0, null)
							.sendToTarget();
					sendSdes(speakerPacket, textPacket);
				} else {
					state = SENDER_STATE_INITIALIZE_WAITING;
				}
				break;
			case SENDER_STATE_INITIALIZED:
				// Set by stopSpeech, onCutReceived and onTagReceived; sends BYE then the 406
				// timestamp message with the last tag.
				if (stopPending) {
					stopPending = false;
					sendBye(speakerPacket, reportMemoBuffer);
					Log.i("media.sender", "report 1 speaker 73 for tag:" + this.tag);
					sendTimestampMessage(this.tag);
					stopPending = false;
				}
				break;
			case SENDER_STATE_INTERRUPT:
				// First pass after startNewSpeech: counters, report statistics and history start
				// from zero for the new speech.
				if (stopPending) {
					stopPending = false;
					rtpSequence = 0;
					rrFailedCount = 0;
					senderReportPacket.reset();

					sendReceiverReport(speakerPacket, beginTime, rtpSequence, senderReportPacket);
					lastRtcpTime = beginTime;

					amrFrameSize = 0;
					history.reset();
				} else {
					++rtpSequence;
					// At 40 ms per pass, 125 passes is about 5 seconds without a tag; the timeout
					// is reported once with tag 0.
					if (rtpSequence == 125) {
						Log.i("media.sender", "media no net when trying sr.");
						reportRrTimeout(0);
					}
					// Repeats the report every 800 ms until onTagReceived moves the state on.
					if (beginTime - lastRtcpTime > 800 || rtcpPending) {
						sendRtcpReport(speakerPacket, beginTime, rtpSequence, senderReportPacket);
						lastRtcpTime = beginTime;
						amrFrameSize = 0;
					}
				}
				break;

			case SENDER_STATE_SPEECHING:
				++rtpSequence;
				// A report goes out after 4 s, after more than 2500 audio bytes since the last
				// one, or on request.
				if (beginTime - lastRtcpTime > 4000 || amrFrameSize > 2500 || rtcpPending) {
					// 发送类SR包的条件
					sendRtcpReport(speakerPacket, beginTime, rtpSequence, senderReportPacket);
					lastRtcpTime = beginTime;
					amrFrameSize = 0;
				}
				// lastActivityTime is refreshed by each tag; 4.5 s without one posts a timeout and
				// restarts the wait.
				if (beginTime - lastActivityTime > 4500) {
					reportRrTimeout(tag);
					lastActivityTime = beginTime;
				}
				// On the first pass of a speech the recorder is held and dropFrames(100) is
				// called, muting the start.
				if (muteCount == 0) {
					recorder.hold(true);
					recorder.dropFrames(100);
				}
				++muteCount;
				// Released after 30 passes (1.2 s at 40 ms) or earlier when onBeepEnd has run.
				if (muteCount == 30 || beepStage == 2) {
					Log.i("media.sender", "setRecordPaused false muteCount:" + muteCount
							+ " beep end:" + beepStage);
					beepStage = 3;
					muteCount = 30;
					recorder.hold(false);
				}

				// Returns 0 until 120 ms have passed since the last read, so audio goes out every
				// third pass at 40 ms.
				int amrCount = readFrame(amrFrame, beginTime, lastReadTime);
				if (amrCount > 0) {
					// 16 header bytes plus 12 per frame; 9 frames give 124 bytes, of which 108 are
					// payload.
					int length = 16 + 12 * amrCount;
					// 给amrFrame打封包
					length = packRedundancy(amrFrame, amrFramePacket, amrCount, length);
					// 将amr封包发送出去
					int udpLength = sendRtpPacket(amrFramePacket, rtpSequence, length
							- 16);
					lastReadTime = beginTime;
					senderReportPacket.accumulate(1, udpLength);
					amrFrameSize += udpLength;
					saveFrame(amrFrame, rtpSequence, amrCount);
				}
				break;

			case SENDER_STATE_SPEECH_PENDING:
				++rtpSequence;
				// A zero count ends the speech with BYE once the recorder is empty; within 120 ms
				// of the last read the frames still wait for the next read.
				amrCount = readFrame(amrFrame, beginTime, lastReadTime);
				if (amrCount > 0) {
					int length = 16 + 12 * amrCount;
					length = packRedundancy(amrFrame, amrFramePacket, amrCount, length);
					int udpLength = sendRtpPacket(amrFramePacket, rtpSequence, length
							- 16);
					lastReadTime = beginTime;

					senderReportPacket.accumulate(1, udpLength);
					amrFrameSize += udpLength;
				} else if (beginTime - lastReadTime >= 120) {
					// 录音数据已读完，发送BYE
					sendBye(speakerPacket, reportMemoBuffer);
					// Same BYE and timestamp sequence as the INITIALIZED branch, then the sender
					// goes idle.
					Log.i("media.sender", "report 2 speaker 73 for tag:" + this.tag);
					sendTimestampMessage(this.tag);
					state = SENDER_STATE_INITIALIZED;
				}
				break;
			}
		}
		running = false;
		if (rtpSender != null) {
			rtpSender.close();
			rtpSender = null;
		}
	}

	/**
	 * Called after sending, so history holds only earlier packets when the next one is packed.
	 */
	private void saveFrame(byte[] amrFrame, int sequence, int count) {
		// 记录帧
		if (redundancyEnabled) {
			history.store(sequence, count, amrFrame, 18);
		} else {
			history.store(sequence, count, amrFrame, 16);
		}
	}

	/**
	 * Frames are read into the buffer after the header, at 18 in redundant mode to leave room for
	 * two count bytes.
	 */
	private int readFrame(byte[] amrFrame, long beginTime, long lastReadTime) {
		int amrCount = 0;
		// 读取录音数据包
		if (beginTime - lastReadTime >= 120) {
			if (redundancyEnabled) {
				amrCount = recorder.readFrames(3, 9, amrFrame, 18);
			} else {
				amrCount = recorder.readFrames(3, 9, amrFrame, 16);
			}
		}
		return amrCount;
	}

	/**
	 * Byte 17 holds the primary payload size; 6 frames give 72, and length grows from 88 to 90
	 * before history is appended.
	 */
	private int packRedundancy(byte[] amrFrame, RtcpPacket amrFramePacket, int amrCount, int length) {
		if (redundancyEnabled) { // 冗余模式下追加历史帧
			amrFrame[17] = (byte) (amrCount * 12);
			length += 2;
			amrFramePacket.setType(115);
			length = packRedundantFrames(amrFrame, length);
		}
		return length;
	}

	// 最多支持2帧的冗余
	private int packRedundantFrames(byte[] amrFrame, int length) {
		// Appends up to two earlier packets, most recent first, stopping at the first one history
		// does not hold.
		int amrLength = 0;
		int i = 0;
		for (i = 0; i < 2; i++) {
			amrLength = history.load(i + 1, amrFrame, 1 + length);
			if (amrLength <= 0) {
				break;
			} else {
				// Each block is one size byte, then 4 + 12*count bytes from history; 6 frames give
				// a size byte of 76 and add 77 bytes.
				amrFrame[length] = (byte) (amrLength * 12 + 4);
				length += 5 + amrLength * 12;
			}
		}
		// Byte 16 records how many history blocks were appended, from 0 to 2.
		amrFrame[16] = (byte) i;
		return length;
	}

	/**
	 * Returns header plus payload bytes sent, or 0 if the send throws, which adds nothing to the
	 * report totals.
	 */
	private int sendRtpPacket(RtcpPacket amrFramePacket, int rtpSequence, int length) {
		amrFramePacket.setPadding(false);
		amrFramePacket.setNtpTime(ssrc);
		amrFramePacket.setRtpTime(sessionId);
		amrFramePacket.setRtcpLength(sequence++);
		// Passes the tick count times 160, which grows by 160 per pass even on passes with no
		// audio.
		amrFramePacket.setSsrc(rtpSequence * 160);
		amrFramePacket.extendPayload(length);
		try {
			rtpSender.send(amrFramePacket);
			API.runtimeInfo.putUdpSentBytes(length + 16 + 42);
		} catch (IOException e) {
			return 0;
		}
		return length + 16;
	}

	/**
	 * Sleeps what is left of the interval since the previous pass; an interrupt returns the real
	 * time so the loop acts at once.
	 */
	private long waitFrameInterval(long beginTime, long frameTimeInMs) {
		long current = System.currentTimeMillis();
		long sleepTime = frameIntervalFor(state, frameTimeInMs) - (current - beginTime);
		long now = current;
		if (sleepTime > 0) {
			try {
				sleep(sleepTime);
				now += sleepTime;
			} catch (InterruptedException e) {
				now = System.currentTimeMillis();
			}
		}
		return now;
	}

	/**
	 * INITIALIZED sleeps 30 minutes and relies on interrupt() to wake; speaking states run every
	 * two frame times.
	 */
	private long frameIntervalFor(int state, long frameTimeInMs) {
		if (state == SENDER_STATE_INITIALIZED) {
			return 1000 * 60 * 30;
		}
		if (state == SENDER_STATE_INITIALIZE_PENDING) {
			return frameTimeInMs * 50;
		}
		if (state == SENDER_STATE_INITIALIZE_WAITING) {
			return frameTimeInMs * 500;
		}
		return frameTimeInMs * 2;
	}

	private void sendTimestampMessage(long tag) {
		JSONObject data = new JSONObject();
		try {
			data.put("timestamp", tag);
		} catch (JSONException e11) {
		}
		Message msg = handler.obtainMessage(406, 18, 0, data.toString());
		handler.sendMessage(msg);
	}

	/**
	 * Posts message 414 with the tag as JSON; a JSONException leaves the object empty.
	 */
	private void reportRrTimeout(long tag) {
		Log.e("media.sender", "report RR timeout for tag:" + tag);
		JSONObject data = new JSONObject();
		try {
			data.put("timestamp", tag);
		} catch (JSONException e11) {
		}
		Message msg = handler.obtainMessage(414, 18, 0, data.toString());
		handler.sendMessage(msg);
	}

	// 发报文
	private void sendRtcp(RtpPacket packet) {
		// A failed send posts 428 instead of throwing, so the loop keeps running.
		try {
			rtpSender.sendPacket(packet);
			API.runtimeInfo.putUdpSentBytes(packet.length);
		} catch (IOException e) {
			handler.obtainMessage(428, 12, 0, null)
					.sendToTarget();
		}
	}

	/**
	 * Type 202 carries the sender name, with a count of 1 for the text item.
	 */
	private void sendSdes(RtpPacket rtpPacket, TextPacket textPacket) {
		textPacket.setText(senderName);
		rtpPacket.initHeader(202, ssrc, sessionId);
		rtpPacket.setCsrcCount(1);
		rtpPacket.appendPayload(textPacket);
		sendRtcp(rtpPacket);
	}

	private void sendRtcpReport(RtpPacket rtpPacket, long beginTime, int sequence, SenderReportPacket senderReportPacket) {
		// Attaches the stored senderReport when a request is pending; otherwise the report carries
		// only local statistics.
		if (rtcpPending) { // 需要马上处理一个RTCP请求
			Log.i("media.sender", "forceSendingRTCP_RR send SR with RR.");
			sendSenderReport(rtpPacket, beginTime, sequence, senderReportPacket, senderReport);
			rtcpPending = false;
		} else {
			sendReceiverReport(rtpPacket, beginTime, sequence, senderReportPacket);
		}
	}

	private void sendSenderReport(RtpPacket rtpPacket, long beginTime, int sequence, SenderReportPacket senderReportPacket, TimedPacket timedPacket) {
		fillSenderReport(rtpPacket, beginTime, sequence, senderReportPacket);
		rtpPacket.setCsrcCount(1);
		timedPacket.setWallClock(beginTime);
		rtpPacket.appendPayload(timedPacket);
		sendRtcp(rtpPacket);
	}

	private void sendReceiverReport(RtpPacket rtpPacket, long beginTime, int sequence, SenderReportPacket senderReportPacket) {
		fillSenderReport(rtpPacket, beginTime, sequence, senderReportPacket);
		rtpPacket.setCsrcCount(0);
		sendRtcp(rtpPacket);
	}

	private void fillSenderReport(RtpPacket rtpPacket, long beginTime, int sequence, SenderReportPacket senderReportPacket) {
		senderReportPacket.fillReport(beginTime, sequence);
		rtpPacket.initHeader(200, ssrc, sessionId);
		rtpPacket.appendPayload(senderReportPacket);
	}

	/**
	 * Type 203 with no payload; the buffer argument is not read.
	 */
	private void sendBye(RtpPacket rtpPacket, byte[] senderBuffer) {
		rtpPacket.initHeader(203, ssrc, sessionId);
		rtpPacket.setCsrcCount(0);
		sendRtcp(rtpPacket);
	}

	/**
	 * Sends the stored fields from updateReport alone, with no local statistics.
	 */
	private void sendReceiverReportWithSr(RtpPacket rtpPacket, long beginTime, TimedPacket timedPacket) {
		rtpPacket.initHeader(201, ssrc, sessionId);
		rtpPacket.setCsrcCount(1);
		timedPacket.setWallClock(beginTime);
		rtpPacket.appendPayload(timedPacket);
		sendRtcp(rtpPacket);
	}

	/**
	 * Three fixed 116-byte slots used as a ring; each slot holds a count byte, a 4-byte timestamp
	 * and up to 9 frames of 12 bytes (113 bytes).
	 */
	private class PacketHistory {
		List<byte[]> frames = new ArrayList<byte[]>();
		byte[] firstSlot = new byte[116];
		byte[] secondSlot = new byte[116];
		byte[] thirdSlot = new byte[116];
		private int filledCount = 0;
		private int nextSlot = 0;

		PacketHistory() {
			frames.add(firstSlot);
			frames.add(secondSlot);
			frames.add(thirdSlot);
		}

		void reset() {
			filledCount = 0;
			nextSlot = 0;
		}

		// 存放历史帧。
		void store(int index, int size, byte[] amr, int pos) {
			frames.get(nextSlot)[0] = (byte) size;
			// The timestamp is the packet's tick count times 160, matching the value sent with
			// that packet.
			RtcpPacket.writeLong(index * 160L, frames.get(nextSlot), 1, 5);
			System.arraycopy(amr, pos, frames.get(nextSlot), 5, size * 12);
			nextSlot = (nextSlot + 1) % 3;
			// filledCount grows to 3 and stays there, bounding which indexes load will serve.
			filledCount = (filledCount >= 2) ? 3 : (filledCount + 1);
		}

		// 获取历史帧。
		int load(int index, byte[] amr, int pos) {
			if (index > filledCount) {
				return 0;
			}
			// Index 1 is the newest slot; after storing into slots 0 and 1, nextSlot is 2, so
			// load(1) reads slot 1 and load(2) slot 0.
			int number = (nextSlot + 3 - index) % 3;
			byte count = frames.get(number)[0];
			System.arraycopy(frames.get(number), 1, amr, pos, 4 + count * 12);
			return count;
		}
	}
}
