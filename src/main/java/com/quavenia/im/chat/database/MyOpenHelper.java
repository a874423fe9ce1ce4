/*
 * Supplies the current user's SQLiteOpenHelper from DatabaseHelper, throwing IllegalStateException
 * before init has run.
 */
package com.quavenia.im.chat.database;

import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.dao.SQLiteOpenHelperProvider;

public class MyOpenHelper implements SQLiteOpenHelperProvider {

    @Override
    public SQLiteOpenHelper getOpenHelper() {
        return DatabaseHelper.getInstance2().getOpenHelper();
    }
}
