/*
 * Persists chat messages and keeps the unread_count and top columns of the conversation table in
 * step with them. insertMessage writes a full row and raises the unread count for received unread
 * messages; later changes go through updateMessage, markAsRead or markAllRead. loadMessages pages
 * backwards through a conversation by row id and rebuilds each message from its row and its JSON
 * content. updateMessages and removeInvalidMessages repair rows left SENDING or left without a
 * conversation.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.quavenia.im.chat.common.message.FileMessage;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessage.Columns;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.LocationMessage;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.chat.common.message.RichTextMessage;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.common.message.VcardMessage;
import com.quavenia.im.chat.common.message.VideoMessage;
import com.quavenia.im.chat.common.message.VoiceMessage;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the "message" table. The content column holds MessageJsonUtil.getJson(message,
 * false); the trigger on insert copies it into the conversation preview. It also keeps the
 * conversation's unread_count (received unread messages since the last markAllRead) and top
 * columns. Every method is static; failures are logged and give -1, 0, false or an empty list.
 */
public final class MessageDao extends BaseDao {

    /**
     * Log tag shared by all failure logs in this class.
     */
    private static final String tag = "JXMessageDao";

    private MessageDao() {
    }

    private static final class InstanceHolder {
        private static final MessageDao INSTANCE = new MessageDao();
    }

    public static MessageDao getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The columns that change after a message is stored.
     */
    private static ContentValues changingValues(JXMessage message) {
        // Shared by insertMessage and updateMessage, so an update rewrites the status, the
        // DISPLAYED, BARCYCLE and BURNED flags and the whole content JSON together.
        ContentValues values = new ContentValues();
        values.put(Columns.STATUS, message.getStatus().value());
        values.put(Columns.DISPLAYED, message.getDisplayed());
        values.put(Columns.BARCYCLE, message.getBarCycle());
        values.put(Columns.BURNED, message.getBurned());
        values.put(Columns.CONTENT, MessageJsonUtil.getJson(message, false));
        return values;
    }

    /**
     * @return the row id, which the caller sets as the message id; -1 on failure
     */
    public static long insertMessage(JXMessage message) {
        try {
            // Without an open database getHelper gives null and this line throws, which the catch
            // turns into -1.
            SQLiteDatabase db = getHelper().getWritableDatabase();
            ContentValues values = changingValues(message);
            values.put(Columns.USERNAME, message.getFrom());
            values.put(Columns.CONVERSATION_ID, message.getConversationId());
            values.put(Columns.MESSAGE_TYPE, message.getType().value());
            values.put(Columns.DIRECTION, message.getDirect().value());
            values.put(Columns.CHAT_TYPE, message.getChatType().value());
            values.put(Columns.MESSAGE_ID, message.getMessageId());
            values.put(Columns.DELIVERY_REQUIRED, message.getDeliveryRequired());
            values.put(Columns.DISPLAY_REQUIRED, message.getDisplayRequired());
            values.put(Columns.DATE, message.getDate());
            // Stored as JXMessage.RECORDED or NOT_RECORDED rather than as a raw boolean.
            values.put(Columns.IS_RECORD, message.isRecord() ? JXMessage.RECORDED : JXMessage.NOT_RECORDED);
            values.put(Columns.SESSION_ID, message.getSessionId());
            long rowId = db.insert(JXMessage.TABLE_NAME, null, values);
            // Only received, unread messages raise the count; a sent message or one already read
            // leaves unread_count as it is. Example: two unread incoming messages raise it from 0
            // to 2, where it stays until markAllRead.
            if (message.isReceive() && !message.isRead()) {
                // Runs after the insert as a separate statement, not in a transaction with it.
                db.execSQL("update conversation set unread_count=unread_count+1 where _id=?", new Object[]{message.getConversationId()});
            }
            return rowId;
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, tag, "insert", "message=" + message, e);
            return -1;
        }
    }

    public static void updateMessage(JXMessage message) {
        // Matched by the message id string, not the row id; a message not yet inserted changes
        // nothing.
        update(JXMessage.TABLE_NAME, changingValues(message), Columns.MESSAGE_ID + "=?", message.getMessageId());
    }

    public static void markAsRead(long rowId) {
        ContentValues values = new ContentValues();
        values.put(Columns.DISPLAYED, JXMessage.DISPLAYED);
        // Unlike updateMessage this matches by row id, and it leaves the conversation's
        // unread_count unchanged.
        update(JXMessage.TABLE_NAME, values, Columns.ID + "=?", String.valueOf(rowId));
    }

    /**
     * Marks every received message of the conversation read and clears its unread count.
     */
    public static void markAllRead(long conversationId) {
        ContentValues values = new ContentValues();
        values.put(Columns.DISPLAYED, JXMessage.DISPLAYED);
        // Only received rows are touched, so sent messages keep their DISPLAYED value.
        update(JXMessage.TABLE_NAME, values, Columns.CONVERSATION_ID + "=? and " + Columns.DIRECTION + "=?",
                String.valueOf(conversationId), String.valueOf(JXMessage.Direction.RECEIVE.value()));
        values = new ContentValues();
        values.put("unread_count", 0);
        // The count is reset in a second update, so even if the first one fails the count still
        // drops to 0.
        update("conversation", values, "_id=?", String.valueOf(conversationId));
    }

    public static void updateTop(long conversationId, int top, long topTime) {
        ContentValues values = new ContentValues();
        values.put("top", top);
        values.put("top_time", topTime);
        // top and top_time are written together as given; no check is made on their values.
        update("conversation", values, "_id=?", String.valueOf(conversationId));
    }

    /**
     * At login: messages left SENDING by the last run failed (notifications and call records keep
     * their status), as markFailedMessages does for the cached ones.
     */
    public static void updateMessages() {
        ContentValues values = new ContentValues();
        values.put(Columns.STATUS, JXMessage.Status.FAILED.value());
        // Example: a sent text message still SENDING becomes FAILED; a received message, or a sent
        // voice-call record still SENDING, keeps its status.
        update(JXMessage.TABLE_NAME, values, Columns.STATUS + "=? and " + Columns.DIRECTION + "=? and "
                        + Columns.MESSAGE_TYPE + " not in (?,?,?)", String.valueOf(JXMessage.Status.SENDING.value()),
                String.valueOf(JXMessage.Direction.SEND.value()), String.valueOf(JXMessage.Type.NOTIFICATION.value()),
                String.valueOf(JXMessage.Type.VOICE_CALL.value()), String.valueOf(JXMessage.Type.VIDEO_CALL.value()));
    }

    /**
     * Drops messages whose conversation no longer exists.
     */
    public static void removeInvalidMessages() {
        // The subquery covers the whole conversation table, so once every conversation row is
        // deleted, every message goes.
        delete(Columns.CONVERSATION_ID + " not in (select _id from conversation)");
    }

    public static void deleteMessage(String messageId) {
        // Removes every row with this message id; no conversation counter is changed, even for an
        // unread received message.
        delete(Columns.MESSAGE_ID + "=?", messageId);
    }

    /**
     * A null conversation deletes nothing. The conversation's unread count goes back to 0.
     */
    public static void deleteMessages(JXConversation conversation) {
        if (conversation != null) {
            // The conversation row itself stays; only its messages go.
            delete(Columns.CONVERSATION_ID + "=?", String.valueOf(conversation.getId()));
            ContentValues values = new ContentValues();
            values.put("unread_count", 0);
            update("conversation", values, "_id=?", String.valueOf(conversation.getId()));
        }
    }

    public static boolean exists(String messageId) {
        // Any failure counts as 0, so the message then reads as absent.
        return count(Columns.MESSAGE_ID + "=?", messageId) > 0;
    }

    /**
     * @return the number of received unread messages of the conversation
     */
    public static int getMessageCount(long conversationId) {
        // Counts the rows directly instead of reading unread_count, so the two can differ, for
        // example after markAsRead on one message, which lowers this count but not the column.
        return count(Columns.CONVERSATION_ID + "=? and " + Columns.DIRECTION + "=? and " + Columns.DISPLAYED + "=?",
                String.valueOf(conversationId), String.valueOf(JXMessage.Direction.RECEIVE.value()),
                String.valueOf(JXMessage.NOT_DISPLAYED));
    }

    public static int countMessages(JXMessage.ChatType chatType) {
        // Counts every stored message of this chat type across all conversations.
        return count(Columns.CHAT_TYPE + "=?", String.valueOf(chatType.value()));
    }

    /**
     * Loads up to count messages of the conversation, oldest first: the newest ones, or with
     * startMessageId the ones stored before that message.
     */
    public static List<JXMessage> loadMessages(long conversationId, String startMessageId, int count) {
        List<JXMessage> messages = new ArrayList<JXMessage>();
        String selection = Columns.CONVERSATION_ID + "=?";
        String[] selectionArgs = new String[]{String.valueOf(conversationId)};
        // The subquery finds the row id of startMessageId; if that id is not stored it yields
        // NULL, the comparison is never true and the list comes back empty.
        if (startMessageId != null) {
            selection += " and " + Columns.ID + "<(select " + Columns.ID + " from message where " + Columns.MESSAGE_ID + "=?)";
            selectionArgs = new String[]{String.valueOf(conversationId), startMessageId};
        }
        Cursor cursor = null;
        try {
            cursor = getHelper().getReadableDatabase().query(JXMessage.TABLE_NAME, null, selection, selectionArgs,
                    null, null, Columns.ID + " desc", String.valueOf(count));
            while (cursor.moveToNext()) {
                // Inserting each row at index 0 reverses the descending order. Example: with rows
                // _id 1 to 50 and count 20, the query reads 50 down to 31 and the list holds 31 to
                // 50; passing the message of row 31 next gives rows 11 to 30.
                messages.add(0, readMessage(cursor));
            }
        } catch (Exception e) {
            // A failure part way keeps the messages read so far; without a database the list stays
            // empty.
            JXLog.e(JXLog.Module.message, tag, "load", "conversationId=" + conversationId, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * The row's columns, then the body and attributes decoded from content.
     */
    private static JXMessage readMessage(Cursor cursor) {
        // createMessage builds the matching subclass from the row columns; each cast below relies
        // on that class fitting the type.
        JXMessage message = JXMessageUtil.createMessage(cursor);
        String content = cursor.getString(cursor.getColumnIndex(Columns.CONTENT));
        switch (message.getType()) {
            case IMAGE:
                MessageJsonUtil.decodeImage((ImageMessage) message, content);
                break;
            case VOICE:
                MessageJsonUtil.decodeVoice((VoiceMessage) message, content);
                break;
            case VIDEO:
                MessageJsonUtil.decodeVideo((VideoMessage) message, content);
                break;
            case LOCATION:
                MessageJsonUtil.decodeLocation((LocationMessage) message, content);
                break;
            case VCARD:
                MessageJsonUtil.decodeVCard((VcardMessage) message, content);
                break;
            case FILE:
                MessageJsonUtil.decodeFile((FileMessage) message, content);
                break;
            case RICHTEXT:
                MessageJsonUtil.decodeRichText((RichTextMessage) message, content);
                break;
            case NOTIFICATION:
                MessageJsonUtil.decodeGroupChatNotification((TextMessage) message, content);
                break;
            // Every other type, call records included, is decoded as text and must therefore be a
            // TextMessage, or the cast throws.
            default:
                MessageJsonUtil.decodeText((TextMessage) message, content);
                break;
        }
        return message;
    }

    private static int count(String selection, String... selectionArgs) {
        try {
            // queryNumEntries gives a long, cast to int here; a missing database or SQL error
            // gives 0.
            return (int) DatabaseUtils.queryNumEntries(getHelper().getReadableDatabase(), JXMessage.TABLE_NAME, selection, selectionArgs);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, tag, "count", selection, e);
            return 0;
        }
    }

    private static void update(String table, ContentValues values, String whereClause, String... whereArgs) {
        try {
            // A failed update is only logged; callers cannot tell that it changed nothing.
            getHelper().getWritableDatabase().update(table, values, whereClause, whereArgs);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, tag, "update", table + ":" + whereClause, e);
        }
    }

    private static void delete(String whereClause, String... whereArgs) {
        try {
            // Always on the message table; conversation rows are changed only through update.
            getHelper().getWritableDatabase().delete(JXMessage.TABLE_NAME, whereClause, whereArgs);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, tag, "delete", whereClause, e);
        }
    }
}
