/*
 * Session, talk and dialog operations forwarded one-to-one to the Controller held from
 * construction. Unlike AccountApi and ChannelApi, no method here checks the user id or starts the
 * service. Only getSessionState returns a value, the controller's Session.
 */
package com.cymero.sdk;

import com.cymero.sdk.entity.Session;

public class SessionApi {

	private Controller controller = null;
	
	/**
	 * Package-private, so instances come from this package, for example through API.getSessionApi,
	 * which keeps one per bound controller.
	 */
	SessionApi(Controller ctrl) {
		controller = ctrl;
	}
	
	/**
	 * 设置会话状态监听器
	 * 
	 * @param listener
	 *            会话状态监听器
	 */
	public void setOnSessionListener(OnSessionListener listener) {
		// API.leave clears both listeners with null before unbinding.
		controller.setSessionListener(listener);
		return;
	}

	/**
	 * 设置媒体状态监听器
	 * 
	 * @param listener
	 *            媒体状态监听器
	 */
	public void setOnMediaListener(OnMediaListener listener) {
		controller.setMediaListener(listener);
		return;
	}

	/**
	 * 获取当前会话
	 * 
	 * @param userId
	 *            用户ID
	 */
	public void getCurrentSession(int userId) {
		controller.querySession(userId);
		return;
	}

	/**
	 * 加入会话或频道
	 *
	 * @param userId
	 * @param sessionId	// session id
	 * @param channelId	// channel id
	 */
	public void sessionCall(int userId, int sessionId, int channelId) {
		controller.joinSession(userId, sessionId, channelId);		
	}

	/**
	 * 释放会话或频道
	 *
	 * @param userId
	 * @param sessionId	// session id
	 * @param channelId	// channel id
	 */
	public void sessionBye(int userId, int sessionId, int channelId) {		
		controller.leaveSession(userId, sessionId, channelId);
		return;
	}

	/**
	 * 进行会话或频道的ptt请求
	 *
	 * @param userId
	 * @param sessionId	// session id
	 * @param channelId	// channel id
	 */
	public void talkRequest(int userId, int sessionId, int channelId) {
		controller.startTalk(userId, sessionId, channelId);
		return;
	}

	/**
	 * 释放ptt
	 *
	 * @param userId
	 * @param sessionId	// session id
	 * @param channelId	// channel id
	 */
	public void talkRelease(int userId, int sessionId, int channelId) {
		controller.stopTalk(userId, sessionId, channelId);
	}

	public void startDialog(int userId, int sessionId, int dialogId, int[] groupMembers) {
		// The member array is passed on unchecked, with no length or content validation.
		controller.createDialog(userId, sessionId, dialogId, groupMembers);
	}

	public void stopDialog(int userId, int dialogId) {
		controller.leaveDialog(userId, dialogId);
	}

	public Session getSessionState(int sessionId) {
		return controller.getSession(sessionId);
	}

	public void playLastSpeaking(int userId, int sessionId, byte[] data) {
		controller.playLastSpeaking(sessionId, data);
	}
	
	public void stopPlayLastSpeaking(int sessionId) {
		controller.stopLastSpeaking();
	}
}
