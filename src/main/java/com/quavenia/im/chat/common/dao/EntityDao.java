package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of one table read as entities and written from ContentValues, for the contact, group chat,
 * group member and chat room DAOs. Failures are logged: a read then gives the rows read so far, a
 * write leaves the table as it was. Without an open user database reads give nothing and writes
 * do nothing.
 */
abstract class EntityDao<T> extends BaseDao {

    private final String table;
    private final JXLog.Module module;

    EntityDao(String table, JXLog.Module module) {
        this.table = table;
        this.module = module;
    }

    abstract T read(Cursor cursor);

    static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndex(column));
    }

    static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndex(column));
    }

    final List<T> query(String selection, String... selectionArgs) {
        List<T> result = new ArrayList<T>();
        SQLiteOpenHelper helper = getHelper();
        if (helper == null) {
            return result;
        }
        Cursor cursor = null;
        try {
            cursor = helper.getReadableDatabase().query(table, null, selection, selectionArgs, null, null, null);
            while (cursor.moveToNext()) {
                result.add(read(cursor));
            }
        } catch (Exception e) {
            JXLog.e(module, table, "query", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    final T queryFirst(String selection, String... selectionArgs) {
        List<T> rows = query(selection, selectionArgs);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * All rows in one transaction; conflictAlgorithm as for SQLiteDatabase.insertWithOnConflict
     * (CONFLICT_REPLACE overwrites the row with the same unique key, CONFLICT_IGNORE keeps it).
     */
    final synchronized void insert(List<ContentValues> rows, int conflictAlgorithm) {
        SQLiteOpenHelper helper = getHelper();
        if (helper == null || rows.isEmpty()) {
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues row : rows) {
                db.insertWithOnConflict(table, null, row, conflictAlgorithm);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            JXLog.e(module, table, "insert", e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
    }

    final synchronized void update(ContentValues values, String where, String... whereArgs) {
        SQLiteOpenHelper helper = getHelper();
        try {
            if (helper != null) {
                helper.getWritableDatabase().update(table, values, where, whereArgs);
            }
        } catch (Exception e) {
            JXLog.e(module, table, "update", e.getMessage(), e);
        }
    }

    final synchronized void delete(String where, String... whereArgs) {
        SQLiteOpenHelper helper = getHelper();
        try {
            if (helper != null) {
                helper.getWritableDatabase().delete(table, where, whereArgs);
            }
        } catch (Exception e) {
            JXLog.e(module, table, "delete", e.getMessage(), e);
        }
    }
}
