/*
 * Reads rows of the chat room table into JXChatroom objects and writes them back, using the query,
 * transaction and logging helpers of EntityDao. Rows are matched by chat room id rather than by
 * the _id row key.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavenia.im.chat.common.entity.JXChatroom;
import com.quavenia.im.chat.common.entity.JXChatroom.Columns;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the "chatroom" table, one row per chat room id.
 */
public final class ChatroomDao extends EntityDao<JXChatroom> {

    /**
     * The one selection used for lookup, update and delete; its single placeholder takes the chat
     * room id.
     */
    private static final String BY_ID = Columns.CHATROOM_ID + "=?";

    private ChatroomDao() {
        super(JXChatroom.TABLE_NAME, JXLog.Module.chatroom);
    }

    /**
     * The holder class is loaded, and the DAO built, on the first getInstance call.
     */
    private static final class InstanceHolder {
        private static final ChatroomDao INSTANCE = new ChatroomDao();
    }

    public static ChatroomDao getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    JXChatroom read(Cursor cursor) {
        // The column order must match the JXChatroom constructor; one argument is always null
        // because no column feeds it.
        return new JXChatroom(getString(cursor, Columns.ID), getString(cursor, Columns.CHATROOM_ID),
                getString(cursor, Columns.SUBJECT), getString(cursor, Columns.DESCRIPTION), getString(cursor, Columns.JID),
                getString(cursor, Columns.STATUS), getString(cursor, Columns.OWNER), getInt(cursor, Columns.MAX_SIZE),
                getInt(cursor, Columns.MEMBER_SIZE), null, getLong(cursor, Columns.DATE));
    }

    public JXChatroom getChatroom(String chatroomId) {
        // With several rows for one id, the first one read is returned; null when there are none.
        return queryFirst(BY_ID, chatroomId);
    }

    public List<JXChatroom> getChatrooms() {
        return query(null);
    }

    public void insertChatrooms(List<JXChatroom> chatrooms) {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        for (JXChatroom chatroom : chatrooms) {
            rows.add(values(chatroom));
        }
        // All rows go in one transaction, so on a failure none of the list is stored.
        insert(rows, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateChatrooms(List<JXChatroom> chatrooms) {
        for (JXChatroom chatroom : chatrooms) {
            // Each chat room is its own update rather than part of one transaction, so a failure
            // part way leaves the earlier ones written.
            update(values(chatroom), BY_ID, chatroom.getChatroomId());
        }
    }

    public void deleteChatroom(String chatroomId) {
        delete(BY_ID, chatroomId);
    }

    public void deleteChatrooms(List<JXChatroom> chatrooms) {
        for (JXChatroom chatroom : chatrooms) {
            deleteChatroom(chatroom.getChatroomId());
        }
    }

    /**
     * No _id is put, so an insert lets SQLite assign it and an update keeps the stored one.
     */
    private static ContentValues values(JXChatroom chatroom) {
        ContentValues values = new ContentValues();
        values.put(Columns.JID, chatroom.getJid());
        values.put(Columns.CHATROOM_ID, chatroom.getChatroomId());
        values.put(Columns.SUBJECT, chatroom.getSubject());
        values.put(Columns.DESCRIPTION, chatroom.getDescription());
        values.put(Columns.MAX_SIZE, chatroom.getMaxSize());
        values.put(Columns.MEMBER_SIZE, chatroom.getMemberSize());
        values.put(Columns.DATE, chatroom.getDate());
        values.put(Columns.OWNER, chatroom.getOwner());
        values.put(Columns.STATUS, chatroom.getStatus());
        return values;
    }
}
