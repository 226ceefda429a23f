/*
 * Runs one visitor's registration, login and channel listing against a stub server that is started
 * before each test and closed after it.
 */
package com.cymero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cymero.sdk.entity.Channel;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pocstub.PocServer;

@RunWith(RobolectricTestRunner.class)
public class StubServerTest {
	private PocServer server;

	@Before
	public void start() throws Exception {
		server = new PocServer(0, 0);
	}

	@After
	public void stop() {
		Host.close(server);
	}

	@Test
	public void visitorRegistersLogsInAndListsChannels() {
		Host.init(server);
		Recorder rec = new Recorder();
		// Listeners are set before createVisitor, so onCreateUser and onLogin are both recorded.
		API.getAccountApi().setOnAccountListener(rec.listener(OnAccountListener.class));
		API.getChannelApi().setOnChannelListener(rec.listener(OnChannelListener.class));

		API.getAccountApi().createVisitor("hw-1", "visitor");
		int userId = (Integer) rec.await("onCreateUser")[0];
		// The stub server numbers users from 1000, so any real id is positive.
		assertTrue(userId > 0);
		assertEquals(0, rec.await("onLogin " + userId + " 0")[1]);
		rec.await("onSelfStateChange " + userId + " 1");

		// Channel listing needs the login to have finished, which the awaited state change above
		// ensures.
		API.getChannelApi().channelListGet(userId);
		@SuppressWarnings("unchecked")
		List<Channel> channels = (List<Channel>) rec.await("onChannelListGet " + userId)[2];
		// The stub server creates a channel named Lobby at start and adds every new account to it,
		// so it comes first in the list.
		assertEquals("Lobby", channels.get(0).name);
		assertTrue(channels.get(0).isHome);
	}
}
