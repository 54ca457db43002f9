/*
 * Looks up one media store row by its exact file path and copies five tag columns into fields,
 * which stay as empty strings or 0 when there is no row. The title then falls back to the file
 * name less its extension.
 */
package com.zalledex.ringpod;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;

/**
 * The tags of an audio file as the media store holds them. A file without a title gets its file
 * name, less the extension.
 */
class FileMetadata {
    String title = "";
    String artist = "";
    String album = "";
    int trackNumber;
    String year = "";

    FileMetadata(Activity activity, String path) {
        String[] columns = {
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.YEAR};
        // try-with-resources closes the cursor even when a column read throws, and a null cursor
        // is allowed through to the check below.
        try (Cursor cursor = activity.getContentResolver().query(
                MediaStore.Audio.Media.getContentUriForPath(path), columns,
                MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                title = text(cursor, 0);
                artist = text(cursor, 1);
                album = text(cursor, 2);
                trackNumber = cursor.getInt(3);
                year = text(cursor, 4);
            }
        } catch (RuntimeException e) {
            // No media store row for this file: only the name is known.
        }

        // The fallback also covers a row whose title was null or "<unknown>", which text() turns
        // into an empty string.
        if (title.length() == 0) {
            title = new File(path).getName();
            int dot = title.lastIndexOf('.');
            // dot > 0 keeps a name such as ".ringtone" whole instead of leaving it empty, while
            // "song.mp3" becomes "song".
            if (dot > 0) {
                title = title.substring(0, dot);
            }
        }
    }

    // The store's "<unknown>" counts as no value.
    private static String text(Cursor cursor, int column) {
        String value = cursor.getString(column);
        return value == null || value.equals(MediaStore.UNKNOWN_STRING) ? "" : value;
    }
}
