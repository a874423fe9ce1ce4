/*
 * Keeps app-wide state for the demo chat client in one lazily created instance: a contact cache
 * keyed by username, sync and screen flags, and listener lists. The sync methods fetch contacts,
 * groups and the blacklist through JXImManager on AsyncTask worker threads and report back to the
 * registered listeners. Most notify methods post to a main-looper Handler, so those callbacks run
 * on the UI thread. Init must run first, because getSortLetter, getUserName, getCurrentVersion and
 * logout read the context or the character parser it sets. logout resets the session flags, closes
 * the databases and drops the contact cache.
 */
package com.quavenia.im_demo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.StringUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im_demo.db.DataBaseHelper;
import com.quavenia.im_demo.db.NoticeDao;
import com.quavenia.im_demo.listeners.ConversationListListener;
import com.quavenia.im_demo.listeners.DemoUpdateListener;
import com.quavenia.im_demo.listeners.JXBlacklistSyncListener;
import com.quavenia.im_demo.listeners.JXContactSyncListener;
import com.quavenia.im_demo.listeners.JXGroupSyncListener;
import com.quavenia.im_demo.listeners.MessageEventListener;
import com.quavenia.im_demo.listeners.NetWorkStatusListener;
import com.quavenia.im_demo.listeners.NoticeReceiveListener;
import com.quavenia.im_demo.models.Contact;
import com.quavenia.im_demo.models.UpdateInfo;
import com.quavenia.im_demo.utils.CharacterParser;
import com.quavenia.im_demo.utils.Logger;
import com.quavenia.im_demo.utils.SharedPreferencesUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DemoHelper {
    /**
     * Created on first use by getInstance and never set back to null. logout clears state but
     * keeps the same instance.
     */
    private static DemoHelper demoHelper;
    /**
     * Static and assigned only in Init. getSortLetter is static too, so it depends on Init having
     * run on the instance first.
     */
    private static CharacterParser characterParser;

    /**
     * Bound to the main looper. Every Runnable posted by the notify methods runs on the UI thread,
     * whatever thread made the call.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private String userName;
    /**
     * Maps username to Contact. It stays null until a load installs a map, and saveOrUpdateContact
     * and updateContactList do nothing while it is null.
     */
    private Map<String, Contact> contactCacheMap;
    /**
     * Only stored and read back here. logout sets it to null.
     */
    private String PlayingMsgID;



    /**
     * Gates the server path: asyncContacts(false) returns at once while this is false. logout does
     * not reset it.
     */
    private boolean isContactLoaded = false;
    /**
     * Set for the length of one asyncContacts run, so a call made during a sync is dropped rather
     * than queued.
     */
    private boolean isContactSyncing = false;
    private boolean isContactInited = false;
    /**
     * Set only after a successful fetch. This makes asyncGroups and asyncBlackList run once: when
     * it is true, later calls do nothing until logout or a setter clears it.
     */
    private boolean isGroupInited = false;
    private boolean isBlacklistInited = false;
    private boolean hasNewNotice = false;
    private boolean isMsgFrgmentLoaded = false;
    private boolean isDownLoading = false;
    private boolean MoveToConversationPage = false;

    private Context context = null;

    /**
     * Starts true and is set back to true by logout.
     */
    private boolean checkUpdate = true;

    private DemoHelper() {
    }

    /**
     * These lists reject null and duplicates on add. The notify methods walk them in insertion
     * order.
     */
    private List<JXContactSyncListener> contactSyncListeners = new ArrayList<>();
    private List<JXGroupSyncListener> groupSyncListeners = new ArrayList<>();
    public List<JXBlacklistSyncListener> blacklistSyncListeners = new ArrayList<>();
    public List<MessageEventListener> messageEventListener = new ArrayList<>();
    public List<NetWorkStatusListener> netWorkStatusListener = new ArrayList<>();
    /**
     * Single-slot listeners. Registering replaces the previous one, and a null argument leaves the
     * slot unchanged.
     */
    public DemoUpdateListener demoUpdateListener;
    public NoticeReceiveListener noticeReceiveListener;
    public ConversationListListener conversationListListener;

    /**
     * Double-checked creation under the class lock. The outer null test skips the lock once the
     * instance exists.
     */
    public static DemoHelper getInstance() {
        if (demoHelper == null) {
            synchronized (DemoHelper.class) {
                if (demoHelper == null) {
                    demoHelper = new DemoHelper();
                }
            }
        }
        return demoHelper;
    }

    /**
     * Must run before any method that reads context or characterParser.
     */
    public void Init(Context context) {
        this.context = context;
        characterParser = CharacterParser.getInstance();
    }

    public void addBlacklistSyncListener(JXBlacklistSyncListener listener) {
        // Null and an already added listener are both ignored, so each registered listener is
        // called once per event.
        if (listener != null && !blacklistSyncListeners.contains(listener)) {
            blacklistSyncListeners.add(listener);
        }
    }

    public void addContactSyncListener(JXContactSyncListener listener) {
        if (listener != null && !contactSyncListeners.contains(listener)) {
            contactSyncListeners.add(listener);
        }
    }

    public void addGroupSyncListener(JXGroupSyncListener listener) {
        if (listener != null && !groupSyncListeners.contains(listener)) {
            groupSyncListeners.add(listener);
        }
    }

    public void addMessageEventListener(MessageEventListener listener) {
        if (listener != null && !messageEventListener.contains(listener)) {
            messageEventListener.add(listener);
        }
    }

    public void addNetWorkStatusListener(NetWorkStatusListener listener) {
        if (listener != null && !netWorkStatusListener.contains(listener)) {
            netWorkStatusListener.add(listener);
        }
    }

    /*
            异步刷新黑名单列表
         */
    public void asyncBlackList() {
        // When an earlier run succeeded, nothing is fetched and no listener is called.
        if (!isBlacklistInited) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean result = true;
                    //获取黑名单列表
                    try {
                        // The return value is discarded. Only whether the call throws decides the
                        // result.
                        JXImManager.Contact.getInstance().getBlacklistFromServer();
                    } catch (JXException e) {
                        e.printStackTrace();
                        result = false;
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // The flag is set on the main thread in onPostExecute. Listeners hear about
                    // both success and failure.
                    if (result) {
                        isBlacklistInited = true;
                    }

                    for (JXBlacklistSyncListener listener : blacklistSyncListeners) {
                        listener.onBlacklistRefresh(result);
                    }
                }
            }.execute();
        }
    }

    /*
     异步刷新联系人昵称
        */
    public void asyncContactInfo() {
        // There is no guard flag here, so overlapping calls each run a full fetch.
        new AsyncTask<Void, Void, Boolean>() {
            // Fields of the anonymous task carry data from doInBackground to onPostExecute.
            List<JXContact> jxcontacts = new ArrayList<>();
            List<Contact> mContacts = new ArrayList<>();

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = true;

                Logger.d("async contact nickname");
                try {
                    // Each contact gets a display name and a sort letter: the nickname when it is
                    // non-empty, otherwise the username. The letter is derived from that same name
                    // by getSortLetter.
                    jxcontacts = JXImManager.Contact.getInstance().asyncContactNickname();
                    for (JXContact jxcontact : jxcontacts) {
                        Contact mcontact = new Contact();
                        mcontact.setUsername(jxcontact.getUsername());
                        if (!StringUtil.isNullOrEmpty(jxcontact.getNickname())) {
                            mcontact.setNickname(jxcontact.getNickname());
                            mcontact.setSortLetters(getSortLetter(mcontact.getNickname()));
                        } else {
                            mcontact.setNickname(jxcontact.getUsername());
                            mcontact.setSortLetters(getSortLetter((mcontact.getUsername())));
                        }
                        mContacts.add(mcontact);
                        Logger.d("contact info = " + mContacts);
                    }
                } catch (JXException e) {
                    e.printStackTrace();
                    result = false;
                }


                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    // Merges into the existing cache instead of replacing it. If the cache is
                    // still null the merge does nothing, yet listeners are still told of success.
                    DemoHelper.getInstance().updateContactList(mContacts);
                    DemoHelper.getInstance().notifyContactChanged(true);
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    public void asyncContacts(boolean fromDataBase) {
        // Returns without notifying listeners, so a call that lands here gets no callback.
        if (isContactSyncing) {
            Logger.d("contact syncing ");
            return;
        }
        isContactSyncing = true;
        // The local path runs on the calling thread and replaces the whole cache. The flag is
        // cleared either way, and listeners are told whether the read succeeded.
        if (fromDataBase) {
            Logger.d("contact syncing from loacal");
            List<Contact> contactList = new ArrayList<>();
            Map<String, Contact> contactsMap = new HashMap<>();
            List<JXContact> localContactList = null;
            try {
                localContactList = JXImManager.Contact.getInstance().getContacts(true);
                Logger.d("contact list = " + localContactList);
                for (JXContact jxcontact : localContactList) {
                    Contact mcontact = new Contact();
                    mcontact.setUsername(jxcontact.getUsername());
                    if (!StringUtil.isNullOrEmpty(jxcontact.getNickname())) {
                        mcontact.setNickname(jxcontact.getNickname());
                        mcontact.setSortLetters(getSortLetter(jxcontact.getNickname()));
                    } else {
                        mcontact.setNickname(jxcontact.getUsername());
                        mcontact.setSortLetters(getSortLetter((jxcontact.getUsername())));
                    }
                    contactList.add(mcontact);
                    // A later entry with the same username overwrites an earlier one in the map.
                    contactsMap.put(jxcontact.getUsername(), mcontact);
                }
                DemoHelper.getInstance().setContactList(contactsMap);
            } catch (JXException e) {
                isContactSyncing = false;
                e.printStackTrace();
                DemoHelper.getInstance().notifyContactChanged(false);
                return;
            }

            isContactSyncing = false;
            DemoHelper.getInstance().notifyContactChanged(true);
            return;
        } else {
            // A server refresh is refused until setContactLoaded(true) has been called. The
            // syncing flag is cleared so later calls are not blocked.
            if (!isContactLoaded) {
                isContactSyncing = false;
                return;
            }
        }
        Logger.d("contact syncing from server");
        new AsyncTask<Void, Void, Boolean>() {
            List<JXContact> contactList = new ArrayList<>();
            Map<String, Contact> contactsMap = new HashMap<>();

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = true;
                try {
                    // Both the fetch and setContactList below run on the AsyncTask worker thread,
                    // so the cache is swapped before onPostExecute notifies anyone.
                    contactList = JXImManager.Contact.getInstance().getContacts(false);
                    Logger.d("contact list = " + contactList);
                    for (JXContact jxcontact : contactList) {
                        Contact mcontact = new Contact();
                        mcontact.setUsername(jxcontact.getUsername());
                        if (!StringUtil.isNullOrEmpty(jxcontact.getNickname())) {
                            mcontact.setNickname(jxcontact.getNickname());
                            mcontact.setSortLetters(getSortLetter(jxcontact.getNickname()));
                        } else {
                            mcontact.setNickname(jxcontact.getUsername());
                            mcontact.setSortLetters(getSortLetter((jxcontact.getUsername())));
                        }
                        contactsMap.put(jxcontact.getUsername(), mcontact);
                    }
                    DemoHelper.getInstance().setContactList(contactsMap);
                } catch (JXException e) {
                    // On failure the flag is cleared here and again in onPostExecute, but no
                    // notification is sent, so listeners hear nothing about a failed server sync.
                    isContactSyncing = false;
                    e.printStackTrace();
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    DemoHelper.getInstance().notifyContactChanged(result);
                }
                isContactSyncing = false;
            }
        }.execute();


    }

    /*
            异步刷新群组列表
         */
    public void asyncGroups() {
        // Same run-once rule as asyncBlackList. The group list returned is discarded, and only
        // success or an exception matters.
        if (!isGroupInited) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean result = true;
                    //获取所有群组
                    try {
                        JXImManager.GroupChat.getInstance().getGroupChatList(true);
                    } catch (JXException e) {
                        e.printStackTrace();
                        result = false;
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        isGroupInited = true;
                    }

                    // Callbacks here run directly in onPostExecute on the main thread, not through
                    // notifyGroupChanged.
                    for (JXGroupSyncListener listener : groupSyncListeners) {
                        Logger.d("on group refdresh");
                        listener.onGroupsRefresh(result);
                    }
                }
            }.execute();
        }
    }

    public void checkUpdateInService() {
        if (demoUpdateListener != null) {
            demoUpdateListener.checkUpdate();
        }
    }

    /**
     * Only the first character of the converted string is examined. If it upper-cases to a letter
     * A to Z that letter is returned, otherwise '#'. For example, a converted string starting with
     * 'k' gives 'K', and one starting with '3' gives '#'.
     */
    public static String getSortLetter(String name) {
        String letter = "#";
        // 汉字转换成拼音
        String pinyin = characterParser.getSelling(name);
        String sortString = pinyin.substring(0, 1).toUpperCase();

        // 正则表达式，判断首字母是否是英文字母
        if (sortString.matches("[A-Z]")) {
            letter = sortString.toUpperCase();
        }

        return letter;
    }

    /*
    从联系人缓存中获取联系人，不存在时以用户名新建，昵称为空时使用用户名
     */
    public Contact getContactInfo(String user) {
        Contact contact = null;
        // getContactList may start a synchronous local load when the cache is null. It can still
        // return null if that load fails or a sync is already running, which the null check
        // covers.
        Map<String, Contact> maps = getContactList();
        contact = maps != null ? maps.get(user) : null;

        if (contact == null) {
            // The fallback contact is built fresh and not put into the cache, so a later lookup
            // for the same user builds another one.
            contact = new Contact(user);
        }

        // For a cached contact, the username is written into the cached object itself, so the
        // filled-in nickname stays in the cache.
        if (contact != null && TextUtils.isEmpty(contact.getNickname())) {
            contact.setNickname(user);
        }

        return contact;

    }

    /**
     * Fetches one nickname in the background and touches the cache only when the nickname differs
     * from the username.
     */
    public void getContactInfoFromServer(final String user) {
        new AsyncTask<Void, Void, Boolean>() {
            String nickname = null;

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = true;
                try {
                    nickname = JXImManager.Contact.getInstance().getContactNickname(user);
                } catch (JXException e) {
                    e.printStackTrace();
                    result = false;
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A failed fetch leaves the cache unchanged and sends no notification.
                if (!result) return;
                if (!nickname.equals(user)) {

                    Contact contact = new Contact();
                    contact.setUsername(user);
                    contact.setNickname(nickname);
                    contact.setSortLetters(getSortLetter(nickname));

                    // saveOrUpdateContact ignores the contact while the cache is null, but both
                    // notifications below are posted anyway.
                    DemoHelper.getInstance().saveOrUpdateContact(contact);
                    DemoHelper.getInstance().notifyConversationListChange();
                    DemoHelper.getInstance().notifyContactChanged(true);
                }

            }

        }.execute();
    }

    /**
     * A null cache triggers asyncContacts(true), which fills the cache on the calling thread when
     * it succeeds, so the returned map is usually loaded. It stays null if the load fails or a
     * sync is already in progress.
     */
    public Map<String, Contact> getContactList() {
        if (contactCacheMap == null) {
            Logger.e("contactcachemap = null");
            asyncContacts(true);
        }
        return contactCacheMap;
    }


    /**
     * Keeps list order and duplicates. Only the usernames are copied.
     */
    public List<String> getContactNames(List<JXContact> contactEntityList) {
        List<String> names = new ArrayList<>();
        for (JXContact entity : contactEntityList) {
            names.add(entity.getUsername());
        }
        return names;
    }

    /**
     * Returns null if the lookup throws. That includes calls before Init, because the null context
     * fails inside the try.
     */
    public String getCurrentVersion() {
        String curVersion = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            curVersion = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return curVersion;
    }

    public String getPlayingMsgID() {
        return PlayingMsgID;
    }

    /**
     * Runs the request on the calling thread. It returns null for any status other than 200, for a
     * malformed body, or when the body's code is 404. Otherwise it returns an UpdateInfo filled
     * from versionNbr, filePath, fileName and fileSize.
     */
    public UpdateInfo getUpdateInfo() {

        UpdateInfo UpdateInfoData = new UpdateInfo();
        Map<String, String> head = null;
        try {
            final StringBuilder builder = new StringBuilder();
            builder.append(JXImManager.getInstance().getCheckVersionUrl());
            builder.append("?sdkType=im_demo");
            builder.append("&paltform=ANDROID");
            builder.append("&versionType=2");

            JXLog.e("get update version info = " + builder.toString());

            head = new HashMap<>();
            // Passed to JXHttpClient as a request header under the name jxtimeout.
            head.put("jxtimeout", String.valueOf(30000));

            JXResponseEntity res = JXHttpClient.getInstance().execute(builder.toString(), head, null, "GET");

            String json;
            switch (res.getCode()) {
                case HttpURLConnection.HTTP_OK:
                    json = res.getContent();
                    JXLog.e("json:" + json);
                    JSONObject jsonObj = new JSONObject(json);
                    int code = jsonObj.getInt("code");
                    // The HTTP status and the body's code are separate checks. A 200 response with
                    // code 404 yields null. Any other code needs all four fields, and a missing
                    // field throws, which also yields null.
                    if (code != 404) {
                        String versionNbr = jsonObj.getString("versionNbr");
                        String filePath = jsonObj.getString("filePath");
                        String fileName = jsonObj.getString("fileName");
                        int fileSize = jsonObj.getInt("fileSize");

                        UpdateInfoData.setLastestVersion(versionNbr);
                        UpdateInfoData.setNewVersionUrl(filePath);
                        UpdateInfoData.setUpdateFileName(fileName);
                        UpdateInfoData.setUpdateFileSize(fileSize);

                        break;
                    } else {
                        UpdateInfoData = null;
                    }
                    break;
                default:
                    // Throwing sends every non-200 status to the catch below, which returns null.
                    throw new Exception();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return UpdateInfoData;
    }

    /**
     * Reads the stored name on each call, so it needs Init's context. The lower-cased value is
     * also kept in userName.
     */
    public String getUserName() {

        userName = (String) SharedPreferencesUtils.getUserName(context);
        userName = userName.toLowerCase();
        return userName;
    }

    public boolean isBlacklistInited() {
        return isBlacklistInited;
    }

    public boolean isCheckUpdate() {
        return checkUpdate;
    }

    public boolean isContactInited() {
        return isContactInited;
    }

    public boolean isContactLoaded() {
        return isContactLoaded;
    }

    public boolean isDownLoading() {
        return isDownLoading;
    }

    public boolean isGroupInited() {
        return isGroupInited;
    }

    public boolean isHasNewNotice() {
        return hasNewNotice;
    }

    public boolean isMoveToConversationPage() {
        return MoveToConversationPage;
    }

    public boolean isMsgFrgmentLoaded() {
        return isMsgFrgmentLoaded;
    }

    /**
     * Resets the session flags so the next login reruns the group and blacklist fetches, closes
     * both databases, and sets the cache to null so the next getContactList reloads it.
     * isContactLoaded, isContactSyncing, isDownLoading, MoveToConversationPage and all listeners
     * keep their values.
     */
    public void logout() {
        isContactInited = false;
        isGroupInited = false;
        isBlacklistInited = false;


        PlayingMsgID = null;
        hasNewNotice = false;
        isMsgFrgmentLoaded = false;
        checkUpdate = true;

        //关闭相应数据库
        DataBaseHelper.getInstance(context).closeDB();

        NoticeDao.getInstance(context).Close();

        setContactList(null);

    }

    /**
     * Posts instead of calling directly, so listeners run on the main thread even when this is
     * called from doInBackground. The list is read when the Runnable runs, not when it is posted.
     */
    public void notifyContactChanged(final Boolean isSucess) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (JXContactSyncListener listener : contactSyncListeners) {
                    listener.onContactRefresh(isSucess);
                }
            }
        });
    }

    public void notifyConversationListChange() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (conversationListListener != null) {
                    conversationListListener.onConversationChanged();
                }
            }
        });
    }

    public void notifyGroupChanged(final Boolean isSucess) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (JXGroupSyncListener listener : groupSyncListeners) {
                    listener.onGroupsRefresh(isSucess);
                }
            }
        });
    }

    public void notifyMessageChange(final JXMessage msg, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (messageEventListener != null) {
                    for (MessageEventListener listener : messageEventListener) {
                        listener.onMessageStatusChanged(msg, status);
                    }
                }
            }
        });
    }

    /*
            通知网络状态变更
         */
    public void notifyNetWorkStatus(boolean isAvilible) {
        // Unlike the other notify methods, this calls the listeners directly on the caller's
        // thread.
        if (netWorkStatusListener != null) {
            for (NetWorkStatusListener listener : netWorkStatusListener) {
                listener.isNetworkAvailable(isAvilible);
            }
        }
    }

    public void notifyNoticeReceived() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (noticeReceiveListener != null) {
                    noticeReceiveListener.onNoticeReceived();
                }
            }
        });
    }

    /**
     * A non-null listener replaces any previous one. Null leaves the slot unchanged.
     */
    public void registerConversationListListener(ConversationListListener listener) {
        if (listener != null) {
            conversationListListener = listener;
        }
    }

    public void registerDownloadUpdateListener(DemoUpdateListener listener) {
        if (listener != null) {
            demoUpdateListener = listener;
        }
    }

    public void registerNoticeReceiveListener(NoticeReceiveListener listener) {
        if (listener != null) {
            noticeReceiveListener = listener;
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeBlacklistSyncListener(JXBlacklistSyncListener listener) {
        if (listener != null) {
            blacklistSyncListeners.remove(listener);
        }
    }

    public void removeContactSyncListener(JXContactSyncListener listener) {
        if (listener != null) {
            contactSyncListeners.remove(listener);
        }
    }

    public void removeGroupSyncListener(JXGroupSyncListener listener) {
        if (listener != null) {
            groupSyncListeners.remove(listener);
        }
    }

    public void removeMessageEventListener(MessageEventListener listener) {
        if (listener != null) {
            messageEventListener.remove(listener);
        }
    }

    public void removeNetWorkStatusListener(NetWorkStatusListener listener) {
        if (listener != null) {
            netWorkStatusListener.remove(listener);
        }
    }

    /*
        实时保存联系人数据，包括新添联系人，更新联系人昵称
     */
    public void saveOrUpdateContact(Contact contact) {
        // Does nothing until the cache is loaded. An existing entry with the same username is
        // overwritten.
        if (contactCacheMap == null) {
            return;
        }
        contactCacheMap.put(contact.getUsername(), contact);
    }

    public void setBlacklistInited(boolean initiated) {
        isBlacklistInited = initiated;
    }

    /**
     * Writes the same flag as setBlacklistInited.
     */
    public void setBlaklistInited(boolean flag) {
        isBlacklistInited = flag;
    }

    public void setCheckUpdate(boolean checkUpdate) {
        this.checkUpdate = checkUpdate;
    }

    public void setContactInited(boolean initiated) {
        isContactInited = initiated;
    }

    /**
     * Installs the given map as the cache. Null puts the cache back into its unloaded state, as
     * logout does.
     */
    public void setContactList(Map<String, Contact> contactList) {
        contactCacheMap = contactList;
    }

    /**
     * Setting this to true allows the server path of asyncContacts(false).
     */
    public void setContactLoaded(boolean contactLoaded) {
        Logger.d("contact loaded");
        isContactLoaded = contactLoaded;
    }

    public void setDownLoading(boolean isDownLoading) {
        this.isDownLoading = isDownLoading;
    }

    public void setGroupInited(boolean initiated) {
        isGroupInited = initiated;
    }

    public void setHasNewNotice(boolean hasNewNotice) {
        this.hasNewNotice = hasNewNotice;
    }

    public void setMoveToConversationPage(boolean moveToConversationPage) {
        MoveToConversationPage = moveToConversationPage;
    }

    public void setMsgFrgmentLoaded(boolean msgFrgmentLoaded) {
        isMsgFrgmentLoaded = msgFrgmentLoaded;
    }

    public void setPlayingMsgID(String playingMsgId) {
        PlayingMsgID = playingMsgId;
    }

    /**
     * Forwards to the registered update listener. With none registered, the request is dropped.
     */
    public void startDownladInService(String url, String sdcardDirPath, int fileSize) {
        if (demoUpdateListener != null) {
            demoUpdateListener.onStartDownload(url, sdcardDirPath, fileSize);
        }
    }

    public void unregisterConversationListListener(ConversationListListener listener) {
        // Clears the slot only when the argument is the listener currently registered.
        if (listener != null && conversationListListener == listener) {
            conversationListListener = null;
        }
    }


    /**
     * Any non-null argument clears the slot. The argument is not compared with the registered
     * listener.
     */
    public void unregisterDownloadUpdateListener(DemoUpdateListener listener) {
        if (listener != null) {
            demoUpdateListener = null;
        }
    }

    public void unregisterNoticeReceiveListener(NoticeReceiveListener listener) {
        // Uses the same identity check as unregisterConversationListListener.
        if (listener != null && noticeReceiveListener == listener) {
            noticeReceiveListener = null;
        }
    }

    /**
     * Merges entries into the existing cache by username and overwrites matches. Does nothing
     * while the cache is null.
     */
    public void updateContactList(List<Contact> contactList) {
        if (contactCacheMap == null) {
            return;
        }
        for (Contact contact : contactList) {
            contactCacheMap.put(contact.getUsername(), contact);
        }
    }
}
