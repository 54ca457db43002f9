package com.zalledex.ringpod.download;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.zalledex.ringpod.MusicPicker;
import com.zalledex.ringpod.R;
import com.zalledex.ringpod.host.Device;
import com.zalledex.ringpod.host.Start;
import com.zalledex.ringpod.util.AppConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchRunTest {
    @Test public void run() throws Exception {
        System.out.println("RUN server=" + AppConfig.ringtoneServer + " bucket=" + AppConfig.ringtoneBucket);
        Device.prepare();
        Robolectric.setupContentProvider(OkDownloadProvider.class, "com.zalledex.ringpod.com.liulishuo.okdownload");
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(len(s), 0));
        MusicPicker picker = Robolectric.buildActivity(MusicPicker.class).setup().get();
        shadowOf(picker).clickMenuItem(R.id.action_music);
        RingtoneListActivity list = Robolectric.buildActivity(RingtoneListActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        RecyclerView rows = list.findViewById(R.id.rvRingtone);
        Start.waitFor(() -> list.adapter.getItemCount() == 6);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        System.out.println("RUN rows " + list.adapter.getItemCount() + " page=" + ReflectionHelpers.getField(list, "page"));
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.view.View v = rows.getChildAt(i);
            System.out.println("RUN row " + ((TextView) v.findViewById(R.id.row_title)).getText() + " | " + ((TextView) v.findViewById(R.id.row_artist)).getText() + " | " + ((TextView) v.findViewById(R.id.duration)).getText());
        }
        Start.writePng(list, new File("/tmp/online-list.png"));
        long down = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 300, 0));
        for (int i = 1; i <= 10; i++) rows.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 100, MotionEvent.ACTION_MOVE, 100, 300 - i * 20, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_UP, 100, 100, 0));
        Start.waitFor(() -> ReflectionHelpers.getField(list, "status").toString().equals("NO_RECORD"));
        System.out.println("RUN after scroll status=" + ReflectionHelpers.getField(list, "status") + " rows=" + list.adapter.getItemCount() + " hasMore=" + ReflectionHelpers.getField(list, "hasMoreRecords"));
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Start.waitFor(() -> list.mediaPlayer.isPlaying());
        System.out.println("RUN preview playing=" + list.mediaPlayer.isPlaying() + " source=" + shadowOf(list.mediaPlayer).getDataSource() + " duration=" + list.mediaPlayer.getDuration());
        Start.writePng(list, new File("/tmp/online-list-playing.png"));
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Start.waitFor(() -> shadowOf(list.mediaPlayer).getState() == ShadowMediaPlayer.State.IDLE);
        System.out.println("RUN preview after 2nd tap state=" + shadowOf(list.mediaPlayer).getState() + " playingId=" + list.playingId);
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivChoice).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        RingtoneDetailActivity detail = Robolectric.buildActivity(RingtoneDetailActivity.class, intent).setup().get();
        Start.waitFor(() -> detail.playbackState == RingtoneDetailActivity.PlaybackState.PLAY);
        System.out.println("RUN detail " + detail.playbackState + " title=" + detail.getTitle());
        Thread.sleep(300); shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        System.out.println("RUN detail progress=" + detail.progressText.getText() + " state=" + detail.playbackState);
        Start.writePng(detail, new File("/tmp/online-detail.png"));
        detail.findViewById(R.id.ibPlay).performClick();
        System.out.println("RUN after pause " + detail.playbackState);
        detail.findViewById(R.id.ibPlay).performClick();
        System.out.println("RUN after resume " + detail.playbackState);
        detail.findViewById(R.id.ibInfo).performClick();
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("RUN info title=" + shadowOf(d).getTitle() + " text=" + ((TextView) shadowOf(d).getView()).getText().toString().replace('\n','/'));
        for (android.text.style.URLSpan s : ((android.text.Spanned) ((TextView) shadowOf(d).getView()).getText()).getSpans(0, 999, android.text.style.URLSpan.class)) System.out.println("RUN link " + s.getURL());
        Start.writePng(detail, new File("/tmp/online-info.png"));
        d.dismiss();
        detail.findViewById(R.id.ibDownload).performClick();
        Start.waitFor(() -> detail.playbackState == RingtoneDetailActivity.PlaybackState.IDLE && detail.infoText.getText().toString().contains("complete"));
        System.out.println("RUN download info=" + detail.infoText.getText().toString().replace('\n','/') + " progress=" + detail.progressText.getText());
        File saved = new File(AppConfig.downloadPath, "tone2.mp3");
        System.out.println("RUN saved " + saved + " " + saved.length() + " equal=" + java.util.Arrays.equals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(new File("/tmp/online-data/tone2.mp3").toPath())));
        Start.writePng(detail, new File("/tmp/online-downloaded.png"));
    }
    static int len(DataSource s) {
        String url = ReflectionHelpers.getField(s, "dataSource");
        try (InputStream in = new URL(url).openStream()) {
            File c = File.createTempFile("s", ".mp3"); Files.copy(in, c.toPath(), StandardCopyOption.REPLACE_EXISTING); return Device.lengthMillis(c.getPath());
        } catch (Exception e) { e.printStackTrace(System.out); System.out.println("RUN len fail " + url); return 0; }
    }
}
