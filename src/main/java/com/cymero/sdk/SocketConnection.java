/*
 * Sends JSON requests over a MessageConnection one at a time, waiting for each reply, with
 * per-request timeouts and retries. Callers post Messages to ProcessorHandler, which dispatches on
 * arg1 as the event kind and uses what as the request id. Requests (42) wait in pending while
 * another is in flight, acks (40) and timeouts (46) finish the current one, and a 44 sends the
 * next. ConnectionListener gets state changes from MessageConnection's thread, updates
 * connectionState and posts 2020 or 2022, so queue resets run on the processor's thread; results
 * go to UserSession.ConnectionCallback.
 */
package com.cymero.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

public class SocketConnection {
	
	private  Context context = null;
	private  Handler  handler = null;
	
	private UserSession.ConnectionCallback  listener = null;
	private  MessageConnection connection = null;
	/**
	 * 0 until the listener reports state 1, and 42 requests fail at once while it is 0; a state-3
	 * report leaves it unchanged.
	 */
	private int connectionState = 0;

	
	// arg1: 14 command from server, 40 ack, 42 request to send, 44 send next,
	// 46 response timeout, 2020 connected, 2022 connection lost.
    private static class ProcessorHandler extends Handler {

    	WeakReference<SocketConnection>  ownerRef = null;
    	SocketConnection owner = null;
    	
    	/**
    	 * True from sending a request until a 44 finds pending empty; while it is true, new 42
    	 * requests wait in pending.
    	 */
    	private boolean busy = false;
    	/**
    	 * Copy of the request in flight; its arg2 is the number of attempts left, decremented by
    	 * each matching timeout.
    	 */
    	private Message  currentMessage = new Message();
    	private Queue<Message>  pending = new LinkedList<Message>();
    	
    	/**
    	 * Uses the looper of the constructing thread, so SocketConnection has to be built on a
    	 * thread that has a Looper.
    	 */
    	public ProcessorHandler(SocketConnection owner) {
    		ownerRef = new WeakReference<SocketConnection>(owner);
    	}

    	@Override
    	public void handleMessage(Message msg) {
    		
    		owner = ownerRef.get();
    		if (owner == null)
    			return;
    		
    		switch (msg.arg1) {
    		case 14:
    			owner.listener.onCommand(msg.what, (String)msg.obj);
    			break;
    		case 40:
    		case 42:
			case 44:
			case 46:
 				// A request made while disconnected fails at once with code -1 and is neither sent
 				// nor queued.
 				if ( !(msg.arg1 == 42 && owner.connectionState == 0) ) {
					handleCommand(msg);
					break;
				}
				else {
    				owner.listener.onResponse(false, msg.what, -1, null);
    				break;
    			}
			case 2020:
    			clearQueue();
    			break;
				
			case 2022:
				cancelAll();
				break;
    		default:
    			Log.e("msg.processor", "unknown message, what:" + msg.what + " arg1:" + msg.arg1);
    			break;
    		}    	
    	}
    	
    	/**
    	 * Request ids 100 to 148 get 7 s and all others 12 s; e.g. what 120 waits 7000 ms and what
    	 * 200 waits 12000 ms.
    	 */
    	private int timeoutFor(int what) {
    		
    		return  (what > 99 && what < 149)  ?  7000 : 12000;
    	}
    	

    	private void handleCommand(Message msg) {
    		
    		switch (msg.arg1) {
    		
    		case 40:
    			Log.i("msg.processor", "cmd ack " + msg.what);
    	
    			// Cancels the in-flight request's timeout. Timeouts carry this handler as obj, so a
    			// request with the same what that waits for a delayed send is kept.
    			owner.handler.removeMessages(currentMessage.what, this);
        		owner.listener.onResponse(true, msg.what, msg.arg2, (String)msg.obj);
    			
        		Log.i("msg.processor", "cmd next 3");
    			
        		// Event 44 sends the next pending request or, when none remain, clears busy.
        		owner.handler.obtainMessage(50, 44, 0 ).sendToTarget();
        		
        		owner.listener.onHeartbeatAck(true, msg.what);
    			break;
    		
    		case 42:
    			
    			if ( busy ) {
    				Log.i("msg.processor", "channel busy save: " + msg.what );
    				Message saveMsg = new Message();
    				saveMsg.copyFrom(msg);
        			pending.add(saveMsg);
        			break;
    			}
    			busy = true;
    		
				// arg2 above zero means the request expects an ack and allows that many attempts
				// (with arg2 2, the first timeout resends and the second reports failure); zero
				// treats it as done once sent and moves on.
				if (owner.connection.sendMessage(msg)) {
					if (msg.arg2 > 0) {
						Message timeoutMsg = owner.handler.obtainMessage(msg.what,
								46, 0, this);
						owner.handler.sendMessageDelayed(timeoutMsg, timeoutFor(msg.what));
					}
					else {
						Log.i("msg.processor", "cmd next 1");
					
						owner.listener.onResponse(true, msg.what, 0, null);
					
						owner.handler.obtainMessage(50, 44, 0 )
						.sendToTarget();
					}
				
					currentMessage.copyFrom(msg);
					
				} else {
					Log.i("msg.processor", "cmd send error 1: " + msg.what);
					owner.listener.onResponse(false, msg.what, -1, null);
					
					// A failed send, e.g. before MessageConnection reaches state 3 or after
					// shutdown, also fails every waiting request.
					cancelAll(); busy = false;
				}
				
				break;
    					
    		case 44:
    			
    			if (pending.isEmpty() ) {
        			busy = false;
        			break;
        		}	
    			
        		Message sendMsg = pending.poll();
  
        		Log.i("msg.processor", "poll saved: " + sendMsg.what + " " + sendMsg.arg1 + " " + sendMsg.arg2);
        		
        		if (owner.connection.sendMessage(sendMsg)) {
					if (sendMsg.arg2 > 0) {
						Message timeoutMsg = owner.handler.obtainMessage(sendMsg.what,
								46, 0, this);
						owner.handler.sendMessageDelayed(timeoutMsg, timeoutFor(sendMsg.what));
					}
					else {
						Log.i("msg.processor", "cmd next 2");
					
						owner.listener.onResponse(true, sendMsg.what, 0, null);
					
						owner.handler.obtainMessage(50, 44, 0 )
						.sendToTarget();
					}
				
					currentMessage.copyFrom(sendMsg);
					
				} else {
					Log.i("msg.processor", "cmd send error 2: " + sendMsg.what);
					owner.listener.onResponse(false, sendMsg.what, -1, null);
					
					cancelAll(); busy = false;
				}
    			
    			break;
    			
    		case 46:
    			
    			// Only a timeout for the request still in flight counts; a late one for an id
    			// already acknowledged is ignored.
    			if (msg.what == currentMessage.what) {
    	   			Log.i("msg.processor", "cmd timeout, msg.what: " + currentMessage.what);

       				--currentMessage.arg2;
       				
       				if (currentMessage.arg2 == 0) {
       					owner.listener.onResponse(false, currentMessage.what, -1, null);
       				
       					// On the final timeout all waiting requests fail as well, and the 44 that
       					// follows finds pending empty and clears busy.
       					failPending();
						Log.i("msg.processor", "cmd next 4");
    			
	        			owner.handler.obtainMessage(50, 44, 0 )
	        			.sendToTarget();
	       			
	        			owner.listener.onHeartbeatAck(false, currentMessage.what);
	        			break;
       				}
       				
       				if (owner.connection.sendMessage(currentMessage)) {
       					Message timeoutMsg = owner.handler.obtainMessage(msg.what, 46,0, this);
						owner.handler.sendMessageDelayed(timeoutMsg, timeoutFor(msg.what));
					} else {   
						
						owner.listener.onResponse(false, currentMessage.what, -1, null);
						failPending();
						Log.i("msg.processor", "cmd next 5");
    			
	        			owner.handler.obtainMessage(50, 44, 0 )
	        			.sendToTarget();
	       			
	        			owner.listener.onHeartbeatAck(false, currentMessage.what);
       				}
    			}
    			else {	
    				Log.i("msg.processor", "cmd timeout. timeout.what =/= msgProcessing.what, ignored.");	
    			}
    			break;
    		}
    	}
    	
        
        // drop all queued messages and free the channel.
        private void clearQueue() {
        	
        	// Runs when a connection is made (2020); dropped requests get no onResponse.
        	int clear = this.pending.size();
        	Log.d("msg.processor", "clear msg queue, drop " + clear + " messages.");
        	this.pending.clear();
        	this.busy = false;
        }
        
        
        /**
         * Used when the connection is lost; unlike clearQueue it reports each dropped request as
         * failed, and it leaves busy as it was.
         */
        private void cancelAll() {
        	failPending();
        }
        
        private void failPending() {
        	while(pending.size()>0) {
        		Message msg = pending.poll();
        		owner.listener.onResponse(false, msg.what, -1, null);
        	}
        }
    }


    public class ConnectionListener {
		
		/**
		 * Runs on MessageConnection's handler thread. newState 1 posts 2020 and 0 posts 2022; any
		 * other value, such as the state-3 network-change report, also posts 2022 and fails queued
		 * requests without changing connectionState.
		 */
		public void onConnectionState(int newState, int netiface) {
			
			Log.i("msg.processor", "on Connection state change: " + newState + " interface:" + netiface);
			
			if (newState == 1) {
				handler.obtainMessage(2020, 2020, 0 ).sendToTarget();
				connectionState = 1;
			}
			else if (newState == 0) {
				handler.obtainMessage(2022, 2022, 0 ).sendToTarget();
				connectionState = 0;
			}
			else {
				handler.obtainMessage(2022, 2022, 0 ).sendToTarget(); 
			}
			
			listener.onStatusChange(newState, netiface);
		}
	}


	/**
	 * The handler is created before MessageConnection because the connection passes it to the
	 * socket reader as the target for incoming data.
	 */
	public SocketConnection(Context ctx, String host, int port, UserSession.ConnectionCallback listener) {
		
		this.context = ctx;
		
		this.listener = listener;
		
		/* 1. handler, distribute commands */
		this.handler = new ProcessorHandler(this);
			
		/* 2. connection, connect to server */
		this.connection = new MessageConnection(context, this.handler, host, port, new ConnectionListener());
		connectionState = 0;
	}
	
	
	public boolean isConnected() {
		return connection.isConnected();
	}
	
	public void reconnect() {
		connection.restartSocket();
	}

	/**
	 * Once this returns, MessageConnection.sendMessage returns false, so new requests fail with
	 * -1.
	 */
	public void shutdown() {
		connection.stopConnection();
		connection.shutdown();
	}
	
	/**
	 * priority becomes arg1, which ProcessorHandler dispatches on, so callers pass 42 there to
	 * queue a request; timeouts becomes arg2, the attempt count, and params the JSON body.
	 */
	public void sendMessage(int what, int priority, int timeouts, JSONObject params) {
		Message  msg = this.handler.obtainMessage(what, priority, timeouts, params);
		handler.sendMessage(msg);
	}
	/**
	 * Posted after delay ms; the request joins the send order only when it is handled, not when it
	 * is posted.
	 */
	public void sendMessageDelayed(int what, int priority, int timeouts, JSONObject params, int delay) {
		Message  msg = this.handler.obtainMessage(what, priority, timeouts, params);
		handler.sendMessageDelayed(msg, delay);
	}
	
	/**
	 * Not sent by itself: the message rides on the next request MessageConnection sends, replaces
	 * any earlier attached message with the same what, and gets no ack tracking or callback.
	 */
	public void attachMessage(int what, int priority, int timeouts, JSONObject params) {
		Message  msg = this.handler.obtainMessage(what, priority, timeouts, params);
		if (connection != null)
			connection.attachRequest(msg);
	}	

}
