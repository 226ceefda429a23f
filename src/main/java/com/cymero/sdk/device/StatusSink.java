package com.cymero.sdk.device;

public interface StatusSink {
	
	/**
	 * Returns 0 when idle. MessageController treats any other value as busy and rejects start and
	 * stop.
	 */
	public int getStatus();
	
	// request to remote control terminal 
	// for ptt operation
	// value: 0 - idle, 1 - tx
	public void sendStatus(int value);


}
