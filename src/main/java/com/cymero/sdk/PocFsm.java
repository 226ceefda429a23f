/*
 * Runs a push-to-talk audio state machine that picks an output route, keeps that choice in shared
 * preferences, and orders talk, replay and notify-sound events over the route. The route is the
 * on-board speaker, a wired offline kit or a paired Bluetooth hands-free handset. Route callbacks
 * come in through the HeadsetStateListener methods and are posted to the handler as numbered
 * events. onEvent handles the Bluetooth-level events itself and passes the rest to dispatchEvent,
 * which picks a handler by the current state. fallbackMode and connectHfp release the old route
 * before building a new one, and machineType is static, so every instance shares it.
 */
package com.cymero.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.cymero.sdk.device.AudioRoute;
import com.cymero.sdk.device.AudioRouteSpeaker;
import com.cymero.sdk.device.BluetoothScoAudio;
import com.cymero.sdk.device.HandlerStatusSink;
import com.cymero.sdk.device.HfpManager;
import com.cymero.sdk.device.WiredHeadsetAudio;
import com.cymero.sdk.device.bluetooth.ScoEventSink;
import com.cymero.sdk.media.LastSpeechPlayer;
import com.cymero.sdk.media.SpeechMuxer;
import com.cymero.sdk.entity.AudioDev;
import com.cymero.sdk.entity.Constant;
import com.cymero.sdk.entity.NotifySound;
import com.cymero.sdk.entity.OEMToneGenerator;
import com.cymero.sdk.entity.OEMToneProgressListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Each route is built with this object as its listener, so the route's link, output and device
 * reports come back to this machine.
 */
public class PocFsm implements AudioRoute.HeadsetStateListener {
	/**
	 * All settings live in one private preferences group: the chosen output device, the handset
	 * address, and a bit mask whose bits are tested with hasMagicFlag and against magicCode.
	 */
	private static final String PREF_GROUP_NAME = "PocFsmConf.AudioMode";
	private static final String PREF_NAME_OUTPUT_DEV = "audio.output.dev";
	private static final String PREF_NAME_BLT_HS_ADDR = "bluetooth.handset.addr";
	private static final String PREF_NAME_BLT_MAGIC_CODE = "bluetooth.magic.code";
	/**
	 * Values stored in outputDev and in preferences: fallbackMode returns 1 or 3, and
	 * connectHandset writes 2.
	 */
	private static final int OUTPUT_DEV_SPEAKER = 1;
	private static final int OUTPUT_DEV_BLT_HS = 2;
	private static final int OUTPUT_DEV_OFFLINE = 3;

	// POC FSM internal states
	private static final int POC_IDLE = 100, POC_WAIT_SPEAKER = 110,
			POC_NOTIFY_SOUND = 120, POC_WORKING = 170,
			POC_PLAY_LAST = 190, POC_PL_WAIT_SCO = 200;

	/**
	 * Only setState writes this, and dispatchEvent switches on it; a value other than the six
	 * POC_* states would make dispatchEvent drop every event.
	 */
	private int state = POC_IDLE;
	private ArrayList<StateEntry> stateTable = null;
	/**
	 * Set from the object carried by event 1034 in onEvent, then handed to lastSpeechPlayer.play
	 * when the replay starts in POC_PL_WAIT_SCO.
	 */
	private byte[] lastPayload = null;
	/**
	 * audioRequested follows event 1018 and its release 1024, and speechAllowed follows event
	 * 1016; together with pttHeld they decide whether a release goes back to POC_IDLE.
	 */
	private boolean audioRequested = false, speechAllowed = false;
	/**
	 * In POC_PL_WAIT_SCO a replayIndex of 0 or more picks a speech replay, otherwise
	 * pendingSoundId is played, and repeatCount sets how many times it plays.
	 */
	private int replayIndex = -1, pendingSoundId = -1, repeatCount = 0;

	private Context context = null;
	private Handler handler = null;
	private SpeechMuxer speechMuxer = null; 
	private LocationSession sender = null; 
	private NotifySound notifySound = null;
	private LastSpeechPlayer lastSpeechPlayer = null;
	/**
	 * Reset to 3, or to 1 on model JT400, by detectMachineType; set to 6 by markHighEnd whenever a
	 * handset connects or its link comes up.
	 */
	private static int machineType = 3;

	/**
	 * Cleared by connectHfp and by event 1012, and reported as dev.status by buildAudioDev.
	 */
	private boolean hfpPending = false;
	/**
	 * Set by a PTT press with param 1, even when the sender is inactive, and cleared on release,
	 * on a talk deny, on link loss or on a sender delay.
	 */
	private boolean pttHeld = false;
	boolean isPocIdle() {
		boolean idle = ( state == POC_IDLE );
		Log.d("poc.FSM", "get poc idle return " + idle + " pocState: " + state);
		return idle;
	}// end isPocIdle()

	// Bluetooth handset info
	private int outputDev = OUTPUT_DEV_SPEAKER; // 1: on-board speaker, 2: bluetooth handset, 3: offline(wired)
	private HfpManager bluetoothManager = null;
	private AudioRoute audioRoute = null;
	private int volume = 0;
	/**
	 * Read once in the constructor: bit 0x80 switches the muxer mode and bit 0x20 asks for a
	 * Bluetooth power cycle after a call ends.
	 */
	private long magicCode = 0;
	private boolean modeEnabled = false; // offline (wired) output mode

	private BluetoothDevice handsetDevice = null;
	private String handsetAddress = null;

	/**
	 * Acts only while the stored output is the handset: it switches to the speaker or wired route,
	 * saves that choice, forces POC_IDLE and posts a message to the handler. Returns whether it
	 * acted.
	 */
	boolean leaveHandset() {
		Log.i("poc.FSM", "leave bluetooth hs.");
		if (outputDev == OUTPUT_DEV_BLT_HS) {
			outputDev = fallbackMode();
			saveOutputDevice(outputDev);
			setState(POC_IDLE);
			handler.obtainMessage(566, 12, 0).sendToTarget();
			return true;
		}
		return false;
	}// end leaveHandset()

	/**
	 * Drops the handset link and releases the current route, then resets the machine type from the
	 * model and installs a new status sink. It then builds a wired or speaker route according to
	 * modeEnabled and reapplies the stored volume. The caller decides whether to store the
	 * returned mode.
	 */
	private int fallbackMode() {
		handsetConnected = false;
		// cut bluetooth connection
		bluetoothManager.connect(null, false, null);

		stopAudio();
		detectMachineType();
		((Controller) context).setStatusSink(new HandlerStatusSink(context, handler));

		// For example, with modeEnabled true this returns 3 and builds WiredHeadsetAudio;
		// otherwise it returns 1 and builds AudioRouteSpeaker.
		int mode = modeEnabled ? 
				OUTPUT_DEV_OFFLINE : OUTPUT_DEV_SPEAKER;
		if( mode == OUTPUT_DEV_OFFLINE ){
			audioRoute = new WiredHeadsetAudio(context, this); 
		}else{
			audioRoute = new AudioRouteSpeaker(context, this);//on board MIC.
		}
		audioRoute.configure(mode);
		audioRoute.setVolume(volume);
		return mode;
	}

	// bluetooth related states
	private boolean handsetConnected = false;
	/**
	 * audioSetupDone stops the route from being started twice; event 1012 and onDeviceStatus clear
	 * it. scoConnected turns true only when the route reports headset state 4.
	 */
	private boolean audioSetupDone = false, scoConnected = false;

	private boolean stateFlag = false;
	private boolean inCall = false;
	private boolean notifyEnabled = true;

	/**
	 * Works as a toggle: with a handset connected it leaves it, ignores the address and returns
	 * false; otherwise it returns whether the address could be connected.
	 */
	boolean chooseDevice(String name, String address) {
		Log.d("poc.FSM", "UI choose blt device:" + name + " addr:" + address);
		if (handsetConnected) {
			leaveHandset();
			return false;
		} else {
			return connectHandset(address);
		}
	}

	/**
	 * Posts the message only when notifications go from enabled to disabled. For example, true to
	 * false posts it, while false to true, true to true or false to false post nothing.
	 */
	void setNotifyEnabled(boolean enable) {
		if (notifyEnabled || !enable) {
			if (notifyEnabled && !enable) {
				handler.obtainMessage(568, 12, 0).sendToTarget();
			}
		}
		notifyEnabled = enable;
	}// end setNotifyEnabled()

	/**
	 * Saves device 2 and the address only when connectHfp found a paired device. On failure
	 * outputDev and preferences stay as they were, so the caller must fall back itself, as the
	 * constructor does.
	 */
	private boolean connectHandset(String address){
		handsetConnected = connectHfp(address);
		if (handsetConnected) {
			outputDev = OUTPUT_DEV_BLT_HS;
			saveOutputDevice(outputDev);
			saveHandsetAddress(address);
		}
		return handsetConnected;
	}


	/**
	 * Refreshes the paired list before the lookup. Returns false when the address is not paired,
	 * leaving the current route untouched. On success the SCO route replaces audioRoute and the
	 * machine type becomes 6.
	 */
	private boolean connectHfp(String address) {
		bluetoothManager.listPaired();

		// get target device
		handsetDevice = bluetoothManager.find(address);
		if (handsetDevice != null) {
			stopAudio();

			String devName = handsetDevice.getName();
			this.handsetAddress = handsetDevice.getAddress();
			// Both flags are reset so the next link-up event 1012 starts the new route through
			// requestSco.
			audioSetupDone = false;scoConnected = false;

			// createHfpState installs the new SCO route as audioRoute before connect is called, so
			// the listener handed to the manager belongs to the route now in use.
			ScoEventSink hfpListener = createHfpState(handsetDevice.getName());
			markHighEnd();
			hfpPending = false;
			Log.i("poc.FSM", "unknow HFP device: "+ devName + " used.");
			bluetoothManager.connect(handsetDevice.getAddress(), true, hfpListener);
		}// end if(handsetDevice)
		return (handsetDevice != null);
	}

	private ScoEventSink createHfpState(String name){
		// The SCO route gets the magic code loaded in the constructor, not a fresh read of
		// preferences.
		BluetoothScoAudio handsetAudio = new BluetoothScoAudio(context, this, magicCode);
		ScoEventSink hfpListener = handsetAudio.getListener();

		this.audioRoute = handsetAudio;
		return hfpListener;
	}

	/**
	 * Returns null after release() has closed the manager and cleared the field.
	 */
	List<String[]> getDeviceList() {
		if (bluetoothManager != null) {
			return bluetoothManager.listPaired();
		}
		return null;
	}

	/**
	 * Starts the route once per link-up. Repeats are blocked until event 1012 or onDeviceStatus
	 * clears audioSetupDone, and scoConnected stays false until the route reports state 4.
	 */
	private void requestSco() {
		if (!audioSetupDone) {
			// start bring up audio link
			if (this.audioRoute != null) {
				audioRoute.start();
			}
			audioSetupDone = true;
			scoConnected = false;
		}
	}

	private void stopAudio() {
		// release the current audio route
		this.audioRoute.release();
	}

	/**
	 * The context must be a Controller, because it is cast to one to install status sinks. A
	 * speaker route is built first because connectHandset calls stopAudio, which releases the
	 * current audioRoute. The stored output device is then restored, and a handset that fails to
	 * connect falls back through fallbackMode.
	 */
	public PocFsm(Context context, Handler hdl, SpeechMuxer speechMuxer, LastSpeechPlayer lastSpeechPlayer) {
		handsetConnected = false;
		this.context = context;
		this.handler = hdl;
		this.speechMuxer = speechMuxer;
		this.lastSpeechPlayer = lastSpeechPlayer;

		// bluetooth devices related implement.
		magicCode = loadMagicCode();
		if ((magicCode & 0x80L) != 0) {
			speechMuxer.enableHwHi6Mode(true);
		}

		audioRoute = new AudioRouteSpeaker(context, this);

		bluetoothManager = new HfpManager(context);

		notifySound = new NotifySound(hdl);
		// With nothing stored, the field's current value of 1 (speaker) is the default.
		outputDev = loadOutputDevice();
		if (outputDev == OUTPUT_DEV_BLT_HS) {
			String addr = loadHandsetAddress();
			// A stored handset that is no longer paired falls back to the speaker or wired route.
			if (!connectHandset(addr)) {
				outputDev = fallbackMode();
			}
		} else if (modeEnabled) {
			outputDev = OUTPUT_DEV_OFFLINE;
			audioRoute = new WiredHeadsetAudio(context, this); 
			audioRoute.configure(outputDev);// bring up audio route for offline kit.
			((Controller) context).setStatusSink(new HandlerStatusSink(context, this.handler));
		} else {
			outputDev = OUTPUT_DEV_SPEAKER;
			audioRoute = new AudioRouteSpeaker(context, this);
			audioRoute.configure(outputDev);// bring up audio route for speaker.
			((Controller) context).setStatusSink(new HandlerStatusSink(context, this.handler));
		}

		// The table labels both the states and the event codes for the log lines that stateName
		// builds in onEvent.
		this.stateTable = buildStateTable(); // for state name display.
		setState(POC_IDLE);
	}// end constructor.

	/**
	 * Installs a new status sink and, if a handset is connected, moves off it through
	 * leaveHandset, which acts only when the stored output is 2.
	 */
	public void onResume() {
		((Controller) context).setStatusSink(new HandlerStatusSink(context, handler));
		if (handsetConnected) {
			leaveHandset();
		}
	}

	public void release() {
		if (bluetoothManager != null) {
			bluetoothManager.close();
			bluetoothManager = null;
		}
	}

	public void setToneGenerator(OEMToneGenerator gen) {
		if (notifySound != null) {
			notifySound.setOemToneGenerator(gen);
		}
	}

	public OEMToneProgressListener getToneProgressListener() {
		return notifySound.getToneProgressListener();
	}

	/**
	 * Build.MODEL must equal "JT400" exactly to get 1; every other model gets 3.
	 */
	private static void detectMachineType() {
		// Default legacy
		machineType = 3;
		String model = android.os.Build.MODEL;
		Log.i("poc.FSM", "machine model: " + model);
		if ("JT400".equals(model)){
			machineType = 1;
		}
	}

	/**
	 * Acts only when the flag really changes, and swaps the route only when the current output is
	 * the matching speaker or wired one. A handset output (2) is left as it is, and the new flag
	 * takes effect at the next fallbackMode.
	 */
	void setModeEnabled(boolean flag) {
		if (modeEnabled && !flag) {
			if (outputDev == OUTPUT_DEV_OFFLINE) {
				outputDev = OUTPUT_DEV_SPEAKER;
				audioRoute.release();
				audioRoute= new AudioRouteSpeaker(context, this);//on board MIC.
			}
		} else if (!modeEnabled && flag) {
			if (outputDev == OUTPUT_DEV_SPEAKER) {
				outputDev = OUTPUT_DEV_OFFLINE;
				audioRoute.release();
				audioRoute= new WiredHeadsetAudio(context, this);
			}
		}
		modeEnabled = flag;
	}// end setModeEnabled()

	private static void markHighEnd() {
		machineType = 6;
	}
	public static int getDefaultMode(){
		return OUTPUT_DEV_OFFLINE;
	}
	public static int getMachineType(){
		return machineType;
	}// end getMachineType()

	//////////////////////////////////////////////////////////////////////
	// For upper communicate controller and group media player
	void setAudioActive(boolean active) {
		if (active) {
			audioRoute.connectOutput();
		} else {
			audioRoute.turnOffOutput();
		}
	}

	/**
	 * The volume is kept even with no route, so fallbackMode can apply it to the next speaker or
	 * wired route.
	 */
	void setVolume(int value) {
		this.volume = value;
		if (audioRoute != null) {
			audioRoute.setVolume(value);
		}
	}

	/**
	 * A call start mutes the muxer at once. On call end the unmute waits 4 s, and only a connected
	 * handset with bit 0x20 triggers the power cycle.
	 */
	void setInCall(boolean inCall) {
		this.inCall = inCall;
		if (audioRoute != null) {
			audioRoute.onCallStateChanged(inCall);
		}
		if (this.inCall) {
			speechMuxer.setTempMute(true);
		} else {
			// The flag is read again when the 4 s delay ends, so a new call in the meantime keeps
			// the mute.
			handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!PocFsm.this.inCall)
									speechMuxer.setTempMute(false);
							}
						}, 4000);
			// Bit 0x20 of the stored magic code asks for a Bluetooth power cycle after a call ends,
			// only while a handset is connected.
			if ((magicCode & 0x20L) != 0 && handsetConnected) {
				delayedReconnect();
			}// end if()
		}
	}// end setInCall()

	/**
	 * With the adapter on, this powers it off now, which also falls back to the speaker or wired
	 * route in setBluetoothPower. It powers it on after 1 s, then reconnects to the saved handset
	 * address 2 s later, 3 s after the start. Only handsetConnected takes the connect result;
	 * outputDev and preferences are not touched here.
	 */
	private void delayedReconnect() {
		// re-establishes bluetooth link.
		setBluetoothPower(false);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setBluetoothPower(true);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						handsetConnected = connectHfp(handsetAddress);
					}// end run()
					}, 2000L);
			}// end run()
			}, 1000L);
	}// end delayedReconnect()

	void setSender(LocationSession ls) {
		this.sender = ls;
	}

	void noop() {
	}

	void resetOutputDevice() {
		clearOutputDevice();
	}

	/**
	 * For a connected handset it posts the SCO state to the handler. It fills the name from the
	 * stored address, which is "" if none was saved, and reads keepOn from bit 1, which is read
	 * again from preferences. Otherwise it describes the phone body with the model name and status
	 * 1.
	 */
	AudioDev buildAudioDev() {
		AudioDev dev = new AudioDev();
		if (handsetConnected) {
			handler.obtainMessage(554,
					12, (scoConnected ? 1 : 0)).sendToTarget();
			dev.type = Constant.AUDIO_BLUEHANDSET;
			dev.name = loadHandsetAddress();
			dev.status = (hfpPending ? 1 : 0);
			dev.sco = scoConnected;
			dev.keepOn = hasMagicFlag(1L);
		} else {
			dev.type = Constant.AUDIO_PHONEBODY;
			dev.name = android.os.Build.MODEL;
			dev.status = 1;
		}
		return dev;
	}// end buildAudioDev()

	void onAuthError() {
		if (this.handsetConnected) {
			Log.i("poc.FSM", "BLT-HS auth error, cut!");
			leaveHandset();
		}// end if connected
	}// end onAuthError()

	/**
	 * Drops every ':' and keeps the other characters in order, so "AA:BB:CC" becomes "AABBCC". id
	 * must not be null.
	 */
	static String cutColons(String id) {
		String outId = "";
		for (int i = 0; i < id.length(); ++i) {
			char ch = id.charAt(i);
			if (ch == ':')
				continue;
			outId += ch;
		}
		return outId;
	}

	// for bluetooth operation
	private void restartSco() {
		audioRoute.onCallStateChanged(true);
		audioRoute.onCallStateChanged(false);
	}

	/**
	 * Handles Bluetooth-level events itself and turns the handset key into events 1038 and 1040
	 * for dispatchEvent. Every other event goes to dispatchEvent unchanged, after event 1034
	 * stores its payload.
	 */
	void onEvent(int event, int param, Object obj) {
		Log.i("poc.FSM", "PocFSM onEvent " + stateName(event) + " arg2: " + param + " when " + stateName(state));
		switch (event) {
		case 1006: // EvBltSppConnected
			break;
		case 1012: // EvAclConnectivityChange
			// Any link change clears the pending and setup flags, so the next link-up starts the
			// route again.
			this.hfpPending = false;
			audioSetupDone = false;
			if (!handsetConnected) {
				break;
			}
			if (param == 1) {
				markHighEnd();
				requestSco();
				handler.obtainMessage(550, 12, 1).sendToTarget();
				// the chosen handset is authorised as hardware aux (serial 0, its address as MAC)
				handler.obtainMessage(556, 12, 0, handsetAddress).sendToTarget();
				break;
			}
			// Param other than 1 means the link is lost: a held talk ends as if released, and the
			// machine type goes back to its model value.
			releasePtt();
			detectMachineType();
			handler.obtainMessage(550, 12, 0).sendToTarget();
			break;
		case 1032: // EvBltPttReceived
			// While the handset is chosen but SCO is down, the key only retries SCO, once until
			// the setup flag is cleared, and vibrates on press; it never starts a talk.
			if (handsetConnected && !scoConnected) {
				Log.e("poc.FSM", "bluetooth handset selected, but SCO de-actived.");
				if (!audioSetupDone) {
					audioSetupDone = true;
					restartSco();
				}
				if (param == 1) {
					notifySound.playNotifySound(NotifySound.VIBRATOR);
				}
				break;
			}
			if (param == 1) {
				pttHeld = true;
				// Only an active sender produces 1038. Otherwise a notify sound with param 6 is
				// dispatched, yet pttHeld stays set, so the release still stops the sender and
				// sends 1040.
				if (startSender()) {
					dispatchEvent(1038, param);
				} else {
					dispatchEvent(1050, 6);
				}
				notifySound.playNotifySound(NotifySound.VIBRATOR);
			}
			if (param == 0 && pttHeld) {
				pttHeld = false;
				stopSender();
				dispatchEvent(1040, param);
			}
			break;
		case 1048:
			if (pttHeld) {
				speechMuxer.setTempMute(false);
			}
			break;
		case 1050: // EvPlayNotifySound
			dispatchEvent(1050, param);
			break;
		case 1054: // EvTalkRequestDeny
			// A denied talk ends a held PTT as if released, then dispatches a notify sound with
			// param 6 either way.
			if (pttHeld) {
				pttHeld = false;
				stopSender();
				dispatchEvent(1040, param);
			}
			dispatchEvent(1050, 6);
			break;
		case 1064: // EvMakeVibrate
			if (notifySound != null) {
				notifySound.playNotifySound(NotifySound.VIBRATOR);
			}
			break;
		case 2026:
			// Event 2026 comes from onDeviceStatus when the device status is 2.
			delayedReconnect();
			break;
		default:
			if (event == 1034) {
				lastPayload = (byte[]) obj;
			}
			dispatchEvent(event, param);
			break;
		}
	}// end onEvent()

	private void releasePtt() {
		if (pttHeld) {
			pttHeld = false;
			stopSender();
			dispatchEvent(1040, 0);
		}
	}

	private void dispatchEvent(int pocEvent, int param) {
		// Event 1066 with param 2 never reaches a state handler: in POC_IDLE it turns output off,
		// and in every other state it is dropped.
		if( pocEvent == 1066
				&& param == 2) {
			// must meet by all states
			if (state == POC_IDLE) {
				this.audioRoute.turnOffOutput();
			}
			return;
		}// end if()

		switch (state) {
		case POC_IDLE:
			onIdleEvent(pocEvent, param);
			return;
		case POC_WAIT_SPEAKER:
			onWaitSpeakerEvent(pocEvent, param);
			return;
		case POC_NOTIFY_SOUND:
			onNotifySoundEvent(pocEvent, param);
			return;
		case POC_WORKING:
			onWorkingEvent(pocEvent, param);
			return;
		case POC_PLAY_LAST:
			onPlayLastEvent(pocEvent, param);
			return;
		case POC_PL_WAIT_SCO:
			onWaitScoEvent(pocEvent, param);
			return;
		}// end switch
	}// end dispatchEvent()

	private void onIdleEvent(int pocEvent, int param) {
		// POC_IDLE
		switch (pocEvent) {
		// Output is asked for first, and the move to POC_WORKING waits in POC_WAIT_SPEAKER for
		// event 1042 to confirm output is on.
		case 1018: // EvAudioOutputRequest
			this.audioRequested = true;
			audioRoute.connectOutput();
			setState(POC_WAIT_SPEAKER);
			break;
		case 1042: // EvBltAudioTurnedOn
			// Output that comes on while idle is turned off, unless a connected handset has bit 1
			// set to keep it on.
			if (handsetConnected && hasMagicFlag(1L))
				break;
			audioRoute.turnOffOutput();
			break;
		case 1038: // EvBltPttPressed
			this.speechAllowed = false;
			audioRoute.disconnectOutput();
			setState(POC_WAIT_SPEAKER);
			break;
		case 1050: // EvPlayNotifySound
			this.replayIndex = -1;
			// The low 16 bits hold the sound id and bits 16–19 the repeat count; for example,
			// 0x00030005 gives sound 5 played 3 times.
			this.pendingSoundId = (param&0xffff);
			this.repeatCount = ((param>>16)&0xF);
			audioRoute.connectOutput();
			setState(POC_PL_WAIT_SCO);
			break;
		case 1034: // EvPlayLastSpeaking
			this.replayIndex = param;
			this.pendingSoundId = -1;
			audioRoute.connectOutput();
			setState(POC_PL_WAIT_SCO);
			break;
		}// end switch(pocEvent) for POC_IDLE
	}// end onIdleEvent()

	/**
	 * Waits for event 1042. On it, the state moves to POC_WORKING if output was requested, to
	 * POC_NOTIFY_SOUND after a start tone if speech is allowed, or to POC_NOTIFY_SOUND with no
	 * tone if only PTT is held. With none of these it stays here, and a release returns to idle
	 * only when the other reason has also gone.
	 */
	private void onWaitSpeakerEvent(int pocEvent, int param) {
		switch (pocEvent) {
		case 1024: // EvAudioOutputRelease
			this.audioRequested = false;
			if (!pttHeld) {
				setState(POC_IDLE);
			}
			break;
		case 1040: // EvBltPttReleased
			this.speechAllowed = false;
			if (!this.audioRequested) {
				setState(POC_IDLE);
			}
			break;
		case 1018: // EvAudioOutputRequest
			this.audioRoute.connectOutput();
			this.audioRequested = true;
			break;
		case 1042: // EvBltAudioTurnedOn
			if (this.audioRequested) {
				this.speechMuxer.pump();
				setState(POC_WORKING);
			} else if (speechAllowed) {
				playStartSound();
				setState(POC_NOTIFY_SOUND);
			} else if (pttHeld) {
				setState(POC_NOTIFY_SOUND);
			}
			break;
		case 1016: // EvNotifyAllowSpeaking
			if (pttHeld) {
				this.speechAllowed = true;
				this.speechMuxer.setTempMute(true);
			}
			break;
		}// end switch
	}

	/**
	 * A start tone plays when speech is allowed. A notify-sound end with param 1, while speech is
	 * still allowed, resumes the sender, starts the talk and moves to POC_WORKING. A PTT release
	 * turns output off and returns to idle.
	 */
	private void onNotifySoundEvent(int pocEvent, int param) {
		switch (pocEvent) {
		case 1016: // EvNotifyAllowSpeaking
			this.speechAllowed = true;
			this.speechMuxer.setTempMute(true);
			playStartSound();
			break;
		case 1040: // EvBltPttReleased
			this.audioRoute.turnOffOutput();
			this.speechAllowed = false;
			setState(POC_IDLE);
			break;
		case 1018: // EvAudioOutputRequest
			this.audioRequested = true;
			this.speechMuxer.pump();
			setState(POC_WORKING);
			break;
		case 1066: // EvNotifySoundEnd
			if (this.speechAllowed && param == 1) {
				resumeSender();
				this.audioRoute.startTalk();
				setState(POC_WORKING);
			}
			break;
		}// end switch
	}

	private void onWorkingEvent(int pocEvent, int param) {
		switch (pocEvent) {
		case 1016: // EvNotifyAllowSpeaking
			this.speechAllowed = true;
			this.speechMuxer.setTempMute(true);
			playStartSound();
			setState(POC_NOTIFY_SOUND);
			break;
		case 1040: // EvBltPttReleased
			// A release counts only after speech was allowed; playBusySound plays MEDIA_OFF
			// whatever stopTalk returned.
			if (this.speechAllowed) {
				this.speechAllowed = false;
				boolean stopped = this.audioRoute.stopTalk();
				playBusySound(stopped);
				if (!this.audioRequested) {
					setState(POC_IDLE);
				}// end if
			}
			break;

		case 1018: // EvAudioOutputRequest
			this.audioRequested = true;
			this.speechMuxer.pump();
			break;
		case 1024: // EvAudioOutputRelease
			// After an output release with no talk in progress, a held PTT waits in
			// POC_NOTIFY_SOUND; otherwise output is turned off and the state returns to idle.
			if (this.audioRequested) {
				this.audioRequested = false;
				if (!this.speechAllowed) {
					if (pttHeld) {
						setState(POC_NOTIFY_SOUND);
					} else {
						this.audioRoute.turnOffOutput();
						setState(POC_IDLE);
					}
				}// end
			}// end if(audioRequested)
			break;

		case 1046: // EvSpeechSenderDelayed
			// Ends any talk, clears PTT and unmutes, then returns to idle unless output is still
			// requested. The event's param goes to the handler.
			this.speechMuxer.setTempMute(false);
			if (this.speechAllowed) {
				this.speechAllowed = false;
				this.pttHeld = false;
				this.audioRoute.stopTalk();
			}// end if(busy)
			if (!this.audioRequested) {
				setState(POC_IDLE);
			}
			this.handler.obtainMessage(536,
					12, param).sendToTarget();
			break;
		case 1050: { // EvPlayNotifySound
			// Only sound codes of 12 or more play while working. For example, param 0x00020005
			// gives code 5, which is dropped.
			int code = (param & 0xFFFF);
			if (code >= 12){
				notifySound.playNotifySound(code);
			}
			break;
		}
		}// end switch
	}

	/**
	 * Holds a queued replay or sound until output is on. An output request or a PTT press moves to
	 * POC_WAIT_SPEAKER instead, and the queued item is not played there.
	 */
	private void onWaitScoEvent(int pocEvent, int param) {
		switch (pocEvent) {
		case 1018: // EvAudioOutputRequest
			this.audioRequested = true;
			setState(POC_WAIT_SPEAKER);
			break;
		case 1038: // EvBltPttPressed
			setState(POC_WAIT_SPEAKER);
			break;
		case 1042: // EvBltAudioTurnedOn
			// Event 1050 sets replayIndex to -1 and event 1034 sets pendingSoundId to -1, so this
			// picks either a speech replay or a notify sound.
			if (this.replayIndex >= 0) {
				boolean played = lastSpeechPlayer.play(this.replayIndex, this.lastPayload);
				if (played) {
					setState(POC_PLAY_LAST);
				} else { // directly back idle, output off
					this.audioRoute.turnOffOutput();
					setState(POC_IDLE);
				}
			} else {
				notifySound.playNotifySound(pendingSoundId);
				setState(POC_PLAY_LAST);
			}
			break;
		}// end switch
	}

	/**
	 * Any interruption stops the player and posts the index it stopped at. An output request moves
	 * to POC_WORKING with output on, event 1052 turns output off and goes idle, and PTT moves to
	 * POC_NOTIFY_SOUND.
	 */
	private void onPlayLastEvent(int pocEvent, int param) {
		switch (pocEvent) {
		case 1018: { // EvAudioOutputRequest
			int index = lastSpeechPlayer.stopAndGetIndex();
			this.handler.obtainMessage(546,
					12, index).sendToTarget();
			this.audioRequested = true;
			this.speechMuxer.pump();
			setState(POC_WORKING);
			break;
		}
		case 1052: {
			int index = lastSpeechPlayer.stopAndGetIndex();
			this.handler.obtainMessage(546,
					12, index).sendToTarget();
			this.audioRoute.turnOffOutput();
			setState(POC_IDLE);
			break;
		}
		case 1038: { // EvBltPttPressed
			int index = lastSpeechPlayer.stopAndGetIndex();
			this.handler.obtainMessage(546,
					12, index).sendToTarget();
			setState(POC_NOTIFY_SOUND);
			break;
		}
		case 1036: { // EvPlayLastSpeakingEnd
			this.handler.obtainMessage(546,
					12, param).sendToTarget();
			this.audioRoute.turnOffOutput();
			setState(POC_IDLE);
			break;
		}// end case
		case 1066: { // EvNotifySoundEnd
			// Only the end of the pending sound counts, and the count drops before the check. A
			// count of 3 plays 3 times in all, while 0 or 1 plays once.
			if (param == pendingSoundId) {
				this.repeatCount--;
				if (this.repeatCount > 0) {
					notifySound.playNotifySound(pendingSoundId);
				} else {
					this.pendingSoundId = -1;
					this.audioRoute.turnOffOutput();
					setState(POC_IDLE);
				}
			}
			break;
		}
		}// end switch()
	}// end onPlayLastEvent()

	///////////////////////////////////////////////////////////////////////
	// AudioRoute.HeadsetStateListener events call-in

	@Override
	public void onHeadsetStateChanged(int state) {
		// States 0 and 1 are posted as event 1012 with the state as param, so link up and down
		// reach onEvent's case 1012. State 4 marks SCO up and plays a knock. Any other state is
		// ignored.
		if (state != 1 && state != 0) {
			if (state == 4) {
				scoConnected = true;
				audioSetupDone = false;
				handler.obtainMessage(550, 12, 1).sendToTarget();
				notifySound.playNotifySound(NotifySound.MEDIA_KNOCK);
			}
		}
		else{
			if (state == 0) {
				scoConnected = false;
			}
			// forwarded as EvAclConnectivityChange
			handler.obtainMessage(1012, 16, state).sendToTarget();
		}// end if()
	}// end onHeadsetStateChanged()

	@Override
	public void onOutputStateChanged(int state) {
		// Output changes are posted as events 1042 or 1044 rather than handled inside the
		// callback; other values are ignored.
		if (state == 1) {
			// EvBltAudioTurnedOn
			handler.obtainMessage(1042, 16, state).sendToTarget();
		} else if (state == 0) {
			// EvBltAudioTurnedOff
			handler.obtainMessage(1044, 16, state).sendToTarget();
		}
	}// end onOutputStateChanged()

	@Override
	public void onDeviceStatus(int state) {
		// Status 0 leaves the handset, unless setBluetoothPower(false) caused the drop, which is
		// absorbed once by clearing the flag. Status 2 posts 2026 to start the reconnect cycle.
		// Every status clears the SCO flags.
		if (state == 0) {
			if (!this.disablingBluetooth) {
				this.leaveHandset();
				this.handler.obtainMessage(552,
						12, -1, Integer.valueOf(0)).sendToTarget();
			} else {
				this.disablingBluetooth = false;
			}
			this.handler.obtainMessage(550, 12, -1).sendToTarget();
		} else if (state == 3) {
			this.handler.obtainMessage(550, 12, -2).sendToTarget();
		} else if (state == 2) {
			handler.obtainMessage(2026, 16, state).sendToTarget();
		}
		scoConnected = false;
		audioSetupDone = false;
	}// end onDeviceStatus()

	/**
	 * States (100–200) and event codes (1006 and up, 2000 and up) share one list because the two
	 * ranges do not overlap.
	 */
	private ArrayList<StateEntry> buildStateTable() {
		ArrayList<StateEntry> states = new ArrayList<StateEntry>();
		states.add(new StateEntry(POC_IDLE, "POC_IDLE"));
		states.add(new StateEntry(POC_WAIT_SPEAKER, "POC_WAIT_SPEAKER"));
		states.add(new StateEntry(POC_NOTIFY_SOUND, "POC_NOTIFY_SOUND"));
		states.add(new StateEntry(POC_WORKING, "POC_WORKING"));
		states.add(new StateEntry(POC_PLAY_LAST,
				"POC_PLAY_LAST"));
		states.add(new StateEntry(POC_PL_WAIT_SCO,
				"POC_PL_WAIT_SCO"));

		states.add(new StateEntry(1006, "EvBltSppConnected"));
		states.add(new StateEntry(1010,
				"EvBltAudioStateChange"));
		states.add(new StateEntry(
				1012, "EvAclConnectivityChange"));
		states.add(new StateEntry(
				1014, "EvBltProfileConnected"));
		states.add(new StateEntry(1016,
				"EvNotifyAllowSpeaking"));
		states.add(new StateEntry(1018,
				"EvAudioOutputRequest"));
		states.add(new StateEntry(1020,
				"EvBltRfBroken"));
		states.add(new StateEntry(1024,
				"EvAudioOutputRelease"));

		states.add(new StateEntry(1028, "EvDelayStopEnd"));
		states.add(new StateEntry(1030, "EvBltBroken"));

		states.add(new StateEntry(1032,
				"EvBltPttReceived"));
		states.add(new StateEntry(1034,
				"EvPlayLastSpeaking"));
		states.add(new StateEntry(1036,
				"EvPlayLastSpeakingEnd"));
		states.add(new StateEntry(1038,
				"EvBltPttPressed"));
		states.add(new StateEntry(1040,
				"EvBltPttReleased"));
		states.add(new StateEntry(1042,
				"EvBltAudioTurnedOn"));
		states.add(new StateEntry(1044,
				"EvBltAudioTurnedOff"));
		states.add(new StateEntry(1046,
				"EvSpeechSenderDelayed"));


		states.add(new StateEntry(1050,
				"EvPlayNotifySound"));
		states.add(new StateEntry(1064,
				"EvMakeVibrate"));
		states.add(new StateEntry(1066,
				"EvNotifySoundEnd"));

		states.add(new StateEntry(1054,
				"EvTalkRequestDeny"));

		// FSM internal messages comes on.
		states.add(new StateEntry(2000,
				"GaiaUnhandled"));
		states.add(new StateEntry(2002,
				"GaiaConnected"));
		states.add(new StateEntry(2004,
				"GaiaError"));
		states.add(new StateEntry(2008,
				"GaiaDisconnected"));
		return states;
	}

	private static class StateEntry {
		int code;
		String label;

		StateEntry(int c, String l) {
			this.code = c;
			this.label = l;
		}
	}

	/**
	 * A linear search where the first match wins; codes without a label print as a space and the
	 * number, so 1048 shows as " 1048".
	 */
	private String stateName(int s) {
		for (StateEntry entry : this.stateTable) {
			if (entry.code == s) {
				return entry.label;
			}
		}
		return " " + s;
	}

	/**
	 * A plain assignment with no entry or exit actions, so each handler does its side effects
	 * before or after calling it.
	 */
	private void setState(int s) {
		this.state = s;
	}

	private void saveOutputDevice(int value) {
		SharedPreferences prefs = context.getSharedPreferences(
				PREF_GROUP_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PREF_NAME_OUTPUT_DEV, value);
		editor.apply();
	}//end saveOutputDevice()

	private int loadOutputDevice() {
		SharedPreferences prefs = context.getSharedPreferences(
				PREF_GROUP_NAME, Context.MODE_PRIVATE);
		// With nothing stored, the current outputDev is returned.
		return prefs.getInt(PREF_NAME_OUTPUT_DEV, outputDev);
	}

	private void saveHandsetAddress(String address) {
		SharedPreferences prefs = context.getSharedPreferences(
				PREF_GROUP_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_NAME_BLT_HS_ADDR, address);
		editor.apply();
	}// end saveHandsetAddress()

	private String loadHandsetAddress() {
		SharedPreferences prefs = context.getSharedPreferences(
				PREF_GROUP_NAME, Context.MODE_PRIVATE);
		// Returns "" when no address was saved; find then gets an empty address.
		return prefs.getString(PREF_NAME_BLT_HS_ADDR, "");
	}

	/**
	 * Removes only the device entry, so the saved address stays, and the next construction uses
	 * the default speaker value.
	 */
	private void clearOutputDevice() {
		SharedPreferences prefs = context.getSharedPreferences(
				PREF_GROUP_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(PREF_NAME_OUTPUT_DEV);
		editor.apply();
	}

	private long loadMagicCode() {
		SharedPreferences prefs = context.getSharedPreferences(
				PREF_GROUP_NAME, Context.MODE_PRIVATE);
		return prefs.getLong(PREF_NAME_BLT_MAGIC_CODE, 0L);
	}// end loadMagicCode()

	/**
	 * Reads preferences on every call, so a mask written after construction changes these checks
	 * but not the magicCode bits already loaded.
	 */
	private boolean hasMagicFlag(long flag) {
		long code = this.loadMagicCode();
		return ((code & flag) > 0L);
	}// end hasMagicFlag()

	private boolean disablingBluetooth = false;
	/**
	 * Acts only when the adapter state differs from the request. Turning it off falls back to the
	 * speaker or wired route first; turning it on does not reconnect anything by itself.
	 */
	private void setBluetoothPower(boolean enable) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		boolean lastStatus = adapter.isEnabled();
		if (!lastStatus && enable) {
			adapter.enable();
		} else if (lastStatus && !enable) {
			// Set before the adapter goes down, so the HFP drop that follows is absorbed once in
			// onDeviceStatus instead of leaving the handset.
			disablingBluetooth = true;
			fallbackMode();
			adapter.disable();
		}
	}// end setBluetoothPower()


	// playing end-of-talk tone
	private void playBusySound(boolean stopped) {
		notifySound.playNotifySound(NotifySound.MEDIA_OFF);
	}

	private void playStartSound() {
		notifySound.playNotifySound(NotifySound.MEDIA_ON);
	}

	private void resumeSender() {
		if (this.sender != null) {
			this.sender.resumeMedia();
		}
	}

	private void stopSender() {
		Log.i("poc.FSM", "talk released, stop sender!");
		// With no sender this does nothing, and the muxer's mute is left as it was.
		if (this.sender != null) {
			this.sender.stopMedia();
			this.speechMuxer.setTempMute(false);
		}
	}// end stopSender()

	/**
	 * Succeeds only with a sender whose media is active, and mutes the muxer only in that case.
	 */
	private boolean startSender() {
		Log.i("poc.FSM", "talk request, start sender!");
		boolean ok = false;
		if (this.sender != null && this.sender.isMediaActive()) {
			ok = true;
			this.speechMuxer.setTempMute(true);
		}
		return ok;
	}// end startSender()
}
