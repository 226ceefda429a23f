/*
 * Drives the SDK end to end inside a Robolectric test against a local PocServer. The host half
 * grants permissions, reports a connected Wi-Fi network, feeds the microphone a 440 Hz tone and
 * binds the Controller service. The app half then registers a visitor and walks through channel
 * list, call, talk, release and bye. Every listener is a dynamic proxy that prints each callback
 * and records its name and arguments. waitFor polls those records while advancing the main looper,
 * so each SDK call is followed by a wait for its callback before the next step uses the result.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cymero.sdk.API;
import com.cymero.sdk.Controller;
import com.cymero.sdk.Host;
import com.cymero.sdk.OnAccountListener;
import com.cymero.sdk.OnChannelListener;
import com.cymero.sdk.OnMediaListener;
import com.cymero.sdk.OnSessionListener;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;

import pocstub.PocServer;

/**
 * An app's use of the SDK, with Robolectric as the Android host: registers a visitor, lists its
 * channels, joins the first one, talks for a second and releases, printing every callback.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	/**
	 * Callback names in arrival order; seenArgs holds the matching argument arrays at the same
	 * indices, so the two lists are only changed together inside synchronized (seen).
	 */
	private final List<String> seen = new ArrayList<String>();

	@Test
	public void run() throws Exception {
		PocServer server = new PocServer(0, 0);

		// The host's part: permissions, a connected network, a microphone that gives 8000 samples
		// a second and the bound service.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.microphone(new ShadowAudioRecord.AudioRecordSource() {
			private double phase;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Writes 16-bit little-endian samples two bytes at a time, low byte first. The
				// phase steps by 2π·440/8000 per sample, a 440 Hz tone at 8000 samples a second,
				// with amplitude 8000. An odd trailing byte is left unwritten, but size is still
				// returned.
				for (int i = 0; i + 1 < size; i += 2, phase += 2 * Math.PI * 440 / 8000) {
					short s = (short) (8000 * Math.sin(phase));
					data[offset + i] = (byte) s;
					data[offset + i + 1] = (byte) (s >> 8);
				}
				return size;
			}
		});
		Controller controller = Robolectric.setupService(Controller.class);
		Intent intent = new Intent(app, Controller.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, Controller.class), controller.onBind(intent));

		// The app's part.
		API.init(app);
		// No callback name is ever null, so this wait never matches: it only idles for the full
		// 1000 steps of 10 ms and returns null, which gives API.init time before the next calls.
		waitFor(null);
		controller.saveServerIp("127.0.0.1");
		Controller.serverPort = server.entryPort();
		API.getAccountApi().setOnAccountListener(printer(OnAccountListener.class));
		API.getChannelApi().setOnChannelListener(printer(OnChannelListener.class));
		API.getSessionApi().setOnSessionListener(printer(OnSessionListener.class));
		API.getSessionApi().setOnMediaListener(printer(OnMediaListener.class));

		API.getAccountApi().createVisitor("example-device", "example");
		int me = (Integer) waitFor("onSelfStateChange")[0];
		API.getChannelApi().channelListGet(me);
		waitFor("onChannelListGet");
		API.getSessionApi().sessionCall(me, 2, 1);
		waitFor("onMediaInitializedEnd");
		API.getSessionApi().talkRequest(me, 2, 1);
		waitFor("onTalkRequestConfirm");
		idle(1000);
		API.getSessionApi().talkRelease(me, 2, 1);
		waitFor("onTalkReleaseConfirm");
		API.getSessionApi().sessionBye(me, 2, 1);
		waitFor("onSessionReleased");
		API.leave();
		server.close();
	}

	@SuppressWarnings("unchecked")
	private <T> T printer(Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			System.out.println(type.getSimpleName() + "." + method.getName() + (args == null ? "()" : Arrays.toString(args)));
			synchronized (seen) {
				seen.add(method.getName());
				seenArgs.add(args);
			}
			return null;
		});
	}

	private final List<Object[]> seenArgs = new ArrayList<Object[]>();

	/** Runs the main looper until the callback comes, for at most ten seconds. */
	private Object[] waitFor(String callback) {
		for (int i = 0; i < 1000; i++) {
			synchronized (seen) {
				// lastIndexOf takes the newest arrival of that name, and seen is never cleared, so
				// a callback recorded in an earlier step also satisfies a later wait for the same
				// name.
				int at = seen.lastIndexOf(callback);
				if (at >= 0)
					return seenArgs.get(at);
			}
			idle(10);
		}
		if (callback != null)
			throw new IllegalStateException("no " + callback);
		return null;
	}

	private static void idle(long millis) {
		// Each step advances the main looper 10 ms and also sleeps 10 ms of real time, so work
		// from other threads can arrive. millis is rounded up to a multiple of 10: 15 gives two
		// steps. An interrupt ends the wait early.
		for (long t = 0; t < millis; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
