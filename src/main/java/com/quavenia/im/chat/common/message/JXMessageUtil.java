package com.quavenia.im.chat.common.message;

import android.database.Cursor;
import android.text.TextUtils;

import com.quavenia.im.chat.common.config.ChatPreferences;
import com.quavenia.im.chat.common.config.ChatSettings;
import com.quavenia.im.chat.common.factory.ClientTypeDetector;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.storage.FileStorage;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.chat.manager.MessageManager;
import com.quavenia.im.util.DateUtil;
import com.quavenia.im.util.FileUtil;
import com.quavenia.im.util.IDGenerator;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smackx.receipts.DeliveryReceipt;
import com.quavenia.jivesoftware.smackx.xevent.packet.MessageEvent;

import java.io.File;
import java.util.Map;
import java.util.UUID;

/**
 * Holds only static methods and the log tag, so every call reads the current configuration and
 * nothing is kept between calls.
 */
public class JXMessageUtil {
    /**
     * Tag passed as the class argument of every JXLog call here, so log lines from these helpers
     * can be filtered together.
     */
    private static final String sClassName = "msgutil";

    /**
     * Returns 0 when the message passes; otherwise it returns the code of the first check that
     * fails. The codes are 1300 unknown type, 1303 type/class mismatch, 1304 empty title, 1305
     * empty content, 1306 missing file, 1307 zero-length file, 1308 bad suffix, 1309 oversize and
     * 1310 recorded voice too long. The entity check runs first, so the casts in the switch below
     * cannot fail for the types it covers.
     */
    public static int checkMessage(JXMessage message) {
        int errorCode = checkMessageEntity(message);
        if (errorCode != 0) {
            return errorCode;
        }

        JXMessage.Type type = message.getType();
        // file size limit (KB)
        long fileMaxSize = ChatSettings.getInstance().getFileMaxSize();
        // voice duration limit
        int voiceDurationMax = ChatSettings.getInstance().getVoiceDuration();
        // Each case runs its checks in a fixed order and breaks at the first failure, so only one
        // code is reported. For file types the order is suffix, existence, non-empty, size, which
        // means a missing file with a wrong extension reports 1308, not 1306.
        switch (type) {
            case TEXT: {
                TextMessage textMessage = (TextMessage)message;
                // content not empty
                String content = textMessage.getContent();
                if (TextUtils.isEmpty(content)) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", "text message content is empty");
                    errorCode = 1305;
                    break;
                }
                break;
            }

            case IMAGE: {
                ImageMessage imageMessage = (ImageMessage)message;
                // file suffix check
                String localUrl = imageMessage.getLocalUrl();
                // The allowed suffixes come as one comma-separated string; verifySuffix compares
                // the text after the last dot of the path with each entry, ignoring case.
                String imageSuffix = ChatSettings.getInstance().getImageSuffix();
                if (!verifySuffix(localUrl, imageSuffix)) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", "image file suffix invalid, allowed suffix:"+ imageSuffix);
                    errorCode = 1308;
                    break;
                }

                // file exist check & file size check
                File file = new File(localUrl);
                // Existence is tested before length because File.length() also returns 0 for a
                // missing file; checking in this order keeps 1306 and 1307 apart.
                if (!file.exists()) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", localUrl + " not exist");
                    errorCode = 1306;
                    break;
                } else if (file.length() == 0) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", localUrl + " is empty");
                    errorCode = 1307;
                    break;
                }

                // origin file size check
                boolean isOrigin = imageMessage.isOriginal();
                long originSize = ChatSettings.getInstance().getImageMaxSize();
                // Only images flagged as original are size-checked, and against the image-specific
                // limit rather than fileMaxSize; other images pass at any size once the file
                // exists and is non-empty.
                if (isOrigin && !verifyFilesize(file, originSize)) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", "image origin file over size, max:"+originSize);
                    errorCode = 1309;
                    break;
                }
                break;
            }

            case LOCATION: {
                break;
            }

            case VOICE: {
                VoiceMessage voiceMessage = (VoiceMessage)message;
                // file suffix check
                String localUrl = voiceMessage.getLocalUrl();
                String voiceSuffix = ChatSettings.getInstance().getVoiceSuffix();
                if (!verifySuffix(localUrl, voiceSuffix)) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", "voice file suffix invalid, allowed suffix:"+voiceSuffix);
                    errorCode = 1308;
                    break;
                }

                // file exist check & file size check
                File file = new File(localUrl);
                if (!file.exists()) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", localUrl + " not exist");
                    errorCode = 1306;
                    break;
                } else if (file.length() == 0) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", localUrl + " is empty");
                    errorCode = 1307;
                    break;
                }

                // verifyFilesize scales the KB limit to bytes, e.g. a limit of 2048 KB allows
                // files up to 2,097,152 bytes, and a file of exactly that size passes.
                if (!verifyFilesize(file, fileMaxSize)) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", "voice file over size, max:"+fileMaxSize);
                    errorCode = 1309;
                    break;
                }

                // voice duration check (only check recorded voice)
                if (voiceMessage.isRecord()) {
                    long duration = voiceMessage.getDuration();
                    // verifyDuration returns true when the duration is too long, the opposite
                    // sense of verifySuffix and verifyFilesize, hence no negation here. Voice
                    // messages not marked as recorded skip this limit entirely.
                    if (verifyDuration(duration, voiceDurationMax)) {
                        JXLog.e(JXLog.Module.message, sClassName, "check", "record voice duration over max:"+voiceDurationMax);
                        errorCode = 1310;
                        break;
                    }
                }

                break;
            }

            case VCARD: {
                VcardMessage vcardMessage = (VcardMessage)message;
                // file suffix check
                String localUrl = vcardMessage.getLocalUrl();
                // The vCard suffix is fixed here rather than read from ChatSettings, so only paths
                // ending in .vcf, in any case, pass.
                String vcardSuffix = "vcf";
                if (!verifySuffix(localUrl, vcardSuffix)) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", "vcard file suffix invalid, allowed suffix:"+vcardSuffix);
                    errorCode = 1308;
                    break;
                }

                // file exist check & file size check
                File file = new File(localUrl);
                if (!file.exists()) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", localUrl + " not exist");
                    errorCode = 1306;
                    break;
                } else if (file.length() == 0) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", localUrl + " is empty");
                    errorCode = 1307;
                    break;
                }

                if (!verifyFilesize(file, fileMaxSize)) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", "vcard file over size, max:"+fileMaxSize);
                    errorCode = 1309;
                    break;
                }

                break;
            }

            case VIDEO: {
                VideoMessage videoMessage = (VideoMessage)message;
                // file suffix check
                String localUrl = videoMessage.getLocalUrl();
                String videoSuffix = ChatSettings.getInstance().getVideoSuffix();
                if (!verifySuffix(localUrl, videoSuffix)) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", "video file suffix invalid, allowed suffix:"+videoSuffix);
                    errorCode = 1308;
                    break;
                }

                // file exist check & file size check
                File file = new File(localUrl);
                if (!file.exists()) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", localUrl + " not exist");
                    errorCode = 1306;
                    break;
                } else if (file.length() == 0) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", localUrl + " is empty");
                    errorCode = 1307;
                    break;
                }

                if (!verifyFilesize(file, fileMaxSize)) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", "video file over size, max:"+fileMaxSize);
                    errorCode = 1309;
                    break;
                }

                break;
            }

            case NOTIFICATION: {
                break;
            }

            case VOICE_CALL: {
                break;
            }

            case VIDEO_CALL: {
                break;
            }

            // Generic files have no suffix rule: any extension, or none, is accepted as long as
            // the file exists, is non-empty and fits fileMaxSize.
            case FILE: {
                FileMessage fileMessage = (FileMessage)message;
                String localUrl = fileMessage.getLocalUrl();

                // file exist check & file size check
                File file = new File(localUrl);
                if (!file.exists()) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", localUrl + " not exist");
                    errorCode = 1306;
                    break;
                } else if (file.length() == 0) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", localUrl + " is empty");
                    errorCode = 1307;
                    break;
                }

                if (!verifyFilesize(file, fileMaxSize)) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", "file over size, max:"+fileMaxSize);
                    errorCode = 1309;
                    break;
                }

                break;
            }

            // Rich text checks the title, then the content, then the attached image's suffix and
            // presence. Unlike voice, video, vCard and file attachments, the image has no size
            // limit here.
            case RICHTEXT: {
                RichTextMessage richMessage = (RichTextMessage)message;
                // title not empty
                String title = richMessage.getTitle();
                if (TextUtils.isEmpty(title)) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", "rich text message title is empty");
                    errorCode = 1304;
                    break;
                }

                // content not empty
                String content = richMessage.getContent();
                if (TextUtils.isEmpty(content)) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", "rich text message content is empty");
                    errorCode = 1305;
                    break;
                }

                // file suffix check
                String localImageUrl = richMessage.getLocalImageUrl();
                String imageSuffix = ChatSettings.getInstance().getImageSuffix();
                if (!verifySuffix(localImageUrl, imageSuffix)) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", "rich text image file suffix invalid, allowed suffix:"+imageSuffix);
                    errorCode = 1308;
                    break;
                }

                // file exist check & file size check
                File file = new File(localImageUrl);
                if (!file.exists()) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", localImageUrl + " not exist");
                    errorCode = 1306;
                    break;
                } else if (file.length() == 0) {
                    JXLog.e(JXLog.Module.message, sClassName, "check", localImageUrl + " is empty");
                    errorCode = 1307;
                    break;
                }

                break;
            }

            // Any type without a case above yields 1300, the same code checkMessageEntity gives
            // for the types it does not list.
            default: {
                JXLog.e(JXLog.Module.message, sClassName, "check", "message type not defined");
                errorCode = 1300;
            }
        }

        return errorCode;
    }

    /**
     * Confirms that the runtime class matches the declared type and returns 1303 on a mismatch,
     * e.g. a TextMessage whose type was set to IMAGE. Types not listed, such as NOTIFICATION,
     * EVALUATION and CHATSTATE, return 1300; only 0 lets checkMessage go on.
     */
    private static int checkMessageEntity(JXMessage message) {
        int errorCode = 0;

        JXMessage.Type type = message.getType();
        switch (type) {
            case TEXT: {
                if(!(message instanceof TextMessage)) {
                    return 1303;
                }
                break;
            }

            case IMAGE: {
                if(!(message instanceof ImageMessage)) {
                    return 1303;
                }
                break;
            }

            case VOICE: {
                if(!(message instanceof VoiceMessage)) {
                    return 1303;
                }
                break;
            }

            case VIDEO: {
                if(!(message instanceof VideoMessage)) {
                    return 1303;
                }
                break;
            }

            case VCARD: {
                if(!(message instanceof VcardMessage)) {
                    return 1303;
                }
                break;
            }

            case LOCATION: {
                if(!(message instanceof LocationMessage)) {
                    return 1303;
                }
                break;
            }

            case FILE: {
                if(!(message instanceof FileMessage)) {
                    return 1303;
                }
                break;
            }

            case RICHTEXT: {
                if(!(message instanceof RichTextMessage)) {
                    return 1303;
                }
                break;
            }

            default: {
                JXLog.e(JXLog.Module.message, sClassName, "checkentity", "message type not defined");
                errorCode = 1300;
            }
        }

        return errorCode;
    }

    /**
     * Rebuilds a message from the cursor's current row; the caller positions the cursor and keeps
     * ownership of it. Only the common columns are read here, so this method fills no
     * type-specific field such as content or file path.
     */
    public static JXMessage createMessage(Cursor cursor) {
        // The first six columns are read without a guard, so the query must select _id, date,
        // direction, chat_type, msg_type and message_id.
        long rowId = cursor.getLong(cursor.getColumnIndex("_id"));

        long date = cursor.getLong(cursor.getColumnIndex("date"));

        int direct = cursor.getInt(cursor.getColumnIndex("direction"));

        int chatType = cursor.getInt(cursor.getColumnIndex("chat_type"));

        int msgType = cursor.getInt(cursor.getColumnIndex("msg_type"));

        String messageId = cursor.getString(cursor.getColumnIndex("message_id"));

        // The columns from here on are optional. getColumnIndex gives -1 for a missing column, and
        // if the read then throws, the catch keeps the default assigned just before, e.g.
        // conversation id -1 or status SENDING.
        long convId = -1;
        try {
            convId = cursor.getLong(cursor.getColumnIndex("conversation_id"));
        } catch (Exception e) {
        }

        int delivery = JXMessage.DELIVERY_NOT_REQUIRED;
        try {
            delivery = cursor.getInt(cursor.getColumnIndex("delivery_required"));
        } catch (Exception e) {
        }

        int display = JXMessage.DISPLAY_NOT_REQUIRED;
        try {
            display = cursor.getInt(cursor.getColumnIndex("display_required"));
        } catch (Exception e) {
        }

        int status = JXMessage.Status.SENDING.value();
        try {
            status = cursor.getInt(cursor.getColumnIndex("status"));
        } catch (Exception e) {
        }

        int displayed = JXMessage.NOT_DISPLAYED;
        try {
            displayed = cursor.getInt(cursor.getColumnIndex("displayed"));
        } catch (Exception e) {
        }

        int burned = JXMessage.NOT_HAS_BEEN_BURNED;
        try {
            burned = cursor.getInt(cursor.getColumnIndex("burned"));
        } catch (Exception e) {
        }

        // burn after reading cycle
        int barCycle = JXMessage.NO_BURN_AFTER_READ;
        try {
            barCycle = cursor.getInt(cursor.getColumnIndex("burn"));
        } catch (Exception e) {
        }

        // recorded mark
        int record = JXMessage.NOT_RECORDED;
        try {
            record = cursor.getInt(cursor.getColumnIndex("record"));
        } catch (Exception e) {
        }

        // msg_type picks the concrete subclass through createMessage(Type); the setters after it
        // copy the row into the common fields.
        JXMessage.Type messageType = JXMessage.Type.valueOf(msgType);
        JXMessage message = createMessage(messageType);
        message.setId(rowId);
        message.setConversationId(convId);
        message.setChatType(JXMessage.ChatType.valueOf(chatType));
        message.setDirect(JXMessage.Direction.valueOf(direct));
        message.setDisplayed(displayed);
        message.setDeliveryRequired(delivery);
        message.setDisplayRequired(display);
        message.setStatus(JXMessage.Status.valueOf(status));
        message.setBurned(burned);
        message.setBarCycle(barCycle);
        message.setMessageId(messageId);
        message.setDate(date);

        // just for voice/video recorded
        if (JXMessage.RECORDED == record) {
            // The recorded flag is applied only to voice and video; for other types the column is
            // read but not used.
            if (JXMessage.Type.VOICE == messageType) {
                ((VoiceMessage)message).setRecorded();
            } else if (JXMessage.Type.VIDEO == messageType) {
                ((VideoMessage)message).setRecorded();
            }
        }

        // Agent builds read session_id with no guard, so their queries must include that column;
        // user builds never read it.
        if (ClientTypeDetector.isAgent()) {
            String sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
            message.setSessionId(sessionId);
        }
        return message;
    }

    /**
     * Maps a type to a new instance of its subclass. Types without a class of their own
     * (evaluation, notification, both call types and chat state) are backed by TextMessage, which
     * is why notification builders cast the result to TextMessage. Unlisted types return null
     * before setType runs.
     */
    private static JXMessage createMessage(JXMessage.Type type) {
        JXMessage message = null;
        switch (type) {
            case TEXT:
                message = new TextMessage();
                break;
            case IMAGE:
                message = new ImageMessage();
                break;
            case RICHTEXT:
                message = new RichTextMessage();
                break;
            case VOICE:
                message = new VoiceMessage();
                break;
            case VIDEO:
                message = new VideoMessage();
                break;
            case VCARD:
                message = new VcardMessage();
                break;
            case LOCATION:
                message = new LocationMessage();
                break;
            case FILE:
                message = new FileMessage();
                break;
            case EVALUATION:
                message = new TextMessage();
                break;
            case NOTIFICATION:
                message = new TextMessage();
                break;
            case VOICE_CALL:
                message = new TextMessage();
                break;
            case VIDEO_CALL:
                message = new TextMessage();
                break;
            case CHATSTATE:
                message = new TextMessage();
                break;
            default:
                return null;
        }
        // Set after construction so the stored type is the one requested, not one implied by the
        // class, e.g. NOTIFICATION on a TextMessage.
        message.setType(type);
        return message;
    }

    /**
     * Same as createMessage(Type), plus the given message id; the builders below pass ids from
     * IDGenerator.
     */
    public static JXMessage createMessage(JXMessage.Type type, String msgId) {
        JXMessage message = createMessage(type);
        message.setMessageId(msgId);
        return message;
    }

    /**
     * Builds a text message that runs from the conversation partner to the current user, with
     * direction PREPARE, status DELIVERED and the current time. Nothing is saved here.
     */
    public static JXMessage createPrepareMessage(JXConversation conversation, String messageBody) {
        JXMessage.Type type = JXMessage.Type.TEXT;
        JXMessage.ChatType chatType = conversation.getChatType();
        String from = conversation.getUsername();
        String messageId = IDGenerator.createMessageId();
        String to = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
        TextMessage message = (TextMessage) JXMessageUtil.createMessage(type, messageId);
        message.setChatType(chatType);
        message.setStatus(JXMessage.Status.DELIVERED);
        message.setDisplayed(JXMessage.NOT_DISPLAYED);
        message.setBarCycle(JXMessage.NO_BURN_AFTER_READ);
        message.setDate(System.currentTimeMillis());
        message.setFrom(from);
        message.setTo(to);
        message.setDirect(JXMessage.Direction.PREPARE);
        message.setContent(messageBody);

        return message;
    }

    /**
     * Sets the defaults shared by incoming messages: RECEIVE, DELIVERED, not displayed, not
     * burned, dated now. Sender, receiver, id and body are left to the caller.
     */
    static JXMessage createReceiveMessage(JXMessage.ChatType chatType, JXMessage.Type messageType) {
        JXMessage message = createMessage(messageType);
        message.setChatType(chatType);
        message.setStatus(JXMessage.Status.DELIVERED);
        message.setDirect(JXMessage.Direction.RECEIVE);
        message.setDisplayed(JXMessage.NOT_DISPLAYED);
        message.setBurned(JXMessage.NOT_HAS_BEEN_BURNED);
        message.setDate(System.currentTimeMillis());

        return message;
    }

    /**
     * Overload without a burn cycle: it forwards with NO_BURN_AFTER_READ, and the String argument
     * becomes the receiver.
     */
    public static FileMessage createSendFileMessage(JXMessage.ChatType type, String from, File file) {
        return JXMessageUtil.createSendFileMessage(type, from, file, JXMessage.NO_BURN_AFTER_READ);
    }

    /**
     * Returns null, after logging, for a null file. Otherwise it copies name, absolute path and
     * length from the File at call time, so later changes to the file are not reflected in
     * filesize. Existence and size are left to checkMessage.
     */
    public static FileMessage createSendFileMessage(JXMessage.ChatType type, String to, File file, int barCycle) {
        if (file == null) {
            JXLog.e(JXLog.Module.message, sClassName, "createfile", "File object is null");
            return null;
        }

        FileMessage message = (FileMessage)JXMessageUtil.createSendMessage(type, to, JXMessage.Type.FILE, barCycle);

        String filename = file.getName();
        String localUrl = file.getAbsolutePath();
        long filesize = file.length();
        message.setFilename(filename);
        message.setLocalUrl(localUrl);
        message.setFilesize(filesize);

        // The remote URL is chosen now and keeps the local suffix, e.g. report.pdf gives a URL
        // ending in <uuid>.pdf.
        String remoteUrl = JXMessageUtil.generateOssFilename(filename);
        message.setRemoteUrl(remoteUrl);

        return message;
    }

    public static ImageMessage createSendImageMessage(JXMessage.ChatType type, String to, File file) {
        return JXMessageUtil.createSendImageMessage(type, to, file, JXMessage.NO_BURN_AFTER_READ);
    }

    public static ImageMessage createSendImageMessage(JXMessage.ChatType type, String to, File file, int barCycle) {
        if (file == null) {
            JXLog.e(JXLog.Module.message, sClassName, "createimg", "File object is null");
            return null;
        }

        ImageMessage message = (ImageMessage)JXMessageUtil.createSendMessage(type, to, JXMessage.Type.IMAGE, barCycle);

        String filename = file.getName();
        String localUrl = file.getAbsolutePath();
        long filesize = file.length();
        message.setFilename(filename);
        message.setLocalUrl(localUrl);
        message.setFilesize(filesize);

        String remoteUrl = JXMessageUtil.generateOssFilename(filename);
        message.setRemoteUrl(remoteUrl);

        // GIF images get no remote thumbnail URL; every other image gets a new .jpg thumbnail
        // name.
        if (!FileUtil.isGifFile(file.getAbsolutePath())) {
            String thumbUrl = JXMessageUtil.generateOssThumbFilename();
            message.setRemoteThumbnailUrl(thumbUrl);
        }

        return message;
    }

    public static LocationMessage createSendLocationMessage(JXMessage.ChatType type, String from, String msg, double lat, double lng) {
        return JXMessageUtil.createSendLocationMessage(type, from, msg, lat, lng, JXMessage.NO_BURN_AFTER_READ);
    }

    /**
     * Location messages carry no file, so there is no null check; label, latitude and longitude
     * are stored as given.
     */
    public static LocationMessage createSendLocationMessage(JXMessage.ChatType type, String from, String msg, double lat, double lng, int barCycle) {
        LocationMessage locationMessage = (LocationMessage)JXMessageUtil.createSendMessage(type, from, JXMessage.Type.LOCATION, barCycle);

        locationMessage.setLabel(msg);
        locationMessage.setLatitude(lat);
        locationMessage.setLongitude(lng);

        return locationMessage;
    }

    /**
     * Picks the sender setup by client kind. Both branches end in setMessageFeatures, so the
     * delivery and display flags always follow the final chat type.
     */
    private static JXMessage createSendMessage(JXMessage.ChatType type, String to, JXMessage.Type messageType, int barCycle) {
        return ClientTypeDetector.isAgent()
                ? JXMessageUtil.createSendMessageByAgentClient(type, to, messageType, barCycle)
                : JXMessageUtil.createSendMessageByUserClient(type, to, messageType, barCycle);
    }

    /**
     * Agent variant: every agent message carries APP_NAME, and single-chat messages also carry the
     * SENDER_NICKNAME attribute.
     */
    private static JXMessage createSendMessageByAgentClient(JXMessage.ChatType type, String to, JXMessage.Type messageType, int barCycle) {
        JXMessage message = createMessage(messageType);
        // CUSTOMER_SERVICE is the only chat type whose sender is the session nickname; all others
        // use the XMPP username, as the user client does.
        message.setFrom(type == JXMessage.ChatType.CUSTOMER_SERVICE
                ? JXEntityFactory.getInstance().getSession().getNickname()
                : JXEntityFactory.getInstance().getSession().getCurrentXmppUsername());
        message.setDirect(JXMessage.Direction.SEND);
        message.setMessageId(IDGenerator.createMessageId());
        message.setStatus(JXMessage.Status.SENDING);
        message.setReceiver(to);
        message.setDate(System.currentTimeMillis());
        message.setBurned(JXMessage.NOT_HAS_BEEN_BURNED);
        message.setDisplayed(JXMessage.NOT_DISPLAYED);
        message.setChatType(type);

        // Only SINGLE_CHAT keeps the caller's burn cycle. Group and chatroom are forced to
        // NO_BURN_AFTER_READ, and CUSTOMER_SERVICE keeps whatever cycle the new instance already
        // holds.
        switch (type) {
            case SINGLE_CHAT:
                // just for single chat message
                message.setBarCycle(barCycle);
                message.setAttributes(JXMessageAttribute.SENDER_NICKNAME.value(), JXEntityFactory.getInstance().getSession().getNickname());
                break;

            // burn after reading is not used for group messages
            case GROUP_CHAT:
            case CHATROOM:
                message.setBarCycle(JXMessage.NO_BURN_AFTER_READ);
                break;

            default:
                break;
        }

        // Added after the switch, so agent messages of every chat and message type carry the app
        // name; the user client adds it only for media types.
        message.setAttributes(JXMessageAttribute.APP_NAME.value(), JXConfigManager.getInstance().getAppName());

        setMessageFeatures(message);
        return message;
    }

    /**
     * User variant: the sender is always the XMPP username, and every multi-user chat type,
     * CUSTOMER_SERVICE included, has its burn cycle forced to NO_BURN_AFTER_READ.
     */
    private static JXMessage createSendMessageByUserClient(JXMessage.ChatType type, String to, JXMessage.Type messageType, int barCycle) {
        JXMessage message = createMessage(messageType);
        message.setFrom(JXEntityFactory.getInstance().getSession().getCurrentXmppUsername());
        message.setDirect(JXMessage.Direction.SEND);
        message.setMessageId(IDGenerator.createMessageId());
        message.setStatus(JXMessage.Status.SENDING);
        message.setReceiver(to);
        message.setDate(System.currentTimeMillis());
        message.setBurned(JXMessage.NOT_HAS_BEEN_BURNED);
        message.setDisplayed(JXMessage.NOT_DISPLAYED);
        message.setChatType(type);

        switch (type) {
            case SINGLE_CHAT:
                // just for single chat message
                message.setBarCycle(barCycle);
                break;

            // burn after reading is not used for multi-users messages
            case GROUP_CHAT:
            case CHATROOM:
            case CUSTOMER_SERVICE:
                message.setBarCycle(JXMessage.NO_BURN_AFTER_READ);
                break;

            default:
                break;
        }

        // APP_NAME is attached only to types that carry a file or image; text and location
        // messages from user clients go out without it.
        switch (messageType) {
            case IMAGE:
            case VOICE:
            case VIDEO:
            case VCARD:
            case FILE:
            case RICHTEXT:
                message.setAttributes(JXMessageAttribute.APP_NAME.value(), JXConfigManager.getInstance().getAppName());
                break;
            default:
                break;
        }

        // Must run after setChatType, since the delivery and display flags are chosen from the
        // chat type.
        setMessageFeatures(message);
        return message;
    }

    public static RichTextMessage createSendRichMessage(JXMessage.ChatType type, String from, String title, String content, String url, File file) {
        return JXMessageUtil.createSendRichMessage(type, from, title, content, url, file, JXMessage.NO_BURN_AFTER_READ);
    }

    /**
     * Returns null, after logging, when the title or content is empty or the file is null, checked
     * in that order. The file supplies the local image path and size, url is stored unchecked, and
     * a thumbnail URL is always generated, GIFs included.
     */
    public static RichTextMessage createSendRichMessage(JXMessage.ChatType type, String to, String title, String content, String url, File file, int barCycle) {
        if (TextUtils.isEmpty(title)) {
            JXLog.e(JXLog.Module.message, sClassName, "createrich", "title is empty");
            return null;
        }

        if (TextUtils.isEmpty(content)) {
            JXLog.e(JXLog.Module.message, sClassName, "createrich", "content is empty");
            return null;
        }

        if (file == null) {
            JXLog.e(JXLog.Module.message, sClassName, "createrich", "File object is null");
            return null;
        }

        RichTextMessage message = (RichTextMessage)JXMessageUtil.createSendMessage(type, to, JXMessage.Type.RICHTEXT, barCycle);

        String filename = file.getName();
        String localUrl = file.getAbsolutePath();
        long filesize = file.length();
        message.setFilename(filename);
        message.setLocalImageUrl(localUrl);
        message.setFilesize(filesize);

        message.setTitle(title);
        message.setContent(content);
        message.setUrl(url);
        String remoteUrl = JXMessageUtil.generateOssFilename(filename);
        message.setRemoteImageUrl(remoteUrl);

        String thumbUrl = JXMessageUtil.generateOssThumbFilename();
        message.setRemoteThumbnailUrl(thumbUrl);

        return message;
    }

    public static TextMessage createSendTextMessage(JXMessage.ChatType type, String to, String content) {
        return JXMessageUtil.createSendTextMessage(type, to, content, JXMessage.NO_BURN_AFTER_READ);
    }

    /**
     * Content is stored as given, even null or empty; checkMessage reports that case as 1305.
     */
    public static TextMessage createSendTextMessage(JXMessage.ChatType type, String to, String content, int barCycle) {
        TextMessage message = (TextMessage)JXMessageUtil.createSendMessage(type, to, JXMessage.Type.TEXT, barCycle);

        message.setContent(content);
        return message;
    }

    public static VcardMessage createSendVcardMessage(JXMessage.ChatType type, String to, String name, File file) {
        return JXMessageUtil.createSendVcardMessage(type, to, name, file, JXMessage.NO_BURN_AFTER_READ);
    }

    /**
     * A null file gives null. name is stored separately from filename, which always comes from the
     * File.
     */
    public static VcardMessage createSendVcardMessage(JXMessage.ChatType type, String to, String name, File file, int barCycle) {
        if (file == null) {
            JXLog.e(JXLog.Module.message, sClassName, "createvcd", "File object is null");
            return null;
        }

        VcardMessage message = (VcardMessage)JXMessageUtil.createSendMessage(type, to, JXMessage.Type.VCARD, barCycle);

        String filename = file.getName();
        String localUrl = file.getAbsolutePath();
        long filesize = file.length();
        message.setName(name);
        message.setFilename(filename);
        message.setLocalUrl(localUrl);
        message.setFilesize(filesize);

        String remoteUrl = JXMessageUtil.generateOssFilename(filename);
        message.setRemoteUrl(remoteUrl);

        return message;
    }

    public static VideoMessage createSendVideoMessage(JXMessage.ChatType type, String to, File file, int len) {
        return JXMessageUtil.createSendVideoMessage(type, to, file, len, JXMessage.NO_BURN_AFTER_READ);
    }

    /**
     * len is stored as the duration unchanged; unlike images, videos always get a thumbnail URL.
     */
    public static VideoMessage createSendVideoMessage(JXMessage.ChatType type, String to, File file, int len, int barCycle) {
        if (file == null) {
            JXLog.e(JXLog.Module.message, sClassName, "createvideo", "File object is null");
            return null;
        }

        VideoMessage message = (VideoMessage)JXMessageUtil.createSendMessage(type, to, JXMessage.Type.VIDEO, barCycle);

        String filename = file.getName();
        String localUrl = file.getAbsolutePath();
        long filesize = file.length();
        message.setFilename(filename);
        message.setLocalUrl(localUrl);
        message.setFilesize(filesize);

        message.setDuration(len);

        String remoteUrl = JXMessageUtil.generateOssFilename(filename);
        message.setRemoteUrl(remoteUrl);

        String thumbUrl = JXMessageUtil.generateOssThumbFilename();
        message.setRemoteThumbnailUrl(thumbUrl);

        return message;
    }

    public static VoiceMessage createSendVoiceMessage(JXMessage.ChatType type, String to, File file, int len) {
        return JXMessageUtil.createSendVoiceMessage(type, to, file, len, JXMessage.NO_BURN_AFTER_READ);
    }

    /**
     * Same setup as video but without a thumbnail URL. The duration limit in checkMessage applies
     * only if the message is marked recorded.
     */
    public static VoiceMessage createSendVoiceMessage(JXMessage.ChatType type, String to, File file, int len, int barCycle) {
        if (file == null) {
            JXLog.e(JXLog.Module.message, sClassName, "createvoice", "File object is null");
            return null;
        }

        VoiceMessage message = (VoiceMessage)JXMessageUtil.createSendMessage(type, to, JXMessage.Type.VOICE, barCycle);

        String filename = file.getName();
        String localUrl = file.getAbsolutePath();
        long filesize = file.length();
        message.setFilename(filename);
        message.setLocalUrl(localUrl);
        message.setFilesize(filesize);

        message.setDuration(len);

        String remoteUrl = JXMessageUtil.generateOssFilename(filename);
        message.setRemoteUrl(remoteUrl);

        return message;
    }

    /**
     * Builds a unique remote name '<date>/<uuid><suffix>' and lets FileStorage turn it into a URL.
     * The suffix keeps its dot and comes from the last dot of the last path segment:
     * 'dir/clip.mp4' gives '.mp4', 'archive.tar.gz' gives '.gz', 'README' gives '' and a null name
     * gives no suffix.
     */
    private static String generateOssFilename(String filename) {
        String fileSuffix = null;
        if (filename != null) {
            // Cutting off everything up to the last slash stops dots in directory names, as in
            // 'v1.2/readme', from being taken as the suffix.
            int index = filename.lastIndexOf("/");
            if (index >= 0) {
                filename = filename.substring(index + 1);
            }

            index = filename.lastIndexOf(".");
            if (index >= 0) {
                fileSuffix = filename.substring(index);
            } else {
                fileSuffix = "";
            }
        }

        // A random UUID makes each call unique even for the same file name, so two sends of one
        // file get different URLs.
        String uuid = UUID.randomUUID().toString();
        if (fileSuffix != null) {
            uuid += fileSuffix;
        }

        String ossFilename = DateUtil.getDate() + "/" + uuid;
        return FileStorage.getInstance().getFileUrl(ossFilename);
    }

    /**
     * Thumbnail names always end in .jpg, whatever the source format, and use the same
     * date-prefixed layout as generateOssFilename.
     */
    private static String generateOssThumbFilename() {
        String filename = UUID.randomUUID().toString() + ".jpg";
        String ossFilename = DateUtil.getDate() + "/" + filename;
        return FileStorage.getInstance().getFileUrl(ossFilename);
    }


    // ========================== helper function ==============================
    // check message filter type
    static String getChatroomType(Message stanza) {
        // Returns the chatroom extension's value, or null when the stanza has no extension with
        // that element name and namespace.
        ChatroomExtension chatroomExt = stanza.getExtension("chatroom", "jx:message:chatroom");
        return chatroomExt == null ? null : chatroomExt.getValue();
    }

    /**
     * A stanza counts as chatroom traffic if its sender domain matches the configured chatroom
     * domain, ignoring case, or failing that if it carries the chatroom extension. A null sender
     * leaves only the extension test.
     */
    static boolean isChatroom(Message stanza) {
        boolean isChatroom = false;

        String from = stanza.getFrom();
        if (from != null) {
            String domain = JIDUtil.getDomainFromJid(from);
            if (domain != null && JXConfigManager.chatRoomDomain.equalsIgnoreCase(domain)) {
                isChatroom = true;
            }
        }

        if (!isChatroom) {
            String chatroomType = JXMessageUtil.getChatroomType(stanza);
            if (chatroomType != null) {
                isChatroom = true;
            }
        }

        return isChatroom;
    }

    /**
     * True only when from is non-null and its domain equals the configured workgroup domain,
     * ignoring case.
     */
    static boolean isCustomerService(String from) {
        boolean isCustomerService = false;
        if (from != null) {
            String domain = JIDUtil.getDomainFromJid(from);
            if (domain != null && JXConfigManager.workgroupDomain.equalsIgnoreCase(domain)) {
                isCustomerService = true;
            }
        }

        return isCustomerService;
    }

    /**
     * Null messages and messages without a TYPE attribute return false, since the default '' never
     * equals the evaluated value.
     */
    public static boolean isEvaluatedNotifyMessage(JXMessage message) {
        if (message != null) {
            String type = message.getStringAttribute(JXMessageAttribute.TYPE.value(), "");
            if (JXMessageAttribute.TYPE_VALUE_EVALUATED.equals(type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only chat-type stanzas on non-agent clients qualify. Both the welcome extension and a
     * welcome TYPE attribute on the parsed message are required, so either one alone returns
     * false.
     */
    static boolean isLeaveWelMessage(Message stanza, JXMessage message) {
        boolean isMessage = false;
        // welcome message
        if (stanza.getType() == Message.Type.chat && !ClientTypeDetector.isAgent()) {
            isMessage = (WelcomeExtension) stanza.getExtension("sp", "urn:xmpp:wkg:welcome") != null
                    && JXMessageAttribute.TYPE_VALUE_WELCOME.equals(message.getStringAttribute(JXMessageAttribute.TYPE.value(), ""));
        }

        return isMessage;
    }

    /**
     * Only the presence of either extension is tested and their contents are not read, so any
     * stanza carrying a message-event extension counts as a receipt.
     */
    static boolean isReceiptMessage(Message stanza) {
        boolean isReceipt = false;

        // XEP-0184
        DeliveryReceipt receipt = stanza.getExtension("received", "urn:xmpp:receipts");
        if (receipt != null) {
            isReceipt = true;
        }

        // XEP-0022
        if (!isReceipt) {
            MessageEvent messageEvent = stanza.getExtension("x", "jabber:x:event");
            if (messageEvent != null) {
                isReceipt = true;
            }
        }

        return isReceipt;
    }

    /**
     * Returns the parsed message when the stanza is a chat stanza with the welcome extension and
     * an ended TYPE attribute, with its chat type changed to CUSTOMER_SERVICE. Every other case
     * returns null, so callers test the result for null rather than a boolean.
     */
    public static JXMessage isRobotChatEndMessage(Message stanza) {
        JXMessage jxMessage = null;
        if (Message.Type.chat != stanza.getType()) {
            return jxMessage;
        }

        if (stanza.getExtension("sp", "urn:xmpp:wkg:welcome") == null) {
            return jxMessage;
        }

        // Parsing happens only after the cheaper stanza-type and extension checks have passed.
        jxMessage = MessageJsonUtil.parseFromXmpp(stanza);
        // special message from admin
        if (jxMessage == null) {
            JXLog.w(JXLog.Module.message, sClassName, "isRobotChatEndMessage", "jxmessage is null");
        } else {
            Object messageType = jxMessage.getAttributes().get(JXMessageAttribute.TYPE.value());
            // A TYPE other than the ended value, or no TYPE at all, discards the parsed message so
            // null is returned.
            if (messageType != null && JXMessageAttribute.TYPE_VALUE_ENDED.equals((String)messageType)) {
                JXLog.d(JXLog.Module.conversation, sClassName, "isRobotChatEndMessage", "message is a end message from server admin.");
                jxMessage.setChatType(JXMessage.ChatType.CUSTOMER_SERVICE);
            } else {
                jxMessage = null;
            }
        }

        return jxMessage;
    }

    /**
     * True when the robot extension is present; its value is not read.
     */
    static boolean isRobotMessage(Message stanza) {
        boolean isMessage = false;

        RobotExtension robotExt = stanza.getExtension("robot", "jx:mcs:robot");
        if (robotExt != null){
            isMessage = true;
        }

        return isMessage;
    }

    public static boolean notifyEvaluatedMessage(JXMessage message) {
        if (message != null) {
            String evaluatedType = message.getStringAttribute(JXMessageAttribute.TYPE.value(), "");

            // admin message
            if (JXMessageAttribute.TYPE_VALUE_EVALUATED.equals(evaluatedType)) {
                String evaluated = message.getStringAttribute("user", "");
                JXEntityFactory.getInstance().getConversationManager();
                JIDUtil.getKeyFromJid(evaluated);
                return false;
            }
        }
        return false;
    }

    /**
     * Builds a group-chat NOTIFICATION from the current user to 'to', dated now, and hands it to
     * MessageManager.ensureConversation. Unlike the other notification builders it sets no burn
     * cycle, so the new instance keeps its own value.
     */
    public static void saveGroupChatNotification(String to, String msg) {
        JXMessage.Type type = JXMessage.Type.NOTIFICATION;
        JXMessage.ChatType chatType = JXMessage.ChatType.GROUP_CHAT;
        String from = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
        String messageId = IDGenerator.createMessageId();
        // The id is assigned a few lines below rather than through createMessage(type, id); the
        // result is the same.
        TextMessage message = (TextMessage) JXMessageUtil.createMessage(type);
        message.setChatType(chatType);
        message.setStatus(JXMessage.Status.DELIVERED);
        message.setDisplayed(JXMessage.NOT_DISPLAYED);
        message.setBurned(JXMessage.NOT_HAS_BEEN_BURNED);
        message.setDate(System.currentTimeMillis());

        message.setMessageId(messageId);
        message.setFrom(from);
        message.setTo(to);
        message.setDirect(JXMessage.Direction.SEND);
        message.setContent(msg);

        MessageManager.getInstance().ensureConversation(message);
    }

    /**
     * Single save path that the notification builders share through MessageManager.
     */
    public static void saveMessage(JXMessage message) {
        MessageManager.getInstance().ensureConversation(message);
    }

    /**
     * Looks the conversation up by id and returns null, after logging, if none exists; otherwise
     * it builds and stores the notification through the private overload.
     */
    public static JXMessage saveNotification(long conversationId, String msg, boolean record, Map<String, Object> attributes) {
        JXConversation conversation = JXEntityFactory.getInstance().getConversationManager().getConversation(conversationId);

        if (null == conversation) {
            JXLog.e(JXLog.Module.conversation, sClassName, "saveNotification", "conversation not found, id=" + conversationId);
            return null;
        }

        return saveNotification(conversation, msg, record, attributes);
    }

    /**
     * Shared builder: the receiver is the conversation's username and the sender is the current
     * XMPP user. The record flag decides where the message goes, conversation.addMessage when true
     * and saveMessage when false; it is unrelated to the recorded voice/video flag.
     */
    private static JXMessage saveNotification(JXConversation conversation, String msg, boolean record, Map<String, Object> attributes) {
        JXMessage.Type type = JXMessage.Type.NOTIFICATION;
        JXMessage.ChatType chatType = conversation.getChatType();
        String to = conversation.getUsername();
        String messageId = IDGenerator.createMessageId();
        String from = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();

        TextMessage message = (TextMessage) JXMessageUtil.createMessage(type, messageId);
        message.setChatType(chatType);
        message.setStatus(JXMessage.Status.DELIVERED);
        message.setDisplayed(JXMessage.NOT_DISPLAYED);
        message.setBarCycle(JXMessage.NO_BURN_AFTER_READ);

        message.setDate(System.currentTimeMillis());
        message.setFrom(from);
        message.setTo(to);
        message.setDirect(JXMessage.Direction.SEND);
        message.setContent(msg);

        // Only String, Integer, Long, Short and Boolean values are copied, each through its typed
        // setAttributes overload. Other types and null values are skipped without a log, e.g. a
        // Double or a nested map is dropped.
        if (attributes != null && !attributes.isEmpty()) {
            for (String key : attributes.keySet()) {
                Object value = attributes.get(key);
                if (value instanceof String) {
                    message.setAttributes(key, (String) value);
                } else if (value instanceof Integer) {
                    message.setAttributes(key, (Integer) value);
                } else if (value instanceof Long) {
                    message.setAttributes(key, (Long) value);
                } else if (value instanceof Short) {
                    message.setAttributes(key, (Short) value);
                } else if (value instanceof Boolean) {
                    message.setAttributes(key, (Boolean) value);
                }
            }
        }

        if (record) {
            conversation.addMessage(message);
        } else {
            JXMessageUtil.saveMessage(message);
        }

        return message;
    }

    /**
     * Checks from and chatType before looking the conversation up by that pair. Any failure logs
     * and returns null; otherwise the stored notification is returned.
     */
    public static JXMessage saveNotification(String from, JXMessage.ChatType chatType, String msg, boolean record, Map<String, Object> attributes) {
        JXMessage message = null;
        if (TextUtils.isEmpty(from)) {
            JXLog.e(JXLog.Module.conversation, sClassName, "saveNotification", "username empty");
            return message;
        }

        if (chatType == null) {
            JXLog.e(JXLog.Module.conversation, sClassName, "saveNotification", "chat type is null");
            return message;
        }


        JXConversation conversation = MessageManager.getInstance().getConversation(from, chatType);
        if (null == conversation) {
            JXLog.e(JXLog.Module.conversation, sClassName, "saveNotification", "conversation not found, username=" + from + "," + chatType.name());
            return message;
        }

        message = saveNotification(conversation, msg, record, attributes);
        return message;
    }

    // 通知类型的消息，不参与消息状态的设置<SINGLE_CHAT>
    public static void saveNotification(String to, String msg) {
        // Always a single-chat notification from the current user. It is stored through
        // saveMessage, never through a conversation's addMessage, and nothing is returned to the
        // caller.
        JXMessage.Type type = JXMessage.Type.NOTIFICATION;
        JXMessage.ChatType chatType = JXMessage.ChatType.SINGLE_CHAT;
        String messageId = IDGenerator.createMessageId();
        String from = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
        TextMessage message = (TextMessage) JXMessageUtil.createMessage(type, messageId);
        message.setChatType(chatType);
        message.setStatus(JXMessage.Status.DELIVERED);
        message.setDisplayed(JXMessage.NOT_DISPLAYED);
        message.setBarCycle(JXMessage.NO_BURN_AFTER_READ);

        message.setDate(System.currentTimeMillis());
        message.setFrom(from);
        message.setTo(to);
        message.setDirect(JXMessage.Direction.SEND);
        message.setContent(msg);

        JXMessageUtil.saveMessage(message);
    }

    /**
     * Single chats take the delivery and display flags from the user's ChatPreferences. Any chat
     * type not listed below leaves both flags untouched.
     */
    private static void setMessageFeatures(JXMessage message) {
        JXMessage.ChatType chatType = message.getChatType();
        switch (chatType) {
            case SINGLE_CHAT:
                if (ChatPreferences.getInstance().isDeliveryRequired()) {
                    message.setDeliveryRequired(JXMessage.DELIVERY_REQUIRED);
                } else {
                    message.setDeliveryRequired(JXMessage.DELIVERY_NOT_REQUIRED);
                }
                if (ChatPreferences.getInstance().isDisplayRequired()) {
                    message.setDisplayRequired(JXMessage.DISPLAY_REQUIRED);
                } else {
                    message.setDisplayRequired(JXMessage.DISPLAY_NOT_REQUIRED);
                }
                break;

            // single cannot be used for multi
            case GROUP_CHAT:
            // These three types set both flags to not required, whatever the user's preferences.
            case CHATROOM:
            case CUSTOMER_SERVICE:
                message.setDeliveryRequired(JXMessage.DELIVERY_NOT_REQUIRED);
                message.setDisplayRequired(JXMessage.DISPLAY_NOT_REQUIRED);
                break;

            default:
                break;
        }
    }

    /**
     * Returns true when the duration is over the limit. The limit is raised by one and multiplied
     * by 1000 before comparing, so with a limit of 60 the cut-off is 61000: a duration of 60999
     * passes and 61000 fails. Incrementing changes only the local copy of the parameter.
     */
    private static boolean verifyDuration(long duration, int durationLimit) {
        boolean result = false;

        // (limit + 1) * 1000
        long durationMin = ++durationLimit * 1000;
        if (duration >= durationMin) {
            // over max
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Returns true when the file fits. The limit is in KB and multiplied by 1024, and the
     * comparison is inclusive: with a limit of 100, files up to 102400 bytes pass and 102401
     * fails. A limit of 0 accepts only empty files, which checkMessage has already rejected.
     */
    private static boolean verifyFilesize(File file, long fileSizeLimit) {
        boolean result = false;

        long fileSize = file.length();
        // KB -> B
        long maxSize = fileSizeLimit * 1024;
        if (fileSize <= maxSize) {
            // good
            result = true;
        } else {
            // over size
            result = false;
        }

        return result;
    }

    /**
     * Takes the text after the last dot and compares it, ignoring case, with each allowed entry,
     * e.g. 'a/pic.PNG' against 'jpg,png' matches 'png'. A path with no dot is compared whole,
     * because lastIndexOf gives -1 and substring then starts at 0.
     */
    private static boolean verifySuffix(String url, String allowedSuffixes) {
        boolean result = false;

        String end = url.substring(url.lastIndexOf(".") + 1);
        // Entries are not trimmed, so in a list like 'jpg, png' the second entry keeps its leading
        // space and never matches a real suffix.
        String[] suffixArr = allowedSuffixes.split(",");
        for (int i=0; i<suffixArr.length; i++) {
            String suffix = suffixArr[i];
            if (end.equalsIgnoreCase(suffix)) {
                result = true;
                break;
            }
        }

        return result;
    }
}
