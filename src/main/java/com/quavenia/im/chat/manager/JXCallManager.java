/*
 * Coordinates one-to-one audio and video calls over a Jingle session layer on an XMPP connection,
 * tracking at most one active session in a lazily created singleton. Outgoing calls pass from
 * makeVideoCall or makeVoiceCall into a JXCallSessionManager. Incoming session requests are
 * checked against the conference busy state, stored as the active session and announced by a
 * package-scoped broadcast. A one-shot Timer is armed when a call is placed, announced or ringing,
 * and cancelled on answer, connect, disconnect or hangup; when it fires it times out a session
 * that is neither active nor ended. init must run before any call can be placed, and stanzas
 * queued as failed are resent whenever the login connection reports connected.
 */
package com.quavenia.im.chat.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;

import com.quavenia.im.av.JXCallDirection;
import com.quavenia.im.av.JXCallEventListener;
import com.quavenia.im.av.JXCallType;
import com.quavenia.im.av.JXMediaPreferences;
import com.quavenia.im.av.jingle.JingleManager;
import com.quavenia.im.av.jingle.JingleSession;
import com.quavenia.im.av.jingle.JingleSessionState;
import com.quavenia.im.av.jingle.JingleSessionStateActive;
import com.quavenia.im.av.jingle.JingleSessionStateEnded;
import com.quavenia.im.av.jingle.listeners.JingleSessionListener;
import com.quavenia.im.av.jingle.listeners.JingleSessionRequestListener;
import com.quavenia.im.av.jingle.packet.JingleIQ;
import com.quavenia.im.callback.JXConnectionListener;
import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.config.ConfigProperties;
import com.quavenia.im.chat.common.config.Server;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.util.IDGenerator;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.NetworkUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.SmackConfiguration;
import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.packet.IQ;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.PeerConnection;

public class JXCallManager {
    private static final String mClassName = "JXCallManager";
    /**
     * Ring timeout used for announced incoming calls and for re-arming once the callee rings: 60 *
     * 1000 = 60000 ms, one minute.
     */
    static final long CALL_TIMEOUT_MILLIS = 60*1000;

    /**
     * Intent action sent when a remote party requests a session; the PARAMETER_ keys below name
     * its extras, of which this class fills from and callType.
     */
    public final static String ACTION_CALL_INCOMING = "com.quavenia.im.av.action.CALL_INCOMING";
    public final static String PARAMETER_CALL_TYPE = "callType";
    public final static String PARAMETER_FROM = "from";
    public final static String PARAMETER_PARTICIPANTS = "participants";
    public final static String PARAMETER_MODERATOR = "moderator";

    /**
     * Shared media settings filled once by the static initializer; iceServers grows from both the
     * config property and the public addIceServer overload.
     */
    static final JXMediaPreferences mediaPref = new JXMediaPreferences();

    /**
     * Created on first use by getInstance; the constructor is private.
     */
    private static JXCallManager instance;
    
    /**
     * Created in init and null until then; makeCall refuses to dial while it is null.
     */
    private JingleManager jingleManager = null;
    /**
     * Set by answer or by the outgoing makeCall, then closed and cleared by release.
     */
    private JXCallSessionManager callSessionManager = null;
    /**
     * Replaced by a fresh Timer in each startCallingTimer and set to null by cancelCallingTimer,
     * because a cancelled java.util.Timer cannot schedule again.
     */
    private Timer callingTimer = new Timer();
    /**
     * The one session this manager tracks; while it is non-null isBusy is true, and only release
     * clears it.
     */
    private JingleSession activeJingleSession;

    private XMPPConnection mConnection;
    /**
     * Optional app listener; every notify method checks it for null before calling.
     */
    private JXCallEventListener callEventListener;
    
    /**
     * Receives new incoming Jingle session requests from the JingleManager it is registered on in
     * init.
     */
    private JingleSessionRequestListener jingleSessionRequestListener = new JingleSessionRequestListener() {
        
        @Override
        public void sessionRequested(JingleSession session, JingleIQ iq) {
            String remoteParticipant = session.getRemoteParticipant();
            JXLog.d(JXLog.Module.call, mClassName, "sessionRequested", "sessionRequested remoteParticipant=" + remoteParticipant);

            // While a conference is busy the request is answered busy and not stored, so the
            // current call is untouched; a failure to send busy is only logged.
            if (JXConferenceManager.getInstance().isBusy()) {
                JXLog.w(JXLog.Module.call, mClassName, "sessionRequested", "client has call exist, request("+remoteParticipant+") return busy");
                try {
                    session.busy();
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.call, mClassName, "sessionRequested", "call response("+remoteParticipant+") busy exception");
                    JXLog.e(JXLog.Module.call, mClassName, "sessionRequested", e.getMessage(), e);
                }
            } else {
                // Storing the session first lets answer, reject and the timeout task find it, and
                // the listener makes close events for it reach sessionClosed.
                getInstance().setSession(session);
                session.addListener(jingleSessionListener);

                // The media name must match a JXCallType constant such as audio or video,
                // otherwise valueOf throws.
                JXCallType jxCallType = JXCallType.valueOf(session.getMediaName());
                // Besides notifying the app, this arms the one-minute ring timer.
                sendCallIncomingBroadcast(remoteParticipant, jxCallType);
            }
        }
    };

    /**
     * Forwards remote-side endings of an incoming call to the app listener; closes of outgoing or
     * no-longer-active sessions are only logged.
     */
    private JingleSessionListener jingleSessionListener = new JingleSessionListener(){
        @Override
        public void sessionClosed(JingleSession session, String reason) {
            JXLog.d(JXLog.Module.call, mClassName, "sessionClosed", "active session("+session.getSid()+") closed reason=" + reason);
            if (session.equals(activeJingleSession)) {
                if (session.isIncoming()) {
                    JXCallDirection direction = JXCallDirection.INCOMING;
                    // Only Timeout and Cancel reasons are forwarded: a reason that maps to Cancel
                    // gives notifyDisconnected(INCOMING, 1612, reason), Timeout gives 1613, and
                    // any other reason returns without notifying.
                    JingleSession.Reason state = JingleSession.Reason.valueOfReason(reason);
                    int errorCode = 0;
                    switch (state) {
                        case Timeout:
                            errorCode = 1613;
                            break;
                        case Cancel:
                            errorCode = 1612;
                            break;
                        default:
                            return;
                    }
                    JXCallManager.getInstance().notifyDisconnected(direction, errorCode, reason);
                }
            }
        }
    };

    /**
     * Stanzas queued by addFailedIQ for resending on the next connected event; the copy-on-write
     * list lets other threads add while a resend loop walks it.
     */
    private List<IQ> failedIQList = new CopyOnWriteArrayList<>();

    static {
        // Runs when the class is first loaded, before any instance exists, so mediaPref is
        // complete before the first session is created.
        loadConfig();
    }

    /**
     * Fixed defaults: 15 fps video at 320x240, bitrate caps of 320 for video and 32 for audio,
     * Opus audio, sending as well as receiving, and no hardware video codec.
     */
    private static void loadConfig() {
        mediaPref.videoFps = 15;
        mediaPref.videoMaxBitrate = 320;
        mediaPref.audioMaxBitrate = 32;
        mediaPref.audioCodec = "opus";
        mediaPref.recvOnly = false;
        mediaPref.videoCodecHwAcceleration = false;
        mediaPref.videoWidth = 320;
        mediaPref.videoHeight = 240;

        try {
            // The ice property is a semicolon-separated list of ip|port|username|password entries;
            // empty pieces, such as after a trailing semicolon, are skipped, and any exception
            // here is logged and leaves only the defaults.
            String ice = ConfigProperties.getInstance().getProperty("ice");
            if (!TextUtils.isEmpty(ice)) {
                String[] iceArray = ice.split(";");
                for (String ice_string : iceArray) {
                    if (!TextUtils.isEmpty(ice_string)) {
                        addIceServer(ice_string);
                    }
                }
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.call, mClassName, "loadConfig", e.getMessage(), e);
        }
    }

    private static void addIceServer(String ice) {
        try {
            // format example: ip|port|username|password
            String[] ipInfo = ice.split("[|]");
            // The pipe is wrapped in a character class because a bare | is regex alternation;
            // entries without exactly four fields are ignored, and a non-numeric port makes
            // parseInt throw, which is logged and skips that entry.
            if (ipInfo != null && ipInfo.length == 4) {
                addIceServer(ipInfo[0],
                        Integer.parseInt(ipInfo[1]),
                        ipInfo[2],
                        ipInfo[3]);
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.call, mClassName, "addIceServer", "add ice exception");
            JXLog.e(JXLog.Module.call, mClassName, "addIceServer", e.getMessage(), e);
        }
    }
    
    private static void addIceServer(String ip, int port, String username, String password) {
        // Entries lacking an ip, username or password are logged and dropped; the port is not
        // checked.
        if (TextUtils.isEmpty(ip)) {
            JXLog.e(JXLog.Module.call, mClassName, "addIceServer", "ip is empty, add ice failed");
            return;
        } else if (TextUtils.isEmpty(username)) {
            JXLog.e(JXLog.Module.call, mClassName, "addIceServer", "username is empty, add ice failed");
            return;
        } else if (TextUtils.isEmpty(password)) {
            JXLog.e(JXLog.Module.call, mClassName, "addIceServer", "password is empty, add ice failed");
            return;
        }
        
        // Each host is registered twice, as stun: and turn: URIs with the same credentials; host h
        // and port 3478 give stun:h:3478 and turn:h:3478.
        PeerConnection.IceServer stunIceServer = new PeerConnection.IceServer("stun:"+ip+":"+port, username, password);
        PeerConnection.IceServer turnIceServer = new PeerConnection.IceServer("turn:"+ip+":"+port, username, password);
        mediaPref.iceServers.add(stunIceServer);
        mediaPref.iceServers.add(turnIceServer);
    }

    /**
     * Registers server-supplied hosts with default credentials appkey_servername and the given
     * password, so appkey a1 and servername s1 give username a1_s1, unless a host's extend field
     * carries its own pair.
     */
    public static void addIceServer(String appkey, String servername, String password, List<Server.Host> list) {
        if (TextUtils.isEmpty(appkey)) {
            JXLog.w(JXLog.Module.call, mClassName, "addIceServer", "appkey is empty");
            return;
        }
        if (list.isEmpty()) {
            JXLog.w(JXLog.Module.call, mClassName, "addIceServer", "ice list is empty");
            return;
        }
        String username = appkey + "_" + servername;
        for(Server.Host host : list) {
            String ip = host.ip;
            int port = host.port;
            String extend = host.extend;
            if (!TextUtils.isEmpty(extend)) {
                // Everything after the first = is split on commas, so k=u,p yields u and p;
                // anything that does not give exactly two non-empty parts falls through to the
                // default credentials.
                int index = extend.indexOf("=");
                if (index > -1) {
                    String extendPassword = extend.substring(index+1);
                    String[] passwordArray = extendPassword.split(",");
                    if (passwordArray != null && passwordArray.length == 2 &&  !TextUtils.isEmpty(passwordArray[0])
                            && !TextUtils.isEmpty(passwordArray[1])){
                        addIceServer(ip, port, passwordArray[0], passwordArray[1]);
                        continue;
                    }
                }
            }
            addIceServer(ip, port, username, password);
        }
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized JXCallManager getInstance() {
        if (instance == null) {
            instance = new JXCallManager();
        }
        return instance;
    }

    private JXCallManager() {
    }
    
    @SuppressLint("NewApi")
    private boolean makeCall(Context context, GLSurfaceView glSurfaceView, String username, String mediaName) {
        boolean isCalling = false;
        boolean isConnected = JXEntityFactory.getInstance().getSession().isConnected();

        if (null != jingleManager && isConnected) {
            String userJid = JIDUtil.getJidFromUsername(username);
            JXCallType callType = JXCallType.valueOf(mediaName);
            isCalling = makeCall(context, glSurfaceView, userJid, callType);
        } else {
            JXLog.e(JXLog.Module.call, mClassName, "makeCall", "connection not connected");

            // With no call placed, a supplied surface still gets an OpenGL ES 2 context and an
            // EmptyRenderer; per GLSurfaceView rules the client version must precede setRenderer,
            // and setRenderMode must follow it.
            if (glSurfaceView != null) {
                glSurfaceView.setPreserveEGLContextOnPause(true);
                glSurfaceView.setEGLContextClientVersion(2);
                glSurfaceView.setRenderer(new EmptyRenderer());
                glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            }
        }
        return isCalling;
    }
    
    /**
     * Clears local call state only: stops the timer, closes the call session manager and drops the
     * active session, which makes isBusy false; exceptions are logged so the callers' finally
     * blocks complete.
     */
    private void release() {
        try {
            cancelCallingTimer("destroy");

            if (null != callSessionManager) {
                callSessionManager.close();
                callSessionManager = null;
            }
            if (null != activeJingleSession) {
                activeJingleSession = null;
            }
        } catch(Exception e) {
            JXLog.e(JXLog.Module.call, mClassName, "release", e.getMessage(), e);
        }
    }
    /**
     * Called from the connection listener's onConnected, using the connection stored by init.
     */
    private void resendFailedIQOnConnected() {
        // resend
        JXLog.d("resend failed iqs");
        if(failedIQList == null || failedIQList.isEmpty()){
            return;
        }
        // CopyOnWriteArrayList iterates over a snapshot, so adds from other threads cannot break
        // the loop. A stanza whose send fails is logged and still removed from the list.
        for(IQ iq : failedIQList){
            JXLog.d("onconnected resend iq\r\n" + iq.toString());
            try {
                mConnection.sendStanza(iq);
            } catch (SmackException.NotConnectedException e) {
                JXLog.e(e.getMessage(), e);
            }
            failedIQList.remove(iq);
        }
    }

    /**
     * Stores a local call record as a delivered, not yet displayed single-chat message; audio and
     * audio_conf map to VOICE_CALL, video and video_conf to VIDEO_CALL, and any other type falls
     * back to VOICE_CALL.
     */
    public static void saveCallMessage(JXCallType callType, JXCallDirection type, String from, String info) {
        JXMessage.Type messageType;
        switch (callType) {
            case audio:
            case audio_conf:
                messageType = JXMessage.Type.VOICE_CALL;
                break;
            case video:
            case video_conf:
                messageType = JXMessage.Type.VIDEO_CALL;
                break;
            default:
                messageType = JXMessage.Type.VOICE_CALL;
        }

        JXMessage.ChatType chatType = JXMessage.ChatType.SINGLE_CHAT;
        // The result is cast to TextMessage, so createMessage must return one for both call
        // message types or a ClassCastException follows.
        TextMessage message = (TextMessage) JXMessageUtil.createMessage(messageType, IDGenerator.createMessageId());
        message.setChatType(chatType);
        message.setStatus(JXMessage.Status.DELIVERED);
        message.setDisplayed(JXMessage.NOT_DISPLAYED);
        message.setBarCycle(-1);
        message.setDate(System.currentTimeMillis());
        String user = JXEntityFactory.getInstance().getSession().getCurrentUsername();

        JXMessage.Direction direct;
        // For incoming calls the names are swapped so the remote party is the sender: current user
        // u1 and from u2 give from=u2, to=u1 with RECEIVE, while an outgoing call gives from=u1,
        // to=u2 with SEND.
        if (JXCallDirection.INCOMING == type) {
            direct = JXMessage.Direction.RECEIVE;
            String temp = user;
            user = from;
            from = temp;
        } else {
            direct = JXMessage.Direction.SEND;
        }
        message.setDirect(direct);
        message.setFrom(user);
        message.setTo(from);
        message.setContent(info);
        JXMessageUtil.saveMessage(message);
    }

    /**
     * Announces an incoming call to the configured package only, passing the bare username taken
     * from the JID and the call type name.
     */
    private void sendCallIncomingBroadcast(String remoteParticipant, JXCallType jxCallType) {
        JXLog.d(JXLog.Module.call, mClassName, "sendCallIncomingBroadcast", "send call incoming broadcast from="
                +remoteParticipant + ", type="+jxCallType.name());
        Context context = JXApplication.getInstance().getContext();
        if (null != context) {
            Intent incomingBroadcastIntent = new Intent(ACTION_CALL_INCOMING);
            incomingBroadcastIntent.setPackage(JXConfigManager.getInstance().getPackageName());
            incomingBroadcastIntent.putExtra(PARAMETER_FROM, JIDUtil.getUsernameFromJid(remoteParticipant));
            incomingBroadcastIntent.putExtra(PARAMETER_CALL_TYPE, jxCallType.name());
            context.sendBroadcast(incomingBroadcastIntent);

            // The ring timer is armed only after the broadcast goes out; with a null context
            // nothing is announced and no timeout is set, although the session stays stored.
            startCallingTimer(CALL_TIMEOUT_MILLIS);
        } else {
            JXLog.e(JXLog.Module.call, mClassName, "sendCallIncomingBroadcast", "send call incoming broadcast failed, context is null");
        }
    }

    private void setSession(JingleSession session) {
        this.activeJingleSession = session;
    }
    
    /**
     * Arms a one-shot task after delay milliseconds on a new Timer; notifyRinging cancels the
     * previous timer before re-arming.
     */
    private void startCallingTimer(long delay) {
        try {
            JXLog.d(JXLog.Module.call, mClassName, "startCallingTimer", "start calling timer delay="+delay);
            callingTimer = new Timer();
            TimerTask timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    JXLog.d(JXLog.Module.call, mClassName, "startCallingTimer", "make call timeout~" + String.valueOf(getInstance().activeJingleSession));

                    try {
                        // The task reads the active session when it fires, not when it was
                        // scheduled, and calls timeout only if that session is neither active nor
                        // ended, so a connected or finished call is left alone.
                        if (null != getInstance().activeJingleSession) {
                            JingleSessionState current = getInstance().activeJingleSession.getSessionState();
                            JXLog.d(JXLog.Module.call, mClassName, "startCallingTimer", "session state"+current);
                            if (JingleSessionStateActive.getInstance() != current && JingleSessionStateEnded.getInstance() != current) {
                                getInstance().activeJingleSession.timeout();
                            }
                        } else {
                            JXLog.d(JXLog.Module.call, mClassName, "startCallingTimer", "activeJingleSession is null");
                        }
                    } catch (Exception e) {
                        JXLog.e(JXLog.Module.call, mClassName, "startCallingTimer", e.getMessage(), e);
                    }
                }
            };
            // Timer.schedule throws for a negative delay; that is caught and logged below.
            callingTimer.schedule(timeoutTask, delay);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.call, mClassName, "startCallingTimer", e.getMessage(), e);
        }
    }

    /**
     * Queued stanzas are resent by resendFailedIQOnConnected on the next connected event.
     */
    public void addFailedIQ(IQ iq){
        failedIQList.add(iq);
    }
    
    /**
     * Answer current incoming call
     * @param context current application context 
     * @param glSurfaceView {@link GLSurfaceView}
     * @return <code>true</code> for success, <code>false</code> for failure
     */
    public boolean answer(Context context, GLSurfaceView glSurfaceView) {
        boolean isAnswered = false;
        if (null == activeJingleSession) {
            JXLog.e(JXLog.Module.call, mClassName, "answer", "no incoming session exist");
        } else {
            // Answering needs both a stored session and an active network; the ring timer is
            // cancelled first so it cannot time out the session while it is being accepted, and
            // the result is acceptCall's.
            if (NetworkUtil.isActive(context)) {
                cancelCallingTimer("answer");
                JXCallType jxCallType = JXCallType.valueOf(activeJingleSession.getMediaName());
                callSessionManager = JXCallSessionManager.takeIncomingCall(activeJingleSession);
                isAnswered = callSessionManager.acceptCall(context, glSurfaceView, jxCallType);
            } else {
                JXLog.e(JXLog.Module.call, mClassName, "answer", "network is disconnect");
            }
        }

        return isAnswered;
    }

    /**
     * A second call finds the timer already null and only logs, so repeated cancels are harmless;
     * the reason text goes only to the log.
     */
    void cancelCallingTimer(String reason) {
        if (null != callingTimer) {
            JXLog.d(JXLog.Module.call, mClassName, "cancelCallingTimer", "cancel calling timer reason=" + reason);
            callingTimer.cancel();
            callingTimer = null;
        } else {
            JXLog.d(JXLog.Module.call, mClassName, "cancelCallingTimer", "calling timer has canceled");
        }
    }
    
    /**
     * Hang up current call.
     * @return <code>true</code> for success, <code>false</code> for failure
     */
    public boolean hangup() {
        JXLog.d(JXLog.Module.call, mClassName, "hangup", "hangup invoke " + activeJingleSession);

        // The signalling runs on JXAsyncService, so this returns true at once whatever the
        // outcome.
        JXAsyncService.getInstance().asyncExecute(new Runnable(){
            public void run() {
                try {
                    cancelCallingTimer("hangup");

                    if (null != activeJingleSession) {
                        // Active sessions and unanswered incoming ones are hung up; an outgoing
                        // session that never became active is cancelled.
                        if (JingleSessionStateActive.getInstance() == activeJingleSession.getSessionState()) {
                            activeJingleSession.hangup();
                        } else if (activeJingleSession.isIncoming()) {
                            activeJingleSession.hangup();
                        } else {
                            activeJingleSession.cancel();
                        }
                    }
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.call, mClassName, "hangup", "hangup call exception");
                    JXLog.e(JXLog.Module.call, mClassName, "hangup", e.getMessage(), e);
                } finally {
                    // release runs even after an exception, so local state is always cleared.
                    release();
                }
            }
        });

        return true;
    }

    public boolean iceConnectFailed() {
        JXLog.d(JXLog.Module.call, mClassName, "iceConnectFailed", "hangup invoke " + activeJingleSession);

        // Runs asynchronously: the session is marked disconnected, then local state is released in
        // finally; the return value is always true.
        JXAsyncService.getInstance().asyncExecute(new Runnable(){
            public void run() {
                try {
                    if (null != activeJingleSession) {
                        activeJingleSession.disconnected();
                    }
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.call, mClassName, "iceConnectFailed", "ice connect failed exception");
                    JXLog.e(JXLog.Module.call, mClassName, "iceConnectFailed", e.getMessage(), e);
                } finally {
                    release();
                }
            }
        });

        return true;
    }

    /**
     * Must run before calls can be placed: creates the JingleManager on the connection, registers
     * the request listener, initializes the conference manager on the same connection and
     * subscribes to login events for resending.
     */
    synchronized void init(XMPPConnection connection) {
        mConnection = connection;
        jingleManager = new JingleManager(mConnection);
        jingleManager.addJingleSessionRequestListener(jingleSessionRequestListener);

        JXConferenceManager.getInstance().init(mConnection);
        JXImManager.Login.getInstance().addConnectionListener(mConnectionListener);
    }
    
    public boolean isBusy() {
        // Covers both directions, from the moment a session is stored until release clears it.
        return activeJingleSession != null;
    }

    boolean makeCall(Context context, GLSurfaceView glSurfaceView, String userJid, JXCallType jxCallType) {
        // The outgoing session is stored before startCall so hangup and the timer task see it
        // while the call starts; the first timeout is Smack's default packet reply timeout,
        // replaced by the one-minute ring timeout once notifyRinging runs.
        callSessionManager = JXCallSessionManager.createOutgoingCall(jingleManager, userJid, jxCallType.name());
        setSession(callSessionManager.getCurrentJingleSession());
        boolean calling = callSessionManager.startCall(context, glSurfaceView, jxCallType);
        startCallingTimer(SmackConfiguration.getDefaultPacketReplyTimeout());
        return calling;
    }
    
    /**
     * Make a video call to an account by JXCallManager.
     * @param context current application context
     * @param glSurfaceView {@link GLSurfaceView}
     * @param username The username of the remote user. 
     * @return <code>true</code> means operation succeed, <code>false</code> means operation failed.
     */
    public boolean makeVideoCall(Context context, GLSurfaceView glSurfaceView, String username) {
        // Goes through the private String overload, which checks the connection and maps the
        // username to a JID.
        return makeCall(context, glSurfaceView, username, JXCallType.video.name());
    }
    
    /**
     * Make a voice call to an account by JXCallManager.
     * @param context current application context
     * @param username The username of the remote user. 
     * @return <code>true</code> means operation succeed, <code>false</code> means operation failed.
     */
    public boolean makeVoiceCall(Context context, String username) {
        // Voice calls pass no surface, so the fallback GL setup in the private makeCall is
        // skipped.
        return makeCall(context, null, username, JXCallType.audio.name());
    }
    
    void notifyBusy() {
        if (null != callEventListener) {
            callEventListener.onBusy();
        }
    }

    void notifyConnected() {
        // Cancelling here keeps the timeout task from acting on a call that has connected.
        cancelCallingTimer("connected");
        if (null != callEventListener) {
            callEventListener.onConnected();
        }
    }

    void notifyDisconnected(JXCallDirection direction, int errorCode, String info) {
        // The info string doubles as the timer-cancel reason, which is only logged.
        cancelCallingTimer(info);
        if (null != callEventListener) {
            callEventListener.onDisconnected(direction, errorCode, info);
        }
    }
    
    void notifyNetworkChanged() {
        if (null != callEventListener) {
            callEventListener.onNetworkChanged();
        }
    }

    void notifyReconnectionSuccess() {
        if (null != callEventListener) {
            callEventListener.onReconnectionSuccess();
        }
    }

    void notifyRinging() {
        // Ringing restarts the countdown, replacing the shorter reply timeout from makeCall with
        // the 60 s ring timeout.
        cancelCallingTimer("ringing");
        startCallingTimer(CALL_TIMEOUT_MILLIS);
        if (null != callEventListener) {
            callEventListener.onRinging();
        }
    }

    public boolean onDestroy() {
        // Clears local state without signalling the remote side; always returns true.
        release();
        return true;
    }

    /**
     * Reject current incoming call.
     * @return <code>true</code> for success, <code>false</code> for failure
     */
    public boolean reject() {
        // Runs asynchronously and returns true at once; any exception from reject is logged and
        // release still runs in finally.
        JXAsyncService.getInstance().asyncExecute(new Runnable(){
            public void run() {
                try {
                    activeJingleSession.reject();
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.call, mClassName, "reject", "reject call exception");
                    JXLog.e(JXLog.Module.call, mClassName, "reject", e.getMessage(), e);
                } finally {
                    release();
                }
            }
        });

        return true;
    }
    
    public void removeCallEventListener() {
        // Only one listener is held; setCallEventListener replaces any previous one.
        callEventListener = null;
    }
    
    public void setCallEventListener(JXCallEventListener listener) {
        callEventListener = listener;
    }

    /**
     * Switch camera between Front and Back cameras.
     */
    public void switchCamera () {
        // Requires a call in progress, since callSessionManager is set only by answer or makeCall
        // and cleared by release.
        callSessionManager.switchCamera();
    }

    /**
     * Registered in init; only onConnected acts, resending queued stanzas, while reconnecting and
     * disconnect events are ignored here.
     */
    private JXConnectionListener mConnectionListener = new JXConnectionListener() {

        @Override
        public void onReconnecting() {

        }

        @Override
        public void onConnected() {
            resendFailedIQOnConnected();
        }

        @Override
        public void onDisconnectioned(int reason) {

        }

    };
}
