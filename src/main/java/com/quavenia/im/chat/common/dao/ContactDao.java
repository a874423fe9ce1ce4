/*
 * Maps contact rows to JXContact objects by jid, on top of the query and write helpers of
 * EntityDao. Only jid, username and nickname are stored and read back.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.chat.common.entity.JXContact.Columns;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data access for the "contact" table, keyed by jid. Reads are static, writes go through the
 * singleton.
 */
public final class ContactDao extends EntityDao<JXContact> {

    private ContactDao() {
        super(JXContact.TABLE_NAME, JXLog.Module.contact);
    }

    private static final class InstanceHolder {
        private static final ContactDao INSTANCE = new ContactDao();
    }

    public static ContactDao getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    JXContact read(Cursor cursor) {
        // Only the three stored columns are set; other JXContact fields keep their constructor
        // defaults.
        JXContact contact = new JXContact(getString(cursor, Columns.USERNAME), getString(cursor, Columns.JID));
        contact.setNickname(getString(cursor, Columns.NICKNAME));
        return contact;
    }

    public static List<JXContact> getContacts() {
        // Reads the whole table through the singleton; empty without an open database.
        return getInstance().query(null);
    }

    public static JXContact getContact(String jid) {
        // The first stored row with this jid, or null.
        return getInstance().queryFirst(Columns.JID + "=?", jid);
    }

    public void insert(JXContact contact) {
        // Goes through the list form, so a single contact is also written with
        // replace-on-conflict.
        insert(Collections.singletonList(contact));
    }

    /**
     * A stored contact with the same jid is overwritten.
     */
    public void insert(List<JXContact> contacts) {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        for (JXContact contact : contacts) {
            rows.add(values(contact));
        }
        insert(rows, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateContacts(List<JXContact> contacts) {
        for (JXContact contact : contacts) {
            // One update per contact, each outside a transaction; a contact whose jid is not
            // stored changes nothing and is not inserted.
            update(values(contact), Columns.JID + "=?", contact.getJid());
        }
    }

    /**
     * Matched by jid only.
     */
    public void deleteContacts(List<JXContact> contacts) {
        for (JXContact contact : contacts) {
            delete(Columns.JID + "=?", contact.getJid());
        }
    }

    /**
     * The same values serve both insert and update, so an update rewrites all three columns, a
     * null nickname included.
     */
    private static ContentValues values(JXContact contact) {
        ContentValues values = new ContentValues();
        values.put(Columns.JID, contact.getJid());
        values.put(Columns.USERNAME, contact.getUsername());
        values.put(Columns.NICKNAME, contact.getNickname());
        return values;
    }
}
