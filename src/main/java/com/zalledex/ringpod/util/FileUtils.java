/*
 * Maps a ringtone type to the folder set for it in AppConfig. For folders held as document tree
 * URIs, it also creates numbered documents in them and turns a saved document's URI back into a
 * file system path. isSupportedType decides whether a type's saves go through createUniqueDocument
 * at all, and toPublicPath serves the document URIs that the tree gives back. Nothing here keeps
 * state of its own: each call reads the AppConfig folder fields as they are at that moment.
 */
package com.zalledex.ringpod.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * Helpers for saving into the folders chosen in the settings, which hold a plain path or, when
 * the Storage Access Framework is in use, a document tree URI.
 */
public class FileUtils {

    /**
     * The folder set for a ringtone type (0 music, 1 alarm, 2 notification, 3 ringtone, as the
     * editor numbers them); any other value gives the music folder.
     */
    public static String folderForType(int type) {
        switch (type) {
            case 1:
                return AppConfig.alarmFolder;
            case 2:
                return AppConfig.notificationFolder;
            case 3:
                return AppConfig.ringtoneFolder;
            default:
                return AppConfig.musicFolder;
        }
    }

    /** Whether saves of this type go through a document: its folder is a document tree. */
    public static boolean isSupportedType(int type) {
        String folder = folderForType(type);
        // A null folder or a plain path such as /sdcard/Ringtones gives false; only a value
        // beginning with content: counts.
        return folder != null && folder.startsWith("content:");
    }

    /**
     * Creates a new document in location, a document tree URI, named after name's letters
     * and digits, numbered 1 to 99 when that is taken, e.g. "My Tone!" gives MyTone.mp3, then
     * MyTone1.mp3. Returns null when the folder can't be opened or no free name is found.
     */
    public static DocumentFile createUniqueDocument(Context context, String location, CharSequence name, String extension) {
        DocumentFile folder = DocumentFile.fromTreeUri(context, Uri.parse(location));
        if (folder == null || !folder.isDirectory()) return null;
        // Both ".mp3" and "mp3" become "mp3", so the file name never gets a doubled dot.
        String ext = extension.startsWith(".") ? extension.substring(1) : extension;
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // An extension the MIME map doesn't know still yields an audio type for createFile.
        if (mime == null) mime = "audio/*";
        StringBuilder primaryName = new StringBuilder();
        // A name with no letters or digits leaves primaryName empty, so the candidates become
        // .mp3, 1.mp3, 2.mp3 and so on.
        for (int i = 0; i < name.length(); i++) {
            if (Character.isLetterOrDigit(name.charAt(i))) primaryName.append(name.charAt(i));
        }
        // Count 0 tries the bare name, then 1 to 99 are appended; each try is a findFile lookup in
        // the folder.
        for (int count = 0; count < 100; count++) {
            String fileName = primaryName + (count > 0 ? String.valueOf(count) : "") + "." + ext;
            if (folder.findFile(fileName) == null) {
                return folder.createFile(mime, fileName);
            }
        }
        return null;
    }

    /**
     * The file system path of a saved document: on the primary volume its path under external
     * storage, on others /storage/VOLUME/...
     */
    public static String toPublicPath(String path) {
        Uri uri = Uri.parse(path);
        String documentId = DocumentsContract.getDocumentId(uri);
        // The document ID is split at its first colon: primary:Ringtones/Bell.mp3 gives volume
        // primary and Ringtones/Bell.mp3. With no colon, colon is -1, the volume is empty and the
        // whole ID is the relative part, giving /storage/ followed by the ID.
        int colon = documentId.indexOf(':');
        String volume = documentId.substring(0, Math.max(colon, 0));
        String relative = documentId.substring(colon + 1);
        File root = "primary".equalsIgnoreCase(volume)
                ? Environment.getExternalStorageDirectory() : new File("/storage/" + volume);
        return new File(root, relative).getPath();
    }
}
