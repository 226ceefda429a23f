/*
 * Keeps one TCP connection to a host and port alive on Android, reconnecting after network changes
 * and socket errors, and frames outgoing JSON as compressed, length-prefixed packets. All
 * connection work runs on a private HandlerThread. Its ConnectionHandler is a state machine over
 * state (0 idle, 1 connecting, 3 connected) that reacts to integer events. The broadcast receiver,
 * the reader thread's error callback and the public methods only post events to it. Delayed timers
 * carry sequence in arg2, and each new schedule bumps sequence, so older timers stop matching.
 * State changes go to a SocketConnection.ConnectionListener, and the reader thread gets the
 * caller's handler and the socket.
 */
package com.cymero.sdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import org.json.JSONObject;

public class MessageConnection {

	private Context context = null;
	private Handler  handler = null;	       // for send message to listener
	private HandlerThread handlerThread = null;
	private final String handlerThreadName = "PocMsg.HandlerThread";
	private Handler  msgHandler = null;        // for received messages state machine. 

	private String host = null;
	private int    port = 0;
	
	private  NetworkReceiver netReceiver = null;
	/**
	 * Set only by updateNetworkState from the active network's type; hasNetwork is true when
	 * either flag is.
	 */
	private  boolean  wifiConnected = false;
	private  boolean  mobileConnected = false;
	private  Socket socket = null;
	private  SocketThread receiverThread = null;
	
	private  SocketConnection.ConnectionListener listener = null;
	
	private int state = 0;            // 0-starting,network-not-available,
	                                  // 1-initializing,
	                                  // 3-ready

	private int failCount = 0;
	/**
	 * Selects between two back-off tables in handleInitializing: with true, the EBADF retry waits
	 * 7 s and the third-failure retry 14 s, otherwise 35 s and 70 s.
	 */
	private boolean fastRetry = true;

	/**
	 * Requests waiting to ride along with the next outgoing packet; attachRequest keeps at most
	 * one per what, and all access goes through synchronized methods or code called from them.
	 */
	private List<Message> attachedQueue = new ArrayList<Message>();
	
	private boolean firstNetCheck = true;    // first broadcast received after registering the receiver.
	
	private String wifiSsid = null;          // if reconnect when wifi config/ssid is changed.
	
	private int sequence = 0;         // for filter timers

	/**
	 * Replaced on each acquireWakeLock call; every lock is acquired with a timeout, so it expires
	 * on its own.
	 */
	private PowerManager.WakeLock wakeLock = null;         // power wake lock

	
	/**
	 * Starts the handler thread before reading the network state and registering the receiver, so
	 * any broadcast delivered after registration finds msgHandler ready to post to.
	 */
	public MessageConnection(Context ctx, Handler h, String host, int port, SocketConnection.ConnectionListener listener) {
		
    	this.context = ctx;
    	this.handler = h;      // messages sent to this handler go into SocketConnection's message queue.
    	this.listener = listener;

    	this.host = host;
    	this.port = port;
    	
    	state = 0;

    	handlerThread = new HandlerThread(handlerThreadName,
        Process.THREAD_PRIORITY_DEFAULT);
        handlerThread.start();
        this.msgHandler = new ConnectionHandler(handlerThread.getLooper(), this);
        
        updateNetworkState();
        registerNetReceiver();
	}
	
	/**
	 * Cancels any pending reconnect timer and posts a stop (2016); in state 0 the stop has no case
	 * and does nothing, while in states 1 and 3 it closes the socket and returns to idle.
	 */
	public void stopConnection() {
		if (msgHandler != null) {
			msgHandler.removeMessages(2014);
			Message msg = msgHandler.obtainMessage(2016, 2000,0);
			msg.sendToTarget();
		}
	}
	

	/**
	 * Posts a stop now and a 2012 start one second later with a fresh sequence, so the start goes
	 * ahead only if no other timer or network event has bumped sequence in between; 2012 is
	 * handled only in state 0, which the stop has just set.
	 */
	public void restartSocket() {
		
		Log.d("msg.connection", "restart socket: EvSTOPSOCKET and 100ms then EvSTARTSOCKET.");
		if (!hasNetwork()) 
			return;
		
		Message stopMsg = msgHandler.obtainMessage(2016, 2000,0);
		stopMsg.sendToTarget();
		
		sequence ++;
		Message startMsg = msgHandler.obtainMessage(2012, 2000, sequence);
		msgHandler.sendMessageDelayed(startMsg, 1000);
	}
	
	public boolean isConnected() {
		return  state == 3;
	}
	
	
	public void shutdown() {
		
		// The receiver is unregistered first, so no broadcast can post to the handler while it is
		// being torn down. The stop then closes the socket before the thread quits.
		unregisterNetReceiver();
		stopConnection();
		
    	this.msgHandler = null;

    	if (handlerThread != null) {
    		// Events already due, such as a last write and the stop that closes the socket, still
    		// run; pending reconnect timers are dropped when the thread quits.
	        handlerThread.quitSafely();
    		
	        try {
	            handlerThread.join();
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
	        
	        handlerThread = null;
    	}
	}
	

	
	/**
	 * Encodes on the calling thread and passes the bytes to the handler thread as event 2020,
	 * which writes them only while still in state 3. Returns false before state 3 or after
	 * shutdown. The byte count is recorded when the packet is queued, not when it is written, and
	 * msg.obj must be a JSONObject.
	 */
	public boolean sendMessage(Message msg) {
		
		if (state != 3 || this.msgHandler == null)
			return false;

		byte[] buffer = buildPacket((JSONObject) msg.obj);
		
		msgHandler.obtainMessage(2020, buffer).sendToTarget();
		
		API.runtimeInfo.putTcpSentBytes(buffer.length);
		
		return true;
	}

	
	/**
	 * Appends at most one attached request per call, as a second length-prefixed frame right after
	 * the main one, so attached requests drain one per outgoing packet in the order they were
	 * attached.
	 */
	private byte[]  buildPacket(JSONObject json) {
		byte[] buffHead = encodePacket(json);
	
		byte[] buffTail = pollAttached();
		if (buffTail != null) {
			byte []sum = new byte[buffHead.length + buffTail.length];
			System.arraycopy(buffHead, 0, sum, 0, buffHead.length);
			System.arraycopy(buffTail, 0, sum, buffHead.length, buffTail.length);

			return  sum;
		}
		
		return buffHead;
	}
	
	
	/**
	 * Replacing an earlier entry with the same what keeps one pending copy per request id; the new
	 * one goes to the end of the queue.
	 */
	public synchronized void attachRequest(Message msg) {
		
		Log.i("msg.connection", "set attached request:" + msg.what);

		removeAttached(msg.what);
		attachedQueue.add(msg);
	}
	
	
	/**
	 * Removes only the first match, which is the only one because attachRequest never lets two
	 * share a what; it relies on the caller holding the lock.
	 */
	private void removeAttached(int what) {
		
		int  pos = -1;
		for(int i = 0;i < attachedQueue.size();i++) {
			if (what == attachedQueue.get(i).what) {
				pos = i;
				break;
			}
		}
		if (pos >= 0) 
			attachedQueue.remove(pos);
	}
	
	
	
	private synchronized byte[]  pollAttached() {
		
		if (attachedQueue.size() > 0) {
			
			JSONObject msg = (JSONObject)attachedQueue.get(0).obj;
			byte[]  buff = encodePacket(msg);
			
			attachedQueue.remove(0);
			
			return buff;
		}
		
		return null;
	}
	
	/**
	 * Called once a connection is made from state 1, so requests attached before it are never sent
	 * on it.
	 */
	private synchronized void clearAttached() {
		attachedQueue.clear();
	}
	
	
	/**
	 * Starts at most one reader thread, bound to the current socket; socket errors come back
	 * through SocketErrorCallback as event 2006.
	 */
	private void startReceiver() {
		if (receiverThread == null) {
			receiverThread = new SocketThread((Controller) context, handler, socket, new SocketErrorCallback());
			receiverThread.start();
		}
			
	}

	/**
	 * Signals and interrupts the reader, waits up to 200 ms, and then forgets it either way, so a
	 * later startReceiver can create a new one.
	 */
	private void stopReceiver() {
		if (receiverThread != null) {
			receiverThread.shutdown();
			receiverThread.interrupt();

			try {
				receiverThread.join(200);
			} catch (InterruptedException e) {

			}

			receiverThread = null;
		}
	}

	/* network monitor receiver */
	private void registerNetReceiver() {
		
		// Resetting sequence and firstNetCheck makes the first broadcast after registration start
		// a connection even when the network state has not changed.
		if (netReceiver == null) {
			sequence = 0;
			firstNetCheck = true;
			netReceiver = new NetworkReceiver(); 
			((Controller)context).registerReceiver(
					netReceiver, 
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}
	
	private void unregisterNetReceiver() {
		
		if (netReceiver != null) {
			((Controller)context).unregisterReceiver(netReceiver);
			netReceiver = null;
		}
	}

	/**
	 * Only a connected, available active network counts, and only the wifi and mobile types; any
	 * other type leaves both flags false, so hasNetwork reports no network.
	 */
	private void updateNetworkState() {
		
		ConnectivityManager cm = (ConnectivityManager) ((Controller) context).getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		
		if (info != null && info.isAvailable() && info.isConnected() ) {
			
			wifiConnected = (info.getType() == ConnectivityManager.TYPE_WIFI);
			mobileConnected = (info.getType() == ConnectivityManager.TYPE_MOBILE);
			
		} else {
			wifiConnected = false;
			mobileConnected = false;
		}
	}
	
	private boolean hasNetwork() {
		return wifiConnected || mobileConnected;
	}
	
	
	/**
	 * Replaces any pending 2014 with one stamped with a bumped sequence. The wake lock is held one
	 * second past the delay, e.g. 8000 ms for a 7 s delay, so the device stays awake until the
	 * timer fires. In state 0 the timer connects only if a network is up; in state 1 it retries
	 * connect on the current socket.
	 */
	private void scheduleReconnect(int delaySeconds) {
		if (msgHandler != null) {
			msgHandler.removeMessages(2014);
			
			sequence ++;
			Message msg = msgHandler.obtainMessage(2014,
					2000, sequence);
			msgHandler.sendMessageDelayed(msg, delaySeconds * 1000);
			
			/* handle wake lock */
			acquireWakeLock((delaySeconds + 1) * 1000);
		}
	}

	
	// on system event: received network state changed broadcast
	public class NetworkReceiver extends BroadcastReceiver {
		
		/**
		 * Compares the network flags and wifi SSID with their values before this broadcast. A
		 * change of network type either schedules a reconnect or reports loss, and a new SSID on
		 * wifi schedules a reconnect. An unchanged first broadcast is treated as a start, while
		 * later unchanged ones only report state 3. Each broadcast holds a 12 s wake lock, which
		 * covers the 1200 ms reconnect delay plus the 10 s connect timeout.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Log.i("msg.connection", "on receive network changed....");
						
			boolean  changed = false;
			boolean  oldWifi = wifiConnected;
			boolean  oldMobile = mobileConnected;
			String oldSsid = wifiSsid;
			
			updateNetworkState();
			if (wifiConnected) {
				WifiManager wifiMgr = (WifiManager)((Controller)MessageConnection.this.context).getSystemService(Context.WIFI_SERVICE); 
				WifiInfo info = wifiMgr.getConnectionInfo();
				wifiSsid = info.getSSID();
				
				Log.i("msg.connection", "get wifi ssid: " + wifiSsid);
			} else
				wifiSsid = null;
			
			if (oldWifi != wifiConnected || oldMobile != mobileConnected) {
				changed = true;
			
				if (wifiConnected || mobileConnected)
					reconnectLater();
				else
					notifyDisconnect();
				
			} 
			else if (wifiSsid != null && !wifiSsid.equals(oldSsid)) {
				changed = true;
				reconnectLater();
			}
			
			if (!changed) {
				if (firstNetCheck) {
					
					if (wifiConnected || mobileConnected) 
							reconnectLater();
					else
							notifyDisconnect();
					
				} else {
					// not changed notification, update ui;
					listener.onConnectionState(3, mobileConnected? 1:2);
				}
			}
			
			firstNetCheck = false;
			acquireWakeLock(12000);
		}
		
		
		/**
		 * Bumping sequence makes any pending 2002 or 2014 timer stop matching; 2004 is then posted
		 * at once.
		 */
		private void notifyDisconnect() {
			
			sequence ++;
			if (msgHandler != null) {
				Message msg = msgHandler.obtainMessage(2004, 2000, 0);
				msg.sendToTarget();
			}
		}
		
		/**
		 * Broadcasts arriving within 1200 ms replace each other, because in states 0 and 1 only
		 * the 2002 carrying the latest sequence passes the check; e.g. broadcasts that set
		 * sequence to 4 and then 5 leave only the second timer effective.
		 */
		private void reconnectLater()
		{
			sequence ++;
			if (msgHandler != null) {		
				Message msg = msgHandler.obtainMessage(2002, 2000, sequence);
				msgHandler.sendMessageDelayed(msg, 1200);
			}
		}
	}
	

	// On socket event: socket-error
	public class SocketErrorCallback {
		/**
		 * The error code travels as arg2 of event 2006, which only the connected state acts on;
		 * the catch covers msgHandler being set to null by shutdown between the check and the
		 * call.
		 */
		public void  reportError(int errorcode) {
			if (msgHandler != null) {			
				try {
					Message msg = msgHandler.obtainMessage(2006, 2000, errorcode);
					msg.sendToTarget();
				}catch(NullPointerException e) {}
			}
		}
	}
	

	// events: 2002 network changed, 2004 network lost, 2006 receiver socket error,
	// 2012 restart socket, 2014 reconnect timer, 2016 stop socket,
	// 2018 write error, 2020 bytes to send.
	private static class ConnectionHandler extends Handler {
		
		/**
		 * Held weakly so queued events do not keep the connection object alive; owner is refreshed
		 * from it at the start of every event.
		 */
		WeakReference<MessageConnection> ownerRef;
		MessageConnection owner = null;
		/**
		 * Set by connectSocket and cleared by closeStreams; only this handler's thread uses it.
		 */
		private OutputStream outputStream = null;

		
		public ConnectionHandler(Looper looper, MessageConnection master) {
			super(looper);
			ownerRef = new WeakReference<MessageConnection>(master);
		}
		
		/**
		 * Dispatches on the owner's current state; an event with no case in that state is dropped,
		 * e.g. a 2020 write outside state 3.
		 */
		@Override
		public void handleMessage(Message msg) {
			
			owner = ownerRef.get();
			if (owner == null) 
				return;
			
			switch(owner.state) {
			case 0:
				handleIdleState(msg);
				break;
			case 1:
				handleInitializing(msg);
				break;
			case 3:
				handleConnected(msg);
				break;
			}
		}
		
		
		/**
		 * Blocks this thread for up to 10 s, and no other event, including a stop, is processed
		 * until it returns.
		 */
		private void connectSocket(Socket sk) throws IOException {
			SocketAddress addr = new InetSocketAddress(owner.host, owner.port);
			sk.connect(addr, 10000);
			outputStream = sk.getOutputStream();
		}
		
		/**
		 * A failed write becomes event 2018, which in state 3 tears down and reconnects in 5 s; a
		 * null stream after closeStreams is ignored.
		 */
		private void writeBytes(byte[] buffer) {
			
			try {
				outputStream.write(buffer);
			} catch (IOException e) {
				if (owner.msgHandler != null) {
					Message msg = owner.msgHandler.obtainMessage(2018, 2000,0);
					msg.sendToTarget();
				}
			} catch (NullPointerException e) {

			}
		}
		
		/**
		 * Both references are nulled after closing, so a second call, or a call with nothing open,
		 * does nothing.
		 */
		private void closeStreams() {
			
			if (this.outputStream != null) {
				try {
					this.outputStream.close();
				} catch (IOException e) {
				}
				this.outputStream = null;
			}

			if (owner.socket != null) {
				try {
					owner.socket.close();
				} catch (IOException e) {
				}
				owner.socket = null;
			}
		}
		
		
		/* idle state handler */
		private void  handleIdleState(Message msg) {
			
			// 2012 reports "no network" when there is none and falls into 2014, which stops there
			// without a network; with a network, both fall into 2002, so all three connect only
			// when arg2 equals the current sequence.
			switch(msg.what) {
			case 2012:
				if ( !owner.hasNetwork() ) {
					// network not available, update ui
					Log.i("msg.connection", "network not available when tcp starting.");
					owner.listener.onConnectionState(0, 0);
				}
					
			case 2014:
				if ( !owner.hasNetwork() )
					break;
			
			case 2002:
				if (msg.arg2 == owner.sequence) {
					// State 1 is set before the blocking connect, so a failure leaves the machine
					// in state 1, where the 7 s retry (2014) connects the same socket again.
					owner.state = 1;
					owner.failCount = 0;
					
					/*owner's property: create socket */
					owner.socket = new Socket();
										
					Log.i("msg.connection", "new msg-connection, " + owner.host + ":" + owner.port);
					
					try {
						connectSocket(owner.socket);
					} 
					catch (IOException e) {
						
						Log.d("msg.connection", "socket timeout error when connecting server. " + e.getMessage());
						
						owner.failCount ++;
							
						owner.listener.onConnectionState(0, 0);
						owner.scheduleReconnect(7);
						
						break;
					}
					
					/*connected */
					Log.i("msg.connection", "connected socket: " + owner.socket.toString());
					owner.state = 3;
					
					owner.startReceiver();
						
					int   netiface = owner.mobileConnected?1:2;
					owner.listener.onConnectionState(1, netiface);
				}	
				break;
				
			// Losing the network while idle is only reported; nothing is scheduled.
			case 2004:
				Log.i("msg.connection", "network not available when tcp un-initialized.");
				owner.listener.onConnectionState(0, 0);
				break;			
			}
		}

		/* initializing state handler */
		private void  handleInitializing(Message msg) {
			
			// A sequence-matched 2002 discards the half-open socket and falls into the 2014 path,
			// which connects whatever socket is current without a sequence check.
			switch(msg.what) {
			case 2002:
				if (msg.arg2 != owner.sequence) 
					break;
				
				Log.d("msg.connection", "EvINITIALIZEWORK when initializing..." );

				closeStreams();
				owner.socket = new Socket();
				
			case 2014:
				try {
					connectSocket(owner.socket);
				} 
				catch (IOException e) {
				  					
					String errmsg = e.getMessage();
					Log.i("msg.connection", "socket error when initializing network. " + errmsg);
					
					// EBADF or a third failure returns to state 0 with a longer delay, and earlier
					// failures stay in state 1 and retry in 7 s; with fastRetry true, failures 1
					// and 2 wait 7 s and the third 14 s. failCount is reset only when a connect
					// starts from state 0.
					owner.failCount ++;
					
					if ( errmsg != null && errmsg.contains("EBADF")) {
												
						closeStreams();
						owner.state = 0;
										
						int delay = 7 * (owner.fastRetry ? 1 : 5);
						owner.scheduleReconnect(delay);
					}
					else if  (owner.failCount >= 3)  {
						
						closeStreams();
						owner.state = 0;
						
						int delay = 7 * (owner.fastRetry ? 2 : 10);
						owner.scheduleReconnect(delay);
					} 
					else {
						owner.scheduleReconnect(7);
					}
										
					break;
				}
				
				/*connected */
				Log.i("msg.connection", "connected socket: " + owner.socket.toString());
				owner.state = 3;   
				owner.startReceiver();
								
				int   netiface = owner.mobileConnected?1:2;
				owner.listener.onConnectionState(1, netiface);
				
				// Drops requests attached before this connection, so none of them is sent on it.
				owner.clearAttached();
				break;
				
			// Network loss here schedules a connection attempt in 300 s, which in state 0 goes
			// ahead only if a network is up by then, and falls into 2016, which closes the socket
			// and goes idle.
			case 2004:
				owner.scheduleReconnect(300);
			case 2016:
				closeStreams();
				owner.state = 0;
				break;
				
			}
		}

		
		/* connected state handler */
		private void  handleConnected(Message msg) {
			
			// A network change while connected does not reconnect; it only reports state 3 with
			// the current interface (1 mobile, 2 wifi).
			switch(msg.what) {
			case 2002:
				Log.d("msg.connection", "EvINITIALIZEWORK after connected. msg times:" + msg.arg2 + " receiver times:" + owner.sequence );
				
				int   netiface = owner.mobileConnected?1:2;
				owner.listener.onConnectionState(3, netiface);
				break;
				
			// 2004 reports the loss and then falls into the 2016 teardown; neither schedules a
			// reconnect.
			case 2004:
				owner.listener.onConnectionState(0, 0);
			case 2016:
				owner.stopReceiver();
				closeStreams();
				owner.state = 0;
				break;
				
			// Reader and write errors tear down the same way, but also report loss and schedule a
			// reconnect in 5 s.
			case 2006:
			case 2018:
				owner.stopReceiver();
				closeStreams();
				
				owner.listener.onConnectionState(0, 0);
				
				owner.state = 0;
				owner.scheduleReconnect(5); 
				break;
				
			case 2020:
				writeBytes((byte[])msg.obj);
				break;				
			}
		}
	}
	

	/**
	 * Frames one JSON object as a 4-byte length of the compressed body followed by the deflated
	 * bytes of its text in the platform default charset.
	 */
	public static byte[] encodePacket(JSONObject json) {
		
		String  tmp = json.toString();
		byte[]  buffer = tmp.getBytes();
		buffer = MessageConnection.compress(buffer);

		byte[] TCPbuffer = new byte[4 + buffer.length];
		MessageConnection.writeLength(buffer.length, TCPbuffer);

		for(int i = 0;i < buffer.length;i++) {
			TCPbuffer[4 + i] = buffer[i]; 
		}
		
		Log.i("msg.connection", "--S " + tmp);

		return  TCPbuffer;
	}

	
	// Write 4 bytes type length to bytes type array
	private static void writeLength(int length, byte[] buff) 
	{
		// Big-endian, high byte first; e.g. a 300-byte body (0x12C) gives the header 0, 0, 1, 44.
		buff[0] = (byte) ((length & (~0xffffff)) >> 24);
		buff[1] = (byte) ((length & 0xff0000) >> 16);
		buff[2] = (byte) ((length & 0xff00) >> 8);
		buff[3] = (byte) (length & 0xff);
	}
	
	// Compress bytes type array
	private static byte[] compress(byte[] input) 
	{
		// Default level with zlib-wrapped output; deflate is drained in 256-byte chunks until
		// finished, and end frees the Deflater's native memory.
		Deflater compresser = new Deflater();
		compresser.setInput(input);
		compresser.finish();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buff = new byte[256];
		while (!compresser.finished()) {
			int len = compresser.deflate(buff);
			bos.write(buff, 0, len);
		}
		compresser.end();

		return bos.toByteArray();

	}


	/**
	 * Creates a new partial wake lock on each call and lets it expire after msTime; the previous
	 * lock is not released early but runs out on its own timeout.
	 */
	@SuppressLint("Wakelock")
	private void acquireWakeLock(int msTime) {
		PowerManager pm = (PowerManager) ((Controller)context).getSystemService(Context.POWER_SERVICE); 
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlgebraPOC.system");             
		wakeLock.acquire(msTime); 
	}

}
