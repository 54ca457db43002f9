/*
 * Writes a temporary MP3 of identical frames, asks MediaPlayer to open only its second half
 * through a file descriptor with an offset and a length, and judges slice support by the duration
 * the player reports. The answer is stored in the preferences once, so later calls return it
 * without touching the player. Any failure counts as false and is stored as well.
 */
package com.zalledex.ringpod;

import android.content.SharedPreferences;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Finds out once whether MediaPlayer plays a byte slice of an MP3 file as a file of its own, which
 * lets the editor hand it just the selection, and keeps the answer in the given preferences.
 */
class SeekTestHelper {
    private static final String KEY = "seek_test_result";

    // Silent MPEG-1 Layer III frames: 128 kbps, 44.1 kHz, mono, no CRC; 1152 samples each.
    private static final int FRAME_SIZE = 417;
    private static final int FRAMES = 78;

    static boolean check(SharedPreferences prefs) {
        // A stored answer, true or false, skips the whole test.
        if (prefs.contains(KEY)) {
            return prefs.getBoolean(KEY, false);
        }

        boolean result = false;
        File file = null;
        MediaPlayer player = null;
        try {
            byte[] frame = new byte[FRAME_SIZE];
            // Only the four header bytes are set; the rest of each frame stays zero.
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0xC0;
            file = File.createTempFile("seektest", ".mp3");
            try (FileOutputStream out = new FileOutputStream(file)) {
                for (int i = 0; i < FRAMES; i++) {
                    out.write(frame);
                }
            }

            // The second half as a slice: a player that honours the slice reports its length,
            // one that plays the whole file reports twice that.
            int half = FRAMES / 2;
            // With 78 frames the half is 39, so expectedMs is 39 * 1152 * 1000 / 44100 = 1018
            // after integer division. The check then accepts 510 to 1526 ms, while the whole file
            // would report about 2037 ms and fail.
            int expectedMs = half * 1152 * 1000 / 44100;
            player = new MediaPlayer();
            try (FileInputStream in = new FileInputStream(file)) {
                player.setDataSource(in.getFD(), (long) half * FRAME_SIZE, (long) half * FRAME_SIZE);
                player.prepare();
            }
            int duration = player.getDuration();
            result = duration > expectedMs / 2 && duration < expectedMs * 3 / 2;
        } catch (Exception e) {
            // A failure to write, open or prepare counts as no slice support.
            result = false;
        } finally {
            if (player != null) {
                player.release();
            }
            if (file != null) {
                file.delete();
            }
        }

        prefs.edit().putBoolean(KEY, result).apply();
        return result;
    }
}
