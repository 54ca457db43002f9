/*
 * Sets up Robolectric's codec shadows and registers audio tracks for MediaExtractor by shelling
 * out to sox. install adds a copying decoder for each MIME type in TYPES and a copying AAC
 * encoder. For one file, extract reads the sample rate and channel count from sox --i, decodes the
 * audio to raw 16-bit PCM, and adds it as that file's track. Tracks are keyed by the file path, so
 * extract must run before the extractor opens that path.
 */
package com.zalledex.ringpod.host;

import android.media.MediaFormat;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

/**
 * The device's audio codecs for the app's decode path (MediaExtractor, MediaCodec, MediaMuxer),
 * set up on Robolectric's codec shadows. The device's extractor hands out a file's audio already
 * decoded by sox, as 16-bit PCM, and its codecs pass that PCM through.
 */
final class Codecs {

    /** The MIME type the device's extractor reports for each extension of the decode path. */
    private static final String[][] TYPES = {
            {".ogg", MediaFormat.MIMETYPE_AUDIO_VORBIS},
            {".flac", MediaFormat.MIMETYPE_AUDIO_FLAC},
            {".aac", MediaFormat.MIMETYPE_AUDIO_AAC},
    };

    private Codecs() {
    }

    static void install() {
        // Input and output buffers are 8192 bytes each. The lambda copies input to output
        // unchanged, so decoding and encoding leave the PCM as it is.
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> out.put(in));
        for (String[] type : TYPES) {
            ShadowMediaCodec.addDecoder(type[1], passThrough);
        }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);
    }

    /** Lets the device's extractor read a file of the decode path. */
    static void extract(File file) {
        // The extension is matched in lower case, so .OGG also counts. Files of any other type are
        // skipped without error.
        String name = file.getName().toLowerCase();
        for (String[] type : TYPES) {
            if (name.endsWith(type[0])) {
                try {
                    register(file, type[1]);
                } catch (IOException | InterruptedException e) {
                    // The checked exceptions are wrapped so that callers need not declare them.
                    throw new IllegalStateException("sox could not decode " + file, e);
                }
            }
        }
    }

    private static void register(File file, String mime) throws IOException, InterruptedException {
        int rate = Integer.parseInt(sox("--i", "-r", file.getPath()).trim());
        int channels = Integer.parseInt(sox("--i", "-c", file.getPath()).trim());
        Process decode = new ProcessBuilder("sox", file.getPath(), "-t", "raw", "-e", "signed", "-b", "16",
                ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "-L" : "-B", "-").start();
        byte[] pcm = readAll(decode.getInputStream());
        // All output is read before waitFor, so a full pipe cannot stall sox.
        decode.waitFor();
        MediaFormat format = MediaFormat.createAudioFormat(mime, rate, channels);
        // Duration is in microseconds: bytes / 2 per sample / channels gives frames, which are
        // multiplied by 1000000 and divided by rate. For example, 88200 bytes of stereo at 44100
        // Hz is 22050 frames, or 500000 µs. The long literal keeps the product from overflowing an
        // int.
        format.setLong(MediaFormat.KEY_DURATION, pcm.length / 2L / channels * 1000000 / rate);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, pcm);
    }

    private static String sox(String... args) throws IOException, InterruptedException {
        // Puts sox in front of the given arguments to build the command line.
        String[] command = new String[args.length + 1];
        command[0] = "sox";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).start();
        String out = new String(readAll(process.getInputStream()));
        process.waitFor();
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
