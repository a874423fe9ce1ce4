/*
 * Reads and creates rows in the conversation table of the current user's database. getSkillsId
 * looks up a customer-service conversation's skills id by session id. getAllConversations builds
 * JXConversation objects, newest first, each with its recent messages from the message DAO.
 * getCustomerServiceConversationId finds the customer-service row for a username or inserts one
 * under a shared lock. With no open helper, lookups return null or an empty list and the insert
 * path returns -1.
 */
package com.quavenia.im.chat.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quavenia.im.chat.common.config.ChatSettings;
import com.quavenia.im.chat.common.dao.BaseConversationDao;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;

public class MyConversationDao extends BaseConversationDao {


    @Override
    public String getSkillsId(String sessionId) {
        // Stays null when there is no helper, no matching row, or the query fails.
        String skillId = null;
        SQLiteOpenHelper helper = getOpenHelper();
        if (null == helper) {
            return null;
        }

        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            String columns[] = new String[]{"cs_skills_id"};//要查询的列
            String selection = "session_id=? and chat_type=?";//查询的条件
            // Only customer-service rows match, so a session id stored on another chat type is
            // ignored.
            String selectionArgs[] = new String[]{sessionId, String.valueOf(JXMessage.ChatType.CUSTOMER_SERVICE.value())};//占位符的值
            cursor = db.query("conversation", columns, selection, selectionArgs, null, null, null);
            if (cursor != null) {
                // If several rows match, the first one returned is used; the query sets no order.
                if (cursor.moveToFirst()) {
                    skillId = cursor.getString(cursor.getColumnIndex("cs_skills_id"));
                }
            }

        } catch (Exception e) {
            JXLog.e(JXLog.Module.conversation, "conversation", "getsession", "sessionId=" + sessionId);
            JXLog.e(JXLog.Module.conversation, "conversation", "getskillId", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return skillId;
    }

    @Override
    public List<JXConversation> getAllConversations() {
        List<JXConversation> cvList = new ArrayList<JXConversation>();
        SQLiteOpenHelper helper = getOpenHelper();
        if (null == helper) {
            return cvList;
        }
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            String[] columns = null;
            String selection = null;
            String selectionArgs[] = null;
            String groupBy = null;
            String having = null;
            // Newest first by date, the column the insert trigger updates for each new message.
            String orderBy = "date desc";
            cursor = db.query("conversation", columns, selection, selectionArgs, groupBy, having, orderBy);
            // An empty table skips the loop and returns an empty list.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    long date = cursor.getLong(cursor.getColumnIndex("date"));
                    int chatType = cursor.getInt(cursor.getColumnIndex("chat_type"));
                    String body = cursor.getString(cursor.getColumnIndex("content"));
                    int burn = cursor.getInt(cursor.getColumnIndex("burn"));
                    int msgType = cursor.getInt(cursor.getColumnIndex("msg_type"));
                    int top = cursor.getInt(cursor.getColumnIndex("top"));
                    long topTime = cursor.getLong(cursor.getColumnIndex("top_time"));
                    int unreadCount = cursor.getInt(cursor.getColumnIndex("unread_count"));

                    String subject = cursor.getString(cursor.getColumnIndex("subject"));
                    String skillsId = cursor.getString(cursor.getColumnIndex("cs_skills_id"));


                    // Each conversation makes two more queries through the message DAO, so the
                    // cost grows with the number of conversations.
                    int messageCount = ChatSettings.getInstance().getLoadMessageSize();
                    List<JXMessage> messages = JXEntityFactory.getInstance().getMessageDao().loadMessages(id, null, messageCount);
                    int unreadMessageCount = JXEntityFactory.getInstance().getMessageDao().getMessageCount(id);
                    // The constructor receives the message DAO's count for this id, and
                    // setUnreadCount below then sets the stored unread_count column value.
                    JXConversation cv = new JXConversation(id, username, messages, JXMessage.ChatType.valueOf(chatType), unreadMessageCount);
                    cv.setDate(date);
                    cv.setBarCycle(burn);
                    cv.setMessageType(JXMessage.Type.valueOf(msgType));
                    cv.setTop(top);
                    cv.setTopTime(topTime);
                    cv.setUnreadCount(unreadCount);

                    // A preview is set only when burn equals NO_BURN_AFTER_READ, the type is TEXT
                    // or NOTIFICATION and content is non-empty; the stored content goes through
                    // MessageJsonUtil.getText, and any other case gets an empty body.
                    if (JXMessage.NO_BURN_AFTER_READ == burn && (JXMessage.Type.TEXT == cv.getMessageType() || JXMessage.Type.NOTIFICATION
                            == cv.getMessageType()) && !TextUtils.isEmpty(body)) {
                        cv.setBody(MessageJsonUtil.getText(body));
                    } else {
                        cv.setBody("");
                    }

                    // Session id and status are read only for customer-service rows; other
                    // conversations keep the JXConversation defaults.
                    if (JXMessage.ChatType.CUSTOMER_SERVICE == JXMessage.ChatType.valueOf(chatType)) {
                        String sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
                        int status = cursor.getInt(cursor.getColumnIndex("session_status"));
                        cv.setSessionId(sessionId);
                        cv.setSessionStatus(JXConversation.SessionStatus.valueOf(status));
                    }
                    // Null subject or skills id columns leave the object's own values untouched.
                    if (null != subject) {
                        cv.setSubject(subject);
                    }
                    if (null != skillsId) {
                        cv.setSkillsId(skillsId);
                    }
                    cvList.add(cv);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // An exception mid-loop leaves the conversations already built in the list, so callers
            // can get a partial result.
            JXLog.e(JXLog.Module.conversation, "conversation", "getall", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cvList;
    }

    /**
     * Both the lookup and the insert run under lock, so two threads cannot both miss and insert
     * duplicate rows; db.insert returns -1 on failure. sessionId and status are written only on
     * insert, and an existing row is returned as it is.
     */
    private static long getOrInsertConversationId(String username, JXMessage.ChatType type, String sessionId, JXConversation.SessionStatus status) {
        long conversationId;
        synchronized (lock) {
            conversationId = findConversationId(username, type);
            if (-1 == conversationId) {
                SQLiteOpenHelper helper = getOpenHelper();
                if (null == helper) {
                    return -1;
                }
                SQLiteDatabase db = helper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("username", username);
                cv.put("chat_type", type.value());
                cv.put("session_id", sessionId);
                cv.put("session_status", status.value());
                // Columns not set here take their schema defaults, such as unread_count 0, top 0
                // and burn -1.
                conversationId = db.insert("conversation", null, cv);
            }
        }
        return conversationId;
    }

    @Override
    public long getCustomerServiceConversationId(String username, String sessionId, JXConversation.SessionStatus status) {
        // Lookup without the lock; only a miss goes on to the locked check and insert.
        long id = findConversationId(username, JXMessage.ChatType.CUSTOMER_SERVICE);
        if (id == -1) {
            id = getOrInsertConversationId(username, JXMessage.ChatType.CUSTOMER_SERVICE, sessionId, status);
        }

        return id;
    }
}
