package com.quavenia.im.chat.common.dao;

import android.database.sqlite.SQLiteDatabase;

import com.quavenia.im.util.log.JXLog;

/**
 * DDL of the user database tables that the DAOs read and write (token and conversation are made by
 * DatabaseHelper itself). Column names are those the DAOs and entity Columns classes use.
 */
public abstract class TableCreator {

    private static void execute(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, "creator", "create", e.getMessage(), e);
        }
    }

    /** Users the current user has blocked. */
    protected void createUserTable(SQLiteDatabase db) {
        execute(db, "create table if not exists blacklist (_id INTEGER PRIMARY KEY AUTOINCREMENT,username TEXT,date LONG)");
    }

    protected void createMessageTable(SQLiteDatabase db) {
        execute(db, "create table if not exists message (_id INTEGER PRIMARY KEY AUTOINCREMENT,username TEXT,"
                + "conversation_id INTEGER,msg_type INTEGER,direction INTEGER,status INTEGER,displayed INTEGER DEFAULT '0',"
                + "chat_type INTEGER,message_id TEXT,burn INTEGER DEFAULT '-1',burned INTEGER DEFAULT '0',"
                + "delivery_required INTEGER DEFAULT '0',display_required INTEGER DEFAULT '0',date LONG,content TEXT,"
                + "record INTEGER,session_id TEXT)");
    }

    /** Group chats and chat rooms. */
    protected void createGroupTable(SQLiteDatabase db) {
        execute(db, "create table if not exists group_chat (_id INTEGER PRIMARY KEY AUTOINCREMENT,group_id TEXT UNIQUE,"
                + "subject TEXT,description TEXT,max_count INTEGER,current_count INTEGER,policy INTEGER,is_public INTEGER,"
                + "can_invite INTEGER,can_change_subject INTEGER,need_apply INTEGER,create_date LONG,owner TEXT,"
                + "direction INTEGER,jid TEXT,remark_name TEXT,nick_name TEXT)");
        execute(db, "create table if not exists chatroom (_id INTEGER PRIMARY KEY AUTOINCREMENT,jid TEXT,"
                + "chatroom_id TEXT UNIQUE,subject TEXT,description TEXT,max_size INTEGER,member_size INTEGER,date LONG,"
                + "owner TEXT,status TEXT,members TEXT)");
    }

    protected void createGroupMemberTable(SQLiteDatabase db) {
        execute(db, "create table if not exists group_member (_id INTEGER PRIMARY KEY AUTOINCREMENT,group_id TEXT,"
                + "username TEXT,nickname TEXT,role INTEGER,date LONG,UNIQUE(group_id,username))");
    }

    protected void createContactTable(SQLiteDatabase db) {
        execute(db, "create table if not exists contact (_id INTEGER PRIMARY KEY AUTOINCREMENT,jid TEXT UNIQUE,"
                + "username TEXT,nickname TEXT)");
    }

    /**
     * Notifications are stored as messages of type NOTIFICATION in the message table; they need
     * no table of their own.
     */
    protected void createNotificationTable(SQLiteDatabase db) {
    }

    protected void createIndexes(SQLiteDatabase db) {
        execute(db, "create index if not exists message_conversation_index on message (conversation_id,date)");
        execute(db, "create index if not exists message_id_index on message (message_id)");
    }
}
