/*
 * Keeps a user's login alive over a SocketConnection: it logs in with a password or resumes with a
 * cookie, pings the server on an alarm, answers server heartbeats and reconnects when pings fail.
 * Connection callbacks enter through ConnectionCallback; replies and commands with codes 100 to
 * 148 go to handleResponse, and all others go to the Controller.FsmListener. Most transitions are
 * posted to UserHandler as messages: 3003 goes online and starts pinging, 3005 drops to resuming
 * and reconnects, 3006 retries a reconnect, and 3004 is the teardown that ends at state 0.
 */
package com.cymero.sdk;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.cymero.sdk.entity.Constant;
import com.cymero.sdk.entity.Contact;
import com.cymero.sdk.entity.UserProfile;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {
    private static final String TAG = "poc.user";

    private String serverAddress = null;
    private int port = 0;
    private Context context = null;
    private Handler handler = null;
    /**
     * Receives profile, state, peer and error reports, plus every reply and event whose code is
     * outside 100 to 148.
     */
    private Controller.FsmListener listener = null;

    private String userName = null;
    private String password = null;
    private int userId = 0;
    /**
     * Set by a successful login reply and sent in reconnect and logout requests; resume supplies
     * it directly.
     */
    private String cookie = null;

    /**
     * foreground picks the ping interval and, with busy, the status string sent in each ping.
     */
    private boolean foreground = true;
    private boolean busy = false;

    /**
     * Raised by failed 106 replies and by 3008 messages with arg2 0; in handleResponse a count of
     * 2 posts 3005 and resets it.
     */
    private int missedPings = 0;
    private PingReceiver pingReceiver = null;
    private SocketConnection connection = null;

    /**
     * Last mode given by onStatusChange, passed along with each state-3 report.
     */
    public int sessionMode = 0;
    // 会话状态：1 未登录，2 挂起，3 在线
    private int state = 0;
    /**
     * Multiplier for the backoff ping delay; a good heartbeat sets it to 0, and onConnected in
     * state 2 sets it to 1.
     */
    private int retryCount = 1;

    public UserSession(Context context, String ipaddr, int port, Controller.FsmListener listener) {
        this.context = context;
        this.listener = listener;
        this.serverAddress = ipaddr;
        this.port = port;
        // UserHandler keeps only a weak reference back, so messages still queued after this
        // session is collected are ignored.
        handler = new UserHandler(this);
    }

    /**
     * 登陆操作.
     */
    public void login(int userid, String username, String password) {
        this.userName = username;
        this.password = password;
        this.userId = userid;
        // State 1 makes onConnected send a login request once the new connection reports it is
        // connected.
        state = 1;

        connection = new SocketConnection(context, serverAddress, port,
                new ConnectionCallback());
    }

    /**
     * 长连接登陆.
     */
    public void resume(String username, int userid, String cookie) {
        this.userName = username;
        this.cookie = cookie;
        this.userId = userid;
        // State 2 makes onConnected send a cookie reconnect rather than a login; no password is
        // set on this path.
        state = 2;

        connection = new SocketConnection(context, serverAddress, port,
                new ConnectionCallback());
    }

    /**
     * 心跳包.
     * @param userid 用户ID
     */
    public void onPing(int userid) {
        // Posts 3008 with arg2 0, which counts a missed ping and schedules the next one in 2
        // seconds.
        handler.obtainMessage(3008, 3000, 0)
               .sendToTarget();
    }
    /**
     * 获取Cookie.
     * @return 返回cookie
     */
    public String getCookie() {
        return this.cookie;
    }

    /**
     *  断开连接操作。
     */
    public void disconnect() {
        // The 3010 fallback is removed before logout so it can't start a ping; 3007 then sends
        // logout when online, or tears down at once in states 1 and 2.
        handler.removeMessages(3010);
        handler.obtainMessage(3007, 3000, 0)
               .sendToTarget();
    }
    /**
     * 消息回调处理
     */
    private void handleResponse(boolean okay, int code, int errCode, String result) {
        // Called directly from ConnectionCallback rather than through the handler; the transitions
        // it needs there are posted as 3003, 3004 or 3005.
        switch (code) {
        case 102:
            // errCode 0 is a successful login: cookie and id are stored, profile and state 3
            // reported, then 3003 moves to state 3 and starts pinging.
            if (okay && errCode == 0) {
                try {
                    JSONObject json = new JSONObject(result);
                    String uid = json.getString("user_id");
                    this.cookie = json.getString("cookie");
                    // Non-numeric id text gives 0 through parseIntSafe rather than failing.
                    userId = parseIntSafe(uid);

                    JSONObject user = json.getJSONObject("profile");
                    UserProfile profile = new UserProfile();
                    profile.userName = userName;
                    profile.userType = UserProfile.parseUserType(user
                            .getString("type"));
                    profile.userNick = user.getString("user_name");
                    profile.userPhone = user.getString("phoneNo");
                    if (profile.userType == Constant.USER_TYPE_REGISTERED) {
                        profile.actived = user.getString("active_time");
                        String days = user.getString("valid_days");
                        // "infinity" maps to 999 days; other text is parsed, and non-numbers give
                        // 0.
                        if (days.equals("infinity")) {
                            profile.days = 999;
                        } else {
                            profile.days = parseIntSafe(days);
                        }
                    }

                    // Profile and state 3 are reported before services are read, so a bad services
                    // array still leaves these reports sent, then skips 3003 and reports state 1
                    // reason 3.
                    listener.onProfileUpdate(profile);
                    listener.onSessionState(userId,
                            3,
                            sessionMode);

                    JSONArray services = json.getJSONArray("services");
                    for (int i = 0; i < services.length(); i++) {
                        JSONObject service = services.getJSONObject(i);
                        String name = service.getString("name");
                        // Only a service named avatar is reported, as peer status 1 with its
                        // address; each such entry gives its own report.
                        if (name.equals("avatar")) {
                            JSONObject ipPort = service
                                    .getJSONObject("ip_port");
                            String ip = ipPort.getString("ip");
                            int port = parseIntSafe(ipPort.getString("port"));
                            listener.onPeerStatus(
                                    1, ip, port);
                        }

                    }

                    handler.obtainMessage(3003,
                            3000, 0).sendToTarget();
                } catch (JSONException e) {
                    e.printStackTrace();

                    listener.onSessionState(0,
                            1,
                            3);
                }
            } else if (okay && errCode == -1) {
                try {
                    JSONObject json = new JSONObject(result);
                    String replyCode = json.getString("code");
                    if (replyCode.equals("login_failed")) {
                        int reason = parseLoginFailure(result);
                        listener.onSessionState(0,
                                1,
                                reason);
                    } else if (replyCode.equals("redirect")) {
                        String action = json.getString("action");
                        if (action.equals("pre_login")) {
                            JSONObject ipPort = json.getJSONObject("ip_port");
                            String ip = ipPort.getString("ip");
                            int port = parseIntSafe(ipPort.getString("port"));
                            listener.onSessionError(ip, port);
                        }

                        listener.onSessionState(0,
                                1,
                                1);
                    }
                } catch (JSONException e) {
                    // A malformed refusal is reported as a failed login with reason 3.
                    listener.onSessionState(0,
                            1,
                            3);
                }
            } else {
                // Any other outcome, including okay false, is reported as state 1 reason 4.
                listener.onSessionState(0,
                        1,
                        4);
            }
            break;
        case 114:
            // Ignored when already logged out or torn down, so a repeated logout ack does not tear
            // down twice.
            if (state == 1 || state == 0)
                break;

            Log.i(TAG, "on logout return.");
            state = 1;
            handler.obtainMessage(3004, 3000, 0)
                   .sendToTarget();
            break;
        case 104:
            // A successful reconnect reply updates only the id and posts 3003; the stored cookie
            // is kept.
            if (okay && errCode == 0) {
                try {
                    JSONObject json = new JSONObject(result);
                    int uid = parseIntSafe(json.getString("user_id"));
                    this.userId = uid;
                    listener.onSessionState(userId,
                            3,
                            sessionMode);
                    handler.obtainMessage(3003,
                            3000, 0).sendToTarget();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (okay && errCode == -1) {
                // Reason 5 is the default; user_offline gives 12, and unknown or unparsable text
                // keeps 5.
                int reason = 5;
                try {
                    JSONObject json = new JSONObject(result);
                    String reasonText = json.getString("reason");
                    if (reasonText.equals("user_offline")) {
                        reason = 12;
                    } else if (reasonText.equals("cookie_expired")) {
                        reason = 5;
                    }
                } catch (JSONException e) {
                }

                listener.onSessionState(userId,
                        1, reason);

                // A refused reconnect drops the credentials and tears down through 3004, so only a
                // new login can follow.
                userName = null;
                password = null;
                state = 1;
                handler.obtainMessage(3004, 3000, 0)
                       .sendToTarget();
            } else {
                // Nothing else happens here; the backoff ping scheduled with the reconnect sends
                // it again through 3006.
                Log.i(TAG, "reconnect no ack.");
            }
            break;
        case 106:
            // A good reply clears both counters. Starting from 0, the first failure reports state
            // 4 reason 3 and pings again in 2 seconds; the second posts 3005.
            if (okay) {
                missedPings = 0;
                retryCount = 0;
            } else {
                missedPings++;
                Log.i(TAG, "heartbeat ping lost " + missedPings + " times.");
                if (missedPings >= 2) {
                    Log.i(TAG, "pong lost max times.");
                    missedPings = 0;
                    handler.obtainMessage(3005,
                            3000, 0).sendToTarget();
                } else {
                    listener.onSessionState(userId,
                            4,
                            3);
                    schedulePingNow();
                }
           }
           break;
       case 110:
           // A server heartbeat gets a pong only while online.
           if (state == 3) {
               sendPong();
           }
           break;
       case 108:
           // Pings at once, reschedules the next ping and holds a partial wake lock for 6500 ms.
           pingServer();
           acquireWakeLock(6500);
           Log.d(TAG, "ask alive.");
           break;
       }
    }

    public static int parseLoginFailure(String reasonText) {
        // Maps the reason text to a code, e.g. wrong_password to 2, timeout to 1, code_not_bound
        // to 9; unknown text or bad JSON keeps 3.
        int reason = 3;

        try {
            JSONObject json = new JSONObject(reasonText);
            String reas = json.getString("reason");
            if (reas.equals("wrong_username_or_password"))
                reason = 2;
            else if (reas.equals("wrong_password"))
                reason = 2;
            else if (reas.equals("timeout"))
                reason = 1;
            else if (reas.equals("already_login_elsewhere"))
                reason = 5;
            else if (reas.equals("too_many_attempts"))
                reason = 3;
            else if (reas.equals("code_not_bound"))
                reason = 9;
        } catch (JSONException e) {
        }

        return reason;
    }

    private void scheduleNextPing() {
        // Foreground pings every 30 s; background waits 170 to 176 s, spread by userId % 7, e.g.
        // userId 10 gives 173 s.
        scheduleAlarm(foreground ? 30 : 170 + userId % 7);
    }

    private void schedulePingNow() {
        scheduleAlarm(2);
    }

    private void scheduleBackoffPing() {
        // Base step is 12 to 14 s by userId % 3; e.g. userId 7 gives 13, and with retryCount 1 the
        // count becomes 2, so the delay is 26 s.
        int backoff = 12 + userId % 3;

        // The old count is compared before it grows; above 6 it goes back to 1 and 3005 is posted,
        // which acts only while online.
        if (retryCount++ > 6) {
            retryCount = 1;
            handler.obtainMessage(3005, 3000, 0)
                   .sendToTarget();
        }

        scheduleAlarm(backoff * retryCount);
    }
    private void scheduleAlarm(int seconds) {
        Log.d(TAG, "schedul next ping after " + seconds + "s.");

        // Every alarm uses one PendingIntent (same action, request code 0), so FLAG_UPDATE_CURRENT
        // with AlarmManager.set replaces any pending ping alarm rather than adding one.
        Intent intent = new Intent("com.cymero.sdk.rt.PING");
        PendingIntent appIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + seconds * 1000, appIntent);

        // Delays under 35 s also get message 3010 at 500 ms past the alarm time, which pings or
        // reconnects as the receiver would; PingReceiver removes it when the alarm fires.
        if (seconds < 35) {
            handler.removeMessages(3010);
            Message alive = handler.obtainMessage(3010,
                    3000, 0);
            handler.sendMessageDelayed(alive, seconds * 1000 + 500);
        }
    }

    private void cancelAlarm() {
        // Builds a PendingIntent equal to scheduleAlarm's so that cancel matches it.
        Intent intent = new Intent("com.cymero.sdk.rt.PING");
        PendingIntent appIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(appIntent);
    }

    public void setForeground(boolean on) {
        if (on) {
            this.foreground = true;
        } else {
            this.foreground = false;
        }

        // While online a change pings in 2 s, sending the new status and moving onto the new
        // interval.
        if (state == 3) {
            schedulePingNow();
        }
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void pingServer() {
        // Each ping schedules the next, so the alarm chain keeps itself going.
        sendPing();
        scheduleNextPing();
    }

    private void sendPing() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", "heartbeat_ping");
            json.put("user_id", Integer.toString(userId));
            json.put("status", getStatusString());
        } catch (JSONException e) {
        }
        send(106,
                42,
                1, json);
    }

    private String getStatusString() {
        String status = "online";

        // Status from the flags: both set gives busy, foreground alone online, busy alone
        // backmute, neither background.
        if (busy && foreground) {
            status = "busy";
        } else if (!busy && foreground) {
            status = "online";
        } else if (busy && !foreground) {
            status = "backmute";
        } else {
            status = "background";
        }

        return status;
    }

    private void sendPong() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", "heartbeat_pong");
            json.put("user_id", Integer.toString(userId));
        } catch (JSONException e) {
        }
        send(106,
                42,
                1, json);
    }

    private class PingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent i) {
            // The alarm has fired, so the 3010 fallback is dropped to avoid a second ping.
            if (handler != null) {
                handler.removeMessages(3010);
            }

            // When not online, 3006 retries a cookie reconnect if the socket is connected; when
            // online, this pings and reschedules.
            if (state != 3) {
                handler.obtainMessage(3006, 3000,
                        0).sendToTarget();
            } else {
                pingServer();
            }

            // A 6500 ms partial wake lock keeps the device awake after the wake-up alarm.
            acquireWakeLock(6500);

        }
    }

    private void registerPingReceiver() {
        Log.d(TAG, "register PingReceiver");

        // Registered at most once; the context is cast to Controller, so it must be one.
        if (pingReceiver == null) {
            pingReceiver = new PingReceiver();
            ((Controller) context).registerReceiver(pingReceiver,
                    new IntentFilter("com.cymero.sdk.rt.PING"));
        }
    }

    private void unregisterPingReceiver() {
        Log.d(TAG, "UN-register PingReceiver");

        if (pingReceiver != null) {
            ((Controller) context).unregisterReceiver(pingReceiver);
            // Cleared so that a later registerPingReceiver creates and registers a new receiver.
            pingReceiver = null;
        }
    }

    private void reconnect() {
        Log.i(TAG, retryCount + " auto reconnect with uid:" + userId);
        // The cookie reconnect (code 104) goes out after 300 ms, with a 13 s wake lock over the
        // exchange.
        sendDelayed(104,
                42,
                1, buildReconnectJson(), 300);

        acquireWakeLock(13000);
    }

    private void sendLogin() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", "login");
            json.put("user_name", userName);
            json.put("user_id", Integer.toString(userId));
            json.put("password", password);
            json.put("version", "droid-jz");
            json.put("hardware_info", ((Controller) context).hardwareInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        send(102,
                42,
                1, json);
    }

    private void sendLogout() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", "logout");
            json.put("user_id", Integer.toString(userId));
            json.put("cookie", cookie);
        } catch (JSONException e) {
        }

        send(114,
                42,
                0, json);
    }

    private JSONObject buildReconnectJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", "reconnect");
            json.put("user_id", Integer.toString(userId));
            json.put("cookie", cookie);
        } catch (JSONException e) {
        }

        return json;
    }

    public Contact getContact() {
        // Returns null unless online or resuming; contact state is 1 when online and 0 when
        // resuming.
        if (state != 3
                && state != 2)
            return null;

        Contact user = new Contact();
        user.id = userId;
        user.name = userName;
        user.state = (state == 3) ? 1 : 0;

        return user;
    }

    @SuppressLint("Wakelock")
    private void acquireWakeLock(int timeoutMs) {
        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        // A new timed lock on each call; it releases itself after timeoutMs, so no handle is kept.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "AlgebraPOC.system");
        wakeLock.acquire(timeoutMs);
    }

    private int parseIntSafe(String intText) {
        // Non-numeric or null text gives 0 instead of throwing.
        int value = 0;

        try {
            value = Integer.parseInt(intText);
        } catch (NumberFormatException e) {
        }

        return value;
    }

    private void sendDelayed(int code, int priority, int tries, JSONObject json,
            int delay) {
        connection.sendMessageDelayed(code, priority, tries, json, delay);
    }

    public void sendWithUserId(int code, int tries, JSONObject json) {
        try {
            // Writes user_id into the caller's object and sends at priority 42; if put throws,
            // nothing is sent.
            json.put("user_id", Integer.toString(userId));
            connection.sendMessage(code, 42, tries,
                    json);
        } catch (JSONException e) {
        }
    }

    public void send(int code, int priority, int tries, JSONObject json) {
        connection.sendMessage(code, priority, tries, json);
    }

    public void sendRaw(int code, int priority, int tries, JSONObject json) {
        connection.attachMessage(code, priority, tries, json);
    }

    private static class UserHandler extends Handler {
        private WeakReference<UserSession> user = null;

        public UserHandler(UserSession session) {
            user = new WeakReference<UserSession>(session);
        }

        @Override
        public void handleMessage(Message msg) {
            // The session may already be collected, in which case the message is ignored.
            UserSession us = user.get();
            if (us == null)
                return;

            switch (msg.what) {
            case 3002: // message is from connection FSM.
                // arg2 is the status from onStatusChange: 0 off, 1 connected, 3 ping lost; other
                // values are ignored.
                switch (msg.arg2) {
                case 0:
                    onConnectionOff(us);
                    break;
                case 1:
                    onConnected(us);
                    break;
                case 3:
                    onPingLost(us);
                    break;
                default:
                    break;
                }
                break;
            case 3003:
                // Going online registers the alarm receiver and starts the ping chain.
                us.state = 3;
                us.registerPingReceiver();
                us.scheduleNextPing();
                break;
            case 3004:
                // The single teardown path: close, state 0, cancel the alarm and its 3010
                // fallback, unregister the receiver, clear credentials, report state 0.
                us.connection.shutdown();
                us.handler.removeMessages(3010);
                us.state = 0;
                us.cancelAlarm();
                us.unregisterPingReceiver();
                us.userName = null;
                us.password = null;
                us.listener.onSessionState(0,
                        0, 0);
                break;
            case 3008:
                // A heartbeat ack with arg2 1 schedules the normal next ping; 0 counts a miss and
                // pings in 2 s.
                if (msg.arg2 == 1) {
                    us.scheduleNextPing();
                } else {
                    us.missedPings++;
                    us.schedulePingNow();
                }
                break;
            case 3010:
                // Fallback for an alarm that did not fire: it reconnects when not online, or pings
                // when online.
                Log.d(TAG, "UEvent.UEvRTPROTECT");
                if (us.state != 3) {
                    us.handler.obtainMessage(3006,
                            3000, 0).sendToTarget();
                } else {
                    us.pingServer();
                }
                break;
            case 3007:
                // Logout from state 3 waits for the case-114 ack to tear down; states 1 and 2 tear
                // down now; state 0 does nothing.
                switch (us.state) {
                case 1:
                    us.handler.obtainMessage(3004,
                            3000, 0).sendToTarget();
                    break;
                case 3:
                    us.sendLogout();
                    break;
                case 2:
                    us.handler.obtainMessage(3004,
                            3000, 0).sendToTarget();
                    break;
                }
                break;
            case 3005:
                // Acts only when online: state drops to 2, the connection is asked to reconnect
                // and state 2 is reported; once it reports connected, onConnected sends the cookie
                // reconnect.
                if (us.state == 3) {
                    us.state = 2;
                    us.connection.reconnect();

                    us.listener.onSessionState(
                            us.userId,
                            2,
                            0);
                }
                break;
            case 3006:
                // Retries and schedules the next backoff only while the socket is connected;
                // otherwise no ping alarm is set here.
                if (us.connection.isConnected()) {
                    us.reconnect();
                    us.scheduleBackoffPing();
                }
                break;
            default:
                break;
            }
        }

        /*
         * connection is connected, callback by client.
         */
        private void onConnected(UserSession us) {
            switch (us.state) {
            case 1:
                us.sendLogin();
                break;
            case 2:
                us.reconnect();
                // The count is set to 1 after the reconnect, so the first backoff uses step times
                // 2.
                us.retryCount = 1;
                us.scheduleBackoffPing();
                break;
            }
        }

        /*
         * connection is closed, callback by client.
         */
        private void onConnectionOff(UserSession us) {
            switch (us.state) {
            case 1:
                // While logging in, a dropped connection is reported as state 1 reason 4; when
                // online it drops to state 2 and reports that; other states are ignored.
                Log.d(TAG, "Connection OFF when USER_ST_UNLOGIN");
                us.listener.onSessionState(0,
                        1,
                        4);
                break;
            case 3:
                us.state = 2;
                us.listener.onSessionState(us.userId,
                        2, 0);
                break;
            }
        }

        private void onPingLost(UserSession us) {
            switch (us.state) {
            // Reported as state 4 reason 3 with a ping in 2 s only when online; a lost ping while
            // resuming is ignored.
            case 3:
                us.listener.onSessionState(us.userId,
                        4,
                        3);
                us.schedulePingNow();
                break;
            case 2:
                break;
            }
        }
    }

    public class ConnectionCallback {

        public void onStatusChange(int status, int mode) {
            if (handler != null) {
                // The status goes to the handler in arg2 of 3002; the mode is stored here and sent
                // with later state-3 reports.
                Message message = handler.obtainMessage(
                        3002, 3000, status);
                handler.sendMessage(message);
            }
            sessionMode = mode;
        }

        public void onHeartbeatAck(boolean okay, int code) {
            // Acks for codes 100 to 148 are skipped because their replies reach handleResponse;
            // other acks post 3008 with the result in arg2.
            if (code > 99 && code < 149)
                return;

            if (handler != null) {
                handler.obtainMessage(3008, 3000,
                        okay ? 1 : 0).sendToTarget();
            }
        }

        public void onResponse(boolean okay, int code, int errCode, String result) {
            // Codes 100 to 148 are handled here; every other reply goes to the listener.
            if (code > 99 && code < 149)
                handleResponse(okay, code, errCode, result);
            else
                listener.onResponse(okay, code, errCode, result);
        }

        public void onCommand(int code, String result) {
            // Server-pushed commands in that range are handled as successful replies with errCode
            // 0, e.g. 108 starts a ping and 110 sends a pong.
            if (code > 99 && code < 149)
                handleResponse(true, code, 0, result);
            else
                listener.onEvent(code, result);
        }
    }

}
