/*
 * Builds a paired speech sender thread and media receiver thread over one shared datagram socket
 * and destination, then forwards speech-control calls to them. The constructor packs the session
 * type and id into one compact id and hands it to both threads. It starts them only when a socket
 * is given. The receiver is handed the sender so that incoming reports can drive it. After stop()
 * both references are null, so the forwarding methods do nothing, return false or return -3.
 */
package com.cymero.sdk.media;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.net.DatagramSocket;

public class MediaProcessor {
  private int ssrc;
  private String senderName;
  private int compactId;
  private DatagramSocket socket;

  private SpeechSender sender;
  private MediaReceiver receiver;

  private Context context = null;
  private Handler handler = null;
  private int profile = 0;
  private String host;
  private int port;
  private SpeechMuxer speechMuxer = null;

  public MediaProcessor(int ssrc, String senderName,
                        int sessionType, int sessionId, int profile,
                        String host, int port,
                        DatagramSocket socket,
                        Context context, Handler handler,
                        SpeechMuxer speechMuxer) {
    this.ssrc = ssrc;
    this.senderName = senderName;
    // The low 24 bits keep the session id and the low byte of the type becomes the top byte;
    // id 0x12345678 with type 0x80 gives 0x80345678.
    this.compactId = 0xffffff & sessionId; // remove the type.
    this.compactId = ((sessionType & 0xff) << 24 ) | this.compactId;
    this.sender = null;
    this.receiver = null;
    this.socket = socket;
    this.profile = profile;

    this.host = host;
    this.port = port;
    this.context = context;
    this.handler = handler;
    this.speechMuxer = speechMuxer;

    // Without a socket no threads exist, so isSending returns false and beginListening returns -3
    // for this object's whole life.
    if(socket != null)
      this.startThreads();
  }


  public void stop() {
    this.stopThreads();
  }

  /**
   * Each thread is told to end its loop, interrupted to break blocking waits, then joined for at
   * most 100 ms. The references are cleared even if a join times out, so a slow thread may still
   * be finishing.
   */
  private void stopThreads() {
    Log.d("media.Processor", "stop media threads.");
    if(sender != null && sender.isAlive()) {
      sender.endSending();
      sender.interrupt();
      try {
        sender.join(100);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    if(receiver != null && receiver.isAlive()) {
      receiver.stopRunning();
      receiver.interrupt();
      try {
        receiver.join(100);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    sender = null;
    receiver = null;

    Log.d("media.Processor", "media threads stopped .");
  }

  private void startThreads() {
    Log.d("media.Processor", "start media threads.");
    // The sender is built before the receiver because the receiver constructor takes this sender
    // reference; reversing the order would pass null.
    if(sender == null || sender.isRunning()) {
      sender = new SpeechSender(ssrc, senderName, compactId, profile,
        socket, host, port, handler);
      sender.start();
    }

    if(receiver == null || receiver.isRunning()) {
      receiver = new MediaReceiver(ssrc, compactId,
        socket, host, port, handler, sender, speechMuxer);
      receiver.start();
    }
  }

  public boolean isSending() {
    if(sender != null) {
      // Returns whatever startSpeech reports; a missing sender is logged and counts as false.
      return sender.startSpeech();
    } else {
      Log.e("media.Processor", "null sender error.");
      return false;
    }
  }

  public void pauseSender() {
    if(sender != null)
      sender.stopSpeech();
  }

  public int beginListening(int session, int speaker, int tag) {
    if(receiver != null) {
      return receiver.beginListening(session, speaker, tag);
    } else {
      // -3 marks a missing receiver, distinct from the -2 to 2 results the receiver itself
      // returns.
      return -3;
    }
  }

  public void resumeSender() {
    if(sender != null)
      sender.onBeepEnd();
  }

}
