/*
 * Reads datagrams from the shared socket in a thread and splits them into RTCP control packets and
 * RTP media. It tracks one incoming speech burst at a time through the busy flag, tag, speaker and
 * remote session fields. A sender report, or media arriving with none, opens a burst via
 * startBusyReceiving; a new tag, a bye packet or loop exit closes it via endBusyReceiving. Media
 * payloads go to the SpeechMuxer, while loss and jitter kept in RtpSourceStats are pushed to the
 * SpeechSender and the UI handler. Other RTCP types pass delay, tag and cut events to the sender,
 * and the UI gets JSON strings under message codes 408, 410, 418 and 420.
 */
package com.cymero.sdk.media;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cymero.sdk.API;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

class MediaReceiver extends Thread {
  private volatile int localSessionId = 0;   //local session id(first session id), a fixed value
  private volatile boolean running = false;  //receiving loop is active
  private volatile boolean busy = false;     //true, one 'busyReceiving' is doing
  /**
   * Set when a burst opens; its elapsed time is added to the listen total when the burst closes.
   */
  private long listenStartTime = 0l;

  private int remoteSession = 0;
  private int speakerId = 0;
  private long tag = 0l;   //tag for each SR.
  /**
   * RTP time of the sender report that opened the burst, so summary timestamps are relative to it;
   * 0 when media opened the burst.
   */
  private int baseTs = 0;

  private SpeechSender sender;
  private SpeechMuxer packetSink = null;   //call back for pcm data.

  private DatagramSocket socket = null;

  private UdpTransport datagramReceiver = null;

  private Handler handler = null;

  MediaReceiver(int ssrc, int compactId,
                DatagramSocket sock, String host, int port,
                Handler handler, SpeechSender sender,
                SpeechMuxer packetSink) {
    // The session compared against SDES, SR and APP packets is the compact id; the ssrc
    // argument is not stored.
    this.localSessionId = compactId;

    //----- UDP socket -----|
    this.socket = sock;
    // If the host lookup fails, datagramReceiver stays null and run() returns at once.
    try {
      datagramReceiver = new UdpTransport(this.socket,
        InetAddress.getByName(host), port);
    } catch (UnknownHostException e) {
      Log.e("media.receiver", "unknown media server: " + host);
    }

    //----- call backs -----|
    this.sender = sender;
    this.handler = handler;

    //----- data exchange -----|
    this.packetSink = packetSink;
  }

  void stopRunning() {
    this.running = false;
  }

  boolean isRunning() {
    // Returns the negation of running, so it is true before run() sets the flag and after the loop
    // ends.
    return !this.running;
  }

  /**
   * When idle, a tag above the last one requests a receiver report and gives 1, otherwise -1. When
   * busy, an older tag gives -2, the same tag 0, a newer tag 2. Example: idle with last tag 5, tag
   * 6 gives 1.
   */
  int beginListening(int session, int speaker, int tag) {
    if(!busy) {
      if(tag > this.tag) {
        this.sender.requestReceiverReport();
        return 1;
      } else {
        Log.e("media.receiver", "tcp begin_listening " + speaker + " too late");
        return -1;
      }
    } else {
      if(tag < this.tag){
        Log.e("media.receiver", "tcp begin_listening " + speaker + " too too too late");
        return -2;
      } else if(tag == this.tag){
        Log.i("media.receiver", "tcp begin listening for:" + speaker + " ts:" + tag);
        return 0;
      } else {
        Log.e("media.receiver", "tcp begin_listening " + speaker + " so fast!!!");
        return 2;
      }
    }
  }

  @Override
  public void run() {
    // Returning here leaves running false and closes nothing.
    if (this.socket == null || this.datagramReceiver == null)
      return;

    int nRead;

    final int BUF_SIZE = 2048;
    byte[] buffer = new byte[BUF_SIZE];
    RtcpPacket datagramPacket = new RtcpPacket(buffer, 0);

    int version, payloadType, rtcpLength;
    long packetTime;
    long srcID;
    int rtptime, packetcount, octetcount;
    int reportTimer = 0;
    int cumulative;
    int fraction;

    RtpSourceStats stats = new RtpSourceStats();

    this.running = true;
    while(!Thread.currentThread().isInterrupted() && this.running) {
      try {
        // The 2000 ms timeout applies only during a burst, so a stalled stream still produces
        // receiver reports; 0 blocks without limit while idle.
        this.socket.setSoTimeout( busy ? 2000 : 0);
        nRead = datagramReceiver.receive(datagramPacket);
        API.runtimeInfo.putUdpReceBytes(nRead);
      } catch (SocketTimeoutException e) {
        if (busy) {
          Log.e("media.receiver", "receive media timeout at busyReceiving, req by RR. tag:" + tag);
          sendReceiverReport(stats);
        }
        continue;
      } catch (IOException e) {
        break;
      }

      // Anything under 8 bytes cannot hold the header fields read next.
      if (datagramPacket.getLength() < 8) continue;   //unknown packets.
      packetTime = System.currentTimeMillis();

      //----- get packet info at first 8 byte
      version = (buffer[0] >> 6) & 0x03;
      payloadType = buffer[1] & 0xFF;

      // RTCP is recognised when the version is 2, the type is 200 to 204, and the length value in
      // 32-bit words minus one matches the datagram size. Example: a value of 6 means (6+1)*4 = 28
      // bytes.
      if (version == 2 && payloadType >= 200 && payloadType <= 204
        && (RtpPacket.readInt(buffer, 2, 4) + 1) * 4 == datagramPacket.getLength()) { //RTCP packet
        if (payloadType == 202) { // SDES
          this.remoteSession = RtpPacket.readInt(buffer, 4, 8);
          Log.i("media.receiver", "receive rtcp sdes in: " + remoteSession);
          // An SDES only notifies the sender when its session equals the local compact id.
          if (this.remoteSession == this.localSessionId) {
            sender.onTransInitialized(this.remoteSession);
          } else {
            Log.e("media.receiver", "sdes session id(" + remoteSession + ")"
              + " mismatched curr-session:" + localSessionId);
          }
        } else if (payloadType == 201) {  //RR (receiver report)
          srcID = RtpPacket.readInt(buffer, 4, 8);
          int speakerID = RtpPacket.readInt(buffer, 8, 12);
          float rtd = SenderReportPacket.computeDelay(packetTime, buffer);
          fraction = RtpPacket.readInt(buffer,12, 13);
          cumulative = RtpPacket.readInt(buffer, 13, 16);
          long highest = RtpPacket.readUnsigned(buffer, 16, 20);
          int jitter = RtpPacket.readInt(buffer, 20, 24);
          // Round-trip delay is turned into milliseconds, and the loss fraction out of 256 into a
          // percentage: 64 becomes 25.
          this.notifyRecvStats(highest, (int)(rtd*1000), fraction*100/256, cumulative, jitter);
          this.sender.onTagReceived(speakerID, srcID, (int)highest);
        } else if (payloadType == 204) {  // APP PACKET
          srcID = RtpPacket.readInt(buffer, 4, 8);
          long theTag = RtpPacket.readInt(buffer, 12, 16);
          Log.i("media.receiver", "receive rtcp app, ssrc: " + srcID + " tag " + theTag);
          // APP packets act only when their source equals the local compact id; the subtype byte
          // at offset 16 picks the action.
          if (srcID == this.localSessionId) {
            int subtype = RtpPacket.readInt(buffer, 16, 17);
            if (subtype == 0x04) {      //tag update
              sender.onCutReceived(theTag);
            } else if (subtype == 0x02) {  //report arrival
              sender.onDelayReceived();
            } else if (subtype == 0x05) {
              Log.i("media.receiver", "sender stream terminated.");
            }
          }
        } else if (payloadType == 200) {  // Sender report
          // The previous session is kept so a burst cut short by a new tag is closed under the
          // session it began in, because remoteSession is overwritten next.
          int lastSession = this.remoteSession;
          this.remoteSession = RtpPacket.readInt(buffer, 4, 8);
          long theTag = RtpPacket.readUnsigned(buffer, 8, 12);
          int speakerID = RtpPacket.readInt(buffer, 12, 16);
          rtptime = RtpPacket.readInt(buffer, 16, 20);
          packetcount = RtpPacket.readInt(buffer, 20, 24);
          octetcount = RtpPacket.readInt(buffer, 24, 28);
          Log.i("media.receiver", "receive rtcp sr in session: " + remoteSession + " speaker:" + speakerID + " tag: " + theTag);

          // The sender is notified on every sender report, whatever its session or the busy state.
          sender.onTransInitialized(this.remoteSession);
          // When idle with a matching session, a burst opens with baseTs at this RTP time, so the
          // first summary timestamp is 0. When busy with the same tag, only the report time and
          // summary are updated. When busy with a different tag, the old burst closes and a new
          // one opens. When idle with another session, nothing more happens.
          if (!busy && localSessionId == remoteSession) {
            reportTimer = 0;

            stats.reset();
            this.baseTs = rtptime;

            startBusyReceiving(theTag, speakerID, packetTime);
            notifySummary(rtptime - baseTs, packetcount, octetcount);
          } else if (busy && theTag == tag) {
            stats.setSrTimes(this.tag, packetTime);
            notifySummary(rtptime - baseTs, packetcount, octetcount);
          } else if(busy && theTag != tag) {
            Log.e("media.receiver", "error tag when busy receiving. old:" + tag + " this:" + theTag);
            endBusyReceiving(lastSession, this.speakerId, this.tag);

            reportTimer = 0;

            stats.reset();
            this.baseTs = rtptime;

            startBusyReceiving(theTag, speakerID, packetTime);
            notifySummary(rtptime - baseTs, packetcount, octetcount);
          }
        } else if (payloadType == 203) {
          long ftag = RtpPacket.readUnsigned(buffer, 4, 8);
          Log.i("media.receiver", "receive rtcp bye with tag " + ftag);
          // The burst closes with the stored fields; the tag carried in the bye is only logged.
          if (busy)
            endBusyReceiving(this.remoteSession, this.speakerId, this.tag);
        }
      } else {   //RTP packet
        //----- get packet info ----//
        rtcpLength = datagramPacket.getRtcpLength();
        long timestamp = datagramPacket.getNtpTime();
        srcID = datagramPacket.getSsrc();

        int pt = datagramPacket.getPayloadType();
        //----- onSpeechReceived : callback ------
        if(version == 2 && srcID == this.remoteSession && pt == 114) {
          // Media before any sender report opens a burst itself: sequence tracking is seeded one
          // below this packet's value, baseTs is 0 and the tag is incremented.
          if(!busy) {
            Log.i("media.receiver", "media packet " + rtcpLength + " before SR.");
            reportTimer = 0;

            stats.reset();
            stats.init(rtcpLength - 1);
            this.baseTs = 0;

            this.tag++;
            startBusyReceiving(this.tag, this.speakerId, packetTime);
          }
          int status = stats.updateSeq(rtcpLength);
          // A status of 0 drops the packet before it reaches the muxer or the jitter estimate.
          if(status == 0) continue;

          // Frame count is (payload length + 4) / 12; a payload of 116 gives 120 / 12 = 10 frames,
          // fed from offset 12 after the header.
          int segmentBytes = datagramPacket.getPayloadLength() + 4;
          int sampleFrames = segmentBytes / 12;

          this.packetSink.feedPcm(this.tag, buffer,
            12, sampleFrames);   //set pcm data after the 12-byte header.
          stats.updateJitter(packetTime, timestamp);

          // Frames are counted since the last report; once the count passes 60 a report is sent,
          // so seven 10-frame packets (70) trigger one.
          reportTimer += sampleFrames;
          if (reportTimer > 60) {
            reportTimer = 0;
            sendReceiverReport(stats);
          }
        } else {
          Log.e("media.receiver", "error rtp received, ssrc: " + srcID);
        }
      }
    }
    // An open burst is closed on exit so the muxer still receives endSpeech.
    if(busy)
      endBusyReceiving(this.remoteSession, this.speakerId, this.tag);

    this.running = false;

    if (datagramReceiver != null) {
      datagramReceiver.close();
      datagramReceiver = null;
    }
  }

  //start recording for other's speaking.
  private void startBusyReceiving(long tag, int speaker, long packetTime) {
    // Busy is set before the muxer and sender are told, and the sender's report state restarts at
    // zero with the new tag.
    this.busy = true;
    this.tag = tag;
    this.speakerId = speaker;
    this.packetSink.beginSpeech(remoteSession, this.speakerId, this.tag);

    this.sender.updateReport(0, 0, 0, 0, this.tag, packetTime);
    this.notifyStats(0, 0, 0, 0, 0);

    this.listenStartTime = System.currentTimeMillis();
  }

  //receiving done.
  private void endBusyReceiving(int session, int speaker, long tag) {
    // Session, speaker and tag are passed in because a caller may close a burst under a session
    // other than the current one.
    this.busy = false;
    this.packetSink.endSpeech(session, speaker, tag);

    this.notifyTag(tag);

    int time = (int)(System.currentTimeMillis() - this.listenStartTime);
    API.runtimeInfo.putListenMSeconds(time);
  }

  private void sendReceiverReport(RtpSourceStats stats) {
    // Follows RTP receiver-report arithmetic. Example: cycles 0, maxSeq 109, baseSeq 10 give
    // expected 100; 95 received gives cumulative 5. With srSeq 60 and receivedPrior 57, the
    // interval expects 40 and receives 38, losing 2, so fraction = 2*256/40 = 12.
    int extMaxSeq = stats.cycles + stats.maxSeq;
    int expected = extMaxSeq - stats.baseSeq + 1;
    int cumulative = expected - stats.received;
    int expectedInterval = expected - stats.srSeq;
    int receivedInterval = stats.received - stats.receivedPrior;
    int fraction = 0;

    // Both interval values are computed before this call, so this report uses the previous marks.
    stats.markSenderReport(expected);

    int lostInterval = expectedInterval - receivedInterval;
    // The fraction stays 0 when nothing was expected in the interval, or when duplicates make the
    // loss zero or negative.
    if(expectedInterval != 0 && lostInterval > 0) {
      fraction = (lostInterval << 8) / expectedInterval;
    }
    this.notifyStats(extMaxSeq, 0, fraction, cumulative, stats.jitter);
    this.sender.updateReport(cumulative, fraction, extMaxSeq, stats.jitter, stats.srRtpTs, stats.srArrival);
  }

//--------- call back to UI side ----------------//

  private void notifySummary(int ts, int packets, int bytes) {
    // Sent as message 408; a JSONException is ignored, leaving the fields put so far.
    JSONObject json = new JSONObject();
    try {
      json.put("tag", (long)this.tag);
      json.put("session_id", this.remoteSession);
      json.put("speaker", this.speakerId);
      json.put("timestamp", ts);
      json.put("packets", packets);
      json.put("bytes", bytes);
    } catch (JSONException e) {

    }
    handler.obtainMessage(408, 18, 0,
      json.toString()).sendToTarget();
  }

  private void notifyStats(long maxSeq, int rtt, int fraction, int cumulative, int jitter) {
    // Code 420 carries statistics computed locally.
    JSONObject json = buildStatsJson(maxSeq, rtt, fraction, cumulative, jitter);
    Message message = handler.obtainMessage(420, 18, 0,
      json.toString());
    handler.sendMessage(message);
  }

  private void notifyRecvStats(long maxSeq, int rtt, int fraction, int cumulative, int jitter) {
    // Code 410 carries statistics read from a remote receiver report.
    JSONObject json = buildStatsJson(maxSeq, rtt, fraction, cumulative, jitter);
    Message message = handler.obtainMessage(410, 18, 0,
      json.toString());
    handler.sendMessage(message);
  }

  private JSONObject buildStatsJson(long maxSeq, int rtt, int fraction, int cumulative, int jitter) {
    JSONObject json = new JSONObject();
    try {
      json.put("max_seq", maxSeq);
      json.put("rtt", rtt);
      json.put("fraction", fraction);
      json.put("cumulate", cumulative);
      json.put("jitter", jitter);
    } catch (JSONException e) {

    }
    return json;
  }

  private void notifyTag(long tag) {
    // Code 418 reports the tag of a burst that has just closed.
    JSONObject json = new JSONObject();
    try {
      json.put("tag", tag);
    } catch (JSONException e) {

    }
    handler.obtainMessage(418, 18, 0,
      json.toString()).sendToTarget();
  }
}
