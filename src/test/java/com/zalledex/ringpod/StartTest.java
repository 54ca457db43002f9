/*
 * Checks that the track list shows audio added to the device with its title and a minutes:seconds
 * duration. The WAV files come from wav, which ShareJobsTest also uses.
 */
package com.zalledex.ringpod;

import com.zalledex.ringpod.host.Device;
import com.zalledex.ringpod.host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listShowsTheDeviceAudioWithTitlesAndDurations() throws IOException {
        Device.prepare();
        Device.addAudio(wav(folder.newFile("Bells.wav"), 3));
        Device.addAudio(wav(folder.newFile("Chimes.wav"), 65));

        // The index checks below assume the rows come back in the order added, Bells then Chimes.
        List<String> rows = Start.listRows(Start.launchList());

        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("Bells") && rows.get(0).contains("0:03"));
        // 65 seconds must read 1:05, one minute and five seconds with the seconds padded to two
        // digits. Likewise 3 seconds reads 0:03.
        assertTrue(rows.get(1), rows.get(1).contains("Chimes") && rows.get(1).contains("1:05"));
    }

    /** A mono 8 kHz 16-bit PCM tone of the given length. */
    static File wav(File file, int seconds) throws IOException {
        int rate = 8000;
        // Each mono 16-bit sample takes two bytes, so 3 seconds gives 8000 * 2 * 3 = 48000 data
        // bytes.
        int bytes = rate * 2 * seconds;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // WAV fields are little-endian while DataOutputStream writes big-endian, hence each
            // reverseBytes. The RIFF size counts the 36 header bytes after it plus the data, which
            // is 48036 for 3 seconds.
            out.writeInt(Integer.reverseBytes(36 + bytes));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // Format 1 is PCM, and the following field sets one channel.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            // Byte rate and block align follow from mono 16-bit audio: rate * 2 bytes per second
            // and 2 bytes per frame.
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(bytes));
            for (int i = 0; i < rate * seconds; i++) {
                // A 440 Hz sine at amplitude 8000 stays well inside the 16-bit range, so every
                // cast to short keeps its value.
                out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate))));
            }
        }
        return file;
    }
}
