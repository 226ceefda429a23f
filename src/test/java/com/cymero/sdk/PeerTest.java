/*
 * Checks friend lists, status pushes and shake-screen delivery between two visitors logged in
 * through Host.twoVisitors, each with its own Recorder. me and other are their ids, read from
 * whoAmI after both logins.
 */
package com.cymero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cymero.sdk.entity.Contact;
import com.cymero.sdk.entity.Constant;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pocstub.PocServer;

/** Account jobs between two logged-in users. */
@RunWith(RobolectricTestRunner.class)
public class PeerTest {
	private PocServer server;
	private final Recorder rec = new Recorder(), peerRec = new Recorder();
	private AccountApi account, peer;
	private int me, other;

	@Before
	public void start() throws Exception {
		server = new PocServer(0, 0);
		Controller second = Host.twoVisitors(server, rec, peerRec);
		account = API.getAccountApi();
		peer = new AccountApi(second);
		me = API.getAccountApi().whoAmI().id;
		other = second.whoAmI().id;
	}

	@After
	public void stop() {
		Host.close(server);
	}

	@Test
	public void friendsSectionAndStatusPushes() {
		// The two visitors are friends because the stub server puts every new account in its lobby
		// channel. The range 0 to 9 covers that single friend.
		account.getFriendsSection(me, 0, 9);
		Object[] section = rec.await("onFriendsSectionGet " + me);
		assertEquals(1, section[1]);
		@SuppressWarnings("unchecked")
		List<Contact> friends = (List<Contact>) section[4];
		assertEquals(other, friends.get(0).id);
		assertEquals(Constant.CONTACT_STATE_ONLINE, friends.get(0).state);

		// Logging the peer out must push an offline status for it to me.
		peer.logout(other);
		rec.await("onFriendStatusUpdate " + me + " " + other + " " + Constant.CONTACT_STATE_OFFLINE);
	}

	@Test
	public void shakeScreenIsAckedOrTimesOut() {
		int tag = account.shakeScreen(me, other, "wake up");
		assertTrue(tag >= 0);
		Object[] received = peerRec.await("onShakeScreenReceived " + other);
		assertEquals("first", received[1]);
		assertEquals("wake up", received[2]);
		rec.await("onShakeScreenAck " + me + " " + other + " " + tag);

		peer.logout(other);
		Host.pass(1000);
		// Clearing the records keeps the earlier ack from satisfying the wait below.
		rec.clear();
		int lost = account.shakeScreen(me, other, "still there?");
		// With the peer logged out no ack can come. After about 10.5 s of looper time, the test
		// expects an ack whose first field is 0 and that carries the lost tag.
		Host.pass(10500);
		rec.await("onShakeScreenAck 0 " + other + " " + lost);
	}
}
