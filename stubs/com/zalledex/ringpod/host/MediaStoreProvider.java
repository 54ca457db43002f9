/*
 * Stand-in for the device's media store provider (authority "media"), a host part: the app runs on
 * Robolectric, which has no media store. It keeps the audio table of the internal and external
 * volumes in one real SQLite table and answers the app's own queries, inserts, updates and deletes
 * on content://media/<volume>/audio/media[/<id>], computing the sort keys as the device does.
 */
package com.zalledex.ringpod.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media_store_standin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT,"
                        + " _display_name TEXT, title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER,"
                        + " artist_key TEXT, album TEXT, album_key TEXT, duration INTEGER, track INTEGER,"
                        + " is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                        + " is_notification INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0, _size INTEGER,"
                        + " mime_type TEXT, relative_path TEXT, date_added INTEGER, year INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The volume and row selection a uri names: content://media/volume/audio/media[/id]. */
    private String where(Uri uri, String selection, List<String> args, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        // Only audio/media paths are served here; the device also answers audio albums, artists,
        // genres and playlists, as well as images, video and files.
        if (segments.size() < 3 || !"audio".equals(segments.get(1)) || !"media".equals(segments.get(2))) {
            throw new UnsupportedOperationException("Unknown uri " + uri);
        }
        args.add(volume(uri));
        StringBuilder where = new StringBuilder("volume = ?");
        if (segments.size() > 3) {
            where.append(" AND _id = ?");
            args.add(segments.get(3));
        }
        if (selection != null && !selection.isEmpty()) {
            where.append(" AND (").append(selection).append(")");
        }
        if (selectionArgs != null) {
            args.addAll(java.util.Arrays.asList(selectionArgs));
        }
        return where.toString();
    }

    private static String volume(Uri uri) {
        return "internal".equals(uri.getPathSegments().get(0)) ? "internal" : "external";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No read permission is checked here; on the device, what an app may read depends on its
        // storage or media permissions.
        List<String> args = new java.util.ArrayList<>();
        String where = where(uri, selection, args, selectionArgs);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("audio");
        Cursor cursor = builder.query(helper.getReadableDatabase(), projection, where,
                args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("volume", volume(uri));
        String path = row.getAsString(MediaStore.MediaColumns.DATA);
        if (path == null && row.containsKey(MediaStore.MediaColumns.RELATIVE_PATH)) {
            // A scoped insert names its folder and file; the device places it in shared storage.
            File dir = new File(android.os.Environment.getExternalStorageDirectory(),
                    row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            dir.mkdirs();
            path = new File(dir, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath();
            row.put(MediaStore.MediaColumns.DATA, path);
        }
        if (path != null) {
            File file = new File(path);
            if (!row.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) {
                row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            }
            if (row.getAsString(MediaStore.MediaColumns.TITLE) == null) {
                String name = file.getName();
                row.put(MediaStore.MediaColumns.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            }
            if (!row.containsKey(MediaStore.MediaColumns.SIZE)) {
                row.put(MediaStore.MediaColumns.SIZE, file.length());
            }
        }
        keys(row);
        long id = helper.getWritableDatabase().insert("audio", null, row);
        if (id < 0) {
            return null;
        }
        Uri item = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(uri, null);
        return item;
    }

    /** The device keeps a sort key beside each name. */
    private static void keys(ContentValues row) {
        for (String column : new String[]{"title", "artist", "album"}) {
            if (row.containsKey(column)) {
                row.put(column + "_key", MediaStore.Audio.keyFor(row.getAsString(column)));
            }
        }
        if (row.containsKey("artist")) {
            String artist = row.getAsString("artist");
            row.put("artist_id", artist == null ? 0 : artist.hashCode() & 0x7fffffff);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // No write permission or ownership is checked here, nor in insert or delete, unlike the
        // device.
        List<String> args = new java.util.ArrayList<>();
        String where = where(uri, selection, args, selectionArgs);
        ContentValues row = new ContentValues(values);
        keys(row);
        int count = helper.getWritableDatabase().update("audio", row, where, args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new java.util.ArrayList<>();
        String where = where(uri, selection, args, selectionArgs);
        // The device deletes a row's file with the row.
        try (Cursor c = helper.getReadableDatabase().query("audio", new String[]{MediaStore.MediaColumns.DATA},
                where, args.toArray(new String[0]), null, null, null)) {
            while (c.moveToNext()) {
                if (c.getString(0) != null) {
                    new File(c.getString(0)).delete();
                }
            }
        }
        int count = helper.getWritableDatabase().delete("audio", where, args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // For a uri without an id, this gives the first row's mime type or null; the device
        // answers vnd.android.cursor.dir/audio.
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!c.moveToFirst() || c.getString(0) == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
