/*
 * Exposes TableCreator's table-creation steps to this package through one shared instance in
 * InstanceHolder, which the open helper calls during onCreate. Each override only delegates to the
 * superclass.
 */
package com.quavenia.im.chat.database;

import android.database.sqlite.SQLiteDatabase;

import com.quavenia.im.chat.common.dao.TableCreator;

public final class DatabaseSchema extends TableCreator {

    /**
     * The holder's field is created when the holder class is first used, so the single instance is
     * built lazily, and the JVM's class initialization makes that step thread-safe.
     */
    static final class InstanceHolder {
        static final DatabaseSchema instance = new DatabaseSchema();
    }

    private DatabaseSchema() {
    }

    @Override
    protected void createUserTable(SQLiteDatabase sqLiteDatabase) {
        super.createUserTable(sqLiteDatabase);
    }

    @Override
    protected void createMessageTable(SQLiteDatabase sqLiteDatabase) {
        super.createMessageTable(sqLiteDatabase);
    }

    @Override
    protected void createGroupTable(SQLiteDatabase sqLiteDatabase) {
        super.createGroupTable(sqLiteDatabase);
    }

    @Override
    protected void createGroupMemberTable(SQLiteDatabase sqLiteDatabase) {
        super.createGroupMemberTable(sqLiteDatabase);
    }

    @Override
    protected void createContactTable(SQLiteDatabase sqLiteDatabase) {
        super.createContactTable(sqLiteDatabase);
    }

    @Override
    protected void createNotificationTable(SQLiteDatabase sqLiteDatabase) {
        super.createNotificationTable(sqLiteDatabase);
    }

    @Override
    protected void createIndexes(SQLiteDatabase sqLiteDatabase) {
        super.createIndexes(sqLiteDatabase);
    }
}
