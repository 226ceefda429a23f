/*
 * Account operations on top of the bound Controller. Each method checks its arguments locally and
 * returns silently when a check fails. Otherwise it either calls a dedicated Controller method or
 * wraps the request as a JSON object with string values and passes it to sendSessionMessage.
 * Register, login and password-reset requests call API.startService first, so a start request is
 * issued before the Controller acts. Apart from shakeScreen, whoAmI and isUndistubed, nothing is
 * returned to the caller.
 */
package com.cymero.sdk;

import android.util.Log;

import com.cymero.sdk.entity.Contact;
import com.cymero.sdk.entity.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountApi {

	/**
	 * Fixed at construction; the constructor is package-private, so only code in this package can
	 * create one, as API.getAccountApi does.
	 */
	private Controller controller = null;
		
	// constant
	public final static int MINNICKLEN = 3;
	/**
	 * Within this class, only requestSendSms reads it, as the minimum length of its action
	 * argument.
	 */
	public final static int MINPASSLEN = 6;
	
	AccountApi(Controller ctrl) {
		controller = ctrl;		
	}

	/**
	 * 设置账户状态监听器
	 * 
	 * @param listener
	 *            账户状态监听器
	 */
	public void setOnAccountListener(OnAccountListener listener) {
		// API.leave calls this with null before unbinding.
		controller.setAccountListener(listener);
		return;
	}

	/**
	 * 注册游客账户
	 * 
	 * @param deviceInfo
	 *            设备信息
	 * @param nickName
	 *            用户昵称
	 */
	public void createVisitor(String deviceInfo, String nickName) {
		Log.d("account.api", "create visitor " + deviceInfo + " " + nickName);

		// A nickname whose count from getCharacterNum is below MINNICKLEN ends the call with no
		// request and no error.
		if (Utils.getCharacterNum(nickName) < MINNICKLEN) {
			return;
		}
		
		// Issues a service start, unless serviceStartFlag shows it already ran, before the
		// registration goes to the controller.
		API.startService();
		controller.registerVisitor(deviceInfo, nickName);
	}

	/**
	 * 以手机号码注册简单账户，设置用户账户
	 * 
	 * @param registerCode
	 *            注册码
	 * @param nickName
	 *            用户昵称，不超过11个字符
	 * @param password
	 *            用户密码（32位MD5串）
	 */
	public void createUser(String registerCode, String nickName, String password) {
		// Two limits apply: getCharacterNum must reach 3, and the String length in UTF-16 units
		// must not exceed 11. For example, a 12-character nickname is dropped even if its
		// character count passes.
		if (Utils.getCharacterNum(nickName) < MINNICKLEN) {
			return;
		}
		
		if (nickName.length() > 11) {
			return;
		}
		
		// 32 is the length of API.md5's hex output.
		if (password.length() != 32) {
			return;
		}
		
		API.startService();
		// The controller takes the arguments in a different order from this method: nickname,
		// password, then registration code.
		controller.registerAccount(nickName, password, registerCode);
		
		return;
	}

	/**
	 * 登录
	 * 
	 * @param userResource
	 *            用户账号
	 * @param password
	 *            用户密码（32位MD5串）
	 */
	public void login(String userResource, String password) {
		// The null check comes first so the length test cannot throw.
		if (password == null)
			return;
		
		if (password.length() != 32) {
			return;
		}
		
		API.startService();
		controller.loginByName(userResource, password);
		return;
	}

	/**
	 * 登录 - 手机号码方式
	 * 
	 * @param phoneNum
	 *            用户手机号码
	 * @param password
	 *            用户密码（32位MD5串）
	 */
	public void loginPhone(String phoneNum, String password) {
		if (password == null)
			return;
		
		if (password.length() != 32) {
			return;
		}
		
		API.startService();
		controller.loginByPhone(phoneNum, password);
		return;
	}

	/**
	 * 登出
	 * 
	 * @param userId
	 *            登出账户
	 */
	public void logout(int userId) {
		// There is no service start and no user check; the id goes straight to the controller.
		controller.logout(userId);
		return;
	}

	/**
	 * 设置用户昵称，用户ID是本人
	 * 
	 * @param myUserId
	 *            本人的账户ID
	 * @param newNick
	 *            新昵称
	 */
	public void setNickName(int myUserId, String newNick) {
		// A request for any user other than the controller's current one is dropped without
		// notice.
		if (myUserId != controller.getUserId())
			return;
		
		if (Utils.getCharacterNum(newNick) < MINNICKLEN) {
			return;
		}
		
		// All values, including the numeric id, are sent as strings.
		JSONObject content = new JSONObject();
		try {
			content.put("code", "change_nickname");
			content.put("new", newNick);
			content.put("user_id", Integer.toString(myUserId));
		} catch (JSONException e) {
		}
		
		controller.sendSessionMessage(200, 42, 1, content);
		
		// The new nickname is only recorded as pending on the controller; nothing here changes the
		// current profile.
		controller.setPendingNick(newNick);
		
		return;
	}

	/**
	 * 设置用户密码
	 * 
	 * @param myUserId
	 *            本人的账户ID
	 * @param oldPassRaw
	 *            旧密码
	 * @param oldPassMD5
	 *            旧密码的MD5串
	 * @param newPassMD5
	 *            新密码的MD5串
	 */
	public void setPassWord(int myUserId, String oldPassRaw, String oldPassMD5, String newPassMD5) {
		if (myUserId != controller.getUserId())
			return;
		
		// Only the hashed passwords are length-checked and sent; old and new must each be 32
		// characters.
		if (oldPassMD5.length() != 32)
			return;
		
		if (newPassMD5.length() != 32)
			return;
				
		JSONObject content = new JSONObject();
		try {
			content.put("code", "change_password");
			content.put("user_id", Integer.toString(myUserId));
			content.put("old", oldPassMD5);
			content.put("new", newPassMD5);
		} catch (JSONException e) {
		}
		
		controller.sendSessionMessage(206, 42, 1, content);
		
		return;
	}

	/**
	 * 震动屏幕
	 * 
	 * @param myUserId
	 *            本人的账户ID
	 * @param destUserId
	 *            目标对象的账户ID
	 * @param attachedText
	 *            附加文本
	 * 
	 * @return 客户端seq
	 */
	public int shakeScreen(int myUserId, int destUserId, String attachedText) {		
		// There are no argument checks here; the returned value comes straight from the
		// controller.
		return controller.sendShakeScreen(myUserId, destUserId, attachedText);
	}
	
	/**
	 * 获取好友列表，用户ID须是本人
	 * 
	 * @param myUserId
	 *            本人的账户ID
	 * @param beginIndex
	 *            开始索引
	 * @param endIndex
	 *            结束索引
	 */
	public void getFriendsSection(int myUserId, int beginIndex, int endIndex) {
		if (myUserId != controller.getUserId())
			return;
		
		JSONObject content = new JSONObject();
		try {
			content.put("code", "get_all_friends");
			content.put("user_id", Integer.toString(myUserId));
			// The indices are forwarded as decimal strings without range or order checks, so a
			// begin index greater than the end index is passed on as is.
			content.put("begin_index", Integer.toString(beginIndex));
			content.put("end_index", Integer.toString(endIndex));
		} catch (JSONException e) {
		}
		
		controller.sendSessionMessage(210, 42, 1, content);
		
		return;
	}

	/**
	 * 设置后台免打扰，当前不做任何处理
	 * 
	 * @param state
	 *            状态
	 */
	public void setUndisturbe(boolean state) {
		return;
	}

	/**
	 * 查询本人状态
	 */
	public Contact whoAmI() {
		// The service is started only when the controller reports a current user; a null result
		// leaves it untouched.
		Contact result = controller.whoAmI();
		if (result != null) {
			API.startService();
		}
		return result;
	}

	/**
	 * 查询忙碌状态
	 */
	public boolean isUndistubed() {
		return controller.isUserBusy();
	}
	
	/**
	 * Unlike the other JSON requests in this class, neither binding method compares myUserId with
	 * the controller's user.
	 */
	public void requestBindingPhone(int myUserId, String myNick, String phoneNum) {
		JSONObject content = new JSONObject();
		try {
			content.put("code", "auth_request");
			content.put("action", "binding");
			content.put("user_id", Integer.toString(myUserId));
			content.put("phoneNo", phoneNum);
		} catch (JSONException e) {
		}
		
		controller.sendSessionMessage(218, 42, 1, content);
	}
	
	public void commandBindingPhone(int myUserId, String phoneNum, String password) {
		JSONObject content = new JSONObject();
		try {
			content.put("code", "auth_command");
			content.put("action", "binding");
			content.put("user_id", Integer.toString(myUserId));
			content.put("user_name", "");
			content.put("phoneNo", phoneNum);
			content.put("pass", password);
		} catch (JSONException e) {
		}
		
		controller.sendSessionMessage(220, 42, 1, content);
	}
	
	public void requestResetPass(String userName, String phoneNum) {
		// The user name must be 5 to 11 characters long, both ends included; for example, 4 or 12
		// characters are rejected.
		if (userName.length() < 5) {
			return;
		}
		
		if (userName.length() > 11) {
			return;
		}
		
		API.startService();
		controller.requestPassReset(userName, phoneNum);
		return;
	}
	
	public void commandResetPass(int newUserId, String userName, String phoneNum,
			String smsCode, String newPassMD5) {
		// The same name limits as requestResetPass apply, plus a 32-character hash; this step does
		// not start the service.
		if (userName.length() < 5) {
			return;
		}
		
		if (userName.length() > 11) {
			return;
		}
		
		if (newPassMD5.length() != 32) {
			return;
		}
		
		controller.resetPassword(newUserId, userName, phoneNum, smsCode, newPassMD5);
		return;
	}
	
	public void requestSendSms(String phoneNum, String action) {
		// The phone number must have exactly 11 characters and the action at least MINPASSLEN (6).
		// For example, a 7-character action passes and a 5-character one is dropped.
		if (phoneNum.length() != 11) {
			return;
		}
		
		if (action.length() < MINPASSLEN) {
			return;
		}
		
		controller.checkAuthRequest(phoneNum, action);
		return;
	}
}
