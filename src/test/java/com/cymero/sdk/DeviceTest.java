/*
 * Exercises DeviceApi with one visitor online. It covers amp rate and speaker, the OEM tone
 * generator tied to talk, choosing a Bluetooth handset from bonded devices, a saved handset that
 * is no longer paired, phone calls during talk, and wired headset and screen broadcasts. Host.init
 * and Host.visitor set up a fresh service and user before each test. The device state comes from
 * Robolectric shadows of AudioManager, BluetoothAdapter, TelephonyManager and ActivityManager.
 */
package com.cymero.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.cymero.sdk.entity.OEMToneGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import pocstub.PocServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	private PocServer server;
	private Controller controller;
	private final Recorder rec = new Recorder();
	private DeviceApi device;
	private SessionApi sessions;
	private AudioManager audio;
	private int me;

	@Before
	public void start() throws Exception {
		server = new PocServer(0, 0);
		controller = Host.init(server);
		AccountApi account = API.getAccountApi();
		account.setOnAccountListener(rec.listener(OnAccountListener.class));
		sessions = API.getSessionApi();
		sessions.setOnMediaListener(rec.listener(OnMediaListener.class));
		sessions.setOnSessionListener(rec.listener(OnSessionListener.class));
		device = API.getDeviceApi();
		audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
		me = Host.visitor(account, rec, "nina");
	}

	@After
	public void stop() {
		Host.close(server);
	}

	private void joinLobby() {
		// Joining 2, 1 and waiting until media is initialized comes before any talk request in
		// these tests.
		sessions.sessionCall(me, 2, 1);
		rec.await("onMediaInitializedEnd " + me);
	}

	@Test
	public void volumeSpeakerAndAudioDevice() {
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// 9 is taken as 5 and sets the full volume, and -1 leaves the rate at 5. Level 1 then
		// gives 60% of the maximum, for example 15*60/100 = 9.
		device.setAudioAmpRate(9);
		assertEquals(5, device.getAudioAmpRate());
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		device.setAudioAmpRate(-1);
		assertEquals(5, device.getAudioAmpRate());
		device.setAudioAmpRate(1);
		assertEquals(max * 60 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		device.setDefaultSpeakerOn(true);
		assertTrue(audio.isSpeakerphoneOn());
		device.setDefaultSpeakerOn(false);
		assertFalse(audio.isSpeakerphoneOn());
		// With the speaker off, the current device type is 1, the same type the Bluetooth test
		// falls back to.
		assertEquals(1, device.getCurrentAudioDevice().type);
	}

	@Test
	public void notifySoundsGoToTheToneGeneratorAndItsStopMovesTheFsmOn() {
		final List<Integer> tones = Collections.synchronizedList(new ArrayList<Integer>());
		device.setOemToneGenerator(new OEMToneGenerator() {
			@Override
			public void alertTone(int tone) {
				tones.add(tone);
			}
		});
		joinLobby();
		sessions.talkRequest(me, 2, 1);
		Host.await(() -> tones.contains(1));
		// The stop of tone 1 is reported by hand through the tone progress listener, which lets
		// the FSM go on so that release plays tone 2.
		device.getToneProgressListener().onToneStopped(1);
		Host.pass(500);
		sessions.talkRelease(me, 2, 1);
		Host.await(() -> tones.contains(2));
		assertTrue(tones.contains(2));
	}

	@Test
	public void bluetoothHandsetIsChosenThenCutByTheRefusedAuthorisation() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice handset = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(handset).setName("Handset");
		shadowOf(adapter).setBondedDevices(Collections.singleton(handset));
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(headset).addConnectedDevice(handset);
		// The headset profile lists the handset as connected, and an address that is not bonded is
		// refused by setBluetoothOn.
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);

		assertArrayEquals(new String[] { "Handset", "00:11:22:33:44:55" }, device.getPairedBluetooths().get(0));
		assertFalse(device.setBluetoothOn("Other", "66:77:88:99:AA:BB", true));
		assertTrue(device.setBluetoothOn("Handset", "00:11:22:33:44:55", true));
		rec.await("onBluetoothConnect 1");
		assertEquals(2, device.getCurrentAudioDevice().type);

		// requests attached to the link ride one at a time on the next ones sent
		for (int i = 0; i < 2; i++) {
			API.getAccountApi().getFriendsSection(me, 0, 9);
			rec.await("onFriendsSectionGet " + me);
			rec.clear();
		}
		// After two more requests, the refused authorisation cuts the link and the device type
		// returns to 1.
		Host.await(() -> device.getCurrentAudioDevice().type == 1);
		assertEquals(1, device.getCurrentAudioDevice().type);
	}

	@Test
	public void aStoredHandsetNoLongerPairedLeavesTalkOnTheSpeaker() {
		// the app starts anew, its saved handset no longer among the paired devices
		API.leave();
		Host.app().getSharedPreferences("Algebra.Poc.Conf", Context.MODE_PRIVATE).edit().clear().commit();
		// Output device 2 is saved with a handset address that is not bonded, yet talk still
		// starts with 0 as the second argument of onPttButtonPressed.
		Host.app().getSharedPreferences("PocFsmConf.AudioMode", Context.MODE_PRIVATE).edit()
				.putInt("audio.output.dev", 2).putString("bluetooth.handset.addr", "00:11:22:33:44:55").commit();
		Host.init(server);
		Recorder again = new Recorder();
		API.getAccountApi().setOnAccountListener(again.listener(OnAccountListener.class));
		API.getSessionApi().setOnMediaListener(again.listener(OnMediaListener.class));
		int id = Host.visitor(API.getAccountApi(), again, "nora");
		API.getSessionApi().sessionCall(id, 2, 1);
		again.await("onMediaInitializedEnd " + id);
		API.getSessionApi().talkRequest(id, 2, 1);
		again.await("onPttButtonPressed " + id + " 0");
	}

	@Test
	public void phoneCallReleasesPttAndReportsBusy() {
		joinLobby();
		sessions.talkRequest(me, 2, 1);
		rec.await("onTalkRequestConfirm " + me);
		TelephonyManager tm = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
		controller.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		// The broadcast is idled before the call state changes to off-hook, so the service has
		// handled it first.
		Host.idle();
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		rec.await("onTalkReleaseConfirm " + me);
		// 2.5 s after the call, the status set is confirmed.
		Host.pass(2500);
		rec.await("onSetStatusReturn " + me + " true");
	}

	@Test
	public void pluggedHeadsetSelectsTheWiredRouteAndScreenEventsAreSeen() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.example.app", "Main");
		ActivityManager am = (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
		controller.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		Host.idle();
		// With a wired headset plugged, asking for the speaker still leaves the wired route on and
		// the mode in communication.
		device.setDefaultSpeakerOn(true);
		assertTrue(audio.isWiredHeadsetOn());
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

		controller.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idle();
		assertFalse(API.isScreenOn());
		controller.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.idle();
		assertTrue(API.isScreenOn());
	}
}
