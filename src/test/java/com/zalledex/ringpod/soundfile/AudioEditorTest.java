/*
 * Tests AudioEditor on MP3 and WAV bytes assembled in memory. frame and frames build numbered MP3
 * frames, and wav builds a mono 16-bit WAV with an extra chunk. load writes bytes into the
 * temporary folder and opens them. gains reloads a written file to read back its frame order. The
 * tests cover frame finding, cutting and pasting at the file edges, and which formats the
 * clipboard will join.
 */
package com.zalledex.ringpod.soundfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalledex.ringpod.util.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.stream.IntStream;

/**
 * The frame rules under the editor's jobs, on MP3 and WAV files built here. Each MP3 frame carries
 * its number as its global gain, so a written file shows which frames it holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioEditorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mp3FramesAreFoundPastTagsXingFrameAndJunk() throws Exception {
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        // A 10-byte ID3v2 header whose size field says 20 bytes follow, so the first frame starts
        // at byte 30.
        mp3.write(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 0, 20});
        mp3.write(new byte[20]);
        byte[] info = frame(0, false);
        // Puts "Info" at byte 21 of frame 0, after the 4-byte header and 17 bytes of mono side
        // info, where an Xing/Info frame carries it; that frame must not count as audio.
        System.arraycopy("Info".getBytes(), 0, info, 21, 4);
        mp3.write(info);
        for (int i = 1; i <= 10; i++) {
            mp3.write(frame(i, false));
            if (i == 5) {
                // Three junk bytes after frame 5 must be passed over to find frame 6.
                mp3.write(new byte[]{1, 2, 3});
            }
        }
        // A 128-byte ID3v1 tag ends the file and is not a frame.
        mp3.write("TAG".getBytes());
        mp3.write(new byte[125]);
        AudioEditor audio = load("a.mp3", mp3.toByteArray());

        assertEquals("MP3", audio.getFormat());
        assertEquals(10, audio.getNumFrames());
        assertEquals(44100, audio.getSampleRate());
        assertEquals(1152, audio.getSamplesPerFrame());
        assertEquals(128, audio.getBitrate());
        assertArrayEquals(IntStream.rangeClosed(1, 10).toArray(), audio.getFrameGains());
        // Frame 0 follows the Info frame at 30 + 417. Frame 5 comes after the Info frame, five
        // frames and the 3 junk bytes, at 30 + 417*6 + 3. Offset 10, one past the last frame, is
        // where TAG begins.
        assertEquals(30 + 417, audio.getByteOffset(0));
        assertEquals(30 + 417 * 6 + 3, audio.getByteOffset(5));
        assertEquals(30 + 417 * 11 + 3, audio.getByteOffset(10));
    }

    @Test
    public void rangeAndPositionWritesAtTheFileEdges() throws Exception {
        AudioEditor audio = load("a.mp3", frames(10, false));
        File out = folder.newFile("out.mp3");

        // Cutting the first three frames keeps 4-10 and puts 1-3 on the clipboard...
        audio.writeRangeToFile(out, 0, 0, 3, audio.getOutputSetting());
        assertArrayEquals(new int[]{4, 5, 6, 7, 8, 9, 10}, gains(out));
        // ...which a paste puts before the first frame or after the last.
        AudioEditor other = load("b.mp3", frames(10, false));
        // The clipboard filled by audio's cut is pasted by a different editor, returning
        // ACTION_NONE.
        assertEquals(AppConfig.ACTION_NONE, other.writePositionToFile(out, 0, other.getOutputSetting()));
        assertArrayEquals(new int[]{1, 2, 3, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, gains(out));
        other.writePositionToFile(out, 10, other.getOutputSetting());
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 1, 2, 3}, gains(out));

        // Cutting the end, and a copy of the whole file.
        audio.writeRangeToFile(out, 0, 7, 10, audio.getOutputSetting());
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7}, gains(out));
        other.copyRange(0, 10);
        // other copied all 10 of its frames, so pasting them into audio's 10 gives a 20-frame
        // file.
        audio.writePositionToFile(out, 3, 10);
        assertEquals(20, load("c.mp3", Files.readAllBytes(out.toPath())).getNumFrames());
    }

    @Test
    public void clipboardJoinsOnlyTheSameFormat() throws Exception {
        AudioEditor mp3 = load("a.mp3", frames(10, false));
        AudioEditor wav = load("a.wav", wav(8000, 10000));
        File out = new File(folder.getRoot(), "out");

        mp3.copyRange(2, 4);
        // MP3 frames pasted into a WAV, or into a 48 kHz MP3, give ACTION_FORMAT_ERROR, and
        // neither failure creates the output file.
        assertEquals(AppConfig.ACTION_FORMAT_ERROR, wav.writePositionToFile(out, 0, wav.getOutputSetting()));
        assertEquals(AppConfig.ACTION_FORMAT_ERROR,
                load("b.mp3", frames(10, true)).writePositionToFile(out, 0, 10));
        assertFalse(out.exists());

        // WAV: the same sample format joins, another rate does not.
        wav.copyRange(0, wav.getNumFrames());
        assertEquals(AppConfig.ACTION_FORMAT_ERROR,
                load("b.wav", wav(16000, 10000)).writePositionToFile(out, 0, 10));
        AudioEditor second = load("c.wav", wav(8000, 4000));
        // The 8000 Hz clip's 10000 data bytes pasted into a 4000-byte WAV at the same rate give
        // 14000 data bytes, under a plain 44-byte header without the LIST chunk.
        assertEquals(AppConfig.ACTION_NONE, second.writePositionToFile(out, 10, second.getOutputSetting()));
        ByteBuffer joined = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(14000, joined.getInt(40));
        assertEquals(44 + 14000, joined.capacity());
    }

    private AudioEditor load(String name, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return AudioEditor.load(file.getPath(), null);
    }

    private int[] gains(File mp3) throws Exception {
        return load("check.mp3", Files.readAllBytes(mp3.toPath())).getFrameGains();
    }

    private static byte[] frames(int count, boolean at48k) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i <= count; i++) {
            out.writeBytes(frame(i, at48k));
        }
        return out.toByteArray();
    }

    // An MPEG-1 Layer III frame, 128 kbps, mono, silent, with the given global gain in both
    // granules.
    private static byte[] frame(int gain, boolean at48k) {
        // 417 bytes at 44100 Hz and 384 at 48 kHz; the offsets asserted above step by 417.
        byte[] frame = new byte[at48k ? 384 : 417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (at48k ? 0x94 : 0x90);
        frame[3] = (byte) 0xC0;
        // The gain goes most significant bit first into the eight bits starting at bit 71 and at
        // bit 130; bits count from the top of byte 0, so bit 71 is the lowest bit of byte 8.
        for (int bit : new int[]{71, 130}) {
            for (int i = 0; i < 8; i++) {
                if ((gain >> (7 - i) & 1) != 0) {
                    frame[(bit + i) / 8] |= (byte) (0x80 >> ((bit + i) % 8));
                }
            }
        }
        return frame;
    }

    // A mono 16-bit WAV with a LIST chunk of odd size before its data.
    private static byte[] wav(int rate, int dataBytes) {
        // 44 header bytes, 12 for the LIST chunk (8-byte chunk header, 3 bytes and one pad byte),
        // then the data.
        ByteBuffer b = ByteBuffer.allocate(44 + 12 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        // The LIST chunk declares 3 bytes but takes 4, since RIFF chunks are padded to even
        // length, so a reader must skip the pad to reach the data chunk.
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("LIST".getBytes()).putInt(3).put(new byte[4])
                .put("data".getBytes()).putInt(dataBytes);
        return b.array();
    }
}
