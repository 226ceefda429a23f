/*
 * Runs as an Android service that keeps one push-to-talk account connected and routes server
 * replies, device events and UI requests through a single Handler. Public methods mostly store
 * their inputs in userStore and post a Message whose arg1 names the handler (10 system, 12 local
 * device, 16 PocFsm, 18 media session, 20 session control), so the work runs later in queue order.
 * Registration and pre-login are one-off JsonRequests to serverAddress; their redirect reply
 * supplies the real server, and message 52 then opens a UserSession whose callbacks arrive in
 * FsmListenerImpl and move stationStatus. Once online, message 2200 creates a LocationSession, and
 * sessionState follows it through connecting, set up, switching and idle, while SessionEventRelay
 * turns its callbacks into 2204/2206 messages before forwarding them. Results reach the app only
 * through the four listener fields, and any of them may be null.
 */
package com.cymero.sdk;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cymero.sdk.device.FriendList;
import com.cymero.sdk.device.MessageController;
import com.cymero.sdk.device.PreferencesConfig;
import com.cymero.sdk.device.RecorderPermissionThread;
import com.cymero.sdk.device.StatusSink;
import com.cymero.sdk.entity.AudioDev;
import com.cymero.sdk.entity.Channel;
import com.cymero.sdk.entity.CodeMessage;
import com.cymero.sdk.entity.CompactID;
import com.cymero.sdk.entity.Constant;
import com.cymero.sdk.entity.Contact;
import com.cymero.sdk.entity.HeadsetRingerReceiver;
import com.cymero.sdk.entity.HistoryRecord;
import com.cymero.sdk.entity.IntStr;
import com.cymero.sdk.entity.JsonRequest;
import com.cymero.sdk.entity.OEMToneGenerator;
import com.cymero.sdk.entity.OEMToneProgressListener;
import com.cymero.sdk.entity.PhoneCallListener;
import com.cymero.sdk.entity.Session;
import com.cymero.sdk.entity.UserProfile;
import com.cymero.sdk.entity.Utils;
import com.cymero.sdk.media.LastSpeechPlayer;
import com.cymero.sdk.media.SpeechMuxer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Controller extends Service {

    private static final String TAG = "POC.Main.Ctrl";

    /**
     * Device description from API.getDeviceInfoJson, filled in onCreate and sent as hardware_info
     * in every register and pre_login request.
     */
    public String hardwareInfo = null;

	// Binder given to clients
    private final IBinder binder = new LocalBinder();

	// 事件监听
	private OnAccountListener accountListener = null;
	/**
	 * A listener that is null simply misses its events, as the calls to these fields in this class
	 * are guarded by null checks.
	 */
	private OnChannelListener channelListener = null;
	private OnSessionListener sessionListener = null;
	private OnMediaListener   mediaListener = null;

	//server info, put in preferences.
	public static String serverAddress = "203.0.113.10";
	/**
	 * Used for every JsonRequest (register, pre-login, password reset, SMS check); the UserSession
	 * instead connects to userStore.serverIp and serverPort taken from the redirect reply.
	 */
	public static int serverPort = 8080;

	private PreferencesConfig userStore = null;
	private MessageController eventDispatcher = null;
	/**
	 * Nick cache keyed by user id: loaded for the account at login or resume and updated from
	 * member lists, channel searches, meeting events and presence changes.
	 */
	private FriendList contactDirectory = new FriendList();

	/**
	 * for the POC module and local device I/O
	 */
	private PocFsm pocFSM = null;
	private SpeechMuxer speechMuxer = null;
	private LastSpeechPlayer lastSpeechPlayer = null;
	/**
	 * Incremented by each onBind and decremented by message 2232 after its value is passed to
	 * onAskUnbind; static, so it is shared by every instance.
	 */
	private static volatile int bindCount = 0;
	/**
	 * Set by ScreenReceiver; while true, player meter updates (message 510) are not forwarded to
	 * the media listener.
	 */
	public static boolean screenOff = false;
	public static boolean screenSaverLocked = false;

	private int userId = 0; // 当前登录账号

	//current status
	private UserSession sdkSession= null;
	private FsmListener sdkSessionCb = null;

	/**
	 * The busyStatus value from the last successful login or reconnect callback; handed to every
	 * LocationSession this class creates.
	 */
	private int sessionOption = 0;
	// 0: no account, 1: logging in, 2: online, 3: reconnecting, 4: saved account, not logged in
	private int stationStatus = 0;
	/**
	 * Gate for sendSessionMessage and sendDialogMessage; assigned only inside setOnline, so every
	 * change passes through the offline-time accounting.
	 */
	private boolean online = false;
	/**
	 * True while the phone call state is not idle; read at start from TelephonyManager and updated
	 * by message 532, it blocks PTT grants and speaker changes.
	 */
	private boolean inCall = false;
	private boolean earPlugged = false;
	/**
	 * True when the ringer is silent or vibrate (message 202); sent to the server as the user's
	 * busy status and read by isUserBusy.
	 */
	private volatile boolean userBusy = false;

	private LocationSession mediaSession = null;
	private Session session = null;
	private List<Channel> channels = new ArrayList<Channel>();
	/**
	 * True between a granted PTT press and its release; message 526 uses it to report each press
	 * and release once, and a starting call clears it.
	 */
	private boolean pttConfirmed = false;
	/**
	 * Last reported headset link state, so messages 550 with 1 or 0 notify the listener only on a
	 * change.
	 */
	private boolean bluetoothConnected = false;
	/**
	 * Serial and MAC of the last accessory seen by message 556; a null MAC means none is
	 * remembered and messages 566 and 568 do nothing.
	 */
	private long hwAuxSn = 0;
	private String hwAuxMac = null;
	private CompactID pendingCid = null; //context info for pending sessions

	/**
	 * One record per target user awaiting a shake-screen ack; every access here holds the list's
	 * own lock, since both ShakeAckTask and the event callback remove entries.
	 */
	List<PendingShake> pendingShakes = new ArrayList<PendingShake>();

	//当前离线时期，单位为毫秒。
	private boolean offlineTiming = false;
	/**
	 * Start of the current offline period in ms; offlineTiming is set only on an online-to-offline
	 * change, so the first connection adds no offline time.
	 */
	private long offlineStart = 0;

	/**
	 * Created first in onCreate because the speech player, muxer, PocFsm, receivers and listeners
	 * are all given it.
	 */
	private Handler handler = null;
	private WifiManager.WifiLock wifiLock = null;

	/**
	 * Nick waiting for the server's reply to command 200, which copies it into userStore and
	 * contactDirectory on success.
	 */
	private String pendingNick = "";
	/**
	 * Set by startTalk and cleared by stopTalk, so each start is paired with at most one stop.
	 */
	private boolean reporting = false;
	private boolean pendingFlag = false;
	/**
	 * True while a session query rebuilds state after a reconnect or a failed session;
	 * onSessionGet then handles the result itself instead of forwarding it.
	 */
	private boolean syncSession = false;
	/**
	 * Set when an establish attempt fails with status 0 and type 7; the sync that follows then
	 * also reports any session found to sessionListener as established.
	 */
	private boolean rejoinPending = false;

	//屏幕锁控制
	private static boolean screenSaverEnabled = true;
	/**
	 * Static so the level outlives a service instance; initManagers applies it to a new PocFsm,
	 * and setVolume keeps it within 0..5.
	 */
	private static int volumeLevel = 0;
	private static boolean handsetChosen = false;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
    public void onCreate() {
        handler = new ServiceHandler(this);
        sdkSessionCb = new FsmListenerImpl();
        hardwareInfo = API.getDeviceInfoJson(this);

        // initManagers creates userStore, which checkSavedLogin reads on the next line, so these
        // two calls cannot swap.
        initManagers();
        // 2 means stored server, name, positive id and cookie; 1 the same without a cookie; 0
        // anything less. The call also loads userId.
        int recoverAccount = checkSavedLogin();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			// Keeps Wi-Fi on while the screen is off, using the settings constant of the running
			// API level, together with the full Wi-Fi lock taken next.
			android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.Global.WIFI_SLEEP_POLICY, android.provider.Settings.Global.WIFI_SLEEP_POLICY_NEVER);
		}else{
			android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.WIFI_SLEEP_POLICY, android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER);
		}
        acquireWifiLock();

        // Posts message 202 with the current ringer state and reads the current call state before
        // any account work starts.
        this.initRingerAndCall();

		/*****************************************************************
		 * 登录与连接控制。如果有账号和cookie，则自动恢复登录。
		 ****************************************************************/
        if(recoverAccount==2){
        	Log.i(TAG, "start with saved username:"+userStore.userName+" and cookie.");
            // Receivers and contacts are set up here because onLoginSuccess, which does this after
            // a fresh login, does not run on a resume; status 3 lets FsmListenerImpl treat the
            // outcome as a reconnect.
            registerReceivers();
            contactDirectory.load(userStore.userId);
        	stationStatus = 3;
        	sdkSession = new UserSession(this, userStore.serverIp, userStore.serverPort, sdkSessionCb);
        	sdkSession.setBusy(userBusy);
        	sdkSession.resume(userStore.userName, userId, userStore.cookie);
        }else if(recoverAccount==1){
        	/*start for login, last account used.*/
        	stationStatus = 4;
        }else{
        	/*no save user name*/
        	stationStatus = 0;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.i(TAG, "on start command.");
    	// START_STICKY asks the system to recreate the service after it is killed.
    	API.setServiceStartFlag(true);
        return START_STICKY;
    }

    @Override
	public IBinder onBind(Intent arg0) {
    	Log.i(TAG, "on bind service");
    	bindCount++;
		return binder;
	}

	@Override
    public void onDestroy() {
    	Log.i(TAG, "on destroy service.");
    	API.setServiceStartFlag(false);

    	// The media session is left before the account session is disconnected, and sessionState
    	// is set idle first so no session state outlives the service.
    	if( mediaSession != null ){
    		sessionState = SESSION_IDLE;
    		mediaSession.leaveSession();
    		mediaSession = null;
		}

    	if(sdkSession != null){
    		sdkSession.disconnect();
    		sdkSession = null;
    	}
    	unregisterReceivers();
    	// With the callback cleared, sendSessionMessage stops faking failure replies after
    	// destroy.
    	sdkSessionCb = null;

    	releaseManagers();
    	releaseWifiLock();
	}

    /**
     * 业务平台接入地址，保存到配置中。
     *
     * @param serverIp server's address.
     */
    public void saveServerIp(String serverIp){
    	// Updates the static address used for registration, pre-login and password requests, and
    	// stores it under the first-ip key; commit writes synchronously.
    	serverAddress = serverIp;
    	SharedPreferences settings = this.getSharedPreferences("Algebra.Poc.Conf", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString("first-ip", serverIp);
    	editor.commit();
    }

    /**
     * Target user id and tag of one outstanding shake request.
     */
    public class PendingShake{
    	public PendingShake(int uid, int t){userId=uid; tag=t;}
    	public int userId;
    	public int tag;
    }

    /**
     * 向特定用户发送摇屏请求，本地产生摇屏tag。
     * 摇屏tag用于关联请求和ack回应。
     *
     * @param senderId 发起摇屏的用户ID，须为当前登录用户。
     * @param targetId  请求摇屏的目标用户。
     * @param message   验证短消息。
     * @return 摇屏tag，失败时为-1。
     */
    public int sendShakeScreen(int senderId, int targetId, String message){
    	// A sender other than the logged-in user yields -1 and nothing is sent.
    	if(senderId != userId)return -1;
    	// The tag is the low 31 bits of the clock, so it is never negative: a time of 0x180000005
    	// ms gives tag 5.
    	int tag = (int)(System.currentTimeMillis()&0x7fffffffL);

    	synchronized(pendingShakes){
			// A second request to the same target is refused with -1 while the first is pending,
			// which lasts until its ack arrives or the ten-second timeout runs.
			for(PendingShake ps : pendingShakes){
				if(ps.userId==targetId)
					return -1;
			}
			pendingShakes.add(new PendingShake(targetId, tag));
		}
    	/**如果10秒内没得到摇屏回应，注销相应摇屏记录*/
    	handler.postDelayed(new ShakeAckTask(targetId, tag), 10*1000L);

    	JSONObject obj = new JSONObject();
    	try {
			obj.put("code", "shake_screen");
			obj.put("send_to", Integer.toString(targetId));
			obj.put("user_id", Integer.toString(senderId));
			obj.put("tag", Integer.toString(tag));
			obj.put("short_message", message);
		}catch(JSONException e){}
    	// Command 212 with priority 42 and 0 tries; when offline, sendSessionMessage fakes a
    	// failed reply for 212, which onResponse ignores, so the record stays until ShakeAckTask
    	// times it out.
    	sendSessionMessage(212, 42, 0, obj);
    	return tag;
    }

    /**
     * Runs ten seconds after a request: if the same target and tag are still pending, no ack came,
     * so the record is removed and onShakeScreenAck gets 0 as first argument, where a received ack
     * passes userId.
     */
    public class ShakeAckTask implements Runnable{
    	private int targetId;
    	private int tag;
    	public ShakeAckTask(int id, int t){targetId=id;tag=t;}
    	@Override
    	public void run()  {
    		boolean ack = false;
    		synchronized(pendingShakes){
    			PendingShake found = null;
    			for(PendingShake ps : pendingShakes){
    				if(ps.userId==targetId && ps.tag==tag){
    					found = ps;
    					ack = true;
    					break;
    				}
    			}
    			if(ack){
    				pendingShakes.remove(found);
    			}
    		}
    		if(ack && accountListener!=null){
    			accountListener.onShakeScreenAck(0, targetId, tag);
    		}
    	}
    }

    public boolean isUserBusy(){
    	return userBusy;
    }

    /**
     * Tracks offline periods for runtimeInfo: online to offline records the start, offline to
     * online adds the elapsed whole seconds, so 90500 ms adds 90. The listener hears every call,
     * even when the value does not change.
     */
    private void setOnline(boolean ol){
    	if(online && !ol){
    		offlineTiming = true;
    		offlineStart = System.currentTimeMillis();
    	}else if(!online && ol && offlineTiming){
    		offlineTiming = false;
    		//获取累积离线时间。用于数据上报。
    		API.runtimeInfo.putOfflineSeconds(
    			(int)(System.currentTimeMillis()-offlineStart)/1000
    			);
    	}
    	online = ol;

    	if(accountListener != null){
    		accountListener.onSelfStateChange(userId, (ol?1:0));
    	}
    }

    /**
     * 设置账号事件监听器。
     *
     * @param listener
     */
    public void setAccountListener(OnAccountListener listener){
    	this.accountListener = listener;
    }

    /**
     * 频道相关的事件监听器。
     *
     * @param listener
     */
    public void setChannelListener(OnChannelListener listener){
    	this.channelListener = listener;
    }

    /**
     * 注册访客账号。
     */
    public void registerVisitor(String hardwareId, String nick){
    	// Status 4 holds a previous account; it is cleared so message 2224, which runs only in
    	// status 0, accepts this request.
    	if(stationStatus==4){
    		userStore.clearSettings();
    		stationStatus = 0;
    	}
    	// A null activeCode is what makes buildRegisterObject send register_visitor.
    	userStore.userNick = nick;
    	userStore.hardwareId = hardwareId;
    	userStore.password = "888888";
    	userStore.activeCode = null;
    	// Message 2224 builds the request from the userStore fields set just above.
    	handler.obtainMessage(2224, 20, 0).sendToTarget();
    }

    /**创建用户。
     * 向服务器发起注册请求，成功时自动发起登录请求。
     * @param nick 用户昵称
     * @param password 密码
     * @param registerCode 注册码
     */
    public void registerAccount(String nick, String password, String registerCode){
    	if(stationStatus==4){
    		userStore.clearSettings();
    		stationStatus = 0;
    	}
    	// A non-null activeCode selects register_registered.
    	userStore.userNick = nick;
    	userStore.password = password;
    	userStore.activeCode = registerCode;
    	handler.obtainMessage(2224, 20, 0).sendToTarget();
    }

    /**
     * 用电话号码登录。
     *
     * @param phone 电话号码
     * @param pass 密码
     */
    public void loginByPhone(String phone, String pass){
		// Status 0 does a pre-login by phone (2226 with arg2 1), which returns the server address
		// and user name before the real login.
		if(stationStatus==0){
    		userStore.userPhone = phone;
        	userStore.password = pass;
        	handler.obtainMessage(2226, 20, 1).sendToTarget();
    	}else if(stationStatus==4){
    		// The saved account is reused only if the phone matches and a user name is known;
    		// status 1 then lets message 2220 open the session directly on the stored server.
    		if(phone.equals(userStore.userPhone) &&
    				userStore.userName!=null ){
    			/**this account has already registed in local**/
            	userStore.password = pass;
            	stationStatus = 1;
            	handler.obtainMessage(2220, 20, 0).sendToTarget();
    		}else{
    			//reset current account info.
    			userStore.clearSettings();
            	userStore.userPhone = phone;
            	userStore.password = pass;
    			stationStatus = 0;
            	handler.obtainMessage(2226, 20, 1).sendToTarget();
    		}
    	}else{
    		// Any other status becomes 3 and posts 2220, which needs status 1 and so answers
    		// ACCOUNT_RESULT_ALREADY_LOGIN.
    		stationStatus = 3;
    		handler.obtainMessage(2220, 20, 0).sendToTarget();
    	}
    }

    public void loginByName(String name, String pass){
    	// Same flow as loginByPhone, but pre-login sends name and password (2226 with arg2 0) and
    	// a saved account matches on user name.
    	if(stationStatus==0){
    		userStore.userName = name;
        	userStore.password = pass;
        	handler.obtainMessage(2226, 20, 0).sendToTarget();
    	}else if(stationStatus==4){
    		if(userStore.userName.equals(name)){
    			/**this account has already registed in local**/
            	userStore.password = pass;
            	stationStatus = 1;
            	handler.obtainMessage(2220, 20, 0).sendToTarget();
    		}else{
    			//reset current account info.
    			userStore.clearSettings();
    			userStore.userName = name;
            	userStore.password = pass;
    			stationStatus = 0;
            	handler.obtainMessage(2226, 20, 0).sendToTarget();
    		}
    	}else{
    		stationStatus = 3;
    		handler.obtainMessage(2220, 20, 0).sendToTarget();
    	}
    }

    /**
     * Try to reset current user's login password.
     *
     * @param phoneNumber User's valid phone number.
     */
    public void requestPassReset(String userName, String phoneNumber){
    	// Stored first because message 2228 builds its auth_request from userStore.userPhone.
    	userStore.userName = userName;
    	userStore.userPhone = phoneNumber;
    	handler.obtainMessage(2228, 20, 0).sendToTarget();
    }

    /**
     * Reset current user's login password.
     *
     * @param pass New password.
     */
    public void resetPassword(int userId, String userName, String phoneNumber, String verifyCode, String pass){
    	// The id, name and phone given here replace the current ones. Message 2230 accepts this
    	// only in status 0 or 4.
    	this.userId = userId;
    	userStore.userName = userName;
    	userStore.password = pass;
    	userStore.verifyCode = verifyCode;
    	userStore.userPhone = phoneNumber;
    	// On reset_pass_ok the reply also carries the server address, and the flow goes on into a
    	// login with status 1.
    	handler.obtainMessage(2230, 20, 0).sendToTarget();
    }

    /**
     * Check the status of current SMS auth code for phoneNumber and SDK_id.
     *
     * @param phoneNumber User's valid phone number.
     * @param action What the code is for, sent as its identity.
     */
    public void checkAuthRequest(String phoneNumber, String action){
    	// The request travels as a JSON string in the message and is parsed again by 2236; the
    	// listener then gets 0 for check_req_accepted, 2 for any other code and 4 when the request
    	// failed.
    	JSONObject obj = new JSONObject();
		try {
			obj.put("code", "auth_request");
			obj.put("action", "check");
			obj.put("phoneNo", phoneNumber);
			obj.put("identity", action);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handler.obtainMessage(2236, 20, 2, obj.toString()).sendToTarget();
    }

    /**
     * 登出。
     */
    public void logout(int userId){
    	// Handled as 2222: leaves any media session, keeps the account as saved without its
    	// cookie, then starts shutdown with message 54 after 100 ms.
    	handler.obtainMessage(2222, 20, 0).sendToTarget();
    }

    /**
     * 获取登录用户信息。
     *
     * @return Contact
     */
    public Contact whoAmI(){
    	/**
    	 * 可能存在的情况是：还没有正式登录成功，还没有ID。
    	 */
    	Contact me = null;
    	// Null until a UserSession exists and returns a contact; the stored phone, nick and
    	// visitor flag are then written onto that contact.
    	if(sdkSession!=null){
    		me = sdkSession.getContact();
    	}
    	if(me != null){
    		me.phone = userStore.userPhone;
    		me.name = userStore.userNick;
    		me.visitor = (userStore.userType == Constant.USER_TYPE_VISITOR);
    		Log.d(TAG, "whoAmI return: "+me.id+" "+me.name+" "+me.phone);
    	}else{
    		Log.d(TAG, "whoAmI return null.");
    	}
    	return me;
    }

    /**
     * 准备更新用户昵称。
     *
     * @param nick
     */
    public void setPendingNick(String nick){
    	// Only stored here; a successful reply to command 200 copies it into userStore and
    	// contactDirectory, and a failure reports user id 0.
    	pendingNick = nick;
    }

    /**
     * 重启登录
     * @param reason
     */
    private void restartLogin(int reason){
    	// Reports the reason to the listener, forgets the cookie, then falls back to saved-account
    	// status 4 if settings still hold a server, name and id, else to 0.
    	notifyLoginState(reason);
    	userStore.clearCookie();
    	if(checkSavedLogin()==1)
    		stationStatus = 4;
    	else
    		stationStatus = 0;
    }

    private int checkSavedLogin(){
        userStore.loadSettings();
        // Returns 0 if server, name or a positive id is missing; otherwise copies the id into
        // userId and returns 2 with a cookie, 1 without.
        if(userStore.serverIp==null ||
        	userStore.userName==null ||
        	userStore.userId <= 0){
        	return 0;
        }else{
        	/*save user name*/
        	userId = userStore.userId;
        	if(userStore.cookie!=null){
        		return 2;
        	}
        	return 1;
        }
    }

    /**
     * Called when a dropped or resumed connection comes back: old media state is discarded as idle
     * and a sync query (2208) asks the server which session this user is still in.
     */
    private void onAutoReconnect(){
    	Log.i(TAG, "auto reconnect successful.");
    	setOnline(true);
    	sessionState = SESSION_IDLE;
    	rejoinPending = false;
    	requestSessionSync();
    }

    /**
     * syncSession must be set before 2208 is handled, so the idle handler builds a querying
     * LocationSession instead of answering that there is none.
     */
    private void requestSessionSync(){
    	syncSession = true;
    	handler.obtainMessage(2208, 20, 0).sendToTarget();
    }

    /**
     * Persisting first lets a later start resume with the cookie. setOnline must precede
     * sendStatusLocal, since sendDialogMessage drops messages while offline; message 56 finally
     * starts the recorder permission check.
     */
    private void onLoginSuccess(int uid){
    	userStore.userId = uid;
    	userStore.saveConnection(); //持久化
    	userStore.saveCookie();

    	contactDirectory.load(uid); //find nick by userid.
    	contactDirectory.update(new CodeMessage(uid, userStore.userNick));
		setOnline(true);

        registerReceivers();

        sendStatusLocal(userBusy);

    	handler.obtainMessage(56, 10, 0).sendToTarget();
    }

    /**
     * Reason 4 also wipes the in-memory name and password before the listener hears the reason
     * with user id 0.
     */
    private void notifyLoginState(int state){
    	if(state==4){
    		userStore.userName = null;
    		userStore.password = null;
    	}
		if(accountListener!=null){
			accountListener.onLogin(0, state, null);
		}
    }

    /**
     * Each receiver is registered only while its field is null, so calls after both a resume and a
     * later login do not register twice.
     */
    private void registerReceivers(){
    	if(screenReceiver==null){
	    	screenReceiver = new ScreenReceiver();
	        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
	        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
	        screenOff = false;
	        this.registerReceiver(screenReceiver, screenStateFilter);
    	}

    	if(phoneStateReceiver==null){
	        //register the broadcastReceiver for phone action
	        phoneStateReceiver = new PhoneStateReceiver();
	        phoneCallListener = new PhoneCallListener(handler);
	        // PHONE_STATE broadcasts only register phoneCallListener, built with the handler, for
	        // call state changes with TelephonyManager.
	        IntentFilter phoneStateFilter = new IntentFilter("android.intent.action.PHONE_STATE");
	        this.registerReceiver(phoneStateReceiver, phoneStateFilter);
    	}

    	if(headsetReceiver ==null){
        	headsetReceiver = new HeadsetRingerReceiver(handler);
	        IntentFilter headsetStateFilter = new IntentFilter();
	        headsetStateFilter.addAction(Intent.ACTION_HEADSET_PLUG);
	        headsetStateFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
	        headsetStateFilter.addAction("android.media.RINGER_MODE_CHANGED");
	        this.registerReceiver(headsetReceiver, headsetStateFilter);
    	}
    }

    /**
     * Telephony callbacks are turned off with LISTEN_NONE (0) before their receiver is removed;
     * each field is nulled so registerReceivers can register again.
     */
    private void unregisterReceivers(){
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}
		if (headsetReceiver != null) {
			unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}
		if (phoneStateReceiver != null) {
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).
					listen(phoneCallListener, 0);
			unregisterReceiver(phoneStateReceiver);
			phoneStateReceiver = null;
		}
    }

    // dispatches messages by arg1: 10 system, 12 local devices/media, 16 POC FSM, 18 media session, 20 session control
    private static class ServiceHandler extends Handler {

    	/**
    	 * Static with a weak reference so queued or delayed messages do not keep a destroyed
    	 * Controller alive; once it is collected, messages are dropped.
    	 */
    	WeakReference<Controller> controllerRef;
    	Controller controller = null;

        public ServiceHandler(Controller ctrl) {
            controllerRef = new WeakReference<Controller>(ctrl);
        }

        @Override
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);

        	controller = controllerRef.get();
			if (controller == null) {
				return;
			}

			// Each message carries its destination in arg1 and its event in what, with data in
			// arg2 and obj; unknown destinations are only logged.
			switch (msg.arg1) {
			case 10:
				controller.handleSystemMessage(msg.what, msg.arg2);
				break;
			case 12:
				controller.handleFsmMessage(msg.what, msg.arg2, msg.obj);
				break;
			case 16:
				// key events are consumed by the media session first, if it takes them
				if(msg.what!=1092 && msg.what!=1094 || controller.mediaSession==null
						|| !controller.mediaSession.leaveRoom(0)){
					if(controller.pocFSM!=null){
						controller.pocFSM.onEvent(msg.what, msg.arg2, msg.obj);
						break;
					}
					Log.e(TAG, "error , no poc fsm found! event "+msg.what);
				}
				break;
			case 18:
				// Event 414 also posts 1054 to the POC FSM before the media session sees it; obj
				// must be a String or null, as it is cast.
				if(msg.what == 414){
					controller.handler.obtainMessage(1054, 16, 0).sendToTarget();
				}
				if(controller.mediaSession!=null){
					controller.mediaSession.handleMediaMessage(msg.what, msg.arg2, (String)msg.obj);
				}
				break;
			case 20:
				controller.handleSessionMessage(msg.what, msg.arg2, msg.obj);
				break;
			default:
				Log.e(TAG, "Event type "+msg.arg1+" error sent to serviceHandler. what:"+msg.what);
				break;
			}
        }
	}

    /**
     * Callbacks from UserSession to this class; FsmListenerImpl implements it, and
     * sendSessionMessage also calls onResponse itself to fake a failure when offline.
     */
    public interface FsmListener {
    	void onSessionState(int addr, int upStatus, int busyStatus);

    	void onSessionError(String error, int errorCode);

    	void onPeerStatus(int ty, String serverIp, int serverPort);

    	void onProfileUpdate(UserProfile profile);

    	void onResponse(boolean bOK, int cmdId, int errCode, String response);

    	void onEvent(int cmdId, String response);
    }

    /**
     * Result of a one-off JsonRequest: the handlers here treat 0 as success with a JSONObject
     * response and pass any other value to the listener as the error.
     */
    public interface RequestCallback {
    	void onCmdReturn(int result, Object response);
    }

    /**
     * controller receives events from sdk session; used for controller state machine.
     * **/
    private class FsmListenerImpl implements FsmListener{

		@Override
		public void onSessionState(int addr, int upStatus, int busyStatus) {
			// upStatus 0 stops the service. Otherwise the meaning depends on stationStatus, and
			// busyStatus carries either the session option on success or the failure reason.
			if(upStatus==0){
				sdkSession = null;
				stopSelf();
				return;
			}

			switch(stationStatus){
            case 1:
            	// Login accepted: addr is the user id, and the session's cookie is kept so
            	// onLoginSuccess can persist it for a later resume.
            	if(upStatus==3){
					userId = addr;
					stationStatus = 2;
            		userStore.cookie = sdkSession.getCookie();
					if(accountListener != null){
						accountListener.onLogin(userId, 0, userStore.toUserProfile());
					}
					sessionOption = busyStatus;
					onLoginSuccess(addr);
            	}else if(upStatus==1){
            		sdkSession.disconnect();
            		sdkSession = null;
            		stationStatus = 0;
            		restartLogin(busyStatus);
            	}
				break;
			case 2:
				/*发现断开，丢弃当前session*/
				if(upStatus==2){
					if(session != null){
						handler.obtainMessage(2210, 20, session.cid.getId(), Integer.valueOf(session.cid.getType())).sendToTarget();
						session = null;
					}
					stationStatus = 3;
					setOnline(false);
				}
				break;
			case 3:
				if(upStatus==3){
					userId = addr;
					stationStatus = 2;
					sessionOption = busyStatus;
					onAutoReconnect();
				}else if(upStatus==1){
					userStore.clearCookie();
					stationStatus = 4;
					handler.obtainMessage(54, 12, 0).sendToTarget();
					if(accountListener != null){
						accountListener.onKickedOut(userId, 5);
					}
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onSessionError(String error, int errorCode) {

		}

		@Override
		public void onPeerStatus(int ty, String serverIp, int serverPort) {
			// Type 1 carries the portrait server's address; other types are ignored.
			if(ty==1){
				/*save portrait server address*/
				userStore.portraitIp = serverIp;
				userStore.portraitPort = serverPort;
			}
		}

		@Override
		public void onProfileUpdate(UserProfile profile) {
	       	applyProfile(profile);
		}

		@Override
		public void onResponse(boolean bOK, int cmdId, int errCode, String response) {
			// bOK false means no reply arrived (also faked when offline), errCode 0 means success,
			// and for several commands errCode -1 is a refusal whose reason string is in response.
			switch(cmdId){
			/**
			 * 第一组，账号信息类请求/响应。
			 */
			case 200:
				if(bOK && errCode==0){
					userStore.userNick = pendingNick;
					contactDirectory.update(new CodeMessage(userId, userStore.userNick));
					if(accountListener != null){
						accountListener.onSetNickName(userId);
					}
				}else{
					if(accountListener != null){
						accountListener.onSetNickName(0);
					}
				}
				break;
			case 206:
				if(bOK && errCode==0){
					if(accountListener != null){
						accountListener.onChangePassWord(userId, true);
					}
				}else{
					if(accountListener != null){
						accountListener.onChangePassWord(userId, false);
					}
				}
				break;
			case 208:
				// Any status other than busy is reported as not busy; a parse error or a missing
				// reply gives user id 0.
				if(bOK){
					try {
						JSONObject obj = new JSONObject(response);
						String ack = obj.getString("status");
						if(accountListener != null){
							accountListener.onSetStatusReturn(userId, ack.equals("busy"));
						}
					} catch (JSONException e) {
						if(accountListener != null){
							accountListener.onSetStatusReturn(0, false);
						}
					}
				}else{
					if(accountListener != null){
						accountListener.onSetStatusReturn(0, false);
					}
				}
				break;
			case 232:
				if(accountListener != null){
					accountListener.onSelfLocationReported(bOK  && errCode==0 ? userId:0);
				}
				break;
			case 210:
				if(bOK && errCode==0){
					try {
						List<Contact> friends;
						JSONObject listObj = new JSONObject(response);

						// Paging values of this friends section; text that is not a number becomes
						// 0 through parseIntSafe.
						int total = parseIntSafe(listObj.getString("total"));
						int from = parseIntSafe(listObj.getString("begin_index"));
						int to = parseIntSafe(listObj.getString("end_index"));
						friends = new ArrayList<Contact>();

						JSONArray array = listObj.getJSONArray("member_list");
						for(int i=0; i<array.length(); i++){
							JSONObject memberObj = array.getJSONObject(i);
							Contact c = new Contact();
							c.id = parseIntSafe(memberObj.getString("id"));
							c.name = memberObj.getString("name");
							c.state = Constant.contactStateFromString(memberObj.getString("status"));
							friends.add(c);
						}
						if(accountListener != null){
							accountListener.onFriendsSectionGet(userId, total, from, to, friends);
						}
					} catch (JSONException e) {}
				}else{
					if(accountListener != null){
						accountListener.onFriendsSectionGet(0, 0, 0, 0, null);
					}
				}
				break;
			case 218:
				// Three outcomes: success returns the phone number, a reply with another errCode
				// carries a reason mapped by toErrorCode, and no reply counts as E_AUTH_TIMEOUT.
				if(bOK && errCode==0){
					//success
					try {
						JSONObject obj = new JSONObject(response);
						String phoneNo = obj.getString("phoneNo");
						if(accountListener != null){
							accountListener.onAuthRequestReply(userId, 0, phoneNo);
						}
					} catch (JSONException e) {}
				}else if(bOK){
					//failure, error string in response.
					try {
						JSONObject obj = new JSONObject(response);
						int code = toErrorCode(obj.getString("reason"));
						if(accountListener != null){
							accountListener.onAuthRequestReply(0, code, null);
						}
					} catch (JSONException e) {}
				}else{
					if(accountListener != null){
						accountListener.onAuthRequestReply(0, Constant.E_AUTH_TIMEOUT, null);
					}
				}
				break;
			case 220:
				// Success also stores the newly bound phone in userStore; errCode -1 maps its
				// reason, and every other case counts as a timeout.
				if(bOK && errCode==0){
					//success
					try {
						JSONObject obj = new JSONObject(response);
						String phoneNo = obj.getString("phoneNo");
						userStore.userPhone = phoneNo;
						if(accountListener != null){
							accountListener.onAuthBindingReply(userId, 0, phoneNo);
						}
					} catch (JSONException e) {}
				}else if(bOK && errCode==-1){
					//failure, error string in response.
					try {
						JSONObject obj = new JSONObject(response);
						String reason = obj.getString("reason");
						int code = Constant.E_AUTH_UNKNOW;
						if(reason.equals("error_code")){
							code = Constant.E_AUTH_CODE_MISMATCH;
						}else if(reason.equals("error_phone")){
							code = Constant.E_AUTH_PHONE_MISMATCH;
						}else if(reason.equals("error_server")){
							code = Constant.E_AUTH_SMS_SERVER;
						}
						if(accountListener != null){
							accountListener.onAuthBindingReply(0, code, null);
						}
					} catch (JSONException e) {}
				}else{
					if(accountListener != null){
						accountListener.onAuthBindingReply(0, Constant.E_AUTH_TIMEOUT, null);
					}
				}
				break;
			/*****************************************************************************************
			 * 第二组，频道类请求/响应。
			 *****************************************************************************************/
			case 300:
				// The default field is either the string none or an object naming the home
				// channel; that home has a placeholder name and only serves to set isHome on the
				// listed channel with the same type and id.
				if(bOK && errCode==0){
					try {
						Channel home = null;
						List<Channel> chlist;
						JSONObject chObj = new JSONObject(response);
						if(!chObj.getString("default").equals("none")){
							JSONObject defaultObj = chObj.getJSONObject("default");
					    	home = new Channel(
					    			Constant.sessionTypeFromString(defaultObj.getString("type")),
									defaultObj.getInt("id"),
									"???");
						}

						JSONArray chl = chObj.getJSONArray("channel_list");
						chlist = new ArrayList<Channel>();
						for(int i=0; i<chl.length(); i++){
							JSONObject chnObj = chl.getJSONObject(i);
							int id = parseIntSafe(chnObj.getString("id"));
							int ty = Constant.sessionTypeFromString(chnObj.getString("type"));
							String na = chnObj.getString("name");
							Channel ch = new Channel(ty, id, na);
							String oid = chnObj.getString("owner_id");
							String ona = chnObj.getString("owner_name");
							if(oid.equals("manager")){
								ch.owner = new IntStr(0, ona);
							}else{
								ch.owner = new IntStr(parseIntSafe(oid), ona);
							}
							// private maps to 1, any other visibility to 2.
							ch.visibility = chnObj.getString("visibility").equals("private")? 1 : 2;
							ch.needPassword = chnObj.getString("protected").equals("yes");
							if(home!=null){
								ch.isHome = Channel.sameCid(home.cid, ch.cid);
							}
							ch.memberCount = parseIntSafe(chnObj.getString("m_num"));
							ch.presenceCount = parseIntSafe(chnObj.getString("p_num"));
							chlist.add(ch);
						}

						/*call meeting channels*/
						for(Channel c : channels){
							chlist.add(c);
						}

						if(channelListener != null){
							channelListener.onChannelListGet(userId, home, chlist);
						}
						// Success leaves the switch here; a JSON error falls out of the try into
						// the failure report below.
						break;
					} catch (JSONException e) {
					}
				}
				if(channelListener != null){
					channelListener.onChannelListGet(0, null, null);
				}
				break;
			case 302:
				if(bOK && errCode==0){
					try {
						JSONObject obj = new JSONObject(response);
						int chID = parseIntSafe(obj.getString("channel_id"));
						Log.i(TAG, "set default ok, chid: "+chID);
						if(channelListener != null){
							channelListener.onDefaultChannelSet(userId, Constant.SESSION_TYPE_CHANNEL, chID);
						}
					}catch(JSONException e){}
				}else{
					if(channelListener != null){
						channelListener.onDefaultChannelSet(0, Constant.SESSION_TYPE_NONE, -1);
					}
				}
				break;
			case 308:
				if(bOK && errCode==0){
					try {
						List<Contact> mlist = null;
						int type = Constant.SESSION_TYPE_NONE;
						int chid = -1;

						JSONObject chObj = new JSONObject(response);
						type = Constant.sessionTypeFromString(chObj.getString("type"));
						chid = parseIntSafe(chObj.getString("channel_id"));

						JSONArray marray = chObj.getJSONArray("member_list");
						mlist = new ArrayList<Contact>();
						for(int i=0; i<marray.length(); i++){
							JSONObject mObj = marray.getJSONObject(i);
							int id = parseIntSafe(mObj.getString("id"));
							String nick = mObj.getString("name");
							String status = mObj.getString("status");
							String present = mObj.getString("presence");
							Contact m = new Contact(id, nick, Constant.contactStateFromString(status));
							m.isPresent = present.equals("yes");
							mlist.add(m);
							CodeMessage codeMsg = new CodeMessage(id, nick);
							contactDirectory.update(codeMsg);
						}
						if(channelListener != null){
							channelListener.onChannelMemberListGet(userId, type, chid, mlist);
						}
					}catch(JSONException e){}
				}else{
					if(channelListener != null){
						channelListener.onChannelMemberListGet(0, Constant.SESSION_TYPE_NONE, -1, null);
					}
				}
				break;
			// Listener codes: 2 created, 7 over the channel limit, 3 other refusal, 4 no reply.
			case 312: /*create a cloud channel*/
				if(bOK && errCode==0){
					try {
						int chId = -1;
						JSONObject chObj = new JSONObject(response);
						chId = parseIntSafe(chObj.getString("channel_id"));
						if(channelListener != null){
							channelListener.onPubChannelCreate(userId, 2, chId);
						}
					}catch(JSONException e){}
				}else if(bOK && errCode==-1){
					//failure.
					try{
						JSONObject obj = new JSONObject(response);
						String reason = obj.getString("reason");
						int code = 3;
						if(reason.equals("channels_over_size")){
							code = 7;
						}
						if(channelListener != null){
							channelListener.onPubChannelCreate(0, code, -1);
						}
					}catch(JSONException e){}
				}else{
					/*server down*/
					if(channelListener != null){
						channelListener.onPubChannelCreate(0, 4, -1);
					}
				}
				break;
			case 314:
				// Codes: 0 deleted, 5 refused, 4 no reply.
				if(channelListener!= null){
					if(bOK && errCode==0){
						channelListener.onPubChannelDeleted(userId, 0);
					}else if(bOK && errCode==-1){
						channelListener.onPubChannelDeleted(userId, 5);
					}else{ /*server down*/
						channelListener.onPubChannelDeleted(0, 4);
					}
				}
				break;
			// Owner nicks of the matches are cached in contactDirectory; an empty match list is
			// still reported as a success.
			case 316:
				if(bOK && errCode==0){
					try {
						JSONObject obj = new JSONObject(response);
						JSONArray array = obj.getJSONArray("channel_matches");
						List<Channel> matches = new ArrayList<Channel>();
						if(array.length()>0){
							for(int i=0; i<array.length(); i++){
								JSONObject chObj = array.getJSONObject(i);
								int ty = Constant.sessionTypeFromString(chObj.getString("type"));
								int id = parseIntSafe(chObj.getString("id"));
								String name = chObj.getString("name");
								Channel ch = new Channel(ty, id, name);
								int ownerid = parseIntSafe(chObj.getString("owner_id"));
								ch.owner = new IntStr(ownerid, chObj.getString("owner_nickname"));
								ch.needPassword = chObj.getString("protected").equals("yes");
								matches.add(ch);

								CodeMessage codeMsg = new CodeMessage(ownerid, chObj.getString("owner_nickname"));
								contactDirectory.update(codeMsg);
							}
						}
						if(channelListener != null){
							channelListener.onPubChannelSearchResult(userId, matches);
						}

					} catch (JSONException e) {
						if(channelListener != null){
							channelListener.onPubChannelSearchResult(0, null);
						}
					}
				}else{
					//server down.
					if(channelListener != null){
						channelListener.onPubChannelSearchResult(0, null);
					}
				}
				break;
			case 318:
				if(channelListener != null){
					// Any failure, refused or not, is reported as code 4.
					if(bOK && errCode==0){
						channelListener.onPubChannelRenamed(userId, 0);
					}else{ /*server down*/
						channelListener.onPubChannelRenamed(0, 4);
					}
				}
				break;
			case 320:
				// Codes: 0 success, 6 wrong password, 2 other refusal, 4 no reply.
				if(channelListener != null){
					if(bOK && errCode==0){
						channelListener.onPubChannelFocusResult(userId, 0);
					}else if(bOK && errCode==-1){
						try {
							JSONObject obj = new JSONObject(response);
							String reason = obj.getString("reason");
							if(reason.equals("wrong_password")){
								channelListener.onPubChannelFocusResult(0, 6);
							}else{
								channelListener.onPubChannelFocusResult(0, 2);
							}
						} catch (JSONException e) {}
					}else{ /*server down*/
						channelListener.onPubChannelFocusResult(0, 4);
					}
				}
				break;
			case 322:
				// Codes: 0 success, 1 the owner may not unfocus, 2 other refusal, 4 no reply.
				if(channelListener != null){
					if(bOK && errCode==0){
						channelListener.onPubChannelUnfocusResult(userId, 0);
					}else if(bOK && errCode==-1){
						try {
							JSONObject obj = new JSONObject(response);
							String reason = obj.getString("reason");
							if(reason.equals("owner_no_unfocus")){
								channelListener.onPubChannelUnfocusResult(0, 1);
							}else{
								channelListener.onPubChannelUnfocusResult(0, 2);
							}
						} catch (JSONException e) {}
					}else{ /*server down*/
						channelListener.onPubChannelUnfocusResult(0, 4);
					}
				}
				break;
			case 330:
				// Same parsing as 300 but for advertised channels: each is marked public (2) with
				// member count 0, and no call meetings are appended.
				if(bOK && errCode==0){
					try {
						Channel home = null;
						JSONObject listObj = new JSONObject(response);
						if(!listObj.getString("default").equals("none")){
							JSONObject defaultObj = listObj.getJSONObject("default");
							home = new Channel(
									Constant.sessionTypeFromString(defaultObj.getString("type")),
									defaultObj.getInt("id"),
									"???");
						}

						JSONArray array = listObj.getJSONArray("channel_list");
						List<Channel> chlist = new ArrayList<Channel>();
						for(int i=0; i<array.length(); i++){
							JSONObject chObj = array.getJSONObject(i);
							int id = parseIntSafe(chObj.getString("id"));
							int ty = Constant.sessionTypeFromString(chObj.getString("type"));
							String na = chObj.getString("name");
							Channel ch = new Channel(ty, id, na);
							String oid = chObj.getString("owner_id");
							String ona = chObj.getString("owner_name");
							if(oid.equals("manager")){
								ch.owner = new IntStr(0, ona);
							}else{
								ch.owner = new IntStr(parseIntSafe(oid), ona);
							}
							if(home!=null){
								ch.isHome = Channel.sameCid(home.cid, ch.cid);
							}
							ch.visibility = 2;
							ch.memberCount = 0;
							ch.presenceCount = parseIntSafe(chObj.getString("p_num"));
							chlist.add(ch);
						}

						if(channelListener != null){
							channelListener.onAdverChannelsGet(userId, home, chlist);
						}
						break;
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
				if(channelListener != null){
					channelListener.onAdverChannelsGet(0, null, null);
				}
				break;
			/******************************************************************************
			 * 第三组，会话类请求/响应，交给当前媒体会话处理。
			 ******************************************************************************/
			case 350:
			case 352:
			case 354:
			case 356:
			case 388:
				// Session commands are handled by the current LocationSession; with none, the
				// reply is dropped.
				if(mediaSession!=null){
					mediaSession.handleResponse(bOK, cmdId, errCode, response);
				}
				break;
			case 360:
			case 364:
			case 366:
				if(mediaSession!=null){
					mediaSession.handleResponse(bOK, cmdId, errCode, response);
				}
				break;
			case 390:
				// Reply to the session_reject sent by message 2234, which marked the rejected
				// meeting isHome; the first channel so marked is reported stopped and removed.
				Channel homeCh = null;
				for(Channel c : channels){
					if(c.isHome){
						homeCh = c;
						break;
					}
				}
				if(homeCh != null){
					if(channelListener != null){
						channelListener.onCallMeetingStopped(
								homeCh.cid.getType(),
								homeCh.cid.getId());
					}
					channels.remove(homeCh);
				}
				break;
			case 560:
				// Replies to the accessory report (560) and install (562): a status other than
				// success calls pocFSM.onAuthError, while no reply or a parse error does nothing.
				try {
					if(bOK && errCode==0 && !new JSONObject(response).getString("status").equals("success")){
						pocFSM.onAuthError();
					}
				}catch (JSONException e) {}
				break;
			case 562:
				try {
					if(bOK && errCode==0 && !new JSONObject(response).getString("status").equals("success")){
						pocFSM.onAuthError();
					}
				}catch (JSONException e) {}
				break;
			default:
				break;
			}

		}

		@Override
		public void onEvent(int cmdId, String response) {
			// Server-pushed events: most parse a JSON body and forward it, and a parse error drops
			// the event, printing a trace in some cases.
			switch(cmdId){
			case 204:
				try {
					JSONObject dataObj = new JSONObject(response);
					JSONArray pastArray = dataObj.getJSONArray("peer_status");
					// Entries are reported from the last to the first.
					for(int i=pastArray.length()-1; i>=0; i--){
						JSONObject eventObj = pastArray.getJSONObject(i);
						String statusId = eventObj.getString("user_id");
						String status = eventObj.getString("status");
						int id = parseIntSafe(statusId);
						int state = Constant.contactStateFromString(status);
						if(accountListener!=null){
							accountListener.onFriendStatusUpdate(userId, id, state);
						}
						Log.i(TAG, "user "+id+" status change: "+status);
					}
				} catch (JSONException e) {}
				break;
			case 212:
				// Ack of a shake sent by sendShakeScreen: matched on sender id and tag and
				// removed, so ShakeAckTask later finds nothing, then reported with userId as first
				// argument.
				try {
					JSONObject dataObj = new JSONObject(response);
					int uid = parseIntSafe(dataObj.getString("user_id"));
					int tag = parseIntSafe(dataObj.getString("tag"));
					boolean ack = false;
					synchronized(pendingShakes){
						PendingShake found = null;
						for(PendingShake ps : pendingShakes){
							if(ps.userId==uid && ps.tag==tag){
								found = ps;
								ack = true;
								break;
							}
						}
						if(ack){
							pendingShakes.remove(found);
						}
					}
					if(ack && accountListener!=null){
						accountListener.onShakeScreenAck(userId, uid, tag);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 216:
				// An incoming shake: the listener gets this user's own id, then a delayed FSM
				// event and an ack (command 214) echo the sender's tag, masked to 31 bits like the
				// tags sendShakeScreen makes.
				try {
					JSONObject dataObj = new JSONObject(response);
					int uid = parseIntSafe(dataObj.getString("user_id"));
					String userName = dataObj.getString("user_name");
					int tag = parseIntSafe(dataObj.getString("tag"));
					String shortMessage = dataObj.getString("short_message");
					if(accountListener!=null){
						accountListener.onShakeScreenReceived(userId, userName, shortMessage);
					}

					//confirm with a delay.
					Message msg = handler.obtainMessage(1050, 16, 131087);
	                handler.sendMessageDelayed(msg, 1000L);

					/**
					 * 回应摇屏事件。
					 */
					Log.d(TAG, "send shakescreen ack, replyto: "+uid);
					JSONObject obj = new JSONObject();
					obj.put("code", "shake_screen_ok");
					obj.put("user_id", Integer.toString(userId));
					obj.put("reply_to", Integer.toString(uid));
					obj.put("tag", Integer.toString(tag & 0x7fffffff));
					sendSessionMessage(214, 42, 0, obj);

				} catch (JSONException e) {
				}
				break;
			case 230:
				try {
					JSONObject locObj = new JSONObject(response);
					final int uid = parseIntSafe(locObj.getString("user_id"));
					final String nick = locObj.getString("user_name");

					// The peer's gps string is combined with this device's coordinates by
					// Utils.gps2, and its first two values are reported; without a media session
					// the event is dropped.
					List<Double> peerloc = Utils.getDoubles(locObj.getString("gps"));
					if(mediaSession!=null){
						List<Double> adjuster = Utils.gps2(mediaSession.getGpsCoordinates(), peerloc);
						if(accountListener!=null){
							accountListener.onUserLocationNotify(uid, nick, adjuster.get(0), adjuster.get(1));
						}
					}
				} catch (JSONException e) {}
				break;
			case 304:
				try {
					JSONObject obj = new JSONObject(response);
					String name = obj.getString("channel_name");
					int stype = Constant.sessionTypeFromString(obj.getString("type"));
					int sid = parseIntSafe(obj.getString("channel_id"));
					Log.i(TAG, "channel added name:"+name+" "+stype+":"+sid);
					if(channelListener!= null){
						channelListener.onChannelAdded(userId, stype, sid, name);
					}
				}catch(JSONException e){}
				break;
			case 306:
				try {
				JSONObject obj = new JSONObject(response);
				int stype = Constant.sessionTypeFromString(obj.getString("type"));
				int sid = parseIntSafe(obj.getString("channel_id"));
				Log.i(TAG, "remove channel "+sid);
				if(channelListener!= null){
					channelListener.onChannelRemoved(userId, stype, sid);
				}
				}catch(JSONException e){}
				break;
			case 324:
				try {
					JSONObject obj = new JSONObject(response);
					int chid = parseIntSafe(obj.getString("channel_id"));
					int type = Constant.sessionTypeFromString(obj.getString("type"));
					String name = obj.getString("channel_name");

					Log.i(TAG, "rename channel "+chid+" to "+name);
					if(channelListener!=null){
						channelListener.onChannelNameChanged(userId, type, chid, name);
					}
				}catch(JSONException e){}
				break;
			case 326:
				try {
					JSONObject obj = new JSONObject(response);
					int type = Constant.sessionTypeFromString(obj.getString("type"));
					int chid = Utils.Integer_parseInt(obj.getString("channel_id"));
					JSONArray array = obj.getJSONArray("members");
					List<Contact> members = new ArrayList<Contact>();
					for(int i=0; i<array.length(); i++){
						JSONObject memberObj = (JSONObject)array.get(i);
						int id = Utils.Integer_parseInt(memberObj.getString("user_id"));
						String nick = memberObj.getString("user_name");
						// New members are reported with state 0.
						members.add(new Contact(id, nick, 0));
					}
					if(channelListener!=null){
						channelListener.onChannelMemberAdded(type, chid, members);
					}
				}catch(JSONException e){}
				break;
			case 328:
				try {
					JSONObject obj = new JSONObject(response);
					int type = Constant.sessionTypeFromString(obj.getString("type"));
					int chid = Utils.Integer_parseInt(obj.getString("channel_id"));
					JSONArray array = obj.getJSONArray("member_ids");
					Log.d(TAG, "member ids has:"+(array.length()));
					List<Integer> ids = new ArrayList<Integer>();
					for(int i=0; i<array.length(); i++){
						// Each member id must be a JSON string, as it is cast before parsing.
						int id = Utils.Integer_parseInt((String)(array.get(i)));
						Log.d(TAG, "get id:"+(id));
						ids.add(id);
					}
					if(channelListener!=null){
						channelListener.onChannelMemberRemoved(type, chid, ids);
					}
				}catch(JSONException e){}
				break;
			case 358:
			case 362:
			case 368:
			case 370:
			case 372:
			case 380:
			case 382:
			case 404:
				// These pushed media events reach the session as successful responses with errCode
				// 0.
				if(mediaSession!=null){
					mediaSession.handleResponse(true, cmdId, 0, response);
				}
				break;
			case 384:
				try {
					JSONObject obj = new JSONObject(response);
					// Meeting started: this user's entry takes the cached nick, other members
					// update contactDirectory, and the meeting is recorded once in channels; that
					// check sits inside the member loop, so an empty dialog_members records
					// nothing.
					int initiator = parseIntSafe(obj.getString("initiator"));
					int type = Constant.sessionTypeFromString(obj.getString("type"));
					int chid = parseIntSafe(obj.getString("channel_id"));
					JSONArray marray = obj.getJSONArray("dialog_members");

					Log.d(TAG, "meeting members has:"+(marray.length()));
					List<Contact> contacts = new ArrayList<Contact>();
					for(int i=0; i<marray.length(); i++){
						JSONObject ctObj = (JSONObject)marray.get(i);
						int id = Utils.Integer_parseInt(ctObj.getString("id"));
						String nick = id==userId ? FriendList.findNick(id) : ctObj.getString("name");
						Contact contact = new Contact(id, nick, 1);
						// A member counts as present only when its status is acked.
						contact.isPresent = ctObj.getString("status").equals("acked");
						Log.d(TAG, "get id:"+(id)+" - "+nick+" "+contact.isPresent);
						contacts.add(contact);
						if(id!=userId){
							CodeMessage msg = new CodeMessage(id, nick);
							contactDirectory.update(msg);
						}

						boolean have = false;
						for(Channel c : channels){
							if(Channel.sameCid(c.cid, type, chid)){
								have = true;
								break;
							}
						}
						if(!have){
							Channel ch = new Channel(type, chid, "CallMeeting");
							ch.owner = new IntStr(initiator, "initiator");
							channels.add(ch);
						}
					}

					if(channelListener!=null){
						channelListener.onCallMeetingStarted(type, chid, initiator, contacts);
					}

				}catch(JSONException e){
					e.printStackTrace();
				}
				break;
			case 386:
				{
					// type stays SESSION_TYPE_NONE if parsing fails, which skips the bye below.
					int type = Constant.SESSION_TYPE_NONE;
					int chid = 0;
					try {
						JSONObject obj = new JSONObject(response);
						type = Constant.sessionTypeFromString(obj.getString("type"));
						chid = parseIntSafe(obj.getString("channel_id"));
						if(channelListener!=null){
							channelListener.onCallMeetingStopped(type, chid);
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
					/*we must ack with bye.*/
					if(type==Constant.SESSION_TYPE_CALL)
					{
						// A known call meeting is forgotten and answered with session_bye (command
						// 356); an unknown one gets no reply.
						Channel current = null;
						for(Channel c : channels){
							if(Channel.sameCid(c.cid, type, chid)){
								current = c;
								break;
							}
						}
						if( current != null ){
							channels.remove(current);
							try {
								JSONObject reply = new JSONObject();
								reply.put("code", "session_bye");
								reply.put("user_id", Integer.toString(userId));
								reply.put("type", "dialog");
								reply.put("session_id", Integer.toString(chid));
								sendSessionMessage(356, 42, 1, reply);
							}catch(JSONException e){
								e.printStackTrace();
							}
						}
					}
					break;
				}
			case 518:
				// 518 also posts 1054 to the POC FSM, then is handled like the cases below.
				handler.obtainMessage(1054, 16, 0).sendToTarget();
				// falls through
			case 400:
			case 402:
			case 516:
			case 520:
				if(mediaSession!=null){
					mediaSession.handleResponse(true, cmdId, 0, response);
				}
				break;
			default:
				break;
			}
		}
    }

    /**
     * put Local status here.
     *
     * @param busy
     */
	private void sendStatusLocal(boolean busy){
    	// Goes through sendDialogMessage and sendRaw, so while offline the status is dropped and
    	// nothing is reported back.
    	sendDialogMessage(208, 42, 1, buildStatusObject(busy));
    }

    private void sendStatusRemote(boolean busy){
    	// Goes through sendSessionMessage, so an offline attempt reaches onResponse as a failed
    	// 208 and the listener gets onSetStatusReturn(0, false).
    	sendSessionMessage(208, 42, 1, buildStatusObject(busy));
    }

    private JSONObject buildStatusObject(boolean busy){
    	JSONObject statusObj = new JSONObject();
    	try {
    		statusObj.put("code", "set_user_status");
    		statusObj.put("status", busy?"busy" : "idle");
    		// user_id is put as a number here, while the other requests in this class send ids as
    		// strings.
    		statusObj.put("user_id", userId);
    	} catch (JSONException e) { }
    	return statusObj;
    }

    /**
     * Given to each LocationSession: it updates session and posts 2204 or 2206 so sessionState
     * advances, then forwards each callback to sessionListener.
     */
    public class SessionEventRelay implements OnSessionListener{

		@Override
		public void onSessionEstablished(int status, int type, int id) {
			// A positive id means the session is up; otherwise the failure is posted as 2206, and
			// status 0 with type 7 starts a sync that may rejoin.
			if(id>0){
				session = new Session(type, id);
				handler.obtainMessage(2204, 20, id, Integer.valueOf(type)).sendToTarget();
			}else{
				/**
				 * 会话异常失败通知，自动触发会话重建。
				 */
				session = null;
				handler.obtainMessage(2206, 20, id, Integer.valueOf(type)).sendToTarget();
				if(status==0 && type==7){
					rejoinPending = true;
					requestSessionSync();
				}
			}
			if(sessionListener!=null){
				sessionListener.onSessionEstablished(status, type, id);
			}
		}

		@Override
		public void onSessionReleased(int status, int type, int id) {
			Log.d(TAG, "onSessionReleased uid:"+status+" "+type+":"+id+" poc session state:"+sessionState);
			session = null;
			// 2206 is always posted, so sessionState advances even when the UI is not told.
			handler.obtainMessage(2206, 20, id, Integer.valueOf(type)).sendToTarget();
			// a release during a session switch is not reported to the UI
			if((sessionState!=SESSION_CHGSSN || id<=0) && sessionListener!=null )
				sessionListener.onSessionReleased(status, type, id);
		}

		@Override
		public void onSessionGet(int dirty, int type, int id,
				int creator) {
			Log.d(TAG, "onSessionGet, sdkSyncSession:"+syncSession+" type:"+type+" id:"+id);
			// During a sync the result drives state here: a dirty session of a real type becomes
			// current (a call meeting is also recorded in channels) and posts 2204, while none
			// posts 2206. Clearing syncSession sends later results to the listener.
			if(syncSession){
				syncSession = false;
				if(dirty>0 && type!=Constant.SESSION_TYPE_NONE){
					if(type==Constant.SESSION_TYPE_CALL){
						boolean have = false;
						for(Channel c : channels){
							if(Channel.sameCid(c.cid, type, id)){
								have = true;
								break;
							}
						}
						if(!have){
							Channel ch = new Channel(type, id, "CallMeeting");
							ch.owner = new IntStr(creator, "initiator");
							channels.add(ch);
						}
					}
					session = new Session(type, id);
					handler.obtainMessage(2204, 20, id, Integer.valueOf(type)).sendToTarget();
					//aware of upper layer, we have a session in server.
					if(rejoinPending && sessionListener!=null){
						sessionListener.onSessionEstablished(dirty, type, id);
					}
				}else{
					session = null;
					handler.obtainMessage(2206, 20, id, Integer.valueOf(type)).sendToTarget();
				}
			}else{
				if(sessionListener!=null){
					sessionListener.onSessionGet(dirty, type, id, creator);
				}
			}
		}

		@Override
		public void onSessionPresenceAdded(int status,
				int sessionType, List<Contact> members) {
			//update contact directory.
			for(Contact c : members){
				// Other members' nicks are cached; this user's own entry is renamed from the cache
				// instead.
				if(c.id!=userId){
					contactDirectory.update(new CodeMessage(c.id, c.name));
				}else{
					c.name = FriendList.findNick(userId);
					Log.i(TAG, "rewrite presence name:"+c.name+", selfnick:"+FriendList.findNick(userId));
				}
			}
			if(sessionListener!=null){
				sessionListener.onSessionPresenceAdded(status, sessionType, members);
			}
		}

		@Override
		public void onSessionPresenceRemoved(int status,
				int sessionType, List<Integer> members) {
			if(sessionListener!=null){
				sessionListener.onSessionPresenceRemoved(status, sessionType, members);
			}
		}

		@Override
		public void onDialogEstablished(int status, int dialogId, int initiator, List<Integer> members){
			// Each dialog change also posts a UI event to the POC FSM (12 established, 14 left, 13
			// presence change) and updates the current session's dialog record when there is one.
			postUiEvent(12);
			if(session!=null)
				session.setDialog(dialogId, members);
			if(sessionListener!=null){
				sessionListener.onDialogEstablished(status, dialogId, initiator, members);
			}
		}

		@Override
		public void onDialogLeaved(int status, int dialogId){
			postUiEvent(14);
			if(session!=null)
				session.setDialog(0, null);
			if(sessionListener!=null){
				sessionListener.onDialogLeaved(status, dialogId);
			}
		}

		@Override
		public void onDialogPresenceAdded(int status, int dialogId, List<Integer> members){
			postUiEvent(13);
			if(session!=null)
				session.addDialog(dialogId, members);
			if(sessionListener!=null){
				sessionListener.onDialogPresenceAdded(status, dialogId, members);
			}
		}

		@Override
		public void onDialogPresenceRemoved(int status, int dialogId, List<Integer> members){
			postUiEvent(13);
			if(session!=null)
				session.removeDialog(dialogId, members);
			if(sessionListener!=null){
				sessionListener.onDialogPresenceRemoved(status, dialogId, members);
			}
		}
    }

    /**
     * 对讲按键状态，向UI反馈。
     */
	public class PttListener{
		/**
		 * Bit 0x20 of the state calls pocFSM.noop() before the raw state reaches the media
		 * listener.
		 */
		public void onPttState(int state) {
			if((state&0x20)!=0){
				pocFSM.noop();
			}
			if(mediaListener!=null){
				mediaListener.onPttButtonPressed(
					userId,
					state);
			}
		}
	}

    private class PhoneStateReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// Each PHONE_STATE broadcast listens again with the one PhoneCallListener, which
			// unregisterReceivers removes.
			TelephonyManager telephony = (TelephonyManager) context .getSystemService(Context.TELEPHONY_SERVICE);
			telephony.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

    /**
     * Sends only when a UserSession exists and online is true; otherwise calls onResponse(false,
     * cmdId, 0, null) so that command's failure branch runs, or does nothing after onDestroy
     * cleared the callback.
     */
    public void sendSessionMessage(int cmdId, int priority, int tries, JSONObject obj){
    	if(sdkSession!=null && online){
			sdkSession.send(cmdId, priority, tries, obj);
		}else if(sdkSessionCb!= null){ //we are not yet online, an error status for external.
			sdkSessionCb.onResponse(false, cmdId, 0, null);
		}
    }

    /**
     * Same gate, but uses sendRaw and never reports a failure.
     */
    private void sendDialogMessage(int cmdId, int priority, int tries, JSONObject obj){
    	if(sdkSession!=null && online){
			sdkSession.sendRaw(cmdId, priority, tries, obj);
		}
    }

    public static String getNickName(int userId){
    	return FriendList.findNick(userId);
    }

    private class ScreenReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Log.i(TAG, "screen: "+action);
			// Screen-off only logs when the saver conditions hold; both actions then push the new
			// screen state below.
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				screenOff = true;
		        if( screenSaverEnabled && !screenSaverLocked && !inCall
		        		&& isClientAppForeground() && sessionState == SESSION_SETUP ){
			        Log.i(TAG, "start screen saver activity.");
		        }
		    }
		    if (action.equals(Intent.ACTION_SCREEN_ON)) {
		    	screenOff = false;
		    }
			updateScreenState(!screenOff);
		}

		/**
		 * The session learns whether to count as foreground, and FSM notifications are enabled
		 * only while the screen is on.
		 */
		private void updateScreenState(boolean on){
			if(sdkSession!=null)
				sdkSession.setForeground(on);
			if(pocFSM!=null)
				pocFSM.setNotifyEnabled(on);
		}
    }

    /**
     * UI events go to the POC FSM (arg1 16) as event 1050, with the code in arg2.
     */
    private void postUiEvent(int msg){
    	handler.obtainMessage(1050, 16, msg).sendToTarget();
    }

    /**
     * The speech player and muxer must exist before PocFsm, which takes both; an existing PocFsm
     * is kept with its current volume.
     */
    private void initManagers(){
        eventDispatcher = new MessageController(new PttListener());
        lastSpeechPlayer = new LastSpeechPlayer(this, handler);
        speechMuxer = new SpeechMuxer(this, handler);
        if(pocFSM == null){ //keep current volume
        	pocFSM = new PocFsm(this, handler, speechMuxer, lastSpeechPlayer);
        	pocFSM.setVolume(volumeLevel);
        }
        userStore = new PreferencesConfig(this);
    }

    /**
     * The speech pipe and player stop before the FSM leaves any handset and is released; pocFSM is
     * then null.
     */
    private void releaseManagers(){
    	speechMuxer.releasePipe();
    	lastSpeechPlayer.stop();
    	if(pocFSM!=null){
    		Log.d(TAG, "close pocFSM & speechMuxer. releaseLocal");
    		pocFSM.leaveHandset();
    		pocFSM.onResume();
    		pocFSM.release();
    		pocFSM = null;
    	}
    }

    /**
     * A full Wi-Fi lock held for the life of the service and released in onDestroy.
     */
    private void acquireWifiLock(){
    	WifiManager manager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        wifiLock.acquire();
    }

    private void releaseWifiLock(){
    	// isHeld makes a second call do nothing; the field is cleared either way.
    	if(wifiLock != null && wifiLock.isHeld()){
    		wifiLock.release();
    	}
    	wifiLock = null;
    }

    /**
     * Activation date and valid days are copied only for registered users; saveUser then persists
     * the profile.
     */
    private void applyProfile(UserProfile profile){
    	userStore.userName = profile.userName;
    	userStore.userNick = profile.userNick;
    	userStore.userPhone = profile.userPhone;
    	userStore.userType = profile.userType;
    	if(profile.userType==Constant.USER_TYPE_REGISTERED){
    		userStore.activedDate =  profile.actived;
    		userStore.validDays = profile.days;
    	}
    	userStore.saveUser();
    }

    /**
     * Maps the server's reason string to a USER_REG code; an unknown or missing reason gives
     * USER_REG_UNKNOW.
     */
    private int parseRegisterReason(JSONObject obj){
		int errCode = Constant.USER_REG_UNKNOW;
		try {
			String reason = obj.getString("reason");
			if(reason.equals("code_already_bound")){
				errCode = Constant.USER_REG_CODE_EXIST;
			}else if(reason.equals("wrong_password")){
				errCode = Constant.USER_REG_WRONG_PASS;
			}else if(reason.equals("user_already_exists")){
				errCode = Constant.USER_REG_USER_EXIST;
			}else if(reason.equals("invalid_format")){
				errCode = Constant.USER_REG_INVALID_NAME;
			}else if(reason.equals("register_limited")){
				errCode = Constant.USER_REG_LIMITED;
			}else{
				errCode = Constant.USER_REG_UNKNOW;
			}
		}catch(JSONException e){}
		return errCode;
    }

    /**
     * Returns def when the key is missing; it also logs the whole object.
     */
    private String getStringOrDefault(JSONObject obj, String key, String def){
    	Log.d(TAG, "receive obj "+obj.toString());
    	String value = def;
		try {
			value = obj.getString(key);
		} catch (JSONException e) {}
		return value;
    }

    /**
     * Visitor requests carry the hardware id, registered ones the active code and password; both
     * send the nick, version and hardware info.
     */
    private JSONObject buildRegisterObject(){
    	JSONObject obj = new JSONObject();
    	if(userStore.activeCode == null){
			try {
				obj.put("code", "register_visitor");
				obj.put("nick_name", userStore.userNick);
				obj.put("hw_id", userStore.hardwareId);
				obj.put("version", "droid-jz");
				obj.put("hardware_info", hardwareInfo);
			} catch(JSONException e) {}
		}else{
			try {
				obj.put("code", "register_registered");
				obj.put("active_code", userStore.activeCode);
				obj.put("nick_name", userStore.userNick);
				obj.put("password", userStore.password);
				obj.put("version", "droid-jz");
				obj.put("hardware_info", hardwareInfo);
			} catch(JSONException e) {}
		}
    	return obj;
    }

	/**
	 * Used for auth_request and password-reset reasons; any string not listed maps to
	 * E_AUTH_UNKNOW.
	 */
	public static int toErrorCode(String str){
    	int code;
    	if(str.equals("inner_error")){
    		code = Constant.E_AUTH_INNER_ERR;
    	}else if(str.equals("sms_server_down")){
    		code = Constant.E_AUTH_SMS_SERVER;
    	}else if(str.equals("bound_exist")){
    		code = Constant.E_AUTH_BOUND_EXIST;
    	}else if(str.equals("not_binding_phone")){
    		code = Constant.E_AUTH_NO_PHONE;
    	}else if(str.equals("wrong_username")){
    		code = Constant.E_AUTH_NO_USER;
    	}else if(str.equals("phone_used")){
    		code = Constant.E_AUTH_PHONE_USED;
    	}else if(str.equals("phone_not_bound")){
    		code = Constant.E_AUTH_PHONE_INVALID;
    	}else{
    		code = Constant.E_AUTH_UNKNOW;
    	}
    	return code;
    }

    /**
     * Returns 0 for any text that is not a decimal int, including null: "12a" gives 0 and prints a
     * stack trace. A real 0 thus looks the same as a bad field.
     */
    private int parseIntSafe(String str){
    	int res = 0;
    	try {
    		res = Integer.parseInt(str);
    	}catch(NumberFormatException e){
    		e.printStackTrace();
    	}
    	return res;
    }

	/**
	 * getService is package-private, so only classes in this package can reach the Controller
	 * through the binder.
	 */
	public class LocalBinder extends Binder {
        Controller getService() {
            return Controller.this;
        }
    }

	private ScreenReceiver screenReceiver;
	private HeadsetRingerReceiver headsetReceiver;
	private PhoneStateReceiver phoneStateReceiver;
	private PhoneCallListener phoneCallListener;

	/**
	 * Vibrate or silent counts as busy; message 202 applies this through handleFsmMessage, which
	 * acts only on a change.
	 */
	private void initRingerAndCall(){
		int currentRingMode = ((AudioManager) this.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
		boolean volMute = currentRingMode == AudioManager.RINGER_MODE_VIBRATE || currentRingMode == AudioManager.RINGER_MODE_SILENT;
		handler.obtainMessage(202, 12, volMute ? 1 : 0).sendToTarget();

		inCall = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}

	/**
	 * Reads the package of the top task and returns true when it contains the fixed substring; it
	 * feeds only the screen-off check.
	 */
	private boolean isClientAppForeground(){
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
		Log.d("topActivity", "CURRENT Activity :" + packageName);
		if(packageName!=null && packageName.contains("com.jzone"))
			return true;
		return false;
	}

	private void handleSystemMessage(int msgType, int arg1){
		switch (msgType) {
		case 52: /*登录*/
			// Each login builds a new UserSession on the address stored by the redirect.
			sdkSession = new UserSession(this, userStore.serverIp, userStore.serverPort, sdkSessionCb);
			// The busy state is set before login so the session starts with it.
			sdkSession.setBusy(userBusy);
			sdkSession.login(userId, userStore.userName, userStore.password);
			break;
		case 54: /*服务停止控制。*/
			// With a session, shutdown goes through disconnect, and onSessionState stops the
			// service when it reports status 0; without one the service stops at once.
			if(sdkSession != null){
				sdkSession.disconnect();
				break;
			}
			stopSelf();
			break;
		case 56:
			// Posted at the end of onLoginSuccess.
			Log.d(TAG, "sys initialize finished");
			(new RecorderPermissionThread()).start();
			break;
		case 58:
			if(sdkSession != null){
				sdkSession.onPing(arg1);
			}
			break;
		default:
			Log.d(TAG, "unknow system message "+msgType+" "+arg1);
			break;
		}
	}

	private void handleFsmMessage(int msgType, int arg1, Object obj) {
		switch(msgType){
		// Local shutdown: output reset, offline, receivers removed and password forgotten before
		// the system-level 54 disconnects or stops. Logout reaches this 100 ms after 2222, a
		// refused reconnect at once.
		case 54: /*停止服务*/
			if(pocFSM != null){
				Log.d(TAG, "close pocFSM, EvSTOPPOCSERVICE.");
				pocFSM.resetOutputDevice();
				pocFSM.onResume();
			}
			setOnline(false);
			unregisterReceivers();
			userStore.password = null;
			handler.obtainMessage(54, 10, 0).sendToTarget();
			break;
		case 202: //声音模式变化，静音或震动时视为忙
			{
				boolean busy = arg1 == 1;
				// Acts only on a change; the muxer, the session and, when online, the server learn
				// the new state.
				if(busy != userBusy){
					userBusy = busy;
					speechMuxer.setUndisturbed(userBusy);
					if(sdkSession != null)
						sdkSession.setBusy(userBusy);
					if(online){
						sendStatusRemote(userBusy);
					}
				}
				break;
			}
		case 234: // own location fix from the location session; arg1 -1 means none
			if(obj != null && accountListener != null){
				Location loc = (Location)obj;
				accountListener.onSelfLocationAvailable(userId, loc.getLatitude(), loc.getLongitude(), loc.getAltitude());
			}
			break;
		case 426:
			postUiEvent(8);
			break;
		case 428:
			postUiEvent(6);
			break;
		case 502:
			try{
				JSONObject playObj = new JSONObject((String)obj);
				long tag = playObj.getLong("tag");
				int sessionId = playObj.getInt("session_id");
				int speaker = playObj.getInt("speaker");
				if(mediaListener!=null){
					// session_id is a compact id split into type and id; the long tag is cut to
					// int.
					mediaListener.onStartPlaying(speaker,
						CompactID.getType(sessionId),
						CompactID.getId(sessionId),
						(int)tag);
				}
			}catch(JSONException e){
			}
			break;
		case 504:
		case 506:
			if(mediaListener!=null)
				mediaListener.onPlayStopped(arg1);
			break;
		case 508:
			if(mediaListener!=null){
				mediaListener.onRecorderMeter(userId, arg1);
			}
			break;
		case 510:
			if(mediaListener!=null && !screenOff){
				mediaListener.onPlayerMeter(userId, arg1);
			}
			break;
		case 526: //PTT button state
			// A press (1) is granted once when a media session exists and no call is active,
			// sending 1032 with 1 to the FSM and TALKREQ_SUCCESSFUL; releasing a granted press
			// sends 1032 with 0 and TALKREL_SUCCESSFUL.
			if(arg1==1 && !pttConfirmed && mediaSession!=null && !inCall){
				pttConfirmed = true;
				handler.obtainMessage(1032, 16, 1).sendToTarget();
				if(mediaListener!=null){
					mediaListener.onPttButtonPressed(userId, Constant.TALKREQ_SUCCESSFUL);
				}
			}else if(arg1==0 && pttConfirmed){
				pttConfirmed = false;
				handler.obtainMessage(1032, 16, 0).sendToTarget();
				if(mediaListener!=null){
					mediaListener.onPttButtonPressed(userId, Constant.TALKREL_SUCCESSFUL);
				}
			}else if(arg1==1 && (mediaSession==null || !online || inCall)){
				Log.i(TAG, "talkrequest failed: session "+mediaSession+" isOnline "+online+" busy "+inCall);
				if(mediaListener!=null){
					mediaListener.onPttButtonPressed(userId, Constant.TALKREQ_SESSION_NULL);
				}
			}else{
				Log.e(TAG, "EvPTTSTATECHANGE "+arg1+", received. error PttConfirmed:"+pttConfirmed);
			}
			break;
		case 528:
			if(mediaListener!=null)
				mediaListener.onNewSpeakingCatched((HistoryRecord)obj);
			break;
		case 532: //电话事件
			// A repeated report of the current call state is ignored: inCall with 1, or not inCall
			// with any other value.
			if(inCall && arg1==1 || !inCall && arg1!=1){
				break;
			}
			inCall = (arg1 == 1);
			// A starting call cancels a granted PTT press.
			if(inCall && pttConfirmed){
				pttConfirmed = false;
				handler.obtainMessage(1032, 16, 0).sendToTarget();
			}
			if(pocFSM != null){
				pocFSM.setInCall(inCall);
			}
			/*delay to report busy state*/
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					// The status is read when the task runs: busy if a call is then active.
					// Nothing is sent while offline or while the ringer already marks the user
					// busy; a call start waits 2 s, an end 5 s.
					if(online && !userBusy){
						sendStatusRemote(inCall);
					}
				}
			}, inCall?2000L:5000L);
			break;
		case 534: //耳机插拔事件
			// The headset plug state turns the FSM mode on or off.
			earPlugged = arg1 == 1;
			Log.i(TAG, "isEarPlugIn: "+earPlugged);
			if(pocFSM != null){
				pocFSM.setModeEnabled(earPlugged);
			}
			break;
		case 536:
			if(mediaListener!=null)
				mediaListener.onMediaSenderCutted(userId,arg1);
			break;
		case 540:
			if(mediaListener!=null)
				mediaListener.onNewSpeakingCatched((HistoryRecord)obj);
			break;
		case 542:
			// With the FSM idle and reference data given, playback goes to the FSM as 1034;
			// otherwise the listener only gets progress 0 for that index.
			if(pocFSM.isPocIdle() && obj != null){
				handler.obtainMessage(1034, 16, arg1, obj).sendToTarget();
				break;
			}
			if(mediaListener!=null)
				mediaListener.onPlayLastSpeaking(arg1, 0);
			break;
		case 544:
			try{
				JSONObject jsonObj = new JSONObject((String)obj);
				// dur10ms is progress in 10 ms units; play_idx must be present or the
				// JSONException drops the update.
				int progress = jsonObj.getInt("dur10ms");
				jsonObj.getInt("play_idx");

				if(mediaListener!=null)
					mediaListener.onPlayLastSpeaking(arg1,progress);
			}catch(JSONException e){
			}
			break;
		case 546:
			if(mediaListener != null)
				mediaListener.onPlayLastSpeakingEnd(arg1);
			break;
		case 550:
			// 1 and 0 notify only on a change of bluetoothConnected; -1 always notifies and clears
			// it; -2 always notifies; other values are ignored.
			if(arg1==1 && !bluetoothConnected){
				bluetoothConnected = true;
				if(mediaListener!=null){
					mediaListener.onBluetoothConnect(1);
				}
			}else if(arg1==0 && bluetoothConnected){
				bluetoothConnected = false;
				if(mediaListener!=null){
					mediaListener.onBluetoothConnect(0);
				}
			}else if(arg1==-1){
				if(bluetoothConnected){
					bluetoothConnected = false;
				}
				if(mediaListener!=null){
					mediaListener.onBluetoothConnect(-1);
				}
			}else if(arg1==-2){
				if(mediaListener != null){
					mediaListener.onBluetoothConnect(-2);
				}
			}
			break;
		case 552:
			if(mediaListener!=null){
				mediaListener.onBluetoothBatteryGet(arg1);
			}
			break;
		case 554:
			if(mediaListener!=null){
				mediaListener.onBluetoothConnect(arg1);
			}
			break;
		case 556:
			// arg1 is widened as unsigned, so an arg1 of -1 becomes serial 4294967295.
			handleHwAux(arg1 & 0xffffffffL, (String)obj);
			break;
		case 566:
			// Deactivates the remembered accessory and forgets it.
			if(hwAuxMac != null){
				sendHwAuxAuth(false, hwAuxSn, hwAuxMac);
				hwAuxMac = null;
				hwAuxSn = 0L;
			}
			break;
		case 568:
			if(hwAuxMac != null){
				// Sends the remembered accessory's report again.
				sendHwAuxReport(hwAuxSn, hwAuxMac);
			}
			break;
		default:
			break;
		}
	}

	// a known device is only reported, a new one is activated
	private void handleHwAux(long sn, String mac){
		if(hwAuxMac != null && hwAuxMac.equals(mac)){
			sendHwAuxReport(sn, mac);
		}else{
			sendHwAuxAuth(true, sn, mac);
		}
		// Remembered after sending, so the next 556 with the same MAC only reports.
		hwAuxSn = sn;
		hwAuxMac = mac;
	}

	private void sendHwAuxAuth(boolean active, long sn, String mac){
		JSONObject obj = new JSONObject();
		try {
			obj.put("mac", PocFsm.cutColons(mac));
			obj.put("sn", Long.toString(sn));
			obj.put("code", "hwaux_install");
			obj.put("action", active ? "active" : "deactive");
			obj.put("user_id", Integer.toString(userId));
		} catch (JSONException e) {}
		// Command 562; its reply is checked in onResponse.
		sendDialogMessage(562, 42, 1, obj);
	}

	private void sendHwAuxReport(long sn, String mac){
		JSONObject obj = new JSONObject();
		try {
			obj.put("mac", PocFsm.cutColons(mac));
			obj.put("sn", Long.toString(sn));
			obj.put("code", "hwaux_report");
			obj.put("user_id", Integer.toString(userId));
		} catch (JSONException e) {}
		sendDialogMessage(560, 42, 1, obj);
	}

	/**
	 * 会话状态：
	 * 0 空闲；1 连接中；2 等待；3 已建立；4 切换会话中。
	 **/
	private static final int SESSION_IDLE = 0;
	private static final int SESSION_CONNECTING = 1;
	private static final int SESSION_HOME = 2;
	private static final int SESSION_SETUP = 3;
	private static final int SESSION_CHGSSN = 4;

	/**
	 * Written by onDestroy, onAutoReconnect, logout (2222), resetSessionState and the per-state
	 * helpers; read to route session messages and by startTalk, stopTalk and the dialog calls.
	 */
	private int sessionState = SESSION_IDLE;

	/**
	 * Requests 2200, 2202 and 2208 act only in IDLE or SETUP and are dropped in other states; the
	 * results 2204 and 2206 go to the helper of the current state.
	 */
	private void handleSessionMessage(int msgType, int arg1, Object obj){
		switch(msgType){
		case 2200:
		case 2202:
		case 2208:
			switch(sessionState){
			case SESSION_IDLE:
				handleIdleSessionMessage(msgType, arg1, obj);
				break;
			case SESSION_SETUP:
				handleSessionSetupMessage(msgType, arg1, obj);
				break;
			default:
				break;
			}
			break;
		case 2204:
		case 2206:
			switch(sessionState){
			case SESSION_CONNECTING:
				handleSessionPendingMessage(msgType, arg1, obj);
				break;
			case SESSION_HOME:
				handleSessionWaitMessage(msgType, arg1, obj);
				break;
			case SESSION_SETUP:
				handleSessionSetupMessage(msgType, arg1, obj);
				break;
			case SESSION_CHGSSN:
				handleSessionEndingMessage(msgType, arg1, obj);
				break;
			default:
				break;
			}
			break;
		case 2210:
			// Posted when the connection drops while a session is open.
			resetSessionState();
			break;
		case 2220:
			// Only status 1, set by a redirect, a matching saved account or a password reset, may
			// start the session connect (system message 52).
			if(stationStatus != 1){
				if(accountListener != null){
					accountListener.onLogin(0, Constant.ACCOUNT_RESULT_ALREADY_LOGIN, null);
				}
				break;
			}
			handler.obtainMessage(52, 10, 0).sendToTarget();
			break;
		case 2222: /*登出*/
			{
				if(mediaSession != null){
					sessionState = SESSION_IDLE;
					mediaSession.leaveSession();
					mediaSession = null;
				}
				// The account stays saved (status 4) without its cookie, so the next login sends a
				// password; shutdown follows after 100 ms.
				stationStatus = 4;
				userStore.clearCookie();
				Message message = handler.obtainMessage(54, 12, 0);
				handler.sendMessageDelayed(message, 100L);
				break;
			}
		case 2224: /*注册*/
			{
				// Registration needs status 0, which registerVisitor and registerAccount ensure;
				// otherwise code 7 is reported.
				if(stationStatus != 0){
					if(accountListener != null){
						accountListener.onCreateUser(0, 7, null);
					}
					break;
				}
				JSONObject req = buildRegisterObject();
				// A redirect reply names the real server, user id and name, and action login
				// continues with status 1 and message 2220. Other actions or a malformed redirect
				// report 3, register_user_failed reports its reason, and other codes report
				// nothing.
				new JsonRequest(this, serverAddress, serverPort, req, new RequestCallback() {
					@Override
					public void onCmdReturn(int result, Object response) {
						JSONObject resp = (JSONObject) response;
						Log.d(TAG, "onCmdReturn result:" + result);
						if(result != 0){
							if(accountListener != null){
								accountListener.onCreateUser(0, result, null);
							}
							return;
						}
						if(response != null){
							String code = getStringOrDefault(resp, "code", "none");
							if(code.equals("redirect")){
								try {
									String action = resp.getString("action");
									JSONObject ipPort = resp.getJSONObject("ip_port");
									userStore.serverIp = ipPort.getString("ip");
									userStore.serverPort = parseIntSafe(ipPort.getString("port"));
									JSONObject params = resp.getJSONObject("params");
									userId = parseIntSafe(params.getString("user_id"));
									userStore.userName = params.getString("user_name");
									if(action.equals("login")){
										stationStatus = 1;
										handler.obtainMessage(2220, 20, 0).sendToTarget();
										if(accountListener != null){
											accountListener.onCreateUser(userId, 0, userStore.userName);
										}
									}else if(accountListener != null){
										accountListener.onCreateUser(0, 3, null);
									}
								} catch (JSONException e) {
									if(accountListener != null){
										accountListener.onCreateUser(0, 3, null);
									}
								}
							}else if(code.equals("register_user_failed") && accountListener != null){
								accountListener.onCreateUser(0, parseRegisterReason(resp), null);
							}
						}
					}
				});
				break;
			}
		case 2226: /*预登录*/
			{
				// Same redirect handling as 2224; arg2 1 chooses phone pre-login, 0 name and
				// password, and success reports ACCOUNT_RESULT_PREOK before the session login
				// completes.
				if(stationStatus != 0){
					if(accountListener != null){
						accountListener.onLogin(0, Constant.ACCOUNT_RESULT_ALREADY_LOGIN, null);
					}
					break;
				}
				JSONObject req = new JSONObject();
				try {
					req.put("version", "droid-jz");
					req.put("hardware_info", hardwareInfo);
					if(arg1 == 1){
						req.put("code", "pre_login_phone");
						req.put("phoneNo", userStore.userPhone);
					}else{
						req.put("code", "pre_login");
						req.put("user_name", userStore.userName);
						req.put("password", userStore.password);
					}
				} catch (JSONException e) {}
				new JsonRequest(this, serverAddress, serverPort, req, new RequestCallback() {
					@Override
					public void onCmdReturn(int result, Object response) {
						JSONObject resp = (JSONObject) response;
						Log.d(TAG, "onCmdReturn result:" + result);
						if(result != 0){
							if(accountListener != null){
								accountListener.onLogin(0, result, null);
							}
							return;
						}
						if(response != null){
							String code = getStringOrDefault(resp, "code", "none");
							if(code.equals("redirect")){
								try {
									String action = resp.getString("action");
									JSONObject ipPort = resp.getJSONObject("ip_port");
									userStore.serverIp = ipPort.getString("ip");
									userStore.serverPort = parseIntSafe(ipPort.getString("port"));
									JSONObject params = resp.getJSONObject("params");
									userId = parseIntSafe(params.getString("user_id"));
									userStore.userName = params.getString("user_name");
									if(action.equals("login")){
										stationStatus = 1;
										handler.obtainMessage(2220, 20, 0).sendToTarget();
										if(accountListener != null){
											accountListener.onLogin(userId, Constant.ACCOUNT_RESULT_PREOK, null);
										}
									}else if(accountListener != null){
										accountListener.onLogin(0, 3, null);
									}
								} catch (JSONException e) {
									if(accountListener != null){
										accountListener.onLogin(0, 3, null);
									}
								}
							}else if(code.equals("login_failed") && accountListener != null){
								accountListener.onLogin(0, UserSession.parseLoginFailure(resp.toString()), null);
							}
						}
					}
				});
				break;
			}
		case 2228: /*请求重置密码*/
			{
				// Allowed with no account or only a saved one.
				if(stationStatus != 0 && stationStatus != 4){
					if(accountListener != null){
						accountListener.onAuthRequestPassReply(0, Constant.E_AUTH_UNKNOW, null);
					}
					break;
				}
				JSONObject req = new JSONObject();
				try {
					req.put("code", "auth_request");
					req.put("action", "reset_pass");
					req.put("phoneNo", userStore.userPhone);
				} catch (JSONException e) {}
				new JsonRequest(this, serverAddress, serverPort, req, new RequestCallback() {
					@Override
					public void onCmdReturn(int result, Object response) {
						JSONObject resp = (JSONObject) response;
						Log.d(TAG, "onCmdReturn result:" + result);
						if(result != 0){
							if(accountListener != null){
								accountListener.onAuthRequestPassReply(0, result, null);
							}
							return;
						}
						if(response != null){
							String code = getStringOrDefault(resp, "code", "none");
							// Acceptance returns the account's id and name; the id replaces
							// userId.
							if(code.equals("reset_pass_req_accepted")){
								try {
									String name = resp.getString("user_name");
									userId = parseIntSafe(resp.getString("user_id"));
									if(accountListener != null){
										accountListener.onAuthRequestPassReply(userId, 0, name);
									}
								} catch (JSONException e) {}
							}else if(code.equals("reset_pass_req_rejected")){
								try {
									int reason = toErrorCode(resp.getString("reason"));
									if(accountListener != null){
										accountListener.onAuthRequestPassReply(0, reason, null);
									}
								} catch (JSONException e) {}
							}
						}
					}
				});
				break;
			}
		case 2230: /*重置密码*/
			{
				if(stationStatus != 0 && stationStatus != 4){
					if(accountListener != null){
						accountListener.onAuthResetPassReply(0, Constant.E_AUTH_UNKNOW);
					}
					break;
				}
				JSONObject req = new JSONObject();
				try {
					req.put("code", "reset_password");
					req.put("phoneNo", userStore.userPhone);
					req.put("user_name", userStore.userName);
					req.put("user_id", Integer.toString(userId));
					req.put("auth_code", userStore.verifyCode);
					req.put("new_password", userStore.password);
				} catch (JSONException e) {}
				new JsonRequest(this, serverAddress, serverPort, req, new RequestCallback() {
					@Override
					public void onCmdReturn(int result, Object response) {
						JSONObject resp = (JSONObject) response;
						Log.d(TAG, "onCmdReturn result:" + result);
						if(result != 0){
							if(accountListener != null){
								accountListener.onAuthResetPassReply(0, result);
							}
							return;
						}
						if(response != null){
							String code = getStringOrDefault(resp, "code", "none");
							// Success is reported first, then the server address is taken and the
							// login runs through 2220; a JSON error after the report leaves status
							// unchanged.
							if(code.equals("reset_pass_ok")){
								try {
									String name = resp.getString("user_name");
									userStore.userName = name;
									userId = parseIntSafe(resp.getString("user_id"));
									if(accountListener != null){
										accountListener.onAuthResetPassReply(userId, 0);
									}
									JSONObject ipPort = resp.getJSONObject("ip_port");
									userStore.serverIp = ipPort.getString("ip");
									userStore.serverPort = parseIntSafe(ipPort.getString("port"));
									stationStatus = 1;
									handler.obtainMessage(2220, 20, 0).sendToTarget();
								} catch (JSONException e) {}
							}else if(code.equals("reset_pass_failed")){
								try {
									String reason = resp.getString("reason");
									int errCode;
									if(reason.equals("error_code")){
										errCode = Constant.E_AUTH_CODE_MISMATCH;
									}else if(reason.equals("error_phone")){
										errCode = Constant.E_AUTH_PHONE_MISMATCH;
									}else if(reason.equals("error_server")){
										errCode = Constant.E_AUTH_SMS_SERVER;
									}else{
										errCode = Constant.E_AUTH_UNKNOW;
									}
									if(accountListener != null){
										accountListener.onAuthResetPassReply(0, errCode);
									}
								} catch (JSONException e) {}
							}
						}
					}
				});
				break;
			}
		case 2232:
			{
				// The listener sees the count before it is decremented.
				Log.d(TAG, "UI ask unbind service.");
				if(accountListener != null){
					accountListener.onAskUnbind(bindCount);
				}
				bindCount--;
				break;
			}
		case 2234: /*拒绝会议*/
			{
				// Marks the rejected meeting so the reply to command 390 can find and remove it.
				for(Channel c : channels){
					if(Channel.sameCid(c.cid, arg1, (Integer)obj)){
						c.isHome = true;
						break;
					}
				}
				JSONObject req = new JSONObject();
				try {
					req.put("code", "session_reject");
					req.put("user_id", Integer.toString(userId));
					req.put("type", Constant.sessionTypeToString(arg1));
					req.put("channel_id", Integer.toString((Integer)obj));
				} catch (JSONException e) {}
				sendSessionMessage(390, 42, 1, req);
				break;
			}
		case 2236: /*短信验证*/
			{
				// obj is the JSON string built by checkAuthRequest.
				JSONObject req = null;
				try {
					req = new JSONObject((String)obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				new JsonRequest(this, serverAddress, serverPort, req, new RequestCallback() {
					@Override
					public void onCmdReturn(int result, Object response) {
						JSONObject resp = (JSONObject) response;
						Log.d(TAG, "onCmdReturn result:" + result);
						if(result != 0){
							if(accountListener != null){
								accountListener.onSmsRequestReply(4);
							}
							return;
						}
						if(response != null){
							String code = getStringOrDefault(resp, "code", "none");
							Log.i(TAG, "sms req return:" + code);
							if(accountListener != null){
								accountListener.onSmsRequestReply(code.equals("check_req_accepted") ? 0 : 2);
							}
						}
					}
				});
				break;
			}
		default:
			break;
		}
	}

	private void handleIdleSessionMessage(int msgType, int arg1, Object obj){
		switch(msgType){
		case 2200:
			// obj is the session type and arg1 the id; a busy user's status is sent before the
			// call starts.
			int sessionType = (Integer)obj;
			mediaSession = new LocationSession(this, handler, sdkSession, sessionType, speechMuxer, sessionOption);
			sessionState = SESSION_CONNECTING;
			if(userBusy){
				sendStatusLocal(true);
			}
			mediaSession.startCall(sessionType, arg1, new SessionEventRelay(), mediaListener);
			break;
		case 2208:
			// A sync builds a LocationSession of no type to ask which session the server holds; a
			// plain query while idle answers at once that there is none.
			if(syncSession){
				mediaSession = new LocationSession(this, handler, sdkSession, Constant.SESSION_TYPE_NONE, speechMuxer, sessionOption);
				mediaSession.requestSession(new SessionEventRelay(), mediaListener);
				sessionState = SESSION_CONNECTING;
				break;
			}
			if(sessionListener != null){
				sessionListener.onSessionGet(userId, Constant.SESSION_TYPE_NONE, 0, 0);
			}
			break;
		default:
			break;
		}
	}

	private void handleSessionSetupMessage(int msgType, int arg1, Object obj){
		switch(msgType){
		// Switching: the current session is ended and the target kept in pendingCid (type from
		// obj, id from arg1); the 2206 that follows in CHGSSN joins it.
		case 2200: //切换到另一个会话
			if(session != null){
				mediaSession.endSession(session.cid.getType(), session.cid.getId());
			}
			pendingCid = new CompactID((Integer)obj, arg1);
			sessionState = SESSION_CHGSSN;
			break;
		case 2202:
			mediaSession.endSession((Integer)obj, arg1);
			// Leaving waits in HOME for the release (2206) before going idle.
			sessionState = SESSION_HOME;
			break;
		case 2206:
			sessionState = SESSION_IDLE;
			pocFSM.setSender(null);
			mediaSession.leaveSession();
			mediaSession = null;
			break;
		case 2208:
			// With syncSession false, the refreshed result reaches sessionListener through
			// onSessionGet.
			mediaSession.refreshSession();
			break;
		default:
			break;
		}
	}

	private void handleSessionPendingMessage(int msgType, int arg1, Object obj){
		switch(msgType){
		case 2204:
			sessionState = SESSION_SETUP;
			// From here on the FSM sends through this media session.
			pocFSM.setSender(mediaSession);
			break;
		case 2206:
			sessionState = SESSION_IDLE;
			pocFSM.setSender(null);
			mediaSession.leaveSession();
			mediaSession = null;
			break;
		default:
			break;
		}
	}

	private void handleSessionWaitMessage(int msgType, int arg1, Object obj){
		switch(msgType){
		case 2206:
			sessionState = SESSION_IDLE;
			pocFSM.setSender(null);
			mediaSession.leaveSession();
			mediaSession = null;
			break;
		default:
			break;
		}
	}

	private void handleSessionEndingMessage(int msgType, int arg1, Object obj){
		switch(msgType){
		case 2206:
			sessionState = SESSION_IDLE;
			pocFSM.setSender(null);
			mediaSession.leaveSession();
			mediaSession = null;
			// join the session that was requested while the old one was closing
			if(arg1>0){
				// arg1 is the released session's id; a failed establish posts 0 or less, so
				// nothing is joined then.
				handler.obtainMessage(2200, 20, pendingCid.getId(), Integer.valueOf(pendingCid.getType())).sendToTarget();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Used for 2210 after a lost connection; state and the FSM sender are cleared before the media
	 * session is reset and dropped.
	 */
	private void resetSessionState(){
		sessionState = SESSION_IDLE;
		pocFSM.setSender(null);
		mediaSession.reset();
		mediaSession = null;
	}

	public static String getNickNameOf(int userId){
		return FriendList.findNick(userId);
	}

	/**
	 * Returns the current server session only for the logged-in user's id, else null.
	 */
	public Session getSession(int uid){
		if(uid != userId){
			return null;
		}
		if(session == null){
			return null;
		}
		return session;
	}

	public void setSessionListener(OnSessionListener listener){
		this.sessionListener = listener;
	}

	public void setMediaListener(OnMediaListener listener){
		this.mediaListener = listener;
		// A running media session gets the new listener too.
		if(mediaSession != null){
			mediaSession.setMediaListener(listener);
		}
	}

	public void setStatusSink(StatusSink sink){
		eventDispatcher.setStatusSink(sink);
	}

	/**
	 * 开始讲话。错误位：1 用户不符；2 会话未建立；4 会话不符；8 离线。
	 */
	public void startTalk(int uid, int type, int id){
		// Only the first call after a stop does anything. Error bits are ORed: a matching user in
		// CONNECTING while offline gives 2 | 8 = 10, and the dispatcher gets the bits even when
		// they are zero.
		if(reporting){
			return;
		}
		reporting = true;
		int errors = 0;
		if(uid != userId){
			errors |= 1;
		}
		if(sessionState != SESSION_SETUP){
			errors |= 2;
		}
		if(session != null && !Channel.sameCid(session.cid, type, id)){
			errors |= 4;
		}
		if(!online){
			errors |= 8;
		}
		if(eventDispatcher != null){
			eventDispatcher.requestStart(errors);
		}
	}

	public void stopTalk(int uid, int type, int id){
		// Only a call after a start does anything, and only bits 1 and 2 are checked here.
		if(!reporting){
			return;
		}
		reporting = false;
		int errors = 0;
		if(uid != userId){
			errors |= 1;
		}
		if(sessionState != SESSION_SETUP){
			errors |= 2;
		}
		if(eventDispatcher != null){
			eventDispatcher.requestStop(errors);
		}
	}

	public void joinSession(int uid, int type, int id){
		if(uid != userId){
			return;
		}
		// Queued as 2200: in SETUP it switches sessions, in IDLE it starts one, and in other
		// states it is dropped.
		handler.obtainMessage(2200, 20, id, Integer.valueOf(type)).sendToTarget();
	}

	public void querySession(int uid){
		if(uid != userId){
			return;
		}
		// Clearing syncSession routes the answer to sessionListener instead of the sync logic.
		syncSession = false;
		handler.obtainMessage(2208, 20, 0).sendToTarget();
	}

	public void leaveSession(int uid, int type, int id){
		if(uid != userId){
			return;
		}
		// A request naming a session other than the current one is ignored.
		if(session != null && !Channel.sameCid(session.cid, type, id)){
			return;
		}
		handler.obtainMessage(2202, 20, id, Integer.valueOf(type)).sendToTarget();
	}

	public void createDialog(int uid, int type, int id, int[] members){
		// Dialog calls act only in SETUP and for the logged-in user.
		if(uid == userId && sessionState == SESSION_SETUP){
			mediaSession.createRoom(type, id, uid, members);
		}
	}

	public void leaveDialog(int uid, int dialogId){
		if(uid == userId && sessionState == SESSION_SETUP){
			mediaSession.leaveRoom(dialogId);
		}
	}

	/**
	 * 音量设置，范围0到5。
	 * @param volume
	 */
	public void setVolume(int volume){
		// Negative values are ignored and values above 5 become 5, so 7 sets 5.
		if(volume < 0)return;
		volumeLevel = (volume>5 ? 5:volume);
		pocFSM.setVolume(volumeLevel);
	}

	public int getVolume(){
		return volumeLevel;
	}

	/*******************************************************************************
	 * play the last speaking message.
	 * @param index
	 * @param references
	 ******************************************************************************/
	public void playLastSpeaking(int index, byte[] references){
		Log.i(TAG, "playLastSpeaking idx "+index);
		// Handled by handleFsmMessage 542, which lets the FSM play only when it is idle.
		handler.obtainMessage(542, 12, index, references).sendToTarget();
	}

	public void stopLastSpeaking(){
		// Sent straight to the POC FSM as event 1052.
		handler.obtainMessage(1052, 16, 0).sendToTarget();
	}

	public void setToneGenerator(OEMToneGenerator toneGen){
		if(pocFSM != null){
			pocFSM.setToneGenerator(toneGen);
		}
	}

	public OEMToneProgressListener getToneProgressListener(){
		return pocFSM.getToneProgressListener();
	}

	public AudioDev getAudioDevice(){
		return pocFSM.buildAudioDev();
	}

	public List<String[]> getAudioDeviceList(){
		if(pocFSM!=null){
			return pocFSM.getDeviceList();
		}
		return null;
	}

	public boolean chooseHandset(String name, String address, boolean choose){
		if(pocFSM != null){
			if(choose){
				// Choosing clears bluetoothConnected so a later 550 with 1 notifies again; a
				// successful choice records 0 as the stored volume level.
				bluetoothConnected = false;
				handsetChosen = pocFSM.chooseDevice(name, address);
				if(handsetChosen){
					volumeLevel = 0; //set initial volume level
				}
				return handsetChosen;
			}else{
				handsetChosen = false;
				return pocFSM.leaveHandset();
			}
		}
		// Without a PocFsm the call reports true.
		return true;
	}

	public void setSpeakerOn(boolean on){
		// Ignored during a phone call.
		if(!inCall){
			pocFSM.setAudioActive(on);
		}
	}

	public int getUserId(){
		return userId;
	}
}
