/*
 * Checks the SDK's bind lifecycle without a server. After startService registers the binder, the
 * first API.init returns true and a second returns false. All four API facades exist once the
 * looper has run, and API.leave clears them.
 */
package com.cymero.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void initBindsTheServiceAndLeaveUnbinds() {
		Host.startService();
		assertTrue(API.init(Host.app()));
		Host.idle();

		assertNotNull(API.getAccountApi());
		assertNotNull(API.getChannelApi());
		assertNotNull(API.getSessionApi());
		assertNotNull(API.getDeviceApi());
		assertFalse(API.init(Host.app()));

		API.leave();
		assertNull(API.getAccountApi());
		// close(null) only destroys the service, since no server was started.
		Host.close(null);
	}
}
