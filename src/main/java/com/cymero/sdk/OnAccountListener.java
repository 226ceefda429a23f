/*
 * Callback contract for account events. An application implements every method, since none has a
 * default, and installs the object with AccountApi.setOnAccountListener; API.leave replaces it
 * with null. onFriendsSectionGet carries begin and end index parameters of the same kind that
 * getFriendsSection sends.
 */
package com.cymero.sdk;

import com.cymero.sdk.entity.Contact;
import com.cymero.sdk.entity.UserProfile;

import java.util.List;

/**
 * The location callbacks take boxed Double coordinates, so the values may be null by type, and
 * unboxing them without a check can throw. onUserLocationNotify gives the sender id as a String,
 * while the other ids are int.
 */
public interface OnAccountListener {

	/**
	 * 设置昵称
	 * 
	 * @param userId
	 *            用户ID
	 */
	public void onSetNickName(int userId);

	/**
	 * 登录回调
	 * 
	 * @param result
	 *            登录结果
	 * @param userId
	 *            用户ID
	 * @param myStatus
	 *            本人信息
	 */
	public void onLogin(int result, int userId, UserProfile myStatus);

	/**
	 * 注册用户回调
	 * 
	 * @param result
	 *            注册结果
	 * @param userId
	 *            用户ID
	 * @param secret
	 *            用户密码
	 */
	public void onCreateUser(int result, int userId, String secret);

	/**
	 * 账户登出回调
	 */
	public void onLogout();

	/**
	 * 修改密码回调
	 * 
	 * @param userId
	 * @param bSuccess
	 */
	public void onChangePassWord(int userId, boolean bSuccess);
	
	/**
	 * Carries only an account id, with no result code.
	 */
	public void onAskUnbind(int accountId);

	/**
	 * This method and onAuthBindingReply have identical parameters, so an implementation tells the
	 * two replies apart only by which method is called.
	 */
	public void onAuthRequestReply(int userId, int authRes, String action);
	public void onAuthBindingReply(int userId, int authRes, String action);

	/**
	 * The request step reports the user name back; onAuthResetPassReply, for the final step,
	 * carries only the user id and result.
	 */
	public void onAuthRequestPassReply(int userId, int authRes, String userName);

	public void onAuthResetPassReply(int userId, int authRes);

	/**
	 * 获取好友通知回调
	 * 
	 * @param userId
	 *            用户ID
	 * @param beginIndex
	 *            开始索引
	 * @param endIndex
	 *            结束索引
	 * @param totalUsrs
	 *            用户总数
	 * @param friends
	 *            用户列表
	 */
	public void onFriendsSectionGet(int userId, int beginIndex, int endIndex,
			int totalUsrs, List<Contact> friends);

	/**
	 * 联系人更新状态回调
	 * 
	 * @param userId
	 *            用户ID
	 * @param friendId
	 *            好友ID
	 * @param status
	 *            状态
	 */
	public void onFriendStatusUpdate(int userId, int friendId, int status);

	/**
	 * 震动屏幕回执回调
	 */
	public void onShakeScreenAck(int myUserId, int destUserId, int clientSeq);

	/**
	 * 接收对方震屏指令
	 */
	public void onShakeScreenReceived(int userId, String userName, String message);

	/**
	 * 账户忙碌状态
	 */
	public void onSetStatusReturn(int userId, boolean busy);

	/**
	 * 心跳将要丢失回调
	 * 
	 * @param code
	 *            错误码
	 * @param timeLeft
	 *            剩余时间
	 */
	public void onHearbeatLost(int code, int timeLeft);

	/**
	 * 用户被踢回调
	 * 
	 * @param userId
	 *            用户ID
	 * @param reason
	 *            踢出原因
	 */
	public void onKickedOut(int userId, int reason);

	/**
	 * 本人状态改变回调
	 * 
	 * @param userId
	 *            用户ID
	 * @param currentStatus
	 *            状态
	 */
	public void onSelfStateChange(int userId, int currentStatus);

	/**
	 * 本人位置信息回调
	 * 
	 * @param userId
	 */
	public void onSelfLocationAvailable(int userId, Double lat, Double lon, Double alt);

	/**
	 * 成功上报位置信息
	 * @param userId
	 */
	public void onSelfLocationReported(int userId);

	/**
	 * 用户成员位置信息回调
	 * 
	 * @param userId
	 *            用户ID
	 * @param senderID
	 *            发送者ID
	 * @param lat
	 * 			  纬度
	 * @param lon
	 * 			  经度
	 */
	public void onUserLocationNotify(int userId, String senderID, 
			Double lat, Double lon);

	/**
	 * 发送调试信息的日志
	 * 
	 * @param level
	 * @param logmsg
	 */
	public void onLogger(int level, String logmsg);

	/**
	 * 发送验证码回执
	 * 
	 * @param result
	 *            结果
	 */
	public void onSmsRequestReply(int result);
}
