/*
 * Callback contract for channel events, installed through ChannelApi.setOnChannelListener and
 * reset to null by API.leave. Channels are identified by a type and a channel id, and lists arrive
 * as Channel or Contact objects, except for member removal, which carries plain account ids. Every
 * method must be implemented because the interface has no defaults.
 */
package com.cymero.sdk;

import com.cymero.sdk.entity.Channel;
import com.cymero.sdk.entity.Contact;

import java.util.List;

/**
 * onChannelMemberAdded and onChannelMemberRemoved carry no user id, unlike the other callbacks,
 * and removal reports Integer ids rather than Contact objects, so an implementation must map ids
 * back to contacts itself. onCallMeetingStarted identifies its target by session type and channel
 * id, while onCallMeetingStopped receives a session id and a dialog id, so the two cannot be
 * matched on the same fields. The public-channel result callbacks report only the user id and a
 * result code; onPubChannelCreate adds the new channel id.
 */
public interface OnChannelListener {
	/**
	 * 完成频道设置
	 * 
	 * @param userId
	 *            用户ID
	 * @param type
	 *            频道类型
	 * @param channelId
	 *            频道ID
	 */
	public void onDefaultChannelSet(int userId, int type, int channelId);

	/**
	 * 获取公共频道列表回调
	 * 
	 * @param userId
	 *            用户ID
	 * @param channel
	 *            建议的频道
	 * @param channels
	 *            频道列表    List of Channel
	 */
	public void onAdverChannelsGet(int userId, Channel channel,
			List<Channel> channels);

	/**
	 * 获取用户频道列表回调
	 * 
	 * @param userId
	 *            用户ID
	 * @param channel
	 *            建议的频道
	 * @param channels
	 *            频道列表    List of Channel
	 */
	public void onChannelListGet(int userId, Channel channel, List<Channel> channels);

	/**
	 * 频道成员列表
	 * 
	 * @param userId
	 *            用户ID
	 * @param type
	 *            频道类型
	 * @param channelId
	 *            频道ID
	 * @param contacts
	 *            联系人列表
	 */
	public void onChannelMemberListGet(int userId, int type, int channelId,
			List<Contact> contacts);

	/**
	 * 频道改名回调
	 * 
	 * @param userId
	 *            用户ID
	 * @param type
	 *            频道类型
	 * @param channelId
	 *            频道ID
	 * @param channelName
	 *            频道名字
	 */
	public void onChannelNameChanged(int userId, int type, int channelId,
			String channelName);

	/**
	 * 通知加入频道
	 * 
	 * @param userId
	 *            用户ID
	 * @param type
	 *            频道类型
	 * @param channelId
	 *            频道ID
	 * @param channelName
	 *            频道名字
	 */
	public void onChannelAdded(int userId, int type, int channelId,
			String channelName);

	/**
	 * 通知被踢除频道
	 * 
	 * @param userId
	 *            用户ID
	 * @param type
	 *            频道类型
	 * @param channelId
	 *            频道ID
	 */
	public void onChannelRemoved(int userId, int type, int channelId);

	/**
	 * 通知频道成员加入
	 * 
	 * @param type
	 *            频道类型
	 * @param channelId
	 *            频道ID
	 * @param contacts
	 *            联系人列表
	 */
	public void onChannelMemberAdded(int type, int channelId,
			List<Contact> contacts);

	/**
	 * 通知频道成员被除名
	 * 
	 * @param type
	 *            频道类型
	 * @param channelId
	 *            频道ID
	 * @param accountIds
	 *            账户ID列表
	 */
	public void onChannelMemberRemoved(int type, int channelId,
			List<Integer> accountIds);

	/**
	 * 创建公共频道回执
	 * 
	 * @param userId
	 *            用户ID
	 * @param result
	 *            结果
	 * @param channelId	channel id
	 */
	public void onPubChannelCreate(int userId, int result, int channelId);

	/**
	 * 搜索公共频道结果
	 * 
	 * @param userId
	 *            用户ID
	 * @param channelList	List of channels
	 */
	public void onPubChannelSearchResult(int userId, List<Channel> channelList);

	/**
	 * 关注公共频道回执
	 * 
	 * @param userId
	 *            用户ID
	 * @param result
	 *            结果
	 */
	public void onPubChannelFocusResult(int userId, int result);

	/**
	 * 放弃关注公共频道回执
	 * 
	 * @param userId
	 *            用户ID
	 * @param result
	 *            结果
	 */
	public void onPubChannelUnfocusResult(int userId, int result);

	/**
	 * 公共频道改名回执
	 * 
	 * @param userId
	 *            用户ID
	 * @param result
	 *            结果
	 */
	public void onPubChannelRenamed(int userId, int result);

	/**
	 * 删除公共频道回执
	 * 
	 * @param userId
	 *            用户ID
	 * @param result
	 *            结果
	 */
	public void onPubChannelDeleted(int userId, int result);
	
	/**
	 * 通知会话或频道开始会议
	 * 
	 * @param members, list of members
	 */
	public void onCallMeetingStarted(int sessionType, int channelId, 
			int initiator, List<Contact> members);
	
	/**
	 * 通知会话或频道停止会议
	 */
	public void onCallMeetingStopped(int sessionId, int dialogId);
}
