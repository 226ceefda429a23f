/*
 * Channel requests for the current user. Every method except setOnChannelListener first compares
 * the given user id with controller.getUserId() and returns silently on a mismatch. It then builds
 * a JSON body from a code string and string-valued fields and hands it to
 * controller.sendSessionMessage. The methods that delete, rename, focus or unfocus a public
 * channel also accept only Constant.SESSION_TYPE_CHANNEL. Nothing is returned to the caller.
 */
package com.cymero.sdk;

import android.text.TextUtils;

import com.cymero.sdk.entity.Constant;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelApi {

	/**
	 * API.resetState drops its cached ChannelApi, so getChannelApi builds a new one around a new
	 * controller.
	 */
	private Controller controller = null;
	
	public ChannelApi(Controller ctrl) {
		controller = ctrl;
	}

	/**
	 * 设置频道状态监听器
	 * 
	 * @param listener
	 *            频道监听器
	 */
	public void setOnChannelListener(OnChannelListener listener) {
		// API.leave calls this with null before unbinding.
		controller.setChannelListener(listener);
		return;
	}

	/**
	 * 设置默认会话或频道
	 * 
	 * @param userId
	 *            用户ID
	 * @param type
	 *            会话或频道的类型
	 * @param channelId
	 *            会话或频道的ID
	 */
	public void setDefaultChannel(int userId, int type, int channelId) {
		// A user id other than the controller's current user ends the call with no request sent.
		if (userId != controller.getUserId())
			return;
		
		JSONObject content = new JSONObject();
		try {
			content.put("code", "set_default_channel");
			content.put("user_id", Integer.toString(userId));
			// The numeric type is converted with Constant.sessionTypeToString, while ids are sent
			// as decimal strings.
			content.put("type", Constant.sessionTypeToString(type));
			content.put("channel_id", Integer.toString(channelId));
		} catch (JSONException e) {
		}
		
		controller.sendSessionMessage(302, 42, 1, content);			
		return;
	}

	/**
	 * 获取公共频道/通告板列表
	 * 
	 * @param userId
	 *            用户ID
	 */
	public void adverChannelsGet(int userId) {
		if (userId != controller.getUserId())
			return;
		
		JSONObject content = new JSONObject();
		try {
			content.put("code", "get_public_channels");
			content.put("user_id", Integer.toString(userId));
		} catch (JSONException e) {
		}
		
		controller.sendSessionMessage(330, 42, 1, content);			
		return;
	}

	/**
	 * 获取用户频道列表
	 * 
	 * @param userId
	 *            用户ID
	 */
	public void channelListGet(int userId) {
		if (userId != controller.getUserId())
			return;
		
		JSONObject content = new JSONObject();
		try {
			content.put("code", "get_channel_list");
			content.put("user_id", Integer.toString(userId));
		} catch (JSONException e) {
		}
		
		controller.sendSessionMessage(300, 42, 1, content);		
		return;
	}

	/**
	 * 获取频道成员列表
	 * 
	 * @param userId
	 *            用户ID
	 * @param type
	 *            会话或频道类型
	 * @param channelId
	 *            频道ID
	 */
	public void channelMemberGet(int userId, int type, int channelId) {
		if (userId != controller.getUserId())
			return;
		
		JSONObject content = new JSONObject();
		try {
			content.put("code", "get_channel_members");
			content.put("type", Constant.sessionTypeToString(type));
			content.put("channel_id", Integer.toString(channelId));
			content.put("user_id", Integer.toString(userId));
		} catch (JSONException e) {
		}
		
		controller.sendSessionMessage(308, 42, 1, content);			
		return;
	}

	/**
	 * 创建公共频道，用户ID是本人
	 * 
	 * @param myUserId
	 *            创建者账户ID
	 * @param channelName
	 *            公共频道的名字
	 * @param password
	 *            密码，为空时频道不受保护
	 */
	public void createPublicChannel(int myUserId, String channelName, String password) {
		if (myUserId != controller.getUserId())
			return;
		
		JSONObject content = new JSONObject();
		try {
			content.put("code", "create_channel");
			// A null channel name leaves channel_name out of the body, because JSONObject.put with
			// a null value removes the key.
			content.put("channel_name", channelName);
			content.put("user_id", Integer.toString(myUserId));
			// A null or zero-length password gives protected "no"; any other value, even
			// whitespace, gives "yes" and is sent as given.
			if (TextUtils.isEmpty(password)) {
				content.put("protected", "no");
				content.put("password", "");
			} else { 
				content.put("protected", "yes");
				content.put("password", password);
			}
		} catch (JSONException e) {
		}
		
		controller.sendSessionMessage(312, 42, 1, content);
		return;
	}

	/**
	 * 删除公共频道，用户ID是本人
	 * 
	 * @param myUserId
	 *            创建者账户ID
	 * @param type
	 *            公共频道的类型，只能是2类
	 * @param channelId
	 *            公共频道的ID
	 */
	public void deletePublicChannel(int myUserId, int type, int channelId) {
		if (myUserId != controller.getUserId())
			return;
		
		// Only SESSION_TYPE_CHANNEL passes, so the body can send the literal "channel" instead of
		// converting the type.
		if (type != Constant.SESSION_TYPE_CHANNEL)
			return;
		
		JSONObject content = new JSONObject();
		try {
			content.put("code", "delete_channel");
			content.put("type", "channel");
			content.put("channel_id", Integer.toString(channelId));
			content.put("user_id", Integer.toString(myUserId));
		} catch (JSONException e) {
		}
		
		controller.sendSessionMessage(314, 42, 1, content);
		
		return;
	}

	/**
	 * 搜索公共频道，用户ID是本人
	 * 
	 * @param myUserId
	 *            本人的账户ID
	 * @param channelName
	 *            公共频道的名字
	 */
	public void searchPublicChannel(int myUserId, String channelName) {
		if (myUserId != controller.getUserId())
			return;
		
		JSONObject content = new JSONObject();
		try {
			content.put("code", "search_channel");
			content.put("type", "channel");
			// The search text goes out unchanged, with no length or emptiness check.
			content.put("channel_name", channelName);
			content.put("user_id", Integer.toString(myUserId));
		} catch (JSONException e) {
		}
		
		controller.sendSessionMessage(316, 42, 1, content);
		
		return;
	}

	/**
	 * 改名公共频道，用户ID是本人，频道类型为2
	 * 
	 * @param myUserId
	 *            本人ID
	 * @param type
	 *            类型
	 * @param channelId
	 *            频道ID
	 * @param channelName
	 *            新的频道名字
	 */
	public void changePublicChannelName(int myUserId, int type, int channelId, 
			String channelName) {
		if (myUserId != controller.getUserId())
			return;
		
		if (type != Constant.SESSION_TYPE_CHANNEL)
			return;
		
		JSONObject content = new JSONObject();
		try {
			content.put("code", "change_channel_name");
			content.put("channel_id", Integer.toString(channelId));
			content.put("type", "channel");
			// The new name is forwarded without validation.
			content.put("channel_name", channelName);
			content.put("user_id", Integer.toString(myUserId));
		} catch (JSONException e) {
		}
		
		controller.sendSessionMessage(318, 42, 1, content);
		
		return;
	}

	/**
	 * 关注公共频道，用户ID是本人，频道类型为2
	 * 
	 * @param myUserId
	 *            本人ID
	 * @param type
	 *            类型
	 * @param channelId
	 *            频道ID
	 * @param password
	 *            密码
	 */
	public void focusPublicChannel(int myUserId, int type, int channelId,
			String password) {
		if (myUserId != controller.getUserId())
			return;
		
		if (type != Constant.SESSION_TYPE_CHANNEL)
			return;
		
		JSONObject content = new JSONObject();
		try {
			content.put("code", "focus_channel");
			content.put("channel_id", Integer.toString(channelId));
			content.put("type", "channel");
			content.put("user_id", Integer.toString(myUserId));
			// Without this, a null password would leave the key out of the body, since
			// JSONObject.put with null removes the mapping.
			content.put("password", password == null ? "" : password);
		} catch (JSONException e) {
		}
		
		controller.sendSessionMessage(320, 42, 1, content);
		
		return;
	}

	/**
	 * 放弃关注公共频道，用户ID是本人，频道类型为2
	 * 
	 * @param myUserId
	 *            本人ID
	 * @param type
	 *            类型
	 * @param channelId
	 *            频道ID
	 */
	public void unfocusPublicChannel(int myUserId, int type, int channelId) {
		// Same checks as focusPublicChannel, but no password is sent.
		if (myUserId != controller.getUserId())
			return;
		
		if (type != Constant.SESSION_TYPE_CHANNEL)
			return;
		
		JSONObject content = new JSONObject();
		try {
			content.put("code", "unfocus_channel");
			content.put("channel_id", Integer.toString(channelId));
			content.put("type", "channel");
			content.put("user_id", Integer.toString(myUserId));
		} catch (JSONException e) {
		}
		
		controller.sendSessionMessage(322, 42, 1, content);
		
		return;
	}
}
