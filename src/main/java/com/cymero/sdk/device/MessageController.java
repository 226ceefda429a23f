/*
 * Queues push-to-talk start and stop requests on a Handler and drives a StatusSink between idle
 * (0) and transmit (1). requestStart and requestStop post messages 512 and 514 with their flags in
 * arg2. A start switches the sink to transmit and arms a 180-second expiry (522); a stop schedules
 * a release 360 ms later (524). The pending flag, shared across these messages, records whether
 * transmit is on. Without a sink set through setStatusSink, every request is rejected with bit
 * 0x20.
 */
package com.cymero.sdk.device;

import android.os.Handler;
import android.os.Message;

import com.cymero.sdk.Controller;

import java.lang.ref.WeakReference;

public class MessageController {
	
	private boolean pending = false;
	
	private StatusSink statusSink = null;
	
	private Controller.PttListener listener = null;
	
	private Handler handler = null; 
	
	/**
	 * Holds its controller only through a weak reference, so a message that arrives after the
	 * controller is collected is dropped.
	 */
	private static class WeakHandler extends Handler{
		private WeakReference<MessageController> owner = null;
		
		WeakHandler(MessageController ctrl){
			owner = new WeakReference<MessageController>(ctrl);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			MessageController controller = owner.get();
			if(controller!=null){
	
				int status = msg.arg2;
				switch(msg.what){
				case 512: // start requested

					if(controller.statusSink==null){
						status = status | 0x20;
					}else{
						if(controller.statusSink.getStatus()!=0) // not idle, report an error
							status |= 0x20;
					}

					// Any nonzero flag or the 0x20 error bit rejects the start, and the combined
					// bits go to the listener; for example, flags 0 with a busy sink report 0x20.
					if(status!=0){
						if(controller.listener!=null){
							controller.listener.onPttState(status);
						}
					}else{
						if(!controller.pending){
							controller.statusSink.sendStatus(1); // switch to tx
							controller.pending = true;
							Message resp = controller.handler.obtainMessage(522, 12,0);
							controller.handler.sendMessageDelayed(resp, 180000); // 180 seconds expire
						}else{
							// A start while already transmitting cancels the pending delayed
							// release, so transmit continues, and reports 256.
							controller.handler.removeMessages(524);
							// if listener, send
							if(controller.listener!=null){
								controller.listener.onPttState(256);
							}
						}
					}
					break;
				case 522: // transmit time expired
					if(controller.pending){ // pending, switch back to idle
						controller.statusSink.sendStatus(0);
						controller.pending = false;
					}
					break;
				case 524: // delayed release after stop
					if(controller.pending){ // pending, switch back to idle
						controller.statusSink.sendStatus(0);
						controller.pending = false;
						controller.handler.removeMessages(522);
					}
					break;
				case 514: // stop requested
	
					if(controller.statusSink==null){
						status = status | 0x20;
					}else{
						if(controller.statusSink.getStatus()!=0) // not idle, report an error
							status |= 0x20;
					}
					// A stop with nonzero flags or a busy sink is dropped and reports nothing.
					if(status!=0){
						;
					}else{
						Message resp = controller.handler.obtainMessage(524, 12,0);
						controller.handler.sendMessageDelayed(resp, 360);
					}
				default:
					break;
				}
			}
		}		
	}
	
	// message controller
	public MessageController(Controller.PttListener ptl){
		listener = ptl;
		// The Handler binds to the Looper of the thread running this constructor, so that thread
		// needs one, and all messages are handled there.
		handler = new WeakHandler(this);		
	}
	
	public void setStatusSink(StatusSink sink){
		statusSink = sink;
	}
	
	// request to start
	public void requestStart(int flags){
		handler.obtainMessage(512, 12, flags).sendToTarget();
	}
	
	// request to stop
	public void requestStop(int flags){
		handler.obtainMessage(514, 12, flags).sendToTarget();
	}
	

}
