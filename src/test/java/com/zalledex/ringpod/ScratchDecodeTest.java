package com.zalledex.ringpod;
import com.zalledex.ringpod.soundfile.AudioEditor;

import android.media.MediaFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScratchDecodeTest {
    @Test
    public void run() throws Exception {
        File f = new File("/tmp/eng/x.flac");
        Files.write(f.toPath(), new byte[100]);
        int rate = 8000;
        ByteBuffer pcm = ByteBuffer.allocate(rate * 20).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < rate * 10; i++) pcm.putShort((short) (12000 * Math.sin(2 * Math.PI * (300 + 100 * (i / rate)) * i / rate)));
        MediaFormat fmt = MediaFormat.createAudioFormat("audio/flac", rate, 1);
        fmt.setLong(MediaFormat.KEY_DURATION, 10000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getPath()), fmt, pcm.array());
        ShadowMediaCodec.CodecConfig pass = new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder("audio/flac", pass);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", pass);
        AudioEditor e = AudioEditor.loadMp4(f.getPath(), d -> true);
        System.out.println("frames=" + e.getNumFrames() + " sr=" + e.getSampleRate() + " ch=" + e.getChannels() + " spf=" + e.getSamplesPerFrame() + " samples=" + e.getSamples().length + " gain=" + e.getFrameGains()[5]);
        File out = new File("/tmp/eng/out/dec.m4a");
        System.out.println("write " + e.writeFramesToFile(out, 100, 150) + " len=" + out.length());
        e.copyRange(0, 100);
        AacPlayer p = new AacPlayer(e);
        p.setCompletionListener(() -> System.out.println("completed"));
        p.seekTo(8000);
        p.play();
        Thread.sleep(300);
        System.out.println("pos " + p.getCurrentPosition() + " playing " + p.isPlaying());
        Thread.sleep(3000);
        System.out.println("pos " + p.getCurrentPosition() + " playing " + p.isPlaying());
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        p.seekTo(1000); p.play(); Thread.sleep(100); p.pause();
        System.out.println("paused pos " + p.getCurrentPosition() + " playing " + p.isPlaying());
        p.stop();
        p.release();
        System.out.println("paste " + e.writePositionToFile(out, 200, e.getOutputSetting()) + " len=" + out.length());
    }
}
