/*
 * Runs account flows against a local PocServer through AccountApi with a Recorder listener. It
 * covers activation codes, login by name and by phone, refusals, keep-alive and reconnect, logout,
 * busy status, nick and password changes, phone binding and SMS password reset. Host.init binds a
 * fresh Controller before each test, and Host.close tears it down after. Each awaited key names a
 * callback with its leading arguments, and the returned array is indexed to check the rest.
 * rec.clear runs between steps so that an older callback of the same name does not answer a later
 * wait.
 */
package com.cymero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.cymero.sdk.entity.Constant;
import com.cymero.sdk.entity.Contact;
import com.cymero.sdk.entity.UserProfile;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pocstub.PocServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Passwords go to the SDK as API.md5 digests, so this one digest serves every correct login
	 * here.
	 */
	private static final String PASS = API.md5("secret");
	private PocServer server;
	private Controller controller;
	private AccountApi account;
	private final Recorder rec = new Recorder();

	@Before
	public void start() throws Exception {
		server = new PocServer(0, 0);
		controller = Host.init(server);
		account = API.getAccountApi();
		account.setOnAccountListener(rec.listener(OnAccountListener.class));
	}

	@After
	public void stop() {
		Host.close(server);
	}

	/** Registers "alice" with an activation code, binds a phone to her and logs her out. */
	private int registered(String phone) {
		account.createUser(server.issueActivationCode(), "alice", PASS);
		int id = (Integer) rec.await("onCreateUser")[0];
		rec.await("onSelfStateChange " + id + " 1");
		if (phone != null) {
			account.requestBindingPhone(id, "alice", phone);
			rec.await("onAuthRequestReply " + id + " 0");
			account.commandBindingPhone(id, phone, server.smsCode(phone));
			rec.await("onAuthBindingReply " + id + " 0 " + phone);
		}
		account.logout(id);
		rec.await("onSelfStateChange " + id + " 0");
		// Half a second passes before clearing, so callbacks still arriving from the logout are
		// dropped with the rest.
		Host.pass(500);
		rec.clear();
		return id;
	}

	/** The app is started anew on a fresh install: nothing saved. */
	private void restart() {
		API.leave();
		// The preferences must be cleared after API.leave and before Host.init, so the new
		// Controller reads nothing the old one saved.
		Host.app().getSharedPreferences("Algebra.Poc.Conf", Context.MODE_PRIVATE).edit().clear().commit();
		controller = Host.init(server);
		account = API.getAccountApi();
		account.setOnAccountListener(rec.listener(OnAccountListener.class));
	}

	@Test
	public void registeredAccountNeedsAFreshActivationCode() {
		// A code the server never issued is refused with 4 in the second argument. The retry with
		// an issued code both creates the user and logs in.
		account.createUser("AC000000", "bob", PASS);
		assertEquals(4, rec.await("onCreateUser")[1]);
		rec.clear();

		account.createUser(server.issueActivationCode(), "bob", PASS);
		Object[] created = rec.await("onCreateUser");
		assertEquals("bob", created[2]);
		UserProfile profile = (UserProfile) rec.await("onLogin " + created[0] + " 0")[2];
		assertEquals(0x20, profile.userType);
	}

	@Test
	public void loginByNameAndByPhoneAndWrongPassword() {
		int id = registered("13800000001");
		restart();

		account.login("alice", API.md5("wrong"));
		assertEquals(2, rec.await("onLogin 0")[1]);
		rec.clear();
		restart();

		account.login("alice", PASS);
		// On a fresh install, the first login reports 11 in the second argument and then the plain
		// 0. loginPhone after a restart also reports 11.
		assertEquals(11, rec.await("onLogin " + id)[1]);
		rec.await("onLogin " + id + " 0");
		account.logout(id);
		rec.await("onSelfStateChange " + id + " 0");
		Host.pass(500);
		rec.clear();

		account.login("alice", API.md5("wrong"));
		assertEquals(2, rec.await("onLogin 0")[1]);
		rec.clear();
		account.login("alice", PASS);
		rec.await("onLogin " + id + " 0");
		rec.await("onSelfStateChange " + id + " 1");
		account.logout(id);
		rec.await("onSelfStateChange " + id + " 0");
		Host.pass(500);
		restart();

		account.loginPhone("13800000001", PASS);
		rec.await("onLogin " + id + " 11");
		rec.await("onSelfStateChange " + id + " 1");
	}

	@Test
	public void unknownUserAndEmptyPasswordAreRefused() {
		account.login("nobody", PASS);
		assertEquals(2, rec.await("onLogin 0")[1]);
		rec.clear();
		// Unlike a wrong password, an empty one gets no onLogin at all within a second.
		account.login("nobody", "");
		Host.pass(1000);
		assertNull(rec.find("onLogin"));
	}

	@Test
	public void staysOnlineAndReconnectsWithItsCookie() {
		int id = Host.visitor(account, rec, "carol");
		// 65 seconds of host time with no requests from the test must not take the user offline.
		Host.pass(65000);
		assertNull(rec.find("onSelfStateChange " + id + " 0"));

		server.dropConnection(id);
		rec.await("onSelfStateChange " + id + " 0");
		rec.clear();
		// Reconnection takes its own time, so the check keeps passing 200 ms steps until the
		// online state is recorded.
		Host.await(() -> { Host.pass(200); return rec.find("onSelfStateChange " + id + " 1") != null; });
		rec.await("onSelfStateChange " + id + " 1");
	}

	@Test
	public void serviceStartWithSavedCookieResumesByItself() {
		int id = Host.visitor(account, rec, "dave");
		API.leave();
		// A second Controller started with the first one's saved state logs the same user in with
		// no call from the test.
		Controller resumed = Host.second();
		Host.await(() -> resumed.whoAmI() != null && resumed.whoAmI().state == 1);
		assertEquals(id, resumed.whoAmI().id);
	}

	@Test
	public void logoutLeavesTellsTheServerAndStopsTheService() {
		int id = Host.visitor(account, rec, "erin");
		account.logout(id);
		rec.await("onSelfStateChange " + id + " 0");
		// Stopping is read from the service's shadow, and the test waits because stopSelf can come
		// after the offline callback.
		Host.await(() -> shadowOf(controller).isStoppedBySelf());
		assertTrue(shadowOf(controller).isStoppedBySelf());
	}

	@Test
	public void whoAmIAndSilentRingerMakesTheUserBusy() {
		Controller peer = Host.second();
		Recorder peerRec = new Recorder();
		peer.setAccountListener(peerRec.listener(OnAccountListener.class));
		int id = Host.visitor(account, rec, "frank");
		int other = Host.visitor(new AccountApi(peer), peerRec, "gina");
		Contact me = account.whoAmI();
		assertEquals(id, me.id);
		assertEquals("frank", me.name);
		assertTrue(me.visitor);
		assertFalse(account.isUndistubed());
		account.getFriendsSection(id, 0, 9); // the login's status goes out with the next request
		rec.await("onFriendsSectionGet " + id);

		AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// The ringer change reaches the service as a broadcast. Silent mode sets the status, the
		// peer sees busy, and 35 s later it has not been put back to online.
		controller.sendBroadcast(new Intent("android.media.RINGER_MODE_CHANGED"));
		rec.await("onSetStatusReturn " + id + " true");
		assertTrue(account.isUndistubed());
		peerRec.await("onFriendStatusUpdate " + other + " " + id + " " + Constant.CONTACT_STATE_BUSY);
		Host.pass(35000);
		assertNull(peerRec.find("onFriendStatusUpdate " + other + " " + id + " " + Constant.CONTACT_STATE_ONLINE));
	}

	@Test
	public void nickAndPasswordChanges() {
		int id = registered(null);
		restart();
		account.login("alice", PASS);
		rec.await("onSelfStateChange " + id + " 1");

		account.setNickName(id, "alicia");
		rec.await("onSetNickName " + id);
		assertEquals("alicia", API.uid2nick(id));
		rec.clear();
		// A long nickname with a non-ASCII letter must come back unchanged from uid2nick.
		String longNick = "Alicia Maria Theresia von Habsburg-Lothringen und \u00d6sterreich";
		account.setNickName(id, longNick);
		rec.await("onSetNickName " + id);
		assertEquals(longNick, API.uid2nick(id));

		account.setPassWord(id, "x", API.md5("bad"), API.md5("new"));
		rec.await("onChangePassWord " + id + " false");
		account.setPassWord(id, "secret", PASS, API.md5("new"));
		rec.await("onChangePassWord " + id + " true");
	}

	@Test
	public void phoneBindingRefusesAWrongCode() {
		int id = Host.visitor(account, rec, "gina");
		account.requestBindingPhone(id, "gina", "13800000002");
		rec.await("onAuthRequestReply " + id + " 0 13800000002");
		// This always sends the code that differs from the one the server sent, so the binding
		// fails, with user id 0 and 6 in the reply.
		account.commandBindingPhone(id, "13800000002", "0000".equals(server.smsCode("13800000002")) ? "1111" : "0000");
		assertEquals(6, rec.await("onAuthBindingReply 0")[1]);
	}

	@Test
	public void passwordResetBySmsCodeThenLogin() {
		int id = registered("13800000003");
		restart();

		account.requestSendSms("13800000003", "binding");
		assertEquals(0, rec.await("onSmsRequestReply")[0]);

		account.requestResetPass("13800000003", "13800000003");
		assertEquals("alice", rec.await("onAuthRequestPassReply " + id + " 0")[2]);
		// The reset uses the SMS code the server sent, and success leaves the user online.
		account.commandResetPass(id, "alice", "", server.smsCode("13800000003"), API.md5("reset"));
		rec.await("onAuthResetPassReply " + id + " 0");
		rec.await("onSelfStateChange " + id + " 1");
	}
}
