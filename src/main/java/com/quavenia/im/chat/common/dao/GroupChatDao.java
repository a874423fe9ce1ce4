/*
 * Stores JXGroupChat objects in the group chat table and reads them back, matching rows by group
 * id through the helpers of EntityDao. Whole-object writes go through one values builder, while
 * the policy and the subject can each be changed alone.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data access for the "group_chat" table, one row per group id.
 */
public final class GroupChatDao extends EntityDao<JXGroupChat> {

    /**
     * Column holding the group id; it is the key of every lookup, update and delete here.
     */
    private static final String GROUP_ID = "group_id";

    private GroupChatDao() {
        super(JXGroupChat.TABLE_NAME, JXLog.Module.groupchat);
    }

    private static final class InstanceHolder {
        private static final GroupChatDao INSTANCE = new GroupChatDao();
    }

    public static GroupChatDao getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    JXGroupChat read(Cursor cursor) {
        // The argument order must match the JXGroupChat constructor. The stored ints become
        // booleans by comparison with the JXGroupChat constants, so any other stored value reads
        // as false.
        JXGroupChat groupChat = new JXGroupChat(getString(cursor, "_id"), getString(cursor, GROUP_ID),
                getString(cursor, "subject"), getString(cursor, "description"), getInt(cursor, "max_count"),
                getInt(cursor, "current_count"), getInt(cursor, "policy"), getInt(cursor, "is_public") == JXGroupChat.GROUP_IS_PUBLIC,
                getInt(cursor, "can_invite") == JXGroupChat.GROUP_CAN_INVITE, getInt(cursor, "can_change_subject") == JXGroupChat.GROUP_CAN_CHANGE_SUBJECT,
                getLong(cursor, "create_date"), getString(cursor, "owner"), getInt(cursor, "direction"),
                getString(cursor, "jid"), getString(cursor, "remark_name"), getInt(cursor, "need_apply") == JXGroupChat.PUBLIC_GROUP_NEEDAPPLY);
        // nick_name is not a constructor argument, so it is set afterwards.
        groupChat.setNickName(getString(cursor, "nick_name"));
        return groupChat;
    }

    public JXGroupChat findById(String groupId) {
        // The first row with this group id, or null when none is stored or no database is open.
        return queryFirst(GROUP_ID + "=?", groupId);
    }

    public List<JXGroupChat> findAll() {
        return query(null);
    }

    public void insert(JXGroupChat groupChat) {
        // Single groups also go through insertAll and its replace-on-conflict transaction.
        insertAll(Collections.singletonList(groupChat));
    }

    /**
     * A stored group with the same id is overwritten.
     */
    public void insertAll(List<JXGroupChat> groupChats) {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        for (JXGroupChat groupChat : groupChats) {
            rows.add(values(groupChat));
        }
        // All rows of the list are written in one transaction.
        insert(rows, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void update(JXGroupChat groupChat) {
        // Rewrites every column from the object; a group not stored yet is not inserted.
        update(values(groupChat), GROUP_ID + "=?", groupChat.getGroupId());
    }

    /**
     * Writes only the policy column, leaving the rest of the row untouched.
     */
    public void updatePolicy(String groupId, int policy) {
        ContentValues values = new ContentValues();
        values.put("policy", policy);
        update(values, GROUP_ID + "=?", groupId);
    }

    public void updateSubject(String groupId, String subject) {
        ContentValues values = new ContentValues();
        values.put("subject", subject);
        update(values, GROUP_ID + "=?", groupId);
    }

    public void deleteById(String groupId) {
        delete(GROUP_ID + "=?", groupId);
    }

    private static ContentValues values(JXGroupChat groupChat) {
        ContentValues values = new ContentValues();
        values.put(GROUP_ID, groupChat.getGroupId());
        values.put("subject", groupChat.getSubject());
        values.put("description", groupChat.getDescription());
        values.put("max_count", groupChat.getMaxCount());
        values.put("current_count", groupChat.getCurrentCount());
        values.put("policy", groupChat.getPolicy());
        // Booleans go through ContentValues.put(String, Boolean), which SQLite keeps as 1 or 0;
        // read compares them with the JXGroupChat constants.
        values.put("is_public", groupChat.isPublic());
        values.put("can_invite", groupChat.isCanInvite());
        values.put("can_change_subject", groupChat.isCanChangeSubject());
        values.put("need_apply", groupChat.isIfNeedApply());
        values.put("create_date", groupChat.getCreateDate());
        values.put("owner", groupChat.getOwner());
        values.put("direction", groupChat.getDirection());
        values.put("jid", groupChat.getJid());
        values.put("remark_name", groupChat.getRemarkName());
        values.put("nick_name", groupChat.getNickName());
        return values;
    }
}
