/*
 * Reads and writes the one row per username in the token table. getToken returns null when there
 * is no helper or the query fails, an empty TimedValue when no row exists, and otherwise the
 * stored token and timestamp. saveToken overwrites any earlier row for that user.
 */
package com.quavenia.im.chat.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quavenia.im.chat.common.dao.BaseTokenDao;
import com.quavenia.im.chat.common.entity.TimedValue;
import com.quavenia.im.util.log.JXLog;

public class MyTokenDao extends BaseTokenDao {

    @Override
    public TimedValue getToken(String username) {
        // Stays null when there is no helper or an exception occurs, which callers can tell apart
        // from the empty TimedValue below.
        TimedValue stsToken = null;
        Cursor cursor = null;
        try {
            SQLiteOpenHelper helper = getOpenHelper();
            if (null == helper) {
                return null;
            }
            SQLiteDatabase db = helper.getReadableDatabase();
            String table = "token";
            String[] columns = null;
            String selection = "username=?";
            String[] selectionArgs = new String[]{username};
            String groupBy = null;
            String having = null;
            String orderBy = null;
            cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
            if (cursor != null) {
                // Created before moveToFirst, so a missing row yields a TimedValue with unset
                // fields instead of null.
                stsToken = new TimedValue();
                if (cursor.moveToFirst()) {
                    String token = cursor.getString(cursor.getColumnIndex("token"));
                    long timestamp = cursor.getLong(cursor.getColumnIndex("date"));
                    // An empty or null token leaves value at its default, while the timestamp is
                    // still copied.
                    if (!TextUtils.isEmpty(token)) {
                        stsToken.value = token;
                    }
                    stsToken.timestamp = timestamp;
                }
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.token, "token", "get", "username=" + username);
            JXLog.e(JXLog.Module.token, "token", "get", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return stsToken;
    }

    @Override
    public void saveToken(String username, TimedValue value) {
        try {
            SQLiteOpenHelper helper = getOpenHelper();
            if (null == helper) {
                return;
            }
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("username", username);
            // A null TimedValue throws here; the catch below only logs it, so nothing is written.
            cv.put("token", value.value);
            cv.put("date", value.timestamp);
            // username is the primary key, so replace overwrites the previous token for the same
            // username. Failures are only logged.
            db.replace("token", null, cv);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.token, "token", "save", "username=" + username);
            JXLog.e(JXLog.Module.token, "token", "save", e.getMessage(), e);
        }
    }
}
