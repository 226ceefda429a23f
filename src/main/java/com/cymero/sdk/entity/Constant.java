/*
 * Gathers the int codes the SDK passes around for results, states and types, grouped by topic,
 * plus converters between contact-state and session-type names and their codes. Values are unique
 * only inside a group: SUCCESSFUL and IDERR are both 0, FAILURE and inValidId are both -1, and the
 * account and invite groups both use 9 to 11, so a code has meaning only together with the call or
 * event that produced it.
 */
package com.cymero.sdk.entity;

public class Constant {

	// network state 网络状态
	public final static int NETWORK_CONNECTED_WIFI = 0;		// wifi网络
	public final static int NETWORK_CONNECTED_MOBILE = 1;	// 2/3G

	// account state logic 用户登录结果
	public final static int ACCOUNT_RESULT_OK = 0;		// 登陆成功
	
	public final static int ACCOUNT_RESULT_ERR_USER_NOTEXIST = 1;		// 用户名不存在
	public final static int ACCOUNT_RESULT_ERR_USER_PWD = 2;			// 用户名密码不正确
	public final static int ACCOUNT_RESULT_ERR_SERVER_UNAVAILABLE = 3;	// 服务器不可用
	public final static int ACCOUNT_RESULT_ERR_NETWORK = 4;		// 网络错误
	public final static int ACCOUNT_LOGIN_ELSEWHERE	= 5;
	
	public final static int ACCOUNT_RESULT_ALREADY_LOGIN = 7;
	public final static int ACCOUNT_RESULT_OTHER_LOGIN = 8;	
	public final static int ACCOUNT_RESULT_NOT_BOUND = 9;	
	public final static int ACCOUNT_RESULT_TIMEOUT = 10;
	public final static int ACCOUNT_RESULT_PREOK = 11;
	public final static int ACCOUNT_RESULT_INNER_ERROR = 12;
	
	// channel type 频道类型
	public final static int CHANNEL_PRIVATE = 1;	// 私有频道
	/**
	 * CHANNEL_PUBLIC is the visibility every new Channel starts with.
	 */
	public final static int CHANNEL_PUBLIC = 2;	// 公共频道
	
	/**
	 * These share 9 to 11 with the ACCOUNT_RESULT codes above, so the two groups cannot be told
	 * apart by value alone.
	 */
	public final static int INVITE_CODE_EXPIRED = 9;
	public final static int INVITE_CODE_NOTEXIST = 10;
	public final static int INVITE_NAME_EXISTED = 11;
	
	//user register 用户注册结果
	public final static int USER_REG_CODE_EXIST = 		1;	
	public final static int USER_REG_WRONG_PASS = 		2;	
    public final static int USER_REG_USER_EXIST = 		3;
    public final static int USER_REG_INVALID_NAME =		4;	
	public final static int USER_REG_LIMITED	 = 		5;
	public final static int USER_REG_UNKNOW = 			7;
	
	//contact state 联系人状态
	public final static int CONTACT_STATE_OFFLINE = 0;
	public final static int CONTACT_STATE_ONLINE = 1;	
	/**
	 * contactStateFromString has no name for CONTACT_STATE_ONLINE_BG, so that method never yields
	 * 2.
	 */
	public final static int CONTACT_STATE_ONLINE_BG = 2;
	public final static int CONTACT_STATE_ADDED = 3;	
	public final static int CONTACT_STATE_REMOVED = 4;
	public final static int CONTACT_STATE_BUSY = 5;
	
	//public channel join error
	public final static int E_PUBCH_OK = 0;
	/**
	 * Public channel join results: 0 is success and 1 to 7 are distinct failure reasons.
	 */
	public final static int E_PUBCH_OWNER = 1;
	public final static int E_PUBCH_TYPE = 2;
	public final static int E_PUBCH_NOTALLOW = 3;
	public final static int E_PUBCH_TIMEOUT = 4;
	public final static int E_PUBCH_NOTOWNER = 5;	
	public final static int E_PUBCH_PASSWORD = 6;
	public final static int E_PUBCH_OVERLIMIT = 7;

	// session type 会话类型
	public final static int SESSION_TYPE_NONE = 0x80;		// none
	/**
	 * SESSION_TYPE_NONE (0x80, 128) lies outside the 0 to 5 range of the real session types, so it
	 * never collides with one; sessionTypeFromString returns it for any unknown name.
	 */
	public final static int SESSION_TYPE_ECHO = 0;			// Echo
	public final static int SESSION_TYPE_LOCAL = 1;
	public final static int SESSION_TYPE_CHANNEL = 2;		// 普通频道
	public final static int SESSION_TYPE_TOURLINK = 3;		// 巡更链路
	public final static int SESSION_TYPE_ADV = 4;			//专业推进
	public final static int SESSION_TYPE_CALL = 		5;		// 呼叫 
	
	/**
	 * Matches exact, case-sensitive names, and state must be non-null because equals is called on
	 * it. Since stateVal starts at OFFLINE, any other string, such as "Online", also yields
	 * CONTACT_STATE_OFFLINE.
	 */
	public static int contactStateFromString(String state) {
		int stateVal = CONTACT_STATE_OFFLINE;		
		if (state.equals("online"))
			stateVal = CONTACT_STATE_ONLINE;
		else if (state.equals("offline"))
			stateVal = CONTACT_STATE_OFFLINE;			
		else if (state.equals("removed"))
			stateVal = CONTACT_STATE_REMOVED;
		else if (state.equals("added"))
			stateVal = CONTACT_STATE_ADDED;
		else if (state.equals("busy"))
			stateVal = CONTACT_STATE_BUSY;
		return stateVal;
	}
	
	/**
	 * Inverse of sessionTypeFromString for the six real types; the names differ from the constant
	 * names, e.g. SESSION_TYPE_ADV is "promotion" and SESSION_TYPE_CALL is "dialog". Any other
	 * code, SESSION_TYPE_NONE included, gives an empty string, which sessionTypeFromString turns
	 * back into SESSION_TYPE_NONE.
	 */
	public static String sessionTypeToString(int type) {
		switch (type) {
		case SESSION_TYPE_ECHO:
			return "echo";
		case SESSION_TYPE_LOCAL:
			return "local";
		case SESSION_TYPE_CHANNEL:
			return "channel";
		case SESSION_TYPE_TOURLINK:
			return "tour_link";
		case SESSION_TYPE_ADV:
			return "promotion";
		case SESSION_TYPE_CALL:
			return "dialog";
		}
		return "";		
	}
	
	/**
	 * Exact, case-sensitive match, and type must be non-null. Unknown names return
	 * SESSION_TYPE_NONE rather than throwing.
	 */
	public static int sessionTypeFromString(String type) {
		if (type.equals("channel"))
			return SESSION_TYPE_CHANNEL;
		else if (type.equals("echo"))
			return SESSION_TYPE_ECHO;
		else if (type.equals("local"))
			return SESSION_TYPE_LOCAL;
		else if (type.equals("tour_link"))
			return SESSION_TYPE_TOURLINK;
		else if (type.equals("promotion"))
			return SESSION_TYPE_ADV;
		else if (type.equals("dialog"))
			return SESSION_TYPE_CALL;
		else
			return SESSION_TYPE_NONE;
	}
	
	// command resend 命令重发
	public final static int CMDRETRY_END = 0;		// 命令重发结束
	/**
	 * The value grows with the number of resends allowed, from NONE (1) to MAX (4), with END at 0.
	 */
	public final static int CMDRETRY_NONE = 1;		// 命令不需要重发
	public final static int CMDRETRY_ONCE = 2;		// 命令重发一次
	public final static int CMDRETRY_TWICE = 3;		// 命令重发两次
	public final static int CMDRETRY_MAX = 4;		// 命令重发上限

	// session release reason 会话结束或挂断原因
	public final static int SESSION_RELEASE_REASON_NORMAL = 0;	// 会话正常结束
	public final static int SESSION_RELEASE_REASON_TIMEOUT = 1;	// 会话呼叫超时(被叫方无响应)
	public final static int SESSION_RELEASE_REASON_NOMEMBERS = 2; // 会话中其他人全部下线
	public final static int SESSION_RELEASE_REASON_NOANSWER = 3; // 主叫方长时间未发言
	public final static int SESSION_RELEASE_REASON_UNKNOW = 4;	// 未知
	public final static int SESSION_RELEASE_REASON_CHANNEL_REMOVED = 5;	//  频道已被删除

	public final static int SESSION_RELEASE_REASON_NO_GPS = 6;

	public final static int SESSION_RELEASE_REASON_ALREADY_EXISTED = 7;
	public final static int SESSION_RELEASE_REASON_WRONG_MEMBERSHIP = 8;

	// talk request result 发言请求结果
	public final static int TALKREQ_SUCCESSFUL = 0;			// 成功
	/**
	 * Each failure code is a different power of two (1 to 32, then 256), so several can share one
	 * int and be tested with &; TALKREQ_SUCCESSFUL, 0, has no bit set.
	 */
	public final static int TALKREQ_ERROR_USERID = 1;		// 用户ID错误
	public final static int TALKREQ_SESSION_NULL = 2;		// 会话错误
	public final static int TALKREQ_ERROR_SESSIONID = 4;	// 会话ID错误
	public final static int TALKREQ_USER_OFFLINE = 8;		// 用户离线
	public final static int TALKREQ_LINE_BUSY = 16;			// 线路忙
	public final static int TALKREQ_NO_CONSUMER = 32;		// 对方没有消费者
	public final static int TALKREQ_DOUBLE_CLICK = 256;		// 重复请求

	// talk release reason 挂断原因
	public final static int TALKREL_SUCCESSFUL = 32768;		// 挂断默认成功(正常)
	
	public final static int SUCCESSFUL = 0;		// 成功
	public final static int FAILURE = -1;		// 失败
	public final static int IDERR = 0;			// id错误
	public final static int inValidId = -1;		// 无效ID
	
	// Bluetooth  蓝牙相关
	// buletTooth state 蓝牙状态
	public final static int BLT_IS_PAIRED = 0;		// 蓝牙已配对
	public final static int BLT_NOT_SUPPORT = 1;	// 蓝牙未支持
	public final static int BLT_NOT_OPEN = 2;		// 蓝牙未打开
	public final static int BLT_NO_OFF_CALL_FEATURE = 3;
	public final static int BLT_NOT_PAIRED = 4;		// 蓝牙未配对

	// PTT switch type  PTT开关类型(蓝牙和屏幕)
	public final static int PTT_TYPE_SCREEN = 0;
	public final static int PTT_TYPE_SPP = 1;
	public final static int PTT_TYPE_BLE = 2;

	// BLE state  BLE模式状态
	public final static int BLE_DISCONNECTED = 0;
	public final static int BLE_CONNECTED = 1;
	public final static int BLE_CONNECTING = 2;
	public final static int BLE_SCANNING = 3;
	public final static int BLE_NONE = 4;
	public final static int BLE_SCAN_STOPPED = 5;
	
	// audio power  音频电源状态(关闭和打开)
	public final static int OFF = 0;
	public final static int ON = 1;
	
	/**
	 * BK and UBK continue the OFF/ON numbering; the extended states below carry on from 4, and
	 * negative values are kept for errors.
	 */
	public final static int BK = 2;
	public final static int UBK = 3;
	
	// 音频状态扩展
	public final static int ION	= 4;
	public final static int DELAY = 5;	
	public final static int DONE = 6;	
	public final static int ERR = -1;
	public final static int AERR = -2;

	/**
	 * A single high bit (0x8000), far above the NOTIFY_SOUND levels 0 to 3, so it can be OR-ed
	 * onto one of them and masked off again without changing that level.
	 */
	public static final int NOTIFY_SOUND_BLUETOOTH = 32768;
	// notify sound 提示音
	public final static int NOTIFY_SOUND_NORMAL = 0;	// 普通
	public final static int NOTIFY_SOUND_SIMPLE = 1;	// 简单
	public final static int NOTIFY_SOUND_DIALOG = 2;
	public final static int NOTIFY_SOUND_NONE = 3;		// 无提示音
	
	// sco state 蓝牙音频连接状态
	public final static int ERR_SCO_CLOSED = 0;
	public final static int ERR_SCO_ACTIVE = 1;
	public final static int ERR_SCO_DEACTIVE = 2;
	public final static int ERR_SCO_INIT = 3;
	
	// audio type 音频类型
	public final static int AUDIO_PHONEBODY = 1;		// 机身音频
	public final static int AUDIO_BLUEHANDSET = 2;	// 蓝牙音频
	public final static int AUDIO_EARPHONE = 3;	// 耳机
	
	// 用户类型
	public final static int USER_TYPE_VISITOR = 0;
	public final static int USER_TYPE_REGISTERED = 32;
	
	// cmd result 命令执行结果
	public final static int CMD_RESULT_OK = 0;		// 正常
	public final static int CMD_RESULT_INNER_ERROR = 2;	// 内部错误
	public final static int CMD_RESULT_NONETWORK = 4;		// 无网络连接

	/**
	 * Auth results: 0 is success, 1 to 10 are specific failures, and E_AUTH_UNKNOW sits apart at
	 * 20.
	 */
	public final static int E_AUTH_REQ_OK = 0;
	public final static int E_AUTH_INNER_ERR = 1;			//内部错误			
	public final static int E_AUTH_SMS_SERVER = 2; 			// 发送短消认证失败			
	public final static int E_AUTH_BOUND_EXIST = 3;			// 帐号已存在
	public final static int E_AUTH_TIMEOUT = 4;				// 请求认证码超时			
	public final static int E_AUTH_PHONE_MISMATCH = 5;		//手机改变
	public final static int E_AUTH_CODE_MISMATCH = 6;		//认证码不正确				
	public final static int E_AUTH_NO_PHONE = 7;
	public final static int E_AUTH_NO_USER = 8;
	public final static int E_AUTH_PHONE_USED = 9;
	public final static int E_AUTH_PHONE_INVALID = 10;
	
	public final static int E_AUTH_UNKNOW = 20;		//未知错误
								
	// download service 下载
	public final static int SERVICE_TYPE_AVATOR = 1;	// 头像服务	
	
	// upload service 上传
	public final static int UPLOAD_AVATAR = 100;			// 上传头像
	/**
	 * Upload and download avatar codes form one run from 100 to 109 with no repeats, so a single
	 * value names both the operation and its outcome.
	 */
	public final static int UPLOAD_AVATAR_OK = 101;			// 上传的头像	
	public final static int UPLOAD_AVATAR_FAILED = 102;		// 上传图片失败
	
	// down picture 下载头像
	public final static int DOWNLOAD_AVATAR_BIG = 103;      // 下载头像大
	public final static int DOWNLOAD_AVATAR_SMALL = 104;	// 下载头像小
	
	public final static int DOWNLOAD_AVATAR_BIG_OK = 105;	//头像大下载成功
	public final static int DOWNLOAD_AVATAR_BIG_NO_CHANGE = 106;
	public final static int DOWNLOAD_AVATAR_SMALL_OK = 107; //头像小下载成功
	
	public final static int DOWNLOAD_AVATAR_BIG_FAILED = 108;
	public final static int DOWNLOAD_AVATAR_SMALL_FAILED = 109;
	
	// avatar type
	public final static int BIG_AVARTA = 1;	// 大头像
	public final static int SMALL_AVARTA = 2;	// 小头像
	
	// 音频相关
	public final static int MAXAUDIORATE = 5;			// audio code rate

}
