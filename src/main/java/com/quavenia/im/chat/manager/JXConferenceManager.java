/*
 * Runs group audio and video conferences over XMPP. Starting one asks the REST service for a
 * conference id, sends a Jingle session-invite IQ and a group-chat invite that carries a
 * conference extension, then opens the media call through JXCallManager. An incoming invite goes
 * through onConferenceIncoming. That method either answers busy, or records the ids, broadcasts an
 * intent and arms a 60-second timer that answer(), reject() or releaseConference() cancel. Member
 * presences and termination reports are checked against the recorded ids before listeners hear of
 * them. init() supplies the connection that isConnected() and the IQ send use, and registers the
 * parsers and presence listener.
 */
package com.quavenia.im.chat.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;

import com.quavenia.im.av.JXCallType;
import com.quavenia.im.av.JXConferenceEventListener;
import com.quavenia.im.av.JXParticipant;
import com.quavenia.im.av.jingle.JingleActionEnum;
import com.quavenia.im.av.jingle.JingleSession;
import com.quavenia.im.av.jingle.packet.JingleIQ;
import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.ConferenceExtensionProvider;
import com.quavenia.im.chat.common.message.ConferencePtcptExtensionProvider;
import com.quavenia.im.chat.common.message.ConferenceTerminationExtensionProvider;
import com.quavenia.im.chat.common.message.JXConferenceExtension;
import com.quavenia.im.chat.common.message.JXConferencePtcptExtension;
import com.quavenia.im.chat.common.message.JXConferenceTerminationExtension;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.NetworkUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.filter.StanzaExtensionFilter;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Presence;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smack.provider.ProviderManager;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Singleton reached through getInstance(); its fields hold one group id, one conference id and one
 * media name, so it tracks one ringing or active conference at a time.
 */
public class JXConferenceManager {

    /**
     * Created lazily by getInstance() under the class lock.
     */
    private static JXConferenceManager instance;

    private final String mClassName = "JXConferenceManager";

    /**
     * 会议来电广播，接收电话创建时请注册broadcast receiver，并处理接收请求
     */
    public static final String ACTION_CONFERENCE_INCOMING = "com.quavenia.im.av.action.CONFERENCE_INCOMING";

    /**
     * Set only by init(); while it is null, isConnected() returns false.
     */
    private XMPPConnection mConnection;
    /**
     * Group id as the caller or the invite gave it, either a username or a JID;
     * getJidFromGroupId() turns it into a JID only where one is needed.
     */
    private String mGroupId;
    /**
     * Conference id as the REST service returns it (a username); getJidFromUsername() turns it
     * into the call target when a call is placed.
     */
    private String mConferenceId;
    /**
     * Holds a JXCallType constant's name, either from startVideo/startAudio or from an invite;
     * answer() parses it back with valueOf().
     */
    private String mMediaName;
    /**
     * start() stores a copy of the caller's list, but onConferenceIncoming() stores the list it
     * receives as is, so a later clear() empties that list too.
     */
    private List<String> mParticipants;
    /**
     * Non-null only while an incoming invite is ringing; cancelIncomingCallTimer() cancels it and
     * sets it back to null.
     */
    private Timer incomingCallTimer;
    /**
     * True once the local user is in the call, after a successful start() or answer(). It selects
     * which termination reasons onTermination() acts on and whether a termination send clears the
     * ids.
     */
    private boolean isActived = false;

    /**
     * REST calls run on this pool, but each public caller then waits on Future.get(), so those
     * methods still block until the REST call returns or throws.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Copy-on-write, so a listener can register or unregister while a notify loop runs; each loop
     * iterates the snapshot taken when it started.
     */
    private List<JXConferenceEventListener> conferenceEventListeners = new CopyOnWriteArrayList<>();

    private JXConferenceManager(){

    }

    /**
     * Maps member presences to listener calls: the conference username comes from the stanza's
     * sender, the participant from the extension. available means joined, unavailable means left,
     * and other types are ignored.
     */
    private StanzaListener conferenceParticipantPresenceListener = new StanzaListener(){

        @Override
        public void processPacket(Stanza stanza) throws SmackException.NotConnectedException {

            if(stanza instanceof Presence){
                Presence presence = (Presence)stanza;
                try{
                    // The cast relies on the member-item parser registered in init(); any
                    // ClassCastException or parse problem lands in the catch below.
                    JXConferencePtcptExtension memberExt = (JXConferencePtcptExtension)presence.getExtension("item","jx:conference:member");
                    if(memberExt != null){
                        String conferenceUsername = JIDUtil.getUsernameFromJid(presence.getFrom());
                        String participantUsername = JIDUtil.getUsernameFromJid(memberExt.getUsername());
                        Presence.Type type = presence.getType();
                        switch (type){
                            case available:
                                JXLog.d(JXLog.Module.call,mClassName,"processPacket","participant on joined " + conferenceUsername + "," + participantUsername);
                                participantOnJoined(conferenceUsername,participantUsername);
                                break;
                            case unavailable:
                                JXLog.d(JXLog.Module.call,mClassName,"processPacket","participant on left " + conferenceUsername + "," + participantUsername);
                                participantOnLeft(conferenceUsername,participantUsername);
                                break;
                            default:
                                break;
                        }
                    }

                }catch (Exception e){
                    JXLog.e(JXLog.Module.call,mClassName,"processPacket", e.getMessage(), e);
                }
            }
        }
    };

    /**
     * Stores the connection, then registers the three extension parsers before adding the
     * listener, so member presences already parse into JXConferencePtcptExtension when they reach
     * it.
     */
    void init(XMPPConnection connection){
        mConnection = connection;
        // Registered here, where the conference starts working, so the parsers do not depend on
        // the order in which MessageManager and the entity factory load.
        ProviderManager.addExtensionProvider("participants", "jx:groupchat:conference", new ConferenceExtensionProvider());
        ProviderManager.addExtensionProvider("item", "jx:conference:member", new ConferencePtcptExtensionProvider());
        ProviderManager.addExtensionProvider("termination", "jx:groupchat:conference", new ConferenceTerminationExtensionProvider());
        // Filters on the same element name and namespace as the member parser, so the listener
        // sees only presences that carry a conference member item.
        StanzaExtensionFilter filter = new StanzaExtensionFilter("item","jx:conference:member");
        mConnection.addSyncStanzaListener(conferenceParticipantPresenceListener,filter);
    }

    /**
     * 获取conferenceManager实例
     *
     * @return JXConferenceManager
     */
    public static synchronized JXConferenceManager getInstance(){
        // The synchronized method keeps two threads from each creating an instance.
        if(null == instance){
            instance = new JXConferenceManager();
        }
        return instance;
    }

    /**
     * 发起视频会议
     *
     * @param context Activity对象
     * @param groupId 群id,可以是群username或者是群jid
     * @param participants 邀请成员id列表其类型影响入会类型(普通成员,群主,管理员)
     * @return {@code true} 成功，{@code false} 失败
     */
    public boolean startVideo(final Context context, GLSurfaceView remoteSurface,final String groupId, final List<String> participants){
        // Video passes the remote surface through; startAudio passes null, which also changes how
        // start() behaves while offline.
        return start(context,remoteSurface,JXCallType.video_conf.name(),groupId,participants);
    }


    /**
     * 发起音频会议
     *
     * @param context Activity对象
     * @param groupId 群id,可以是群username或者是群jid
     * @param participants 邀请成员id列表其类型影响入会类型(普通成员,群主,管理员)
     * @return {@code true} 成功，{@code false} 失败
     */
    public boolean startAudio(final Context context,final String groupId, List<String> participants){
        return start(context,null,JXCallType.audio_conf.name(),groupId,participants);
    }

    @SuppressLint("NewApi")
    private boolean start(final Context context,GLSurfaceView remoteSurface, String mediaName, final String groupId, List<String> participants){

        boolean result = false;
        // Offline with a surface: the surface gets an EmptyRenderer and start returns false at
        // once. Offline without a surface: control falls through to the REST request below.
        if(!isConnected()){
            JXLog.e(JXLog.Module.call,mClassName,"start","connection not connected");
            if(remoteSurface != null){
                // GLSurfaceView needs the EGL client version set before setRenderer(), and
                // setRenderMode() only after it, so these calls must stay in this order.
                remoteSurface.setPreserveEGLContextOnPause(true);
                remoteSurface.setEGLContextClientVersion(2);
                remoteSurface.setRenderer(new EmptyRenderer());
                remoteSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                return result;
            }
        }
        try{

            Callable<String> creator = new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return JXConferenceRestManager.getInstance().apply();
                }
            };
            Future<String> conferenceFuture = executor.submit(creator);
            // get() blocks until apply() finishes. An exception from apply() arrives as an
            // ExecutionException and goes to the catch, so no IQ or invite is sent.
            String conferenceId = conferenceFuture.get();
            // The IQ and the call use the JID form, while the invite carries the bare id that
            // receivers store as mConferenceId.
            String conferenceJid = JIDUtil.getJidFromUsername(conferenceId);
            sendCreateConferenceIq(groupId,conferenceJid,mediaName);
            // Members is null because a new conference has no recorded participants yet.
            sendInviteMessage(groupId,conferenceId,mediaName,participants,null);

            //create p2p session
            JXCallType mediaType = JXCallType.valueOf(mediaName);
            result = JXCallManager.getInstance().makeCall(context,remoteSurface, conferenceJid,mediaType);
            // The fields are recorded only when no earlier step threw and makeCall() succeeded, so
            // a failed start leaves this manager idle.
            if(result){
                mGroupId = groupId;
                mConferenceId = conferenceId;
                mMediaName = mediaName;
                isActived = true;
                // A copy is kept, so a later clear() in releaseConference() or a termination
                // leaves the list the caller passed in as it was.
                mParticipants = participants == null ? null : new ArrayList<String>(participants);
            }
        }catch (Exception e){
            result = false;
            JXLog.e(JXLog.Module.call,mClassName,"start", e.getMessage(), e);
        }
        return result;
    }

    /**
     * conference call incoming, auto reject the incoming call
     * @param groupId
     * @param conferenceId
     */
    private void busy(String groupId, String conferenceId) throws Exception{
        terminate(groupId,conferenceId, JingleSession.Reason.Busy.value());
    }

    /**
     * terminate the conference call
     * @param groupId
     * @param conferenceId
     */
    private void terminate(String groupId, String conferenceId, String reason)throws Exception{
        TextMessage msg = JXMessageUtil.createSendTextMessage(JXMessage.ChatType.GROUP_CHAT,groupId,"",-1);

        MultiUserChat muc = JXImManager.GroupChat.getInstance().getMultiUserChat(groupId);
        if(!muc.isJoined()){
            JXImManager.GroupChat.getInstance().join(groupId);
        }
        JXConferenceTerminationExtension terminationExt = new JXConferenceTerminationExtension();
        terminationExt.setConferenceId(conferenceId);
        terminationExt.setReason(reason);
        sendConferenceTerminationByXmpp(muc, msg, terminationExt);
    }

    private boolean isConnected(){
        // All three must hold: init() has run, the socket is up, and login finished.
        return mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated();
    }

    /**
     * participants are the users being invited now; currentParticipants, sent as members, are
     * those already recorded. The caller is the current XMPP username.
     */
    private void sendInviteMessage(String groupId, String conferenceId,String mediaName,final List<String> participants, List<String> currentParticipants) throws JXException {
        TextMessage msg = JXMessageUtil.createSendTextMessage(JXMessage.ChatType.GROUP_CHAT,groupId,"",-1);

        MultiUserChat muc = JXImManager.GroupChat.getInstance().getMultiUserChat(groupId);
        if(!muc.isJoined()){
            JXImManager.GroupChat.getInstance().join(groupId);
        }

        String caller =  JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
        JXConferenceExtension conferenceExt = new JXConferenceExtension();
        conferenceExt.setConferenceId(conferenceId);
        conferenceExt.setCallType(mediaName);
        conferenceExt.setMembers(currentParticipants);
        conferenceExt.setParticipants(participants);
        conferenceExt.setCaller(caller);
        sendConferenceMessageByXmpp(muc,msg,conferenceExt);
        JXLog.d(JXLog.Module.call,mClassName,"invite","invite to join conference " + participants);
    }

    /**
     * 邀请成员进入会议
     * @param participants
     */
    public void invite(final List<String> participants){
        // A null or empty list does nothing, not even a log line.
        if(null == participants || participants.isEmpty()){
            return;
        }
        JXLog.e(JXLog.Module.call,mClassName,"invite","mGroupId=" + mGroupId + ",mConferenceId=" + mConferenceId);
        // The ids and media name are copied before going async, so a release in between does not
        // change them. mParticipants, though, is read only when the task runs.
        if(mGroupId != null && mConferenceId != null){
            final String groupId = mGroupId;
            final String conferenceId = mConferenceId;
            final String mediaName = this.mMediaName;
            JXAsyncService.getInstance().asyncExecute(new Runnable() {
                @Override
                public void run() {
                    try{
                        sendInviteMessage(groupId,conferenceId,mediaName,participants,mParticipants);
                    }catch (Exception e){
                        JXLog.e(JXLog.Module.call,mClassName,"invite",e.getMessage(),e);
                    }

                }
            });
        }else{
            JXLog.e(JXLog.Module.call,mClassName,"invite","invite failed not in conference");
        }
    }

    /**
     * 接收会议
     */
    public boolean answer(Context context, GLSurfaceView remoteSurface){
        // The timer is cancelled first, so a timeout cannot send Busy while the call is set up,
        // even if setup fails afterwards.
        cancelIncomingCallTimer("answer");

        boolean result = false;

        // Checked in order; each failure logs and returns false, and the recorded ids and media
        // name stay as they were.
        if(mConferenceId == null){
            JXLog.e(JXLog.Module.call,mClassName,"answer","conference id is null");
        }else if(mMediaName == null){
            JXLog.e(JXLog.Module.call,mClassName,"answer","conference type is null");
        }else if(!NetworkUtil.isActive(context)){
            JXLog.e(JXLog.Module.call,mClassName,"answer","network is disconnect");
        }else{
            String conferenceJid = JIDUtil.getJidFromUsername(mConferenceId);
            JXCallType meidaType = JXCallType.valueOf(mMediaName);
            // isActived takes makeCall()'s result directly, so a failed call keeps the manager in
            // the inactive, ringing state.
            isActived = JXCallManager.getInstance().makeCall(context, remoteSurface, conferenceJid ,meidaType);
            result = isActived;
        }
        return result;
    }

    /**
     * Safe to repeat: once the timer is null, a later call only logs.
     */
    private void cancelIncomingCallTimer(String reason) {
        JXLog.d(JXLog.Module.call, mClassName, "cancelIncomingCallTimer", "cancel incoming call reason=" + reason);
        if(incomingCallTimer != null){
            incomingCallTimer.cancel();
            incomingCallTimer = null;
        }
    }
    /**
     * 拒绝会议
     */
    public boolean reject(){
        cancelIncomingCallTimer("declined");
        // reject() returns true without waiting. The task reads mGroupId and mConferenceId when it
        // runs, not when reject() was called, and send failures are only logged.
        JXAsyncService.getInstance().asyncExecute(new Runnable() {
            @Override
            public void run() {
                try {
                    terminate(mGroupId,mConferenceId, JingleSession.Reason.Declined.value());
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.call,mClassName,"reject", e.getMessage(), e);
                }
            }
        });
        return true;
    }


    /**
     * 结束会议
     *
     */
    public void end(){
        // The media call is hung up before the state is cleared.
        JXCallManager.getInstance().hangup();
        releaseConference();
    }

    /**
     * 注册会议状态监听
     *
     * @param listener 会议状态监听
     */
    public void registerListener(JXConferenceEventListener listener){
        // Null is ignored; duplicates are kept, so a listener registered twice is notified twice,
        // and each unregister removes one copy.
        if(listener != null){
            conferenceEventListeners.add(listener);
        }
    }

    /**
     * 移除会议状态监听
     *
     * @param listener 会议状态监听
     */
    public void unregisterListener(JXConferenceEventListener listener){
        if(listener != null){
            conferenceEventListeners.remove(listener);
        }
    }

    /**
     * 清除所有监听
     */
    public void removeAllListener(){
        conferenceEventListeners.clear();
    }

    /**
     * 获取参与者列表
     *
     * @return 参与者列表
     */
    public List<JXParticipant> getParticipants(){
        // If the REST call or get() throws, the result stays this empty list.
        List<JXParticipant> result = new ArrayList<JXParticipant>();
        try {
            Callable<List<JXParticipant>> participantsCallable = new Callable<List<JXParticipant>>() {
                @Override
                public List<JXParticipant> call() throws Exception {
                    // mConferenceId is read on the pool thread when the task runs, not when
                    // getParticipants() was called.
                    return JXConferenceRestManager.getInstance().getParticipants(mConferenceId);
                }
            };
            Future<List<JXParticipant>> participantsFuture = executor.submit(participantsCallable);
            result = participantsFuture.get();
        } catch (Exception e) {
            JXLog.e(JXLog.Module.call,mClassName,"getParticipants", e.getMessage(), e);
        }
        JXLog.d(JXLog.Module.call,mClassName,"getParticipants","conference participants\r\n" + result);
        return result;
    }

    /**
     * 禁言
     *
     * @return {@code true} 禁言成功，{@code false} 禁言失败
     */
    public boolean disableVoice(final String username){
        // Starts true and turns false only on an exception, so true means the REST call returned
        // without throwing.
        boolean result = true;
        try{
            Callable<Void> disablevoice = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    JXConferenceRestManager.getInstance().enableVoice(false,mConferenceId,username);
                    return null;
                }
            };
            Future<Void> mute = executor.submit(disablevoice);
            mute.get();
        }catch (Exception e){
            result = false;
            JXLog.e(JXLog.Module.call,mClassName,"disableVoice", e.getMessage(), e);
        }
        JXLog.d(JXLog.Module.call,mClassName,"disableVoice","disable voice result:" + result);
        return result;
    }

    /**
     * 允许说话
     *
     * @return {@code true} 允许说话成功。{@code false} 允许说话失败
     */
    public boolean enableVoice(final String username){
        // Same result rule as disableVoice(): true unless the REST call or get() threw.
        boolean result = true;
        try{
            Callable<Void> enableVoice = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    JXConferenceRestManager.getInstance().enableVoice(true,mConferenceId,username);
                    return null;
                }
            };
            Future<Void> unmute = executor.submit(enableVoice);
            unmute.get();
        }catch (Exception e){
            result = false;
            JXLog.e(JXLog.Module.call,mClassName,"enableVoice", e.getMessage(), e);
        }
        JXLog.d(JXLog.Module.call,mClassName,"enableVoice","enable voice result:" + result);
        return result;
    }

    /**
     * 停止摄像头
     *
     * @return {@code true} 停止摄像成功。{@code false} 停止摄像失败
     */
    public boolean disableVideo(final String username){
        // Same result rule as disableVoice(), applied to the video toggle.
        boolean result = true;
        try{
            Callable<Void> disableVideo = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    JXConferenceRestManager.getInstance().enableVideo(false,mConferenceId,username);
                    return null;
                }
            };
            Future<Void> disableV = executor.submit(disableVideo);
            disableV.get();
        }catch (Exception e){
            result = false;
            JXLog.e(JXLog.Module.call,mClassName,"disableVideo", e.getMessage(), e);
        }
        JXLog.d(JXLog.Module.call,mClassName,"disableVideo","disable video result:" + result);
        return result;
    }

     /**
     * 启动摄像头
     *
     * @return {@code true} 启动摄像成功。{@code false} 启动摄像失败
     */
    public boolean enableVideo(final String username){
        // Same result rule as disableVoice(), applied to the video toggle.
        boolean result = true;
        try{
            Callable<Void> enableVideo = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    JXConferenceRestManager.getInstance().enableVideo(true,mConferenceId,username);
                    return null;
                }
            };
            Future<Void> enableV = executor.submit(enableVideo);
            enableV.get();
        }catch (Exception e){
            result = false;
            JXLog.e(JXLog.Module.call,mClassName,"enableVideo", e.getMessage(), e);
        }
        JXLog.d(JXLog.Module.call,mClassName,"enableVideo","enable video result:" + result);
        return result;
    }

    /**
     * 踢出会议
     *
     * @param username 参与者id
     */
    public boolean kickOut(final String username){
        // Same result rule as disableVoice(); unlike the others, no result is logged.
        boolean result = true;
        try{
            Callable<Void> kickoutMember = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    JXConferenceRestManager.getInstance().kickOut(mConferenceId,username);
                    return null;
                }
            };
            Future<Void> kickOut = executor.submit(kickoutMember);
            kickOut.get();
        }catch (Exception e){
            result = false;
            JXLog.e(JXLog.Module.call,mClassName,"kickOut", e.getMessage(), e);
        }
        return result;
    }

    /**
     * A busy p2p call wins first. Then, with no ids recorded, the result is isActived. With any id
     * recorded, the result is true. A ringing invite therefore makes a second invite busy even
     * though isActived is false.
     */
    boolean isBusy(){
        boolean result = false;
        if (JXCallManager.getInstance().isBusy()){
            JXLog.d(JXLog.Module.call,mClassName,"isbusy","p2p call is busy");
            result = true;
        }else{
            if(mGroupId == null && mConferenceId == null){
                JXLog.d(JXLog.Module.call,mClassName,"isbusy","conference call is active");
                result = isActived;
            }else{
                JXLog.d(JXLog.Module.call,mClassName,"isbusy","conference call is busy");
                result = true;
            }

        }
        return result;
    }

    /**
     * On the busy path the recorded fields are untouched; only the new conference receives a Busy
     * termination.
     */
    void onConferenceIncoming(final String groupId, final String conferenceId, String mediaName, String from,List<String> participants){
        if(isBusy()){
            //send busy message
            JXLog.w(JXLog.Module.call,mClassName,"onConferenceIncoming","client is busy caller=" + from);
            JXAsyncService.getInstance().asyncExecute(new Runnable() {
                @Override
                public void run() {
                    try {
                        busy(groupId,conferenceId);
                    } catch (Exception e) {
                        JXLog.e(JXLog.Module.call,mClassName,"onConferenceIncoming", e.getMessage(), e);
                    }
                }
            });
        }else{
            //give user a conference call the interface
            mGroupId = groupId;
            mConferenceId = conferenceId;
            mMediaName = mediaName;
            isActived = false;
            mParticipants = participants;
            sendConferenceIncomingBroadcast(groupId,JXCallType.valueOf(mediaName),from,participants);
            startIncomingCallTimer();
        }
    }

    /**
     * Acts only on the recorded conference. While active, Busy goes to onBusy and Declined to
     * onRefused. While ringing, only Cancel goes to onEnded, which checks the ids again. Any other
     * reason is ignored.
     */
    void onTermination(String participant, String groupId, String conferenceId, String reason){
        if(mGroupId != null && mConferenceId != null && mGroupId.equals(groupId) && mConferenceId.equals(conferenceId)){
            JingleSession.Reason reasonEnum = JingleSession.Reason.valueOfReason(reason);
            if(isActived){
                switch (reasonEnum){
                    case Busy:
                        JXLog.d(JXLog.Module.call,mClassName,"onTermination","participant on busy " + groupId + "," + conferenceId + "," + participant);
                        onBusy(participant);
                        break;
                    case Declined:
                        JXLog.d(JXLog.Module.call,mClassName,"onTermination","participant on refused " + groupId + "," + conferenceId + "," + participant);
                        onRefused(participant);
                        break;
                }
            }else{
                switch (reasonEnum){
                    case Cancel:
                        JXLog.d(JXLog.Module.call,mClassName,"onTermination","conference has ended " + groupId + "," + conferenceId + "," + participant);
                        onEnded(groupId,conferenceId);
                        break;
                }
            }
        }

    }

    /**
     * Tells every listener; no ids are checked.
     */
    private void onTimeout() {
        for(JXConferenceEventListener listener : conferenceEventListeners){
            listener.onTimeout();
        }
    }

    /**
     * A new Timer per invite fires once after 60000 ms (60 s). It sends Busy using the fields as
     * they are at fire time, and the finally block raises onTimeout even when that send throws.
     */
    private void startIncomingCallTimer() {
        try {
            incomingCallTimer = new Timer();
            TimerTask incomingTask = new TimerTask() {
                @Override
                public void run() {
                    JXLog.d(JXLog.Module.call, mClassName, "startIncomingCallTimer", "incoming call timeout~");
                    try {
                        busy(mGroupId, mConferenceId);
                    } catch (Exception e) {
                        JXLog.e(JXLog.Module.call, mClassName, "startIncomingCallTimer", e.getMessage(), e);
                    } finally {
                        JXLog.d(JXLog.Module.call, mClassName, "startIncomingCallTimer", "on timeout no response");
                        onTimeout();
                    }
                }
            };
            incomingCallTimer.schedule(incomingTask, 60000L);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.call, mClassName, "startIncomingCallTimer", e.getMessage(), e);
        }
    }

    /**
     * conferenceId is the username of the presence sender; presences from any other conference are
     * dropped.
     */
    private void participantOnJoined(String conferenceId,String participant){
        if(mConferenceId != null && mConferenceId.equals(conferenceId)){
            for(JXConferenceEventListener listener : conferenceEventListeners){
                listener.onJoined(participant);
            }
        }

    }

    /**
     * Same id check as participantOnJoined(), reporting a departure.
     */
    private void participantOnLeft(String conferenceId,String participant){
        if(mConferenceId != null && mConferenceId.equals(conferenceId)){
            for(JXConferenceEventListener listener : conferenceEventListeners){
                listener.onLeft(participant);
            }
        }
    }

    /**
     *  通知监听者会议邀请未接收
     *
     *  @param groupId
     */
    void onMissed(String groupId){
        JXLog.d(JXLog.Module.conference,mClassName,"onMissed","conference invite missed groupId=" + groupId);
        for(JXConferenceEventListener listener : conferenceEventListeners){
            listener.onMissed(groupId);
        }
    }

    /**
     * 当前会议结束时通知监听者
     *
     * @param conferenceId
     */
    void onEnded(String groupId, String conferenceId){
        JXLog.d(JXLog.Module.conference,mClassName,"onEnded","conference has ended groupId=" + groupId + ",conferenceId=" + conferenceId + "mgroupId=" + mGroupId + ",mconferenceId=" + mConferenceId);
        if(mGroupId != null && mConferenceId != null && mGroupId.equals(groupId) && mConferenceId.equals(conferenceId)){
            JXLog.d(JXLog.Module.conference,mClassName,"onEnded","current conference has ended");
            for(JXConferenceEventListener listener : conferenceEventListeners){
                listener.onEnded(groupId,conferenceId);
            }
        }else{
            JXLog.d(JXLog.Module.conference,mClassName,"onEnded","ended conference was not current");
        }

    }


    /**
     * Called from onTermination() only while the local user is in the conference.
     */
    private void onBusy(String participant){
        for(JXConferenceEventListener listener : conferenceEventListeners){
            listener.onBusy(participant);
        }
    }


    /**
     * Called from onTermination() only while the local user is in the conference.
     */
    private void onRefused(String participant){
        for(JXConferenceEventListener listener : conferenceEventListeners){
            listener.onRefused(participant);
        }
    }


    /**
     * putStringArrayListExtra needs an ArrayList, hence the copy; participants must not be null,
     * as addAll would throw. setPackage limits delivery to the configured package.
     */
    private void sendConferenceIncomingBroadcast(String groupId,JXCallType callType,String callerId,List<String> participants){
        JXLog.d(JXLog.Module.call,mClassName,"sendConferenceIncomingBroadcast","send conference incoming broadcast from=" + groupId +  ", type=" + callType.name() + ",moderator=" + callerId);
        Context context = JXApplication.getInstance().getContext();
        ArrayList<String> participantList = new ArrayList<String>();
        participantList.addAll(participants);
        if(context != null){
            Intent intent = new Intent(ACTION_CONFERENCE_INCOMING);
            intent.setPackage(JXConfigManager.getInstance().getPackageName());
            intent.putExtra("from",groupId);
            intent.putExtra("callType", callType.name());
            intent.putExtra("moderator",callerId);
            intent.putStringArrayListExtra("participants",participantList);
            context.sendBroadcast(intent);
        }else{
            JXLog.e(JXLog.Module.call,mClassName,"sendConferenceIncomingBroadcast","send conference incoming broadcast failed, context is null");
        }
    }

    /**
     * The body is the JXMessage as JSON, and the stanza reuses its message id, so both carry one
     * id. Any failure is logged and rethrown as a JXException with the same message.
     */
    private void sendConferenceMessageByXmpp(MultiUserChat muc, JXMessage msg, JXConferenceExtension conferenceExt)throws JXException{
        try {
            String content = MessageJsonUtil.getJson(msg, true);
            Message xmppMessage = new Message();
            xmppMessage.setStanzaId(msg.getMessageId());
            xmppMessage.setBody(content);
            xmppMessage.setType(Message.Type.groupchat);
            xmppMessage.setTo(muc.getRoom());
            xmppMessage.addExtension(conferenceExt);
            muc.sendMessage(xmppMessage);

        } catch (Exception e) {
            JXLog.e(JXLog.Module.call,mClassName,"sendConferenceMessageByXmpp", e.getMessage(), e);
            throw new JXException(e.getMessage());
        }
    }

    /**
     * Built the same way as sendConferenceMessageByXmpp(), but with a termination extension
     * attached instead of a conference extension.
     */
    private void sendConferenceTerminationByXmpp(MultiUserChat muc, JXMessage msg, JXConferenceTerminationExtension terminationExt) throws JXException{
        try{
            String content = MessageJsonUtil.getJson(msg, true);
            Message xmppMessage = new Message();
            xmppMessage.setStanzaId(msg.getMessageId());
            xmppMessage.setBody(content);
            xmppMessage.setType(Message.Type.groupchat);
            xmppMessage.setTo(muc.getRoom());
            xmppMessage.addExtension(terminationExt);
            muc.sendMessage(xmppMessage);
        }catch (Exception e){
            JXLog.e(JXLog.Module.call,mClassName,"sendConferenceTerminationByXmpp", e.getMessage(), e);
            throw new JXException(e.getMessage());
        }finally {
            // This finally block runs even when the send throws. A terminate of the ringing
            // conference held here (reject, timeout) drops the group and conference ids; a busy
            // answer to another invite, or one sent while in a conference, leaves them. mMediaName
            // and isActived are left unchanged.
            if(!isActived && mConferenceId != null && mConferenceId.equals(terminationExt.getConferenceId())){
                mGroupId = null;
                mConferenceId = null;
                if(mParticipants != null){
                    mParticipants.clear();
                }
            }
        }
    }


    /**
     * Sends asynchronously; the response is only logged, and send errors are logged, not thrown,
     * so start() continues either way.
     */
    private void sendCreateConferenceIq(final String groupId, final String conferenceJid, final String callType){
        JingleIQ sessionInviteIQ = new JingleIQ(JingleActionEnum.SESSION_INVITE);
        sessionInviteIQ.setGroupChatJid(getJidFromGroupId(groupId));
        sessionInviteIQ.setTo(conferenceJid);
        sessionInviteIQ.setCallType(callType);
        JXLog.d(JXLog.Module.call,mClassName,"sendCreateConferenceIq","iq xml=" + sessionInviteIQ.toString());
        try {
            mConnection.sendIqWithResponseCallback(sessionInviteIQ, new StanzaListener() {
                @Override
                public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                    if(packet != null){
                        JXLog.d(JXLog.Module.call,mClassName,"sendCreateConferenceIq","iq response " + packet.toString());
                    }
                }
            });
        } catch (Exception e) {
            JXLog.e(JXLog.Module.call,mClassName,"sendCreateConferenceIq","send conference iq exception groupId=" + groupId + ",conferenceJid=" + conferenceJid);
            JXLog.e(JXLog.Module.call,mClassName,"sendCreateConferenceIq",e.getMessage(),e);
        }
    }

    /**
     * A value containing "@" is treated as a JID and returned unchanged; otherwise JIDUtil builds
     * one. The argument must not be null.
     */
    private String getJidFromGroupId(String jid){
        if(!jid.contains("@")){
            jid = JIDUtil.getJidFromGroupId(jid);
        }
        return jid;
    }

    /**
     * This returns the manager to idle: no ringing timer, no ids, no media name, inactive, and the
     * participant list emptied.
     */
    void releaseConference(){
        // The timer is cancelled first; a timeout that fired later would call busy() with the ids
        // about to be nulled.
        cancelIncomingCallTimer("release");
        mGroupId = null;
        mConferenceId = null;
        mMediaName = null;
        isActived = false;
        if(mParticipants != null){
            mParticipants.clear();
        }
    }

    /**
     * Blocks until the REST check returns. Any failure yields true, so an unreachable service
     * counts as ended.
     */
    public boolean isConferenceEnded(final String conferenceId){
        boolean result = false;
        Callable<Boolean> isConferenceEnded = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return JXConferenceRestManager.getInstance().isEnded(conferenceId);
            }
        };
        Future<Boolean> isEndFuture = executor.submit(isConferenceEnded);
        try {
            result = isEndFuture.get();
        } catch (Exception e) {
            result = true;
            JXLog.e(JXLog.Module.call,mClassName,"isEnd","query conference is end failed id=" + conferenceId);
            JXLog.e(JXLog.Module.call,mClassName,"isEnd",e.getMessage(),e);
        }
        return result;
    }

    /**
     * Shuts down the call manager, then resets state; registered listeners are kept.
     */
    public void onDestroy(){
        JXCallManager.getInstance().onDestroy();
        releaseConference();
    }

}
