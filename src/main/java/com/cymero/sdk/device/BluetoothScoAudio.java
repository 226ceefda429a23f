/*
 * Routes call audio over a Bluetooth SCO link through an event-driven state machine. SCO
 * audio-state broadcasts caught by ScoReceiver, and codes pushed in through ScoCallback, become
 * handler messages that the handler maps to Blt_EV_* events for processEvent; the route methods
 * feed OpenSco and CloseSco into the same path. processEvent dispatches on state, and on subState
 * while uninitialized, under the object's lock, which onCallStateChanged shares. start() runs the
 * delayed startup probe that registers the receiver, and release() ends everything by
 * unregistering, stopping SCO and nulling the handler.
 */
package com.cymero.sdk.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cymero.sdk.device.bluetooth.ScoEventSink;

@TargetApi(17)
public class BluetoothScoAudio extends AudioRoute {
    private Context context = null;
    private AudioManager audioManager = null;

    /**
     * Static, so it is shared by every instance: once any instance is built on an API level above
     * 19 it becomes MODE_IN_COMMUNICATION for all of them. It is the mode set before SCO starts in
     * scheduleReset, call recovery and restoreCallMode.
     */
    private static int callMode = AudioManager.MODE_IN_CALL;
    private static int normalMode = AudioManager.MODE_NORMAL;

    private ScoEventSink listener = null;
    private HeadsetStateListener callback = null;

    /**
     * Written under the lock in onCallStateChanged and read by the state handlers to choose
     * between parking in Call_state, a delayed stop and a full stop.
     */
    private volatile boolean duringCall = false;
    /**
     * Set by start() and by the AudioConnecting message, and cleared by AudioDisconnected; while
     * false, connectOutput and disconnectOutput skip SCO and fall back to the speakerphone.
     */
    private boolean outputOn = false;
    /**
     * True only when a CONNECTED broadcast arrives while registering is set. A retry timer that
     * runs out leaves it false, which is how the handlers tell a real link from a synthesized
     * connect.
     */
    private boolean scoConnected = false;

    private long flags = 0;
    /**
     * Bit 0 of flags. When set, turnOffOutput does not close SCO, the startup probe leaves the
     * link up, and unexpected drops in CONNECTED are retried.
     */
    private boolean keepOn = false;

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs this object. It turns each SCO_EV_* message into a Blt_EV_* event or a listener
     * call; codes with no case fall to default and do nothing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SCO_EV_ConnectTimeout:
                    processEvent(Blt_EV_ScoConTimeout);
                    break;
                case SCO_EV_StartTimeout:
                    processEvent(Blt_EV_InitTimeout);
                    break;
                case SCO_EV_DelayStop:
                    processEvent(Blt_EV_DelayStop);
                    break;
                case SCO_EV_SyncConnected:
                    // cancelled becomes true only when a startSco retry timer was still pending,
                    // which marks the connection as one this class asked for; handleConnected
                    // later reads it to delay the stop on CloseSco.
                    cancelled = cancelScoTimer();
                    processEvent(Blt_EV_ScoConnected);
                    break;
                case SCO_EV_SyncDisconnected:
                    // The stop timer is cancelled first so that its onFinish cannot feed a second
                    // ScoDisconnected after the real one.
                    cancelScoKiller();
                    processEvent(Blt_EV_ScoDisconnected);
                    break;
                case SCO_EV_StateConnecting:
                    processEvent(Blt_EV_ScoConnecting);
                    break;
                case SCO_EV_AudioConnecting:
                    // Reports only when outputOn changes, so repeated messages give a single
                    // callback.
                    if (!outputOn) {
                        outputOn = true;
                        callback.onHeadsetStateChanged(1);
                    }
                    break;
                case SCO_EV_AudioDisconnected:
                    if (outputOn) {
                        outputOn = false;
                        callback.onHeadsetStateChanged(0);
                        // Broadcasts stop once audio goes down; start() or the end of a phone call
                        // registers the receiver again.
                        unregisterReceiver();
                    }
                    break;
                // Loss and error are both reported as device status 0.
                case SCO_EV_Loss:
                    callback.onDeviceStatus(0);
                    break;
                case SCO_EV_Error:
                    callback.onDeviceStatus(0);
                    break;
                default:
                    break;
            }
        }
    };

    // handler messages
    private static final int SCO_EV_SyncConnected = 1068, SCO_EV_SyncDisconnected = 1070,
            SCO_EV_AudioConnecting = 1072, SCO_EV_AudioDisconnected = 1074, SCO_EV_Reconnected = 1076,
            SCO_EV_Error = 1078, SCO_EV_Loss = 1080, SCO_EV_StartTimeout = 1082, SCO_EV_DelayStop = 1084,
            SCO_EV_StateConnecting = 1086, SCO_EV_ConnectTimeout = 20;

    // state machine events
    private static final int Blt_EV_OpenSco = 11, Blt_EV_CloseSco = 12, Blt_EV_ExitSco = 13,
            Blt_EV_AclBroken = 14, Blt_EV_ScoConnected = 15, Blt_EV_ScoDisconnected = 16,
            Blt_EV_InitTimeout = 17, Blt_EV_DelayStop = 18, Blt_EV_ScoConnecting = 19, Blt_EV_ScoConTimeout = 20;

    // SCO states
    private static final int SCO_UNINITIALIZED = 0, SCO_DISCONNECTED = 1, SCO_CONNECTING = 2,
            SCO_CONNECTED = 3, SCO_DISCONNECTING = 4, SCO_WAIT_CONN = 5, SCO_WAIT_DISCON = 6,
            SCO_CALL_RECOVER = 7, SCO_DELAY_STOP = 8;

    /**
     * Changed only through setState, which clears recoverCount whenever CONNECTED is entered.
     */
    private int state = SCO_UNINITIALIZED;
    /**
     * Set when a connect arrives while the start timer is pending, on OpenSco in CONNECTED or
     * DELAY_STOP, and when keepOn ends the probe. Cleared when a call drops the link.
     */
    private boolean cancelled = false;
    /**
     * Number of restart attempts after unexpected drops in CONNECTED; handleConnected allows two
     * before it gives up.
     */
    private int recoverCount = 0;

    // sub-states of SCO_UNINITIALIZED
    private int subState = 0;
    /**
     * Probe steps used only while state is SCO_UNINITIALIZED. Idle waits for the first broadcast,
     * Init waits for a started link, Stop waits one second before stopping it, and SCO_state waits
     * for the stop to land. Call_state ignores every event during a phone call.
     */
    private static final int Idle_state = 0, Init_state = 1, Stop_state = 2,
            SCO_state = 3, Call_state = 5;

    /**
     * Start-retry timer from startSco; it is non-null while pending, which is what cancelScoTimer
     * reports.
     */
    private CountDownTimer scoTimer = null;
    /**
     * Stop-retry timer from startScoKiller; it is cancelled when a real disconnect message
     * arrives.
     */
    private CountDownTimer killTimer = null;

    /**
     * Non-null exactly while registered, so registerReceiver and unregisterReceiver can be called
     * repeatedly.
     */
    ScoReceiver receiver = null;
    /**
     * Set at registration and by a CONNECTING broadcast, and cleared by CONNECTED, DISCONNECTED or
     * ERROR. A CONNECTED broadcast that arrives while it is set counts as the synced connection.
     */
    private boolean registering = false;

    @SuppressLint("HandlerLeak")
    public BluetoothScoAudio(Context ctx, HeadsetStateListener listener, long flags) {
        super(ctx);
        this.context = ctx;
        this.callback = listener;
        this.flags = flags;

        this.audioManager = (AudioManager) this.context
                .getSystemService(Context.AUDIO_SERVICE);
        // ScoCallback posts into handler, so external events are serialized with broadcast events
        // on one looper.
        this.listener = new ScoCallback();

        applyFlags(flags);

        if (Build.VERSION.SDK_INT > 19)
            useCommunicationMode();
    }

    private void applyFlags(long flags) {
        // Only bit 0 is read: flags 3 gives keepOn true, and flags 2 gives false.
        this.keepOn = (flags & 1L) > 0;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void useCommunicationMode() {
        callMode = AudioManager.MODE_IN_COMMUNICATION;
    }

    public ScoEventSink getListener() {
        return listener;
    }

    ///////////////////////////// Virtual Functions ///////////////////////////////
    @Override
    public int configure(long flags) {
        // keepOn is read as events are processed, so the new flags apply from the next event; the
        // result is always 0.
        this.flags = flags;
        applyFlags(flags);
        return 0;
    }

    @Override
    public void release() {
        // Unregister first so no new broadcast reaches the handler. ExitSco then stops a live
        // link, and pending messages and the start and stop timers are dropped before the handler
        // is nulled, which the receiver and ScoCallback check for.
        unregisterReceiver();
        audioManager.setMode(normalMode);
        processEvent(Blt_EV_ExitSco);
        cancelScoTimer();
        cancelScoKiller();
        handler.removeCallbacksAndMessages(null);
        handler = null;
        callback = null;
    }

    @Override
    public void onCallStateChanged(boolean onCall) {
        // Holds the same lock as processEvent, so a call transition never interleaves with an
        // event.
        synchronized (this) {
            // The call has just ended. The link is taken as gone and broadcasts are stopped. After
            // 2 s the state becomes SCO_CALL_RECOVER, call mode is set and the receiver is
            // registered again. The SCO state action is a sticky broadcast, so registering
            // delivers the current state at once and handleCallRecover decides whether to restart
            // SCO.
            if (this.duringCall && !onCall) {
                Log.d("blt.SCO", "init SCO after phone-call.");
                scoConnected = false;
                unregisterReceiver();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setState(SCO_CALL_RECOVER);
                        audioManager.setMode(callMode);
                        registerReceiver();
                    }
                }, 2000);
            } else if (!this.duringCall && onCall) {
                Log.d("blt.SCO", "phone-call started, in: " + describeState(state));
                // The call has just started. Call_state makes handleUninitialized ignore events,
                // and clearing the handler drops pending timeouts, delayed stops and any queued
                // recovery or reset runnable.
                subState = Call_state;
                setState(SCO_UNINITIALIZED);
                cancelScoTimer();
                handler.removeCallbacksAndMessages(null);
            }
            // Updated last, so only a change of call state runs either branch; a repeated value
            // does nothing.
            this.duringCall = onCall;
        }
    }

    @Override
    public void start() {
        super.start();
        outputOn = true;
        // The probe starts 1.5 s later; until then the machine sits in SCO_UNINITIALIZED.
        scheduleReset(1500);
    }

    /**
     * Puts the machine in SCO_UNINITIALIZED at once, so route calls fall back to the speaker.
     * After the delay it starts the probe from Idle_state with call mode set and the receiver
     * registered; the sticky broadcast that registration delivers is the probe's first event.
     */
    private void scheduleReset(int delayed) {
        setState(SCO_UNINITIALIZED);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                subState = Idle_state;
                setState(SCO_UNINITIALIZED);
                audioManager.setMode(callMode);
                registerReceiver();
            }
        }, delayed);
    }

    @Override
    public boolean isConnected() {
        return super.isConnected();
    }

    @Override
    public boolean isRunning() {
        return super.isRunning();
    }

    @Override
    public void disconnectOutput() {
        // With SCO output off, or while the probe or call recovery runs, audio falls back to the
        // speakerphone in normal mode and output is reported as state 1.
        if (!outputOn || state == SCO_UNINITIALIZED || state == SCO_CALL_RECOVER) {
            audioManager.setMode(normalMode);
            audioManager.setSpeakerphoneOn(true);
            super.connectOutput();
            callback.onOutputStateChanged(1);
            return;
        }
        // Otherwise call mode is restored if disconnected, and Blt_EV_OpenSco is fed, the same
        // event connectOutput feeds.
        restoreCallMode();
        super.disconnectOutput();
        processEvent(Blt_EV_OpenSco);
    }

    @Override
    public void connectOutput() {
        if (!outputOn || state == SCO_UNINITIALIZED || state == SCO_CALL_RECOVER) {
            audioManager.setMode(normalMode);
            audioManager.setSpeakerphoneOn(true);
            super.connectOutput();
            callback.onOutputStateChanged(1);
            return;
        }
        // Same fallback and OpenSco path as disconnectOutput; only the base-class call in the SCO
        // branch differs.
        restoreCallMode();
        super.connectOutput();
        processEvent(Blt_EV_OpenSco);
    }

    @Override
    public void turnOffOutput() {
        // During the probe or call recovery there is no SCO state to close, so only state 0 is
        // reported. Otherwise CloseSco is fed unless keepOn holds the link up, and the base class
        // is told either way.
        if (state == SCO_UNINITIALIZED || state == SCO_CALL_RECOVER) {
            callback.onOutputStateChanged(0);
        } else {
            if(!keepOn)
                processEvent(Blt_EV_CloseSco);
            else
                Log.i("blt.SCO", "ignore turnOffOutput, because of Bluetooth-is-KeepedOn.");
            super.turnOffOutput();
        }
    }

    /**
     * Transitions into DISCONNECTED may leave normal mode set, so call mode is restored before
     * OpenSco starts SCO; in other states the mode is left alone.
     */
    private void restoreCallMode() {
        if (state == SCO_DISCONNECTED)
            audioManager.setMode(callMode);
    }

    private void resetMode() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    //////////////////////////// State machine ///////////////////////////////
    private String describeEvent(int what) {
        // Names are used for log lines only; unknown codes give ???.
        switch (what) {
            case Blt_EV_OpenSco:
                return "Blt_EV_OpenSco";
            case Blt_EV_CloseSco:
                return "Blt_EV_CloseSco";
            case Blt_EV_ExitSco:
                return "Blt_EV_ExitSco";
            case Blt_EV_AclBroken:
                return "Blt_EV_AclBroken";
            case Blt_EV_ScoConnected:
                return "Blt_EV_ScoConnected";
            case Blt_EV_ScoDisconnected:
                return "Blt_EV_ScoDisconnected";
            case Blt_EV_InitTimeout:
                return "Blt_EV_InitTimeout";
            case Blt_EV_DelayStop:
                return "Blt_EV_DelayStop";
            case Blt_EV_ScoConnecting:
                return "Blt_EV_ScoConnecting";
            case Blt_EV_ScoConTimeout:
                return "Blt_EV_ScoConTimeout";
            default:
                return "???";
        }
    }

    private String describeState(int what) {
        switch (what) {
            case SCO_UNINITIALIZED:
                return "SCO_UNINITIALIZED";
            case SCO_DISCONNECTED:
                return "SCO_DISCONNECTED";
            case SCO_CONNECTING:
                return "SCO_CONNECTING";
            case SCO_CONNECTED:
                return "SCO_CONNECTED";
            case SCO_DISCONNECTING:
                return "SCO_DISCONNECTING";
            case SCO_WAIT_CONN:
                return "SCO_WAIT_CONN";
            case SCO_WAIT_DISCON:
                return "SCO_WAIT_DISCON";
            case SCO_CALL_RECOVER:
                return "SCO_CALL_RECOVER";
            case SCO_DELAY_STOP:
                return "SCO_DELAY_STOP";
            default:
                return "???";
        }
    }

    /**
     * Single entry point of the state machine, called from the handler, the route methods, release
     * and the timer callbacks. ExitSco is handled before the state switch so that it works from
     * every state: it stops SCO only when a real link is up, then returns to SCO_UNINITIALIZED.
     */
    private void processEvent(int event) {
        Log.i("blt.SCO", "processSco EV: " + describeEvent(event) + " at ST: " + describeState(state));
        synchronized (this) {
            if (event == Blt_EV_ExitSco) {
                if (scoConnected) {
                    scoConnected = false;
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                }
                setState(SCO_UNINITIALIZED);
                return;
            }
            switch (state) {
                case SCO_UNINITIALIZED:
                    handleUninitialized(event);
                    break;
                case SCO_DISCONNECTED:
                    handleDisconnected(event);
                    break;
                case SCO_CONNECTING:
                    handleConnecting(event);
                    break;
                case SCO_CONNECTED:
                    handleConnected(event);
                    break;
                case SCO_DISCONNECTING:
                    handleDisconnecting(event);
                    break;
                case SCO_WAIT_CONN:
                    handleWaitConnect(event);
                    break;
                case SCO_WAIT_DISCON:
                    handleWaitDisconnect(event);
                    break;
                case SCO_CALL_RECOVER:
                    handleCallRecover(event);
                    break;
                case SCO_DELAY_STOP:
                    handleDelayStop(event);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Entering CONNECTED clears recoverCount, so a later drop starts a fresh retry count.
     */
    private void setState(int newState) {
        if (newState == SCO_CONNECTED)
            recoverCount = 0;
        state = newState;
    }

    /**
     * Runs the startup probe. It connects SCO if the link is down, reports headset state 4 once a
     * real link is up, waits 1 s, then stops the link unless keepOn is set. A normal run ends in
     * DISCONNECTED, ready for OpenSco; a start that times out reports device status 3.
     */
    private void handleUninitialized(int event) {
        switch (subState) {
            case Idle_state:
                switch (event) {
                    // The link was already up when the receiver registered, so no start is needed
                    // and the probe goes straight to the one-second wait.
                    case Blt_EV_ScoConnected:
                        audioManager.setBluetoothScoOn(true);
                        if (callback != null) callback.onHeadsetStateChanged(4);
                        handler.sendEmptyMessageDelayed(SCO_EV_DelayStop, 1000);
                        subState = Stop_state;
                        break;
                    case Blt_EV_ScoDisconnected:
                    case Blt_EV_ScoConnecting:
                        // The link is down or only connecting, so SCO is started through the retry
                        // timer.
                        startSco();
                        subState = Init_state;
                        break;
                }
                break;
            case Init_state:
                switch (event) {
                    case Blt_EV_ScoConnected:
                        // scoConnected tells a real link from the start timer running out. A
                        // timed-out start resets to normal mode, reports device status 3 and
                        // leaves subState at Init_state.
                        if (scoConnected) {
                            if (callback != null) callback.onHeadsetStateChanged(4);
                            handler.sendEmptyMessageDelayed(SCO_EV_DelayStop, 1000);
                            subState = Stop_state;
                        } else {
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                            if (callback != null) callback.onDeviceStatus(3);
                        }
                        break;
                    case Blt_EV_ScoDisconnected:
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        audioManager.setBluetoothScoOn(false);
                        audioManager.stopBluetoothSco();
                        break;
                }
                break;
            case Stop_state:
                switch (event) {
                    case Blt_EV_DelayStop:
                        // With keepOn the probe ends here with the link held up, in CONNECTED and
                        // marked cancelled, so a later CloseSco is delayed.
                        if (!keepOn) {
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                            audioManager.setBluetoothScoOn(false);
                            audioManager.stopBluetoothSco();
                            // If the disconnect does not arrive within 1 s, InitTimeout reports
                            // device status 3 and the probe stays in SCO_state.
                            handler.sendEmptyMessageDelayed(SCO_EV_StartTimeout, 1000);
                            subState = SCO_state;
                        } else {
                            cancelled = true;
                            setState(SCO_CONNECTED);
                        }
                        break;
                }
                break;
            case SCO_state:
                switch (event) {
                    case Blt_EV_ScoDisconnected:
                        // The stop has landed: the pending timeout is dropped and the probe is
                        // over.
                        handler.removeMessages(SCO_EV_StartTimeout);
                        setState(SCO_DISCONNECTED);
                        break;
                    case Blt_EV_InitTimeout:
                        if (callback != null) callback.onDeviceStatus(3);
                        break;
                }
                break;
            case Call_state:
                break;
            default:
                break;
        }
    }

    /**
     * Runs after a phone call. Any sign of SCO restarts it through the retry timer with
     * scoConnected cleared, so the connect that ends CONNECTING comes from a new sync or from the
     * timer. A disconnected link leaves the machine in DISCONNECTED with normal mode.
     */
    private void handleCallRecover(int event) {
        switch (event) {
            case Blt_EV_ScoConnected:
            case Blt_EV_ScoConnecting:
                scoConnected = false;
                startSco();
                setState(SCO_CONNECTING);
                break;
            case Blt_EV_ScoDisconnected:
                audioManager.setMode(AudioManager.MODE_NORMAL);
                setState(SCO_DISCONNECTED);
                break;
        }
    }

    /**
     * A CloseSco during the start is remembered by moving to WAIT_CONN. When the link comes up, a
     * real link reports output state 1 after 240 ms and a timed-out start reports it at once;
     * either way the state becomes CONNECTED.
     */
    private void handleConnecting(int event) {
        switch (event) {
            case Blt_EV_CloseSco:
                callback.onOutputStateChanged(1);
                setState(SCO_WAIT_CONN);
                break;
            case Blt_EV_ScoConnected:
                if (scoConnected) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The null check covers release() running within the 240 ms, since
                            // release nulls the callback.
                            if (callback != null)
                                callback.onOutputStateChanged(1);
                        }
                    }, 240);
                    setState(SCO_CONNECTED);
                } else {
                    callback.onOutputStateChanged(1);
                    setState(SCO_CONNECTED);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A close is pending here, and OpenSco cancels it by going back to CONNECTING. When the link
     * comes up, a real link is kept for 12 s in DELAY_STOP before stopping, and a timed-out start
     * ends in DISCONNECTED with normal mode. A disconnect is only logged.
     */
    private void handleWaitConnect(int event) {
        switch (event) {
            case Blt_EV_OpenSco:
                callback.onOutputStateChanged(0);
                setState(SCO_CONNECTING);
                break;
            case Blt_EV_ScoConnected:
                callback.onOutputStateChanged(1);
                if (scoConnected) {
                    handler.sendEmptyMessageDelayed(SCO_EV_DelayStop, 12000);
                    setState(SCO_DELAY_STOP);
                } else {
                    setState(SCO_DISCONNECTED);
                    callback.onOutputStateChanged(0);
                    resetMode();
                }
                break;
            case Blt_EV_ScoDisconnected:
                Log.e("blt.SCO", "connecting SCO get sco-disconnected.");
                break;
            default:
                break;
        }
    }

    private void handleConnected(int event) {
        switch (event) {
            case Blt_EV_OpenSco:
                cancelled = true;
                callback.onOutputStateChanged(1);
                break;
            // With a real link, CloseSco picks one of three paths: a 12 s delayed stop when the
            // link was opened by this class and no call is active, parking in Call_state during a
            // call, or an immediate stop with the kill timer. With no real link it picks a delayed
            // stop while a restart is pending, or else a direct stop.
            case Blt_EV_CloseSco:
                if (scoConnected) {
                    if (cancelled && !duringCall) {
                        handler.sendEmptyMessageDelayed(SCO_EV_DelayStop, 12000);
                        setState(SCO_DELAY_STOP);
                    } else if (duringCall) {
                        subState = Call_state;
                        setState(SCO_UNINITIALIZED);
                    } else {
                        setState(SCO_DISCONNECTING);
                        startScoKiller();
                    }
                } else {
                    //SCO may still be recovering
                    if (recoverCount > 0) {
                        Log.e("blt.SCO", "close SCO when sco RECOVERING.");
                        handler.sendEmptyMessageDelayed(SCO_EV_DelayStop, 12000);
                        setState(SCO_DELAY_STOP);
                    } else {
                        resetMode();
                        audioManager.stopBluetoothSco();
                        callback.onOutputStateChanged(0);
                        setState(SCO_DISCONNECTED);
                    }
                }
                break;
            case Blt_EV_ScoConnected:
                // A connect after a restart ends the recovery.
                if (recoverCount > 0) {
                    Log.i("blt.SCO", "sco connection RECOVER successfully.");
                    recoverCount = 0;
                }
                break;
            // Handles an unexpected drop. During a call the link is let go. With cancelled or
            // keepOn, SCO is restarted: recoverCount 0 and 1 pass the test, while the third drop
            // sees 2, switches to the speakerphone in normal mode and ends in DISCONNECTED.
            // Otherwise the state simply becomes DISCONNECTED.
            case Blt_EV_ScoDisconnected:
                if (duringCall) {
                    cancelled = false;
                    setState(SCO_DISCONNECTED);
                } else if (cancelled || keepOn) {
                    Log.e("blt.SCO", "un-excepted sco disconnect "
                            + (recoverCount + 1) + "-times CONNECTED state. duringCall:" + duringCall);
                    if (recoverCount++ < 2) {
                        audioManager.startBluetoothSco();
                    } else {
                        audioManager.setMode(normalMode);
                        audioManager.setSpeakerphoneOn(true);
                        setState(SCO_DISCONNECTED);
                        recoverCount = 0;
                    }
                } else {
                    setState(SCO_DISCONNECTED);
                }
                break;
            default:
                break;
        }
    }

    /**
     * DELAY_STOP holds the link for 12 s after a close, so a quick reopen reuses it. Each exit
     * other than the timeout itself first removes the pending DelayStop message, so a stale one
     * cannot fire later.
     */
    private void handleDelayStop(int event) {
        switch (event) {
            case Blt_EV_OpenSco:
                handler.removeMessages(SCO_EV_DelayStop);
                cancelled = true;
                callback.onOutputStateChanged(1);
                setState(SCO_CONNECTED);
                break;
            case Blt_EV_ScoDisconnected:
                handler.removeMessages(SCO_EV_DelayStop);
                recoverCount = 0;
                audioManager.setMode(AudioManager.MODE_NORMAL);
                setState(SCO_DISCONNECTED);
                break;
            case Blt_EV_CloseSco:
                handler.removeMessages(SCO_EV_DelayStop);
                if (duringCall) {
                    subState = Call_state;
                    setState(SCO_UNINITIALIZED);
                } else {
                    setState(SCO_DISCONNECTING);
                    startScoKiller();
                }
                break;
            case Blt_EV_ScoConnected:
                recoverCount = 0;
                break;
            // When the timeout is reached, a real link is stopped with the kill timer; with no
            // link, or during a call, the state just becomes DISCONNECTED.
            case Blt_EV_DelayStop:
                if (!duringCall) {
                    if (scoConnected) {
                        setState(SCO_DISCONNECTING);
                        startScoKiller();
                    } else {
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        setState(SCO_DISCONNECTED);
                    }
                } else {
                    setState(SCO_DISCONNECTED);
                }
                break;
            default:
                break;
        }
    }

    /**
     * An OpenSco during the stop moves to WAIT_DISCON, so SCO is reopened once the stop lands. The
     * disconnect may come from a broadcast or from the kill timer running out.
     */
    private void handleDisconnecting(int event) {
        switch (event) {
            case Blt_EV_OpenSco:
                callback.onOutputStateChanged(0);
                setState(SCO_WAIT_DISCON);
                break;
            case Blt_EV_ScoDisconnected:
                callback.onOutputStateChanged(0);
                setState(SCO_DISCONNECTED);
                break;
            default:
                break;
        }
    }

    /**
     * CloseSco cancels the pending reopen. On the disconnect, SCO is started again unless a link
     * still shows as connected, in which case the state is taken as CONNECTED.
     */
    private void handleWaitDisconnect(int event) {
        switch (event) {
            case Blt_EV_CloseSco:
                callback.onOutputStateChanged(1);
                setState(SCO_DISCONNECTING);
                break;
            case Blt_EV_ScoDisconnected:
                callback.onOutputStateChanged(0);
                if (!scoConnected) {
                    startSco();
                    setState(SCO_CONNECTING);
                } else {
                    callback.onOutputStateChanged(1);
                    setState(SCO_CONNECTED);
                }
                break;
            default:
                break;
        }
    }

    private void handleDisconnected(int event) {
        switch (event) {
            // With no link up, SCO is started through the retry timer. If a link already is up,
            // SCO is switched on and CONNECTED is entered at once.
            case Blt_EV_OpenSco:
                if (!scoConnected) {
                    startSco();
                    setState(SCO_CONNECTING);
                } else {
                    callback.onOutputStateChanged(1);
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                    setState(SCO_CONNECTED);
                }
                break;
            case Blt_EV_CloseSco:
                callback.onOutputStateChanged(0);
                break;
            case Blt_EV_ScoConnected:
                setState(SCO_CONNECTED);
                break;
            default:
                break;
        }
    }

    ///////////////////////////// BLUETOOTH DELEGATE ///////////////////////////////
    private void startSco() {
        // Each tick, about every 2 s within the 3 s window, calls startBluetoothSco again. The
        // handler cancels the timer when the synced connect arrives. If the timer runs out,
        // onFinish turns the speaker on and feeds ScoConnected while scoConnected is false, which
        // the handlers treat as a failed start.
        scoTimer = new CountDownTimer(3000, 2000) {
            @Override
            public void onFinish() {
                Log.e("blt.SCO", "start SCO failed.");
                audioManager.setSpeakerphoneOn(true);
                scoTimer = null;
                processEvent(Blt_EV_ScoConnected);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                Log.i("blt.SCO", "ScoBroner tick:" + millisUntilFinished);
                audioManager.startBluetoothSco();
            }
        };
        Log.i("blt.SCO", "start ScoBroner.");
        audioManager.setBluetoothScoOn(true);
        scoTimer.start();
    }

    /**
     * Returns whether a start timer was pending, which the handler stores in cancelled.
     */
    private boolean cancelScoTimer() {
        if (scoTimer != null) {
            scoTimer.cancel();
            scoTimer = null;
            return true;
        }
        return false;
    }

    private void startScoKiller() {
        // Each tick, about every 1.4 s within the 2.1 s window, sets normal mode and stops SCO. If
        // no disconnect message cancels the timer first, onFinish feeds ScoDisconnected, so the
        // machine completes the stop even without a broadcast.
        killTimer = new CountDownTimer(2100, 1400) {
            @Override
            public void onFinish() {
                Log.e("blt.SCO", "stop SCO failed.");
                killTimer = null;
                processEvent(Blt_EV_ScoDisconnected);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                Log.i("blt.SCO", "ScoKiller tick:" + millisUntilFinished);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        };
        Log.i("blt.SCO", "start ScoKiller.");
        killTimer.start();
    }

    private void cancelScoKiller() {
        if (killTimer != null) {
            killTimer.cancel();
            killTimer = null;
        }
    }

    private void registerReceiver() {
        // Does nothing while already registered. Clearing scoConnected and setting registering
        // makes the first CONNECTED broadcast after registration, including the sticky one, count
        // as the synced link.
        if (receiver == null) {
            registering = true;
            scoConnected = false;
            receiver = new ScoReceiver();
            IntentFilter intf = new IntentFilter(
                    AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            context.registerReceiver(receiver, intf);
        }
    }

    private void unregisterReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Runs for each SCO audio-state broadcast. Every branch posts to the handler instead of
     * calling processEvent, and each post checks for the handler that release() nulls.
     */
    private class ScoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 when the extra is missing; it matches no branch and is ignored.
            int state = intent.getIntExtra(
                    AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            Log.i("blt.SCO", "SCO receiver get sco state: " + state);
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                if (registering) {
                    registering = false;
                    scoConnected = true;
                    if (handler != null) {
                        handler.sendEmptyMessage(SCO_EV_SyncConnected);
                    }
                } else if (handler != null) {
                    handler.sendEmptyMessage(SCO_EV_Reconnected);
                }
            } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                registering = false;
                scoConnected = false;
                if (handler != null) {
                    handler.sendEmptyMessage(SCO_EV_SyncDisconnected);
                }
            } else if (state == AudioManager.SCO_AUDIO_STATE_ERROR) {
                registering = false;
                if (handler != null) {
                    handler.sendEmptyMessage(SCO_EV_Error);
                }
            } else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                registering = true;
                if (handler != null) {
                    handler.sendEmptyMessage(SCO_EV_StateConnecting);
                }
            }
        }
    }

    /**
     * Forwards external event codes unchanged as handler messages, so senders must use the
     * SCO_EV_* values. address is not used. Nothing is posted once release() has nulled the handler.
     */
    private class ScoCallback implements ScoEventSink {
        @Override
        public void onEvent(String address, int what) {
            if (handler != null)
                handler.obtainMessage(what).sendToTarget();
        }
    }
}
