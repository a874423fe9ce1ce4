package com.quavenia.im.chat.common.dao;

import android.database.sqlite.SQLiteOpenHelper;

/**
 * Gives the DAOs the database of the logged-in user.
 */
public interface SQLiteOpenHelperProvider {

    SQLiteOpenHelper getOpenHelper();
}
