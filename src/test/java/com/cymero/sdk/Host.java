/*
 * Sets up the Robolectric Android environment the SDK tests run in and drives its clock.
 * startService grants permissions, fakes a connected Wi-Fi network and installs a microphone
 * source, then creates a Controller service and registers its binder so that a later bind reaches
 * it. init then calls API.init and points the service at the stub server's entry port. Every
 * Controller made through second is kept in a static list that close destroys and empties, so each
 * test must end with close. pass, live and await advance the main looper together with AudioClock,
 * because replies arrive on other threads and are handled only while the looper runs.
 */
package com.cymero.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The Android host's part, as shared/HOST.md describes it: permissions, a connected network, and
 * the Controller service created and handed to bindService.
 */
public class Host {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static Controller startService() {
		Application app = app();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The broadcast is sticky, so a receiver registered afterwards, such as one registered
		// when the service is created, still receives the connected state as it registers.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// This source overrides no read and is wrapped by microphone, so reads are paced in real
		// time. Tests that need sound call microphone again with their own samples.
		microphone(new ShadowAudioRecord.AudioRecordSource() {
		});

		// The service is made through second so that it joins the list that close destroys.
		Controller controller = second();
		Intent intent = new Intent(app, Controller.class);
		// Robolectric hands this binder to any bindService call with an equal Intent, which is how
		// API.init reaches this Controller.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, Controller.class), controller.onBind(intent));
		return controller;
	}

	/** Binds the SDK the way an app does and points it at the stub server. */
	public static Controller init(pocstub.PocServer server) {
		Controller controller = startService();
		// bindService delivers its connection through the main looper, so idle runs it before the
		// server address is set.
		API.init(app());
		idle();
		controller.saveServerIp("127.0.0.1");
		// serverPort is a static field, so every Controller in the test, including those made
		// later by second, uses this entry port.
		Controller.serverPort = server.entryPort();
		return controller;
	}

	/** Registers a visitor through this account API and waits for its login; returns its id. */
	public static int visitor(AccountApi account, Recorder rec, String nick) {
		account.createVisitor("hw-" + nick, nick);
		// The new user's id is the first argument of onCreateUser. The visitor counts as logged in
		// once onSelfStateChange reports that id with state 1.
		Object[] created = rec.await("onCreateUser");
		rec.await("onSelfStateChange " + created[0] + " 1");
		return (Integer) created[0];
	}

	/** Moves the main looper's clock on in small steps, so replies from the server come in between. */
	public static void pass(long millis) {
		// The clock moves in whole 100 ms steps. For example, pass(250) runs three steps (t = 0,
		// 100, 200) and so moves 300 ms.
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			AudioClock.tick();
			try {
				// The short real sleep lets server and media threads deliver before the next step.
				// An interrupt ends the whole pass early.
				Thread.sleep(2);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Binds the SDK, adds a second SDK service for another user and logs a visitor in on each,
	 * every listener of the first recorded by rec and of the second by peerRec. Returns the
	 * second service.
	 */
	public static Controller twoVisitors(pocstub.PocServer server, Recorder rec, Recorder peerRec) {
		Controller first = init(server);
		Controller second = second();
		// All listeners are set before either visitor logs in, so no early callback is missed.
		for (Controller c : new Controller[] { first, second }) {
			Recorder r = c == first ? rec : peerRec;
			c.setAccountListener(r.listener(OnAccountListener.class));
			c.setChannelListener(r.listener(OnChannelListener.class));
			c.setSessionListener(r.listener(OnSessionListener.class));
			c.setMediaListener(r.listener(OnMediaListener.class));
		}
		// The first visitor goes through the API facade bound by init. The second goes through an
		// AccountApi wrapping its own Controller.
		visitor(API.getAccountApi(), rec, "first");
		visitor(new AccountApi(second), peerRec, "second");
		return second;
	}

	/** A second SDK service in the same app, for another user; create it before anyone logs in. */
	public static Controller second() {
		// create() runs onCreate only; services made here are never bound or started.
		ServiceController<Controller> service = Robolectric.buildService(Controller.class).create();
		services.add(service);
		return service.get();
	}

	private static final List<ServiceController<Controller>> services = new ArrayList<ServiceController<Controller>>();

	/** The app ends: the SDK is unbound, its services are destroyed and the server stops. */
	public static void close(pocstub.PocServer server) {
		API.leave();
		for (ServiceController<Controller> service : services) {
			try {
				service.destroy();
			} catch (IllegalArgumentException e) {
				// Robolectric keeps one receiver registry for the app; a service's own receivers
				// may already be gone from it. Its logout has been sent by then.
			}
		}
		services.clear();
		// Gives the server time to handle what the destroyed services sent before it stops.
		pass(300);
		// server may be null for tests that never started one, as StartTest does.
		if (server != null)
			server.close();
	}

	/**
	 * The microphone gives these samples at 8000 a second, as a real one does: each read waits
	 * until its samples were spoken.
	 */
	public static void microphone(ShadowAudioRecord.AudioRecordSource samples) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					// size is in bytes. At 16-bit samples and 8000 a second, 16 bytes last one
					// millisecond, so a 320-byte read sleeps 20 ms.
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and still returns the samples.
					Thread.currentThread().interrupt();
				}
				return samples.readInByteArray(data, offset, size, blocking);
			}
		});
	}

	/** Runs the main looper along with the real clock, as the media threads do, for a while. */
	public static void live(long millis) {
		long end = System.currentTimeMillis() + millis;
		// This goes through await, so it is also capped at ten seconds: live(15000) returns after
		// about ten.
		await(() -> System.currentTimeMillis() >= end);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	public static boolean await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Each round idles the looper by 10 ms of scheduled time and then sleeps 10 ms of real
			// time, keeping the two roughly in step.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			AudioClock.tick();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		// The condition is checked once more after the deadline, so a result that arrived during
		// the last sleep still counts.
		return condition.getAsBoolean();
	}
}
