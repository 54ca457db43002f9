package com.zalledex.ringpod.download;

import android.os.Looper;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener2;
import com.zalledex.ringpod.host.RingtoneServer;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import java.io.File;
import java.nio.file.Files;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchOnlineTest {
    @Test
    public void run() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        com.liulishuo.okdownload.core.Util.enableConsoleLog();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("UNCAUGHT in " + t); e.printStackTrace(System.out); });
        Robolectric.setupContentProvider(OkDownloadProvider.class, "x.okdownload");
        File root = Files.createTempDirectory("srv").toFile();
        Files.write(new File(root, "a.mp3").toPath(), new byte[5000]);
        HttpServer server = RingtoneServer.start(root, 0);
        File dir = Files.createTempDirectory("dl").toFile();
        DownloadTask task = new DownloadTask.Builder("http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3", dir)
            .setFilename("a.mp3").setMinIntervalMillisCallbackProcess(30).setPassIfAlreadyCompleted(false).build();
        final boolean[] done = {false};
        task.enqueue(new DownloadListener2() {
            public void taskStart(DownloadTask t) { System.out.println("START"); }
            public void taskEnd(DownloadTask t, EndCause cause, Exception real) { System.out.println("END " + cause + " " + real); if (real != null) real.printStackTrace(System.out); done[0] = true; }
        });
        for (int i = 0; i < 200 && !done[0]; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        System.out.println("LEN " + new File(dir, "a.mp3").length() + " done " + done[0]);
        server.stop(0);
    }
}
