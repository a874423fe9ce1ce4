package com.quavenia.im.chat.common.dao;

import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.util.log.JXLog;

/**
 * Base of the DAOs: access to the logged-in user's database.
 */
public abstract class BaseDao {

    /**
     * Null while no user database is open (before the first login).
     */
    protected static SQLiteOpenHelper getHelper() {
        try {
            return JXEntityFactory.getInstance().getOpenHelper().getOpenHelper();
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, "dao", "helper", e.getMessage(), e);
            return null;
        }
    }

    protected static SQLiteOpenHelper getOpenHelper() {
        return getHelper();
    }
}
