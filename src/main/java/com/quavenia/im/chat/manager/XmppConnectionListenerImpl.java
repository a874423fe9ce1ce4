/*
 * Reacts to XMPP connection callbacks by keeping the session's login lock, keep-alive,
 * user-manager binding and group membership in step with the connection. Authentication opens the
 * lock, starts keep-alive, binds the connection and rejoins every refreshed group chat on a
 * separate thread. A plain close, or an error that is not a stream error, closes the lock and
 * disconnects. While a user is still authorized, it also clears the session 5 seconds later if the
 * network is up. Stream errors are mapped to numeric codes passed to notifyDisconnected, and a
 * failed reconnection reporting not-authorized refreshes the token.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.NetworkUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.XMPPException;
import com.quavenia.jivesoftware.smack.packet.StreamError;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class XmppConnectionListenerImpl extends BaseConnectionListener {

    @Override
    public void connected(XMPPConnection connection) {
        JXLog.d(JXLog.Module.login, "connlst", "connected", "connection connected");
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        JXLog.d(JXLog.Module.login, "connlst", "authenticated", "connection authenticated");
        GroupChatManager.getInstance().disconnectRoomListeners();
        ChatroomManager.getInstance().removeRoomListeners();
        JXEntityFactory.getInstance().getSession().getLoginLock().open();
        MessageManager.getInstance().startKeepAlive();
        MessageManager.getInstance().notifyConnected();
        McsUserManager.getInstance().bindConnection(connection);
        // Refreshing and joining groups runs on its own thread so this callback does not wait for
        // them; a JXException from the refresh or from any join stops the remaining joins.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<JXGroupChat> groupChats = GroupChatManager.getInstance().refreshGroupChats();
                    for (int i = 0; i < groupChats.size(); i++) {
                        GroupChatManager.getInstance().joinGroupChat(groupChats.get(i).getGroupId());
                    }
                } catch (JXException e) {
                    JXLog.e(JXLog.Module.login, "connlst", "authenticated", "join group exception after logined");
                    JXLog.e(JXLog.Module.login, "connlst", "authenticated", e.getMessage(), e);
                }
            }
        }).start();
        // Runs right after the thread starts, without waiting for the group joins.
        McsUserManager.getInstance().checkSessionOnAuth(connection);
    }

    @Override
    public void connectionClosed() {
        JXLog.w(JXLog.Module.login, "connlst", "connclosed", "connection closed");
        closeAndReconnect("connection closed");
    }

    /**
     * 关闭连接，若未登出则在5秒后重连
     *
     * @param reason 重连原因
     */
    private void closeAndReconnect(final String reason) {
        JXEntityFactory.getInstance().getSession().getLoginLock().close();
        MessageManager.getInstance().notifyDisconnected(0);
        JXEntityFactory.getInstance().getSession().disconnect();
        MessageManager.getInstance().resetKeepAlive();
        McsUserManager.getInstance().unbindConnection();
        // A reconnect is scheduled only while a username is set and the session is authorized;
        // after a logout nothing is scheduled.
        final boolean isLogined = JXEntityFactory.getInstance().getSession().isAuthorized();
        if (JXEntityFactory.getInstance().getSession().getCurrentXmppUsername() != null && isLogined) {
            JXLog.w(JXLog.Module.login, "connlst", "closeandreconn",  "client not logout, " + reason + ", reconnect in 5 seconds");
            JXAsyncService.getInstance().asyncExecute(new Runnable() {
                @Override
                public void run() {
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException e) {
                        JXLog.e(JXLog.Module.login, "connlst", "closeandreconn",  e.getMessage(), e);
                    }
                    JXLog.d(JXLog.Module.login, "connlst", "closeandreconn",  "reconnect by " + reason);
                    // With no active network the session is left as is, and this path schedules no
                    // further attempt.
                    if (NetworkUtil.isActive(JXApplication.getInstance().getContext())) {
                        JXEntityFactory.getInstance().getSession().clearSession();
                    } else {
                        JXLog.w(JXLog.Module.login, "connlst", "closeandreconn",  "network not active");
                    }
                }
            });
        }
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        JXLog.e(JXLog.Module.login, "connlst", "closeonerror", "reconnection closed error " + e.getMessage(), e);
        JXEntityFactory.getInstance().getSession().getLoginLock().close();
        MessageManager.getInstance().resetKeepAlive();
        McsUserManager.getInstance().unbindConnection();
        // 9999 stays as the code when the error is not a stream error, its StreamError is null, or
        // its condition has no case below.
        int errorCode = 9999;
        if (e instanceof XMPPException.StreamErrorException) {
            final StreamError streamError = ((XMPPException.StreamErrorException) e).getStreamError();
            if (streamError != null) {
                switch (streamError.getCondition()) {
                    // Example: a conflict whose text is "user was deleted" gives 1008, "password
                    // was changed" gives 1007, and any other text gives 1004; only this case also
                    // stores the code through setConnectionState.
                    case conflict://被挤下
                        errorCode = 1004;
                        String text = streamError.getDescriptiveText();
                        JXLog.w(JXLog.Module.login, "connlst", "closeonerror", "account conflict text:" +   text);
                        if ("password was changed".equals(streamError.getDescriptiveText())) {
                            errorCode = 1007;
                        } else if ("user was deleted".equals(streamError.getDescriptiveText())) {
                            errorCode = 1008;
                        }
                        JXEntityFactory.getInstance().getSession().setConnectionState(errorCode);
                        break;
                    case system_shutdown://服务端关闭
                        errorCode = 1006;
                        break;
                    case internal_server_error://服务器内部错误
                        errorCode = 1005;
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Stream errors never reach closeAndReconnect; other exceptions do, and since
            // closeAndReconnect already calls notifyDisconnected(0), listeners then see 0 followed
            // by 9999.
            MessageManager.getInstance().disconnect();
            closeAndReconnect("Exception:" + e.getMessage());
        }
        MessageManager.getInstance().notifyDisconnected(errorCode);
    }

    @Override
    public void reconnectingIn(int i) {
    }

    @Override
    public void reconnectionSuccessful() {
    }

    @Override
    public void reconnectionFailed(Exception error) {
        JXLog.e(JXLog.Module.login, "connlst", "reconnfailed", "reconnection failed " + error.getMessage(), error);
        // The null check guards contains, since an exception's message may be null; failures
        // without not-authorized are only logged.
        if (error.getMessage() != null && error.getMessage().contains("not-authorized")) {
            MessageManager.getInstance().disconnect();
            TokenManager.getInstance().refreshToken();
        }
    }


}
