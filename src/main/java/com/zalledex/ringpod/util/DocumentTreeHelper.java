package com.zalledex.ringpod.util;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

/**
 * A folder of a document tree granted through the Storage Access Framework: the tree's root, or
 * the sub folder of the given name in it.
 */
public class DocumentTreeHelper {

    private final DocumentFile folder;

    public DocumentTreeHelper(Context context, Uri treeUri, String subFolder) {
        DocumentFile root = DocumentFile.fromTreeUri(context, treeUri);
        folder = (subFolder == null || root == null) ? root : root.findFile(subFolder);
    }

    /** Whether the folder exists and this app may create files in it. */
    public boolean hasWritePermission() {
        return folder != null && folder.isDirectory() && folder.canWrite();
    }
}
