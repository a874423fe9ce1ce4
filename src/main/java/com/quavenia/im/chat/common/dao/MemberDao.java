/*
 * Keeps group members and outcasts in one table through EntityDao, matched by group id and
 * username. The insert paths differ only in conflict handling: insertAll keeps stored rows, while
 * replaceAll and the single insert overwrite them. Blacklisting stores members with the outcast
 * role, and findBlacklist reads them back by that role.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data access for the "group_member" table, one row per group id and username; outcasts are kept
 * as rows with role JXMember.ROLE_OUTCAST.
 */
public final class MemberDao extends EntityDao<JXMember> {

    /**
     * Two placeholders, group id then username, bound in that order.
     */
    private static final String GROUP_AND_USER = "group_id=? and username=?";

    private MemberDao() {
        super(JXMember.TABLE_NAME, JXLog.Module.groupchat);
    }

    private static final class InstanceHolder {
        private static final MemberDao INSTANCE = new MemberDao();
    }

    public static MemberDao getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    JXMember read(Cursor cursor) {
        // _id is read as an int to fit the JXMember constructor.
        return new JXMember(getInt(cursor, "_id"), getString(cursor, "group_id"), getString(cursor, "username"),
                getString(cursor, "nickname"), getInt(cursor, "role"), getLong(cursor, "date"));
    }

    public JXMember findMember(String groupId, String username) {
        return queryFirst(GROUP_AND_USER, groupId, username);
    }

    /**
     * All stored rows of the group, outcasts included; empty when none are stored.
     */
    public List<JXMember> findByGroupId(String groupId) {
        return query("group_id=?", groupId);
    }

    public List<JXMember> findBlacklist(String groupId) {
        // The role is bound as the text of ROLE_OUTCAST, matching the integer written by save.
        return query("group_id=? and role=?", groupId, String.valueOf(JXMember.ROLE_OUTCAST));
    }

    public void insert(JXMember member) {
        // A single member overwrites a stored row, unlike insertAll.
        replaceAll(Collections.singletonList(member));
    }

    /**
     * Adds the members not stored yet; stored rows stay as they are.
     */
    public void insertAll(List<JXMember> members) {
        save(members, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Stores the members, overwriting the stored rows of the same users.
     */
    public void replaceAll(List<JXMember> members) {
        save(members, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveBlacklist(List<JXMember> members) {
        for (JXMember member : members) {
            // The passed objects are changed in place, so the caller's list also carries the
            // outcast role afterwards.
            member.setRole(JXMember.ROLE_OUTCAST);
        }
        replaceAll(members);
    }

    private void save(List<JXMember> members, int conflictAlgorithm) {
        // An empty list writes nothing, since EntityDao.insert returns early.
        List<ContentValues> rows = new ArrayList<ContentValues>();
        for (JXMember member : members) {
            ContentValues values = new ContentValues();
            values.put("group_id", member.getGroupId());
            values.put("username", member.getUserName());
            values.put("nickname", member.getNickName());
            values.put("role", member.getRole());
            values.put("date", member.getDate());
            rows.add(values);
        }
        insert(rows, conflictAlgorithm);
    }

    public void delete(JXMember member) {
        // Deletes the row whatever its role, so an outcast is also removed from the blacklist.
        delete(GROUP_AND_USER, member.getGroupId(), member.getUserName());
    }

    /**
     * Matches by nickname, not username, so every row of the group that shares that nickname is
     * deleted.
     */
    public void removeMember(String groupId, String nickname) {
        delete("group_id=? and nickname=?", groupId, nickname);
    }

    public void updateNickname(String groupId, String username, String nickname) {
        ContentValues values = new ContentValues();
        values.put("nickname", nickname);
        // A member not stored yet is not created.
        update(values, GROUP_AND_USER, groupId, username);
    }
}
