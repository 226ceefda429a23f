/*
 * Static entry point of the SDK. init binds the Controller service, and once onServiceConnected
 * stores the binder's Controller, the getters hand out one cached wrapper per area (account,
 * channel, session, device), each built around that Controller. leave clears listeners on those
 * wrappers and unbinds, and resetState drops the wrappers and the Controller together, so a later
 * init and connection yields fresh wrappers. The class also offers helpers that work apart from
 * the service: an uppercase-hex MD5 whose output matches the 32-character password checks in
 * AccountApi, and device-identity JSON built from telephony, Wi-Fi and build data.
 */
package com.cymero.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.cymero.sdk.entity.TLRuntimeInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class API {

	public static final String TAG = "algebra poc SDK API";
	
	// run time entity
	public static TLRuntimeInfo runtimeInfo = new TLRuntimeInfo();
	
	/**
	 * Set by init and reused by startService and leave; it stays null until init has run.
	 */
	private static Context context = null;
	private static Controller controller = null;
	/**
	 * Written only through setServiceStartFlag; startService reads it and skips starting while it
	 * is true.
	 */
	private static volatile boolean serviceStartFlag = false;
	/**
	 * True only between onServiceConnected and a disconnect or leave; init reads it to decide
	 * whether to bind again.
	 */
	private static volatile boolean serviceBoundFlag = false;
	/**
	 * Holds the return value of bindService from init, and leave clears it.
	 */
	private static volatile boolean bindRequested = false;
	
	/**
	 * Created lazily by the getters, one per bound Controller, and set back to null by resetState.
	 */
	private static AccountApi accountApi = null;
	private static ChannelApi channelApi = null;
	private static SessionApi sessionApi = null;
	private static DeviceApi deviceApi = null;
	private API() {
		;
	}

	/**
	 * The same connection object goes to both bindService and unbindService, which Android
	 * requires in order to match the binding.
	 */
	private static ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to Controller.LocalBinder to reach the Controller; until this
			// runs, every getter returns null.
			controller = ((Controller.LocalBinder) service).getService();
			// A default server address is passed to the controller on every connection, including
			// reconnects.
			controller.saveServerIp("203.0.113.10"); // set default
			// The flag is set last, after the controller and its default address are in place.
			serviceBoundFlag = true;
			return;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBoundFlag = false;
			// Dropping the cached wrappers here means the next getter call returns null until a
			// new connection arrives, instead of handing back a wrapper around the lost
			// controller.
			resetState();
			return;
		}
	};

	/**
	 * API初始化
	 * 
	 * @param ctx
	 *            应用上下文
	 * @return true : 发起绑定服务, false : 服务已绑定
	 */
	public static boolean init(Context ctx) {
		// The context is replaced on every call, even when the service is already bound.
		context = ctx;
		Intent intent = new Intent(context, Controller.class);
		if (serviceBoundFlag == false) {
			Log.i(TAG, " bind service.");
			bindRequested = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Returns true whenever the service was not bound at call time, even if bindService itself
		// returned false; that outcome is only kept in bindRequested.
		return !serviceBoundFlag;
	}

	public static void leave() {
		// A bind still waiting for its connection is undone too.
		if (serviceBoundFlag != false || bindRequested) {
			// 置空
			if (accountApi != null) {
				accountApi.setOnAccountListener(null);
			}
			if (channelApi != null) {
				channelApi.setOnChannelListener(null);
			}
			if (sessionApi != null) {
				sessionApi.setOnSessionListener(null);
				sessionApi.setOnMediaListener(null);
			}
			try {
				// Any exception from unbinding is printed and ignored, so the flags and wrappers
				// below are still reset.
				context.unbindService(serviceConnection);
			} catch (Exception e) {e.printStackTrace();}
			bindRequested = false;
			serviceBoundFlag = false;
			resetState();
		}
	}
	
	/**
	 * AccountApi calls this before register, login and reset requests; it starts the service only
	 * while serviceStartFlag is false and never sets that flag itself.
	 */
	static void startService() {
		Intent intent = new Intent(context, Controller.class);
		if (serviceStartFlag == false) {
			Log.i(TAG, " start service.");
			context.startService(intent);
		} 
		return;
	}
	
	static void setServiceStartFlag(boolean flag) {
		serviceStartFlag = flag;
	}
	
	public static boolean getServiceStartFlag() {
		return serviceStartFlag;
	}
	
	/**
	 * 获取账户API对象
	 * 
	 * @return 帐号API对象
	 */
	public static AccountApi getAccountApi() {
		// Before onServiceConnected has run, or after leave or a disconnect, there is no
		// controller and this returns null, as do the other three getters, so callers must check.
		if (controller == null)
			return null;

		// One wrapper is kept per connection, so repeated calls return the same object and
		// listeners set on it stay in place.
		if (accountApi == null) {
			accountApi = new AccountApi(controller);
		}
		return accountApi;
	}

	/**
	 * 获取频道API对象
	 * 
	 * @return 频道API对象
	 */
	public static ChannelApi getChannelApi() {
		if (controller == null)
			return null;
		
		if (channelApi == null) {
			channelApi = new ChannelApi(controller);
		}
		return channelApi;
	}

	public static SessionApi getSessionApi() {
		if (controller == null)
			return null;
		
		if (sessionApi == null) {
			sessionApi = new SessionApi(controller);
		}
		return sessionApi;
	}

	public static DeviceApi getDeviceApi() {
		if (controller == null)
			return null;
		
		if (deviceApi == null) {
			deviceApi = new DeviceApi(controller);
		}
		return deviceApi;
	}
	
	public static int getAndroidSDKVersion() {
        int version = 1;
        try {
            version = android.os.Build.VERSION.SDK_INT;
        } catch (NumberFormatException e) {
        }        
        return version;
    }
	
	public static boolean isScreenOn() {
		// isScreenOn = ! isScreenOff
		return !Controller.screenOff;
	}

	/**
	 * Clears every field tied to one service connection; context, runtimeInfo, serviceStartFlag
	 * and bindRequested are left as they are.
	 */
	private static void resetState() {
		// 还有bound flag
		serviceBoundFlag = false;
		// component置空
		accountApi = null;
		channelApi = null;
		sessionApi = null;
		deviceApi = null;
		controller = null;
	}

	/**
	 * The digits are uppercase, so hashes come out as uppercase hex.
	 */
	private static char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	
	/**
	 * Writes two digits per byte, high nibble first; adding 256 and masking with 0xFF maps a
	 * negative byte into 0..255. For example, byte -1 gives 255 and becomes "FF", and 0x1A becomes
	 * "1A". A 16-byte MD5 digest therefore yields 32 characters.
	 */
	private static String toHexString(byte[] b) {
		   StringBuilder sb = new StringBuilder();
		   for (int i = 0; i < b.length; ++i) {
		     sb.append(HEX_DIGITS[((b[i] + 256) & 0xFF) >> 4 & 0xF]);
		     sb.append(HEX_DIGITS[(b[i] + 256) & 0xFF & 0xF]);
		   }
		   return sb.toString();
		 } 
	 
	/**
	 * Hashes the UTF-8 bytes of the message; if the runtime lacks the algorithm, the message is
	 * returned unchanged instead of a hex digest.
	 */
	private static String hashString(String message, String algorithm) {
		 
	    MessageDigest digest = null;
	    byte[] bytes = null;
	    try {
	        digest = MessageDigest.getInstance(algorithm);
	        digest.update(message.getBytes(StandardCharsets.UTF_8));
	        bytes = digest.digest();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	        return message;
	    }
	    return toHexString(bytes);
	}
	
	/**
	 * When MD5 is available, the result is 32 uppercase hex characters, the length that
	 * AccountApi's login, registration and password checks require.
	 */
	public static String md5(String code) {
	    return hashString(code, "MD5");
	}
	
	public static String uid2nick(int uid) {
		// Uses Controller's static getNickName rather than the bound controller, so it does not
		// depend on the controller field being set.
		return Controller.getNickName(uid);
	}
	
	/**
	 * 获取设备ID
	 * 
	 * @param context
	 *            应用上下文
	 * @return 设备ID JSON 格式, eg.
	 * @return {'wifi':'MAC', 'device_id':'DEVICE_ID', 'manufacture':'MANUFACTUE'}
	 *        if failed, return null.
	 */
	public static String getDeviceID(Context context) {
		// Only a JSONException is caught and turned into null.
		try {		
			JSONObject jsonDeviceInfo = new JSONObject();
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			
			String deviceId = tm.getDeviceId();
			String wifiMacAddr = wifiInfo.getMacAddress();
			
			// The wifi key always holds the raw MAC, whether device_id ends up using it or falls
			// through to ANDROID_ID.
			jsonDeviceInfo.put("wifi", wifiMacAddr);
			// device_id falls back in this order: telephony device ID, then the Wi-Fi MAC, then
			// Settings.Secure.ANDROID_ID. TextUtils.isEmpty treats null and zero-length alike.
			if (TextUtils.isEmpty(deviceId)) {
				deviceId = wifiMacAddr;
			}			
			if (TextUtils.isEmpty(deviceId)) {
				deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), 
						android.provider.Settings.Secure.ANDROID_ID);
			}
			
			jsonDeviceInfo.put("device_id", deviceId);
			jsonDeviceInfo.put("manufacture", android.os.Build.MANUFACTURER);
			return jsonDeviceInfo.toString();
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * Uses the same device_id fallback as getDeviceID, but the MAC goes under wifi_mac and the
	 * manufacturer under build_manufacture, so the two outputs share only the device_id key.
	 */
	static String getDeviceInfoJson(Context context) {
		try {		
			JSONObject jsonDeviceInfo = new JSONObject();
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			
			String deviceId = tm.getDeviceId();
			String wifiMacAddr = wifiInfo.getMacAddress();
			
			jsonDeviceInfo.put("wifi_mac", wifiMacAddr);
			if (TextUtils.isEmpty(deviceId)) {
				deviceId = wifiMacAddr;
			}			
			if (TextUtils.isEmpty(deviceId)) {
				deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), 
						android.provider.Settings.Secure.ANDROID_ID);
			}
			
			jsonDeviceInfo.put("device_id", deviceId);
			jsonDeviceInfo.put("build_model", android.os.Build.MODEL);
			jsonDeviceInfo.put("build_board", android.os.Build.BOARD);
			jsonDeviceInfo.put("build_device", android.os.Build.DEVICE);
			jsonDeviceInfo.put("build_display", android.os.Build.DISPLAY);
			jsonDeviceInfo.put("build_hardware", android.os.Build.HARDWARE);
			jsonDeviceInfo.put("build_fingerprint", android.os.Build.FINGERPRINT);
			jsonDeviceInfo.put("build_product", android.os.Build.PRODUCT);
			jsonDeviceInfo.put("build_host", android.os.Build.HOST);
			jsonDeviceInfo.put("build_id", android.os.Build.ID);
			jsonDeviceInfo.put("build_manufacture", android.os.Build.MANUFACTURER);
			jsonDeviceInfo.put("build_serial", android.os.Build.SERIAL);
			jsonDeviceInfo.put("build_brand", android.os.Build.BRAND);
			jsonDeviceInfo.put("build_cpu_abi", android.os.Build.CPU_ABI);
			jsonDeviceInfo.put("build_cpu_abi2", android.os.Build.CPU_ABI2);
			jsonDeviceInfo.put("build_type", android.os.Build.TYPE);
			jsonDeviceInfo.put("build_user", android.os.Build.USER);
			
			return jsonDeviceInfo.toString();
		} catch (JSONException e) {
			return null;
		}
	}
}
