/*
 * Holds the app's session-wide settings as mutable static fields, plus the media-store writes
 * behind the ringtone actions. The set-as methods go through setAsDefault, which calls markRow to
 * flag the row and then passes that same row URI to RingtoneManager. The mark methods call markRow
 * alone. markRow depends on findRow to turn a file path into a row URI, searching the external
 * audio table before the internal one. A path with no row stops the chain before anything is
 * written.
 */
package com.zalledex.ringpod.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

/**
 * Settings and state shared by the screens for the current session, loaded from the default
 * preferences by MusicPicker, and the media-store helpers that mark a track as music, ringtone,
 * notification or alarm and make it the system default.
 */
public class AppConfig {

    /** Results of the editor's write, copy and cut work. */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_TEMP_ERROR = 1;
    public static final int ACTION_FORMAT_ERROR = 2;

    /** Preference key of the "hide system sounds" setting, read into externalOnly. */
    public static final String externalOnlyKey = "hidden_default_preference";

    // Default folders: the device's public Music, Ringtones, Alarms and Notifications folders.
    public static String musicFolderDefault = publicDir(Environment.DIRECTORY_MUSIC);
    public static String ringtoneFolderDefault = publicDir(Environment.DIRECTORY_RINGTONES);
    public static String alarmFolderDefault = publicDir(Environment.DIRECTORY_ALARMS);
    public static String notificationFolderDefault = publicDir(Environment.DIRECTORY_NOTIFICATIONS);

    // Chosen folders: a plain path, or a tree URI when the Storage Access Framework is in use.
    public static String musicFolder = musicFolderDefault;
    /**
     * Static fields initialise in textual order, so the defaults above are already set when these
     * copies are taken. Reassigning a chosen folder later leaves its default untouched.
     */
    public static String ringtoneFolder = ringtoneFolderDefault;
    public static String alarmFolder = alarmFolderDefault;
    public static String notificationFolder = notificationFolderDefault;

    /** Work folder of the editor's copy, cut and paste files (hidden, so no scanner lists it). */
    public static String appFolder = musicFolderDefault + "/.ringpod";
    /** Folder of the editor's temp.mp3; from API 30 the editor moves it to its private files. */
    public static String tempDir = Environment.getExternalStorageDirectory().getPath();
    /** Folder the online ringtones are downloaded to. */
    public static String downloadPath = ringtoneFolderDefault;
    /** Folder the file browsers listed last ("browse_path_preference"). */
    public static String lastBrowsePath = Environment.getExternalStorageDirectory().getPath();

    // Settings screen
    /** What a tap on a list row does ("action_list_preference"). */
    public static String clickAction = "0";
    /** The browsers reopen the folder listed last ("is_folder_preference"). */
    public static boolean browseFolderEnabled = false;
    /** Hide the internal (system) sounds: the list reads the external media store only. */
    public static boolean externalOnly = false;
    /** Folders are chosen through the Storage Access Framework ("is_saf_in_use_preference"). */
    public static boolean safInUse = false;
    /** No ads are shown ("ad_free"). */
    public static boolean adsDisabled = false;
    public static boolean notifyAdFree = false;

    // Rate, share and invite prompts
    public static boolean isRated = false;
    public static boolean neverAsk = false;
    public static boolean forceRatePrompt = false;
    public static boolean isInvited = false;
    public static boolean neverAskInvite = false;
    public static boolean isShared = false;
    public static int usageCount = 0;
    public static boolean resetOnExit = false;
    public static boolean clearOnExit = false;
    public static int successCount = 0;
    public static boolean isFirstSuccess = false;

    // Editor: clipboard, selection and zoom
    public static boolean hasClipboard = false;
    public static String clipboardExtension = "";
    public static double clipboardDuration = 0;
    public static boolean clipboardIsM4a = false;
    /** The editor's selection in ms, as the waveform last drew it. */
    public static int selectionStart = 0;
    public static int selectionEnd = 0;
    /** Index into the editor waveform's zoom levels: 20 dp a second. */
    public static final int defaultZoom = 4;
    /**
     * Starts at defaultZoom when the class loads and keeps any later change until the process
     * ends, since nothing in this class stores it.
     */
    public static int zoomLevel = defaultZoom;
    /** Seconds added to the start shown after a save. */
    public static double startOffset = 0;

    // Online ringtones: the folder of the JSON list pages (<n>.json) and the storage the audio
    // files are played and downloaded from. A run points them elsewhere with -Dringtone.server
    // and -Dringtone.bucket.
    public static String ringtoneServer = System.getProperty("ringtone.server", "https://ringtones.example/music/");
    /**
     * System.getProperty returns the second argument when the property is unset. Both built-in
     * values end with a slash, so a name appended directly lands under them.
     */
    public static String ringtoneBucket = System.getProperty("ringtone.bucket", "https://storage.googleapis.com/my-ringtone-bucket/");

    /**
     * Resolves the shared public folder for an Environment type such as DIRECTORY_MUSIC. It runs
     * during static initialisation, before any screen reads the defaults.
     */
    private static String publicDir(String type) {
        return Environment.getExternalStoragePublicDirectory(type).getPath();
    }

    /**
     * Marks the track at path as music; with exclusive set, its other type flags are cleared. A
     * file with no media-store row is left alone. May throw RecoverableSecurityException when the
     * row belongs to another app.
     */
    public static void setAsMusic(String path, Context context, boolean exclusive) {
        // Unlike the ringtone, notification and alarm setters, nothing becomes a system default
        // here, and the row markRow returns is dropped.
        markRow(context, path, MediaStore.Audio.Media.IS_MUSIC, exclusive);
    }

    /** Marks the track at path as a ringtone and makes it the default ringtone. */
    public static void setAsRingtone(String path, Context context, boolean exclusive) {
        // Goes through setAsDefault, so the default ringtone changes only when findRow finds a
        // row. With exclusive true, the track also stops counting as music.
        setAsDefault(context, path, MediaStore.Audio.Media.IS_RINGTONE, exclusive, RingtoneManager.TYPE_RINGTONE);
    }

    /** Marks the track as a notification sound and makes it the default one. */
    public static void setAsNotification(String path, Context context, boolean exclusive) {
        // Same path as setAsRingtone, with the notification flag and default type.
        setAsDefault(context, path, MediaStore.Audio.Media.IS_NOTIFICATION, exclusive, RingtoneManager.TYPE_NOTIFICATION);
    }

    /** Marks the track as an alarm and makes it the default alarm. */
    public static void setAsAlarm(String path, Context context, boolean exclusive) {
        // Same path as setAsRingtone, with the alarm flag and default type.
        setAsDefault(context, path, MediaStore.Audio.Media.IS_ALARM, exclusive, RingtoneManager.TYPE_ALARM);
    }

    /** Marks the media-store row of path as a ringtone, without touching the defaults. */
    public static void markRingtone(String path, Context context, boolean exclusive) {
        // With exclusive false, flags already set on the row, such as IS_MUSIC, are kept, so one
        // file can be both music and a ringtone.
        markRow(context, path, MediaStore.Audio.Media.IS_RINGTONE, exclusive);
    }

    /**
     * Flags the row as a notification sound without changing the default notification; a path with
     * no row is ignored.
     */
    public static void markNotification(String path, Context context, boolean exclusive) {
        markRow(context, path, MediaStore.Audio.Media.IS_NOTIFICATION, exclusive);
    }

    /**
     * Flags the row as an alarm without changing the default alarm; a path with no row is ignored.
     */
    public static void markAlarm(String path, Context context, boolean exclusive) {
        markRow(context, path, MediaStore.Audio.Media.IS_ALARM, exclusive);
    }

    /**
     * The four type columns an exclusive mark resets. markRow puts false for all of them first,
     * and the wanted flag is put last, so it overrides its own false entry in the same
     * ContentValues.
     */
    private static final String[] TYPE_FLAGS = {MediaStore.Audio.Media.IS_MUSIC,
            MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_ALARM};

    /**
     * The default is changed only after the row update succeeds without throwing.
     * setActualDefaultRingtoneUri writes a system setting, which needs the app to be allowed to
     * write system settings.
     */
    private static void setAsDefault(Context context, String path, String flag, boolean exclusive, int type) {
        Uri row = markRow(context, path, flag, exclusive);
        // A null row means the file has no media-store entry, so the current default is left as it
        // is.
        if (row != null) RingtoneManager.setActualDefaultRingtoneUri(context, type, row);
    }

    /** Sets flag on the row of path (clearing the other type flags if exclusive); returns the row or null. */
    private static Uri markRow(Context context, String path, String flag, boolean exclusive) {
        Uri uri = findRow(context, path);
        // Nothing is written, and the null return tells setAsDefault to skip the default.
        if (uri == null) return null;
        ContentValues values = new ContentValues();
        if (exclusive) {
            // Example: exclusively marking a music track as an alarm puts IS_MUSIC, IS_RINGTONE,
            // IS_NOTIFICATION and IS_ALARM false, then IS_ALARM true. ContentValues keeps the last
            // put per key, so the track ends as an alarm only.
            for (String other : TYPE_FLAGS) values.put(other, false);
        }
        values.put(flag, true);
        // Updating by row URI with no selection targets that one row. The affected-row count is
        // ignored, so uri is returned even if no row changed.
        context.getContentResolver().update(uri, values, null, null);
        return uri;
    }

    /** The media-store row whose DATA is path, external volume first, or null. */
    static Uri findRow(Context context, String path) {
        // A null path returns null at once; send relies on this when no track is attached.
        if (path == null) return null;
        ContentResolver resolver = context.getContentResolver();
        // The external table is queried first, so a path present on both volumes resolves to its
        // external row.
        for (Uri table : new Uri[]{MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.INTERNAL_CONTENT_URI}) {
            Cursor c = resolver.query(table, new String[]{MediaStore.Audio.Media._ID},
                    MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null);
            // ContentResolver.query may return null, for example when the provider is unavailable;
            // that volume is then skipped.
            if (c == null) continue;
            try {
                // Only the first match is used when several rows share a DATA path. Its id is
                // appended to that table's URI to form the row URI.
                if (c.moveToFirst()) return ContentUris.withAppendedId(table, c.getLong(0));
            } finally {
                // The finally block also closes the cursor on the early return above.
                c.close();
            }
        }
        return null;
    }
}
