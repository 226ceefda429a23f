package com.cymero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cymero.sdk.entity.Contact;
import com.cymero.sdk.entity.HistoryRecord;
import com.cymero.sdk.entity.Session;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import pocstub.PocServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	private PocServer server;
	private final Recorder rec = new Recorder(), peerRec = new Recorder();
	private SessionApi sessions, peer;
	private int me, other;

	@Before
	public void start() throws Exception {
		server = new PocServer(0, 0);
		Host.init(server);
		Controller second = Host.second();
		AccountApi account = API.getAccountApi(), peerAccount = new AccountApi(second);
		account.setOnAccountListener(rec.listener(OnAccountListener.class));
		peerAccount.setOnAccountListener(peerRec.listener(OnAccountListener.class));
		sessions = API.getSessionApi();
		peer = new SessionApi(second);
		sessions.setOnSessionListener(rec.listener(OnSessionListener.class));
		sessions.setOnMediaListener(rec.listener(OnMediaListener.class));
		peer.setOnSessionListener(peerRec.listener(OnSessionListener.class));
		peer.setOnMediaListener(peerRec.listener(OnMediaListener.class));
		me = Host.visitor(account, rec, "liam");
		other = Host.visitor(peerAccount, peerRec, "mona");
	}

	@After
	public void stop() {
		API.leave();
		server.close();
		ShadowAudioRecord.clearSource();
	}

	private void bothJoinTheLobby() {
		sessions.sessionCall(me, 2, 1);
		rec.await("onSessionEstablished " + me + " 2 1");
		rec.await("onMediaInitializedEnd " + me);
		peer.sessionCall(other, 2, 1);
		peerRec.await("onSessionEstablished " + other + " 2 1");
		peerRec.await("onMediaInitializedEnd " + other);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void joinPresenceCurrentSessionAndLeave() {
		bothJoinTheLobby();
		List<Contact> added = (List<Contact>) rec.await("onSessionPresenceAdded 2 1")[2];
		assertEquals(other, added.get(0).id);

		Session current = sessions.getSessionState(me);
		assertEquals(1, current.cid.getId());
		sessions.getCurrentSession(me);
		rec.await("onSessionGet " + me + " 2 1");

		peer.sessionBye(other, 2, 1);
		peerRec.await("onSessionReleased " + other + " 2 1");
		List<Integer> removed = (List<Integer>) rec.await("onSessionPresenceRemoved 2 1")[2];
		assertEquals(other, (int) removed.get(0));
	}

	@Test
	public void talkIsHeardByTheOtherMember() {
		final double[] phase = new double[1];
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i + 1 < size; i += 2) {
					short s = (short) (8000 * Math.sin(phase[0]));
					phase[0] += 2 * Math.PI * 440 / 8000;
					data[offset + i] = (byte) s;
					data[offset + i + 1] = (byte) (s >> 8);
				}
				return size;
			}
		});
		final long[] played = new long[1];
		ShadowAudioTrack.addAudioDataListener((track, audio, format) -> {
			synchronized (played) {
				for (int i = 0; i + 1 < audio.length; i += 2)
					played[0] += Math.abs((short) ((audio[i] & 0xff) | (audio[i + 1] << 8)));
			}
		});
		bothJoinTheLobby();

		sessions.talkRequest(me, 2, 1);
		rec.await("onPttButtonPressed " + me + " 0");
		rec.await("onTalkRequestConfirm " + me + " 2 1");
		peerRec.await("onSomeoneSpeaking " + me + " 2 1");
		peerRec.await("onStartPlaying");
		Host.pass(1500);
		sessions.talkRelease(me, 2, 1);
		rec.await("onTalkReleaseConfirm " + me);
		HistoryRecord mine = (HistoryRecord) rec.await("onNewSpeakingCatched")[0];
		assertTrue(mine.toString() != null);
		peerRec.await("onThatoneSayOver " + me);
		peerRec.await("onNewSpeakingCatched");
		synchronized (played) {
			assertTrue(played[0] > 0);
		}
	}
}
