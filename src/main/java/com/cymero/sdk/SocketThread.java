/*
 * Receives length-prefixed, zlib-compressed JSON frames from a TCP socket on its own thread and
 * forwards each one to an Android Handler. run reads a 4-byte header and takes the body length
 * from its last two bytes. It then reads the body, inflates it to UTF-8 text and hands it to
 * dispatchMessage, which picks a message what and arguments from the JSON code field. Read
 * failures go through handleReceiveError, which closes the stream and notifies the error callback
 * only when the socket was still open. shutdown, called from another thread, closes the stream and
 * clears the volatile running flag to end the loop.
 */
package com.cymero.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A null inputStream is the state the loop and every helper check to mean reading has stopped,
 * whether after an error, a shutdown or a failed getInputStream.
 */
public class SocketThread extends Thread {

	private Controller controller;
	/**
	 * run switches its read timeout per frame: none while waiting for a header, 5000 ms while
	 * reading a body.
	 */
	private Socket socket;
	private InputStream inputStream;
	/**
	 * Receives every decoded message, with the raw JSON text as Message.obj.
	 */
	private Handler handler;

    /**
     * volatile so that a shutdown call from another thread is seen by the loop in run.
     */
    private volatile boolean running = false;
    /**
     * Told the failing stage (1 short header, 2 short body, 3 I/O exception) when reading stops
     * while the socket is still open.
     */
    private MessageConnection.SocketErrorCallback listener = null;

    //接收唤醒类
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Shared by every decompress call, which holds the class lock while it uses it; a message's
     * decoded output is taken from it 16384 bytes at a time.
     */
    private static byte[] inflateBuffer = new byte[16384];

	public SocketThread(Controller controller,
						Handler handler,
						Socket socket,
						MessageConnection.SocketErrorCallback listener) {
		this.handler = handler;
		this.socket = socket;
		this.controller = controller;
		this.listener = listener;

		try {
			// On failure the stream stays null, so run only idles in its 100 ms sleep loop until
			// shutdown.
			this.inputStream = this.socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// controller is used here only as a Context to reach the power service.
		PowerManager pm = (PowerManager) controller.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off; acquireWakeLock takes it
		// briefly for each received frame.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlgebraPOC.receiver");
	}

	/**
	 * Closing the stream unblocks a read that run is waiting in. Closing it also closes the
	 * socket, so the resulting IOException reaches handleReceiveError with the socket already
	 * closed, and nothing is reported to the listener. The loop exits at its next check of
	 * running.
	 */
	public void shutdown() {
        if (inputStream != null) {
            try {
                inputStream.close();
                inputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        running = false;
	}

	@SuppressLint("Wakelock")
	@Override
	public void run() {
		byte[] data;
        int len;
        byte[] head = new byte[4];

		//接收线程
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		running = true;
		while (running) {
            // After an error or shutdown the stream is null; nothing in this class reopens it, so
            // the thread waits in 100 ms steps until running is cleared.
            if (inputStream == null) {
                try {
                    sleep(100);
                } catch (InterruptedException ignored) {}
                continue;
            }
			try {
                // No timeout while waiting for a header, since the link may stay idle for any
                // length of time between frames.
                socket.setSoTimeout(0);

                len = readFully(head.length, head);
                // A null stream here means shutdown ran during the read, so the short count is not
                // treated as an error.
                if (inputStream == null) continue;
                // A short count means a read returned -1 at end of stream, or 0, before all four
                // bytes arrived.
                if (head.length != len) {
                    Log.i("msg.processor", "tcp read get len: " + len);
                    handleReceiveError(1);
                    continue;
                }

                // The body length comes only from header bytes 2 and 3, so it lies in 0..65535.
                len = readLength(head, 0);
                data = new byte[len];

                // Once a header has arrived the body must follow within 5 seconds; a stall throws
                // SocketTimeoutException, an IOException, which lands in stage 3.
                socket.setSoTimeout(5000);

                len = readFully(data.length, data);
                if (inputStream == null) continue;
                if (data.length != len) {
                    handleReceiveError(2);
                    continue;
                }

                // Held 500 ms per full frame so the device stays awake while the message is
                // decoded and handed to the handler.
                acquireWakeLock();
                // Counts the body plus the 4 header bytes, e.g. 300 + 4 = 304.
                API.runtimeInfo.putTcpReceBytes(len + 4);
			} catch (IOException e) {
                handleReceiveError(3);
                continue;
			}
            // Runs outside the try, so only socket failures count as receive errors; a body that
            // is not valid deflate is skipped and the loop reads the next frame.
            String original = decompress(data);
            if (original == null) {
                continue;
            }

            try {
                // A body that is not JSON or has no code field throws JSONException, and that
                // frame is dropped without notice.
                dispatchMessage(original);
            } catch (JSONException ignored) {}
        }

        // Reached only after running is cleared; closes the stream if shutdown did not already.
        if (inputStream != null) {
            try {
                inputStream.close();
                inputStream = null;
            } catch (IOException ignored) {}
        }
	}

	/**
	 * Inflates a zlib body buffer by buffer until it ends, so a message of any size is returned
	 * whole. It returns null when the data is not valid deflate.
	 */
	public static synchronized String decompress(byte[] compressed) {
		String data = null;
		Inflater decompressor = new Inflater();
		try {
			decompressor.setInput(compressed, 0, compressed.length);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int bytes;
			// inflate returns 0 when it needs more input, so a truncated body ends the loop with
			// the text inflated so far rather than null. Example: a 40000-byte result comes out in
			// chunks of 16384, 16384 and 7232 bytes.
			while (!decompressor.finished() && (bytes = decompressor.inflate(inflateBuffer)) > 0) {
				out.write(inflateBuffer, 0, bytes);
			}

			// Decoded only after all chunks are collected, so a multibyte UTF-8 character split
			// across two buffers is kept whole.
			data = out.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DataFormatException e) {
			e.printStackTrace();
		} finally {
			// end releases the Inflater's native memory on every path, including after a
			// DataFormatException.
			decompressor.end();
		}

		return data;
	}

    /**
     * Loops because one read may return fewer bytes than asked. It returns need when all bytes
     * arrived, or the count so far if the stream became null in between. As soon as a read yields
     * no bytes it returns that read's raw result (-1 or 0) and drops the count already read.
     * Callers compare the result with need. With need 0 it returns 0 at once.
     */
    private int readFully(int need, byte[] data) throws IOException {
        int recv = 0;
        int receLen = 0;
        while (recv < need) {
            if (inputStream == null) {
                break;
            }

            receLen = inputStream.read(data, recv, need - recv);
            if (receLen <= 0) {
                return receLen;
            }

            recv += receLen;
        }

        return recv;
    }

    @SuppressLint("Wakelock")
    private void acquireWakeLock() {
        // acquire wake lock,if not released & time out will auto release
        if (wakeLock != null && !wakeLock.isHeld()) {
            // Not re-acquired while held, so a burst of frames does not stack holds; the lock ends
            // 500 ms after the first of them.
            wakeLock.acquire(500);
        }
    }

    /**
     * what names the event, and obj carries the full JSON text. arg2 is 0 for success or a plain
     * event and -1 for the failed variant, so each ok/failed pair shares one what, e.g. login_ok
     * and login_failed both use 102. arg1 is 40 or 14 depending on the code. getString throws
     * JSONException when code is missing, which run swallows.
     */
    private void dispatchMessage(String data) throws JSONException {
        Log.i("msg.processor", "--R " + data);

        Message msg;

        JSONObject object = new JSONObject(data);
        String code = object.getString("code");
        switch (code) {
            case "session_call_failed":
                handler.obtainMessage(352, 40, -1, data).sendToTarget();
                break;
            case "session_established":
                handler.obtainMessage(354, 40, 0, data).sendToTarget();
                break;
            case "session_join_failed":
                handler.obtainMessage(388, 40, -1, data).sendToTarget();
                break;
            case "session_join_ok":
                handler.obtainMessage(388, 40, 0, data).sendToTarget();
                break;
            case "session_reject_ok":
                handler.obtainMessage(390, 40, 0, data).sendToTarget();
                break;
            case "session_released":
                handler.obtainMessage(356, 40, 0, data).sendToTarget();
                break;
            case "heartbeat_pong":
                msg = handler.obtainMessage(106, 40, 0, data);
                handler.sendMessage(msg);
                break;
            case "heartbeat_ping":
                msg = handler.obtainMessage(110, 14, 0, data);
                handler.sendMessage(msg);
                break;
            case "reconnect_failed":
                msg = handler.obtainMessage(104, 40, -1, data);
                handler.sendMessage(msg);
                break;
            case "reconnect_ok":
                msg = handler.obtainMessage(104, 40, 0, data);
                handler.sendMessage(msg);
                break;

            case "log_out_ok":
                msg = handler.obtainMessage(114, 40, 0, data);
                handler.sendMessage(msg);
                break;

            case "register_user_failed":
                msg = handler.obtainMessage(100, 40, -1, data);
                handler.sendMessage(msg);
                break;
            case "register_user_ok":
                msg = handler.obtainMessage(100, 40, 0, data);
                handler.sendMessage(msg);
                break;
            // Sent exactly as login_failed is, what 102 with arg2 -1, so the handler can only tell
            // the two apart by reading obj.
            case "redirect":
                msg = handler.obtainMessage(102, 40, -1, data);
                handler.sendMessage(msg);
                break;

            case "login_failed":
                msg = handler.obtainMessage(102, 40, -1, data);
                handler.sendMessage(msg);
                break;
            case "login_ok":
                msg = handler.obtainMessage(102, 40, 0, data);
                handler.sendMessage(msg);
                break;
            case "shake_screen_ok":
                msg = handler.obtainMessage(212, 14, 0, data);
                handler.sendMessage(msg);
                break;
            case "shake_screen":
                msg = handler.obtainMessage(216, 14, 0, data);
                handler.sendMessage(msg);
                break;
            case "peer_status_update":
                msg = handler.obtainMessage(204, 14, 0, data);
                handler.sendMessage(msg);
                break;

            case "talk_listen":
                msg = handler.obtainMessage(404, 14, 0, data);
                // The only delayed dispatch: talk_listen is queued 50 ms later, so messages sent
                // right after it can reach the handler first.
                handler.sendMessageDelayed(msg, 50);
                break;

            case "session_presence_update":
                msg = handler.obtainMessage(358, 14, 0, data);
                handler.sendMessage(msg);
                break;
            case "current_session":
                msg = handler.obtainMessage(350, 40, 0, data);
                handler.sendMessage(msg);
                break;

            case "presence_room_add":
                msg = handler.obtainMessage(370, 14, 0, data);
                handler.sendMessage(msg);
                break;
            case "presence_room_del":
                msg = handler.obtainMessage(372, 14, 0, data);
                handler.sendMessage(msg);
                break;
            case "presence_del":
                msg = handler.obtainMessage(382, 14, 0, data);
                handler.sendMessage(msg);
                break;
            case "presence_add":
                msg = handler.obtainMessage(380, 14, 0, data);
                handler.sendMessage(msg);
                break;
            case "all_friends":
                msg = handler.obtainMessage(210, 40, 0, data);
                handler.sendMessage(msg);
                break;
            case "change_nickname_ok":
                msg = handler.obtainMessage(200, 40, 0, data);
                handler.sendMessage(msg);
                break;
            case "change_password_ok":
                msg = handler.obtainMessage(206, 40, 0, data);
                handler.sendMessage(msg);
                break;
            case "change_password_faild":
                msg = handler.obtainMessage(206, 40, -1, data);
                handler.sendMessage(msg);
                break;
            case "set_user_status_ok":
                msg = handler.obtainMessage(208, 40, 0, data);
                handler.sendMessage(msg);
                break;

            case "channel_removed":
                msg = handler.obtainMessage(306, 14, 0, data);
                handler.sendMessage(msg);
                break;
            case "channel_added":
                msg = handler.obtainMessage(304, 14, 0, data);
                handler.sendMessage(msg);
                break;
            case "channel_list":
                msg = handler.obtainMessage(300, 40, 0, data);
                handler.sendMessage(msg);
                break;
            case "member_list":
                msg = handler.obtainMessage(308, 40, 0, data);
                handler.sendMessage(msg);
                break;
            case "set_default_channel_ok":
                msg = handler.obtainMessage(302, 40, 0, data);
                handler.sendMessage(msg);
                break;
            case "set_default_channel_failed":
                msg = handler.obtainMessage(302, 40, -1, data);
                handler.sendMessage(msg);
                break;
            case "public_channels":
                msg = handler.obtainMessage(330, 40, 0, data);
                handler.sendMessage(msg);
                break;
            case "member_add":
                handler.obtainMessage(326, 14, 0, data).sendToTarget();
                break;
            case "member_del":
                handler.obtainMessage(328, 14, 0, data).sendToTarget();
                break;
            case "channel_member_update":
                handler.obtainMessage(310, 14, 0, data).sendToTarget();
                break;
            case "create_channel_ok":
                handler.obtainMessage(312, 40, 0, data).sendToTarget();
                break;
            case "create_channel_failed":
                handler.obtainMessage(312, 40, -1, data).sendToTarget();
                break;
            case "search_channel_result":
                handler.obtainMessage(316, 40, 0, data).sendToTarget();
                break;
            case "focus_channel_ok":
                handler.obtainMessage(320, 40, 0, data).sendToTarget();
                break;
            case "focus_channel_failed":
                handler.obtainMessage(320, 40, -1, data).sendToTarget();
                break;
            case "unfocus_channel_ok":
                handler.obtainMessage(322, 40, 0, data).sendToTarget();
                break;
            case "unfocus_channel_failed":
                handler.obtainMessage(322, 40, -1, data).sendToTarget();
                break;
            case "delete_channel_ok":
                handler.obtainMessage(314, 40, 0, data).sendToTarget();
                break;
            case "delete_channel_failed":
                handler.obtainMessage(314, 40, -1, data).sendToTarget();
                break;
            case "channel_name_changed":
                handler.obtainMessage(324, 14, 0, data).sendToTarget();
                break;
            case "change_channel_name_ok":
                handler.obtainMessage(318, 40, 0, data).sendToTarget();
                break;
            case "report_gps_ok":
                handler.obtainMessage(232, 40, 0, data).sendToTarget();
                break;
            case "notify_speaker_gps":
                msg = handler.obtainMessage(230, 14, 0, data);
                handler.sendMessage(msg);
                break;

            case "talk_request_delay":
                msg = handler.obtainMessage(520, 14, 0, data);
                handler.sendMessage(msg);
                break;

            case "talk_request_quit":
                msg = handler.obtainMessage(402, 14, 0, data);
                handler.sendMessage(msg);
                break;
            case "talk_request_queued":
                msg = handler.obtainMessage(400, 14, 0, data);
                handler.sendMessage(msg);
                break;
            case "talk_request_deny":
                msg = handler.obtainMessage(518, 14, 0, data);
                handler.sendMessage(msg);
                break;
            case "talk_request_ok":
                msg = handler.obtainMessage(516, 14, 0, data);
                handler.sendMessage(msg);
                break;

            case "ask_alive":
                msg = handler.obtainMessage(108, 14, 0, data);
                handler.sendMessage(msg);
                break;
            case "media_port_addr_changed":
                msg = handler.obtainMessage(424, 14, 0, data);
                handler.sendMessage(msg);
                break;

            case "join_room_req":
                msg = handler.obtainMessage(362, 14, 0, data);
                handler.sendMessage(msg);
                break;
            case "create_room_failed":
                msg = handler.obtainMessage(360, 40, -1, data);
                handler.sendMessage(msg);
                break;
            case "create_room_ok":
                msg = handler.obtainMessage(360, 40, 0, data);
                handler.sendMessage(msg);
                break;
            case "leave_room_ok":
                msg = handler.obtainMessage(364, 40, 0, data);
                handler.sendMessage(msg);
                break;
            case "renew_room_ack":
                msg = handler.obtainMessage(366, 40, 0, data);
                handler.sendMessage(msg);
                break;
            case "renew_room_failed":
                msg = handler.obtainMessage(366, 40, -1, data);
                handler.sendMessage(msg);
                break;
            case "room_talk_over":
                msg = handler.obtainMessage(368, 14, 0, data);
                handler.sendMessage(msg);
                break;
            case "join_dialog_req":
                msg = handler.obtainMessage(384, 14, 0, data);
                handler.sendMessage(msg);
                break;
            case "dialog_talk_over":
                msg = handler.obtainMessage(386, 14, 0, data);
                handler.sendMessage(msg);
                break;

            case "binding_req_accepted":
                handler.obtainMessage(218, 40, 0, data).sendToTarget();
                break;
            case "binding_req_rejected":
                handler.obtainMessage(218, 40, -1, data).sendToTarget();
                break;
            case "binding_phone_ok":
                handler.obtainMessage(220, 40, 0, data).sendToTarget();
                break;
            case "binding_phone_failed":
                handler.obtainMessage(220, 40, -1, data).sendToTarget();
                break;
            case "reset_pass_ok":
                handler.obtainMessage(222, 40, 0, data).sendToTarget();
                break;
            case "reset_pass_failed":
                handler.obtainMessage(222, 40, -1, data).sendToTarget();
                break;

            case "hwaux_install_ack":
                handler.obtainMessage(562, 40, 0, data).sendToTarget();
                break;
            case "hwaux_report_ack":
                handler.obtainMessage(560, 40, 0, data).sendToTarget();
                break;

            // Logged only; no handler message is sent for format_error or for unknown codes.
            case "format_error":
                Log.e("msg.processor", " error format: " + data);
                break;
            default:
                Log.e("msg.processor", " receive unknow message: " + code);
                break;
        }
    }


	/**
	 * Reads a big-endian 16-bit length from bytes off+2 and off+3 and ignores off and off+1.
	 * Example: header bytes 0x00 0x00 0x01 0x2C give (1 << 8) | 0x2C = 300. The & 0xFF masks stop
	 * Java's signed bytes from sign-extending, so 0xFF reads as 255, not -1.
	 */
	public static int readLength(byte[] data, int off) {
		int len = data[off + 2] & 0xFF; // 高字节在低位
		len = (len << 8) | (data[off + 3] & 0xFF);
		return len & 0xFFFF;
	}
	
	
	
	/**
	 * Closes the stream so that run stops reading and idles. A socket already closed before this
	 * point, as after shutdown, is not reported.
	 */
	private void handleReceiveError(int stage) {
        Log.e("msg.processor", "signal receiver error stage: " + stage);
        // Read before the stream is closed below, since closing it also closes the socket.
        boolean closed = socket.isClosed();
        if (inputStream != null) {
            try {
                inputStream.close();
                inputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (closed) {
            return;
        }

		// Called on the receiving thread, so the listener runs here and not on the handler's
		// thread.
		listener.reportError(stage);
	}
}
