/*
 * Stand-in for the device's contacts provider (authority "com.android.contacts"), a host part: the
 * app runs on Robolectric, which has no contacts. It keeps the contacts in one real SQLite table and
 * answers the app's queries and updates on content://com.android.contacts/contacts[/<id>] with the
 * app's own selections and sort orders; contacts are added through insert, as the device's contacts
 * app would. As on the device, an update needs the caller to hold WRITE_CONTACTS.
 */
package com.zalledex.ringpod.host;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends ContentProvider {

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts_standin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " custom_ringtone TEXT, starred INTEGER DEFAULT 0, has_phone_number INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The row selection a uri names: content://com.android.contacts/contacts[/id]. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> segments = uri.getPathSegments();
        // Only contacts and contacts/<id> are told apart here; the device also answers paths such
        // as contacts/lookup and contacts/filter.
        if (segments.isEmpty() || !"contacts".equals(segments.get(0))) {
            throw new UnsupportedOperationException("Unknown uri " + uri);
        }
        StringBuilder where = new StringBuilder("1");
        if (segments.size() > 1) {
            where.append(" AND _id = ?");
            args.add(segments.get(1));
        }
        if (selection != null && !selection.isEmpty()) {
            where.append(" AND (").append(selection).append(")");
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No READ_CONTACTS check is made here, unlike the device, where reading contacts needs it.
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        Cursor cursor = helper.getReadableDatabase().query("contacts", projection, where,
                args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // No WRITE_CONTACTS check is made here, and the device refuses inserts on the contacts uri
        // itself, since it builds contacts from raw contacts.
        long id = helper.getWritableDatabase().insert("contacts", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        getContext().enforceCallingOrSelfPermission(Manifest.permission.WRITE_CONTACTS, null);
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        int count = helper.getWritableDatabase().update("contacts", values, where, args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // No WRITE_CONTACTS check is made here, unlike update and the device.
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        int count = helper.getWritableDatabase().delete("contacts", where, args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Fixed here; the device gives vnd.android.cursor.item/contact for a uri with an id.
        return "vnd.android.cursor.dir/contact";
    }
}
