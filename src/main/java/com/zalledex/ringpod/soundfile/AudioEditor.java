/*
 * Opens an audio file as a list of frames, each with a byte offset, a size and a loudness value,
 * then writes chosen runs of those frames back out. load sniffs the first bytes to pick a path:
 * WAV chunks, MP4 sample tables and MP3 headers are indexed inside the raw file bytes, while any
 * other file is decoded once to 16-bit PCM and later re-encoded. Every edit builds Part ranges,
 * sometimes with the static clipboard between them, and passes them to write. write sums their
 * counts and sizes, emits a fresh MP3 tag frame, WAV header or MP4 box tree, then copies the
 * frames. Parts may come from two editors, so canJoin checks format, rate, channels and codec
 * setup before a paste.
 */
package com.zalledex.ringpod.soundfile;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import androidx.documentfile.provider.DocumentFile;

import com.zalledex.ringpod.util.AppConfig;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * The editor's audio engine. MP3, WAV and MP4/AAC files are read whole and split into their
 * frames, which are cut, joined and written again as they are, without re-encoding. Other formats
 * are decoded to PCM through MediaCodec and written back as AAC in an .m4a file.
 * <p>
 * A frame is an MP3 frame, an AAC access unit, or 20 ms of PCM samples. The clipboard
 * holds a run of frames and outlives the editor, so it can be pasted into another file.
 */
public class AudioEditor implements Cloneable {

    /**
     * Told how far a load has come; returning false cancels it.
     */
    public interface ProgressListener {
        /**
         * Receives a value from 0 to 1; returning false stops the load early, and the frames read
         * up to then are kept.
         */
        boolean onProgress(double fractionComplete);
    }

    /**
     * False after the last load ran out of memory.
     */
    public static boolean loadSucceeded = true;

    /**
     * Only these names reach a parser; extensions are compared in lower case, so ".MP3" matches
     * too.
     */
    private static final String[] EXTENSIONS = {"mp3", "wav", "m4a", "aac", "ogg", "flac"};
    /**
     * MIME type used both to find the AAC encoder and to describe its output format.
     */
    private static final String AAC_MIME = "audio/mp4a-latm";

    // MPEG-1 and MPEG-2/2.5 Layer III bitrates in kbps, by bitrate index.
    private static final int[][] MP3_BITRATES = {
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    /**
     * MPEG-1 rates by the header's rate index; mp3Rate halves them for MPEG-2 and quarters them
     * for MPEG-2.5.
     */
    private static final int[] MP3_RATES = {44100, 48000, 32000};

    /**
     * A run of frames [from, to) of one file.
     */
    private static final class Part {
        final AudioEditor src;
        final int from;
        final int to;

        /**
         * Clamps both ends to the source's frame count and keeps to at least from, so a bad range
         * becomes empty instead of failing: with 100 frames, (-5, 120) gives [0, 100) and (50, 10)
         * gives [50, 50).
         */
        Part(AudioEditor src, int from, int to) {
            this.src = src;
            this.from = Math.max(0, Math.min(from, src.numFrames));
            this.to = Math.max(this.from, Math.min(to, src.numFrames));
        }
    }

    /**
     * Static and holding a reference to the source editor, so a cut or copy in one file can be
     * pasted into another, and that editor's bytes or samples stay reachable until the clipboard
     * is replaced.
     */
    private static Part clipboard;

    private File file;
    private String format;
    // The whole file for MP3, WAV and MP4; frames are offsets into it.
    private byte[] data;
    // Interleaved 16-bit samples for decoded files.
    private short[] pcm;
    /**
     * numFrames and the parallel arrays frameOffsets, frameSizes and frameGains are only replaced
     * together, through setFrames or resizeFrames. Offsets index data for MP3, WAV and MP4; for
     * decoded audio they stay zero and frame i starts at sample i * samplesPerFrame.
     */
    private int numFrames;
    private int[] frameOffsets;
    private int[] frameSizes;
    private int[] frameGains;
    private int sampleRate;
    private int channels;
    /**
     * Samples per channel in one frame: 1152 or 576 for MP3, the first stts delta for MP4 (1024
     * when there is none), and sampleRate / 50 for WAV and decoded audio.
     */
    private int samplesPerFrame;
    /**
     * Average kbps, found per format: mean of the MP3 header bitrates, the WAV byte rate, MP4
     * payload bytes over duration, or the whole file size over duration for decoded files.
     */
    private int bitrate;
    // MP3: first frame header; WAV: fmt chunk body; MP4: stsd box.
    private byte[] header;
    // MP4: AudioSpecificConfig, which must match for frames to join.
    private byte[] decoderConfig;

    /**
     * Only sets the path and format label; the load methods fill in the rest before returning an
     * instance.
     */
    private AudioEditor(String path, String format) {
        file = new File(path);
        this.format = format;
    }

    public static String[] supportedExtensions() {
        // Returns a copy so callers cannot change the accepted list.
        return EXTENSIONS.clone();
    }

    public static boolean isSupportedExtension(String path) {
        // Judged by name alone; load then looks at the content to choose a parser.
        return Arrays.asList(EXTENSIONS).contains(extensionOf(path));
    }

    /**
     * Loads a file by what it holds: RIFF WAVE, an MP4 container, or MP3 frames for .mp3; any
     * other supported file goes through the decoder. Returns null for an unsupported name.
     */
    public static AudioEditor load(String path, ProgressListener listener) throws IOException {
        if (!isSupportedExtension(path)) {
            return null;
        }
        // Twelve bytes are enough to see RIFF at 0 with WAVE at 8, or an MP4 ftyp box type at 4.
        byte[] head = new byte[12];
        try (InputStream in = new FileInputStream(path)) {
            in.read(head);
        }
        if (tag(head, 0, "RIFF") && tag(head, 8, "WAVE")) {
            return read(path, "WAV", listener);
        }
        if (tag(head, 4, "ftyp")) {
            // Any file with an ftyp box, whatever its extension, is split into AAC frames without
            // decoding; parseMp4 throws when the track is not AAC, and there is no fallback to the
            // decoder here.
            return loadAac(path, listener);
        }
        // MP3 is chosen by extension because the file may begin with an ID3 tag rather than a
        // frame; ogg, flac and aac names without ftyp go to the decoder.
        if (extensionOf(path).equals("mp3")) {
            return read(path, "MP3", listener);
        }
        return loadMp4(path, listener);
    }

    /**
     * Loads AAC frames from an MP4 container, whatever the file's name.
     */
    public static AudioEditor loadAac(String path, ProgressListener listener) throws IOException {
        return read(path, "AAC", listener);
    }

    private static AudioEditor read(String path, String format, ProgressListener listener) throws IOException {
        // Reset first so a failure from an earlier load does not carry over.
        loadSucceeded = true;
        AudioEditor editor = new AudioEditor(path, format);
        try {
            editor.data = new byte[(int) editor.file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(editor.file))) {
                in.readFully(editor.data);
            }
            if (format.equals("MP3")) {
                editor.parseMp3(listener);
            } else if (format.equals("WAV")) {
                editor.parseWav(listener);
            } else {
                editor.parseMp4(listener);
            }
        } catch (OutOfMemoryError e) {
            loadSucceeded = false;
            editor.data = new byte[0];
            editor.setFrames(0);
        }
        return editor;
    }

    /**
     * Decodes the file's first audio track to PCM through MediaExtractor and MediaCodec.
     */
    public static AudioEditor loadMp4(String path, ProgressListener listener) throws IOException {
        loadSucceeded = true;
        AudioEditor editor = new AudioEditor(path, "AAC");
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(path);
            MediaFormat trackFormat = null;
            // Takes the first track whose MIME type starts with audio/ and selects only that
            // track, so the extractor returns its samples alone.
            for (int i = 0; i < extractor.getTrackCount() && trackFormat == null; i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    trackFormat = f;
                }
            }
            if (trackFormat == null) {
                throw new IOException("No audio track in " + path);
            }
            // Container values are provisional: an INFO_OUTPUT_FORMAT_CHANGED from the decoder
            // replaces them below with what it actually outputs.
            editor.sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            editor.channels = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            long durationUs = trackFormat.containsKey(MediaFormat.KEY_DURATION)
                    ? trackFormat.getLong(MediaFormat.KEY_DURATION) : 0;

            codec = MediaCodec.createDecoderByType(trackFormat.getString(MediaFormat.KEY_MIME));
            codec.configure(trackFormat, null, null, 0);
            codec.start();

            // Sized from the duration with 4096 spare shorts, or 1 << 20 shorts when the duration
            // is unknown; 10 s of 44100 Hz stereo gives 882000 + 4096.
            short[] samples = new short[durationUs > 0
                    ? (int) (durationUs * editor.sampleRate / 1000000 * editor.channels) + 4096 : 1 << 20];
            int count = 0;
            boolean inputDone = false;
            int idle = 0;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Feeding and draining share one loop; once end of stream is queued, 100 consecutive
            // empty polls of 10 ms end it even if the decoder never flags end of stream.
            while (idle < 100) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                        // A negative size means the track is exhausted; an empty buffer flagged
                        // end of stream makes the decoder flush what it holds.
                        if (size < 0) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            long time = extractor.getSampleTime();
                            codec.queueInputBuffer(in, 0, size, time, 0);
                            extractor.advance();
                            // Progress is the queued sample's presentation time over the duration;
                            // cancelling breaks out, and the samples decoded so far still become
                            // the editor's PCM.
                            if (listener != null && durationUs > 0
                                    && !listener.onProgress(Math.min(1.0, (double) time / durationUs))) {
                                break;
                            }
                        }
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                if (out >= 0) {
                    idle = 0;
                    ByteBuffer buffer = codec.getOutputBuffer(out);
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    // Decoder output is taken as interleaved 16-bit PCM in native byte order;
                    // setting position and limit before slicing keeps only this buffer's valid
                    // bytes.
                    ShortBuffer shorts = buffer.slice().order(ByteOrder.nativeOrder()).asShortBuffer();
                    // Grows to double the size, or to exactly what is needed when one buffer is
                    // larger still.
                    if (count + shorts.remaining() > samples.length) {
                        samples = Arrays.copyOf(samples, Math.max(samples.length * 2, count + shorts.remaining()));
                    }
                    int n = shorts.remaining();
                    shorts.get(samples, count, n);
                    count += n;
                    // Released only after the copy, since the codec reuses the buffer.
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                } else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat f = codec.getOutputFormat();
                    if (f.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        editor.sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                    if (f.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        editor.channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                } else if (inputDone) {
                    idle++;
                }
            }
            // Drops a trailing partial sample frame so all channels have equal counts; 1001 shorts
            // of stereo keep 1000.
            editor.pcm = Arrays.copyOf(samples, count - count % editor.channels);
            // Frames are 20 ms: 48000 Hz gives 960 samples per channel, and the count rounds up,
            // so 2000 samples per channel make 3 frames with a short last one.
            int perFrame = editor.samplesPerFrame = Math.max(1, editor.sampleRate / 50);
            int perChannel = editor.pcm.length / editor.channels;
            editor.setFrames((perChannel + perFrame - 1) / perFrame);
            for (int i = 0; i < editor.numFrames; i++) {
                int from = i * perFrame * editor.channels;
                int to = Math.min(editor.pcm.length, from + perFrame * editor.channels);
                // Gain is the RMS of the frame's interleaved samples, on the same 16-bit scale as
                // WAV gains.
                double sum = 0;
                for (int j = from; j < to; j++) {
                    sum += (double) editor.pcm[j] * editor.pcm[j];
                }
                editor.frameGains[i] = (int) Math.sqrt(sum / Math.max(1, to - from));
            }
            double seconds = (double) perChannel / editor.sampleRate;
            // Uses the source file's size over decoded duration: a 1,000,000-byte file lasting 60
            // s gives 8,000,000 / 60 / 1000 = 133 kbps.
            editor.bitrate = seconds > 0 ? (int) (editor.file.length() * 8 / seconds / 1000) : 0;
        } catch (OutOfMemoryError e) {
            loadSucceeded = false;
            editor.pcm = new short[0];
            editor.setFrames(0);
        } finally {
            // Runs whether decoding finished, was cancelled or threw, so codec and extractor are
            // released on every path.
            if (codec != null) {
                codec.stop();
                codec.release();
            }
            extractor.release();
        }
        return editor;
    }

    /**
     * "MP3", "WAV" or "AAC".
     */
    public String getFormat() {
        return format;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    /**
     * The average bitrate in kbps.
     */
    public int getBitrate() {
        return bitrate;
    }

    public int getNumFrames() {
        return numFrames;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    /**
     * A loudness value per frame: the MP3 or AAC global gain, or the RMS of the PCM samples.
     */
    public int[] getFrameGains() {
        return frameGains;
    }

    /**
     * The decoded samples, interleaved, or null when the file was not decoded.
     */
    public short[] getSamples() {
        return pcm;
    }

    /**
     * Where the frame starts in the MP3 file (the end of the audio past the last frame), or -1
     * when the file cannot be played from a byte slice.
     */
    public int getByteOffset(int frame) {
        // Only MP3 frames give byte offsets here. With frames at 100 and 517 of 417 and 418 bytes,
        // frame 2 or later gives 935 and a negative frame gives 100.
        if (!"MP3".equals(format) || numFrames == 0) {
            return -1;
        }
        if (frame >= numFrames) {
            return frameOffsets[numFrames - 1] + frameSizes[numFrames - 1];
        }
        return frameOffsets[Math.max(0, frame)];
    }

    /**
     * Whether this is the editor's own temp.mp3, which is saved over in place.
     */
    public boolean hasTempFile() {
        // Both sides are compared as absolute paths, so a relative path to the same file still
        // matches.
        return file != null && AppConfig.tempDir != null
                && file.getAbsolutePath().equals(new File(AppConfig.tempDir, "temp.mp3").getAbsolutePath());
    }

    /**
     * The frame count that the range and position writes run to.
     */
    public int getOutputSetting() {
        return numFrames;
    }

    /**
     * Every write adds its format's header, so none is a plain byte copy.
     */
    public boolean supportsDirectCopy() {
        return false;
    }

    /**
     * numFrames here is the count to write and hides the field; the Part clamps start + count to
     * the file's end.
     */
    public int writeFramesToFile(File outputFile, int startFrame, int numFrames) throws IOException {
        return write(outputFile, null, null, new Part(this, startFrame, startFrame + numFrames));
    }

    public int writeFramesToDocument(Context context, DocumentFile document, int startFrame, int numFrames)
            throws IOException {
        return write(null, context, document, new Part(this, startFrame, startFrame + numFrames));
    }

    /**
     * Same as writeFramesToFile, since supportsDirectCopy is false.
     */
    public int copyFramesToFile(File outputFile, int startFrame, int numFrames) throws IOException {
        return writeFramesToFile(outputFile, startFrame, numFrames);
    }

    /**
     * Writes firstFrame..lastFrame without startFrame..endFrame, which goes to the clipboard.
     */
    public int writeRangeToFile(File outputFile, int firstFrame, int startFrame, int endFrame, int lastFrame)
            throws IOException {
        // The cut range goes to the clipboard before writing, so it stays there even if the write
        // then fails; the output is [firstFrame, startFrame) followed by [endFrame, lastFrame).
        clipboard = new Part(this, startFrame, endFrame);
        return write(outputFile, null, null,
                new Part(this, firstFrame, startFrame), new Part(this, endFrame, lastFrame));
    }

    public int writeRangeToDocument(Context context, DocumentFile document, int firstFrame, int startFrame,
                                    int endFrame, int lastFrame) throws IOException {
        clipboard = new Part(this, startFrame, endFrame);
        return write(null, context, document,
                new Part(this, firstFrame, startFrame), new Part(this, endFrame, lastFrame));
    }

    /**
     * Puts startFrame..endFrame on the clipboard.
     */
    public int copyRange(int startFrame, int endFrame) {
        // Nothing is copied now: the clipboard points at this editor's frames, which are read only
        // when pasted.
        clipboard = new Part(this, startFrame, endFrame);
        return AppConfig.ACTION_NONE;
    }

    /**
     * Writes the frames up to lastFrame with the clipboard inserted at frame, or returns
     * ACTION_FORMAT_ERROR when the clipboard's frames cannot join this file's.
     */
    public int writePositionToFile(File outputFile, int frame, int lastFrame) throws IOException {
        // Also fails when the clipboard is empty. The output is [0, frame), the clipboard, then
        // [frame, lastFrame), with clipboard frames read from their own editor.
        if (!canJoin(clipboard)) {
            return AppConfig.ACTION_FORMAT_ERROR;
        }
        return write(outputFile, null, null, new Part(this, 0, frame), clipboard, new Part(this, frame, lastFrame));
    }

    public int writePositionToDocument(Context context, DocumentFile document, int frame, int lastFrame)
            throws IOException {
        if (!canJoin(clipboard)) {
            return AppConfig.ACTION_FORMAT_ERROR;
        }
        return write(null, context, document, new Part(this, 0, frame), clipboard, new Part(this, frame, lastFrame));
    }

    /**
     * Writes MP3 frames with each granule's global_gain lowered over the first fadeInFrames and
     * the last fadeOutFrames, down to silence at the ends, without re-encoding.
     */
    public int writeFadedFramesToFile(File outputFile, int startFrame, int numFrames, int fadeInFrames,
                                      int fadeOutFrames) throws IOException {
        // Only MP3 has per-granule gains at fixed bit positions; other formats return
        // ACTION_FORMAT_ERROR without writing.
        if (!"MP3".equals(format)) {
            return AppConfig.ACTION_FORMAT_ERROR;
        }
        Part part = new Part(this, startFrame, startFrame + numFrames);
        AudioEditor faded;
        try {
            // The shallow clone shares frameOffsets, frameSizes and header but gets its own data
            // below, so the gain edits never touch this editor's bytes.
            faded = (AudioEditor) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        faded.data = data.clone();
        // Version bits of the first frame's header: MPEG-1 has two granules per frame, MPEG-2 and
        // 2.5 one; fade lengths are counted in granules from here on.
        int granules = ((header[1] >> 3) & 3) == 3 ? 2 : 1;
        int fadeIn = Math.max(0, fadeInFrames) * granules;
        int fadeOut = Math.max(0, fadeOutFrames) * granules;
        int total = (part.to - part.from) * granules;
        for (int i = part.from; i < part.to; i++) {
            int h = u32(data, frameOffsets[i]);
            int[] gainBits = globalGainBits(h);
            int per = gainBits.length / granules;
            for (int g = 0; g < granules; g++) {
                int k = (i - part.from) * granules + g;
                double factor = 1;
                // With fadeIn = 4 granules: k = 0 gives factor 0 and 255 steps, k = 1 gives 0.25
                // and 8 steps, k = 2 gives 0.5 and 4 steps, k = 3 gives 0.75, about 1.66, rounded
                // to 2 steps.
                if (k < fadeIn) {
                    factor = (double) k / fadeIn;
                }
                // total - 1 - k is the number of granules after this one, so the last granule gets
                // factor 0; where both fades overlap, the smaller factor wins.
                if (total - 1 - k < fadeOut) {
                    factor = Math.min(factor, (double) (total - 1 - k) / fadeOut);
                }
                if (factor >= 1) {
                    continue;
                }
                // A global_gain step is a quarter power of two in amplitude.
                int steps = factor <= 0 ? 255 : (int) Math.round(-4 * Math.log(factor) / Math.log(2));
                for (int c = 0; c < per; c++) {
                    int bit = frameOffsets[i] * 8 + gainBits[g * per + c];
                    // Each channel's 8-bit global_gain is lowered and clamped at 0; reading from
                    // this editor's data and writing into the copy lowers each value exactly once.
                    putBits(faded.data, bit, 8, Math.max(0, bits(data, bit, 8) - steps));
                }
            }
        }
        // Written from the copy so the faded bytes are what reach the file.
        return faded.write(outputFile, null, null, new Part(faded, part.from, part.to));
    }

    /**
     * Whether the clip's frames can be joined to this file's: the same format, rate and channels,
     * and for WAV the same sample format, for AAC frames the same decoder configuration.
     */
    private boolean canJoin(Part clip) {
        if (clip == null) {
            return false;
        }
        AudioEditor other = clip.src;
        // Decoded and frame-copied editors never join, even when both are labelled AAC, since one
        // holds samples and the other raw bytes.
        if (!format.equals(other.format) || (pcm == null) != (other.pcm == null)
                || sampleRate != other.sampleRate || channels != other.channels) {
            return false;
        }
        if (format.equals("WAV")) {
            // The first 16 fmt bytes hold format tag, channels, rate, byte rate, block alignment
            // and sample bits, so equal prefixes mean the data bytes can simply be concatenated.
            return Arrays.equals(Arrays.copyOf(header, 16), Arrays.copyOf(other.header, 16));
        }
        if (format.equals("AAC") && pcm == null) {
            // The output reuses this file's stsd box and a single stts delta for every frame, so
            // pasted AAC frames need an equal AudioSpecificConfig and frame duration.
            return Arrays.equals(decoderConfig, other.decoderConfig) && samplesPerFrame == other.samplesPerFrame;
        }
        // MP3 frames and decoded PCM need only matching format, rate and channels.
        return true;
    }

    private int write(File outputFile, Context context, DocumentFile document, Part... parts) throws IOException {
        // Decoded audio is always re-encoded; for a document it goes through a temporary .m4a in
        // the cache directory, copied through the content resolver and deleted even when the copy
        // fails.
        if (pcm != null) {
            File target = document == null ? outputFile
                    : File.createTempFile("ringpod", ".m4a", context.getCacheDir());
            encode(target, parts);
            if (document != null) {
                try (InputStream in = new FileInputStream(target);
                     OutputStream out = context.getContentResolver().openOutputStream(document.getUri())) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    target.delete();
                }
            }
            return AppConfig.ACTION_NONE;
        }
        OutputStream stream = document == null ? new FileOutputStream(outputFile)
                : context.getContentResolver().openOutputStream(document.getUri());
        try (OutputStream out = new BufferedOutputStream(stream)) {
            // Totals are summed first because every header states the frame count or byte count
            // before any frame is written.
            int count = 0;
            long bytes = 0;
            for (Part p : parts) {
                for (int i = p.from; i < p.to; i++) {
                    count++;
                    bytes += p.src.frameSizes[i];
                }
            }
            if (format.equals("MP3")) {
                writeXingFrame(out, parts, count, bytes);
            } else if (format.equals("WAV")) {
                writeWavHeader(out, bytes);
            } else {
                writeMp4Header(out, parts, count, bytes);
            }
            // Frames are copied byte for byte from whichever editor each Part belongs to.
            for (Part p : parts) {
                for (int i = p.from; i < p.to; i++) {
                    out.write(p.src.data, p.src.frameOffsets[i], p.src.frameSizes[i]);
                }
            }
            // A chunk of odd length is followed by one pad byte, already counted in the RIFF size
            // by writeWavHeader.
            if (format.equals("WAV") && (bytes & 1) != 0) {
                out.write(0);
            }
        }
        return AppConfig.ACTION_NONE;
    }

    /**
     * Allocates fresh zeroed arrays for a known count.
     */
    private void setFrames(int count) {
        numFrames = count;
        frameOffsets = new int[count];
        frameSizes = new int[count];
        frameGains = new int[count];
    }

    /**
     * Keeps existing entries while growing or trimming, used when the final count is found during
     * or after parsing.
     */
    private void resizeFrames(int count) {
        numFrames = count;
        frameOffsets = Arrays.copyOf(frameOffsets, count);
        frameSizes = Arrays.copyOf(frameSizes, count);
        frameGains = Arrays.copyOf(frameGains, count);
    }

    /**
     * A null listener never cancels; with a total of 0 it reports 1.0.
     */
    private static boolean progress(ProgressListener listener, long done, long total) {
        return listener == null || listener.onProgress(total > 0 ? (double) done / total : 1.0);
    }

    // ---- MP3 (ISO/IEC 11172-3, 13818-3 Layer III) ----

    /**
     * The length in bytes of the Layer III frame with this header, or 0 when it is not one.
     */
    private static int mp3FrameLength(int h) {
        // Rejects the header unless the top 11 bits are set, the version is not the reserved
        // value, the layer is III and both indexes are usable. MPEG-1 at 128 kbps and 44100 Hz
        // gives 144 * 128000 / 44100 = 417 bytes, or 418 with the padding bit.
        int version = (h >> 19) & 3;
        int bitrateIndex = (h >> 12) & 15;
        int rateIndex = (h >> 10) & 3;
        if ((h >>> 21) != 0x7FF || version == 1 || ((h >> 17) & 3) != 1
                || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return 0;
        }
        int bitrate = MP3_BITRATES[version == 3 ? 0 : 1][bitrateIndex] * 1000;
        // 144 slots for MPEG-1 and 72 for MPEG-2 and 2.5, whose frames hold half as many samples.
        int slots = version == 3 ? 144 : 72;
        return slots * bitrate / mp3Rate(h) + ((h >> 9) & 1);
    }

    private static int mp3Rate(int h) {
        int version = (h >> 19) & 3;
        // Shift by 0 for MPEG-1, 1 for MPEG-2 and 2 for MPEG-2.5: rate index 0 gives 44100, 22050
        // or 11025 Hz.
        return MP3_RATES[(h >> 10) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
    }

    private static int sideInfoSize(int h) {
        // Channel mode 3 is mono; side info is 17 or 32 bytes for MPEG-1 and 9 or 17 for MPEG-2
        // and 2.5.
        boolean mono = ((h >> 6) & 3) == 3;
        return ((h >> 19) & 3) == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17);
    }

    /**
     * Bit positions, from the frame start, of each granule's and channel's global_gain.
     */
    private static int[] globalGainBits(int h) {
        boolean mpeg1 = ((h >> 19) & 3) == 3;
        int nch = ((h >> 6) & 3) == 3 ? 1 : 2;
        // Side info starts after the 4-byte header, plus 2 bytes of CRC when the protection bit is
        // 0.
        int start = (((h >> 16) & 1) == 0 ? 6 : 4) * 8;
        int[] result = new int[(mpeg1 ? 2 : 1) * nch];
        // Entries go granule by granule, channels within each, which the fade relies on when
        // splitting them. For MPEG-1 stereo without CRC: 32 + 20 + 21 = 73, then 59 bits further
        // per entry.
        for (int i = 0; i < result.length; i++) {
            // main_data_begin, private bits and scfsi come first; each channel's granule info
            // starts with part2_3_length (12) and big_values (9).
            result[i] = mpeg1 ? start + (nch == 1 ? 18 : 20) + i * 59 + 21
                    : start + (nch == 1 ? 9 : 10) + i * 63 + 21;
        }
        return result;
    }

    private void parseMp3(ProgressListener listener) throws IOException {
        int pos = 0;
        // ID3v2 tags: "ID3", version, flags, then a 28-bit size
        while (pos + 10 <= data.length && tag(data, pos, "ID3")) {
            int size = ((data[pos + 6] & 0x7F) << 21) | ((data[pos + 7] & 0x7F) << 14)
                    | ((data[pos + 8] & 0x7F) << 7) | (data[pos + 9] & 0x7F);
            // The size is synchsafe, 7 bits per byte, and excludes the 10-byte header; the footer
            // flag adds 10 more. Tags in a row are all skipped.
            pos += 10 + size + ((data[pos + 5] & 0x10) != 0 ? 10 : 0);
        }
        int end = data.length;
        // A trailing 128-byte block starting with TAG is an ID3v1 tag and is left out of the audio
        // range.
        if (end - pos >= 128 && tag(data, end - 128, "TAG")) {
            end -= 128;
        }
        // Starting capacity assumes 100 bytes per frame, at least 16, and doubles when full.
        setFrames(Math.max(16, (end - pos) / 100));
        int count = 0;
        int first = 0;
        boolean firstFrame = true;
        long kbps = 0;
        while (pos + 4 <= end) {
            int h = u32(data, pos);
            int len = mp3FrameLength(h);
            // The first frame counts only if it ends exactly at the end or is followed by a valid
            // frame of the same stream, so stray sync bits are stepped over a byte at a time;
            // later frames need only match the first.
            boolean valid = len > 0 && pos + len <= end && (firstFrame
                    ? pos + len == end || (pos + len + 4 <= end && sameStream(h, u32(data, pos + len)))
                    : sameStream(h, first));
            if (!valid) {
                pos++;
                continue;
            }
            if (firstFrame) {
                firstFrame = false;
                first = h;
                // Xing and Info tags sit right after the side info, VBRI 36 bytes in; such a first
                // frame is not indexed, and writeXingFrame writes a new one on output.
                int tagAt = pos + (((h >> 16) & 1) == 0 ? 6 : 4) + sideInfoSize(h);
                if (tagAt + 4 <= pos + len && (tag(data, tagAt, "Xing") || tag(data, tagAt, "Info")
                        || tag(data, pos + 36, "VBRI"))) {
                    pos += len;
                    continue;
                }
            }
            if (count == frameOffsets.length) {
                resizeFrames(count * 2);
            }
            int gain = 0;
            // A frame's gain is the largest global_gain over its granules and channels.
            for (int bit : globalGainBits(h)) {
                gain = Math.max(gain, bits(data, pos * 8 + bit, 8));
            }
            frameOffsets[count] = pos;
            frameSizes[count] = len;
            frameGains[count] = gain;
            count++;
            kbps += MP3_BITRATES[((h >> 19) & 3) == 3 ? 0 : 1][(h >> 12) & 15];
            pos += len;
            // Checked every 500 frames; cancelling keeps the frames indexed so far.
            if (count % 500 == 0 && !progress(listener, pos, end)) {
                break;
            }
        }
        if (count == 0) {
            throw new IOException("No MP3 frames in " + file);
        }
        resizeFrames(count);
        // The first indexed frame's 4 header bytes are kept for the fade's version check; rate,
        // channels and frame length come from the first header, which every later frame matched.
        header = Arrays.copyOfRange(data, frameOffsets[0], frameOffsets[0] + 4);
        sampleRate = mp3Rate(first);
        channels = ((first >> 6) & 3) == 3 ? 1 : 2;
        samplesPerFrame = ((first >> 19) & 3) == 3 ? 1152 : 576;
        bitrate = (int) (kbps / count);
    }

    private static boolean sameStream(int h, int other) {
        // The bitrate index and padding bits lie outside the mask, so VBR frames still match; mono
        // and non-mono modes must agree.
        return mp3FrameLength(other) > 0 && (h & 0xFFFE0C00) == (other & 0xFFFE0C00)
                && (((h >> 6) & 3) == 3) == (((other >> 6) & 3) == 3);
    }

    /**
     * An Info (constant bitrate) or Xing frame that gives players the frame and byte counts.
     */
    private void writeXingFrame(OutputStream out, Part[] parts, int count, long bytes) throws IOException {
        int h = 0;
        boolean constant = true;
        for (Part p : parts) {
            for (int i = p.from; i < p.to; i++) {
                int frameHeader = u32(p.src.data, p.src.frameOffsets[i]);
                if (h == 0) {
                    h = frameHeader;
                }
                // Bits 12 to 15 hold the bitrate index; one differing frame makes the tag Xing
                // instead of Info.
                constant &= ((frameHeader ^ h) & 0xF000) == 0;
            }
        }
        // With no frames to write, no tag frame is written either.
        if (h == 0) {
            return;
        }
        // Sets the protection bit so there is no CRC and clears padding, leaving the length to the
        // bitrate alone.
        h = (h | 0x10000) & ~0x200;
        int side = sideInfoSize(h);
        // Raises the bitrate index until the frame holds header, side info, tag, flags, frame
        // count and byte count.
        while (mp3FrameLength(h) < 4 + side + 16) {
            h += 0x1000;
        }
        // The rest of the frame stays zero; flag value 3 marks both counts present. The byte count
        // includes this frame: a 417-byte tag frame before 100000 bytes writes 100417.
        byte[] frame = new byte[mp3FrameLength(h)];
        putInt(frame, 0, h);
        System.arraycopy((constant ? "Info" : "Xing").getBytes("US-ASCII"), 0, frame, 4 + side, 4);
        putInt(frame, 8 + side, 3);
        putInt(frame, 12 + side, count);
        putInt(frame, 16 + side, (int) (frame.length + bytes));
        out.write(frame);
    }

    // ---- WAV (RIFF WAVE, PCM) ----

    private void parseWav(ProgressListener listener) throws IOException {
        int dataOffset = -1;
        int dataSize = 0;
        // Walks chunks after the 12-byte RIFF header: a 4-byte id, a little-endian size, the body,
        // and a pad byte when the size is odd.
        for (int pos = 12; pos + 8 <= data.length; ) {
            int size = le32(data, pos + 4);
            if (tag(data, pos, "fmt ")) {
                header = Arrays.copyOfRange(data, pos + 8, Math.min(data.length, pos + 8 + size));
            } else if (tag(data, pos, "data")) {
                dataOffset = pos + 8;
                // A data size that is negative as an int or runs past the file is replaced by the
                // rest of the file.
                dataSize = size < 0 || dataOffset + size > data.length ? data.length - dataOffset : size;
                break;
            }
            // A negative size would move pos backwards, so the walk stops there.
            if (size < 0) {
                break;
            }
            pos += 8 + size + (size & 1);
        }
        if (header == null || header.length < 16 || dataOffset < 0) {
            throw new IOException("Not a PCM WAV file: " + file);
        }
        int formatTag = le16(header, 0);
        // An extensible fmt chunk keeps the real format tag at offset 24; only tag 1, integer PCM,
        // and tag 3, float, pass.
        if (formatTag == 0xFFFE && header.length >= 26) {
            formatTag = le16(header, 24);
        }
        channels = le16(header, 2);
        sampleRate = le32(header, 4);
        int blockAlign = le16(header, 12);
        int bits = le16(header, 14);
        if ((formatTag != 1 && formatTag != 3) || channels < 1 || blockAlign < 1) {
            throw new IOException("Not a PCM WAV file: " + file);
        }
        // 44100 Hz stereo 16-bit has blockAlign 4, so 882 samples and 3528 bytes per frame, and
        // bitrate 44100 * 4 * 8 / 1000 = 1411 kbps.
        samplesPerFrame = Math.max(1, sampleRate / 50);
        bitrate = sampleRate * blockAlign * 8 / 1000;
        int frameBytes = samplesPerFrame * blockAlign;
        int bytesPerSample = blockAlign / channels;
        // Trims a partial block at the end so no frame splits a sample; the last frame may still
        // be shorter than frameBytes.
        dataSize -= dataSize % blockAlign;
        setFrames((dataSize + frameBytes - 1) / frameBytes);
        for (int i = 0; i < numFrames; i++) {
            frameOffsets[i] = dataOffset + i * frameBytes;
            frameSizes[i] = Math.min(frameBytes, dataSize - i * frameBytes);
            double sum = 0;
            for (int p = frameOffsets[i]; p < frameOffsets[i] + frameSizes[i]; p += bytesPerSample) {
                double v = pcmValue(p, bytesPerSample, formatTag == 3);
                sum += v * v;
            }
            // RMS over every sample of every channel in the frame.
            frameGains[i] = (int) Math.sqrt(sum / Math.max(1, frameSizes[i] / bytesPerSample));
            // Checked every 1000 frames; on cancel, frames up to and including i are kept.
            if (i % 1000 == 999 && !progress(listener, i, numFrames)) {
                resizeFrames(i + 1);
                break;
            }
        }
    }

    /**
     * A sample on the 16-bit scale.
     */
    private double pcmValue(int p, int bytes, boolean floating) {
        switch (bytes) {
            case 1:
                // 8-bit samples are unsigned around 128: 128 maps to 0 and 255 to 32512.
                return ((data[p] & 0xFF) - 128) * 256.0;
            case 2:
                return (short) le16(data, p);
            case 3:
                // The top byte stays signed, so the 24-bit value is sign-extended, then scaled
                // down by 256.
                return ((data[p + 2] << 16) | ((data[p + 1] & 0xFF) << 8) | (data[p] & 0xFF)) / 256.0;
            default:
                // Four-byte samples are floats in -1..1 scaled by 32767, or 32-bit integers scaled
                // down by 65536.
                return floating ? Float.intBitsToFloat(le32(data, p)) * 32767.0 : le32(data, p) / 65536.0;
        }
    }

    private void writeWavHeader(OutputStream out, long bytes) throws IOException {
        // The fmt body is written as loaded, padded to even length; a 16-byte fmt gives a 44-byte
        // header.
        int fmt = header.length + (header.length & 1);
        byte[] head = new byte[20 + fmt + 8];
        System.arraycopy("RIFF".getBytes("US-ASCII"), 0, head, 0, 4);
        // RIFF size counts WAVE, the fmt chunk with its header, the data chunk header, the data
        // and its pad byte; the data chunk's own size excludes the pad.
        putLe32(head, 4, (int) (4 + 8 + fmt + 8 + bytes + (bytes & 1)));
        System.arraycopy("WAVEfmt ".getBytes("US-ASCII"), 0, head, 8, 8);
        putLe32(head, 16, header.length);
        System.arraycopy(header, 0, head, 20, header.length);
        System.arraycopy("data".getBytes("US-ASCII"), 0, head, 20 + fmt, 4);
        putLe32(head, 24 + fmt, (int) bytes);
        out.write(head);
    }

    // ---- MP4 / M4A with AAC (ISO/IEC 14496-12, 14496-14, 14496-3) ----

    /**
     * Finds the box at the end of a path such as "moov/trak", returning {start, body, end}.
     */
    private int[] box(int start, int end, String path) {
        // Each path element is searched among the boxes inside the previous match's body; a name
        // missing at any level returns null.
        String[] names = path.split("/");
        int[] found = null;
        for (String name : names) {
            found = null;
            for (int p = start; p + 8 <= end; ) {
                long size = u32(data, p) & 0xFFFFFFFFL;
                int body = p + 8;
                // Size 1 means a 64-bit size follows the type; size 0 means the box runs to the
                // end of the enclosing range.
                if (size == 1 && p + 16 <= end) {
                    size = ((long) u32(data, p + 8) << 32) | (u32(data, p + 12) & 0xFFFFFFFFL);
                    body = p + 16;
                } else if (size == 0) {
                    size = end - p;
                }
                // A size smaller than the box's own header stops the scan, so a zero size cannot
                // loop.
                if (size < body - p) {
                    break;
                }
                // Ends are clipped to the parent, so a box claiming more bytes than remain still
                // ends inside the range.
                int boxEnd = (int) Math.min(end, p + size);
                if (tag(data, p + 4, name)) {
                    found = new int[]{p, body, boxEnd};
                    break;
                }
                p = boxEnd;
            }
            if (found == null) {
                return null;
            }
            start = found[1];
            end = found[2];
        }
        return found;
    }

    private void parseMp4(ProgressListener listener) throws IOException {
        int[] moov = box(0, data.length, "moov");
        int[] stbl = null;
        int[] mdhd = null;
        // Takes the first trak whose handler type is soun; other tracks are skipped.
        for (int p = moov == null ? 0 : moov[1]; moov != null && p < moov[2]; ) {
            int[] trak = box(p, moov[2], "trak");
            if (trak == null) {
                break;
            }
            int[] hdlr = box(trak[1], trak[2], "mdia/hdlr");
            // The handler type follows version, flags and a 4-byte predefined field, hence body +
            // 8.
            if (hdlr != null && tag(data, hdlr[1] + 8, "soun")) {
                stbl = box(trak[1], trak[2], "mdia/minf/stbl");
                mdhd = box(trak[1], trak[2], "mdia/mdhd");
                break;
            }
            p = trak[2];
        }
        int[] stsd = stbl == null ? null : box(stbl[1], stbl[2], "stsd");
        // stsd's body has version, flags and entry count before the first sample entry, whose type
        // sits 12 bytes in; only mp4a entries pass.
        if (stsd == null || mdhd == null || !tag(data, stsd[1] + 12, "mp4a")) {
            throw new IOException("No AAC track in " + file);
        }
        // The whole stsd box is kept and copied unchanged into every MP4 this editor writes.
        header = Arrays.copyOfRange(data, stsd[0], stsd[2]);
        int entry = stsd[1] + 8;
        // Channels sit 24 bytes into the sample entry, after its box header, reserved bytes and
        // data reference index; esds is searched from byte 36, past the audio fields.
        channels = u16(data, entry + 24);
        for (int p = entry + 36; p + 4 <= stsd[2]; p++) {
            if (tag(data, p, "esds")) {
                decoderConfig = audioSpecificConfig(p + 8, stsd[2]);
                break;
            }
        }
        // Sample rate comes from the media timescale, at 20 bytes with version 1 64-bit times and
        // at 12 otherwise.
        sampleRate = u32(data, mdhd[1] + (data[mdhd[1]] == 1 ? 20 : 12));
        int[] stts = box(stbl[1], stbl[2], "stts");
        // The first stts entry's delta, when there is an entry, is the frame length.
        samplesPerFrame = stts != null && u32(data, stts[1] + 4) > 0 ? u32(data, stts[1] + 12) : 1024;

        int[] stsz = box(stbl[1], stbl[2], "stsz");
        int[] stsc = box(stbl[1], stbl[2], "stsc");
        int[] stco = box(stbl[1], stbl[2], "stco");
        int[] co64 = box(stbl[1], stbl[2], "co64");
        if (stsz == null || stsc == null || (stco == null && co64 == null)) {
            throw new IOException("No sample table in " + file);
        }
        // A nonzero fixed size applies to every sample; otherwise per-sample sizes start at body +
        // 12.
        int fixedSize = u32(data, stsz[1] + 4);
        setFrames(u32(data, stsz[1] + 8));
        int chunks = u32(data, (stco != null ? stco : co64)[1] + 4);
        int runs = u32(data, stsc[1] + 4);
        int sample = 0;
        long bytes = 0;
        // Each stsc run gives a 1-based first chunk and a per-chunk count lasting until the next
        // run's first chunk, or the last chunk. Runs (1, 10) and (3, 5) over 4 chunks give 10, 10,
        // 5, 5 samples, laid out back to back within each chunk.
        for (int r = 0; r < runs; r++) {
            int run = stsc[1] + 8 + r * 12;
            int firstChunk = u32(data, run) - 1;
            int lastChunk = r + 1 < runs ? u32(data, run + 12) - 1 : chunks;
            int perChunk = u32(data, run + 4);
            for (int c = firstChunk; c < lastChunk && sample < numFrames; c++) {
                // stco holds 32-bit chunk offsets, co64 64-bit ones.
                long offset = stco != null ? u32(data, stco[1] + 8 + c * 4) & 0xFFFFFFFFL
                        : ((long) u32(data, co64[1] + 8 + c * 8) << 32) | (u32(data, co64[1] + 12 + c * 8) & 0xFFFFFFFFL);
                for (int k = 0; k < perChunk && sample < numFrames; k++, sample++) {
                    int size = fixedSize != 0 ? fixedSize : u32(data, stsz[1] + 12 + sample * 4);
                    // A frame past the file's end fails the whole load instead of being clamped.
                    if (offset + size > data.length) {
                        throw new IOException("Truncated MP4 file: " + file);
                    }
                    frameOffsets[sample] = (int) offset;
                    frameSizes[sample] = size;
                    frameGains[sample] = aacGlobalGain((int) offset, size);
                    offset += size;
                    bytes += size;
                }
            }
            // Reported once per stsc run; cancelling keeps the samples mapped so far.
            if (!progress(listener, sample, numFrames)) {
                break;
            }
        }
        resizeFrames(sample);
        // 43 frames of 1024 at 44100 Hz last about 1 s; payload bits over that give the bitrate.
        double seconds = (double) sample * samplesPerFrame / sampleRate;
        bitrate = seconds > 0 ? (int) (bytes * 8 / seconds / 1000) : 0;
    }

    /**
     * The DecoderSpecificInfo inside an esds box body: ES_Descriptor, DecoderConfigDescriptor,
     * then the AudioSpecificConfig bytes.
     */
    private byte[] audioSpecificConfig(int p, int end) {
        // Skips the esds version and flags, then walks descriptors: a tag byte and a length of up
        // to four 7-bit bytes, continuing while the top bit is set.
        p += 4;
        while (p + 2 < end) {
            int descriptor = data[p++] & 0xFF;
            int length = 0;
            for (int i = 0; i < 4; i++) {
                int b = data[p++] & 0xFF;
                length = (length << 7) | (b & 0x7F);
                if ((b & 0x80) == 0) {
                    break;
                }
            }
            // ES_Descriptor has a 2-byte ES_ID and a flags byte, then optional fields chosen by
            // the flags; the walk then enters its nested descriptors instead of skipping them.
            if (descriptor == 3) {
                int flags = data[p + 2] & 0xFF;
                p += 3 + ((flags & 0x80) != 0 ? 2 : 0) + ((flags & 0x20) != 0 ? 2 : 0);
                if ((flags & 0x40) != 0) {
                    p += 1 + (data[p] & 0xFF);
                }
            } else if (descriptor == 4) {
                // DecoderConfigDescriptor has 13 fixed bytes before its nested
                // DecoderSpecificInfo.
                p += 13;
            } else if (descriptor == 5) {
                // Clamped to the box end; when tag 5 never appears the result is empty, and two
                // such files compare equal in canJoin.
                return Arrays.copyOfRange(data, p, Math.min(end, p + length));
            } else {
                p += length;
            }
        }
        return new byte[0];
    }

    /**
     * The global_gain of the first channel element of an AAC raw_data_block, or 0.
     */
    private int aacGlobalGain(int offset, int size) {
        // Reads 3 bits of element id and 4 of instance tag; ids 0 and 3 begin directly with a
        // channel stream, whose first field is global_gain.
        int p = offset * 8;
        int end = (offset + size) * 8;
        int element = bits(data, p, 3);
        p += 3 + 4;
        // A channel pair with a common window carries ics_info and the M/S mask before the first
        // channel's global_gain; without one, global_gain follows at once.
        if (element == 1 && p < end && bits(data, p++, 1) == 1) {
            // common window: ics_info, then ms_mask_present
            int windowSequence = bits(data, p + 1, 2);
            // Reserved bit, window sequence and window shape take 4 bits.
            p += 4;
            int maxSfb;
            int groups = 1;
            // Eight short windows: 4-bit max_sfb and 7 grouping bits, where each 0 bit starts a
            // new group.
            if (windowSequence == 2) {
                maxSfb = bits(data, p, 4);
                for (int i = 0; i < 7; i++) {
                    groups += 1 - bits(data, p + 4 + i, 1);
                }
                p += 11;
            } else {
                maxSfb = bits(data, p, 6);
                // With prediction data present the gain is reported as 0 instead of parsing
                // further.
                if (bits(data, p + 6, 1) == 1) {
                    return 0;
                }
                p += 7;
            }
            int msMask = bits(data, p, 2);
            // ms_mask_present 1 adds one mask bit per group and band.
            p += 2 + (msMask == 1 ? groups * maxSfb : 0);
        } else if (element != 0 && element != 3) {
            // Other element types report gain 0.
            return 0;
        }
        // Gives 0 when the gain would lie past the frame end.
        return p + 8 <= end ? bits(data, p, 8) : 0;
    }

    private void writeMp4Header(OutputStream out, Part[] parts, int count, long bytes) throws IOException {
        ByteArrayOutputStream sizes = new ByteArrayOutputStream();
        // stsz body: version and flags, a fixed size of 0 and the sample count patched below, then
        // one 4-byte size per frame across all parts.
        sizes.write(new byte[12]);
        byte[] entry = new byte[4];
        for (Part p : parts) {
            for (int i = p.from; i < p.to; i++) {
                putInt(entry, 0, p.src.frameSizes[i]);
                sizes.write(entry);
            }
        }
        byte[] stsz = sizes.toByteArray();
        putInt(stsz, 8, count);
        // Durations are in samples since the timescale is the sample rate: 100 frames of 1024 give
        // 102400.
        int duration = count * samplesPerFrame;
        byte[] ftyp = mp4Box("ftyp", "M4A ".getBytes("US-ASCII"), ints(0x200),
                "M4A mp42isom".getBytes("US-ASCII"));
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] stco = ints(0, 1, 0);
        // The copied stsd box comes first, then one stts entry for all frames, one stsc run
        // placing every frame in chunk 1, the sizes, and stco with one zero offset patched after
        // moov is built.
        byte[] stbl = mp4Box("stbl", header,
                mp4Box("stts", ints(0, 1, count, samplesPerFrame)),
                mp4Box("stsc", ints(0, 1, 1, count, 1)),
                mp4Box("stsz", stsz),
                mp4Box("stco", stco));
        byte[] minf = mp4Box("minf", mp4Box("smhd", ints(0, 0)),
                mp4Box("dinf", mp4Box("dref", ints(0, 1), mp4Box("url ", ints(1)))), stbl);
        byte[] mdia = mp4Box("mdia",
                mp4Box("mdhd", ints(0, 0, 0, sampleRate, duration, 0x55C40000)),
                mp4Box("hdlr", ints(0, 0), "soun".getBytes("US-ASCII"), ints(0, 0, 0),
                        "SoundHandler\0".getBytes("US-ASCII")),
                minf);
        byte[] trak = mp4Box("trak",
                mp4Box("tkhd", ints(7, 0, 0, 1, 0, duration, 0, 0, 0, 0x01000000), matrix, ints(0, 0)),
                mdia);
        byte[] moov = mp4Box("moov",
                mp4Box("mvhd", ints(0, 0, 0, sampleRate, duration, 0x10000, 0x01000000, 0, 0), matrix,
                        ints(0, 0, 0, 0, 0, 0, 2)),
                trak);
        // The single chunk starts after ftyp, moov and the mdat header. stco is the last box of
        // each level, so its one offset is moov's last four bytes.
        putInt(moov, moov.length - 4, ftyp.length + moov.length + 8);
        out.write(ftyp);
        out.write(moov);
        byte[] mdat = new byte[8];
        // mdat's size covers its 8-byte header and all frame bytes, which write copies right after
        // it.
        putInt(mdat, 0, (int) (8 + bytes));
        System.arraycopy("mdat".getBytes("US-ASCII"), 0, mdat, 4, 4);
        out.write(mdat);
    }

    /**
     * Writes a placeholder size, the type and each part in order, then patches the size to the
     * total length including the header.
     */
    private static byte[] mp4Box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[4]);
        out.write(type.getBytes("US-ASCII"));
        for (byte[] part : parts) {
            out.write(part);
        }
        byte[] box = out.toByteArray();
        putInt(box, 0, box.length);
        return box;
    }

    /**
     * Big-endian 32-bit values, the byte order of every MP4 field written here.
     */
    private static byte[] ints(int... values) {
        byte[] b = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            putInt(b, i * 4, values[i]);
        }
        return b;
    }

    // ---- Decoded audio, written as AAC through MediaCodec and MediaMuxer ----

    private void encode(File outputFile, Part[] parts) throws IOException {
        // Output is always AAC-LC at 64 kbps per channel, with the source rate and channels,
        // whatever the original codec.
        MediaFormat format = MediaFormat.createAudioFormat(AAC_MIME, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * channels);
        MediaCodec codec = MediaCodec.createEncoderByType(AAC_MIME);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        MediaMuxer muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int track = -1;
        int part = 0;
        // sample indexes interleaved shorts of the current part's source: frame f starts at f *
        // samplesPerFrame * channels.
        int sample = parts[0].from * samplesPerFrame * channels;
        long fed = 0;
        boolean inputDone = false;
        int idle = 0;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (idle < 100) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(in);
                        buffer.clear();
                        ShortBuffer shorts = buffer.order(ByteOrder.nativeOrder()).asShortBuffer();
                        // Fills each input buffer from consecutive parts in whole multiples of
                        // channels, so no sample frame is split; a part's end is clipped to its
                        // source's PCM length, whose last frame may be short.
                        while (shorts.remaining() >= channels && part < parts.length) {
                            Part p = parts[part];
                            int end = Math.min(p.src.pcm.length, p.to * samplesPerFrame * channels);
                            int n = Math.min(end - sample, shorts.remaining() - shorts.remaining() % channels);
                            if (n > 0) {
                                shorts.put(p.src.pcm, sample, n);
                                sample += n;
                            }
                            // When a part is used up, the next part's start is loaded; empty parts
                            // pass through without writing.
                            if (sample >= end && ++part < parts.length) {
                                sample = parts[part].from * samplesPerFrame * channels;
                            }
                        }
                        int size = shorts.position() * 2;
                        // Time counts sample frames fed so far: after 44100 frames at 44100 Hz the
                        // next buffer starts at 1,000,000 us.
                        long time = fed * 1000000L / sampleRate;
                        fed += shorts.position() / channels;
                        // The buffer holding the last samples also carries end of stream, so no
                        // separate empty buffer is queued.
                        inputDone = part >= parts.length;
                        codec.queueInputBuffer(in, 0, size, time,
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer can only start once the encoder reports its output format; output
                    // before that finds no track and is dropped.
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (out >= 0) {
                    idle = 0;
                    // Codec config buffers are skipped because the track format already holds
                    // them.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                        ByteBuffer buffer = codec.getOutputBuffer(out);
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        muxer.writeSampleData(track, buffer, info);
                    }
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                } else if (inputDone) {
                    idle++;
                }
            }
        } finally {
            codec.stop();
            codec.release();
            // Stops the muxer only if it was started; release always runs.
            if (track >= 0) {
                muxer.stop();
            }
            muxer.release();
        }
    }

    // ---- Bytes and bits ----

    private static String extensionOf(String path) {
        // Takes the text after the last dot, lower-cased; a name with no dot matches no extension.
        int dot = path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(dot + 1).toLowerCase();
    }

    /**
     * Returns false instead of throwing when the tag would run past the array; bytes are compared
     * to the string's chars, so only ASCII tags match.
     */
    private static boolean tag(byte[] b, int p, String tag) {
        if (p + tag.length() > b.length) {
            return false;
        }
        for (int i = 0; i < tag.length(); i++) {
            if (b[p + i] != tag.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Big-endian and signed: callers mask with 0xFFFFFFFFL where a value can exceed 2^31 - 1.
     */
    private static int u32(byte[] b, int p) {
        return ((b[p] & 0xFF) << 24) | ((b[p + 1] & 0xFF) << 16) | ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
    }

    private static int u16(byte[] b, int p) {
        return ((b[p] & 0xFF) << 8) | (b[p + 1] & 0xFF);
    }

    /**
     * Little-endian, as RIFF fields are.
     */
    private static int le32(byte[] b, int p) {
        return (b[p] & 0xFF) | ((b[p + 1] & 0xFF) << 8) | ((b[p + 2] & 0xFF) << 16) | ((b[p + 3] & 0xFF) << 24);
    }

    private static int le16(byte[] b, int p) {
        return (b[p] & 0xFF) | ((b[p + 1] & 0xFF) << 8);
    }

    private static void putInt(byte[] b, int p, int v) {
        b[p] = (byte) (v >>> 24);
        b[p + 1] = (byte) (v >>> 16);
        b[p + 2] = (byte) (v >>> 8);
        b[p + 3] = (byte) v;
    }

    private static void putLe32(byte[] b, int p, int v) {
        b[p] = (byte) v;
        b[p + 1] = (byte) (v >>> 8);
        b[p + 2] = (byte) (v >>> 16);
        b[p + 3] = (byte) (v >>> 24);
    }

    /**
     * Reads count bits most significant first from any bit position; bits past the array end read
     * as 0, so a truncated frame yields zeros instead of an exception. Bit 4, count 8 takes the
     * low half of byte 0 and the high half of byte 1.
     */
    private static int bits(byte[] b, int bit, int count) {
        int v = 0;
        for (int i = bit; i < bit + count; i++) {
            v = (v << 1) | (i >> 3 < b.length ? (b[i >> 3] >> (7 - (i & 7))) & 1 : 0);
        }
        return v;
    }

    /**
     * Writes the low count bits of v most significant first, setting or clearing each bit and
     * leaving neighbouring bits unchanged.
     */
    private static void putBits(byte[] b, int bit, int count, int v) {
        for (int i = 0; i < count; i++) {
            int at = bit + i;
            int mask = 1 << (7 - (at & 7));
            if (((v >> (count - 1 - i)) & 1) != 0) {
                b[at >> 3] |= mask;
            } else {
                b[at >> 3] &= ~mask;
            }
        }
    }
}
