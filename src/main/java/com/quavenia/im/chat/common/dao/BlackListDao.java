/*
 * Stores blacklist entries (id, username and date) in a local SQLite table named blacklist. Reads
 * are static methods that build BlacklistEntry objects from cursor rows. Writes go through the
 * lazily created singleton and are synchronized on it, with each batch inside one transaction.
 * Every method does nothing when getHelper returns null, and database errors are logged rather
 * than thrown.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.entity.BlacklistEntry;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;

public final class BlackListDao extends BaseDao {

    private final String tag = "JXBlackListDao";

    private BlackListDao() {
    }

    /**
     * Holder-class idiom: the instance is created when getInstance first loads this class, and JVM
     * class initialization makes that thread-safe.
     */
    private static final class InstanceHolder {
        private static final BlackListDao INSTANCE = new BlackListDao();
    }

    public static BlackListDao getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns all rows, or an empty list when there is no helper or the table is empty. If reading
     * fails part-way, the rows read so far are returned and the transaction ends without being
     * marked successful.
     */
    public static List<BlacklistEntry> getBlacklists() {
        List<BlacklistEntry> result = new ArrayList<>();
        SQLiteOpenHelper helper = getHelper();
        if (helper != null) {
            SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
            sqLiteDatabase.beginTransaction();
            Cursor cursor = sqLiteDatabase.query("blacklist", null, null, null, null, null, null);
            try {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String _id = cursor.getString(cursor.getColumnIndex("_id"));
                        String username = cursor.getString(cursor.getColumnIndex("username"));
                        long date = cursor.getLong(cursor.getColumnIndex("date"));
                        BlacklistEntry entry = new BlacklistEntry(_id, username, date);
                        result.add(entry);
                    }
                }
                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                JXLog.e(JXLog.Module.contact, "JXBlackListDao", "getBlacklists", "getBlacklists error.", e);
            } finally {
                sqLiteDatabase.endTransaction();
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the first row matching the username, or null; a null username returns null without
     * touching the database.
     */
    public static BlacklistEntry getBlacklist(String username) {
        BlacklistEntry result = null;
        if (username == null) {
            return result;
        }
        SQLiteOpenHelper helper = getHelper();
        if (helper != null) {
            Cursor cursor = helper.getReadableDatabase().query("blacklist", null, "username = ? ", new String[] { username }, null, null, null);
            try {
                // The loop returns on its first row, so at most one entry is built even if
                // duplicates exist.
                while (cursor.moveToNext()) {
                    String _id = cursor.getString(cursor.getColumnIndex("_id"));
                    long date = cursor.getLong(cursor.getColumnIndex("date"));
                    return new BlacklistEntry(_id, username, date);
                }
            } catch (Exception e) {
                e.printStackTrace();
                JXLog.e(JXLog.Module.contact, "JXBlackListDao", "getblBlacklist", "getBlacklists error.", e);
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Private batch insert reached through insertBlacklist; the _id column is never set here.
     */
    private synchronized void insertBlacklists(List<BlacklistEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        SQLiteOpenHelper helper = getHelper();
        if (helper != null) {
            SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
            sqLiteDatabase.beginTransaction();
            try {
                for (BlacklistEntry entry : entries) {
                    ContentValues cv = new ContentValues();
                    // A null username is left out of the values instead of being put explicitly.
                    if (entry.getUsername() != null) {
                        cv.put("username", entry.getUsername());
                    }
                    cv.put("date", entry.getDate());
                    // SQLiteDatabase.insert reports failure by returning -1 rather than throwing,
                    // so a failed row is only logged and the transaction still commits.
                    long rowId = sqLiteDatabase.insert("blacklist", null, cv);
                    JXLog.d(JXLog.Module.contact, "JXBlackListDao", "insertBlacklists", "insertBlacklists ," + entry + ", rowId:" + rowId);
                }
                // Marked successful only after every insert ran; an exception skips this, so
                // endTransaction rolls back the whole batch.
                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                JXLog.e(JXLog.Module.contact, "JXBlackListDao", "insertBlacklists", "insertBlacklists error.", e);
            } finally {
                sqLiteDatabase.endTransaction();
            }
        }
    }

    /**
     * Wraps one entry in a list; a null entry passes the empty check and fails inside the loop,
     * where the error is caught and logged.
     */
    public final void insertBlacklist(BlacklistEntry entry) {
        List<BlacklistEntry> entries = new ArrayList<>();
        entries.add(entry);
        insertBlacklists(entries);
    }

    public final synchronized void removeBlacklists(List<BlacklistEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        SQLiteOpenHelper helper = getHelper();
        if (helper != null) {
            SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
            sqLiteDatabase.beginTransaction();
            try {
                for (BlacklistEntry entry : entries) {
                    // Deletes every row with the entry's username, so duplicates go together;
                    // count is the number removed, zero if none matched.
                    int count = sqLiteDatabase.delete("blacklist", "username = ? ", new String[] { entry.getUsername() });
                    JXLog.d(JXLog.Module.contact, "JXBlackListDao", "deleteBlacklists", "deleteBlacklists ," + entry + ", count:" + count);
                }
                // Any exception in the loop skips this line, rolling back the deletes already done
                // for earlier entries.
                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                JXLog.e(JXLog.Module.contact, "JXBlackListDao", "deleteBlacklists", "deleteBlacklists error.", e);
            } finally {
                sqLiteDatabase.endTransaction();
            }
        }
    }

}
