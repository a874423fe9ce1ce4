/*
 * Stores group invitation and group event notices in the notice_message table of the per-user
 * database from DataBaseHelper, and reads them back as NoticeMessage objects. A single lazily
 * created instance holds the helper. Each method gets a readable or writable database from it,
 * checks that it is open, and runs one query, insert, update or delete. The displayedFlag column
 * drives the unread count: 0 means unread, and setNoticeAsReaded turns every 0 into 1. Status
 * values are stored exactly as callers pass them.
 */
package com.quavenia.im_demo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavenia.im_demo.models.NoticeMessage;
import com.quavenia.im_demo.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 邀请通知消息dao
 */
public class NoticeDao {

    // 表名称
    public static final String NOTICE_TABLE_NAME = "notice_message";
    // 主键id
    public static final String ID = "_id";
    // 来自， 哪个用户发出的邀请
    public static final String NOTICE_FROM = "noticeFrom";
    // 申请群聊 roomId
    public static final String ROOM_ID = "roomID";
    // 申请群聊 房间名称
    public static final String ROOM_SUBJECT = "roomSubject";
    // 原因
    public static final String NOTICE_REASON = "reason";
    // 时间
    public static final String NOTICE_TIME = "dateTime";
    // 群组状态字段，表示是对方邀请的还是对方被邀请的
    public static final String NOTICE_STATUS = "status";
    // 是否已读
    public static final String NOTICE_DISPLAYFLAY = "displayedFlag";
    //是否为我发起的群组
    public static final String ISNOTICEFROMME = "isNoticeFromMe";

    /**
     * Status codes for notices; this class does not check stored statuses against them.
     */
    public static final int BEINVITEED = 1;
    public static final int BEREFUSED = 2;
    public static final int BEAGREED = 3;
    public static final int BEAPPLYED = 4;
    public static final int AGREED = 5;
    public static final int REFUSED = 6;
    public static final int GROUP_EVENT_BEKICK = 7;//自己被踢出群组
    public static final int GROUP_EVENT_BEOUTCAST = 8;// 自己被移出群黑名单
    public static final int GROUP_EVENT_DISSOLUTION = 9;// 群已解散

    /**
     * The one shared DAO; after Close clears it, the next getInstance builds a fresh one.
     */
    private static NoticeDao instance = null;
    private DataBaseHelper dbHelper;
    private Context context;

    private NoticeDao(Context context) {
        this.context = context;
        // The helper is captured once, so this DAO keeps using the same helper object until Close
        // is called and a new instance is made.
        dbHelper = DataBaseHelper.getInstance(context);
    }

    public static NoticeDao getInstance(Context context) {
        if (instance == null) {
            synchronized (NoticeDao.class) {
                if (instance == null) {
                    instance = new NoticeDao(context);
                }
            }
        }
        return instance;
    }

    /**
     * Only drops the shared reference; no database is closed here.
     */
    public void Close() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Counts rows whose display flag is 0 by querying them and reading the cursor's row count. Any
     * query error yields 0, and the cursor is closed in finally on every path.
     */
    public int getUnReadNoticeCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db.isOpen()) {
            Cursor cursor = null;
            int count = 0;
            try {
                cursor = db.query(NOTICE_TABLE_NAME, null, NOTICE_DISPLAYFLAY + " = ?",
                        new String[]{String.valueOf(0)}, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    Logger.d("get unread notice count ,count = " + cursor.getCount());
                    count = cursor.getCount();
                }
            } catch (Exception e) {
                return 0;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return count;

        }
        return 0;
    }

    /**
     * 更新通知消息状态
     */
    public void updateMessage(int msgId, int status) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if (db.isOpen()) {
                ContentValues values = new ContentValues();
                values.put(NoticeDao.NOTICE_STATUS, status);
                // The match is on the primary key, so at most one row changes; an unknown msgId
                // updates 0 rows and only logs that count.
                int count = db.update(NOTICE_TABLE_NAME, values, ID + " = ?", new String[]{String.valueOf(msgId)});
                Logger.d("update " + msgId + "'s status to " + status + ",count:" + count);
            }
        } catch (Exception e) {
            Logger.d("updata " + msgId + " status fail !");
        }
    }

    /**
     * 将所有未读通知标记为已读
     */
    public void setNoticeAsReaded() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if (db.isOpen()) {
                ContentValues values = new ContentValues();
                values.put(NoticeDao.NOTICE_DISPLAYFLAY, 1);
                // Only rows still at 0 are updated, so the logged count is the number of notices
                // newly marked as read.
                int count = db.update(NOTICE_TABLE_NAME, values, NoticeDao.NOTICE_DISPLAYFLAY + " = ?", new String[]{String.valueOf(0)});
                Logger.d("update all unread notice to readed,count:" + count);
            }
        } catch (Exception e) {
            Logger.d("updata  fail !");
        }
    }


    /**
     * 保存notice消息
     */
    public Integer saveMessage(NoticeMessage message) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Stays -1 when the database is not open.
        int id = -1;
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(NOTICE_FROM, message.getFrom());
            values.put(ROOM_ID, message.getRoomID());
            values.put(ROOM_SUBJECT, message.getRoomSubject());
            values.put(NOTICE_REASON, message.getReason());
            values.put(NOTICE_TIME, message.getTime());
            values.put(NOTICE_STATUS, message.getStatus());
            values.put(NOTICE_DISPLAYFLAY, message.getDisplayedFlag());
            db.insert(NOTICE_TABLE_NAME, null, values);
            // last_insert_rowid gives the id of the latest insert on this connection whatever the
            // table. The FROM clause repeats that value once per row, so reading the first row is
            // enough.
            String sql = "select last_insert_rowid() from "
                    + NOTICE_TABLE_NAME;
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
            cursor.close();
        }
        return id;
    }

    public List<NoticeMessage> getMessagesList() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<NoticeMessage> msgs = new ArrayList<NoticeMessage>();
        Cursor cursor = null;
        if (db.isOpen()) {
            // Newest first, by descending _id.
            cursor = db.query(NoticeDao.NOTICE_TABLE_NAME, null, null, null,
                    null, null, ID + " desc");
            while (cursor.moveToNext()) {
                NoticeMessage message = new NoticeMessage();
                // Column indexes are looked up by name again for each row.
                int id = cursor.getInt(cursor.getColumnIndex(ID));
                String from = cursor.getString(cursor
                        .getColumnIndex(NOTICE_FROM));
                String roomID = cursor.getString(cursor.getColumnIndex(ROOM_ID));
                String roomSubject = cursor.getString(cursor.getColumnIndex(ROOM_SUBJECT));
                String reason = cursor.getString(cursor
                        .getColumnIndex(NOTICE_REASON));
                String time = cursor.getString(cursor
                        .getColumnIndex(NOTICE_TIME));
                int status = cursor.getInt(cursor
                        .getColumnIndex(NOTICE_STATUS));
                int displayFlag = cursor.getInt(cursor
                        .getColumnIndex(NOTICE_DISPLAYFLAY));
                message.setId(id);
                message.setFrom(from);
                message.setRoomID(roomID);
                message.setRoomSubject(roomSubject);
                message.setReason(reason);
                message.setTime(time);
                message.setStatus(status);
                message.setDisplayedFlag(displayFlag);
                msgs.add(message);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return msgs;
    }

    /**
     * 删除消息
     */
    public void deleteMessage(String from) {
        // Removes every notice from the given sender, in all rooms.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            db.delete(NOTICE_TABLE_NAME, NOTICE_FROM + " = ?",
                    new String[]{from});
        }
    }

    /**
     * 根据房间ID，删除消息
     */
    public void deleteMessageByRoomID(String roomID) {
        // Removes every notice for the given room, whoever sent it.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            db.delete(NOTICE_TABLE_NAME, ROOM_ID + " = ?",
                    new String[]{roomID});
        }
    }

    /**
     * 删除所有消息
     */
    public void deleteAllRecord() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if (db.isOpen()) {
                // A null where clause deletes all rows but keeps the table.
                db.delete(NOTICE_TABLE_NAME, null, null);
                Logger.d("deleted all notice record !");
            }
        } catch (Exception e) {
            Logger.d("delete all notice  fail !");
        }
    }
}
