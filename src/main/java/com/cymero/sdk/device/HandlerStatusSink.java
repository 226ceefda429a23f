/*
 * Forwards each status value to a Handler as message 526 with arg1 12 and the value in arg2;
 * getStatus always returns 0, the idle value.
 */
package com.cymero.sdk.device;

import android.content.Context;
import android.os.Handler;

public class HandlerStatusSink implements StatusSink {

	private Handler handler = null;
	
	public HandlerStatusSink(Context context, Handler aHandler){
		handler = aHandler;		
	}	
	
	@Override
	public int getStatus() {
		return 0;
	}

	@Override
	public void sendStatus(int value) {
		handler.obtainMessage(526, 12, value).sendToTarget();
	}

}
