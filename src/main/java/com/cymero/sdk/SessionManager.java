/*
 * Keeps one user's current session, an optional room inside it, and the media transport for that
 * session in step with a server. Requests are JSON objects sent through UserSession.sendWithUserId
 * under numeric event ids, and handleResponse and handleMediaMessage turn replies and pushes into
 * field changes and listener callbacks. When a session is set up, createSession posts a message to
 * a private worker thread, which opens a UDP socket to the stored remote ip and port and then
 * builds a MediaProcessor. startMediaSession and dropSessionMedia share the object's lock, so
 * teardown and that setup do not interleave. reset stops the worker, and the next createSession
 * starts a fresh one.
 */
package com.cymero.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.cymero.sdk.entity.Channel;
import com.cymero.sdk.entity.CompactID;
import com.cymero.sdk.entity.Constant;
import com.cymero.sdk.entity.Contact;
import com.cymero.sdk.entity.IntStr;
import com.cymero.sdk.entity.Session;
import com.cymero.sdk.entity.Utils;
import com.cymero.sdk.media.MediaProcessor;
import com.cymero.sdk.media.SpeechMuxer;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the user's single current session, at most one room inside it, and the media socket and
 * processor for that session. Requests go out through the UserSession, and replies and pushes
 * arrive through handleResponse and handleMediaMessage.
 */
public class SessionManager {
    /**
     * Context and handler are kept only to pass on: the context to each MediaProcessor, the
     * handler to MediaProcessor and to the SocketHandler constructor.
     */
    private Context context=null;
    private Handler handler=null;
    private Handler workHandler=null;
    private HandlerThread handlerThread=null;
    /**
     * Used each time the worker HandlerThread is created, in the constructor and again in
     * createSession after a reset.
     */
    private final String threadName="POCService.HandlerThread";
    /**
     * Passed unchanged into every MediaProcessor this manager builds.
     */
    private int sessionOption=0;

    /**
     * Written by handleResponse (events 350, 354 and 388) before createSession posts the socket
     * message, and read later on the worker thread when the socket is opened, so the worker uses
     * whatever values are current when it runs.
     */
    private String remoteIp=null;
    private int remotePort=0;
    /**
     * Set only on the worker thread after a successful open; closed and cleared by
     * dropSessionMedia, or cleared when startMediaSession refuses a socket because the session is
     * gone.
     */
    private DatagramSocket mediaSocket=null;

    private SpeechMuxer speechMuxer=null;

    private UserSession client=null;
    /**
     * Copied once from the client's contact in the constructor; used as the local id in callbacks
     * and room membership.
     */
    private int userId=0;
    private String userName=null;

    /**
     * Hold the arguments of the last startCall, from which the call request is built.
     */
    private int sessionType=Constant.SESSION_TYPE_NONE;
    private int channelId=0;
    /**
     * Set from speaker_id by event 404 in handleResponse and reported by media event 418, whose
     * body carries no speaker of its own.
     */
    private int speakerId=0;

    /**
     * Null means there is no current session. createSession sets it; dropSessionMedia and a 350
     * reply of none clear it. Room requests and presence pushes check it against their type and
     * channel.
     */
    private Session session=null;

    private OnSessionListener sessionListener=null;
    private OnMediaListener mediaListener=null;

    private MediaProcessor mediaProcessor=null;

    /**
     * At most one room at a time; null when the user is not in one. Created locally by createRoom,
     * by a 350 reply naming a room, or by a 362 push, and dropped on leave, failure or reset.
     */
    private RoomState room=null;
    /**
     * True only between refreshSession and the 350 reply; it makes that reply report the session
     * without creating it again or reopening media.
     */
    private boolean refreshing=false;
    /**
     * Highest timestamp seen in a 406 media message while a media listener was set; only ever
     * increases.
     */
    private long lastTimestamp=0;

    public SessionManager(Context context, Handler handler, UserSession client, SpeechMuxer speechMuxer, int sessionOption) {
        this.context=context;
        this.handler=handler;
        this.client=client;
        this.speechMuxer=speechMuxer;
        this.sessionOption=sessionOption;

        // The client must already hold its contact, since its id and name are read here and never
        // refreshed.
        this.userId=this.client.getContact().id;
        this.userName=this.client.getContact().name;

        // The worker is started here so createSession can post to it at once; createSession starts
        // a new one only if reset has stopped this one.
        this.handlerThread=new HandlerThread(this.threadName,0);
        this.handlerThread.start();
        this.workHandler=new SocketHandler(handlerThread.getLooper(),this.handler);
    }

    public void leaveSession() {
        // A bye goes out only for a session with a positive id, with paramId 0 where endSession
        // uses 1. reset runs in every case, so local state is cleared even when no bye was sent.
        if(null!=this.session && this.session.cid.getId()>0) {
            this.client.sendWithUserId(356, 0, this.buildByeRequest(this.session.cid.getType(), this.session.cid.getId()));
        }
        this.reset();
    }

    public void reset() {
        // The room listener is told before the listener fields are cleared below; in the other
        // order it would never hear about it. No leave_room request is sent from here.
        if(this.room!=null) {
            if(null!=this.sessionListener) {
                this.sessionListener.onDialogLeaved(this.userId,this.room.roomId);
            }
            this.room=null;
        }

        // With both listeners null, callbacks from any later reply or push are skipped until
        // requestSession, startCall or setMediaListener sets them again.
        this.sessionListener=null;
        this.mediaListener=null;
        this.dropSessionMedia();

        // The worker thread quits here; createSession starts a new one if this manager is used
        // again.
        if(null!=this.handlerThread) {
            // Quitting the looper discards messages still queued, so a socket-open request posted
            // but not yet handled never runs. join then waits for a message already in progress to
            // finish.
            this.handlerThread.quit();
            try {
                this.handlerThread.join();
            } catch(InterruptedException e) {
                // An interrupt only prints its trace; the thread field is still cleared below.
                e.printStackTrace();
            }

            this.handlerThread=null;
        }
    }

    /**
     * Under the lock that startMediaSession takes on the worker thread, so a socket the worker
     * opens meanwhile is either closed here or refused there.
     */
    private synchronized void dropSessionMedia() {
        // Each step below is skipped when its field is already null, so a second call only sets
        // session to null again. Because startMediaSession holds the same lock, it sees the null
        // session and closes its own socket.
        this.session=null;

        if(null!=this.mediaProcessor) {
            this.mediaProcessor.stop();
            this.mediaProcessor=null;
        }

        if(null!=this.mediaSocket) {
            this.mediaSocket.close();
            this.mediaSocket=null;
        }
    }

    public void setMediaListener(OnMediaListener onMediaListener) {
        // Replaces only the media listener; the session listener is left as it was.
        this.mediaListener=onMediaListener;
    }

    public void startCall(int sessionType, int channelId, OnSessionListener sessionListener, OnMediaListener onMediaListener) {
        // Both values are kept in fields and used only to build this request.
        this.sessionType=sessionType;
        this.channelId=channelId;
        this.sessionListener=sessionListener;
        this.mediaListener=onMediaListener;

        // The request code depends on the type: SESSION_TYPE_CALL sends session_join and every
        // other type sends session_call, with the channel id as a decimal string. Its reply is
        // handled as event 352 in handleResponse.
        this.client.sendWithUserId(352,1,this.buildCallRequest(this.sessionType,this.channelId));
    }

    public void requestSession(OnSessionListener onSessionListener, OnMediaListener onMediaListener) {
        this.sessionListener=onSessionListener;
        this.mediaListener=onMediaListener;
        // Clearing the flag makes the 350 reply create the session and open media, unlike
        // refreshSession.
        this.refreshing=false;
        this.client.sendWithUserId(350,1,this.buildCurrentSessionRequest());
    }

    public void refreshSession() {
        // The same request as requestSession, but the flag makes the 350 reply only report the
        // session; the listeners already set stay in place.
        this.refreshing=true;
        this.client.sendWithUserId(350,1,this.buildCurrentSessionRequest());
    }

    public void endSession(int type, int sessionId) {
        // The current room is left before the bye, using the current session's type and channel
        // inside sendLeaveRoom. The bye itself uses the given type and id, which need not match
        // the current session.
        if(this.room!=null) {
            this.sendLeaveRoom(this.room.roomId);
            this.room=null;
        }
        this.client.sendWithUserId(356, 1, this.buildByeRequest(type, sessionId));
    }

    public int getCompactId() {
        // Returns -1 when there is no session, so callers can tell that case from a real compact
        // id.
        if(this.session==null) {
            return -1;
        }
        return this.session.cid.getCompactId();
    }

    public boolean createRoom(int type, int channelId, int uid, int[] members) {
        // A room is only started inside the current session with the same type and channel id, and
        // only when no room exists yet; otherwise false is returned and nothing is sent.
        if(this.session!=null && this.session.cid.getType()==type && this.session.cid.getId()==channelId && this.room==null) {
            // Room id 0 marks a room the server has not yet confirmed; the 360 reply fills in the
            // real id. The local user is recorded as initiator.
            this.room=new RoomState(0,userId,members);
            // Member ids go out as decimal strings in the members array.
            this.client.sendWithUserId(360,1,buildCreateRoomRequest(type,channelId,members));
            return true;
        }
        return false;
    }

    public boolean leaveRoom(int roomId) {
        // The leave request carries the current room's id, and the room is dropped locally without
        // waiting for the 364 reply. Returns false when there is no room.
        if(this.room!=null) {
            this.sendLeaveRoom(this.room.roomId);
            this.room=null;
            return true;
        }
        return false;
    }

    public boolean isMediaActive() {
        // Without a processor there is no media, so false; otherwise the processor's sending state
        // decides.
        if(null==this.mediaProcessor) {
            return false;
        }
        return this.mediaProcessor.isSending();
    }

    public void stopMedia() {
        if(null!=this.mediaProcessor) {
            // Pauses only the sender and keeps the processor and socket; resumeMedia undoes it.
            // Both do nothing when no processor exists.
            this.mediaProcessor.pauseSender();
        }
    }

    public void resumeMedia() {
        if(null!=this.mediaProcessor) {
            this.mediaProcessor.resumeSender();
        }
    }

    public void handleMediaMessage(int eventId, int paramId, String body) {
        // The whole body is logged before parsing.
        Log.d("poc.session","processMediaMsg ev:"+eventId+" param:"+paramId+" str:"+body);

        // Every case parses the body as JSON; a JSONException is swallowed, so a malformed body
        // produces no callback. Event ids not listed here are ignored.
        switch(eventId) {
            case 416:
                try {
                    JSONObject jsonObject=new JSONObject(body);

                    int sessionId=jsonObject.getInt("session_id");
                    long id=jsonObject.getLong("tag");
                    // Only the exact text yes gives true; any other value of red_en gives false,
                    // and a missing key throws and skips the callback.
                    boolean redEn="yes".equals(jsonObject.getString("red_en"));

                    if(this.mediaListener!=null) {
                        // The tag is read as a long and narrowed to int, so only its low 32 bits
                        // reach the listener; type and id are taken from session_id through
                        // CompactID.
                        this.mediaListener.onTalkRequestConfirm(userId,CompactID.getType(sessionId),CompactID.getId(sessionId),(int)id,redEn);
                    } else {
                        Log.e("poc.session","onMediaListener is NULL.");
                    }
                } catch(JSONException e) {
                }
                break;

            case 406:
                try {
                    JSONObject jsonObject=new JSONObject(body);
                    long id=jsonObject.getLong("timestamp");
                    if(this.mediaListener!=null) {
                        // Keeps the largest timestamp seen; e.g. after 500, a later 300 leaves 500
                        // stored, though 300 is still the value passed to the listener.
                        if(id>this.lastTimestamp)
                        {
                            this.lastTimestamp=id;
                        }
                        this.mediaListener.onTalkReleaseConfirm(this.userId,(int)id);
                    }
                } catch(JSONException e) {
                }
                break;

            case 408:
                try {
                    JSONObject jsonObject=new JSONObject(body);
                    int timestamp=jsonObject.getInt("timestamp");
                    long id=jsonObject.getLong("tag");
                    int sessionId=jsonObject.getInt("session_id");
                    int speaker=jsonObject.getInt("speaker");
                    if(this.mediaListener!=null) {
                        // The timestamp is divided by 80 with integer division before it reaches
                        // the listener, e.g. 1600 becomes 20 and 1679 also becomes 20.
                        this.mediaListener.onSomeoneSpeaking(speaker,CompactID.getType(sessionId),CompactID.getId(sessionId),(int)id,timestamp/80);
                    }
                } catch(JSONException e) {
                }
                break;

            case 418:
                try {
                    JSONObject jsonObject=new JSONObject(body);
                    long id=jsonObject.getLong("tag");
                    if(this.mediaListener!=null) {
                        // The speaker reported is the one stored by the last 404 event, or 0 if
                        // none has arrived.
                        this.mediaListener.onThatoneSayOver(this.speakerId,(int)id);
                    }
                } catch(JSONException e) {
                }
                break;

            case 414:
                try {
                    JSONObject jsonObject=new JSONObject(body);
                    long id=jsonObject.getLong("timestamp");
                    if(this.mediaListener!=null) {
                        this.mediaListener.onTalkTransmitBroken(this.userId,(int)id);
                    }
                } catch(JSONException e) {
                }
                break;

            case 420:
                try {
                    JSONObject jsonObject=new JSONObject(body);
                    // Sender and receiver reports carry the same fields; only the listener method
                    // differs between 420 and 410.
                    long sn=jsonObject.getLong("max_seq");
                    int rtt=jsonObject.getInt("rtt");
                    int fraction=jsonObject.getInt("fraction");
                    int cumulate=jsonObject.getInt("cumulate");
                    int jitter=jsonObject.getInt("jitter");
                    if(this.mediaListener!=null) {
                        this.mediaListener.onMediaSenderReport(sn,rtt,fraction,cumulate,jitter);
                    }
                } catch(JSONException e) {
                }
                break;

            case 410:
                try {
                    JSONObject jsonObject=new JSONObject(body);
                    long sn=jsonObject.getLong("max_seq");
                    int rtt=jsonObject.getInt("rtt");
                    int fraction=jsonObject.getInt("fraction");
                    int cumulate=jsonObject.getInt("cumulate");
                    int jitter=jsonObject.getInt("jitter");
                    if(this.mediaListener!=null) {
                        this.mediaListener.onMediaReceiverReport(sn,rtt,fraction,cumulate,jitter);
                    }
                } catch(JSONException e) {
                }
                break;

            case 412:
                try {
                    JSONObject jsonObject=new JSONObject(body);
                    int sessionId=jsonObject.getInt("session_id");
                    if(this.mediaListener!=null) {
                        // Type and id for the listener are taken from session_id through
                        // CompactID.
                        this.mediaListener.onMediaInitializedEnd(this.userId,CompactID.getType(sessionId),CompactID.getId(sessionId));
                    }
                } catch(JSONException e) {
                }
                break;

        }

    }

    public synchronized void startMediaSession(DatagramSocket socket, String peerIp, int remotePort) {
        // Any running media processor is stopped first, so only one ever exists. This runs on the
        // worker thread once the socket is open. A session ended meanwhile gets no media, and its
        // socket is closed.
        if(null==this.session) {
            socket.close();
            this.mediaSocket=null;
            return;
        }
        if(null!=this.mediaProcessor) {
            this.mediaProcessor.stop();
            this.mediaProcessor=null;
        }

        // The processor is built with the session's type and id, read under the same lock that
        // dropSessionMedia takes, together with the address the socket is connected to.
        this.mediaProcessor=new MediaProcessor(this.userId,this.userName,this.session.cid.getType(),this.session.cid.getId(),this.sessionOption,peerIp,remotePort,socket,this.context,this.handler,this.speechMuxer);
    }

    public void handleResponse(boolean isSuccess, int eventId, int paramId, String body) {
        // Declared once and reused by several cases below.
        JSONObject jsonObject=null;
        int type=0;
        int sessionId=0;
        String reason=null;

        // Handles replies and pushes by event id. isSuccess and paramId select the success or
        // error path in the reply cases; the push cases ignore them. Most parse failures are
        // swallowed, leaving state as it was and sending no callback.
        switch(eventId) {
            case 350:
                if(isSuccess) {
                    try {
                        jsonObject=new JSONObject(body);
                        // The session field is either the text none or an object; it is compared
                        // as text first and read again as an object only when it is not none.
                        String sessionReply=jsonObject.getString("session");
                        if(sessionReply.equals("none")) {
                            this.session=null;
                            if(this.sessionListener!=null) {
                                this.sessionListener.onSessionGet(this.userId,Constant.SESSION_TYPE_NONE,0,0);
                            }
                        } else {
                            JSONObject sessionObj=jsonObject.getJSONObject("session");
                            int currentType=Constant.sessionTypeFromString(sessionObj.getString("type"));
                            // Type and id come from the session object, and the remote ip and port
                            // below are stored before createSession so the worker thread reads the
                            // new values.
                            int currentId=Utils.Integer_parseInt(sessionObj.getString("id"));

                            JSONObject ipPort=sessionObj.getJSONObject("ip_port");
                            this.remoteIp=ipPort.getString("ip");
                            this.remotePort=Utils.Integer_parseInt(ipPort.getString("port"));

                            JSONArray presences=jsonObject.getJSONArray("presences");
                            int initiator=0;
                            List<Contact> pMembers=new ArrayList<Contact>();
                            // Every presence becomes a Contact marked present, in the order the
                            // server lists them.
                            for(int i=0;i<presences.length();i++) {
                                JSONObject presence=(JSONObject)presences.get(i);
                                int id=Utils.Integer_parseInt(presence.getString("user_id"));
                                String name=presence.getString("user_name");
                                Contact mb=new Contact(id,name,1);
                                mb.isPresent=true;
                                pMembers.add(mb);
                            }

                            int roomId=0;
                            String roomIdText=jsonObject.getString("room_id");
                            // A room id other than none also means an initiator is given; for
                            // example a room_id of 12 gives roomId 12 and reads initiator, while
                            // none leaves both at 0.
                            if(!roomIdText.equals("none")) {
                                roomId=Utils.Integer_parseInt(roomIdText);
                                initiator=Utils.Integer_parseInt(jsonObject.getString("initiator"));
                            }

                            // only a public room session reports its initiator to onSessionGet
                            int sessionInitiator=0;
                            if(currentType==Constant.SESSION_TYPE_CALL) {
                                sessionInitiator=Utils.Integer_parseInt(jsonObject.getString("initiator"));
                            }

                            // A normal request creates the session and starts opening media, then
                            // reports it; a refresh only reports the values from the reply and
                            // keeps the existing session and socket.
                            if(!this.refreshing) {
                                this.createSession(currentType,currentId);
                                if(this.sessionListener!=null) {
                                    this.sessionListener.onSessionGet(userId,this.session.cid.getType(),this.session.cid.getId(),sessionInitiator);
                                }
                            } else if(this.sessionListener!=null) {
                                this.sessionListener.onSessionGet(this.userId,currentType,currentId,sessionInitiator);
                            }

                            // Without a room, the session's presences are reported only when the
                            // list is not empty.
                            if(roomIdText.equals("none")) {
                                if(this.sessionListener!=null) {
                                    if(pMembers.size()>0) {
                                        this.sessionListener.onSessionPresenceAdded(currentType,currentId,pMembers);
                                    }
                                }
                            } else {
                                // With a room, the presence ids fill both the array for RoomState
                                // and the list for the listener; the room replaces any room held
                                // before.
                                List<Integer> pIds=new ArrayList<Integer>();
                                int[] ids=new int[pMembers.size()];
                                for(int i=0;i<pMembers.size();i++) {
                                    ids[i]=pMembers.get(i).id;
                                    pIds.add(pMembers.get(i).id);
                                }

                                this.room=new RoomState(roomId,initiator,ids);
                                if(this.sessionListener!=null) {
                                    this.sessionListener.onDialogEstablished(this.userId,roomId,initiator,pIds);
                                }
                            }

                        }
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    if(this.sessionListener!=null) {
                        // On failure the listener gets user 0 and the values 1 and -1 in place of
                        // a type and session id.
                        this.sessionListener.onSessionGet(0,1,-1,0);
                    }
                }
                // Cleared on every outcome, including a parse failure, so the next 350 reply is
                // handled as a normal request.
                this.refreshing=false;
                break;

            case 352:
                if(isSuccess) {
                    // Even a successful 352 reply does not set up a session here; createSession
                    // only runs for 350, 354 and 388. paramId -1 picks the reason-based code, 7
                    // for session_already_exist and 1 otherwise.
                    if(paramId==-1) {
                        try {
                            jsonObject=new JSONObject(body);
                            String r=jsonObject.getString("reason");
                            if(r.equals("session_already_exist")) {
                                if(this.sessionListener!=null) {
                                    this.sessionListener.onSessionEstablished(0,7,-1);
                                }
                            } else {
                                if(this.sessionListener!=null) {
                                    this.sessionListener.onSessionEstablished(0,1,-1);
                                }
                            }
                        } catch(JSONException e) {
                        }
                    } else if(this.sessionListener!=null) {
                        // Any other outcome of this event reports code 1.
                        this.sessionListener.onSessionEstablished(0,1,-1);
                    }
                } else {
                    if(this.sessionListener!=null) {
                        this.sessionListener.onSessionEstablished(0,1,-1);
                    }
                }
                break;

            case 354:
            case 388:
                // paramId 0 means the session is granted: the remote address is stored, then the
                // session is created and media opening is posted before the listener hears of it.
                if(isSuccess&&paramId==0) {
                    try {
                        jsonObject=new JSONObject(body);
                        sessionId=Utils.Integer_parseInt(jsonObject.getString("session_id"));
                        JSONObject ipPort=jsonObject.getJSONObject("ip_port");
                        String typeName=jsonObject.getString("type");

                        this.remoteIp=ipPort.getString("ip");
                        this.remotePort=Utils.Integer_parseInt(ipPort.getString("port"));

                        this.createSession(Constant.sessionTypeFromString(typeName),sessionId);
                        if(this.sessionListener!=null) {
                            this.sessionListener.onSessionEstablished(userId,this.session.cid.getType(),this.session.cid.getId());
                        }
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }

                } else if(isSuccess&&paramId==-1) {
                    try {
                        jsonObject=new JSONObject(body);
                        reason=jsonObject.getString("reason");
                        // chan_not_found maps to code 5 and every other reason to 4; a reply
                        // without a reason prints its trace and reports nothing.
                        if(reason.equals("chan_not_found")) {
                            if(this.sessionListener!=null) {
                                this.sessionListener.onSessionEstablished(0,5,-1);
                            }
                        } else {
                            if(this.sessionListener!=null) {
                                this.sessionListener.onSessionEstablished(0,4,-1);
                            }
                        }
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                } else if(this.sessionListener!=null) {
                    this.sessionListener.onSessionEstablished(0,1,-1);
                }
                break;

            case 356:
                // The session, its media and its socket are dropped before the result is checked,
                // so even a failed bye leaves no local session.
                this.dropSessionMedia();

                if(isSuccess) {
                    // A successful reply with no body sends no callback; a body that fails to
                    // parse reports code 4.
                    if(body!=null) {
                        try {
                            jsonObject=new JSONObject(body);
                            type=Constant.sessionTypeFromString(jsonObject.getString("type"));
                            sessionId=Utils.Integer_parseInt(jsonObject.getString("session_id"));

                            if(this.sessionListener!=null) {
                                this.sessionListener.onSessionReleased(this.userId,type,sessionId);
                            }
                        } catch(JSONException e) {
                            if(this.sessionListener!=null) {
                                this.sessionListener.onSessionReleased(0,4,-1);
                            }
                        }
                    }
                } else if(this.sessionListener!=null) {
                    this.sessionListener.onSessionReleased(0,1,-1);
                }

                break;

            case 360:
                // Fills in the room id that createRoom left at 0 and marks the local user present
                // before the present members are reported.
                if(isSuccess&&paramId==0) {
                    try {
                        jsonObject=new JSONObject(body);
                        int roomId=Utils.Integer_parseInt(jsonObject.getString("room_id"));
                        if(this.room!=null) {
                            this.room.roomId=roomId;
                            this.room.setMemberPresence(this.userId,true);
                        }
                        if(this.room!=null&&this.sessionListener!=null) {
                            this.sessionListener.onDialogEstablished(this.userId,roomId,room.initiator,this.room.getPresentMembers());
                        }
                    } catch(JSONException e) {
                    }
                } else if(isSuccess&&paramId==-1) {
                    try {
                        jsonObject=new JSONObject(body);
                        reason=jsonObject.getString("reason");
                        int error=4;
                        // wrong_member_ship maps to code 8 and every other reason to 4; the room
                        // is dropped only once the reason has been read, so a body that fails to
                        // parse keeps it.
                        if(reason.equals("wrong_member_ship")) {
                            error=8;
                        }
                        if(this.room!=null) {
                            this.room=null;
                        }
                        if(this.sessionListener!=null) {
                            this.sessionListener.onDialogEstablished(0,error,0,null);
                        }
                    } catch(JSONException e) {
                    }
                } else {
                    // Any other outcome drops the room and reports code 1.
                    this.room=null;
                    if(this.sessionListener!=null) {
                        this.sessionListener.onDialogEstablished(0,1,0,null);
                    }
                }
                break;

            case 362:

                try {
                    jsonObject=new JSONObject(body);
                    int st=Constant.sessionTypeFromString(jsonObject.getString("type"));
                    int chanId=Utils.Integer_parseInt(jsonObject.getString("channel_id"));
                    int roomId=Utils.Integer_parseInt(jsonObject.getString("room_id"));
                    int initiator=Utils.Integer_parseInt(jsonObject.getString("initiator"));

                    // A room is adopted from the push only when none is held and the push names
                    // the current session's type and channel. acked members are marked present,
                    // pending ones absent, and other statuses are skipped.
                    if(this.room==null&&this.session!=null&&(this.session.cid.getId()==chanId&&this.session.cid.getType()==st)) {
                        this.room=new RoomState(roomId,initiator,null);
                        JSONArray array=jsonObject.getJSONArray("room_member");
                        for(int i=0;i<array.length();i++) {
                            JSONObject m=array.getJSONObject(i);
                            int id=Utils.Integer_parseInt(m.getString("id"));
                            String status=m.getString("status");
                            if(status.equals("acked")) {
                                this.room.setMemberPresence(id,true);
                            } else if(status.equals("pending")) {
                                this.room.setMemberPresence(id,false);
                            }
                        }
                    }

                    // if not in dialog, ignore it
                    if(this.room!=null) {
                        // Runs for a room just adopted and for one already held. In the second
                        // case the renew and the callback use the held room's id, not the id in
                        // the push.
                        this.renewRoom(this.session.cid.getType(),this.session.cid.getId(),this.room.roomId);

                        if(this.sessionListener!=null) {
                            this.sessionListener.onDialogEstablished(this.userId,this.room.roomId,room.initiator,this.room.getPresentMembers());
                        }
                    }
                } catch(JSONException e) {
                }
                break;

            case 364:
                if(isSuccess) {
                    try {
                        jsonObject=new JSONObject(body);
                        // The room field is not touched here; leaveRoom and endSession clear it
                        // when they send the request.
                        int roomId=Utils.Integer_parseInt(jsonObject.getString("room_id"));

                        if(this.sessionListener!=null) {
                            this.sessionListener.onDialogLeaved(this.userId,roomId);
                        }
                    } catch(JSONException e) {
                    }
                } else {
                    if(this.sessionListener!=null) {
                        this.sessionListener.onDialogLeaved(0,1);
                    }
                }
                break;

            case 368:
                try {
                    JSONObject o=new JSONObject(body);
                    int roomId=Utils.Integer_parseInt(o.getString("room_id"));
                    // A held room is left by its own id, the listener is told, and it is dropped.
                    // With no room, a leave is still sent for the pushed id; both paths call
                    // sendLeaveRoom, which reads the current session.
                    if(this.room!=null) {
                        this.sendLeaveRoom(this.room.roomId);

                        if(this.sessionListener!=null) {
                            this.sessionListener.onDialogLeaved(this.userId,this.room.roomId);
                        }
                        this.room=null;
                    } else {
                        this.sendLeaveRoom(roomId);
                    }

                } catch(JSONException e) {
                }
                break;

            case 370:
                try {
                    JSONObject o=new JSONObject(body);
                    int roomId=Utils.Integer_parseInt(o.getString("room_id"));
                    JSONArray joins=o.getJSONArray("members");
                    List<Integer> members=new ArrayList<Integer>();
                    for(int i=0;i<joins.length();i++) {
                        // Each element must be an object with a user_id string. Presence is set
                        // even when the room id does not match the held room.
                        JSONObject j=(JSONObject)joins.get(i);
                        int jId=Utils.Integer_parseInt(j.getString("user_id"));
                        members.add(jId);
                        if(this.room!=null) {
                            this.room.setMemberPresence(jId,true);
                        }
                    }

                    // The listener hears about joins only for the current room. Presence was
                    // already recorded in the local room above either way.
                    if(this.room!=null&&roomId==this.room.roomId) {
                        if(this.sessionListener!=null) {
                            this.sessionListener.onDialogPresenceAdded(this.userId,roomId,members);
                        }
                    }
                } catch(JSONException e) {
                }
                break;

            case 372:
                try {
                    JSONObject o=new JSONObject(body);
                    int roomId=Utils.Integer_parseInt(o.getString("room_id"));

                    JSONArray leaves=o.getJSONArray("member_ids");
                    List<Integer> members=new ArrayList<Integer>();
                    for(int i=0;i<leaves.length();i++) {
                        // The ids in member_ids are cast to String, so each must be a JSON string;
                        // other value kinds are not covered by the JSONException catch.
                        int mId=Utils.Integer_parseInt((String)leaves.get(i));
                        members.add(mId);
                        if(this.room!=null) {
                            this.room.setMemberPresence(mId,false);
                        }
                    }
                    // As with joins, only the held room's listener hears about leaves, though
                    // presence was updated above in any case.
                    if(this.room!=null&&roomId==this.room.roomId) {
                        if(this.sessionListener!=null) {
                            this.sessionListener.onDialogPresenceRemoved(this.userId,roomId,members);
                        }
                    }

                } catch(JSONException e) {
                }
                break;

            case 366:
                if(isSuccess&&paramId==0) {
                    try {
                        jsonObject=new JSONObject(body);
                        int roomId=Utils.Integer_parseInt(jsonObject.getString("room_id"));
                        int initiator=Utils.Integer_parseInt(jsonObject.getString("initiator"));

                        List<Integer> pMembers=new ArrayList<Integer>();
                        // Only a reply for the held room with the same initiator is compared; any
                        // other one leaves the switch through the break below without a callback.
                        if(this.room!=null&&(roomId==this.room.roomId&&initiator==this.room.initiator)) {
                            JSONArray array=jsonObject.getJSONArray("room_member");
                            for(int i=0;i<array.length();i++) {
                                JSONObject m=array.getJSONObject(i);
                                int id=Utils.Integer_parseInt(m.getString("id"));
                                String status=m.getString("status");
                                if(status.equals("acked")) {
                                    pMembers.add(id);
                                }
                            }
                        } else {
                            // if not in dialog, ignore it
                            break;
                        }

                        // compare to find different members between local and server
                        List<Integer> localMembers=this.room.getPresentMembers();
                        List<Integer> existed=new ArrayList<Integer>();
                        for(int local:localMembers) {
                            // The Object cast makes remove drop the value and not the element at
                            // that index. Ids present on both sides are taken out of the server
                            // list here and out of the local list after the loop, since removing
                            // from localMembers while iterating it would fail.
                            if(pMembers.contains(local)) {
                                existed.add(local);
                                pMembers.remove((Object)local);
                            }
                        }
                        for(Integer id:existed) {
                            localMembers.remove((Object)id);
                        }

                        // added
                        if(pMembers.size()>0) {
                            for(Integer m:pMembers) {
                                this.room.setMemberPresence(m,true);
                                Log.e("poc.session","pres add: "+m);
                            }
                            if(this.sessionListener!=null) {
                                this.sessionListener.onDialogPresenceAdded(this.userId,roomId,pMembers);
                            }
                        }

                        // removed
                        if(localMembers.size()>0) {
                            for(Integer m:localMembers) {
                                this.room.setMemberPresence(m,false);
                                Log.e("poc.session","pres remove: "+m);
                            }
                            if(this.sessionListener!=null) {
                                this.sessionListener.onDialogPresenceRemoved(this.userId,roomId,localMembers);
                            }
                        }

                    } catch(JSONException e) {
                    }
                } else if(isSuccess&&paramId==-1) {
                    // paramId -1 means the server no longer holds the room; the listener hears of
                    // the leave and the room is dropped.
                    try {
                        jsonObject=new JSONObject(body);
                        int roomId=Utils.Integer_parseInt(jsonObject.getString("room_id"));
                        if(this.sessionListener!=null) {
                            this.sessionListener.onDialogLeaved(this.userId,roomId);
                        }
                        this.room=null;
                    } catch(JSONException e) {
                    }
                } else {
                    // Any other failure reports code 1 and keeps the room.
                    if(this.sessionListener!=null) {
                        this.sessionListener.onDialogLeaved(0,1);
                    }
                }
                break;

            case 380:
                try {
                    jsonObject=new JSONObject(body);
                    int sessionType=Constant.sessionTypeFromString(jsonObject.getString("type"));
                    int chanId=Utils.Integer_parseInt(jsonObject.getString("channel_id"));
                    JSONArray presences=jsonObject.getJSONArray("members");

                    List<Contact> pMembers=new ArrayList<Contact>();
                    for(int i=0;i<presences.length();i++) {
                        JSONObject presence=(JSONObject)presences.get(i);
                        int id=Utils.Integer_parseInt(presence.getString("user_id"));
                        String name=presence.getString("user_name");
                        Contact mb=new Contact(id,name,1);
                        mb.isPresent=true;
                        pMembers.add(mb);
                    }

                    // Presences are reported only when Channel.sameCid matches the current
                    // session's cid with the pushed type and channel; pushes for other channels
                    // are parsed and dropped.
                    if(this.session!=null&&Channel.sameCid(this.session.cid,sessionType,chanId)) {
                        if(this.sessionListener!=null) {
                            this.sessionListener.onSessionPresenceAdded(sessionType,chanId,pMembers);
                        }
                    }

                } catch(JSONException e) {
                }
                break;

            case 382:
                try {
                    jsonObject=new JSONObject(body);
                    int sessionType=Constant.sessionTypeFromString(jsonObject.getString("type"));
                    int chanId=Utils.Integer_parseInt(jsonObject.getString("channel_id"));
                    JSONArray joins=jsonObject.getJSONArray("member_ids");

                    List<Integer> members=new ArrayList<Integer>();
                    for(int i=0;i<joins.length();i++) {
                        // As in event 372, each entry must be a JSON string for the cast to work.
                        int id=Utils.Integer_parseInt((String)joins.get(i));
                        members.add(id);
                    }

                    if(this.session!=null&&Channel.sameCid(this.session.cid,sessionType,chanId)) {
                        if(this.sessionListener!=null) {
                            this.sessionListener.onSessionPresenceRemoved(sessionType,chanId,members);
                        }
                    }
                } catch(JSONException e) {
                }
                break;

            case 400:
            case 402:
                try {
                    jsonObject=new JSONObject(body);
                    sessionId=Utils.Integer_parseInt(jsonObject.getString("session_id"));
                    int userId=Utils.Integer_parseInt(jsonObject.getString("user_id"));
                    if(this.mediaListener!=null) {
                        // 400 and 402 share parsing and differ only in which media callback is
                        // called.
                        if(eventId==400) {
                            this.mediaListener.onSomeoneAttempt(userId,CompactID.getType(sessionId),CompactID.getId(sessionId));
                        } else {
                            this.mediaListener.onThatAttemptQuit(userId,CompactID.getType(sessionId),CompactID.getId(sessionId));
                        }
                    }
                } catch(JSONException e) {
                }
                break;

            case 404:
                try {
                    jsonObject=new JSONObject(body);
                    int userId=Utils.Integer_parseInt(jsonObject.getString("speaker_id"));
                    // Stored before the rest is parsed, so it is kept even if a later field is
                    // missing; event 418 reads it.
                    this.speakerId=userId;
                    sessionId=Utils.Integer_parseInt(jsonObject.getString("session_id"));
                    int ssrc=Utils.Integer_parseInt(jsonObject.getString("timestamp"));
                    if(this.mediaProcessor!=null) {
                        // Nothing happens without a media processor. A return of 1 is only logged.
                        int ret=this.mediaProcessor.beginListening(sessionId,userId,ssrc);
                        if(1==ret) {
                            Log.i("poc.session","talk listen triggled SDES.");
                        }
                    }
                } catch(JSONException e) {
                }
                break;

            case 518:
                try {
                    jsonObject=new JSONObject(body);
                    sessionId=Utils.Integer_parseInt(jsonObject.getString("session_id"));
                    if(this.mediaListener!=null) {
                        this.mediaListener.onTalkRequestDeny(this.userId,CompactID.getType(sessionId),CompactID.getId(sessionId));
                    }
                } catch(JSONException e) {
                }
                break;

            case 520:
                try {
                    jsonObject=new JSONObject(body);
                    sessionId=Utils.Integer_parseInt(jsonObject.getString("session_id"));
                    if(this.mediaListener!=null) {
                        // The tag is narrowed to int as in media event 416.
                        this.mediaListener.onTalkRequestQueued(this.userId,CompactID.getType(sessionId),CompactID.getId(sessionId),(int)jsonObject.getLong("tag"));
                    }
                } catch(JSONException e) {
                }
                break;

        }
    }

    private void createSession(int type, int sessionId) {
        // Any previous session object is replaced. A reset may have stopped the worker, so a new
        // thread and handler are made before posting.
        this.session=new Session(type,sessionId);
        if(null==this.handlerThread) {
            this.handlerThread=new HandlerThread(this.threadName,0);
            this.handlerThread.start();
            this.workHandler=new SocketHandler(handlerThread.getLooper(),this.handler);
        }

        // ask the worker thread to open the media socket
        this.workHandler.obtainMessage(422,10,0).sendToTarget();
    }

    private void renewRoom(int type, int chanId, int roomId) {
        // Its reply is handled as event 366, which compares members.
        client.sendWithUserId(366,1,this.buildRenewRoomRequest(type,chanId,roomId));
    }

    private void sendLeaveRoom(int roomId) {
        // Reads the current session's type and id, so a session must exist when this is called.
        client.sendWithUserId(364,1,this.buildLeaveRoomRequest(this.session.cid.getType(),this.session.cid.getId(),roomId));
    }

    /**
     * The request carries only its code; the same object shape is sent for both a request and a
     * refresh.
     */
    public JSONObject buildCurrentSessionRequest() {
        JSONObject o=new JSONObject();
        try {
            o.put("code","get_current_session");
        } catch(JSONException e) {
        }
        return o;
    }

    private JSONObject buildCallRequest(int type, int channelId) {
        JSONObject request=new JSONObject();
        try {
            request.put("code",(type==Constant.SESSION_TYPE_CALL)? "session_join":"session_call");
            request.put("type",Constant.sessionTypeToString(type));
            request.put("channel_id",Integer.toString(channelId));
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    private JSONObject buildByeRequest(int type, int sessionId) {
        JSONObject request=new JSONObject();
        try {
            request.put("code","session_bye");
            request.put("type",Constant.sessionTypeToString(type));
            request.put("session_id",Integer.toString(sessionId));
        } catch(JSONException e) {
        }
        return request;
    }

    private JSONObject buildCreateRoomRequest(int type, int channelId, int[] members) {
        JSONObject request=new JSONObject();
        try {
            request.put("code","create_room");
            request.put("type",Constant.sessionTypeToString(type));
            request.put("channel_id",Integer.toString(channelId));

            JSONArray ids=new JSONArray();
            for(int i=0;i<members.length;i++) {
                ids.put(Integer.toString(members[i]));
            }
            request.put("members",ids);
        } catch(JSONException e) {
        }
        return request;
    }

    private JSONObject buildLeaveRoomRequest(int type, int channelId, int roomId) {
        JSONObject request=new JSONObject();
        try {
            request.put("code","leave_room");
            request.put("type",Constant.sessionTypeToString(type));
            request.put("channel_id",Integer.toString(channelId));
            request.put("room_id",Integer.toString(roomId));
        } catch(JSONException e) {
        }
        return request;
    }

    private JSONObject buildRenewRoomRequest(int type, int channelId, int roomId) {
        JSONObject request=new JSONObject();
        try {
            request.put("code","renew_room");
            request.put("type",Constant.sessionTypeToString(type));
            request.put("channel_id",Integer.toString(channelId));
            request.put("room_id",Integer.toString(roomId));
        } catch(JSONException e) {
        }
        return request;
    }

    /**
     * Runs on the worker thread's looper so socket setup stays off the caller's thread.
     */
    private class SocketHandler extends Handler {
        public SocketHandler(Looper looper, Handler toService) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Only messages with arg1 10 are handled; any other arg1 is dropped.
            switch(msg.arg1) {
                case 10:
                    this.dispatchSystemMessage(msg.what,msg.arg2);
                    break;
            }
        }

        private void dispatchSystemMessage(int what, int arg2) {
            switch(what) {
                case 422:
                    Log.i("poc.session","init media socket at "+remoteIp+":"+remotePort);

                    DatagramSocket udpSocket=null;
                    // An existing socket is closed before a new one is opened, so a second session
                    // start does not keep two sockets.
                    if(null!=mediaSocket) {
                        mediaSocket.close();
                    }

                    // The address and port are read from the outer fields when this message runs,
                    // not when it was posted.
                    udpSocket=this.openUdpSocket(remoteIp,remotePort);
                    if(null!=udpSocket) {
                        mediaSocket=udpSocket;
                        startMediaSession(mediaSocket,remoteIp,remotePort);
                    } else {
                        // On failure no media session starts and the field is left null.
                        mediaSocket=null;
                        Log.e("poc.session","get udp failed.");
                    }
                    break;

                default:
                    Log.d("poc.session","unknow system message "+what+" "+arg2);
                    break;

            }
        }

        private DatagramSocket openUdpSocket(String serverIp, int port) {
            DatagramSocket socket=null;
            InetAddress serverAddress=null;
            // any unused port pick

            try {
                // Resolution may involve a name lookup, which is why it runs here; an unknown host
                // returns null.
                serverAddress=InetAddress.getByName(serverIp);
            } catch(UnknownHostException e) {
                return null;
            }

            try {
                // The no-argument constructor binds to a free local port, and connect limits the
                // socket to the given peer; a failure in either step returns null.
                socket=new DatagramSocket();
                socket.connect(serverAddress,port);
            } catch(IOException e) {
                return null;
            }

            return socket;
        }
    }

    /**
     * Tracks one room's id, initiator and member list, where each IntStr holds a member id in i
     * and presence in b.
     */
    private class RoomState {
        public int roomId;
        public int initiator;
        public List<IntStr> members;

        public RoomState(int roomId, int initiator, int[] members) {
            this.roomId=roomId;
            this.initiator=initiator;
            this.members=new ArrayList<IntStr>();

            // An initiator above 0 is added as the first member; an initiator of 0, as used for a
            // pushed room, adds no one.
            if(initiator>0) {
                this.members.add(new IntStr(initiator,""));
            }

            // A null member array, as passed for a room built from a 362 push, adds nothing.
            if(members!=null) {
                for(int i=0;i<members.length;i++) {
                    this.members.add(new IntStr(members[i],""));
                }
            }
        }

        /**
         * Updates the first entry with this id, or appends a new one with the given presence.
         * Returns true when presence changed or the member was new, e.g. setting an already
         * present member to true returns false.
         */
        public boolean setMemberPresence(int memberId, boolean presence) {
            boolean changed=false;
            boolean found=false;
            for(IntStr p:this.members) {
                if(p.i==memberId) {
                    changed=p.b!=presence;
                    p.b=presence;
                    found=true;
                    break;
                }
            }

            if(!found) {
                IntStr newPr=new IntStr(memberId,"");
                changed=true;
                newPr.b=presence;
                this.members.add(newPr);
            }
            return changed;
        }

        /**
         * Builds a new list each call, in list order, holding ids whose presence is true; callers
         * may change it freely.
         */
        public List<Integer> getPresentMembers() {
            List<Integer> pMembers=new ArrayList<Integer>();
            for(IntStr p:this.members) {
                if(p.b) {
                    pMembers.add(p.i);
                }
            }
            return pMembers;
        }
    }

}
