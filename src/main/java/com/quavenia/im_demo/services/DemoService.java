/*
 * Runs in the background for the app's lifetime and turns events from the IM library into app-side
 * effects: stored notices, notification messages inside conversations, refresh signals sent
 * through DemoHelper, system notifications, ringing and toasts. onCreate subscribes anonymous
 * listener fields to the group, contact, connection, message and conference managers. It also
 * registers broadcast receivers for incoming one-to-one calls, incoming group conferences and
 * connectivity changes, then sets isReady. onDestroy removes each of those registrations and
 * clears isReady, so a listener added to one method must also be added to the other. A
 * download-update listener streams an APK on a worker thread and reports progress to
 * DownLoadHandler, which drives an ongoing notification and opens the installer once the download
 * is complete.
 */
package com.quavenia.im_demo.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.quavenia.im.av.JXCallType;
import com.quavenia.im.av.JXConferenceEventListener;
import com.quavenia.im.callback.GroupEventListener;
import com.quavenia.im.callback.GroupMemberEventListener;
import com.quavenia.im.callback.GroupSubjectEventListener;
import com.quavenia.im.callback.JXConnectionListener;
import com.quavenia.im.callback.JXContactListener;
import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.manager.JXConferenceManager;
import com.quavenia.im.chat.manager.JXEventNotifier;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im_demo.AppManager;
import com.quavenia.im_demo.Constants;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.db.NoticeDao;
import com.quavenia.im_demo.listeners.DemoUpdateListener;
import com.quavenia.im_demo.listeners.MessageEventListener;
import com.quavenia.im_demo.models.Contact;
import com.quavenia.im_demo.models.GroupCallMember;
import com.quavenia.im_demo.models.NoticeMessage;
import com.quavenia.im_demo.ui.CallActivity;
import com.quavenia.im_demo.ui.ChatActivity;
import com.quavenia.im_demo.ui.GroupAudioCallActivity;
import com.quavenia.im_demo.ui.GroupCallActivity;
import com.quavenia.im_demo.ui.LauncherActivity;
import com.quavenia.im_demo.utils.CommonUtils;
import com.quavenia.im_demo.utils.Logger;
import com.quavenia.im_demo.utils.NotificationUtils;
import com.quavenia.im_demo.utils.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DemoService extends Service {

    /**
     * Static flag that is true from the end of onCreate until onDestroy, so other code can check
     * whether this service's listeners and receivers are registered.
     */
    public static boolean isReady = false;
    /**
     * Rebuilt by setDownloadUpdateNotification at the start of each download and then changed in
     * place by DownLoadHandler progress messages; it stays null until a download has started.
     */
    Notification downloadNotification;
    /**
     * Assigned near the end of onCreate; both the download notification builder and
     * DownLoadHandler rely on it being set before a download begins.
     */
    private NotificationManager downloadNotificationManager;
    /**
     * One id is shared by every notify and cancel call, so each progress update replaces the same
     * notification and a cancel removes exactly that one.
     */
    public static int NOTIFY_ID = 128;
    /**
     * Refreshed by netWorkReceiver on every connectivity broadcast; netInfo keeps the active
     * network as of the last broadcast, or null when there is none.
     */
    private ConnectivityManager mConnectivityManager;
    private NetworkInfo netInfo;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is offered.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Each listener added here is removed in onDestroy; it must be the same field instance,
        // because removal depends on the same object being passed back.
        JXImManager.GroupChat.getInstance().addGroupEventListener(groupEventListener);
        JXImManager.GroupChat.getInstance().addGroupSubjectEventListener(groupSubjectEventListener);
        JXImManager.GroupChat.getInstance().addMemberEventListener(groupMemberEventListener);
        JXImManager.Contact.getInstance().addContactListener(contactListener);
        JXImManager.Login.getInstance().addConnectionListener(connectionListener);
        JXImManager.Message.getInstance().registerEventListener(messageEventListner);

        // These receivers are registered on the service context and must stay registered until
        // onDestroy unregisters them; unregisterReceiver throws IllegalArgumentException for a
        // receiver that was never registered.
        registerCallBoradcastReceiver();
        registerGroupCallBoradcastReceiver();
        JXConferenceManager.getInstance().registerListener(conferenceEventListener);

        registerNetworkReceiver();
        DemoHelper.getInstance().registerDownloadUpdateListener(downloadUpdateListener);

        // Set only after every listener and receiver above has been registered.
        isReady = true;
        downloadNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Delivery results for sent messages arrive through this MessageCallBack, which forwards
        // them to DemoHelper's message listeners.
        JXImManager.Message.getInstance().setMessageCallback(new MessageCallBack());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        JXImManager.GroupChat.getInstance().removeGroupEventListener(groupEventListener);
        JXImManager.GroupChat.getInstance().removeGroupSubjectEventListener(groupSubjectEventListener);
        JXImManager.GroupChat.getInstance().removeMemberEventListener(groupMemberEventListener);
        JXImManager.Contact.getInstance().removeContactListener(contactListener);
        JXImManager.Login.getInstance().removeConnectionListener(connectionListener);
        JXImManager.Message.getInstance().removeEventListener(messageEventListner);
        JXConferenceManager.getInstance().unregisterListener(conferenceEventListener);

        // Unregisters the three receivers that registerCallBoradcastReceiver,
        // registerGroupCallBoradcastReceiver and registerNetworkReceiver added in onCreate.
        unregisterReceiver(callBroadcastReceiver);
        unregisterReceiver(groupCallbroadcastReceiver);
        unregisterReceiver(netWorkReceiver);
        DemoHelper.getInstance().unregisterDownloadUpdateListener(downloadUpdateListener);
        isReady = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // runs again and registers everything anew. The intent, which may be null on such a
        // restart, is not read.
        return START_STICKY;
    }

    /**
     * 消息状态监听
     */
    class MessageCallBack extends JXMessageCallback {

        /**
         * Saves a notification message in the affected conversation for three specific error
         * codes, using message.getTo() as the conversation target. Any other code saves nothing.
         */
        @Override
        public void onError(JXMessage message, int code, String error) {
            Logger.d("send message onError , message =" + message);
            switch (code) {
                case 1319:
                    //接收到错误码为 is not contact 的message 保存一条notification消息, 好友关系解除
                    JXMessageUtil.saveNotification(message.getTo(), getString(R.string.is_not_contact));
                    break;

                case 1320: // is not member of the groupchat
                    //接收到错误码为 is not member of the groupchat 的message 保存一条notification消息, 你已不在该群
                    JXMessageUtil.saveGroupChatNotification(message.getTo(), getString(R.string.is_not_member));
                    break;

                case 1321: //in the recipient's blacklist
                    //接收到错误码为 in the recipient's blacklist 的message 保存一条notification消息, 对方已经将你拉黑
                    JXMessageUtil.saveNotification(message.getTo(), getString(R.string.contact_blacklist));
                    break;

                default:
                    break;
            }
            // Runs after the switch for every error code, including the default case, so message
            // listeners always receive ON_ERROR.
            DemoHelper.getInstance().notifyMessageChange(message, MessageEventListener.ON_ERROR);
        }

        @Override
        public void onSuccess(JXMessage msg) {
            Logger.d("messagecallback onsuccess , message =" + msg);
            DemoHelper.getInstance().notifyMessageChange(msg, MessageEventListener.ON_SUCCESS);
        }

        @Override
        public void onTransfered(JXMessage message, long totalSize, long currentSize) {
            Logger.d("ontransfered ,totalsize = " + totalSize + " , currentsize = " + currentSize);
            // totalSize and currentSize are only logged; listeners receive just the message and
            // the ON_PROGRESS type.
            DemoHelper.getInstance().notifyMessageChange(message, MessageEventListener.ON_PROGRESS);
        }

    }

    /**
     * Each group event refreshes group and conversation views through DemoHelper, and some events
     * also record a notice or an in-conversation notification.
     */
    GroupEventListener groupEventListener = new GroupEventListener() {

        @Override
        public void onDisband(String groupId, String roomsubject) {
            Logger.d("group event listener , onDisband , groupid = " + groupId);
            //设置群组的变化监听
            DemoHelper.getInstance().notifyGroupChanged(true);
            DemoHelper.getInstance().notifyConversationListChange();
            // Inviter and reason are null here; saveGroupNotice replaces any earlier notice for
            // this group with the dissolution notice.
            saveGroupNotice(null, null, NoticeDao.GROUP_EVENT_DISSOLUTION, groupId, roomsubject);

        }

        /**
         * 收到邀请群聊通知
         *
         * @param groupId  群聊Id
         * @param from     邀请者ID
         */
        @Override
        public void onInvitationReceived(String groupId, String groupName,
                                         String from, String reason) {
            Logger.d("group event listener , onInvitationReceived ");
            //设置群组的变化监听
            DemoHelper.getInstance().notifyGroupChanged(true);

            // The nickname is looked up from the local contact info, and the raw user id is used
            // when it is empty. getContactInfo is expected to return a non-null object.
            String inviterName = DemoHelper.getInstance().getContactInfo(from).getNickname();
            if (TextUtils.isEmpty(inviterName)) {
                inviterName = from;
            }

            //保存一条通知消息，你被邀请进群聊
            JXMessageUtil.saveGroupChatNotification(groupId, inviterName + getResources().getString(R.string.be_invited_to_groupchat));
            DemoHelper.getInstance().notifyConversationListChange();

            // 弹出toast
            ToastUtils.showShort(getApplication(), inviterName + getResources().getString(R.string.be_invited_to_groupchat) + groupName);

            // In the foreground a toast has already been shown, so the code only rings and
            // vibrates; in the background a system notification for the invitation is posted
            // instead.
            if (AppManager.getAppManager().isInForground()) {
                NotificationUtils.RingAndVibrate(getApplicationContext());
            } else {
                NotificationUtils.getInstance().notifyGroupInvitation(groupId, from, groupName);
            }
        }

        @Override
        public void onApplicationApproved(String groupId, String admin,
                                          String groupName) {
            Logger.d("group event listener , onApplicationApproved , groupid = " + groupId);
            // 设置群组变化监听
            DemoHelper.getInstance().notifyGroupChanged(true);

            //保存一条通知消息，你已被批准加入群聊
            JXMessageUtil.saveGroupChatNotification(groupId, groupName + getResources().getString(R.string.be_approved_to_groupchat));
            DemoHelper.getInstance().notifyConversationListChange();
            // 提示toast
            ToastUtils.showShort(getApplication(), groupName + getResources().getString(R.string.be_approved_to_groupchat) + admin);
            if (AppManager.getAppManager().isInForground()) {
                NotificationUtils.RingAndVibrate(getApplicationContext());
            } else {
                // The subscribe-request notification is posted with the group name as its
                // argument.
                NotificationUtils.getInstance().notifySubscribeRequest(groupName);
            }
        }

        @Override
        public void onApplicationReceived(String groupId,
                                          String applicant,
                                          String groupName
        ) {
            // The five-argument saveNotice first deletes any earlier notice for the same room id,
            // so only the latest request per group is kept. For example, if A applies to group G
            // and then B does, only B's notice remains. The reason is always the fixed text "no
            // reason".
            Logger.e("onApplicationReceived , apply room:" + groupId + ",  applicant : " + applicant);
            // 保存申请消息
            saveNotice(applicant, "no reason", NoticeDao.BEAPPLYED, groupId, groupName);
        }

        @Override
        public void onApplicationRefused(String groupId, String applicant, String reason, String roomsubject) {
            Logger.d("group event listener , onApplicationRefused , groupid = " + groupId);
            // A refusal also replaces any earlier notice stored for the same group.
            saveNotice(applicant, reason,
                    NoticeDao.BEREFUSED, groupId, roomsubject);
        }

        @Override
        public void onGroupAsynced() {
            // The log text names a conversation change, and only the conversation list is
            // refreshed; group views are not notified here.
            Logger.d("group event listener , onConversationChange ");
            //设置群组的变化监听
            DemoHelper.getInstance().notifyConversationListChange();
        }
    };

    GroupSubjectEventListener groupSubjectEventListener = new GroupSubjectEventListener() {

        @Override
        public void onChanged(String groupId, String operator,
                              String newSubject) {
            Logger.d("group subject listener , onChanged , groupid = " + groupId);
            // The group details act as a guard: if the call throws or returns null, no
            // notification is saved and no refresh is sent. The meaning of the two boolean
            // arguments is set by the library.
            JXGroupChat group = null;
            try {
                group = JXImManager.GroupChat.getInstance().getGroupChatDetails(groupId, false, true);
            } catch (JXException e) {
                e.printStackTrace();
            }
            if (group != null) {
                JXMember member = JXImManager.GroupChat.getInstance().getMember(groupId, operator);
                // Falls back to the operator's id when the member is unknown or has no nickname.
                String nickName = member != null && member.getNickName() != null ? member.getNickName() : operator;
                StringBuilder sb = new StringBuilder();
                sb.append(nickName).append(getResources().getString(R.string.change_groupchat_subject)).append(newSubject);
                JXMessageUtil.saveGroupChatNotification(groupId, sb.toString());
                // 设置会话列表变化监听
                DemoHelper.getInstance().notifyConversationListChange();
                // 设置群组变化通知
                DemoHelper.getInstance().notifyGroupChanged(true);
            }
        }

    };

    GroupMemberEventListener groupMemberEventListener = new GroupMemberEventListener() {


        // 自己被踢出群组
        @Override
        public void onKickOut(String groupId, String username, String roomSubject, String operator) {
            // Compares against the logged-in username, so username must be non-null. The self
            // branch covers being removed from the group; the other branch records that another
            // member was removed.
            if (username.equals(JXImManager.Login.getInstance().getLoginUsername())) {
                Logger.e("group member event listener , onBeKickOout , groupid = " + groupId);
                // When the config auto-deletes conversations, the kick is stored as a group notice
                // rather than as a message in the group's conversation.
                if (JXImManager.Config.getInstance().isAutoDeleteConversation()) {
                    // 设置会话列表变化监听
                    DemoHelper.getInstance().notifyConversationListChange();
                    DemoHelper.getInstance().notifyGroupChanged(true);
                    saveGroupNotice(null, null, NoticeDao.GROUP_EVENT_BEKICK, groupId, roomSubject);
                } else {
                    // String.replace swaps every "%" in the resource text for the operator's id.
                    String tips = getString(R.string.you_be_kicked_out_groupchat).replace("%", operator);
                    JXMessageUtil.saveGroupChatNotification(groupId, tips);
                    DemoHelper.getInstance().notifyConversationListChange();
                    DemoHelper.getInstance().notifyGroupChanged(true);
                }

            } else {
                // Another member's removal is written using the raw username, not a nickname, and
                // only the conversation list is refreshed.
                Logger.d("group member event listener , onKickOut , groupid = " + groupId + " , username = " + username);
                //  某人被踢出群聊
                StringBuilder sb = new StringBuilder();
                sb.append(username).append(getResources().getString(R.string.be_kicked_out_groupchat));
                JXMessageUtil.saveGroupChatNotification(groupId, sb.toString());
                // 设置会话列表变化监听
                DemoHelper.getInstance().notifyConversationListChange();
            }
        }

        @Override
        public void onBanned(String groupId, String username, String roomSubject, String operator) {
            // Only a ban of the logged-in user is handled; a ban of any other member triggers
            // nothing.
            if (username.equals(JXImManager.Login.getInstance().getLoginUsername())) {
                Logger.e("group member event listener , onBeBand , groupid = " + groupId);
                //设置群组变化监听
                DemoHelper.getInstance().notifyGroupChanged(true);
                DemoHelper.getInstance().notifyConversationListChange();
                String tips = getString(R.string.you_be_added_to_group_blacklist).replace("%", roomSubject);
                // The operator is stored as the notice's sender with an empty reason, and any
                // earlier notice for the group is replaced.
                saveGroupNotice(operator, "", NoticeDao.GROUP_EVENT_BEOUTCAST, groupId, roomSubject);

            }
        }

        @Override
        public void onJoined(String groupId, String username) {
            Logger.d("group member event listener , onJoined , groupid = " + groupId + " , username = " + username);
            // Here the comparison uses DemoHelper.getUserName, while onKickOut and onBanned use
            // the Login manager's username. Joins by the local user are skipped, so only other
            // members produce a notification.
            if (!username.equals(DemoHelper.getInstance().getUserName())) {
                // 某人加入群聊
                StringBuilder sb = new StringBuilder();
                sb.append(username).append(getResources().getString(R.string.join_groupchat));
                JXMessageUtil.saveGroupChatNotification(groupId, sb.toString());
                // 设置群组变化通知
                DemoHelper.getInstance().notifyGroupChanged(true);
            }
        }

        @Override
        public void onQuitted(String groupId, String username) {
            Logger.d("group member event listener , onQuitted , groupid = " + groupId + " , username = " + username);
            // Only the notification message is saved; neither the group nor the conversation views
            // are notified of a member quitting.
            if (!username.equals(DemoHelper.getInstance().getUserName())) {
                // 某人离开群聊
                StringBuilder sb = new StringBuilder();
                sb.append(username).append(getResources().getString(R.string.quit_groupchat));
                JXMessageUtil.saveGroupChatNotification(groupId, sb.toString());
            }
        }

        @Override
        public void onNicknameChanged(String groupId, String username,
                                      String oldNickname, String newNickname) {
            // Nickname changes are only logged.
            Logger.d("group member event listener , onNicknameChanged , groupid = " + groupId + " , username = " + username);
        }

    };

    JXContactListener contactListener = new JXContactListener() {

        // 新添加username或者别人加自己好友成功
        @Override
        public void processContactAdded(List<String> usernameList) {
            Logger.d("contact listener , processContactAdded , username = " + usernameList);
            List<String> newUsernameList = new ArrayList<String>();
            // save contact
            Map<String, Contact> localUsers = DemoHelper.getInstance().getContactList();
            // If the contact map is null, no contact is saved, but the change notification below
            // can still fire.
            if (localUsers != null) {
                for (String username : usernameList) {
                    // The nickname starts out as the username and the sort letter is derived from
                    // it until getContactInfoFromServer supplies real profile data.
                    Contact user = new Contact();
                    user.setUsername(username);
                    user.setNickname(username);
                    user.setSortLetters(DemoHelper.getSortLetter(username));
                    // Names already in the map are skipped, so a repeated add neither saves the
                    // contact again nor fetches its info again.
                    if (!localUsers.containsKey(username)) {
                        //保存或更新contact
                        DemoHelper.getInstance().saveOrUpdateContact(user);
                        //获取新好友的信息
                        DemoHelper.getInstance().getContactInfoFromServer(user.getUsername());
                        newUsernameList.add(username);
                    }
                }
            }
            // Change listeners are only notified after processContactsLoaded has set the loaded
            // flag, so additions that arrive during the initial load do not trigger refreshes.
            if (DemoHelper.getInstance().isContactLoaded()) {
                //设置联系人信息变化监听
                DemoHelper.getInstance().notifyContactChanged(true);
            }
        }

        //被添加为某人的好友成功
        @Override
        public void processContactAgree(String username) {
            Logger.d("contact listener , processContactAgree , username = " + username);
            //被添加为某人的好友，同意了这个订阅请求.Alice同意了您的好友请求
            String content = getString(R.string.agree_friend_request);
            // The three-argument saveNotice first deletes earlier room-less notices from this
            // username, so the agreement replaces a pending invitation or refusal from the same
            // person.
            saveNotice(username, content, NoticeDao.BEAGREED);
        }

        //好友被删除
        @Override
        public void processContactDeleted(List<String> usernameList) {
            Logger.d("contact listener , processContactDeleted , username = " + usernameList);
            //从本地联系人中移除
            Map<String, Contact> localUsers = DemoHelper.getInstance().getContactList();
            if (localUsers != null) {
                for (String username : usernameList) {
                    // Removes entries from the map returned by getContactList; absent names are
                    // ignored by Map.remove.
                    localUsers.remove(username);
                }
            }
            // Removes the current system notification before contact and conversation views are
            // told to refresh.
            NotificationUtils.getInstance().removeNotification();
            //设置联系人信息变化监听
            DemoHelper.getInstance().notifyContactChanged(true);
            //设置会话列表变化监听
            DemoHelper.getInstance().notifyConversationListChange();
        }

        // 某人添加自己通知
        @Override
        public void processContactInivited(String username) {
            Logger.d("contact listener , processContactInivited , username = " + username);
            // 某人需要加你为好友时的请求通知
            String saveMessage = username + getString(R.string.friend_request);
            // 保存消息到数据库
            saveNotice(username, saveMessage, NoticeDao.BEINVITEED);
        }

        // 提示自己被别人拒绝
        @Override
        public void processContactRefused(String username) {
            Logger.d("contact listener , processContactRefused , username = " + username);
            //设置联系人信息变化通知
            DemoHelper.getInstance().notifyContactChanged(true);
            //我拒绝了你的好友请求
            String saveMessage = getString(R.string.reject_friend_request);
            //保存信息到数据库
            saveNotice(username, saveMessage, NoticeDao.BEREFUSED);
        }

        @Override
        public void processContactsLoaded() {
            Logger.d("contact listener , processContactsLoaded");
            // Sets the loaded flag before starting the two async syncs, so that
            // processContactAdded calls arriving afterwards notify listeners.
            DemoHelper.getInstance().setContactLoaded(true);
            DemoHelper.getInstance().asyncContacts(true);
            DemoHelper.getInstance().asyncContactInfo();
        }

        @Override
        public void processContactStatus(String username, String status, boolean isOnline) {
            Logger.d("contact listener , process contact status, username = " + username);
            // A status change is not stored anywhere; it only asks contact views to refresh.
            DemoHelper.getInstance().notifyContactChanged(true);
        }
    };

    /**
     * Connection state changes are logged and otherwise ignored; reconnecting does nothing.
     */
    private JXConnectionListener connectionListener = new JXConnectionListener() {

        @Override
        public void onReconnecting() {

        }

        @Override
        public void onDisconnectioned(int error) {
            Logger.d("on disconnection");
        }

        @Override
        public void onConnected() {
            Logger.d(" on conneected !");
        }
    };

    JXEventListner messageEventListner = new JXEventListner() {
        @Override
        public void onEvent(JXEventNotifier eventNotifier) {
            // Runs before the switch for every event type, so delivery, display and burn receipts
            // also refresh the conversation list.
            DemoHelper.getInstance().notifyConversationListChange();
            // The cast assumes the event data is a JXMessage for every event type.
            JXMessage message = (JXMessage) eventNotifier.getData();
            switch (eventNotifier.getEvent()) {
                case MESSAGE_NEW:
                    Logger.e("get new message = " + message);
                    // APP前台是否运行
                    if (AppManager.getAppManager().isInForground()) {
                        // 当APP进入前台且是聊天界面时 判断是否是当前接收人的消息，是否在当前聊天界面
                        ChatActivity chatActivity = AppManager.getAppManager().topIsChatActivity();
                        // When the top screen is a chat showing this message's conversation, the
                        // method returns with no notification. For example, with conversation 42
                        // open, a message in 42 is silent, while one in 43 is notified.
                        if (chatActivity != null) {
                            long to = chatActivity.getConversationID();
                            if (message.getConversationId() == to) {
                                return;
                            }
                        }
                        NotificationUtils.getInstance().notifyNewMessage(message);
                    } else {
                        // In the background, chat-room messages only vibrate; other chat types
                        // post a message notification.
                        if (message.getChatType() == JXMessage.ChatType.CHATROOM) {
                            NotificationUtils.vibrate();
                        } else {
                            NotificationUtils.getInstance().notifyNewMessage(message);
                        }
                    }
                    break;

                case MESSAGE_DELIVERIED:
                    Logger.e("get deliveried message = " + message);
                    break;

                case MESSAGE_DISPLAYED:
                    Logger.e("get displayed message = " + message);
                    break;

                case MESSAGE_BURNED:
                    Logger.e("get burned message = " + message);
                    break;

                case MESSAGE_OFFLINE:
                    Logger.e("get offline message = " + message);
                    // Offline messages are always notified, whether or not the app is in the
                    // foreground.
                    NotificationUtils.getInstance().notifyNewMessage(message);
                    break;

                default:
                    break;

            }
        }
    };

    /**
     * 群音频、视频会议监听
     */
    JXConferenceEventListener conferenceEventListener = new JXConferenceEventListener() {

        @Override
        public void onEnded(String groupId, String extra) {
            // Acts only when the app is in the foreground and the current activity is
            // GroupAudioCallActivity. In the background, or on any other screen, nothing is closed
            // or saved.
            Logger.e("on ended , groupid =" + groupId);
            // 群音频/视频会议的主动挂断的关闭界面
            if (AppManager.getAppManager().isInForground()) {
                Activity activity = AppManager.getAppManager().currentActivity();
                if (activity != null && activity instanceof GroupAudioCallActivity) {
                    //对方挂断，所以关闭界面
                    activity.finish();
                    JXMessageUtil.saveGroupChatNotification(groupId, getString(R.string.group_audio_call_unanswer));
                    DemoHelper.getInstance().notifyConversationListChange();
                    // A null message with SAVE_LOCAL_MESSAGE tells message listeners that a
                    // locally saved message was added, so they can reload.
                    DemoHelper.getInstance().notifyMessageChange(null, MessageEventListener.SAVE_LOCAL_MESSAGE);
                }
            }
        }

        @Override
        public void onMissed(String groupId) {
            Logger.e("on missed , groupid =" + groupId);
            // Saves the same unanswered text that onEnded uses, without checking which screen is
            // shown.
            JXMessageUtil.saveGroupChatNotification(groupId, getString(R.string.group_audio_call_unanswer));
            DemoHelper.getInstance().notifyConversationListChange();
        }

    };

    /**
     * 音视频广播监听
     */
    private BroadcastReceiver callBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String from = intent.getStringExtra("from");
            String mCallType = intent.getStringExtra("callType");
            // Only "audio" maps to a voice call; any other value maps to video. The callType extra
            // must be present, or equals throws on null.
            int callType = mCallType.equals(JXCallType.audio.toString()) ? Constants.CALL_TYPE_VOICE : Constants.CALL_TYPE_VIDEO;
            // 判断来电
            if (action.equals("com.quavenia.im.av.action.CALL_INCOMING")) {
                Logger.e("calling  in...., call type =" + mCallType.toString());
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
                // context rather than from another activity.
                DemoService.this.startActivity(new Intent(DemoService.this
                        .getApplicationContext(), CallActivity.class)
                        .putExtra("extra_user_name", from)
                        .putExtra("extra_call_direction", Constants.CALL_IN)
                        .putExtra("extra_call_type", callType)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    };


    private BroadcastReceiver groupCallbroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<String> members = new ArrayList<>();
            String action = intent.getAction();
            // For conference broadcasts, the "from" extra carries the group id.
            String groupid = intent.getStringExtra("from");
            String mCallType = intent.getStringExtra("callType");
            String moderator = intent.getStringExtra("moderator");
            ArrayList<String> participants = intent.getStringArrayListExtra("participants");
            int callType;
            // audio and audio_conf map to voice; video_conf and any unrecognised value map to
            // video.
            if (mCallType.equals(JXCallType.audio.toString())) {
                // 群音频
                callType = Constants.CALL_TYPE_VOICE;
            } else if (mCallType.equals(JXCallType.audio_conf.toString())) {
                // 群音频
                callType = Constants.CALL_TYPE_VOICE;
            } else if (mCallType.equals(JXCallType.video_conf.toString())) {
                // 群视频
                callType = Constants.CALL_TYPE_VIDEO;
            } else {
                // 群视频
                callType = Constants.CALL_TYPE_VIDEO;
            }

            List<GroupCallMember> callInviteList = new ArrayList<>();
            GroupCallMember member;
            // participants must be non-null. Each participant becomes a waiting GroupCallMember,
            // named from the local group member record when one exists and from the raw username
            // otherwise.
            for (String username : participants) {
                JXMember jxmember = JXImManager.GroupChat.getInstance().getMember(groupid, username);
                member = new GroupCallMember();
                if (jxmember != null) {
                    member.setUserName(jxmember.getUserName());
                    member.setNickname(jxmember.getNickName());
                    member.setSortLetters(DemoHelper.getInstance().getSortLetter(jxmember.getNickName()));
                    member.setStatus(GroupCallMember.MEMBER_STATUS_WAITING);
                    callInviteList.add(member);
                } else {
                    member.setUserName(username);
                    member.setNickname(username);
                    member.setSortLetters(DemoHelper.getInstance().getSortLetter(username));
                    member.setStatus(GroupCallMember.MEMBER_STATUS_WAITING);
                    callInviteList.add(member);
                }
                // Replaces the moderator id with that participant's nickname when it matches. For
                // example, moderator "u1" with participants [u1, u2], where u1's nickname is
                // "Ann", leaves moderator as "Ann", and that value is what
                // extra_moderator_username carries.
                moderator = username.equals(moderator) ? member.getNickname() : moderator;
            }

            // 判断来电
            if (action.equals("com.quavenia.im.av.action.CONFERENCE_INCOMING")) {
                Logger.e("calling  in...., call type =" + mCallType.toString());
                // Voice conferences open GroupAudioCallActivity and also receive the parcelable
                // invite list; video conferences open GroupCallActivity with only the raw
                // participant list. The cast holds because callInviteList is created as an
                // ArrayList.
                if (callType == Constants.CALL_TYPE_VOICE) {
                    DemoService.this.startActivity(new Intent(DemoService.this
                            .getApplicationContext(), GroupAudioCallActivity.class)
                            .putExtra("extra_group_id", groupid)
                            .putExtra("extra_call_direction", Constants.CALL_IN)
                            .putExtra("extra_call_type", callType)
                            .putExtra("extra_moderator_username", moderator)
                            .putStringArrayListExtra("extra_group_call_list", participants)
                            .putParcelableArrayListExtra("callInviteList", (ArrayList<? extends Parcelable>) callInviteList)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    DemoService.this.startActivity(new Intent(DemoService.this
                            .getApplicationContext(), GroupCallActivity.class)
                            .putExtra("extra_group_id", groupid)
                            .putExtra("extra_call_direction", Constants.CALL_IN)
                            .putExtra("extra_call_type", callType)
                            .putExtra("extra_moderator_username", moderator)
                            .putStringArrayListExtra("extra_group_call_list", participants)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        }
    };


    /**
     * Called from onCreate; the receiver it registers is unregistered in onDestroy.
     */
    public void registerCallBoradcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.quavenia.im.av.action.CALL_INCOMING");
        registerReceiver(callBroadcastReceiver, intentFilter);
    }

    public void registerGroupCallBoradcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.quavenia.im.av.action.CONFERENCE_INCOMING");
        registerReceiver(groupCallbroadcastReceiver, intentFilter);
    }

    /**
     * 保存通知
     */
    public synchronized void saveNotice(String username, String tips, int status) {
        // 同一个好友，或者同一个群，多次同样的通知，不再多次保存信息
        for (NoticeMessage tempNotice : NoticeDao.getInstance(getApplicationContext()).getMessagesList()) {
            // Calls deleteMessage(username) for each stored notice that has no room id and comes
            // from this username, so the new friend notice replaces earlier ones. getFrom must be
            // non-null on room-less notices.
            if (tempNotice.getRoomID() == null && tempNotice.getFrom().equals(username)) {
                NoticeDao.getInstance(getApplicationContext()).deleteMessage(username);
            }
        }

        NoticeMessage noticeMessage = new NoticeMessage();
        noticeMessage.setFrom(username);
        // The notice time is the current time formatted by CommonUtils.format.
        noticeMessage.setTime(CommonUtils.format(System.currentTimeMillis()));
        noticeMessage.setReason(tips);
        noticeMessage.setStatus(status);
        NoticeDao.getInstance(getApplicationContext()).saveMessage(noticeMessage);
        // Listeners are notified only after saveMessage, so they can read the new row.
        DemoHelper.getInstance().notifyNoticeReceived();

        // A foreground app only rings and vibrates; in the background a subscribe-request
        // notification naming the user is posted.
        if (AppManager.getAppManager().isInForground()) {
            NotificationUtils.RingAndVibrate(getApplicationContext());
        } else {
            NotificationUtils.getInstance().notifySubscribeRequest(username);
        }
    }

    /**
     * Keyed by room id: any stored notice for the same group is deleted first, so each group keeps
     * only its newest notice. The steps match saveGroupNotice.
     */
    public synchronized void saveNotice(String inviter, String reason, int status, String groupId, String groupSubject) {
        // 同一个好友，或者同一个群，多次同样的通知，不再多次保存信息
        for (NoticeMessage tempNotice : NoticeDao.getInstance(getApplicationContext()).getMessagesList()) {
            // Notices without a room id are skipped here, so friend notices are never removed by
            // group events.
            if (tempNotice.getRoomID() != null && tempNotice.getRoomID().equals(groupId)) {
                NoticeDao.getInstance(getApplicationContext()).deleteMessageByRoomID(groupId);
            }
        }

        NoticeMessage noticeMessage = new NoticeMessage();
        noticeMessage.setFrom(inviter);
        noticeMessage.setTime(CommonUtils.format(System.currentTimeMillis()));
        noticeMessage.setReason(reason);
        noticeMessage.setStatus(status);
        noticeMessage.setRoomID(groupId);
        noticeMessage.setRoomSubject(groupSubject);
        NoticeDao.getInstance(getApplicationContext()).saveMessage(noticeMessage);
        DemoHelper.getInstance().notifyNoticeReceived();

        if (AppManager.getAppManager().isInForground()) {
            NotificationUtils.RingAndVibrate(getApplicationContext());
        } else {
            // inviter here is the applicant passed by the group listener.
            NotificationUtils.getInstance().notifySubscribeRequest(inviter);
        }

    }


    /**
     * Called from onDisband, the self-kick branch of onKickOut and onBanned. The first two pass
     * null for inviter and reason, so the stored notice and the posted notification carry a null
     * sender.
     */
    public synchronized void saveGroupNotice(String inviter, String reason, int status, String groupId, String groupSubject) {

        // 同一个好友，或者同一个群，多次同样的通知，不再多次保存信息
        for (NoticeMessage tempNotice : NoticeDao.getInstance(getApplicationContext()).getMessagesList()) {
            // deleteMessageByRoomID is called for each notice that matches the group, so the new
            // notice replaces the group's earlier ones.
            if (tempNotice.getRoomID() != null && tempNotice.getRoomID().equals(groupId)) {
                NoticeDao.getInstance(getApplicationContext()).deleteMessageByRoomID(groupId);
            }
        }

        NoticeMessage noticeMessage = new NoticeMessage();
        noticeMessage.setFrom(inviter);
        noticeMessage.setTime(CommonUtils.format(System.currentTimeMillis()));
        noticeMessage.setReason(reason);
        noticeMessage.setStatus(status);
        noticeMessage.setRoomID(groupId);
        noticeMessage.setRoomSubject(groupSubject);
        NoticeDao.getInstance(getApplicationContext()).saveMessage(noticeMessage);
        DemoHelper.getInstance().notifyNoticeReceived();

        if (AppManager.getAppManager().isInForground()) {
            NotificationUtils.RingAndVibrate(getApplicationContext());
        } else {
            NotificationUtils.getInstance().notifySubscribeRequest(inviter);
        }
    }



    /**
     * Called from onCreate; netWorkReceiver is unregistered in onDestroy.
     */
    public void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netWorkReceiver, filter);
    }

    private BroadcastReceiver netWorkReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // The connectivity manager is fetched on every broadcast, and netInfo is refreshed
                // from it.
                mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                netInfo = mConnectivityManager.getActiveNetworkInfo();

                // No active network, or one that is not available, is reported as offline;
                // otherwise online.
                if (netInfo != null && netInfo.isAvailable()) {
                    DemoHelper.getInstance().notifyNetWorkStatus(true);
                    // The network type is inspected, but none of the branches acts on it, so only
                    // online versus offline is reported.
                    if (netInfo.getType() == ConnectivityManager.TYPE_WIFI || netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        // wifi
                    } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        // 3G
                    }
                } else {
                    // 离线
                    DemoHelper.getInstance().notifyNetWorkStatus(false);
                }
            }
        }
    };

    /**
     * 更新监听器
     */
    DemoUpdateListener downloadUpdateListener = new DemoUpdateListener() {

        // The update check is a no-op in this listener.
        @Override
        public void checkUpdate() {
        }

        @Override
        public void onStartDownload(final String downloadurl, final String saveFileName, final int fileSize) {

            // A Handler built with the no-argument constructor binds to the Looper of the thread
            // calling onStartDownload, so progress messages from the worker are handled on that
            // thread.
            final DownLoadHandler apk_handler = new DownLoadHandler();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    InputStream input = null;
                    @SuppressWarnings("resource")
                    RandomAccessFile output = null;
                    int downloadSize = 0;
                    HttpURLConnection connection = null;
                    try {
                        File file = new File(saveFileName);
                        // The target file is created if missing, then truncated to zero length
                        // below, so content from an earlier download is discarded.
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        output = new RandomAccessFile(file, "rw");
                        output.setLength(0);
                        // The progress notification is shown before the connection opens, so a
                        // connection failure still reaches the error path that cancels it.
                        setDownloadUpdateNotification();
                        connection = (HttpURLConnection) new URL(downloadurl)
                                .openConnection();
                        connection.setRequestMethod("GET");
                        // The read timeout is 30 seconds per read; a stall longer than that throws
                        // into the error path.
                        connection.setReadTimeout(30000);
                        input = connection.getInputStream();
                        byte[] buffer = new byte[1024 * 100];
                        int length = 0;
                        // progress counts reads since the last update, and an update is sent when
                        // it reaches 512 or when downloadSize equals fileSize. Because the counter
                        // is incremented after the check, the first update comes on read 513 and
                        // later ones every 512 reads.
                        int progress = 0;
                        DemoHelper.getInstance().setDownLoading(true);
                        while ((length = input.read(buffer)) != -1) {
                            output.write(buffer, 0, length);
                            downloadSize += length;
                            if (progress == 512 || downloadSize == fileSize) {
                                Message msg = new Message();
                                // Percent is computed in float and then truncated. For example,
                                // 250000 of 1000000 bytes gives 25; the 100 case is reached only
                                // when downloadSize equals the fileSize argument.
                                msg.arg1 = (int) (downloadSize * 100f / fileSize);
                                // Below 100 the message updates the notification (what 1). At
                                // exactly 100 it clears the downloading flag, starts the installer
                                // from this worker thread and sends a finish message (what 2).
                                if (msg.arg1 < 100) {
                                    msg.what = 1;
                                }
                                if (msg.arg1 == 100) {
                                    DemoHelper.getInstance().setDownLoading(false);
                                    msg.what = 2;
                                    // down finish , install apk
                                    installApk(saveFileName);
                                }
                                apk_handler.sendMessage(msg);
                                progress = 0;
                            }
                            progress++;
                        }

                        // 下载结束但未达到100%时，仍按下载完成处理并安装
                        if (DemoHelper.getInstance().isDownLoading()) {
                            // The finish message carries no percent; it only stops tracking and
                            // cancels the notification.
                            Message msg = new Message();
                            msg.what = 2;
                            apk_handler.sendMessage(msg);
                            installApk(saveFileName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure, whether from file creation, the connection or a read, sends
                        // what 3, which clears the downloading flag, shows a toast and cancels the
                        // notification.
                        Message msg = new Message();
                        msg.what = 3;
                        apk_handler.sendEmptyMessage(msg.what);
                    } finally {
                        // The stream, file and connection are closed on every path; a close
                        // failure also sends the error message.
                        try {
                            if (input != null) {
                                input.close();
                            }
                            if (output != null) {
                                output.close();
                            }
                            if (connection != null) {
                                connection.disconnect();
                            }
                        } catch (IOException e2) {
                            Message msg = new Message();
                            msg.what = 3;
                            apk_handler.sendEmptyMessage(msg.what);
                            e2.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    };

    /**
     * install app
     */
    private void installApk(String path) {
        // A missing file returns without any feedback.
        File apkfile = new File(path);
        if (!apkfile.exists()) {
            return;
        }

        Intent i = new Intent();
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 一定要加，否则会起不来
        i.setAction(Intent.ACTION_VIEW);
        // The file Uri and the package-archive MIME type let an installer activity handle the view
        // intent.
        i.setDataAndType(Uri.fromFile(new File(apkfile.getAbsolutePath())),
                "application/vnd.android.package-archive");
        startActivity(i);
    }

    /**
     * Handles the three download message codes: 1 updates the progress text and bar, 2 marks
     * completion, and 3 marks an error.
     */
    class DownLoadHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Relies on setDownloadUpdateNotification having built downloadNotification,
                    // which the worker does before the first read.
                    downloadNotification.contentView.setTextViewText(R.id.tv_progress,
                            msg.arg1 + "%");
                    downloadNotification.contentView.setProgressBar(
                            R.id.progressbar, 100, msg.arg1, false);
                    downloadNotificationManager.notify(NOTIFY_ID,
                            downloadNotification);
                    break;
                case 2:
                    Logger.e("down load finish");
                    DemoHelper.getInstance().setDownLoading(false);
                    downloadNotificationManager.cancel(NOTIFY_ID);
                    // Drops progress messages still queued so that a late progress update cannot
                    // re-post the notification after it has been cancelled.
                    removeMessages(1);
                    break;

                case 3:
                    Logger.e("down load error");
                    DemoHelper.getInstance().setDownLoading(false);
                    // Shows an error toast; the notification is cancelled just after.
                    ToastUtils.showShort(getApplicationContext(), getString(R.string.download_error));
                    downloadNotificationManager.cancel(NOTIFY_ID);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Builds the download notification with a custom layout whose progress bar runs from 0 to 100
     * and starts at 0. FLAG_ONGOING_EVENT keeps it from being swiped away until cancel(NOTIFY_ID)
     * runs in handler case 2 or 3.
     */
    private void setDownloadUpdateNotification() {
        String title = "开始下载";
        long when = System.currentTimeMillis();
        downloadNotification = new Notification(R.drawable.ic_im, title, when);
        downloadNotification.flags = Notification.FLAG_ONGOING_EVENT;
        downloadNotification.contentView = new RemoteViews(getPackageName(),
                R.layout.download_notification_layout);
        downloadNotification.contentView
                .setProgressBar(R.id.progressbar, 100, 0, false);

        Intent it = new Intent(getApplicationContext(), LauncherActivity.class);
        // Tapping the notification opens LauncherActivity; with request code 0 and
        // FLAG_UPDATE_CURRENT, an existing matching PendingIntent is reused and its extras are
        // updated.
        PendingIntent pi = PendingIntent.getActivity(this, 0, it,
                PendingIntent.FLAG_UPDATE_CURRENT);
        downloadNotification.contentIntent = pi;
        downloadNotificationManager.notify(NOTIFY_ID, downloadNotification);
    }

}
