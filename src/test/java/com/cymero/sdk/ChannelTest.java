/*
 * Checks channel calls with two visitors online through Host.twoVisitors. The first user goes
 * through the SDK's own ChannelApi, and the peer through a ChannelApi over the second Controller,
 * each with its own Recorder. One test covers member lists, public channel creation, default
 * channel setting and the advertised list. The other follows a password-protected public channel
 * through search, join, rename, leave and delete as both users see it.
 */
package com.cymero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cymero.sdk.entity.Channel;
import com.cymero.sdk.entity.Contact;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pocstub.PocServer;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
	private PocServer server;
	private final Recorder rec = new Recorder(), peerRec = new Recorder();
	private ChannelApi channels, peer;
	private int me, other;

	@Before
	public void start() throws Exception {
		server = new PocServer(0, 0);
		Controller second = Host.twoVisitors(server, rec, peerRec);
		channels = API.getChannelApi();
		peer = new ChannelApi(second);
		me = API.getAccountApi().whoAmI().id;
		other = second.whoAmI().id;
	}

	@After
	public void stop() {
		Host.close(server);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void listsAdvertisedDefaultAndMembers() {
		// The listing of 2, 1 holds both visitors, and uid2nick then resolves the peer's name.
		channels.channelMemberGet(me, 2, 1);
		List<Contact> members = (List<Contact>) rec.await("onChannelMemberListGet " + me + " 2 1")[3];
		assertEquals(2, members.size());
		assertEquals("second", API.uid2nick(other));

		channels.createPublicChannel(me, "ops", null);
		int ops = (Integer) rec.await("onPubChannelCreate " + me + " 2")[2];
		channels.setDefaultChannel(me, 2, ops);
		rec.await("onDefaultChannelSet " + me + " 2 " + ops);
		// An unknown channel id is refused with 0, 128 and -1 as the reply's arguments.
		channels.setDefaultChannel(me, 2, 999);
		rec.await("onDefaultChannelSet 0 128 -1");

		channels.adverChannelsGet(me);
		Object[] adver = rec.await("onAdverChannelsGet " + me);
		List<Channel> list = (List<Channel>) adver[2];
		// The advertised reply carries the new default as its second argument and a two-entry list
		// whose entry at index 1 is marked home.
		assertEquals(2, list.size());
		assertEquals(ops, ((Channel) adver[1]).cid.getId());
		assertTrue(list.get(1).isHome);

		rec.clear();
		// Asking with the peer's id through the first user's API gets no answer within a second.
		channels.channelListGet(other);
		Host.pass(1000);
		assertNull(rec.find("onChannelListGet"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void publicChannelLifeSeenByASecondUser() {
		channels.createPublicChannel(me, "night shift", "pw");
		int ch = (Integer) rec.await("onPubChannelCreate " + me + " 2")[2];

		peer.searchPublicChannel(other, "night");
		List<Channel> found = (List<Channel>) peerRec.await("onPubChannelSearchResult " + other)[1];
		assertEquals(ch, found.get(0).cid.getId());
		assertTrue(found.get(0).needPassword);

		// A wrong password is refused with user 0 and code 6. The right one adds the channel for
		// the peer and tells the creator of the new member.
		peer.focusPublicChannel(other, 2, ch, "wrong");
		peerRec.await("onPubChannelFocusResult 0 6");
		peer.focusPublicChannel(other, 2, ch, "pw");
		peerRec.await("onPubChannelFocusResult " + other + " 0");
		peerRec.await("onChannelAdded " + other + " 2 " + ch + " night shift");
		List<Contact> joined = (List<Contact>) rec.await("onChannelMemberAdded 2 " + ch)[2];
		assertEquals(other, joined.get(0).id);

		channels.changePublicChannelName(me, 2, ch, "day shift");
		rec.await("onPubChannelRenamed " + me + " 0");
		peerRec.await("onChannelNameChanged " + other + " 2 " + ch + " day shift");

		channels.unfocusPublicChannel(me, 2, ch);
		// The creator's own unfocus is refused with code 1. The peer's unfocus succeeds, and the
		// creator sees the peer removed.
		rec.await("onPubChannelUnfocusResult 0 1");
		peer.unfocusPublicChannel(other, 2, ch);
		peerRec.await("onPubChannelUnfocusResult " + other + " 0");
		List<Integer> left = (List<Integer>) rec.await("onChannelMemberRemoved 2 " + ch)[2];
		assertEquals(other, (int) left.get(0));

		peer.focusPublicChannel(other, 2, ch, "pw");
		peerRec.await("onChannelAdded " + other + " 2 " + ch + " day shift");
		// The peer's delete gets 5 and the creator's gets 0, after which the peer is told the
		// channel is gone.
		peer.deletePublicChannel(other, 2, ch);
		peerRec.await("onPubChannelDeleted " + other + " 5");
		channels.deletePublicChannel(me, 2, ch);
		rec.await("onPubChannelDeleted " + me + " 0");
		peerRec.await("onChannelRemoved " + other + " 2 " + ch);
	}
}
