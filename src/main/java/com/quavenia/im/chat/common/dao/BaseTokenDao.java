/*
 * Reading and saving tokens are left to subclasses; deletion by username is done here.
 */
package com.quavenia.im.chat.common.dao;

import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.entity.TimedValue;
import com.quavenia.im.util.log.JXLog;

/**
 * The "token" table: one REST token per username.
 */
public abstract class BaseTokenDao extends BaseDao {

    public abstract TimedValue getToken(String username);

    public abstract void saveToken(String username, TimedValue value);

    public void deleteToken(String username) {
        // A missing database makes the delete a no-op, and any database error is logged instead of
        // thrown, so callers never see a failure.
        try {
            SQLiteOpenHelper helper = getOpenHelper();
            if (null != helper) {
                helper.getWritableDatabase().delete("token", "username=?", new String[]{username});
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.token, "token", "delete", e.getMessage(), e);
        }
    }
}
