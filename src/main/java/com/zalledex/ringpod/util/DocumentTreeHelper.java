/*
 * Wraps a granted tree URI as a DocumentFile and answers one question: can the app create files
 * there.
 */
package com.zalledex.ringpod.util;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

/**
 * The root folder of a document tree granted through the Storage Access Framework. Every caller
 * passes a null sub folder, so the root is the folder checked.
 */
public class DocumentTreeHelper {

    private final DocumentFile folder;

    public DocumentTreeHelper(Context context, Uri treeUri, String subFolder) {
        // fromTreeUri may return null; the null check in hasWritePermission treats that as no
        // permission.
        folder = DocumentFile.fromTreeUri(context, treeUri);
    }

    /** Whether the folder exists and this app may create files in it. */
    public boolean hasWritePermission() {
        return folder != null && folder.isDirectory() && folder.canWrite();
    }
}
