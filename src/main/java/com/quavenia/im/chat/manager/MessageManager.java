/*
 * Coordinates instant messaging over an XMPP connection as a process-wide singleton: it validates
 * outgoing messages, generates thumbnails, picks a transport by chat type and hands the message to
 * MessageSender2, then turns server acknowledgements, errors and receipts into status changes,
 * database updates and callbacks. bindConnection must run before any send, because it stores the
 * connection holder, creates the ChatManager and registers the stanza listeners that feed the
 * inner MessageCallback. An in-memory cache of messages keyed by message id is shared by sending,
 * acknowledgement handling and DownloadTask, which fetches attachments on a cached thread pool and
 * guards each id against duplicate transfers. Static helpers resolve per-user cache paths, reject
 * file names that would resolve outside their cache directory, and delegate conversation, account,
 * configuration and bug-report requests to other managers or HTTP endpoints.
 */
package com.quavenia.im.chat.manager;

import android.content.Context;
import android.os.ConditionVariable;
import android.text.TextUtils;

import com.quavenia.im.JXErrorCode;
import com.quavenia.im.callback.JXCallback;
import com.quavenia.im.callback.JXConnectionListener;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.config.ChatPreferences;
import com.quavenia.im.chat.common.config.ChatSettings;
import com.quavenia.im.chat.common.config.ConnectionSettings;
import com.quavenia.im.chat.common.config.JXUri;
import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.common.entity.JXSatisfication;
import com.quavenia.im.chat.common.factory.ClientTypeDetector;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXHttpConfig;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.common.message.ChatMessageListener;
import com.quavenia.im.chat.common.message.ChatroomExtensionProvider;
import com.quavenia.im.chat.common.message.ConferenceExtensionProvider;
import com.quavenia.im.chat.common.message.ConferencePtcptExtensionProvider;
import com.quavenia.im.chat.common.message.ConferenceTerminationExtensionProvider;
import com.quavenia.im.chat.common.message.DeliveryNotificationExtensionProvider;
import com.quavenia.im.chat.common.message.DestroyExtensionProvider;
import com.quavenia.im.chat.common.message.EmptyExtensionProvider;
import com.quavenia.im.chat.common.message.ErrorMessageListener;
import com.quavenia.im.chat.common.message.FileMessage;
import com.quavenia.im.chat.common.message.GroupMessageHandler;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.InviteExtensionProvider;
import com.quavenia.im.chat.common.message.JXChatStateExtension;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.KickExtensionProvider;
import com.quavenia.im.chat.common.message.LeaveExtensionProvider;
import com.quavenia.im.chat.common.message.NicknameChangeExtensionProvider;
import com.quavenia.im.chat.common.message.OfflineReceptionExtension;
import com.quavenia.im.chat.common.message.OutCastExtensionProvider;
import com.quavenia.im.chat.common.message.ReceiptListener;
import com.quavenia.im.chat.common.message.RichTextMessage;
import com.quavenia.im.chat.common.message.RobotExtension;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.common.message.TimestampExtension;
import com.quavenia.im.chat.common.message.VcardMessage;
import com.quavenia.im.chat.common.message.VideoMessage;
import com.quavenia.im.chat.common.message.VoiceMessage;
import com.quavenia.im.chat.common.message.WelcomeExtension;
import com.quavenia.im.chat.common.message.WorkGroupNameExtension;
import com.quavenia.im.chat.common.storage.FileStorage;
import com.quavenia.im.chat.common.storage.TransferException;
import com.quavenia.im.chat.common.storage.TransferListener;
import com.quavenia.im.chat.common.storage.TransferTask;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.CacheDirs;
import com.quavenia.im.util.DateUtil;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.NetworkUtil;
import com.quavenia.im.util.ThumbnailUtil;
import com.quavenia.im.util.ThumbnailUtil.MediaType;
import com.quavenia.im.util.cache.Cache;
import com.quavenia.im.util.cache.CacheFactory;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.XMPPException;
import com.quavenia.jivesoftware.smack.chat.Chat;
import com.quavenia.jivesoftware.smack.chat.ChatManager;
import com.quavenia.jivesoftware.smack.chat.ChatManagerListener;
import com.quavenia.jivesoftware.smack.filter.MessageTypeFilter;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.XMPPError;
import com.quavenia.jivesoftware.smack.provider.ProviderManager;
import com.quavenia.jivesoftware.smack.tcp.XMPPTCPConnection;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;
import com.quavenia.jivesoftware.smackx.ping.PingManager;
import com.quavenia.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import com.quavenia.jivesoftware.smackx.xevent.MessageEventManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 处理消息相关的请求和响应，管理消息的缓存
 */
public final class MessageManager {
    /**
     * Lazily created singleton; getInstance is synchronized, so concurrent first calls still build
     * a single instance.
     */
    private static MessageManager instance;
    private AtomicInteger sequenceCounter = new AtomicInteger(0);

    /**
     * Set only by bindConnection; until then it is null, so createChat and the single-chat paths
     * of sendMessage and resendMessage depend on a bound connection.
     */
    private ChatManager chatManager;

    //connection
    private ConnectionManager connectionHolder;

    private PingManager pingManager;
    /**
     * Obtained lazily either in bindConnection or in startKeepAlive, whichever runs first, and
     * re-pointed at the current XMPP connection each time bindConnection succeeds.
     */
    private KeepAliveManager keepAliveManager;
    /**
     * Receives success, error and progress notifications for sends and downloads; stays null until
     * setMessageCallback supplies a non-null value, and every notify method skips delivery while
     * it is null.
     */
    private JXMessageCallback messageCallback;

    //chat listeners
    private ChatCreatedListener chatManagerListener = new ChatCreatedListener();

    /**
     * One shared instance answers server acknowledgements; it is handed to both the receipt
     * listener and the error listener below, so both paths update the same cached messages.
     */
    private MessageCallback msgCallback = new MessageCallback();
    /**
     * The four stanza listeners are created once with the manager and registered by
     * bindConnection, each behind a message type filter: chat, groupchat, normal and error.
     */
    private final ChatMessageListener chatStanzaListener = new ChatMessageListener(this);
    private final GroupMessageHandler groupChatStanzaListener = new GroupMessageHandler(this);
    private final ReceiptListener normalStanzaListener = new ReceiptListener(msgCallback);
    private final ErrorMessageListener errorStanzaListener = new ErrorMessageListener(this, msgCallback);

    //messages
    private Cache<String, JXMessage> messageCache;
    /**
     * 下载中的文件
     */
    private Hashtable<String, TransferTask> downloadingTasks = new Hashtable<String, TransferTask>();
    /**
     * Reservation set for in-flight downloads: DownloadTask adds an id before starting a transfer
     * and endDownload removes it, always together with the matching downloadingTasks entry.
     */
    private Set<String> downloadingIds = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Chats keyed by participant JID, filled by ChatCreatedListener whenever the ChatManager
     * creates a chat; wrapped as a synchronized map because listener callbacks and send calls can
     * run on different threads.
     */
    private Map<String, Chat> chatsByJid;

    /**
     * Opened and closed by the network callbacks below and exposed through getNetworkCondition so
     * other code can block until the network is reported as connected.
     */
    private ConditionVariable networkCondition = new ConditionVariable();

    /**
     * Per customer-service session id, the list of response-time measurements appended by
     * recordAgentResponse; cleared by clearCaches.
     */
    private Hashtable<String, List<TimeoutRecord>> timeoutRecords = new Hashtable<String, List<TimeoutRecord>>();
    /**
     * Per customer-service session id, the request and first-response times; the shown code reads
     * entries and only ever fills in responseTime of an existing entry.
     */
    private Hashtable<String, MessageTiming> responseRecords = new Hashtable<String, MessageTiming>();

    /**
     * Cached thread pool that runs DownloadTask instances submitted by downloadMessage.
     */
    private ExecutorService executor;

    /**
     * Tag passed to every JXLog call of the outer class; MessageCallback declares its own tag that
     * shadows this one.
     */
    private final String logTag = "chatmng";

    /**
     * One agent response measurement for a session: the delay in whole seconds and whether it
     * reached the configured limit in recordAgentResponse.
     */
    final class TimeoutRecord {
        String sessionId;
        long duration;
        boolean timeout;
    }

    /**
     * Millisecond timestamps of a customer request and of the agent's first reply; a responseTime
     * of 0 means no reply has been recorded yet.
     */
    final class MessageTiming {
        long requestTime;
        long responseTime;
    }

    /**
     * Copy-on-write so that the notify loops can iterate while listeners are added or removed from
     * other threads without a ConcurrentModificationException.
     */
    private List<JXConnectionListener> connectionListeners = new CopyOnWriteArrayList<JXConnectionListener>();

    //客服会话中消息发送到的机器人用户名
    private String robotUsername;

    static {
        // Runs once when the class is loaded, before any instance exists, so parsers for the
        // custom message extensions are registered globally before the first stanza is read; each
        // call pairs an element name with a namespace.
        ProviderManager.addExtensionProvider("chatroom",
                "jx:message:chatroom", new ChatroomExtensionProvider());

        ProviderManager.addExtensionProvider("delivery-notification", "jx:message:receipt",
                new DeliveryNotificationExtensionProvider());

        ProviderManager.addExtensionProvider("ts", "urn:xmpp:timestamp", new TimestampExtension.TimestampExtensionProvider());

        // Several providers share the element name "ts" and differ only by namespace, so the
        // namespace is what selects the parser for each event type.
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xInvite", new InviteExtensionProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xLeave", new LeaveExtensionProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xDestory", new DestroyExtensionProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xKick", new KickExtensionProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xOutCast", new OutCastExtensionProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xNickname", new NicknameChangeExtensionProvider());
        // Conference parsers are registered only if an audio/video call component exists when the
        // class loads; one created later does not get them.
        if (JXEntityFactory.getInstance().getCall() != null) {
            ProviderManager.addExtensionProvider("participants", "jx:groupchat:conference", new ConferenceExtensionProvider());
            ProviderManager.addExtensionProvider("item", "jx:conference:member", new ConferencePtcptExtensionProvider());
            ProviderManager.addExtensionProvider("termination", "jx:groupchat:conference", new ConferenceTerminationExtensionProvider());
        }


        ProviderManager.addExtensionProvider("robot", "jx:mcs:robot", new RobotExtension.RobotExtensionProvider());

        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xWorkGroupName", new WorkGroupNameExtension.WorkGroupNameExtensionProvider());

        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xUnSubscribed", new EmptyExtensionProvider());

        ProviderManager.addExtensionProvider("sp", "urn:xmpp:wkg:welcome", new WelcomeExtension.WelcomeExtensionProvider());

        ProviderManager.addExtensionProvider("offlineReception", "jx:mcs:offlineReception", new OfflineReceptionExtension.OfflineReceptionExtensionProvider());

        ProviderManager.addExtensionProvider("sp", "urn:xmpp:prepare", new JXChatStateExtension.Provider());
    }

    /**
     * Builds the message cache with setMaxLifetime(-1L), the synchronized chat map and the
     * download thread pool; private, so all access goes through getInstance.
     */
    private MessageManager() {
        messageCache = CacheFactory.createCache("Message");
        messageCache.setMaxLifetime(-1L);
        chatsByJid = Collections.synchronizedMap(new HashMap<String, Chat>());
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Database name is the current username plus "_message.db", for example "alice" becomes
     * "alice_message.db", removed through Context.deleteDatabase.
     */
    static void deleteUserMessageDb() {
        String dbName = JXEntityFactory.getInstance().getSession().getCurrentUsername() + "_message.db";

        Context context = JXApplication.getInstance().getContext();
        context.deleteDatabase(dbName);
    }

    /**
     * Returns null while no connection has been bound, which callers such as startKeepAlive pass
     * on unchanged.
     */
    private XMPPTCPConnection getXmppConnection() {
        XMPPTCPConnection connection = null;
        if (connectionHolder != null) {
            connection = connectionHolder.getConnection();
        }
        return connection;
    }

    /**
     * True when messaging strangers is disabled in ChatSettings; send and resend then require the
     * single-chat recipient to be a contact.
     */
    private static boolean needsContactCheck() {
        return !ChatSettings.getInstance().isMessageToStrangers();
    }

    /**
     * Initializes the per-app, per-user cache directories from the app key and current XMPP
     * username; the resolve helpers call it only when they were not given a directory.
     */
    private static void initFileDirs() {
        String appKey = JXConfigManager.getInstance().getAppKey();

        Context context = JXApplication.getInstance().getContext();
        String username = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();

        CacheDirs.getInstance().initDirs(context, appKey, username);
    }

    /**
     * Synchronized on the class so that only one instance is ever assigned to the static field.
     */
    public static synchronized MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
        }
        return instance;
    }

    /**
     * Returns the given directory unchanged when it is non-null; only a null directory triggers
     * initFileDirs and a fallback chosen by type, where VIDEO uses the video thumbnail directory
     * and every other type uses the image thumbnail directory.
     */
    private static File resolveFileDir(JXMessage.Type type, File dir) {
        if (dir == null) {
            initFileDirs();
            switch (type) {
                case IMAGE: {
                    dir = CacheDirs.getInstance().getThumbnailDir();
                }
                break;
                case VIDEO: {
                    dir = CacheDirs.getInstance().getVideoThumbnailDir();
                }
                break;
                default: {
                    dir = CacheDirs.getInstance().getThumbnailDir();
                }
            }
        }

        return dir;
    }

    /**
     * Builds an absolute path by joining a directory and a file name; a null directory is replaced
     * by the cache directory for the message type, with VOICE, IMAGE/RICHTEXT, VIDEO and
     * FILE/VCARD each mapped to their own folder and anything else to the file folder.
     */
    private static String resolveFilePath(JXMessage.Type type, File dir, String filename) {
        if (dir == null) {
            initFileDirs();
            switch (type) {
                case VOICE: {
                    dir = CacheDirs.getInstance().getVoiceDir();
                }
                break;
                case IMAGE:
                case RICHTEXT: {
                    dir = CacheDirs.getInstance().getImageDir();
                }
                break;
                case VIDEO: {
                    dir = CacheDirs.getInstance().getVideoDir();
                }
                break;
                case FILE:
                case VCARD: {
                    dir = CacheDirs.getInstance().getFileDir();
                }
                break;
                default: {
                    dir = CacheDirs.getInstance().getFileDir();
                }
            }
        }

        // The name is joined with a literal "/", so a name that itself contains slashes or ".."
        // segments can point into subfolders or upward; the containment check that follows decides
        // whether that is accepted.
        String path = dir.getAbsolutePath() + "/" + filename;
        // A name resolving outside the chosen directory throws IllegalArgumentException;
        // fillLocalUrls catches it and logs, so such a message keeps no local path.
        if (!isInsideDir(dir, path)) {
            throw new IllegalArgumentException("file path outside of directory: " + filename);
        }
        return path;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test; any IOException while resolving counts as outside.
     */
    private static boolean isInsideDir(File dir, String path) {
        try {
            String base = dir.getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // A separator is appended to the base before the prefix test: with base "/cache/img",
            // "/cache/img/a.png" passes, while "/cache/img2/a.png" and "/cache/a.png" (from
            // "../a.png") both fail; the directory itself also fails.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Posts a JSON bug record with title, content, username and log key to "/rest/<app key>/bugs"
     * on a new thread; the callback succeeds only when both the HTTP status and the "code" field
     * of the response body are 200.
     */
    private void reportBugRecord(final String title, final String content, final String osskey, final JXCallback callback) {
        String appKey = JXConfigManager.getInstance().getUrlOfAppKey();
        String uri = "/rest/" + appKey + "/bugs";
        final String requestUrl = JXConfigManager.getInstance().getRequestUrl(uri);

        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("jxtimeout", String.valueOf(JXHttpConfig.DEFAULT_TIMEOUT));
        headers.put("Content-Type", "application/json");

        // The session token is attached as X-Token only when present, so an unauthenticated report
        // is still sent without it.
        String token = JXEntityFactory.getInstance().getSession().getToken();
        if (token != null) {
            headers.put("X-Token", token);
        }

        final String username = JXEntityFactory.getInstance().getSession().getCurrentUsername();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("title", title);
                    jsonObject.put("content", content);
                    // Null username and osskey are sent as empty strings so the JSON always
                    // contains both keys.
                    if (username != null) {
                        jsonObject.put("username", username);
                    } else {
                        jsonObject.put("username", "");
                    }
                    if (osskey != null) {
                        jsonObject.put("osskey", osskey);
                    } else {
                        jsonObject.put("osskey", "");
                    }

                    JXHttpClient client = JXHttpClient.getInstance();
                    JXResponseEntity responseEntity = client.execute(requestUrl, headers, jsonObject.toString(), "POST");
                    int status = responseEntity.getCode();
                    String responseContent = responseEntity.getContent();
                    // A 200 HTTP status is still not success by itself; the body's own code and
                    // message decide which callback fires.
                    if (200 == status) {
                        jsonObject = new JSONObject(responseContent);
                        int code = jsonObject.getInt("code");
                        String message = jsonObject.getString("message");
                        JXLog.w(JXLog.Module.message, logTag, "rcdbug",
                                "bug record code:" + code + ",reason:" + message);
                        if (200 == code) {
                            if (callback != null) {
                                JXAsyncService.getInstance().notifySuccess(callback);
                            }
                        } else {
                            if (callback != null) {
                                JXAsyncService.getInstance().notifyError(callback, code, message);
                            }
                        }
                    } else {

                        // Non-200 HTTP statuses are reported to the callback with the HTTP status
                        // as the error code.
                        JXLog.w(JXLog.Module.message, logTag, "rcdbug",
                                "bug record failed http status code:" + status);
                        if (callback != null) {
                            JXAsyncService.getInstance().notifyError(callback, status, "request failed");
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including JSON parsing of the response, is logged with the
                    // report text and passed to the callback as code 9999 with the exception
                    // message.
                    JXLog.e(JXLog.Module.message, logTag, "rcdbug", "title="
                            + title + ",content=" + content);
                    JXLog.e(JXLog.Module.message, logTag, "rcdbug", e.getMessage(), e);
                    if (callback != null) {
                        JXAsyncService.getInstance().notifyError(callback, 9999, e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Returns 0 when no conversation has the given id, rather than failing.
     */
    public static int getUnreadCount(long id) {
        JXConversation conversation = getConversationById(id);
        return conversation == null ? 0 : conversation.getUnreadCount();
    }

    /**
     * 根据唯一标识符 ID 和会话类型获取会话对象。
     * <br/>
     * <br/>
     *
     * @param userID   会话 ID。单聊是指对方用户 ID，群聊是指群组 ID。
     * @param chorType 会话类型。为 JXMessage.ChatType 中的一种类型。
     * @return JXConversation 对象。
     * @see JXMessage.ChatType
     * @see JXConversation
     */
    public static JXConversation getConversation(String userID, JXMessage.ChatType chorType) {
        JXConversation conversation = null;
        // A null chat type is logged and yields a null conversation; the same happens for any type
        // not handled below.
        if (chorType == null) {
            JXLog.e(JXLog.Module.message, "chatmng", "getcv", "chat type is null");
        } else {
            switch (chorType) {
                case SINGLE_CHAT:
                    // Single chats are created on demand, while group chats and chatrooms are
                    // looked up as MUC conversations with their chat type.
                    conversation = JXEntityFactory.getInstance().getConversationManager().getOrCreateConversation(userID);
                    break;
                case GROUP_CHAT:
                    conversation = JXEntityFactory.getInstance().getConversationManager().getMucConversation(userID, JXMessage.ChatType.GROUP_CHAT);
                    break;
                case CHATROOM:
                    conversation = JXEntityFactory.getInstance().getConversationManager().getMucConversation(userID, JXMessage.ChatType.CHATROOM);
                    break;
                case CUSTOMER_SERVICE:
                    // Customer-service conversations are keyed by the skill id passed as userID.
                    conversation = MessageManager.getCustomerServiceConversation(userID);
                    break;
                default:
                    JXLog.e(JXLog.Module.message, "chatmng", "getcv", "chat type not defind " + chorType.name());
                    break;
            }
        }

        return conversation;
    }

    /**
     * 根据唯一标识符 ID 获取会话对象。
     *
     * @return JXConversation 对象。
     */
    public static JXConversation getConversationById(long id) {
        return JXEntityFactory.getInstance().getConversationManager().getConversation(id);
    }

    /**
     * Looks up the customer-service conversation by skill id; recordAgentResponse and sendMessage
     * use it with the message's recipient.
     */
    private static JXConversation getCustomerServiceConversation(String skillsId) {
        return JXEntityFactory.getInstance().getConversationManager().getSkillConversation(skillsId);
    }

    /**
     * 返回指定格式的路径
     *
     * @param type     消息类型
     * @param dir      文件目录
     * @param filename 文件名
     */
    private static String resolveThumbnailPath(JXMessage.Type type, File dir, String filename) {
        // Same join-and-contain rules as resolveFilePath, but a null directory falls back to
        // thumbnail folders: video thumbnails for VIDEO, image thumbnails for IMAGE, RICHTEXT and
        // every other type.
        if (dir == null) {
            initFileDirs();
            switch (type) {
                case IMAGE:
                case RICHTEXT: {
                    dir = CacheDirs.getInstance().getThumbnailDir();
                }
                break;
                case VIDEO: {
                    dir = CacheDirs.getInstance().getVideoThumbnailDir();
                }
                break;
                default: {
                    dir = CacheDirs.getInstance().getThumbnailDir();
                }
            }
        }

        String path = dir.getAbsolutePath() + "/" + filename;
        if (!isInsideDir(dir, path)) {
            throw new IllegalArgumentException("file path outside of directory: " + filename);
        }
        return path;
    }


    /**
     * Hands the message together with its raw stanza to the conversation manager;
     * ensureConversation makes the same call without a stanza.
     */
    public static boolean attachMessage(JXMessage message, Message pkt) {
        return JXEntityFactory.getInstance().getConversationManager().processMessage(message, pkt);
    }

    /**
     * Delegates the key/value configuration check to JXConfigManager.
     */
    public static boolean checkConfig(String key, int value) {
        return JXConfigManager.getInstance().checkConfig(key, value);
    }

    /**
     * 注册新用户
     *
     * @param username 用户名，只能包含字母、数字、下划线和汉字，且不能以下划线开头或结尾
     * @param password 密码
     * @return 用户名或密码为空时返回 false，注册成功时返回 true
     * @throws JXException 注册失败
     */
    public static boolean createAccount(String username, String password) throws JXException {
        // Returns false without any request when username or password is empty; every other
        // failure surfaces as a JXException.
        boolean created = false;
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            // The name is lower-cased before validation and before being sent, so "Bob_1" is
            // registered as "bob_1".
            String lowerName = username.toLowerCase();
            // The two lookaheads reject a leading or trailing underscore, and the character class
            // allows only ASCII letters, digits, underscore and the CJK range: "_bob" and "bob_"
            // fail, "b_ob" passes.
            if (!Pattern.compile("^(?!_)(?!.*?_$)[a-zA-Z0-9_\u4e00-\u9fa5]+$").matcher(lowerName).find()) {
                throw new JXException(1012, "username contains illegal character");
            }
            try {
                JXApplication.getInstance().getServerConfig();
                JXEntityFactory.getInstance().getUri();
                String uri = JXUri.getUsersUri();
                String requestUrl = JXConfigManager.getInstance().getRequestUrl(uri);
                // When no request URL can be built, nothing is sent and the method returns false.
                if (requestUrl != null) {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("jxtimeout", String.valueOf(JXHttpConfig.DEFAULT_TIMEOUT));
                    headers.put("Content-Type", "application/json");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("username", lowerName);
                    jsonObject.put("name", lowerName);
                    jsonObject.put("password", password);
                    String body = jsonObject.toString();
                    JXResponseEntity responseEntity = JXHttpClient.getInstance().execute(requestUrl.toString(), headers, body, "POST");
                    int status = responseEntity.getCode();
                    String responseContent = responseEntity.getContent();
                    JXLog.d("create account response\r\n" + responseContent);
                    // A non-200 HTTP status fails before the body is parsed, with the status in
                    // the exception message.
                    if (status != 200) {
                        JXLog.w(JXLog.Module.message, "chatmng", "createAcc", " failed status code=" + status);
                        throw new JXException("create failed reason=" + status);
                    }
                    // The body's "code" field is mapped: 409 becomes error 1011, 400 becomes 1012,
                    // 403 becomes 1013, and any other non-200 value becomes a generic JXException.
                    int code = new JSONObject(responseContent).getInt("code");
                    if (200 != code) {
                        if (409 == code) {
                            throw new JXException(1011, "username has exist");
                        }
                        if (400 == code) {
                            throw new JXException(1012, "illegal username");
                        }
                        if (403 == code) {
                            JXLog.w(JXLog.Module.mcs, "chatmng", "createAcc", "creat user forbidden.");
                            throw new JXException(1013, "creat mcs user exception, username:" + lowerName);
                        }
                        JXLog.w(JXLog.Module.message, "chatmng", "createAcc", "failed code=" + code + ",username=" + lowerName);
                        throw new JXException("create failed reason=" + code);
                    }
                    created = true;
                }
            } catch (Exception e) {
                JXLog.e(JXLog.Module.message, "chatmng", "createAcc", "username=" + lowerName);
                JXLog.e(JXLog.Module.message, "chatmng", "createAcc", e.getMessage(), e);
                // JXExceptions thrown inside the try, including the ones mapped above, are
                // rethrown unchanged after logging; any other exception is wrapped in a new
                // JXException with its message.
                if (e instanceof JXException) {
                    throw (JXException) e;
                }
                throw new JXException(e.getMessage());
            }
        }
        return created;
    }

    /**
     * Measures how long an agent took to answer in a customer-service session and appends a
     * TimeoutRecord for that session; it does nothing unless the developer config is enabled and a
     * MessageTiming exists for the session.
     */
    private void recordAgentResponse(JXMessage message) {
        JXConfigManager configManager = JXConfigManager.getInstance();
        if (configManager.getDeveloperConfig().isEnabled()) {
            final int maxRetries = configManager.getDeveloperConfig().getMaxRetries();
            long duration = 0;
            boolean timeout = false;

            // An exception here or below is not caught in this method; sendMessage's outer catch
            // logs it, and the message is then not handed to the sender.
            JXConversation conversation = getCustomerServiceConversation(message.getTo());
            MessageTiming timing = responseRecords.get(conversation.getSessionId());

            if (timing != null) {
                int size = conversation.getMessageList().size();
                // With at least two messages, the timing is taken from history; with one or none,
                // it is taken from the request time.
                if (size > 1) {
                    JXMessage previous = conversation.getMessageList().get(size - 2);
                    if (previous == null) {
                        return;
                    }

                    // Walks backwards from the second-to-last message: it stops at the first
                    // message dated before the request (stepping forward one entry) and leaves
                    // without recording when it meets an outgoing message.
                    for (int i = 2; i < size; i++) {
                        previous = conversation.getMessageList().get(size - i);
                        if (timing != null && (previous.getDate() - timing.requestTime) < 0) {
                            JXLog.d(JXLog.Module.message, logTag, "calculateTimeout", "previous message before request " +
                                    ",previous = " + previous.getDate() + ", request = " + timing.requestTime);
                            previous = conversation.getMessageList().get(size - (i - 1));
                            break;
                        }

                        if (previous.isSend()) {
                            conversation.getMessageList().get(size - (i - 1));
                            return;
                        }
                    }
                    // If the walk ends on this message, the delay is measured from the request
                    // time, but only while no response has been recorded; otherwise it is this
                    // message's date minus the earlier message's date, in seconds.
                    if (previous.getMessageId() == message.getMessageId()) {
                        //message是这次会话第一条回复
                        if (timing != null && timing.responseTime == 0) {
                            duration = (System.currentTimeMillis() - timing.requestTime) / 1000;
                        }
                    } else {
                        // Example: a customer message dated 3000 ms and this reply dated 9000 ms
                        // give 6000 ms, which becomes 6 seconds after integer division.
                        duration = message.getDate() - previous.getDate();
                        duration = duration / 1000;
                    }
                } else {
                    duration = (System.currentTimeMillis() - timing.requestTime) / 1000;
                }
                // The delay in seconds is compared with the configured getMaxRetries value; with a
                // value of 5, a 6-second delay is recorded as a timeout.
                if (duration >= maxRetries) {
                    JXLog.w(JXLog.Module.message, logTag, "calculateTimeout", "response message timeout duration=" + duration);
                    timeout = true;
                }
                TimeoutRecord record = new TimeoutRecord();
                record.sessionId = conversation.getSessionId();
                record.duration = duration;
                record.timeout = timeout;
                // The list for a session is created on first use; later records are appended to
                // the same list.
                List<TimeoutRecord> records = timeoutRecords.get(conversation.getSessionId());
                if (records == null) {
                    records = new ArrayList<TimeoutRecord>();
                    records.add(record);
                    timeoutRecords.put(conversation.getSessionId(), records);
                } else {
                    records.add(record);
                }
            }
        }
    }

    /**
     * Lets the conversation manager attach the message to its conversation without a stanza;
     * sendMessage treats false as "conversation not found" and reports error 1314.
     */
    public static boolean ensureConversation(JXMessage message) {
        return JXEntityFactory.getInstance().getConversationManager().processMessage(message, null);
    }

    /**
     * The burn request is posted to MessageBurnHandler as message what 17 with the id as obj; when
     * the handler instance is gone, the request is only logged.
     */
    public static void scheduleBurn(String messageId) {
        JXLog.d(JXLog.Module.message, "chatmng", "burn", "burn message " + messageId);

        MessageBurnHandler burnHandler = MessageBurnHandler.getInstance();

        if (burnHandler == null) {
            JXLog.d(JXLog.Module.message, "chatmng", "burn", "burn handler has destroyed");
        } else {
            android.os.Message burnMessage = burnHandler.obtainMessage(17);
            burnMessage.obj = messageId;
            burnHandler.sendMessage(burnMessage);
        }
    }

    /**
     * Maps a message's remote URLs to local cache paths: each URL is reduced to a relative path by
     * FileStorage and joined with the folder for its type, and non-GIF images, videos and rich
     * text also get thumbnail paths.
     */
    public static void fillLocalUrls(JXMessage message) {
        File dir = null;
        try {
            // Any exception, including the IllegalArgumentException for paths that resolve outside
            // the folder, is caught below and only logged, so the caller sees no error and the
            // message keeps its previous local paths.
            switch (message.getType()) {
                case FILE: {
                    String remoteUrl = ((FileMessage) message).getRemoteUrl();
                    remoteUrl = FileStorage.getInstance().toRelativePath(remoteUrl);

                    dir = CacheDirs.getInstance().getFileDir();
                    String localUrl = resolveFilePath(message.getType(), dir, remoteUrl);
                    ((FileMessage) message).setLocalUrl(localUrl);
                }
                break;
                case VOICE: {
                    String remoteUrl = ((VoiceMessage) message).getRemoteUrl();
                    remoteUrl = FileStorage.getInstance().toRelativePath(remoteUrl);

                    dir = CacheDirs.getInstance().getVoiceDir();
                    String localUrl = resolveFilePath(message.getType(), dir, remoteUrl);
                    ((VoiceMessage) message).setLocalUrl(localUrl);
                }
                break;
                case VCARD: {
                    String remoteUrl = ((VcardMessage) message).getRemoteUrl();
                    remoteUrl = FileStorage.getInstance().toRelativePath(remoteUrl);

                    dir = CacheDirs.getInstance().getFileDir();
                    String localUrl = resolveFilePath(message.getType(), dir, remoteUrl);
                    ((VcardMessage) message).setLocalUrl(localUrl);
                }
                break;
                case IMAGE: {
                    dir = CacheDirs.getInstance().getImageDir();
                    // GIF images get only a local file path; other images also get a thumbnail
                    // path in the thumbnail folder.
                    if (((ImageMessage) message).isGif()) {
                        String remoteUrl = ((ImageMessage) message).getRemoteUrl();
                        remoteUrl = FileStorage.getInstance().toRelativePath(remoteUrl);

                        String localUrl = resolveFilePath(message.getType(), dir, remoteUrl);
                        ((ImageMessage) message).setLocalUrl(localUrl);
                    } else {
                        String remoteUrl = ((ImageMessage) message).getRemoteUrl();
                        remoteUrl = FileStorage.getInstance().toRelativePath(remoteUrl);

                        // Both paths are resolved before either setter runs, so if the thumbnail
                        // path fails the check, neither field is changed; the VIDEO and RICHTEXT
                        // branches follow the same order.
                        String localUrl = resolveFilePath(message.getType(), dir, remoteUrl);

                        String thumbnailUrl = ((ImageMessage) message).getRemoteThumbnailUrl();
                        thumbnailUrl = FileStorage.getInstance().toRelativePath(thumbnailUrl);

                        File thumbnailDir = CacheDirs.getInstance().getThumbnailDir();

                        thumbnailUrl = resolveThumbnailPath(message.getType(), thumbnailDir, thumbnailUrl);
                        ((ImageMessage) message).setThumbnailUrl(thumbnailUrl);
                        ((ImageMessage) message).setLocalUrl(localUrl);
                    }
                }
                break;
                case VIDEO: {
                    String remoteUrl = ((VideoMessage) message).getRemoteUrl();
                    remoteUrl = FileStorage.getInstance().toRelativePath(remoteUrl);

                    dir = CacheDirs.getInstance().getVideoDir();
                    String filePath = resolveFilePath(message.getType(), dir, remoteUrl);

                    String thumbnailUrl = ((VideoMessage) message).getRemoteThumbnailUrl();
                    thumbnailUrl = FileStorage.getInstance().toRelativePath(thumbnailUrl);

                    // Video thumbnails go to a separate video-thumbnail folder, unlike image and
                    // rich-text thumbnails.
                    File thumbnailDir = CacheDirs.getInstance().getVideoThumbnailDir();
                    thumbnailUrl = resolveThumbnailPath(message.getType(), thumbnailDir, thumbnailUrl);

                    ((VideoMessage) message).setLocalUrl(filePath);
                    ((VideoMessage) message).setThumbnailUrl(thumbnailUrl);
                }
                break;
                case RICHTEXT: {
                    String remoteUrl = ((RichTextMessage) message).getRemoteImageUrl();
                    remoteUrl = FileStorage.getInstance().toRelativePath(remoteUrl);

                    dir = CacheDirs.getInstance().getImageDir();
                    String localUrl = resolveFilePath(message.getType(), dir, remoteUrl);

                    String thumbnailUrl = ((RichTextMessage) message).getRemoteThumbnailUrl();
                    thumbnailUrl = FileStorage.getInstance().toRelativePath(thumbnailUrl);

                    File thumbnailDir = CacheDirs.getInstance().getThumbnailDir();

                    thumbnailUrl = resolveThumbnailPath(message.getType(), thumbnailDir, thumbnailUrl);

                    ((RichTextMessage) message).setLocalImageUrl(localUrl);
                    ((RichTextMessage) message).setLocalThumbnailUrl(thumbnailUrl);
                }
                break;
                default:
                    break;
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, "chatmng", "setLocalUrl", "set local url failed dir=" + dir);
            JXLog.e(JXLog.Module.message, "chatmng", "setLocalUrl", e.getMessage(), e);
        }
    }

    /**
     * 清空所有会话 that are not yet listed. Called when a connection is bound, so the listed
     * conversations (and the customer service session state a reconnect rejoins) stay.
     */
    public static void clearAllConversations() {
        JXEntityFactory.getInstance().getConversationManager().temporaryConversationCache.clear();
    }

    public static void loadAllGroupChats() {
        GroupChatManager.getInstance().loadAllGroupChat();
    }

    /**
     * 获取所有会话列表。
     * <br/>
     * <br/>
     *
     * @return 所有会话列表
     */
    public static List<JXConversation> getAllConversations() {
        return JXEntityFactory.getInstance().getConversationManager().getConversations();
    }

    /**
     * 将当前用户所有会话的未读消息全部置为已读状态。
     */
    public static void markAllRead() {
        // Marks every conversation returned by getAllConversations as read, one by one.
        for (JXConversation conversation : getAllConversations()) {
            conversation.markAllRead();
        }
    }

    /**
     * 获取当前用户所有会话的未读消息数。
     * <br/>
     * <br/>
     *
     * @return 当前用户所有会话的未读消息数
     */
    public static int getTotalUnreadCount() {
        return JXEntityFactory.getInstance().getConversationManager().getTotalUnreadCount();
    }

    /**
     * 获取当前用户的未读会话数。
     * <br/>
     * <br/>
     *
     * @return 当前用户的未读会话数
     */
    public static int getUnreadConversationCount() {
        // Counts conversations rather than messages: one conversation with 3 unread messages and
        // one with 0 give 1.
        int count = 0;
        for (JXConversation conversation : getAllConversations()) {
            if (conversation.getUnreadCount() > 0) {
                count++;
            }
        }
        return count;
    }

    public static void resetSession() {
        JXEntityFactory.getInstance().getSession().reset();
    }

    public static boolean isSessionConnected() {
        return JXEntityFactory.getInstance().getSession().isConnected();
    }

    /**
     * 获取快捷回复列表，配置中没有时最多等待 30 秒从服务器加载。
     *
     * @return 快捷回复问题列表，加载失败时为null
     */
    public final List<String> getQuickQuestions() {
        // Submits a fetch to the shared async executor and blocks the calling thread for up to
        // 30000 ms; a timeout or any fetch failure is logged and null is returned.
        List<String> questions = null;

        if (questions == null) {
            Callable<List<String>> callable = new Callable<List<String>>() {

                @Override
                public List<String> call() throws Exception {
                    return JXConfigManager.getInstance().fetchQuickQuestions();
                }

            };

            Future<List<String>> future = JXAsyncService.getInstance().getExecutor().submit(callable);
            try {
                // The future is not cancelled on timeout, so the fetch may keep running after this
                // method has returned null.
                questions = future.get(30000L, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                JXLog.e(JXLog.Module.message, logTag, "getQuickQuestions", e.getMessage(), e);
            }
        }

        return questions;
    }

    /**
     * Runs disconnect on the async service, so the caller returns before the connection is closed.
     */
    public final void disconnectAsync() {
        JXAsyncService.getInstance().asyncExecute(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        });
    }


    /**
     * 返回消息缓存中指定的消息
     *
     * @param packetId 消息主键
     * @return 消息，找不到时为null
     */
    final JXMessage getMessage(String packetId) {
        // Looks up the cached message under the key used by cacheMessage, the message id, which is
        // also the stanza id the server acknowledgements carry.
        return messageCache.get(packetId);
    }

    /**
     * Forwards the reason code to every registered listener on the calling thread.
     */
    final void notifyDisconnected(int disconnectionReason) {
        for (JXConnectionListener connectionListener : connectionListeners) {
            connectionListener.onDisconnectioned(disconnectionReason);
        }
    }

    /**
     * FileStorage.init runs on the async service, so storage may not be ready immediately after
     * this returns.
     */
    public final void preloadFiles(final Context context) {
        JXAsyncService.getInstance().asyncExecute(new Runnable() {
            @Override
            public void run() {
                FileStorage.init(context);
            }
        });

    }

    /**
     * Null is ignored and a listener already in the list, by equals, is not added twice.
     */
    public final void addConnectionListener(JXConnectionListener jxConnectionListener) {
        if (jxConnectionListener != null) {
            if (!connectionListeners.contains(jxConnectionListener)) {
                connectionListeners.add(jxConnectionListener);
            }
        }
    }

    /**
     * Null is ignored, so this method cannot clear an existing callback.
     */
    final void setMessageCallback(JXMessageCallback messageCallback) {
        if (messageCallback != null) {
            this.messageCallback = messageCallback;
        }
    }

    final void notifySendSuccess(JXMessage jxMessage) {
        if (messageCallback != null) {
            JXAsyncService.getInstance().notifyMessageSuccess(messageCallback, jxMessage);
        }
    }

    final void notifySendError(JXMessage jxMessage, int errorCode, String error) {
        if (messageCallback != null) {
            JXAsyncService.getInstance().notifyMessageError(messageCallback, jxMessage, errorCode, error);
        }
    }

    /**
     * Percent is computed in long arithmetic before the int cast, so 512 of 2048 bytes gives 51200
     * / 2048 = 25; callers must pass a positive totalBytes, because a zero divisor throws
     * ArithmeticException.
     */
    final void notifyProgress(JXMessage jxMessage, long totalBytes, long bytesSoFar) {
        int progress = (int) (bytesSoFar * 100 / totalBytes);
        jxMessage.setProgress(progress);

        if (messageCallback != null) {
            JXAsyncService.getInstance().notifyTransfered(messageCallback, jxMessage, totalBytes, bytesSoFar);
        }
    }


    /**
     * Wires this manager to a connection: forgets old chats, stores the holder, creates the
     * ChatManager and its listener, registers the stanza listeners, initializes the call component
     * and points keep-alive at the connection; a null manager or connection only logs.
     */
    final void bindConnection(ConnectionManager connectionManager) {
        if (connectionManager != null && connectionManager.getConnection() != null) {
            // Chats from a previous connection are dropped first, so later sends create fresh
            // chats on the new ChatManager.
            chatsByJid.clear();

            connectionHolder = connectionManager;
            chatManager = ChatManager.getInstanceFor(connectionHolder.getConnection());
            chatManager.addChatListener(chatManagerListener);

            pingManager = PingManager.getInstanceFor(connectionHolder.getConnection());

            XMPPTCPConnection connetion = connectionManager.getConnection();
            //已连接并登录时不重复添加监听
            if (!connetion.isConnected() || !connetion.isAuthenticated()) {
                connetion.addSyncStanzaListener(chatStanzaListener, MessageTypeFilter.CHAT);
                connetion.addSyncStanzaListener(groupChatStanzaListener, MessageTypeFilter.GROUPCHAT);
                connetion.addSyncStanzaListener(normalStanzaListener, MessageTypeFilter.NORMAL);
                connetion.addSyncStanzaListener(errorStanzaListener, MessageTypeFilter.ERROR);
            }
            // A failure while initializing the call component is logged and does not stop the rest
            // of the binding.
            try {
                JXCall call = JXEntityFactory.getInstance().getCall();
                if (call != null) {
                    JXLog.d(JXLog.Module.message, logTag, "init", "init audio/video call manager");
                    call.init(connectionManager.getConnection());
                }
            } catch (Exception e) {
                JXLog.e(JXLog.Module.message, logTag, "init", e.getMessage(), e);
            }
            // keepAliveManager is created only once; each bind points it at the current
            // connection.
            if (keepAliveManager == null) {
                keepAliveManager = KeepAliveManager.getInstance();
            }
            keepAliveManager.setConnection(getXmppConnection());
        } else {
            JXLog.e(JXLog.Module.message, logTag, "init", "connection or manager is null");
        }
    }

    /**
     * Sends a delivery receipt for an incoming stanza, forced to type normal; stanzas without an
     * id get no receipt, and any failure, including an unbound connection, is caught and logged.
     */
    public final void sendReceipt(Message stanza) {
        try {
            if (TextUtils.isEmpty(stanza.getStanzaId())) {
                JXLog.e(JXLog.Module.message, logTag, "received", "message id is empty don't send received");
            } else {
                stanza.getFrom();
                Message receiptMsg = DeliveryReceiptManager.receiptMessageFor(stanza);
                receiptMsg.setType(Message.Type.normal);
                connectionHolder.getConnection().sendStanza(receiptMsg);
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, logTag, "received", "exception message=" + stanza);
            JXLog.e(JXLog.Module.message, logTag, "received", e.getMessage(), e);
        }

    }

    /**
     * Joins the room for the message's chat type and then sends: chatrooms and group chats join
     * through their managers, and customer-service messages join the given MUC under the current
     * XMPP username.
     */
    final void joinAndSend(MultiUserChat chat, JXMessage jxMessage) {
        try {
            switch (jxMessage.getChatType()) {
                case CHATROOM: {
                    ChatroomManager jxChatroomManager = ChatroomManager.getInstance();
                    try {
                        jxChatroomManager.joinChatroom(jxMessage.getTo());

                        MessageSender2.getInstance().send(jxMessage);

                    } catch (JXException e) {
                        // A JXException from joining or sending a chatroom or group message is
                        // only logged here; it does not reach the catch below, so the message
                        // status is not changed.
                        JXLog.e(JXLog.Module.chatroom, "JXChatroomManager", "joinAndSend", e.getMessage(), e);
                    }
                }
                break;
                case GROUP_CHAT: {
                    GroupChatManager jxGroupChatManager = GroupChatManager.getInstance();
                    try {
                        jxGroupChatManager.joinGroupChat(jxMessage.getTo());

                        MessageSender2.getInstance().send(jxMessage);

                    } catch (JXException e) {
                        JXLog.e(JXLog.Module.groupchat, "JXGroupChatManager", "joinAndSend", e.getMessage(), e);
                    }
                }
                break;
                case CUSTOMER_SERVICE: {
                    chat.join(JXEntityFactory.getInstance().getSession().getCurrentXmppUsername());

                    MessageSender2.getInstance().sendGroupMessage(jxMessage);
                }
                break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Other failures mark the message FAILED and persist that status before the error
            // callback fires.
            jxMessage.setStatus(JXMessage.Status.FAILED);
            JXEntityFactory.getInstance().getMessageDao();
            MessageDao.updateMessage(jxMessage);

            int errorCode;
            // An XMPP not_allowed error maps to JXErrorCode.NOT_ALLOWED, other XMPP errors to
            // UNKNOWN, and non-XMPP exceptions to code 1003.
            if (e instanceof XMPPException.XMPPErrorException) {
                XMPPError xmppError = ((XMPPException.XMPPErrorException) e).getXMPPError();
                if (xmppError != null && xmppError.getCondition() == XMPPError.Condition.not_allowed) {
                    errorCode = JXErrorCode.NOT_ALLOWED;
                } else {
                    errorCode = JXErrorCode.UNKNOWN;
                }
            } else {
                errorCode = 1003;
            }
            notifySendError(jxMessage, errorCode, "join muc failed");
            JXLog.e(JXLog.Module.message, logTag, "joinsend", "message=" + jxMessage);
            JXLog.e(JXLog.Module.message, logTag, "joinsend", e.getMessage(), e);
        }
    }

    /**
     * 用户给开发人员反馈bug，demo专用
     *
     * @param title      bug标题
     * @param content    bug详情
     * @param withLog    是否包括运行日志
     * @param jxCallback 回调
     */
    public final void reportBugs(final String title, final String content, boolean withLog, final JXCallback jxCallback) {
        // Bug reporting works only for one hard-coded tenant; any other tenant gets code 9999 at
        // once through the callback.
        if (!"jiaxin".equals(JXConfigManager.getInstance().getTenant())) {
            JXLog.w(JXLog.Module.message, logTag, "bugs", "current app is not demo, can't report bugs");
            if (jxCallback != null) {
                jxCallback.onError(9999, "current app is not demo, can't report bugs");
            }
            return;
        }

        final Context context = JXApplication.getInstance().getContext();
        // Without an active network the callback receives code 1001 and nothing is sent.
        boolean isConnected = NetworkUtil.isActive(context);
        if (!isConnected) {
            if (jxCallback != null) {
                jxCallback.onError(1001, "network disconnected");
            }
            return;
        }

        try {
            final String currentLog = JXLog.getCurrentDayFilepath();
            // Without the log, the record is posted directly with no log key; with it, the current
            // day's log is uploaded first and the record is posted from the upload's success
            // callback.
            if (!withLog) {
                reportBugRecord(title, content, null, jxCallback);
            } else {
                final String date = DateUtil.getDate();
                final String username = JXEntityFactory.getInstance().getSession().getCurrentUsername();
                String file = UUID.randomUUID().toString();
                StringBuffer sb = new StringBuffer();
                // The storage key is the date string, the username and a random UUID joined by
                // slashes, ending in ".log".
                sb.append(date).append("/").append(username).append("/").append(file).append(".log");
                final String osskey = sb.toString();

                FileStorage.getInstance().uploadLog(currentLog, osskey, new TransferListener() {
                    @Override
                    public void onSuccess(String fileKey) {
                        // The key reported by the upload, not the locally built one, is sent with
                        // the bug record.
                        reportBugRecord(title, content, fileKey, jxCallback);
                    }

                    @Override
                    public void onProgress(String fileKey, int bytesCurrent, int bytesTotal) {
                    }

                    @Override
                    public void onFailure(String fileKey, TransferException e) {
                        JXLog.e(JXLog.Module.message, logTag, "bugs", "oss onFailure " + fileKey, e);
                        if (jxCallback != null) {
                            jxCallback.onError(9999, "oss onFailure " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, logTag, "bugs", "title=" + title + ",content=" + content);
            JXLog.e(JXLog.Module.message, logTag, "bugs", e.getMessage(), e);
            if (jxCallback != null) {
                jxCallback.onError(9999, "oss onFailure " + e.getMessage());
            }

        }
    }

    final void clearMessages() {
        messageCache.clear();
    }

    public final void removeConnectionListener(JXConnectionListener jxConnectionListener) {
        if (jxConnectionListener != null) {
            connectionListeners.remove(jxConnectionListener);
        }
    }

    /**
     * A null message is ignored; a message with an id already in the cache replaces the earlier
     * entry.
     */
    final void cacheMessage(JXMessage jxMessage) {
        if (jxMessage != null) {
            messageCache.put(jxMessage.getMessageId(), jxMessage);
        }
    }

    final boolean hasMessage(String packetId) {
        return messageCache.containsKey(packetId);
    }

    /**
     * Sets the in-memory status to FAILED for outgoing messages still SENDING, except
     * notifications and voice or video call messages; the database is not updated here.
     */
    final void markFailedMessages() {
        if (messageCache != null) {
            for (String key : messageCache.keySet()) {
                JXMessage message = messageCache.get(key);
                if (JXMessage.Status.SENDING == message.getStatus() && message.isSend()) {
                    switch (message.getType()) {
                        case NOTIFICATION:
                        case VIDEO_CALL:
                        case VOICE_CALL:
                            break;
                        default:
                            message.setStatus(JXMessage.Status.FAILED);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Removes the cached message with this id; an id that is not cached is ignored.
     */
    final void removeMessage(String packetId) {
        if (messageCache.containsKey(packetId)) {
            messageCache.remove(packetId);
        }
    }

    /**
     * Requires bindConnection to have run, because chatManager is null until then.
     */
    final Chat createChat(String to) {
        return this.chatManager.createChat(to);
    }

    /**
     * Clears the recent stanza-id lists of the chat and group-chat listeners.
     */
    final void resetListeners() {
        chatStanzaListener.clearRecentStanzaIds();
        groupChatStanzaListener.clearRecentStanzaIds();
    }

    /**
     * Validates an outgoing message and dispatches it: thumbnails are made first, then
     * conversation, contact, group and connection checks each fail with their own error code, and
     * only then is the message routed by chat type; every exception is logged and not rethrown.
     */
    public final void sendMessage(JXMessage message) {
        try {
            if (message == null) {
                JXLog.e(JXLog.Module.message, logTag, "send", "message is null");
            } else {
                if (JXMessage.Type.TEXT == message.getType()) {
                    JXLog.d(JXLog.Module.message, logTag, "send",
                            "send text message" + ((TextMessage) message).toString());
                }
                String to = message.getTo();
                if (to == null) {
                    JXLog.e(JXLog.Module.message, logTag, "send", "message to is null");
                } else {
                    // A non-zero result from JXMessageUtil.checkMessage is passed as the error
                    // code, and the message is not sent.
                    int checkResult = JXMessageUtil.checkMessage(message);
                    if (checkResult != 0) {
                        JXLog.e(JXLog.Module.message, logTag, "send", "check message error " + checkResult);
                        notifySendError(message, checkResult, "message error");
                    } else {
                        boolean gif;
                        String thumbnailPath;
                        // Thumbnails are generated from the local media file before sending; GIF
                        // images and all non-media types skip this step.
                        switch (message.getType()) {
                            case IMAGE: {
                                ImageMessage imageMessage = (ImageMessage) message;
                                gif = imageMessage.isGif();
                                if (!gif) {
                                    String localUrl = imageMessage.getLocalUrl();
                                    thumbnailPath = ThumbnailUtil.getThumbnail(
                                            resolveFileDir(message.getType(), CacheDirs.getInstance().getThumbnailDir()),
                                            MediaType.Image, localUrl);
                                    imageMessage.setThumbnailUrl(thumbnailPath);
                                } else {
                                    thumbnailPath = null;
                                }
                            }
                            break;
                            case VIDEO: {
                                String localUrl = ((VideoMessage) message).getLocalUrl();
                                thumbnailPath = ThumbnailUtil.getThumbnail(
                                        resolveFileDir(message.getType(), CacheDirs.getInstance().getVideoThumbnailDir()),
                                        MediaType.Video, localUrl);
                                ((VideoMessage) message).setThumbnailUrl(thumbnailPath);
                                gif = false;
                            }
                            break;
                            case RICHTEXT: {
                                String localImageUrl = ((RichTextMessage) message).getLocalImageUrl();
                                thumbnailPath = ThumbnailUtil.getThumbnail(
                                        resolveFileDir(message.getType(), CacheDirs.getInstance().getThumbnailDir()),
                                        MediaType.Image, localImageUrl);
                                ((RichTextMessage) message).setLocalThumbnailUrl(thumbnailPath);
                                gif = false;
                            }
                            break;
                            default:
                                gif = false;
                                thumbnailPath = null;
                                break;
                        }
                        // A missing thumbnail for a non-GIF image, a video or rich text stops the
                        // send with error 1313; the status is not changed.
                        if ((JXMessage.Type.IMAGE == message.getType() && !gif
                                || JXMessage.Type.VIDEO == message.getType()
                                || JXMessage.Type.RICHTEXT == message.getType()) && thumbnailPath == null) {
                            JXLog.e(JXLog.Module.message, logTag, "send",
                                    "image/video/richtext message generate thumbnail failed");
                            notifySendError(message, 1313, "generate thumbnail failed");
                        } else {
                            // On the agent client, outgoing single-chat messages carry the
                            // receiver's nickname as an attribute, an empty string when none is
                            // known.
                            if (ClientTypeDetector.isAgent()
                                    && JXMessage.ChatType.SINGLE_CHAT == message.getChatType() && message.isSend()) {
                                String nickname = JXEntityFactory.getInstance().getSession().getNickname(message.getTo());
                                message.setAttributes(JXMessageAttribute.RECEIVER_NICKNAME.value(),
                                        nickname == null ? "" : nickname);
                            }
                            // The conversation check comes first so the message belongs to a
                            // conversation before later checks mark it FAILED in the database.
                            if (!ensureConversation(message)) {
                                notifySendError(message, 1314, "conversation not found");
                            } else if (!ClientTypeDetector.isAgent()
                                    && JXMessage.ChatType.SINGLE_CHAT == message.getChatType() && needsContactCheck()
                                    && !ContactManager.getInstance().isContact(to)) {
                                message.setStatus(JXMessage.Status.FAILED);
                                JXEntityFactory.getInstance().getMessageDao();
                                MessageDao.updateMessage(message);
                                notifySendError(message, 1319, to + " is not your contact");
                            } else if (!ClientTypeDetector.isAgent()
                                    && JXMessage.ChatType.GROUP_CHAT == message.getChatType()
                                    && !GroupChatManager.getInstance().isGroupChatCached(to)) {
                                message.setStatus(JXMessage.Status.FAILED);
                                JXEntityFactory.getInstance().getMessageDao();
                                MessageDao.updateMessage(message);
                                notifySendError(message, 1320, "you are not in group chat");
                            } else if (connectionHolder == null) {
                                JXLog.e(JXLog.Module.message, logTag, "send", "connection not init/build");
                                message.setStatus(JXMessage.Status.FAILED);
                                JXEntityFactory.getInstance().getMessageDao();
                                MessageDao.updateMessage(message);
                                notifySendError(message, 1009, "connection not build");
                            } else {
                                switch (message.getChatType()) {
                                    case SINGLE_CHAT: {
                                        String jid = JIDUtil.getJidFromUsername(to);
                                        // An existing chat for the JID is reused; creating one
                                        // goes through chatManager, whose ChatCreatedListener
                                        // stores it in chatsByJid for later sends.
                                        Chat chat = chatsByJid.get(jid);
                                        Chat target = chat == null ? chatManager.createChat(jid) : chat;
                                        MessageSender2.getInstance().sendByChat(target, message);
                                    }
                                    break;
                                    case GROUP_CHAT:
                                    case CHATROOM:
                                        MessageSender2.getInstance().send(message);
                                        break;
                                    case CUSTOMER_SERVICE:
                                        // On the customer client with a robot username set, the
                                        // message is marked for the robot and sent as a single
                                        // chat to that user; the break skips the group send below.
                                        if (!ClientTypeDetector.isAgent()) {
                                            if (!TextUtils.isEmpty(robotUsername)) {
                                                message.setAttributes(JXMessageAttribute.ROBOT.value(), true);
                                                String robot = robotUsername;
                                                JXLog.e(JXLog.Module.message, logTag, "send",
                                                        "message send to robot " + robot);
                                                Chat chat = chatsByJid.get(robot);
                                                Chat target = chat == null ? chatManager.createChat(robot) : chat;
                                                MessageSender2.getInstance().sendByChat(target, message);
                                                break;
                                            }
                                        } else {
                                            // On the agent client the reply is timed first, and
                                            // responseTime is set only once per session so later
                                            // replies keep the first reply's time.
                                            recordAgentResponse(message);
                                            try {
                                                String sessionId = getCustomerServiceConversation(message.getTo()).getSessionId();
                                                MessageTiming timing = responseRecords.get(sessionId);
                                                if (timing != null && timing.responseTime == 0) {
                                                    timing.responseTime = System.currentTimeMillis();
                                                }
                                            } catch (Exception e) {
                                                JXLog.e(JXLog.Module.config, logTag, "agentReply", e.getMessage(), e);
                                            }
                                        }
                                        MessageSender2.getInstance().sendGroupMessage(message);
                                        break;
                                    default:
                                        JXLog.e(JXLog.Module.message, logTag, "send",
                                                "send message chat type(" + message.getChatType().name()
                                                        + ") not implement");
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, logTag, "send", "message=" + message);
            JXLog.e(JXLog.Module.message, logTag, "send", e.getMessage(), e);
        }
    }

    /**
     * Clears the message cache, the chat map and the timeout records; responseRecords and the
     * download maps are left as they are.
     */
    final void clearCaches() {
        if (messageCache != null) {
            messageCache.clear();
        }
        if (chatsByJid != null) {
            chatsByJid.clear();
        }
        if (timeoutRecords != null) {
            timeoutRecords.clear();
        }
    }

    /**
     * Repeats the contact and group-membership checks of sendMessage, then marks the message
     * SENDING, persists it and dispatches by chat type without rebuilding thumbnails.
     */
    public final void resendMessage(JXMessage message) {
        if (message == null) {
            JXLog.e(JXLog.Module.message, logTag, "resend", "message is null, resend failed");
        } else if (!ClientTypeDetector.isAgent() && JXMessage.ChatType.SINGLE_CHAT == message.getChatType()
                && needsContactCheck() && !ContactManager.getInstance().isContact(message.getTo())) {
            message.setStatus(JXMessage.Status.FAILED);
            JXEntityFactory.getInstance().getMessageDao();
            MessageDao.updateMessage(message);
            notifySendError(message, 1319, message.getTo() + " is not your contact");
        } else if (!ClientTypeDetector.isAgent() && JXMessage.ChatType.GROUP_CHAT == message.getChatType()
                && !GroupChatManager.getInstance().isGroupChatCached(message.getTo())) {
            message.setStatus(JXMessage.Status.FAILED);
            JXEntityFactory.getInstance().getMessageDao();
            MessageDao.updateMessage(message);
            notifySendError(message, 1320, "you are not in group chat");
        } else {
            // Nothing here catches exceptions, so a failure while dispatching, for example with no
            // bound connection, reaches the caller after the status has already been saved as
            // SENDING.
            message.setStatus(JXMessage.Status.SENDING);
            JXEntityFactory.getInstance().getMessageDao();
            MessageDao.updateMessage(message);
            String to = message.getTo();
            switch (message.getChatType()) {
                case SINGLE_CHAT: {
                    String jid = JIDUtil.getJidFromUsername(to);
                    Chat chat = chatsByJid.get(jid);
                    Chat target = chat == null ? chatManager.createChat(jid) : chat;
                    MessageSender2.getInstance().sendByChat(target, message);
                }
                break;
                case GROUP_CHAT:
                case CHATROOM:
                    MessageSender2.getInstance().send(message);
                    break;
                case CUSTOMER_SERVICE:
                    // Customer-service resends always go out as group messages; the robot route of
                    // sendMessage is not used here.
                    MessageSender2.getInstance().sendGroupMessage(message);
                    break;
                default:
                    JXLog.e(JXLog.Module.message, logTag, "resend",
                            "send message chat type(" + message.getChatType().name() + ") not implement");
                    break;
            }
        }
    }

    /**
     * Sends a delivered notification through MessageEventManager to the sender's JID; messages
     * without an id are skipped, and messages that do not request delivery are only logged.
     */
    public final void sendDeliveryReceipt(JXMessage jxMessage) {
        String packetId = jxMessage.getMessageId();
        if (!TextUtils.isEmpty(packetId)) {
            if (jxMessage.isDeliveryRequired()) {
                try {
                    String to = JIDUtil.getJidFromUsername(jxMessage.getFrom());
                    MessageEventManager.getInstanceFor(connectionHolder.getConnection()).sendDeliveredNotification(to, packetId);
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.message, logTag, "senddlv", "message=" + jxMessage);
                    JXLog.e(JXLog.Module.message, logTag, "senddlv", e.getMessage(), e);
                }
            } else {
                JXLog.d(JXLog.Module.message, logTag, "senddlv", "message " + packetId + " delivery not required");
            }
        }
    }

    /**
     * Cancels only a transfer already registered in downloadingTasks; the map entry is removed
     * later by endDownload from the transfer callbacks.
     */
    public final void cancelDownload(String messageId) {
        if (messageId != null) {
            TransferTask transferTask = downloadingTasks.get(messageId);
            if (transferTask != null) {
                transferTask.cancel();
            }
        }
    }

    /**
     * Both collections are changed under the downloadingTasks lock, the same lock DownloadTask
     * holds when it registers a task, so a transfer ending before registration leaves no stale map
     * entry.
     */
    private void endDownload(String messageId) {
        synchronized (downloadingTasks) {
            downloadingIds.remove(messageId);
            downloadingTasks.remove(messageId);
        }
    }

    final void resetKeepAlive() {
        if (keepAliveManager != null) {
            keepAliveManager.reset();
        }
    }

    /**
     * Creates the keep-alive manager if needed, gives it the current connection only when it has
     * none, and starts it.
     */
    final void startKeepAlive() {
        if (keepAliveManager == null) {
            keepAliveManager = KeepAliveManager.getInstance();
        }
        if (!keepAliveManager.hasConnection()) {
            keepAliveManager.setConnection(getXmppConnection());
        }
        keepAliveManager.start();
    }

    /**
     * Sends a displayed notification only when the user preference allows it, and only for
     * single-chat messages that have an id and request it.
     */
    public final void sendDisplayReceipt(JXMessage jxMessage) {
        ChatPreferences chatPreferences = ChatPreferences.getInstance();

        if (!chatPreferences.isAllowSendDisplay()) {
            return;
        }
        String packetId = jxMessage.getMessageId();

        if (!TextUtils.isEmpty(packetId) && JXMessage.ChatType.SINGLE_CHAT == jxMessage.getChatType()) {
            if (jxMessage.isDisplayRequired()) {
                try {
                    String to = JIDUtil.getJidFromUsername(jxMessage.getFrom());
                    MessageEventManager.getInstanceFor(connectionHolder.getConnection()).sendDisplayedNotification(to, packetId);
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.message, logTag, "senddisp", "message=" + jxMessage);
                    JXLog.e(JXLog.Module.message, logTag, "senddisp", e.getMessage(), e);
                }
            } else {
                JXLog.d(JXLog.Module.message, logTag, "senddisp", "message " + packetId + " delivery not required");
            }
        }
    }

    /**
     * Null or empty turns off robot routing in sendMessage, which checks the value with
     * TextUtils.isEmpty.
     */
    final void setRobotUsername(String robot) {
        this.robotUsername = robot;
    }

    /**
     * Automatic reconnection is turned off before the connection is closed.
     */
    final void disconnect() {
        if (connectionHolder != null) {
            JXLog.d(JXLog.Module.message, logTag, "disconnect", "connection disconnect....");
            connectionHolder.disableAutomaticReconnection2();
            connectionHolder.disconnect();
        } else {
            JXLog.d(JXLog.Module.message, logTag, "disconnect", "connection is null, disconnected already");
        }
    }

    /**
     * Outgoing messages have their pending send cancelled through MessageSender2; incoming ones
     * have their download cancelled.
     */
    public final void acknowledgeMessage(JXMessage message) {
        String msgId = message.getMessageId();
        switch (message.getDirect()) {
            case SEND:
                MessageSender2.getInstance().cancel(msgId);
                break;
            case RECEIVE:
                cancelDownload(msgId);
                break;
            default:
                break;
        }

    }

    /**
     * Only detaches the connection listener; the holder itself stays bound.
     */
    final void releaseConnection() {
        if (connectionHolder != null) {
            connectionHolder.removeConnectionListener();
        }
    }

    public final void cancelDownloadOf(JXMessage message) {
        if (message != null) {
            cancelDownload(message.getMessageId());
        }
    }

    /**
     * Like the other notify methods, this runs each listener on the calling thread.
     */
    final void notifyConnected() {
        for (JXConnectionListener connectionListener : connectionListeners) {
            connectionListener.onConnected();
        }
    }

    final void notifyReconnecting() {
        for (JXConnectionListener connectionListener : connectionListeners) {
            connectionListener.onReconnecting();
        }
    }

    /**
     * Opening the ConditionVariable releases threads blocked on it and lets later block calls
     * return at once.
     */
    public final void onNetworkConnected() {
        JXLog.d(JXLog.Module.message, logTag, "netcnt", "client network connected~");
        networkCondition.open();
    }

    /**
     * Closing the ConditionVariable makes later block calls wait until onNetworkConnected opens it
     * again.
     */
    public final void onNetworkDisconnected() {
        JXLog.d(JXLog.Module.message, logTag, "netdiscnt", "client network disconnected~");
        networkCondition.close();
    }

    final ConditionVariable getNetworkCondition() {
        return networkCondition;
    }

    /**
     * return null if not specify
     */
    final String getRobotUsername() {
        return robotUsername;
    }

    /**
     * 按需加载并返回满意度配置信息
     */
    public final JXSatisfication getSatisfaction() {
        // Uses the cached satisfaction config, or fetches it on the async executor and waits up to
        // 30000 ms; a timeout or fetch failure is logged and null is returned.
        JXSatisfication satisfication = JXConfigManager.getInstance().getSatisfication();

        if (satisfication == null) {
            Callable<JXSatisfication> callable = new Callable<JXSatisfication>() {

                @Override
                public JXSatisfication call() throws Exception {
                    return JXConfigManager.getInstance().fetchSatisfication();
                }

            };

            Future<JXSatisfication> future = JXAsyncService.getInstance().getExecutor().submit(callable);
            try {
                satisfication = future.get(30000L, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                JXLog.e(JXLog.Module.message, logTag, "getSatisfication", e.getMessage(), e);
            }
        }

        return satisfication;
    }

    /**
     * Same pattern as getSatisfaction: the cached developer config, or a fetch waited on for up to
     * 30000 ms, with null on timeout or failure.
     */
    public final ConnectionSettings getDevelopConfig() {
        ConnectionSettings developConfig = JXConfigManager.getInstance().getDeveloperConfig();

        if (developConfig == null) {
            Callable<ConnectionSettings> callable = new Callable<ConnectionSettings>() {

                @Override
                public ConnectionSettings call() throws Exception {
                    return JXConfigManager.getInstance().fetchDeveloperConfig();
                }

            };

            Future<ConnectionSettings> future = JXAsyncService.getInstance().getExecutor().submit(callable);
            try {
                developConfig = future.get(30000L, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                JXLog.e(JXLog.Module.message, logTag, "loadDevelopConfig", e.getMessage(), e);
            }
        }

        return developConfig;
    }

    /**
     * Turns server responses for a stanza id into status changes on the cached message with that
     * id, database updates and callbacks; ReceiptListener and ErrorMessageListener call it.
     */
    public final class MessageCallback {
        private final String logTag = "msgcallback";

        /**
         * MessageSender2 is told the send finished before the lookup, so it stops tracking the
         * stanza even when the message is no longer cached.
         */
        public final void onReceived(String stanzaId) {
            try {
                JXLog.d(JXLog.Module.message, logTag, "receive", "message received response from server:" + stanzaId);
                //finish the message send action
                MessageSender2.getInstance().finish(stanzaId);

                JXMessage sendMessage = getMessage(stanzaId);
                if (sendMessage == null) {
                    JXLog.e(JXLog.Module.message, logTag, "receive", "can't find message by messageId:" + stanzaId);
                } else {
                    // REJECTED or FAILED messages keep their status even if a receipt arrives
                    // later; any other outgoing message becomes SENDED, is persisted and reported,
                    // then burned if it is burn-after-read.
                    switch (sendMessage.getStatus()) {
                        case REJECTED:
                            JXLog.w(JXLog.Module.message, logTag, "receive", "message was rejected by receiver");
                            break;
                        case FAILED:
                            JXLog.w(JXLog.Module.message, logTag, "receive", "message was failed");
                            break;
                        default:
                            if (sendMessage.isSend()) {
                                sendMessage.setStatus(JXMessage.Status.SENDED);
                                JXEntityFactory.getInstance().getMessageDao();
                                MessageDao.updateMessage(sendMessage);
                                notifySendSuccess(sendMessage);
                                if (sendMessage.isBurnAfterRead()) {
                                    sendMessage.burn();
                                }
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                JXLog.e(JXLog.Module.message, logTag, "receive", "id=" + stanzaId);
                JXLog.e(JXLog.Module.message, logTag, "receive", e.getMessage(), e);
            }


        }

        /**
         * Finishes the pending send, then marks the cached message REJECTED when the parsed code
         * is REJECTED, or FAILED otherwise, and persists it before reporting the error.
         */
        public final void onError(String stanzaId, XMPPError xmppError) {
            try {
                JXLog.d(JXLog.Module.message, logTag, "error", "message send error response from server:" + stanzaId);
                //finish the message send action
                MessageSender2.getInstance().finish(stanzaId);

                JXMessage sendMessage = getMessage(stanzaId);
                if (sendMessage == null) {
                    JXLog.e(JXLog.Module.message, logTag, "error", "can't find message by messageId:" + stanzaId);
                } else {
                    int errorCode = JXErrorCode.parseError(xmppError);
                    sendMessage.setStatus(errorCode == JXErrorCode.REJECTED
                            ? JXMessage.Status.REJECTED : JXMessage.Status.FAILED);
                    JXEntityFactory.getInstance().getMessageDao();
                    MessageDao.updateMessage(sendMessage);
                    // For single chats a not_acceptable condition is reported as code 1321; the
                    // status has already been chosen from the parsed code.
                    if (JXMessage.ChatType.SINGLE_CHAT == sendMessage.getChatType()
                            && (XMPPError.Condition.not_acceptable == xmppError.getCondition())) {
                        errorCode = 1321;
                    }
                    notifySendError(sendMessage, errorCode, xmppError.getCondition().name());
                }
            } catch (Exception e) {
                JXLog.e(JXLog.Module.message, logTag, "error", "id=" + stanzaId);
                JXLog.e(JXLog.Module.message, logTag, "error", e.getMessage(), e);
            }
        }

        /**
         * Only outgoing messages become DELIVERED; the status is persisted and a delivery event is
         * sent through JXEventNotifierManager.
         */
        public final void onDelivered(String stanzaId) {
            try {
                JXMessage receivedMessage = getMessage(stanzaId);
                if (receivedMessage == null) {
                    JXLog.e(JXLog.Module.message, logTag, "delivered", "can't find message by messageId:" + stanzaId);
                } else {
                    if (receivedMessage.isSend()) {
                        receivedMessage.setStatus(JXMessage.Status.DELIVERED);
                        JXEntityFactory.getInstance().getMessageDao();
                        MessageDao.updateMessage(receivedMessage);
                        JXEventNotifierManager.getInstance().sendMessageDeliveriedEvent(receivedMessage);
                    }
                }
            } catch (Exception e) {
                JXLog.e(JXLog.Module.message, logTag, "delivered", "id=" + stanzaId);
                JXLog.e(JXLog.Module.message, logTag, "delivered", e.getMessage(), e);
            }

        }

        /**
         * Outgoing messages are marked read and a displayed event is sent; unlike the other
         * handlers, exceptions here are not caught.
         */
        public final void onDisplayed(String stanzaId) {
            JXMessage receivedMessage = getMessage(stanzaId);
            if (receivedMessage == null) {
                JXLog.e(JXLog.Module.message, logTag, "display", "can't find message by messageId:" + stanzaId);
            } else {
                if (receivedMessage.isSend()) {
                    receivedMessage.setAsRead();
                    JXEventNotifierManager.getInstance().sendMessageDisplayedEvent(receivedMessage);
                }
            }
        }
    }

    /**
     * Downloads one message's attachment to its local path; it runs on the executor, and all
     * outcomes go through the message callback.
     */
    public final class DownloadTask implements Runnable {
        String messageId;

        public DownloadTask(String messageId) {
            this.messageId = messageId;
        }

        @Override
        public void run() {
            final JXMessage jxMessage = getMessage(messageId);
            if (jxMessage == null) {
                JXLog.e(JXLog.Module.message, logTag, "download", "download failed message not found messageId=" + messageId);
                return;
            }

            // Only one transfer per message id is allowed. An id is reserved in downloadingIds
            // just before the transfer starts until onSuccess, onFailure or the catch block
            // removes it.
            if (downloadingIds.contains(messageId)) {
                JXLog.w(JXLog.Module.message, logTag, "download", "message is downloading......");
                return;
            }
            String remoteUrl = null;
            String localUrl = null;
            long fileSize = 0;

            // FILE, VOICE, VCARD and RICHTEXT use the local path already stored on the message,
            // while IMAGE and VIDEO build it from the remote URL's relative path and stop if it
            // resolves outside the media folder.
            switch (jxMessage.getType()) {
                case FILE: {
                    remoteUrl = ((FileMessage) jxMessage).getRemoteUrl();
                    fileSize = ((FileMessage) jxMessage).getFilesize();
                    localUrl = ((FileMessage) jxMessage).getLocalUrl();
                }
                break;
                case VOICE: {
                    remoteUrl = ((VoiceMessage) jxMessage).getRemoteUrl();
                    fileSize = ((VoiceMessage) jxMessage).getFilesize();
                    localUrl = ((VoiceMessage) jxMessage).getLocalUrl();
                }
                break;
                case VCARD: {
                    remoteUrl = ((VcardMessage) jxMessage).getRemoteUrl();
                    fileSize = ((VcardMessage) jxMessage).getFilesize();
                    localUrl = ((VcardMessage) jxMessage).getLocalUrl();
                }
                break;
                case IMAGE: {
                    remoteUrl = ((ImageMessage) jxMessage).getRemoteUrl();
                    String fileName = FileStorage.getInstance().toRelativePath(remoteUrl);
                    fileSize = ((ImageMessage) jxMessage).getFilesize();
                    File imageDir = CacheDirs.getInstance().getImageDir();
                    localUrl = imageDir.getAbsolutePath() + "/" + fileName;
                    if (!isInsideDir(imageDir, localUrl)) {
                        JXLog.w(JXLog.Module.message, logTag, "download", "download failed local path outside of directory");
                        return;
                    }
                }
                break;
                case RICHTEXT: {
                    remoteUrl = ((RichTextMessage) jxMessage).getRemoteImageUrl();
                    fileSize = ((RichTextMessage) jxMessage).getFilesize();
                    localUrl = ((RichTextMessage) jxMessage).getLocalImageUrl();
                }
                break;
                case VIDEO: {
                    remoteUrl = ((VideoMessage) jxMessage).getRemoteUrl();
                    String fileName = FileStorage.getInstance().toRelativePath(remoteUrl);
                    fileSize = ((VideoMessage) jxMessage).getFilesize();
                    File videoDir = CacheDirs.getInstance().getVideoDir();
                    localUrl = videoDir.getAbsolutePath() + "/" + fileName;
                    if (!isInsideDir(videoDir, localUrl)) {
                        JXLog.w(JXLog.Module.message, logTag, "download", "download failed local path outside of directory");
                        return;
                    }
                }
                break;
                default: {
                    JXLog.w(JXLog.Module.message, logTag, "download", "download failed message type not defined");
                    return;
                }
            }

            //无远程地址不请求服务器
            if (TextUtils.isEmpty(remoteUrl)) {
                // No reservation has been made yet, so returning here leaves nothing to release.
                JXLog.w(JXLog.Module.message, logTag, "download", "download failed remote url is empty");
                return;
            }

            JXLog.d(JXLog.Module.message, logTag, "download",
                    "download file size:" + fileSize + ",local:" + localUrl);

            //如果文件已经存在就不用再下载
            File file = new File(localUrl);
            // An existing file with exactly the expected size counts as downloaded and is reported
            // as success; a size mismatch downloads again over it.
            if (file.exists() && file.length() == fileSize) {
                JXLog.i(JXLog.Module.message, logTag, "download", "download file success, has download alread.");
                notifySendSuccess(jxMessage);
                return;
            }

            jxMessage.getAttributes().get(JXMessageAttribute.APP_NAME.value());

            // The contains check above only skips early; add is the real reservation, so when two
            // tasks pass that check for the same id, only the first add succeeds.
            if (!downloadingIds.add(messageId)) {
                JXLog.w(JXLog.Module.message, logTag, "download", "message is downloading......");
                return;
            }
            //请求更新状态
            jxMessage.setStatus(JXMessage.Status.DOWNLOADING);
            // From here on, every exit must call endDownload, or the id stays reserved and later
            // downloads of it are refused.
            TransferTask transferTask = null;
            try {
                transferTask = FileStorage.getInstance().download(
                        remoteUrl, localUrl, new TransferListener() {
                            @Override
                            public void onSuccess(String fileKey) {
                                JXLog.d("download file onSuccess " + fileKey + "," + messageId);
                                endDownload(messageId);
                                // Success moves only DOWNLOADING or FAILED messages to DELIVERED
                                // and persists that; any other status is kept, but success is
                                // reported either way.
                                if (jxMessage.getStatus() == JXMessage.Status.DOWNLOADING
                                        || jxMessage.getStatus() == JXMessage.Status.FAILED) {
                                    jxMessage.setStatus(JXMessage.Status.DELIVERED);
                                    JXEntityFactory.getInstance().getMessageDao();
                                    MessageDao.updateMessage(jxMessage);
                                }

                                notifySendSuccess(jxMessage);
                            }

                            @Override
                            public void onProgress(String fileKey, int bytesCurrent, int bytesTotal) {
                                // Every progress event sets DOWNLOADING again and reports the
                                // percentage through notifyProgress.
                                jxMessage.setStatus(JXMessage.Status.DOWNLOADING);
                                notifyProgress(jxMessage, bytesTotal, bytesCurrent);
                            }

                            @Override
                            public void onFailure(String fileKey, TransferException e) {
                                JXLog.d(JXLog.Module.message, logTag, "download", "download file onFailure " +
                                        fileKey + "," + e.getMessage() + "," + messageId);
                                endDownload(messageId);
                                // A failed transfer releases the reservation first, then persists
                                // FAILED and reports error 1316 with the transfer's message.
                                jxMessage.setStatus(JXMessage.Status.FAILED);
                                JXEntityFactory.getInstance().getMessageDao();
                                MessageDao.updateMessage(jxMessage);

                                String error = e.getMessage();
                                notifySendError(jxMessage, 1316, error);
                            }
                        });
            } catch (Exception e) {
                JXLog.e(JXLog.Module.message, logTag, "download", "load message failure:" + messageId, e);
                endDownload(messageId);
                jxMessage.setStatus(JXMessage.Status.FAILED);
                JXEntityFactory.getInstance().getMessageDao();
                MessageDao.updateMessage(jxMessage);

                String error = e.getMessage();
                notifySendError(jxMessage, 1316, error);
                return;
            }

            // A null task means no transfer started, so the reservation is released and error 1316
            // is reported.
            if (transferTask == null) {
                endDownload(messageId);
                notifySendError(jxMessage, 1316, "remote url is empty");
            } else {
                // The task is stored only while its id is still reserved; if a callback already
                // called endDownload, storing it would leave a stale entry.
                synchronized (downloadingTasks) {
                    if (downloadingIds.contains(messageId)) {
                        downloadingTasks.put(messageId, transferTask);
                    }
                }
            }
        }
    }

    /**
     * Queues a DownloadTask on the cached pool and returns at once; the result arrives through the
     * message callback.
     */
    public final void downloadMessage(String messageId) {
        JXLog.e(JXLog.Module.mcs, logTag, "download", "download  messageId=" + messageId);
        DownloadTask task = new DownloadTask(messageId);
        executor.execute(task);
    }

    /**
     * Stores every chat the ChatManager creates under its participant JID, whether created locally
     * or by an incoming message, so send paths reuse it.
     */
    private final class ChatCreatedListener implements ChatManagerListener {
        @Override
        public void chatCreated(Chat chat, boolean createdLocally) {
            String jid = chat.getParticipant();
            chatsByJid.put(jid, chat);
        }
    }
}
