/*
 * Callback contract for session and dialog events, installed through
 * SessionApi.setOnSessionListener and reset to null by API.leave; every method must be
 * implemented.
 */
package com.cymero.sdk;

import com.cymero.sdk.entity.Contact;

import java.util.List;

/**
 * Session presence additions arrive as Contact objects, but removals arrive as Integer account
 * ids, as do all dialog membership callbacks.
 */
public interface OnSessionListener {
	/**
	 * 会话或频道建立
	 * 
	 * @param userId
	 *            用户ID
	 * @param sessionId
	 *            会话或频道ID
	 * @param sessionType
	 *            会话或频道类型
	 */
	public void onSessionEstablished(int userId, int sessionId, int sessionType);

	/**
	 * 会话或频道释放
	 * 
	 * @param userId
	 *            用户ID
	 * @param sessionId
	 *            会话或频道ID
	 * @param reason
	 *            原因
	 */
	public void onSessionReleased(int userId, int sessionId, int reason);

	
	/**
	 * Unlike the other session callbacks, this one carries both a session id and a dialog id, plus
	 * a size.
	 */
	public void onSessionGet(int userId, int sessionId, int dialogId, int size);
	/**
	 * 会话或频道中成员加入
	 * 
	 * @param userId
	 *            用户ID
	 * @param sessionId
	 *            会话或频道ID
	 * @param contacts
	 *            联系人列表
	 */
	public void onSessionPresenceAdded(int userId, int sessionId,
			List<Contact> contacts);

	/**
	 * 会话或频道中成员除名
	 * 
	 * @param userId
	 *            用户ID
	 * @param sessionId
	 *            会话或频道ID
	 * @param accountIds
	 *            用户ID列表
	 */
	public void onSessionPresenceRemoved(int userId, int sessionId,
			List<Integer> accountIds);
	
	/**
	 * 讨论组建立
	 */
	public void onDialogEstablished(int userId, int dialogId, int initiator, List<Integer> contacts);
	
	/**
	 * 离开dialog
	 */
	public void onDialogLeaved(int userId, int dialogId);
	
	/**
	 * 讨论组成员加入
	 */
	public void onDialogPresenceAdded(int userId, int dialogId, List<Integer> invitees);
	
	/**
	 * 讨论组成员离开
	 */
	public void onDialogPresenceRemoved(int userId, int dialogId, List<Integer> accountIds);
}
