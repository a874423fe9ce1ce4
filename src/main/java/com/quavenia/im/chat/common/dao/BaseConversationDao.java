/*
 * Maps a username and chat type to a row id of the conversation table, creating the row on first
 * request. It also writes the subject and customer-service columns of existing rows. Lookup and
 * insert run under one static lock, so concurrent callers get the same row. The customer-service
 * lookups are left to subclasses and reached through getSessionConversationId and
 * getSkillsIdBySessionId. Without an open user database, lookups give -1 or 0 and writes do
 * nothing.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage.ChatType;
import com.quavenia.im.util.log.JXLog;

import java.util.List;

/**
 * The "conversation" table. A conversation row is found by username and chat type.
 */
public abstract class BaseConversationDao extends BaseDao {

    /** Guards find-then-insert of conversation rows. */
    protected static final Object lock = new Object();

    /**
     * Implemented by subclasses; the base class only forwards to it from getSkillsIdBySessionId.
     */
    public abstract String getSkillsId(String sessionId);

    public abstract List<JXConversation> getAllConversations();

    public abstract long getCustomerServiceConversationId(String username, String sessionId, JXConversation.SessionStatus status);

    /**
     * Row id of the conversation, -1 when there is none or no database.
     */
    protected static long findConversationId(String username, ChatType type) {
        // Resolved on each call, so a database opened after class load is still found.
        SQLiteOpenHelper helper = getOpenHelper();
        if (null == helper) {
            return -1;
        }
        Cursor cursor = null;
        try {
            // The chat type is bound as the text of its numeric value, matching the integer stored
            // by getOrInsert.
            cursor = helper.getReadableDatabase().query("conversation", new String[]{"_id"},
                    "username=? and chat_type=?", new String[]{username, String.valueOf(type.value())}, null, null, null);
            // With more than one matching row, only the first one the query returns is used.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            // A query failure is logged and treated like a missing row, so getOrInsert would go on
            // to insert.
            JXLog.e(JXLog.Module.conversation, "conversation", "find", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Finds the conversation row or inserts it (with the subject for group chats and chat rooms).
     */
    private static long getOrInsert(ChatType type, String username, String subject) {
        // Without the lock, two threads could both find no row and both insert, leaving duplicate
        // conversations for one user and type.
        synchronized (lock) {
            long id = findConversationId(username, type);
            SQLiteOpenHelper helper = getOpenHelper();
            // Example: the first call for a username and type finds -1, inserts a row and returns
            // its new id; later calls find that id. SQLiteDatabase.insert itself returns -1 if the
            // row is rejected.
            if (-1 == id && null != helper) {
                ContentValues cv = new ContentValues();
                cv.put("username", username);
                cv.put("chat_type", type.value());
                cv.put("subject", subject);
                id = helper.getWritableDatabase().insert("conversation", null, cv);
            }
            return id;
        }
    }

    public long getConversationId(String username, ChatType type) {
        // One-to-one conversations store no subject.
        return getOrInsert(type, username, null);
    }

    public long getMucConversationId(ChatType type, String username, String subject) {
        return getOrInsert(type, username, subject);
    }

    public long getSessionConversationId(String username, String sessionId, JXConversation.SessionStatus status) {
        return getCustomerServiceConversationId(username, sessionId, status);
    }

    public String getSkillsIdBySessionId(String sessionId) {
        return getSkillsId(sessionId);
    }

    public int countConversations(ChatType type) {
        SQLiteOpenHelper helper = getOpenHelper();
        if (null == helper) {
            return 0;
        }
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "conversation",
                "chat_type=?", new String[]{String.valueOf(type.value())});
    }

    /**
     * Writes the customer-service state of the conversation to its row.
     */
    public void saveConversation(JXConversation conversation) {
        SQLiteOpenHelper helper = getOpenHelper();
        if (null == helper) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("username", conversation.getUsername());
        cv.put("chat_type", conversation.getChatType().value());
        cv.put("session_id", conversation.getSessionId());
        // A null session status leaves the stored session_status as it was, while a null session
        // id, subject or skills id overwrites its column with NULL.
        if (conversation.getSessionStatus() != null) {
            cv.put("session_status", conversation.getSessionStatus().value());
        }
        cv.put("subject", conversation.getSubject());
        cv.put("cs_skills_id", conversation.getSkillsId());
        // Matched by row id, so the conversation must already have been stored through one of the
        // get...Id methods; otherwise no row changes.
        helper.getWritableDatabase().update("conversation", cv, "_id=?",
                new String[]{String.valueOf(conversation.getId())});
    }

    public int updateSessionStatus(String skillsId, String sessionId, JXConversation.SessionStatus status) {
        SQLiteOpenHelper helper = getOpenHelper();
        if (null == helper) {
            return 0;
        }
        ContentValues cv = new ContentValues();
        cv.put("session_id", sessionId);
        cv.put("session_status", status.value());
        // Every customer-service conversation with this skills id is updated; the return value is
        // the number of rows changed, 0 without a database.
        return helper.getWritableDatabase().update("conversation", cv, "cs_skills_id=? and chat_type=?",
                new String[]{skillsId, String.valueOf(ChatType.CUSTOMER_SERVICE.value())});
    }

    public void updateSubject(long conversationId, String subject) {
        SQLiteOpenHelper helper = getOpenHelper();
        if (null != helper) {
            ContentValues cv = new ContentValues();
            cv.put("subject", subject);
            helper.getWritableDatabase().update("conversation", cv, "_id=?", new String[]{String.valueOf(conversationId)});
        }
    }

    public void deleteConversation(long conversationId) {
        SQLiteOpenHelper helper = getOpenHelper();
        if (null != helper) {
            // Only the conversation row is removed; its messages stay until
            // MessageDao.removeInvalidMessages drops rows whose conversation is gone.
            helper.getWritableDatabase().delete("conversation", "_id=?", new String[]{String.valueOf(conversationId)});
        }
    }

    public void deleteAll() {
        SQLiteOpenHelper helper = getOpenHelper();
        if (null != helper) {
            helper.getWritableDatabase().delete("conversation", null, null);
        }
    }
}
