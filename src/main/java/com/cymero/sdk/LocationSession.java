/*
 * Wraps SessionManager so that sessions of type SESSION_TYPE_LOCAL also run a LocationTracker and
 * push its latest fix to the server through UserSession. Tracking starts in the constructor when
 * the mode is local, or in the first onSessionGet after requestSession when that reports a local
 * session. The tracker reports through LocationCallback, which updates the shared coordinates and
 * the sessionReady and gpsValid flags and posts message 234 to the service handler. Base-class
 * session events reach SessionForwarder, which may send the fix first and then relays each event
 * to the caller's listener; isMediaActive also re-sends the fix.
 */
package com.cymero.sdk;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.cymero.sdk.device.LocationTracker;
import com.cymero.sdk.entity.Constant;
import com.cymero.sdk.entity.Contact;
import com.cymero.sdk.media.SpeechMuxer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationSession extends SessionManager {
    private Context context = null;
    private Handler handler = null;
    private LocationTracker tracker = null;
    // 定位跟踪是否已启动
    private boolean sessionReady = false;
    // 是否已取得有效位置
    private boolean gpsValid = false;
    /**
     * Last fix written by onLocationUpdate; every caller of reportGps checks gpsValid first, and
     * getGpsCoordinates returns zeros instead while no fix is valid.
     */
    private Double longitude = 0.0;
    private Double latitude = 0.0;
    private Double altitude = 0.0;
    private UserSession userSession = null;
    /**
     * Chosen at construction and replaced by the type of the first onSessionGet after
     * requestSession; startCall, endSession and isMediaActive take the location path only while it
     * equals SESSION_TYPE_LOCAL.
     */
    private int mediaMode = Constant.SESSION_TYPE_NONE;
    private int callType = 0;
    private int callId = 0;
    /**
     * Relay target for SessionForwarder; it is set by requestSession and by a local startCall,
     * while a non-local startCall leaves it unchanged.
     */
    private OnSessionListener sessionListener = null;
    // 为false时，下一次onSessionGet会按会话类型决定是否启动定位
    private boolean initialized = true;
    /**
     * 定位会话构造函数
     */
    public LocationSession(Context appContext, Handler serviceHandler,
            UserSession session, int mode, SpeechMuxer speechMuxer,
            int sessionOption) {
        super(appContext, serviceHandler, session, speechMuxer, sessionOption);

        this.context = appContext;
        this.handler = serviceHandler;
        this.userSession = session;
        this.mediaMode = mode;


        // For a local session tracking starts at once, and sessionReady holds whether
        // startTracking succeeded; markReady can set it to true later.
        if (mode == Constant.SESSION_TYPE_LOCAL) {
            this.tracker = new LocationTracker(appContext, new LocationCallback());
            sessionReady = tracker.startTracking();
        }
    }

    @Override
    public void startCall(int type,int id, OnSessionListener sessionListener,
            OnMediaListener mediaListener) {
        if (this.mediaMode == Constant.SESSION_TYPE_LOCAL) {
            // A local call goes ahead only once tracking is ready; otherwise the listener is told
            // at once with result 0, type 6 and id -1, and the base class never sees the call.
            if (sessionReady) {
                // The ids are kept in callType and callId so onStreamFailed can end this
                // same call later.
                this.callType = type;
                this.callId = id;
                this.sessionListener = sessionListener;
                // SessionForwarder sits between the base class and the caller so that a fix can be
                // sent when the call is established.
                super.startCall(type,id, new SessionForwarder(), mediaListener);
            } else {
                sessionListener.onSessionEstablished(0, 6, -1);
            }
        }else{
            // Other modes hand the caller's listener straight to the base class, so no location
            // hook runs for these calls.
            super.startCall(type,id,sessionListener,mediaListener);
        }
    }

    @Override
    public void requestSession(OnSessionListener sessionListener, OnMediaListener mediaListener) {
        this.sessionListener = sessionListener;
        // Clearing initialized makes the next onSessionGet decide from its type whether to
        // start tracking.
        this.initialized = false;
        super.requestSession(new SessionForwarder(), mediaListener);
    }


    @Override
    public void endSession(int type, int sessionId) {
        super.endSession(type, sessionId);
        // The base class ends the session first; the tracker is stopped only in local mode.
        if (mediaMode == Constant.SESSION_TYPE_LOCAL && tracker != null) {
            this.tracker.stopTracking();
        }
    }

    @Override
    public void leaveSession() {
        super.leaveSession();
        // Unlike endSession, any existing tracker is stopped whatever the mode.
        if (tracker != null) {
            tracker.stopTracking();
        }
    }

    /**
     * 已有会话是否有效。
     */
    @Override
    public boolean isMediaActive() {
        // Each query that finds an active local session with a valid fix sends that fix again, so
        // polling this method also re-reports position.
        boolean active = super.isMediaActive();
        if (active) {
            if (mediaMode == Constant.SESSION_TYPE_LOCAL) {
                if (gpsValid) {
                    reportGps();
                }
            }
        }
        return active;
    }

    /**
     * Returns a new three-element list ordered longitude, latitude, altitude; without a valid fix
     * each element is 0.0, so the size is three either way.
     */
    public List<Double> getGpsCoordinates() {
        List<Double> coordinates = new ArrayList<Double>();
        if (gpsValid) {
            coordinates.add(longitude);
            coordinates.add(latitude);
            coordinates.add(altitude);
        } else {
            coordinates.add(0.0);
            coordinates.add(0.0);
            coordinates.add(0.0);
        }
        return coordinates;
    }

    /**
     *  上报当前的GPS位置。
     */
    private void reportGps() {
        // The gps field joins longitude, latitude and altitude with commas, e.g. 116.3, 39.9 and
        // 50.0 give "116.3,39.9,50.0"; sendWithUserId adds user_id and sends code 232 with one
        // try.
        JSONObject json = new JSONObject();
        try {
            json.put("code", "report_gps");
            json.put("gps",
                    Double.toString(longitude) +
                    "," +
                    Double.toString(latitude) +
                    "," +
                    Double.toString(altitude));

        } catch (JSONException e) {}
        this.userSession.sendWithUserId(232,
                1, json);
    }
    /**
     * 定位信息回调。
     */
    public class LocationCallback {

        /**
         * 初始化成功后的调用函数。
         */
        public void markReady() {
            // Readiness is set but gpsValid is cleared, so nothing is reported until
            // onLocationUpdate delivers a fix.
            sessionReady = true;
            gpsValid = false;
        }
        /**
         *定位服务失败
         * 停止定位，结束会话，并发送定位状态消息。
         */
        public void onStreamFailed() {
            // Both flags are cleared first, so startCall refuses new local calls and no fix is
            // reported from here on.
            sessionReady = false;
            gpsValid = false;
            // The session is ended only when a compact id other than -1 is reported, using the ids
            // saved in startCall or in onSessionGet.
            if (LocationSession.super.getCompactId() != -1) {
                LocationSession.super
                        .endSession(callType, callId);
            }
            // After the session is ended the tracker is stopped and the handler gets the same arg2
            // -1 message that a missing fix produces.
            tracker.stopTracking();
            handler.obtainMessage(234, 12, -1, null)
                   .sendToTarget();
        }
        /**
         *定位服务出错的情况，发送定位状态消息。
         */
        public void onError(String addr, int port) {
            // Values 0 and 1 post the same message 234 with arg2 -1; any other value posts
            // nothing.
            switch (port) {
            case 0:
                handler.obtainMessage(234, 12, -1, null)
                       .sendToTarget();
                break;
            case 1:
                handler.obtainMessage(234, 12, -1, null)
                       .sendToTarget();
                break;
            }
        }
        /**
         *收到位置信息的回调。
         */
        public void onLocationUpdate(Location loc) {
            // A fix updates the shared coordinates and travels as the message object with arg2 0;
            // a null fix clears gpsValid and posts arg2 -1 with no object.
            if (loc != null) {
                latitude = loc.getLatitude();
                longitude = loc.getLongitude();
                altitude = loc.getAltitude();
                gpsValid = true;
                handler.obtainMessage(234, 12, 0, loc)
                       .sendToTarget();
            } else {
                gpsValid = false;
                handler.obtainMessage(234, 12, -1, null)
                       .sendToTarget();
            }

        }
    }
    /**
     * session回调.
     */
    private class SessionForwarder implements OnSessionListener {

        @Override
        public void onSessionEstablished(int result, int type, int id) {
            // For a type-1 establish with a positive id, the last fix is pushed before the
            // listener hears of it.
            if ((id > 0) && (type == Constant.SESSION_TYPE_LOCAL)) {
                if (sessionReady && gpsValid) {
                    reportGps();
                }
            }
            // The event is relayed whether or not a fix was sent; with no listener it is dropped.
            if (sessionListener != null) {
                sessionListener.onSessionEstablished(result, type, id);
            }
        }

        @Override
        public void onSessionReleased(int result, int type, int id) {
            if (sessionListener != null) {
                sessionListener.onSessionReleased(result, type, id);
            }
        }

        @Override
        public void onSessionGet(int result, int type, int id, int creator) {
            // Only the first onSessionGet after requestSession adopts type as mediaMode. Later
            // ones pass straight through.
            if (!initialized) {
                initialized = true;
                mediaMode = type;
                if ((result > 0) && (mediaMode == Constant.SESSION_TYPE_LOCAL)) {
                    // The ids are kept as startCall keeps them, so onStreamFailed ends this
                    // session; a tracker started by the constructor is stopped before it is
                    // replaced.
                    LocationSession.this.callType = type;
                    LocationSession.this.callId = id;
                    if (tracker != null) {
                        tracker.stopTracking();
                    }
                    tracker = new LocationTracker(context, new LocationCallback());
                    sessionReady = tracker.startTracking();
                    // If tracking can't start, the base session is left and the caller gets result
                    // 0, type 6, id -1 in place of the server's values, the same failure report
                    // startCall gives.
                    if (!sessionReady) {
                        LocationSession.super.leaveSession();
                        tracker.stopTracking();
                        if (sessionListener != null) {
                            sessionListener.onSessionGet(0, 6, -1, 0);
                        }
                    } else {
                        // gpsValid is not cleared when the tracker is replaced, so a fix from an
                        // earlier tracker can be sent here before the new one reports.
                        if (gpsValid) {
                            reportGps();
                        }
                        if (sessionListener != null) {
                            sessionListener.onSessionGet(result, type, id, creator);
                        }
                    }
                } else if (sessionListener != null) {
                    sessionListener.onSessionGet(result, type, id, creator);
                }

            } else {
                if (sessionListener != null) {
                    sessionListener.onSessionGet(result, type, id, creator);
                }
            }

        }

        @Override
        public void onSessionPresenceAdded(int type, int srcId,
                List<Contact> users) {
            // This and the dialog events below carry no location logic and are relayed unchanged
            // when a listener is set.
            if (sessionListener != null) {
                sessionListener.onSessionPresenceAdded(type, srcId, users);
            }

        }

        @Override
        public void onSessionPresenceRemoved(int type, int srcId,
                List<Integer> users) {

            if (sessionListener != null) {
                sessionListener.onSessionPresenceRemoved(type, srcId, users);
            }

        }

        @Override
        public void onDialogEstablished(int result, int dialogId, int initiator,
                List<Integer> users) {
            if (sessionListener != null) {
                sessionListener.onDialogEstablished(result, dialogId, initiator, users);
            }

        }

        @Override
        public void onDialogLeaved(int userId, int dialogId) {

            if (sessionListener != null) {
                sessionListener.onDialogLeaved(userId, dialogId);
            }

        }

        @Override
        public void onDialogPresenceAdded(int userId, int dialogId,
                List<Integer> users) {

            if (sessionListener != null) {
                sessionListener.onDialogPresenceAdded(userId, dialogId, users);
            }

        }

        @Override
        public void onDialogPresenceRemoved(int userId, int dialogId,
                List<Integer> users) {

            if (sessionListener != null) {
                sessionListener.onDialogPresenceRemoved(userId, dialogId, users);
            }

        }

    }
}
