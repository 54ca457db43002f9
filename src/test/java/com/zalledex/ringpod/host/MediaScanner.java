/*
 * Replaces MediaScannerConnection.scanFile in Robolectric. A scan request still records its paths
 * in the superclass shadow. On the next run of the main looper, each existing file's media store
 * row is written through Device.scan and the row's uri is reported to the listener.
 */
package com.zalledex.ringpod.host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

/**
 * The device's media scanner: a scanned file's media store row is made from its tags by
 * Device.scan, in place where the store holds the file already, and the caller hears back with
 * the row's uri afterwards on the main thread, as from the real scanner. The paths are still
 * recorded as Robolectric's shadow does.
 */
@Implements(MediaScannerConnection.class)
public class MediaScanner extends ShadowMediaScannerConnection {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        // Called first so tests reading the shadow's scanned paths still see them.
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        // Posted rather than run inline, so the listener never fires before scanFile returns, only
        // when the main looper is idled.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (String path : paths) {
                // A path that is not a regular file is reported with a null uri.
                Uri uri = new File(path).isFile() ? Device.scan(new File(path)) : null;
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            }
        });
    }
}
