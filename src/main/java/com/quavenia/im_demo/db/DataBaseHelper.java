/*
 * Opens a per-user SQLite database whose file name is the current user name from DemoHelper
 * followed by "_demo.db". On first creation it builds the notice table from NoticeDao's column
 * names. Access goes through one shared instance that is built lazily with double-checked locking.
 * closeDB closes that instance and clears it, so the next getInstance builds a new helper, which
 * reads whatever user name is current at that moment.
 */
package com.quavenia.im_demo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.util.log.JXLog;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.utils.Logger;

public class DataBaseHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "_demo.db";
    /**
     * volatile so that threads running the double-checked locking in getInstance see a fully built
     * helper.
     */
    private static volatile DataBaseHelper Instance = null;

    public DataBaseHelper(Context context) {
        // The file name is fixed when the helper is built, for example user "alice" gives
        // "alice_demo.db".
        super(context, getUserName() + DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static String getUserName() {
        return DemoHelper.getInstance().getUserName();
    }

    public static DataBaseHelper getInstance(Context context) {
        if (Instance == null) {
            synchronized (DataBaseHelper.class) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from creating two helpers.
                if (Instance == null) {
                    Instance = new DataBaseHelper(context);
                }
            }
        }
        return Instance;
    }

    public void closeDB() {
        if (Instance != null) {
            try {
                // getWritableDatabase opens the database if it is not already open before it is
                // closed; the instance is cleared only when this does not throw.
                Instance.getWritableDatabase().close();
                Instance = null;
            } catch (Exception e) {
                JXLog.e("close database exception " + e.getMessage(), e);
            }

        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createNoticeTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private void createNoticeTable(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        // _id is an auto-increment key; sender, room, subject, reason and time are TEXT; status,
        // display flag and from-me flag are INTEGER. IF NOT EXISTS lets the statement run again
        // harmlessly.
        builder.append(" CREATE TABLE IF NOT EXISTS ").append(NoticeDao.NOTICE_TABLE_NAME).append("(")
                .append(NoticeDao.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(NoticeDao.NOTICE_FROM).append(" TEXT ,")
                .append(NoticeDao.ROOM_ID).append(" TEXT ,")
                .append(NoticeDao.ROOM_SUBJECT).append(" TEXT ,")
                .append(NoticeDao.NOTICE_REASON).append(" TEXT ,")
                .append(NoticeDao.NOTICE_TIME).append(" TEXT ,")
                .append(NoticeDao.NOTICE_STATUS).append(" INTEGER ,")
                .append(NoticeDao.NOTICE_DISPLAYFLAY).append(" INTEGER ,")
                .append(NoticeDao.ISNOTICEFROMME).append(" INTEGER )");
        try {
            db.execSQL(builder.toString());
        } catch (Exception e) {
            // A failure is logged and not rethrown to SQLiteOpenHelper.
            Logger.e("createInvitationNoticeTable occur exception.", e);
            e.printStackTrace();
        }
    }
}
