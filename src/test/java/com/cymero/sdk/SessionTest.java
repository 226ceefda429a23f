/*
 * Runs session scenarios between two visitors against a fresh stub server in each test: joining
 * and leaving, talking and hearing, floor denial, replaying caught speech, dialogs, dispatcher
 * call meetings and location sharing. Audio goes through Robolectric's AudioRecord and AudioTrack
 * shadows. Input is fed by Host.microphone, and playback is watched with an AudioTrack data
 * listener.
 */
package com.cymero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cymero.sdk.entity.Contact;
import com.cymero.sdk.entity.HistoryRecord;
import com.cymero.sdk.entity.Session;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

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
		Controller second = Host.twoVisitors(server, rec, peerRec);
		sessions = API.getSessionApi();
		peer = new SessionApi(second);
		me = API.getAccountApi().whoAmI().id;
		other = second.whoAmI().id;
	}

	@After
	public void stop() {
		Host.close(server);
		// The shadow's microphone source is static and would otherwise stay in place for later
		// tests.
		ShadowAudioRecord.clearSource();
	}

	/**
	 * Each user calls the same session in turn and waits for it to be established and its media
	 * initialised, so the peer always joins while me is already present.
	 */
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
		// Argument 2 holds the added contacts. Exactly one such event is expected, and it must
		// name other.
		List<Contact> added = (List<Contact>) rec.await("onSessionPresenceAdded 2 1")[2];
		assertEquals(other, added.get(0).id);
		assertEquals(1, rec.snapshot().stream().filter(e -> e.startsWith("onSessionPresenceAdded")).count());

		// getSessionState answers at once from the SDK. getCurrentSession instead answers later,
		// through onSessionGet.
		Session current = sessions.getSessionState(me);
		assertEquals(1, current.cid.getId());
		sessions.getCurrentSession(me);
		rec.await("onSessionGet " + me + " 2 1");

		peer.sessionBye(other, 2, 1);
		peerRec.await("onSessionReleased " + other + " 2 1");
		// The peer's leave reaches me as a presence removal listing its id.
		List<Integer> removed = (List<Integer>) rec.await("onSessionPresenceRemoved 2 1")[2];
		assertEquals(other, (int) removed.get(0));
	}

	@Test
	public void talkIsHeardByTheOtherMember() {
		final double[] phase = new double[1];
		Host.microphone(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Writes a 440 Hz tone at 8000 samples a second with amplitude 8000, as
				// little-endian 16-bit samples. The phase carries over between reads, so the wave
				// stays continuous.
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
		// Sums the absolute value of every played sample, so any nonzero total means the peer
		// played sound.
		ShadowAudioTrack.addAudioDataListener((track, audio, format) -> {
			synchronized (played) {
				for (int i = 0; i + 1 < audio.length; i += 2)
					played[0] += Math.abs((short) ((audio[i] & 0xff) | (audio[i + 1] << 8)));
			}
		});
		bothJoinTheLobby();

		sessions.talkRequest(me, 2, 1);
		// Inside a session this request must report 0. The refused case below expects 2.
		rec.await("onPttButtonPressed " + me + " 0");
		rec.await("onTalkRequestConfirm " + me + " 2 1");
		peerRec.await("onSomeoneSpeaking " + me + " 2 1");
		peerRec.await("onStartPlaying");
		// Runs on the real clock for 1.5 s so the media threads record and send for that long.
		Host.live(1500);
		sessions.talkRelease(me, 2, 1);
		rec.await("onTalkReleaseConfirm " + me);
		HistoryRecord mine = (HistoryRecord) rec.await("onNewSpeakingCatched")[0];
		assertEquals(mine.mediaData.length, mine.duration * 6);
		peerRec.await("onThatoneSayOver " + me);
		peerRec.await("onNewSpeakingCatched");
		// played is written from the listener's thread, so it is read under the same lock.
		synchronized (played) {
			assertTrue(played[0] > 0);
		}
	}

	@Test
	public void talkIsRefusedWithoutSessionAndDeniedWhileTheFloorIsHeld() {
		sessions.talkRequest(me, 2, 1);
		// No session has been joined yet, so the request must be reported with 2.
		rec.await("onPttButtonPressed " + me + " 2");
		sessions.talkRelease(me, 2, 1);
		// The release and pause let the refused request settle before the real sessions start.
		Host.pass(500);

		bothJoinTheLobby();
		sessions.talkRequest(me, 2, 1);
		rec.await("onTalkRequestConfirm " + me + " 2 1");
		// me already holds the floor, so the peer's request must be denied.
		peer.talkRequest(other, 2, 1);
		peerRec.await("onTalkRequestDeny " + other + " 2 1");
	}

	@Test
	public void caughtSpeechIsPlayedAgain() {
		Host.microphone(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					data[offset + i] = (byte) (i % 7 * 20);
				return size;
			}
		});
		bothJoinTheLobby();
		sessions.talkRequest(me, 2, 1);
		rec.await("onTalkRequestConfirm " + me + " 2 1");
		Host.live(1500);
		sessions.talkRelease(me, 2, 1);
		HistoryRecord caught = (HistoryRecord) peerRec.await("onNewSpeakingCatched")[0];
		peerRec.await("onPlayStopped");
		Host.pass(1000);

		peer.playLastSpeaking(other, 2, caught.mediaData);
		peerRec.await("onPlayLastSpeaking");
		peerRec.await("onPlayLastSpeakingEnd");
		// Clearing here keeps the first replay's end event from satisfying the last wait, which
		// must come from stopPlayLastSpeaking.
		peerRec.clear();
		peer.playLastSpeaking(other, 2, caught.mediaData);
		peer.stopPlayLastSpeaking(2);
		peerRec.await("onPlayLastSpeakingEnd");
	}

	@SuppressWarnings("unchecked")
	@Test
	public void dialogInsideTheSession() {
		bothJoinTheLobby();
		sessions.startDialog(me, 2, 1, new int[] { other });
		Object[] established = rec.await("onDialogEstablished " + me);
		// The room id is argument 1 of onDialogEstablished, and the peer must see the same room.
		int room = (Integer) established[1];
		peerRec.await("onDialogEstablished " + other + " " + room);
		List<Integer> joined = (List<Integer>) rec.await("onDialogPresenceAdded " + me + " " + room)[2];
		assertEquals(other, (int) joined.get(0));
		peerRec.await("onDialogPresenceAdded " + other + " " + room);

		peer.stopDialog(other, room);
		peerRec.await("onDialogLeaved " + other + " " + room);
		rec.await("onDialogLeaved " + me + " " + room);

		// dialogs left before the server answers their creation, or the invited member's renew
		sessions.startDialog(me, 2, 1, new int[] { other });
		// The stop with room 0 is sent before the server answers the creation. The server still
		// makes the next room, room + 1 because its room ids count up, and the invited peer is
		// expected to get it.
		sessions.stopDialog(me, 0);
		peerRec.await("onDialogEstablished " + other + " " + (room + 1));
		peer.stopDialog(other, room + 1);
		peerRec.await("onDialogLeaved " + other + " " + (room + 1));
		// Gives the server time to finish the rooms left this way before close.
		Host.pass(1000);
	}

	@Test
	public void callMeetingStartedAndStoppedByTheDispatcher() throws Exception {
		// The server method invites other as initiator along with me and returns the meeting's id,
		// which later callbacks carry after the 5.
		int meeting = server.startCallMeeting(other, other, me);
		rec.await("onCallMeetingStarted 5 " + meeting + " " + other);
		sessions.sessionCall(me, 5, meeting);
		rec.await("onSessionEstablished " + me + " 5 " + meeting);

		// Stopping from the server side must end the meeting and release me's session.
		server.stopCallMeeting(meeting);
		rec.await("onCallMeetingStopped 5 " + meeting);
		rec.await("onSessionReleased " + me + " 5 " + meeting);
	}

	@Test
	public void locationSessionReportsAndShowsPeers() {
		LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// GPS is enabled with a last known fix at 39.9, 116.4, which the callbacks must report
		// back.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(39.9));
		sessions.sessionCall(me, 1, 1);
		rec.await("onSelfLocationAvailable " + me + " 39.9 116.4");
		rec.await("onSessionEstablished " + me + " 1 1");
		rec.await("onSelfLocationReported " + me);

		// The peer's fix is 0.01 degree further north and is set before the peer joins.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(39.91));
		peer.sessionCall(other, 1, 1);
		peerRec.await("onSelfLocationReported " + other);
		Object[] notify = rec.await("onUserLocationNotify " + other + " second");
		// 0.01 degree of latitude is about 1113.2 m (about 111.32 km a degree), so this value must
		// be that within 1 m, and the next must be exactly 0.
		assertEquals(1113.2, (Double) notify[2], 1.0);
		assertEquals(0.0, (Double) notify[3], 0.0);
	}

	private static Location location(double latitude) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(latitude);
		loc.setLongitude(116.4);
		return loc;
	}
}
