/*
 * Keeps the local contact table, an in-memory contact cache and the blacklist table in step with
 * the XMPP roster and the server privacy list named "contact_block_message", and turns roster and
 * subscription stanzas into JXContactListener callbacks. init must run before the other calls: it
 * binds connection and roster, switches subscriptions to manual and registers the roster and
 * stanza listeners that release later removes. Roster pushes reach entriesAdded, entriesDeleted
 * and entriesUpdated, and onRosterLoaded runs syncContacts and syncBlacklistFromServer.
 * unsubscribedUsernames is shared by the presence path, entriesAdded and the extension-message
 * listener to tell a removal from a refusal.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.callback.JXContactListener;
import com.quavenia.im.chat.common.config.ChatSettings;
import com.quavenia.im.chat.common.dao.BlackListDao;
import com.quavenia.im.chat.common.dao.ContactDao;
import com.quavenia.im.chat.common.entity.BlacklistEntry;
import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.cache.CacheFactory;
import com.quavenia.im.util.cache.CacheStore;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.XMPPException;
import com.quavenia.jivesoftware.smack.filter.AndFilter;
import com.quavenia.jivesoftware.smack.filter.MessageTypeFilter;
import com.quavenia.jivesoftware.smack.filter.OrFilter;
import com.quavenia.jivesoftware.smack.filter.PresenceTypeFilter;
import com.quavenia.jivesoftware.smack.filter.StanzaExtensionFilter;
import com.quavenia.jivesoftware.smack.filter.StanzaFilter;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Presence;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smack.packet.XMPPError;
import com.quavenia.jivesoftware.smack.roster.Roster;
import com.quavenia.jivesoftware.smack.roster.RosterEntry;
import com.quavenia.jivesoftware.smack.roster.RosterListener;
import com.quavenia.jivesoftware.smack.roster.RosterLoadedListener;
import com.quavenia.jivesoftware.smack.roster.packet.RosterPacket;
import com.quavenia.jivesoftware.smackx.privacy.PrivacyList;
import com.quavenia.jivesoftware.smackx.privacy.PrivacyListManager;
import com.quavenia.jivesoftware.smackx.privacy.packet.PrivacyItem;
import com.quavenia.jivesoftware.smackx.search.ReportedData;
import com.quavenia.jivesoftware.smackx.search.UserSearchManager;
import com.quavenia.jivesoftware.smackx.vcardtemp.VCardManager;
import com.quavenia.jivesoftware.smackx.vcardtemp.packet.VCard;
import com.quavenia.jivesoftware.smackx.xdata.Form;
import com.quavenia.jxmpp.util.XmppStringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * One shared instance serves as both roster listener and roster-loaded listener; the roster calls
 * its entries methods, presenceChanged and onRosterLoaded once init has registered it.
 */
final class ContactManager implements RosterListener, RosterLoadedListener {

    /**
     * Created lazily by getInstance under the class lock and never reset by release, so the same
     * object is reused across init and release cycles.
     */
    private static ContactManager instance;
    private static final String tag = "JXContactManager";
    /**
     * Set only by init and kept after release. Methods that read connection or roster before init
     * fail with a NullPointerException.
     */
    private XMPPConnection connection;
    private Roster roster;
    /**
     * Copy-on-write, so callback loops on stanza or roster threads can iterate while other threads
     * add or remove listeners without ConcurrentModificationException. addContactListener keeps it
     * free of duplicates.
     */
    private List<JXContactListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * In-memory usernames added by addBlacklist and removed by deleteBlacklist. getBlacklist reads
     * the database, not this list.
     */
    private List<String> blacklist = new ArrayList<>();
    /**
     * Usernames whose unsubscribe presence has arrived, or whose stored contact vanished while
     * entriesAdded reconciled. The unsubscribed presence handler and unsubscribeListener consume
     * the first entry when it matches the sender. Copy-on-write because both stanza threads and
     * roster callbacks write to it.
     */
    private List<String> unsubscribedUsernames = new CopyOnWriteArrayList<>();

    /**
     * Keyed by the username part of the JID, as produced by JIDUtil.getUsernameFromJid. init
     * creates it and release drops it from CacheFactory; before init it is null, which isContact
     * and getLocalContacts check.
     */
    private CacheStore<String, JXContact> contactCache;

    /**
     * Synchronized so that two threads calling it at the same time cannot each build an instance.
     */
    public static synchronized ContactManager getInstance() {
        if (instance == null) {
            instance = new ContactManager();
        }
        return instance;
    }

    private boolean initialized = false;

    /**
     * Does nothing; connection, roster and cache are all supplied later by init.
     */
    private ContactManager() {

    }


    /**
     * Returns one display name per address whose roster entry has subscription type both or from:
     * the entry's name if set, else the username part of the JID. Addresses with no entry, or with
     * type to or none, are dropped, so the result can be shorter than the input. For example, an
     * address with a both entry and an empty name yields the username from
     * JIDUtil.getUsernameFromJid.
     */
    private List<String> getDisplayNames(Collection<String> addresses) {
        List<String> names = new ArrayList<String>();
        for (String address : addresses) {
            RosterEntry entry = roster.getEntry(address);
            if (entry != null && (entry.getType() == RosterPacket.ItemType.both ||
                    entry.getType() == RosterPacket.ItemType.from)) {
                String nickname = entry.getName();
                String displayName;
                if (!TextUtils.isEmpty(nickname)) {
                    displayName = nickname;
                } else {
                    displayName = JIDUtil.getUsernameFromJid(address);
                }
                names.add(displayName);
            }
        }
        return names;
    }

    /**
     * 获取本地黑名单
     * @return 黑名单
     */
    public static List<String> getBlacklist() {

        // Reads the blacklist table, so it reflects what addBlacklist and syncBlacklistFromServer
        // stored. Any failure is logged and an empty or partly filled list is returned instead of
        // an exception; being static, it can be called before init.
        List<String> list = new ArrayList<String>();
        try {
            BlackListDao dao = JXEntityFactory.getInstance().getBlacklistDao();
            List<BlacklistEntry> entries = BlackListDao.getBlacklists();
            for (BlacklistEntry entry : entries) {
                list.add(entry.getUsername());
            }
        } catch (Exception ex) {
            JXLog.e(JXLog.Module.contact, tag, "getBlacklist",
                    ex.getMessage(), ex);
        }
        return list;
    }

    /**
     * Throws JXException 1009 when the connection exists but is not connected or not
     * authenticated. Most server-facing methods call it first so that they fail with this code
     * before building any stanza.
     */
    private void checkConnected() throws JXException {
        if (connection != null) {
            if (connection.isConnected() == false || connection.isAuthenticated() == false) {
                throw new JXException(
                        1009, " connection is null .");
            }
        }
    }


    /**
     * A string already containing "@" is taken as a JID and returned unchanged; anything else is
     * turned into a JID by JIDUtil. A null username throws NullPointerException at contains.
     */
    static String toJid(String username) {
        if (username.contains("@")) {
            return username;
        } else {
            return JIDUtil.getJidFromUsername(username);
        }
    }

    /**
     * Delegates to JIDUtil; the inverse direction of toJid.
     */
    static String toUsername(String jid) {
        return JIDUtil.getUsernameFromJid(jid);
    }

    /**
     * 搜索用户
     * @param username 用户名，符合正则表达式[a-zA-Z0-9_]+（可含汉字），不能以下划线开头或结尾
     * @param includeFriends 是否包含已是好友的用户
     * @return 匹配的用户名
     * @throws JXException 用户名非法或搜索失败
     */
    public final List<String> searchUser(final String username,
                                         boolean includeFriends) throws JXException {
        // A null username throws NullPointerException at trim, and a blank one is rejected here.
        // The pattern below is matched against the untrimmed string, so a name with leading or
        // trailing spaces fails with 1012.
        if (TextUtils.isEmpty(username.trim())) {
            throw new JXException("username is empty! can't search user");
        }
        // The two lookaheads reject a leading and a trailing underscore; the class allows ASCII
        // letters, digits, underscore and CJK ideographs from U+4E00 to U+9FA5. For example
        // "tom_1" passes, while "_tom", "tom_" and "tom-1" fail.
        String regex = "^(?!_)(?!.*?_$)[a-zA-Z0-9_\u4e00-\u9fa5]+$";
        if (!Pattern.compile(regex).matcher(username).find()) {
            throw new JXException(1012,"illegal_username");
        }
        // The value sent to the search service is the app key, an underscore and the name, so app
        // key "k1" with "tom" searches for "k1_tom".
        String searchUsername = JXConfigManager.getInstance().getAppKey() + "_" + username;
        List<String> names = new ArrayList<>();
        try {
            checkConnected();
            UserSearchManager searchManager = new UserSearchManager(connection);
            // The search service address is "search." plus the connection's service name, for
            // example "search.example.org" for service "example.org".
            String searchService = "search." + connection.getServiceName();
            // Get the information about what can you search on
            Form searchForm = searchManager.getSearchForm(searchService);
            // Create a new form to submit the data
            Form answerForm = searchForm.createAnswerForm();
            // Add default answers to the form to submit
            answerForm.setAnswer("Username", true);
            // The Username field set to true makes the server match on usernames; the search field
            // carries the prefixed name.
            answerForm.setAnswer("search", searchUsername);
            // Server handles the completion of the form and returns the search results
            ReportedData data = searchManager.getSearchResults(answerForm, searchService);
            List<ReportedData.Row> rows = data.getRows();

            String jid = XmppStringUtils.parseBareJid(connection.getUser());

            // Only the first Username value of each row is used, and rows without one are skipped.
            // That value is joined with "@" and the service name, then reduced back to a username.
            // With includeFriends false a user is left out only when their roster entry has type
            // both, so users with entries of type to, from or none still appear.
            for (ReportedData.Row row : rows) {
                List<String> values = row.getValues("Username");
                if (values != null && !values.isEmpty()) {
                    String userJid = values.get(0) + "@" + connection.getServiceName();
                    if (includeFriends) {
                        names.add(JIDUtil.getUsernameFromJid(userJid));
                    } else {
                        RosterEntry entry = roster.getEntry(userJid);
                        if (entry == null) {
                            names.add(JIDUtil.getUsernameFromJid(userJid));
                        } else {
                            if (entry.getType() != RosterPacket.ItemType.both) {
                                names.add(JIDUtil.getUsernameFromJid(userJid));
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A JXException, such as 1009 from checkConnected, is rethrown unchanged; any other
            // failure is wrapped with a "search user exception" message.
            ex.printStackTrace();
            if (ex instanceof JXException) {
                throw (JXException) ex;
            } else {
                throw new JXException("search user exception, " + ex.getMessage());
            }
        }
        return names;
    }

    /**
     * 添加联系人监听器
     * @param listener 联系人监听器
     */
    public final void addContactListener(JXContactListener listener) {
        // Null is ignored, and the contains check makes a repeated add of the same listener a
        // no-op.
        if (listener != null) {
            if (!listeners.contains(listener)) listeners.add(listener);
        }
    }

    /**
     * Binds the manager to the current connection; roster, cache and listeners depend on it.
     * Calling it before the connection exists fails at Roster.getInstanceFor.
     */
    final void init(ConnectionManager connectionManager) {
        connection = connectionManager.getConnection();
        roster = Roster.getInstanceFor(connection);
        // Manual mode stops the roster from answering subscribe requests itself, leaving them to
        // PresenceListener2, acceptFriendRequest and refuseFriendRequest.
        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        roster.addRosterListener(this);
        roster.addRosterLoadedListener(this);
        // presenceFilter lets through only the four subscription presence types, so ordinary
        // availability presences never reach presenceListener.
        connection.addAsyncStanzaListener(presenceListener,presenceFilter);
        contactCache = CacheFactory.createCache("contact_cache");
        contactCache.setExpireTime(-1L);
        initialized = true;
        // Receives chat messages carrying the "ts" extension in namespace urn:xmpp:xUnSubscribed,
        // as selected by unsubscribeMessageFilter.
        connection.addAsyncStanzaListener(unsubscribeListener,unsubscribeMessageFilter);
    }

    /**
     * 只加好友操作，不增加黑名单和更新数据库,同步会自动更新缓存和数据库
     * @param username 用户名
     * @throws JXException 已是好友或添加失败
     */
    public final void addFriend(String username) throws JXException {
        // Checked before the roster read so a dropped session fails with 1009 instead of working
        // on stale roster data.
        checkConnected();
        String userJid = toJid(username);
        RosterEntry entry = roster.getEntry(userJid);
        // Only an existing entry of type both is rejected with 1200. Entries of type to, from or
        // none fall through, so createEntry runs again and sends a fresh subscription request.
        if (entry != null) {
            RosterPacket.ItemType type = entry.getType();
            switch (type) {
                case both:
                    throw new JXException(1200,
                            "Don't add this user again,the user has been your friend!");

                default:

            }
        }
        try {
            // The username becomes the entry name and no groups are given. Any roster failure is
            // logged and rethrown as a JXException carrying only the message.
            roster.createEntry(userJid, username, null);
        } catch (Exception ex) {
            JXLog.e(JXLog.Module.contact, tag, "addFriend",
                    "addFriend error.", ex);
            throw new JXException(ex.getMessage());
        }

    }

    /**
     * 获取通讯录用户名列表
     * @return 通讯录列表
     */
    public final synchronized List<JXContact> syncContacts() throws JXException {
        // Refuses to run until onRosterLoaded has set rosterLoaded, and nothing is read or written
        // before that. Synchronized so two syncs cannot interleave their inserts and deletes.
        if (!rosterLoaded) throw new JXException("contacts is not load completed!");
        checkConnected();
        Collection<RosterEntry> entries = roster.getEntries();
        List<String> names = new ArrayList<String>();
        List<JXContact> result = new ArrayList<JXContact>();
        //获取用户名列表失败，展示本地数据
        JXEntityFactory.getInstance().getContactDao();
        // The stored contacts seed the result, so if the roster pass below throws, the caller
        // still gets the stored list plus whatever was added before the failure.
        List<JXContact> localContacts = ContactDao.getContacts();
        result.addAll(localContacts);
        try {
            List<JXContact> remoteContacts = new ArrayList<>();
            for (RosterEntry entry : entries) {
                // Only types both and from count as contacts. A stored contact whose entry has
                // dropped to to or none is missing from remoteContacts and is therefore deleted
                // below.
                if (entry.getType() == RosterPacket.ItemType.both || entry.getType() == RosterPacket.ItemType.from) {
                    String username = toUsername(entry.getUser());
                    names.add(username);
                    JXContact contact = new JXContact(username, entry.getUser());
                    String nickname = entry.getName();
                    if (!TextUtils.isEmpty(nickname)) {
                        contact.setNickname(nickname);
                    } else {
                        contact.setNickname(username);
                    }
                    //更新缓存
                    contactCache.put(username, contact);
                    remoteContacts.add(contact);
                    //更新数据库
                    if (!localContacts.contains(contact)) {
                        result.add(contact);
                        JXEntityFactory.getInstance()
                                .getContactDao().insert(contact);
                    }
                }
            }
            //local 不为空，做删除操作
            if (localContacts != null && !localContacts.isEmpty()) {
                // After the removal localContacts holds the stored contacts absent from the
                // roster. Example: stored {a,b,c} and roster {b,c,d}: d is inserted and added,
                // localContacts becomes {a}, the result {a,b,c,d} loses a and ends as {b,c,d}, and
                // a is deleted from table and cache.
                localContacts.removeAll(remoteContacts);
                result.removeAll(localContacts);
                if (!localContacts.isEmpty()) {
                    JXLog.d(JXLog.Module.contact, tag, "getContactNames",
                            "delete contacts " + localContacts);
                    JXEntityFactory.getInstance().getContactDao()
                            .deleteContacts(localContacts);
                    for (JXContact c : localContacts) {
                        //更新缓存
                        if (contactCache.containsKey(c.getUsername())) {
                            contactCache.remove(c.getUsername());
                        }
                        //判断是否执行了清除会话功能
                        if (ChatSettings.getInstance().isAutoDeleteConversation()) {
                            JXConversation conversation = JXEntityFactory.getInstance().getConversationManager().getOrCreateConversation(c.getUsername());
                            if (conversation != null) {
                                conversation.removeAllMessages();
                                JXEntityFactory.getInstance().getConversationManager().removeConversation(conversation.getId());
                            }
                        }
                        JXLog.d(JXLog.Module.contact, tag, "getContactNames",
                                "contact delete, username = " + c.getUsername());
                    }
                }
            }
        } catch (Exception ex) {
            // Errors after the load and connection checks are logged and swallowed, so the caller
            // gets whatever result had been built by then.
            JXLog.e(JXLog.Module.contact, tag, "getContactNames",
                    ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * 通过用户名从远端获取昵称
     * @param username 用户名
     * @return 昵称
     * @throws JXException 获取失败
     */
    public final String getUserNickname(String username) throws JXException {
        // Loads the user's vCard from the server and, when it has a nickname and the contact is
        // stored, writes that nickname to the table. Any failure, including 1009, is logged and
        // rethrown as a new JXException built from its message.
        String jid = toJid(username);
        String nickName;
        try {
            checkConnected();
            VCardManager vCardManager = VCardManager.getInstanceFor(connection);
            VCard card = vCardManager.loadVCard(jid);
            nickName = card.getNickName();
            JXEntityFactory.getInstance().getContactDao();
            // The stored contact is looked up by full JID, not by username.
            JXContact contact = ContactDao.getContact(jid);
            if (contact != null) {
                if (!TextUtils.isEmpty(nickName)) {
                    contact.setNickname(nickName);
                    ContactDao contactDao = JXEntityFactory.getInstance().getContactDao();
                    List<JXContact> contacts = new ArrayList<>();
                    contacts.add(contact);
                    contactDao.updateContacts(contacts);
                }
            }
        } catch (Exception ex) {
            JXLog.e(JXLog.Module.contact, tag, "getUserNickname",
                    ex.getMessage(), ex);
            throw new JXException(ex.getMessage());
        }
        // An empty or missing vCard nickname falls back to the argument, so "tom" with no nickname
        // returns "tom". The table is left unchanged in that case.
        if (TextUtils.isEmpty(nickName)) {
            nickName = username;
        }
        return nickName;
    }

    /**
     * Null is ignored; removing a listener that was never added has no effect.
     */
    public final void removeContactListener(JXContactListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Sends subscribed to approve the request, then addFriend to ask for the reverse subscription,
     * then calls entriesUpdated directly so cache, table and listeners are updated without waiting
     * for a roster push. If addFriend throws 1200 because the user is already a both friend, the
     * subscribed presence has already been sent and entriesUpdated is skipped.
     */
    public final void acceptFriendRequest(String username) throws JXException {
        try {
            checkConnected();
            Presence presence = new Presence(Presence.Type.subscribed);
            String userJid = toJid(username);
            presence.setTo(userJid);
            connection.sendStanza(presence);
            addFriend(username);
            Collection<String> addresses = new ArrayList<>();
            addresses.add(userJid);
            entriesUpdated(addresses);
        } catch (Exception ex) {
            JXLog.e(JXLog.Module.contact, tag, "acceptFriendRequest",
                    "acceptFriendRequest error.", ex);
            if (ex instanceof JXException) {
                throw (JXException) ex;
            } else {
                throw new JXException(ex.getMessage());
            }
        }
    }

    /**
     * 获取本地用户名列表，优先缓存，缓存无数据，在获取数据库
     * @return 本地联系人
     */
    public final List<JXContact> getLocalContacts() {
        // The cache wins whenever it holds anything; the table is read only when the cache is
        // missing or empty. Order follows what the cache's values collection returns, and errors
        // are logged, leaving the list empty or partial.
        List<JXContact> contacts = new ArrayList<JXContact>();
        try {
            if (contactCache != null) {
                Collection<JXContact> values = contactCache.values();
                if (values != null && !values.isEmpty()) {
                    for (JXContact contact : values) {
                        contacts.add(contact);
                    }
                }
            }
            if (contacts.isEmpty()) {
                JXEntityFactory.getInstance().getContactDao();
                contacts = ContactDao.getContacts();
            }
        } catch (Exception ex) {
            JXLog.e(JXLog.Module.contact, tag, "getContactNamesFromLocal",
                    ex.getMessage(), ex);
        }
        return contacts;
    }

    /**
     * Sends unsubscribed to deny the request, then removes any roster entry for that user. The JID
     * is built before checkConnected, so a null username fails with NullPointerException before
     * the connection is checked.
     */
    public final void refuseFriendRequest(String username) throws JXException {
        try {
            String jid = toJid(username);
            checkConnected();
            Presence presence = new Presence(Presence.Type.unsubscribed);
            presence.setTo(jid);
            connection.sendStanza(presence);
            RosterEntry entry = roster.getEntry(jid);
            JXLog.d(JXLog.Module.contact, tag, "refuseFriendRequest", "entrys = ," + roster.getEntries());
            if (entry != null) {
                JXLog.d(JXLog.Module.contact, tag, "refuseFriendRequest", "remove entry  ,  " + entry.getType() + " username = " + jid);
                roster.removeEntry(entry);
            }
        } catch (Exception ex) {
            JXLog.e(JXLog.Module.contact, tag, "refuseFriendRequest",
                    "refuseFriendRequest error.", ex);
            if (ex instanceof JXException) {
                throw (JXException) ex;
            } else {
                throw new JXException(ex.getMessage());
            }
        }
    }

    /**
     * Undoes init's registrations: clears listeners and blacklist, drops the contact cache from
     * CacheFactory, detaches the stanza and roster listeners and resets the load flags. The
     * connection and roster fields keep their values.
     */
    final void release() {
        if (listeners != null) {
            listeners.clear();
        }
        if (blacklist != null) {
            blacklist.clear();
        }
        if (contactCache != null) {
            CacheFactory.removeCache("contact_cache");
        }

        if (blacklist != null) {
            blacklist.clear();
        }
        if (connection != null) {
            connection.removeAsyncStanzaListener(presenceListener);
            connection.removeAsyncStanzaListener(unsubscribeListener);
        }
        if (roster != null) {
            roster.removeRosterListener(this);
            roster.removeRosterLoadedListener(this);
        }
        initialized = false;
        // With rosterLoaded cleared, syncContacts and syncNicknamesFromServer throw until the next
        // onRosterLoaded, and entriesAdded goes back to reconciling.
        rosterLoaded = false;
        contactsLoaded = false;

    }

    /**
     * Removes the roster entry, the cache entry, the table row matched by JID and the user's
     * conversation. Unlike the sync paths, the conversation is removed here whatever the
     * auto-delete setting is, and removeAllMessages is not called first.
     */
    public final void deleteFriend(String username) throws JXException {
        try {
            checkConnected();
            String userJid = toJid(username);
            RosterEntry entry = roster.getEntry(userJid);
            if (entry != null) {
                roster.removeEntry(entry);
            }
            if (contactCache.containsKey(username)) {
                contactCache.remove(username);
            }
            // Only the JID is set on the JXContact handed to deleteContacts.
            JXContact contact = new JXContact();
            contact.setJid(toJid(username));
            ContactDao contactDao = JXEntityFactory.getInstance().getContactDao();
            List<JXContact> contacts = new ArrayList<>();
            contacts.add(contact);
            contactDao.deleteContacts(contacts);
            JXConversation conversation = JXEntityFactory.getInstance().getConversationManager().getOrCreateConversation(username);
            if (conversation != null) {
                JXEntityFactory.getInstance().getConversationManager().removeConversation(conversation.getId());
            }
            JXLog.d(JXLog.Module.contact, tag, "deleteFriend", "delete contact, username = " + username);
        } catch (Exception ex) {
            JXLog.e(JXLog.Module.contact, tag, "deleteFriend",
                    "deleteFriend error.", ex);
            if (ex instanceof JXException) {
                throw (JXException) ex;
            } else {
                throw new JXException(ex.getMessage());
            }
        }
    }

    /**
     * Only a friend whose roster entry has type both can be blocked; any other type, or no entry,
     * raises 1201. The user is then added as a deny item to "contact_block_message", which is
     * created on the server when there are no privacy lists at all, or else extended.
     */
    public final void addBlacklist(String username) throws JXException {

        String userJid = toJid(username);
        // The first item gets order 100; later ones go above the highest existing order.
        long order = 100;
        checkConnected();
        RosterEntry entry = roster.getEntry(userJid);
        if (entry == null) {
            JXLog.w(JXLog.Module.contact, tag, "addBlacklist", "addBlacklist , the userJID:" + userJid + " is not your friend!");
            throw new JXException(
                    1201,
                    "the user is not your friend!");
        }
        RosterPacket.ItemType type = entry.getType();
        if (type != RosterPacket.ItemType.both) {
            throw new JXException(
                    1201,
                    "the user is not your friend!");
        }
        PrivacyListManager privacyListManager = PrivacyListManager
                .getInstanceFor(connection);
        // Guards against a null manager and reports it with a plain JXException carrying no code.
        if (null == privacyListManager) {
            JXLog.d(JXLog.Module.contact, tag, "addBlacklist", "localPrivacyListManager is null");
            throw new JXException(
                    "can't get addBlacklist caused by BlacklistManager is null!");
        }

        List<PrivacyList> arrayOfPrivacyList = null;
        try {
            // Failing to read the privacy lists aborts the call before anything is changed on the
            // server or locally.
            arrayOfPrivacyList = privacyListManager.getPrivacyLists();
        } catch (Exception e) {
            e.printStackTrace();
            throw new JXException("get arrayOfPrivacyList execption!", e);
        }
        // 还没有隐私列表时，新建黑名单列表并设为默认和激活
        if (null != arrayOfPrivacyList && arrayOfPrivacyList.isEmpty()) {
            // The false flag makes this a deny item for the JID; as the first item it gets order
            // 100.
            PrivacyItem pi = new PrivacyItem(PrivacyItem.Type.jid, userJid,
                    false, order);
            List<PrivacyItem> items = new ArrayList<PrivacyItem>();
            items.add(pi);
            try {
                privacyListManager.updatePrivacyList("contact_block_message", items);
                // Per the privacy lists standard, the default list governs across sessions and the
                // active list this session, so the new list is set as both.
                privacyListManager.setDefaultListName("contact_block_message");
                privacyListManager.setActiveListName("contact_block_message");

                // The in-memory and table records are updated only after the server calls succeed;
                // no second table row is inserted when one already exists.
                if (!blacklist.contains(username)) {
                    blacklist.add(username);
                }
                JXEntityFactory.getInstance().getBlacklistDao();
                if (null == BlackListDao.getBlacklist(username)) {
                    BlacklistEntry b = new BlacklistEntry(null, username, System.currentTimeMillis());
                    JXEntityFactory.getInstance().getBlacklistDao().insertBlacklist(b);
                }

            } catch (Exception e1) {
                e1.printStackTrace();
                throw new JXException("get arrayOfPrivacyList execption!", e1);
            }

        } else {
            // The list named "contact_block_message" is read, or an empty one if the server has
            // none yet, and the grown item list is saved under that name. If getPrivacyLists
            // returned null, the loop fails, items stays null and the method returns without
            // blocking.
            List<PrivacyItem> items = null;
            try {
                for (PrivacyList list : arrayOfPrivacyList) {
                    if ("contact_block_message".equals(list.getName())) {
                        items = list.getItems();
                    }
                }
                if (items == null) {
                    items = new ArrayList<PrivacyItem>();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (null != items) {
                boolean isInList = false;
                // Example of the order search: items with orders 100 and 101 give the new item
                // order 102; items with orders 5 and 7 leave it at 100. The break only happens on
                // a match, which then throws.
                for (PrivacyItem item : items) {
                    String jid = item.getValue();
                    JXLog.d(JXLog.Module.contact, tag, "addBlacklist", "addToPrivacyList item.getValue=" + item.getValue());
                    if (item.getOrder() >= order) {
                        order = item.getOrder() + 1;
                    }
                    // JIDs are compared ignoring case, so "Tom@host" in the list counts as the
                    // same user as "tom@host".
                    if (jid.equalsIgnoreCase(userJid)) {
                        isInList = true;
                        break;
                    }
                }
                if (isInList) {
                    JXLog.d(JXLog.Module.contact, tag, "addBlacklist", "current user is already in black list");
                    // Blocking an already listed user raises 1202 and leaves the server list and
                    // local records unchanged.
                    throw new JXException(1202, "current user is already in black list");
                } else {
                    PrivacyItem privacyItem = new PrivacyItem(
                            PrivacyItem.Type.jid, userJid, false, order);
                    items.add(privacyItem);
                    try {
                        JXLog.d(JXLog.Module.contact, tag, "addBlacklist", "addToPrivacyList update blacklist = " + items);
                        // The whole item list, old items plus the new one, is sent, because the
                        // update replaces the list's contents. This branch sets the list active
                        // but does not set it as default.
                        privacyListManager
                                .updatePrivacyList("contact_block_message", items);
                        privacyListManager
                                .setActiveListName("contact_block_message");
                        if (!blacklist.contains(username)) {
                            blacklist.add(username);
                        }
                        JXEntityFactory.getInstance().getBlacklistDao();
                        if (null == BlackListDao.getBlacklist(username)) {
                            BlacklistEntry b = new BlacklistEntry(null, username, System.currentTimeMillis());
                            JXEntityFactory.getInstance().getBlacklistDao().insertBlacklist(b);
                        }

                    } catch (Exception e1) {
                        e1.printStackTrace();
                        // Server or database failures here are reported with a fixed message; the
                        // original exception is only printed.
                        throw new JXException("add blacklist failed");
                    }
                }

            }
        }

    }

    /**
     * Reconciles contacts only while the roster is still loading; after rosterLoaded is set it
     * only reads the table. Stored contacts absent from the pushed entries are deleted as in
     * syncContacts and also recorded in unsubscribedUsernames. Setting contactsLoaded makes
     * onRosterLoaded skip syncContacts.
     */
    @Override
    public final void entriesAdded(Collection<String> addresses) {
        // A failure loading stored contacts leaves localContacts empty, so nothing is treated as
        // deleted and every qualifying pushed contact counts as new.
        JXLog.d(JXLog.Module.contact, tag, "entriesAdded", "entriesAdded");
        List<JXContact> localContacts = new ArrayList<>();
        List<JXContact> newContact = new ArrayList<>();
        try {
            JXEntityFactory.getInstance().getContactDao();
            localContacts = ContactDao.getContacts();
        } catch (Exception ex) {
            JXLog.e(JXLog.Module.contact, tag, "entriesAdded",
                    ex.getMessage(), ex);
        }
        try {
            //花名册还没有加载完成
            if (!rosterLoaded) {
                List<JXContact> remoteContacts = new ArrayList<>();
                for (String address : addresses) {
                    // The roster entry is read for each pushed address. If one is missing, the
                    // NullPointerException is caught at the end and the rest of the batch,
                    // including the database writes, is skipped.
                    RosterEntry entry = roster.getEntry(address);
                    if (entry.getType() == RosterPacket.ItemType.both
                            || entry.getType() == RosterPacket.ItemType.from) {
                        JXContact contact = new JXContact();
                        contact.setJid(address);
                        String username = JIDUtil.getUsernameFromJid(address);
                        contact.setUsername(username);
                        String nickname = entry.getName();
                        if (!TextUtils.isEmpty(nickname)) {
                            contact.setNickname(nickname);
                        } else {
                            contact.setNickname(username);
                        }
                        //更新缓存
                        contactCache.put(username, contact);
                        remoteContacts.add(contact);
                        //更新数据库
                        if (!localContacts.contains(contact)) {
                            newContact.add(contact);
                        }
                    }
                }
                //更新数据库
                JXEntityFactory.getInstance().getContactDao().insert(newContact);
                //local 不为空，做删除操作
                if (localContacts != null && !localContacts.isEmpty()) {
                    // Example: stored {a,b} and pushed {b,c}: c is inserted, and a is deleted from
                    // table and cache and recorded in unsubscribedUsernames.
                    localContacts.removeAll(remoteContacts);
                    if (!localContacts.isEmpty()) {
                        JXEntityFactory.getInstance().getContactDao()
                                .deleteContacts(localContacts);
                        for (JXContact c : localContacts) {
                            // Recording a removed contact's username lets a later unsubscribed
                            // presence or unsubscribe message from that user be consumed silently
                            // rather than reported as a refusal.
                            unsubscribedUsernames.add(c.getUsername());
                            // 更新缓存
                            if (contactCache.containsKey(c.getUsername())) {
                                contactCache.remove(c.getUsername());
                            }
                            //清空对应的会话
                            if (ChatSettings.getInstance().isAutoDeleteConversation()) {
                                JXConversation conversation = JXEntityFactory.getInstance().getConversationManager().getOrCreateConversation(c.getUsername());
                                if (conversation != null) {
                                    conversation.removeAllMessages();
                                    JXEntityFactory.getInstance().getConversationManager().removeConversation(conversation.getId());
                                }
                            }
                            JXLog.d(JXLog.Module.contact, tag, "entriesAdded",
                                    "contact delete , username= " + c.getUsername());
                        }
                    }
                    if (!remoteContacts.isEmpty()) {

                    }
                }
                // Listeners receive the display names of every pushed address whose entry is both
                // or from, including ones that were already stored.
                List<String> names = getDisplayNames(addresses);
                if (names != null && !names.isEmpty()) {
                    for (JXContactListener listener : listeners) {
                        listener.processContactAdded(names);
                    }
                }
                // Reached only when the batch finished without an exception; after a failure
                // contactsLoaded stays false and onRosterLoaded still runs syncContacts.
                contactsLoaded = true;
            }
        } catch (Exception ex) {
            JXLog.e(JXLog.Module.contact, tag, "entriesAdded",
                    ex.getMessage(), ex);
        }
    }

    /**
     * Handles roster removals. If any address in the batch still has an entry of type both, the
     * method returns at once with nothing deleted or reported, even for the other addresses.
     * Otherwise each queued username is removed from cache and table, its conversation is cleared
     * when auto-delete is on, and listeners get processContactDeleted with all names.
     */
    @Override
    public final void entriesDeleted(Collection<String> addresses) {
        JXLog.d(JXLog.Module.contact, tag, "entriesDeleted", "entriesDeleted");
        try {
            List<String> names = new ArrayList<String>();
            for (String address : addresses) {
                RosterEntry entry = roster.getEntry(address);
                if (entry == null || entry.getType() != RosterPacket.ItemType.both) {
                    String username = JIDUtil.getUsernameFromJid(address);
                    names.add(username);
                } else {
                    return;
                }
            }
            List<JXContact> members = new ArrayList<JXContact>();
            for (String name : names) {
                // 更新缓存
                if (contactCache.containsKey(name)) {
                    contactCache.remove(name);
                }
                JXContact contact = new JXContact();
                contact.setJid(toJid(name));
                members.add(contact);
                JXEntityFactory.getInstance().getContactDao()
                        .deleteContacts(members);
                //清空对应的会话
                if (ChatSettings.getInstance().isAutoDeleteConversation()) {
                    JXConversation conversation = JXEntityFactory.getInstance().getConversationManager().getOrCreateConversation(name);
                    if (conversation != null) {
                        conversation.removeAllMessages();
                        JXEntityFactory.getInstance().getConversationManager().removeConversation(conversation.getId());
                    }
                }
                JXLog.d(JXLog.Module.contact, tag, "entriesDeleted",
                        "contact delete , username= " + name);
            }
            if(!names.isEmpty()){
                for (JXContactListener listener : listeners) {
                    listener.processContactDeleted(names);
                }
            }
        } catch (Exception ex) {
            JXLog.e(JXLog.Module.contact, tag, "entriesDeleted",
                    ex.getMessage(), ex);
        }
    }

    /**
     * For each pushed address with type both or from, the cache is overwritten and a table row is
     * inserted only when none exists for the JID, so a changed name on a stored contact reaches
     * the cache but not the table. Entries of other types are skipped without removing stored
     * data, and listeners are told through processContactAdded.
     */
    @Override
    public final void entriesUpdated(Collection<String> addresses) {
        JXLog.d(JXLog.Module.contact, tag, "entriesUpdated", "address = " + addresses);
        try {
            List<JXContact> members = new ArrayList<JXContact>();
            for (String address : addresses) {
                RosterEntry entry = roster.getEntry(address);
                // A missing entry throws NullPointerException here; it is logged below and the
                // remaining addresses and the listener call are skipped.
                if (entry.getType() == RosterPacket.ItemType.both || entry.getType() == RosterPacket.ItemType.from) {
                    JXContact contact = new JXContact();
                    contact.setJid(address);
                    String username = JIDUtil.getUsernameFromJid(address);
                    contact.setUsername(username);
                    String nickname = entry.getName();
                    if (!TextUtils.isEmpty(nickname)) {
                        contact.setNickname(nickname);
                    } else {
                        contact.setNickname(username);
                    }
                    // 更新缓存
                    contactCache.put(username, contact);
                    members.add(contact);
                    JXEntityFactory.getInstance().getContactDao();
                    if (ContactDao.getContact(address) == null) {
                        // 更新数据库
                        JXEntityFactory.getInstance().getContactDao().insert(contact);
                    }
                }
            }
            List<String> names = getDisplayNames(addresses);
            if (names != null && !names.isEmpty()) {
                for (JXContactListener listener : listeners) {
                    listener.processContactAdded(names);
                }
            }
        } catch (Exception ex) {
            JXLog.e(JXLog.Module.contact, tag, "entriesUpdated",
                    ex.getMessage(), ex);
        }
    }

    /**
     * Set by onRosterLoaded and cleared by release. It gates syncContacts and
     * syncNicknamesFromServer and decides whether entriesAdded reconciles.
     */
    private boolean rosterLoaded = false;
    /**
     * Set once entriesAdded or syncContacts has reconciled the stored contacts, which keeps
     * onRosterLoaded from running syncContacts again.
     */
    private boolean contactsLoaded = false;

    /**
     * rosterLoaded is set before syncContacts because syncContacts refuses to run without it.
     * Contact sync is skipped when entriesAdded already reconciled, the blacklist sync always
     * runs, failures in either are printed and not propagated, and listeners get
     * processContactsLoaded in every case.
     */
    @Override
    public final void onRosterLoaded(Roster roster) {
        JXLog.d(JXLog.Module.contact, tag, "getContactNames",
                "onRosterLoaded ");
        rosterLoaded = true;
        if (!contactsLoaded) {
            try {
                syncContacts();
                JXLog.d(JXLog.Module.contact, tag, "onRosterLoaded", "getcontact");
                contactsLoaded = true;
            } catch (JXException e) {
                // Leaving the flag false means the next onRosterLoaded call tries the contact sync
                // again.
                contactsLoaded = false;
                e.printStackTrace();
            }
        }
        try {
            syncBlacklistFromServer();
        } catch (JXException e) {
            e.printStackTrace();
        }
        for (JXContactListener listener : listeners) {
            listener.processContactsLoaded();
        }
    }

    /**
     * Availability presences do not pass this filter; they reach presenceChanged through the
     * roster instead.
     */
    private final StanzaFilter presenceFilter = new OrFilter(
            PresenceTypeFilter.SUBSCRIBE, PresenceTypeFilter.SUBSCRIBED,
            PresenceTypeFilter.UNSUBSCRIBE, PresenceTypeFilter.UNSUBSCRIBED);
    private final PresenceListener2 presenceListener = new PresenceListener2();

    /**
     * Handles subscription presences by type. subscribe with no entry, or with type none or both,
     * is reported as an invitation, while type to is approved automatically and reported as
     * agreement; an entry of type from matches neither branch and triggers no callback. subscribed
     * is reported as agreement unless the entry is already both or from. unsubscribe is only
     * recorded, and unsubscribed removes the entry and then reports a refusal or consumes a
     * record.
     */
    private final class PresenceListener2 implements StanzaListener {

        @Override
        public final void processPacket(Stanza packet)
                throws SmackException.NotConnectedException {
            if (packet instanceof Presence) {
                Presence presence = (Presence) packet;

                String address = presence.getFrom();
                String username = toUsername(address);

                RosterEntry entry = roster.getEntry(address);

                if(presence.getType() == Presence.Type.subscribe){

                    // Example: "tom" sends subscribe and has no roster entry, so each listener
                    // gets processContactInivited("tom").
                    if(entry==null||entry.getType()== RosterPacket.ItemType.none||entry.getType()== RosterPacket.ItemType.both){
                        for (JXContactListener listener : listeners) {
                            listener.processContactInivited(username);
                        }
                    }else if (entry.getType() == RosterPacket.ItemType.to) {
                        // An entry of type to means a subscription to this user was already
                        // requested, so their request is approved at once without asking the app.
                        Presence subscribe = new Presence(Presence.Type.subscribed);
                        subscribe.setTo(address);
                        connection.sendStanza(subscribe);
                        for (JXContactListener listener : listeners) {
                            listener.processContactAgree(username);
                        }
                    }
                }else if (presence.getType() == Presence.Type.subscribed) {
                    // Skipping entries that are already both or from avoids a second agreement
                    // callback once the subscription is mutual.
                    if (entry == null || (entry.getType() != RosterPacket.ItemType.both && entry.getType() != RosterPacket.ItemType.from)) {
                        for (JXContactListener listener : listeners) {
                            listener.processContactAgree(username);
                        }
                    }
                }else if (presence.getType() == Presence.Type.unsubscribe){
                    String jid = presence.getFrom();
                    // Recording the sender marks the unsubscribed presence expected next from them
                    // as part of a removal rather than a refusal.
                    unsubscribedUsernames.add(username);
                }else if (presence.getType() == Presence.Type.unsubscribed) {
                    try {
                        // When entry is null this block throws and the catch logs it; processing
                        // continues with the check below.
                        roster.removeEntry(entry);
                        JXLog.d(JXLog.Module.contact, tag, "JXPresenceListener", "remove roster sub type = " + entry.getType().toString());
                    } catch (Exception ex) {
                        JXLog.e(JXLog.Module.contact, tag, "JXPresenceListener",
                                "remove entry error, userJid:" + address + ",when unsubscribed", ex);
                        ex.printStackTrace();
                    }
                    // A non-empty unsubscribedUsernames means a removal is under way: the first
                    // recorded entry is consumed if it matches and no refusal is reported. Only an
                    // empty list leads to processContactRefused.
                    Iterator<String> it = unsubscribedUsernames.iterator();
                    // Example: with ["amy"] recorded and an unsubscribed presence from "bob", the
                    // first record does not match, so nothing is removed and no refusal is
                    // reported.
                    if (it.hasNext()){
                        String recordedUsername = it.next();
                        if(recordedUsername.equals(username)){
                            unsubscribedUsernames.remove(recordedUsername);
                        }
                    } else {
                        //当没有加过此人为好友，再次被拒绝时，entry为null
                        if(entry!=null) {
                            try {
                                roster.removeEntry(entry);
                                JXLog.d(JXLog.Module.contact, tag, "JXPresenceListener", "refuser roster sub type = " + entry.getType().toString());
                            } catch (Exception ex) {
                                JXLog.e(JXLog.Module.contact, tag, "JXPresenceListener",
                                        "remove entry error, userJid:" + address + ",when unsubscribed", ex);
                                ex.printStackTrace();
                            }
                        }
                        // Reached only when no removal is recorded, so each listener hears of a
                        // refusal from this user.
                        for (JXContactListener listener : listeners) {
                            listener.processContactRefused(username);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by the roster for availability changes of roster contacts; status may be null, and
     * isOnline is true only for an available presence.
     */
    @Override
    public final void presenceChanged(Presence presence) {
        if (presence != null) {
            String from = presence.getFrom();
            String username = JIDUtil.getUsernameFromJid(from);
            String status = presence.getStatus();
            boolean isOnline = presence.isAvailable();
            for (JXContactListener listener : listeners) {
                listener.processContactStatus(username, status, isOnline);
            }
        }
    }

    /**
     * 同步远程黑名单到本地
     *
     * @return 远程黑名单中的用户名
     */
    public final List<String> syncBlacklistFromServer() throws JXException {
        // Reads "contact_block_message" from the server, inserts table rows for listed users that
        // lack one and removes rows for users no longer listed. The returned usernames are those
        // on the server list.
        List<String> usernames = new ArrayList<>();
        List<BlacklistEntry> remoteEntries = new ArrayList<>();
        try {
            checkConnected();

            PrivacyListManager privacyListManager = PrivacyListManager
                    .getInstanceFor(connection);

            if (null == privacyListManager) {
                // A missing manager or missing list returns an empty result without touching the
                // table.
                return usernames;
            }


            PrivacyList list = privacyListManager.getPrivacyList("contact_block_message");
            if (list == null) return usernames;
            List<PrivacyItem> items = list.getItems();
            for (PrivacyItem item : items) {
                String username = JIDUtil.getUsernameFromJid(item.getValue());
                usernames.add(username);
                JXEntityFactory.getInstance().getBlacklistDao();
                BlacklistEntry entry = BlackListDao.getBlacklist(username);
                if (entry == null) {
                    entry = new BlacklistEntry(null, username, System.currentTimeMillis());
                    JXEntityFactory.getInstance().getBlacklistDao().insertBlacklist(entry);
                }
                remoteEntries.add(entry);
            }
            JXLog.d(JXLog.Module.contact, tag, "getBlacklistFromServer", "remote blacklist " + remoteEntries);
            JXEntityFactory.getInstance().getBlacklistDao();
            List<BlacklistEntry> storedEntries = BlackListDao.getBlacklists();
            if (storedEntries != null && !storedEntries.isEmpty()) {
                // The removal relies on BlacklistEntry equality between stored rows and the rows
                // fetched for the server list. Example: stored {a,b} and server {b,c}: c is
                // inserted and a is removed.
                storedEntries.removeAll(remoteEntries);
                if (!storedEntries.isEmpty()) {
                    JXLog.d(JXLog.Module.contact, tag, "getBlacklistFromServer", "delete blacklist " + storedEntries);
                    JXEntityFactory.getInstance().getBlacklistDao().removeBlacklists(storedEntries);
                }
            }
        } catch (Exception ex) {
            if (ex instanceof JXException) {
                throw (JXException) ex;
            } else if (ex instanceof XMPPException.XMPPErrorException) {
                XMPPException.XMPPErrorException xmppException = (XMPPException.XMPPErrorException) ex;
                XMPPError error = xmppException.getXMPPError();
                XMPPError.Condition condition = error.getCondition();
                // item_not_found is taken to mean the list does not exist on the server, so every
                // stored blacklist row is removed and an empty list is returned. Other XMPP error
                // conditions return the usernames gathered so far without throwing.
                if (condition == XMPPError.Condition.item_not_found) {
                    List<BlacklistEntry> storedEntries = new ArrayList<>();
                    JXEntityFactory.getInstance().getBlacklistDao();
                    storedEntries = BlackListDao.getBlacklists();
                    JXEntityFactory.getInstance().getBlacklistDao().removeBlacklists(storedEntries);
                }
            } else {
                throw new JXException(ex.getMessage());
            }
        }
        return usernames;
    }

    /**
     * 删除黑名单
     *
     * @param userName 删除对象的Username
     * @return 是否删除成功
     */
    public final boolean deleteBlacklist(String userName) {
        // Returns false when the user is not on the server list or when any step throws. When the
        // server has no such list, only the local records are cleared and the method returns true.
        try {
            checkConnected();
            String userJid = toJid(userName);
            boolean success = false;
            PrivacyListManager privacyListManager = PrivacyListManager
                    .getInstanceFor(connection);
            PrivacyList list = privacyListManager.getPrivacyList("contact_block_message");
            if (list != null) {
                List<PrivacyItem> items = list.getItems();
                for (PrivacyItem item : items) {
                    String jid = item.getValue();
                    JXLog.d(JXLog.Module.contact, tag, "deleteBlacklist", "PrivacyList item.getValue=" + item.getValue());
                    if (jid.equalsIgnoreCase(userJid)) {
                        // The loop stops right after removing the matched item, so the list is not
                        // iterated further after the change.
                        items.remove(item);
                        success = true;
                        break;
                    }
                }
                if (!success) {
                    return false;
                } else {
                    // The list is declined as default before being rewritten, and it is made
                    // default and active again only while it still holds items.
                    privacyListManager.declineDefaultList();
                    privacyListManager.updatePrivacyList(
                            "contact_block_message", items);
                    if (items.size() > 0) {
                        privacyListManager
                                .setDefaultListName("contact_block_message");
                        privacyListManager
                                .setActiveListName("contact_block_message");
                    }
                }
            }
            // The in-memory list and the table row are cleared only after the server update has
            // succeeded.
            blacklist.remove(userName);
            JXEntityFactory.getInstance().getBlacklistDao();
            BlacklistEntry entry = BlackListDao.getBlacklist(userName);
            if (null != entry) {
                BlackListDao blacklistDao = JXEntityFactory.getInstance().getBlacklistDao();
                List<BlacklistEntry> entries = new ArrayList<>();
                entries.add(entry);
                blacklistDao.removeBlacklists(entries);
            }
            return true;
        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, tag, "deleteBlacklist",
                    "deleteBlacklist error, userName:" + userName, e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 同步好友数据，包括昵称
     * @return 不在黑名单中的联系人
     * @throws JXException 联系人未加载完成或同步失败
     */
    public final List<JXContact> syncNicknamesFromServer() throws JXException {
        // One vCard request is made per stored contact that is not blacklisted; blacklisted
        // contacts are left out of both the result and the table update. getUserNickname already
        // saves each nickname, and any single failure aborts the sync with a JXException.
        if (!rosterLoaded) throw new JXException("contacts is not load completed!");
        checkConnected();

        List<JXContact> contacts = new ArrayList<>();

        try {
            JXEntityFactory.getInstance().getContactDao();
            List<JXContact> localContacts = ContactDao.getContacts();
            List<String> black = getBlacklist();
            for (JXContact contact : localContacts) {
                if (!black.contains(contact.getUsername())) {
                    String nickname = getUserNickname(contact.getUsername());
                    if (TextUtils.isEmpty(nickname)) {
                        contact.setNickname(contact.getUsername());
                    } else {
                        contact.setNickname(nickname);
                    }
                    contacts.add(contact);
                    //更新缓存
                    if (contactCache.containsKey(contact.getUsername())) {
                        contactCache.put(contact.getUsername(), contact);
                    }
                }
            }
            JXLog.d(JXLog.Module.contact, tag, "asyncContactsNicknameFromServer", "contacts nickname = " + contacts);
            //更新数据库
            JXEntityFactory.getInstance().getContactDao().updateContacts(contacts);
        } catch (Exception ex) {
            JXLog.e(JXLog.Module.contact, tag, "asyncContactsNicknameFromServer",
                    ex.getMessage(), ex);
            throw new JXException(ex.getMessage());
        }
        return contacts;
    }

    /**
     * 修改自己的昵称,最长15个字符
     * @param nickname 新昵称
     */
    public final void changeCurrentUserNickname(String nickname) throws JXException {
        checkConnected();
        // Length counts UTF-16 units, so a 16-character nickname fails with 1018; a null nickname
        // throws NullPointerException.
        if (nickname.length() > 15) {
            throw new JXException(1018, "nick name over 15 character");
        }
        if (connection != null) {
            VCardManager vCardManager = VCardManager.getInstanceFor(connection);
            try {
                // The current user's own vCard is loaded and saved back with only the nickname
                // changed, so its other fields are kept.
                String jid = toJid(JXEntityFactory.getInstance().getSession().getCurrentUsername());
                VCard card = vCardManager.loadVCard(jid);
                card.setNickName(nickname);
                vCardManager.saveVCard(card);
            } catch (Exception ex) {
                JXLog.e(JXLog.Module.contact, tag, "changeCurrentUserNickname",
                        ex.getMessage(), ex);
                throw new JXException(ex.getMessage());
            }
        }
    }

    /**
     * With a cache, membership is decided by the username key alone, so an empty cache reports
     * false even for stored contacts. Without a cache the table is checked by JID.
     */
    public final boolean isContact(String username) {
        if(contactCache == null){
            JXEntityFactory.getInstance().getContactDao();
            JXContact contact = ContactDao.getContact(toJid(username));
            if(contact == null) return false;
        }else{
            if(!contactCache.containsKey(username)) return false;
        }
        return true;
    }

    /**
     * Matches stanzas carrying an extension element named "ts" in namespace
     * urn:xmpp:xUnSubscribed.
     */
    private final StanzaExtensionFilter unsubscribedExtensionFilter = new StanzaExtensionFilter("ts","urn:xmpp:xUnSubscribed");

    /**
     * Both conditions must hold: the message type is chat and the extension above is present.
     */
    private final StanzaFilter unsubscribeMessageFilter = new AndFilter(
            MessageTypeFilter.CHAT,unsubscribedExtensionFilter);

    /**
     * Same rule as the unsubscribed presence: if unsubscribedUsernames is non-empty, the first recorded
     * entry is consumed when it matches the sender's username and nothing is reported; an empty
     * list reports a refusal.
     */
    private final StanzaListener unsubscribeListener = new StanzaListener() {
        @Override
        public final void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            JXLog.e(JXLog.Module.contact, tag, "messageUnSubscribeExtensionListener", "get unsubscribe extension message");
            try {
                // The cast relies on the filter admitting only messages; the sender's resource is
                // stripped before the username is taken.
                Message msg = (Message) packet;
                String bareJid = XmppStringUtils.parseBareJid(msg.getFrom());
                String username = toUsername(bareJid);
                Iterator<String> it = unsubscribedUsernames.iterator();
                if (it.hasNext()) {
                    String recordedUsername = it.next();
                    if (recordedUsername.equals(username)) {
                        unsubscribedUsernames.remove(recordedUsername);
                    }
                } else {
                    for (JXContactListener listener : listeners) {
                        listener.processContactRefused(username);
                    }
                }
            } catch (Exception e) {
                JXLog.e(JXLog.Module.contact, tag, "messageUnSubscribeExtensionListener", e.toString());
            }
        }
    };
}
