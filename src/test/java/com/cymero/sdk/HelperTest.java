/*
 * Covers static helpers: API.md5 and device info, network counters around a visitor login,
 * CompactID packing, Channel and Constant conversions, Utils parsing and GPS, Session dialogs, and
 * the Sound players with the vibrator.
 */
package com.cymero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;

import com.cymero.sdk.entity.Channel;
import com.cymero.sdk.entity.CompactID;
import com.cymero.sdk.entity.Constant;
import com.cymero.sdk.entity.Session;
import com.cymero.sdk.entity.Sound;
import com.cymero.sdk.entity.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import pocstub.PocServer;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

	@Test
	public void apiHelpersAndRuntimeCounters() throws Exception {
		// md5 returns uppercase hex, and the second input holds non-ASCII letters, so its expected
		// digest pins the text encoding used.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", API.md5("abc"));
		assertEquals("2A21EB25AEED73779432ADCA96B0D031", API.md5("Gr\u00fc\u00dfe aus K\u00f6ln"));
		assertEquals(35, API.getAndroidSDKVersion());
		Host.startService();
		JSONObject id = new JSONObject(API.getDeviceID(Host.app()));
		assertTrue(id.has("wifi"));
		assertFalse(id.getString("device_id").isEmpty());
		assertTrue(id.has("manufacture"));

		PocServer server = new PocServer(0, 0);
		try {
			// The sent counter is read before the login, so the check only needs it to grow,
			// whatever earlier tests added.
			long sent = API.runtimeInfo.getNetworkSent();
			Host.init(server);
			Recorder rec = new Recorder();
			API.getAccountApi().setOnAccountListener(rec.listener(OnAccountListener.class));
			Host.visitor(API.getAccountApi(), rec, "olga");
			assertTrue(API.runtimeInfo.getNetworkSent() > sent);
			assertTrue(API.runtimeInfo.getNetworkReceived() > 0);
			assertTrue(API.isScreenOn());
		} finally {
			Host.close(server);
		}
	}

	@Test
	public void entityRules() {
		CompactID cid = new CompactID(2, 5);
		// CompactID keeps the type in the top byte and the id below. Type 2 with id 5 gives
		// 0x02000005, and 0x80000001 splits back into 0x80 and 1.
		assertEquals(0x02000005, cid.getCompactId());
		assertEquals(0x80, CompactID.getType(0x80000001));
		assertEquals(1, CompactID.getId(0x80000001));
		// Two null ids do not count as the same channel.
		assertFalse(Channel.sameCid(null, null));
		assertTrue(Channel.sameCid(cid, 2, 5));
		assertEquals(Constant.SESSION_TYPE_CALL, Constant.sessionTypeFromString(Constant.sessionTypeToString(5)));
		assertEquals(Constant.CONTACT_STATE_BUSY, Constant.contactStateFromString("busy"));

		assertEquals(Arrays.asList(116.4, 39.9, 50.0), Utils.getDoubles("116.4,39.9,50.0"));
		List<Double> near = Utils.gps2(Arrays.asList(116.4, 39.9), Arrays.asList(116.4, 39.9001));
		// A point slightly to the north gives -180.0 as the second element, and one to the east
		// gives 90.0.
		assertEquals(-180.0, near.get(1), 0.0);
		List<Double> east = Utils.gps2(Arrays.asList(116.4, 39.9), Arrays.asList(116.6, 39.9));
		assertEquals(90.0, east.get(1), 0.0);
		assertEquals("60%", Utils.spkAmpR(1));
		// getCharacterNum counts the CJK character as 2, so three ASCII letters plus it give 5.
		assertEquals(5, Utils.getCharacterNum("abc\u4e2d"));

		Session session = new Session(2, 5);
		session.setDialog(7, new ArrayList<Integer>(Arrays.asList(1, 2, 3)));
		// Party 2 is removed from dialog 7, and adding to another id, 8, leaves the current
		// dialog's parties at 1 and 3.
		session.removeDialog(7, Arrays.asList(2));
		session.addDialog(8, Arrays.asList(9));
		assertEquals(Arrays.asList(1, 3), session.getDialog().parties);
	}

	@Test
	public void alertSoundsFromAssetsAndSystemSettings() {
		Context ctx = Host.app();
		// Every data source reports a 150 ms duration with no preparation delay, and players
		// emulate calls made in a wrong state instead of throwing.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(150, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) ->
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		Settings.System.putString(ctx.getContentResolver(), Settings.System.NOTIFICATION_SOUND,
				"content://settings/system/notification_sound");

		Sound.playSound(Sound.PLAYER_MEDIA_ON, ctx);
		assertTrue(Sound.mediaPlayer[Sound.PLAYER_MEDIA_ON].isPlaying());
		Sound.playSound(Sound.PLAYER_CALL_DIAL, true, ctx);
		assertTrue(Sound.mediaPlayer[Sound.PLAYER_CALL_DIAL].isLooping());
		Sound.stopSound(Sound.PLAYER_MEDIA_ON);
		// Stopping a player clears its slot to null, and clearSound later sets the whole array to
		// null.
		assertNull(Sound.mediaPlayer[Sound.PLAYER_MEDIA_ON]);
		Sound.playSound(Sound.PLAYER_NEWINFO, ctx);
		assertTrue(Sound.mediaPlayer[Sound.PLAYER_NEWINFO].isPlaying());
		// the ringtone set to silent after it has rung
		Settings.System.putString(ctx.getContentResolver(), Settings.System.RINGTONE,
				"content://settings/system/ringtone");
		Sound.playSound(Sound.PLAYER_INCOMING_RING, true, ctx);
		Settings.System.putString(ctx.getContentResolver(), Settings.System.RINGTONE, null);
		// The second ring starts after the ringtone setting has been cleared and must not throw.
		Sound.playSound(Sound.PLAYER_INCOMING_RING, true, ctx);
		Sound.clearSound();
		assertNull(Sound.mediaPlayer);

		Sound.vibrate(ctx);
		Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(50, shadowOf(vibrator).getMilliseconds());
	}
}
