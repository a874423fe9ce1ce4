/*
 * Keeps one SQLite database per logged-in user. init stores the username, and the context on the
 * first call; a change of user closes the open database, so the next getOpenHelper opens a file
 * named after the new user. getInstance2 throws until init has run. The nested helper is a lazily
 * created static singleton that builds the schema on first open and adds columns when upgrading
 * from schema version 1 or 2.
 */
package com.quavenia.im.chat.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.util.log.JXLog;

public final class DatabaseHelper {

    /**
     * Stays null until the first init; getInstance2 relies on that to detect a call made before
     * login.
     */
    private static DatabaseHelper instance = null;

    private String username;
    private Context context;

    private DatabaseHelper() {
    }

    /**
     * Logs and throws IllegalStateException when init has never run, rather than returning null.
     */
    public static synchronized DatabaseHelper getInstance2() throws IllegalStateException {
        if (null == instance) {
            final IllegalStateException ex = new IllegalStateException("sdk not login, please login first");
            JXLog.e(JXLog.Module.config, "dbhelper", "instance", "sdk not login, please login first");
            throw ex;
        }
        return instance;
    }

    /**
     * Three cases: the first call creates the helper and captures the application context; a
     * different or previously null username closes the current database before the new name is
     * stored; the same username returns without touching anything. Example: init("a") then
     * init("b") closes a_message.db, and the next getOpenHelper opens b_message.db.
     */
    public synchronized static void init(String username) {
        if (null == instance) {
            instance = new DatabaseHelper();
            // The context is captured only on the first creation and reused for every later user.
            instance.context = JXApplication.getInstance().getContext();
        } else {
            if (instance.username == null || !instance.username.equals(username)) {
                JXLog.e(JXLog.Module.config, "dbhelper", "init", "login user changed close database");
                instance.close2();
            } else {
                return;
            }
        }
        // Reached on first creation and on a change of user; the name is stored after closing so
        // the next helper is built for the new user.
        instance.username = username;
    }

    /**
     * 关闭db
     */
    public synchronized void close2() {
        try {
            MySQLiteOpenHelper.closeDB();
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, "dbhelper", "close", e.getMessage(), e);
        }
    }

    /**
     * MySQLiteOpenHelper.getInstance ignores its arguments once a helper exists, so this returns
     * the helper built for whichever username was current at creation; the close in init is what
     * makes a change of user take effect.
     */
    SQLiteOpenHelper getOpenHelper() {
        return MySQLiteOpenHelper.getInstance(context, username);
    }

    private static class MySQLiteOpenHelper extends SQLiteOpenHelper {

        /**
         * Shared by every caller and reset to null by closeDB, which is the only way to switch to
         * another user's file.
         */
        private static MySQLiteOpenHelper instance = null;

        private String username;

        private MySQLiteOpenHelper(Context context, String username) {
            // The file name is the username plus _message.db, so user u gets u_message.db; version
            // 3 decides whether SQLiteOpenHelper calls onCreate or onUpgrade.
            super(context, username + "_message.db", null, 3);
            this.username = username;
            JXLog.d(JXLog.Module.config, "dbhelper", "const", "create database for " + this.username);
        }


        /**
         * 增加cs_skills_id字段
         */
        private void addSkillsOnConversation(SQLiteDatabase db) {
            StringBuffer sb = new StringBuffer();
            sb.append("alter table conversation add column cs_skills_id TEXT");
            try {
                // If the column already exists, SQLite rejects the ALTER with a duplicate-column
                // error, which is only logged, so the upgrade goes on.
                db.execSQL(sb.toString());
            } catch (Exception e) {
                JXLog.e(JXLog.Module.config, "dbhelper", "addcolumn", e.getMessage(), e);
            }
        }

        /**
         * 增加record字段
         */
        private void upgradeAddRecord(SQLiteDatabase db) {
            StringBuffer sb = new StringBuffer();
            sb.append("alter table message add column record INTEGER");
            try {
                db.execSQL(sb.toString());
            } catch (Exception e) {
                JXLog.e(JXLog.Module.config, "creator", "addrecord", e.getMessage(), e);
            }
        }

        public static synchronized void closeDB() {
            if (null != instance) {
                try {
                    // Errors are logged, and the static reference is cleared either way so the
                    // next getInstance builds a fresh helper.
                    instance.getWritableDatabase().close();
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.config, "dbhelper", "close", e.getMessage(), e);
                }
                instance = null;
            }
        }

        /**
         * The context and username are used only when no helper exists; otherwise the existing one
         * is returned unchanged.
         */
        public static synchronized MySQLiteOpenHelper getInstance(Context context, String username) {
            if (instance == null) {
                instance = new MySQLiteOpenHelper(context, username);
            }
            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuffer tokenSb = new StringBuffer();
            // username is the primary key, so the token table holds at most one row per user.
            tokenSb.append("create table if not exists token (username TEXT PRIMARY KEY,token TEXT,date LONG)");
            try {
                db.execSQL(tokenSb.toString());
            } catch (Exception e) {
                JXLog.e(JXLog.Module.config, "creator", "createtoken", e.getMessage(), e);
            }
            DatabaseSchema.InstanceHolder.instance.createUserTable(db);
            StringBuffer conversationSb = new StringBuffer();
            // Fresh databases already get cs_skills_id here, so onUpgrade only has to add it for
            // version 1 files.
            conversationSb.append("create table if not exists conversation (_id INTEGER PRIMARY KEY AUTOINCREMENT,username TEXT,chat_type INTEGER DEFAULT '0',msg_type INTEGER DEFAULT '0',content TEXT,burn INTEGER DEFAULT '-1',date LONG,top INTEGER DEFAULT '0',top_time LONG DEFAULT '0',unread_count INTEGER DEFAULT '0',session_id TEXT,session_status INTEGER DEFAULT '1',subject TEXT,cs_skills_id TEXT)");
            try {
                db.execSQL(conversationSb.toString());
            } catch (Exception e) {
                JXLog.e(JXLog.Module.config, "creator", "createvc", e.getMessage(), e);
            }
            // The message table must exist before the trigger below, because SQLite will not
            // create a trigger on a missing table.
            DatabaseSchema.InstanceHolder.instance.createMessageTable(db);
            // 插入消息时更新会话的最后一条消息
            StringBuffer triggerSb = new StringBuffer();
            // After each message insert, copies msg_type, burn and date into its conversation row;
            // content is copied only when burn is -1 and is blanked otherwise, so the conversation
            // list shows no text for burn messages.
            triggerSb.append("create trigger message_update_convesation_on_insert after insert on message begin update conversation set msg_type=new.msg_type,content=case when new.burn=-1 then new.content else '' end,burn=new.burn,date=new.date where conversation._id=new.conversation_id")
                    .append("; end");
            try {
                db.execSQL(triggerSb.toString());
            } catch (Exception e) {
                JXLog.e(JXLog.Module.config, "creator", "createtrigger", e.getMessage(), e);
            }
            DatabaseSchema.InstanceHolder.instance.createGroupTable(db);
            DatabaseSchema.InstanceHolder.instance.createGroupMemberTable(db);
            DatabaseSchema.InstanceHolder.instance.createContactTable(db);
            DatabaseSchema.InstanceHolder.instance.createNotificationTable(db);
            DatabaseSchema.InstanceHolder.instance.createIndexes(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            JXLog.d("sqlite onUpgrade oldVersion=" + oldVersion + ",newVersion=" + newVersion);
            // The checks are separate ifs, not else-if, so a version 1 file gets both columns
            // while a version 2 file gets only record.
            if (oldVersion < 2) {
                addSkillsOnConversation(db);
            }
            if (oldVersion < 3) {
                upgradeAddRecord(db);
            }
        }
    }
}
