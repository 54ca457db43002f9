/*
 * Replaces MediaStore.Audio.Media.getContentUriForPath so files under the storage root Device
 * mounts map to the external audio table and all other paths to the internal one.
 */
package com.zalledex.ringpod.host;

import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's media store volumes: a path on shared storage belongs to the external volume, as
 * on a phone, and any other path to the internal one. Here the shared storage is the folder that
 * Device mounts, which the platform's own lookup does not know.
 */
@Implements(MediaStore.Audio.Media.class)
public class MediaStoreVolumes {

    @Implementation
    protected static Uri getContentUriForPath(String path) {
        // The trailing slash keeps a sibling such as .../0x/a.mp3, and the root itself, off the
        // external volume, while .../0/Music/a.mp3 maps to external.
        return path.startsWith(Environment.getExternalStorageDirectory().getPath() + "/")
                ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
    }
}
