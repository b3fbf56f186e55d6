/*
 * Stands in for the phone's contacts under ContactsContract's authority, keeping them in an
 * in-memory SQLite database with a groups table and a data table. Query and insert route a URI to
 * one table by its first path segment; delete and update change nothing.
 */
package com.daldavo.green.sms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The phone's contacts, which Robolectric doesn't provide: ContactsContract's authority over a
 * table of groups and one of data rows (names, nicknames, phones, group memberships).
 */
public class PhoneContacts extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null factory gives an in-memory database, so each provider instance starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table groups (_id integer primary key, title text)");
        db.execSQL("create table data (_id integer primary key, contact_id integer, mimetype text,"
                + " display_name text, data1 text, data2 text, data3 text)");
        return true;
    }

    private static String table(Uri uri) {
        // Only a first segment of "groups" picks the groups table; any other URI, such as Data's,
        // uses data.
        return uri.getPathSegments().get(0).equals("groups") ? "groups" : "data";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Projection, selection and sort pass straight through, so the columns the app asks for
        // must exist in these tables.
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the URI; a failed insert gives -1.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
