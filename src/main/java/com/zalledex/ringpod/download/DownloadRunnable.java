package com.zalledex.ringpod.download;

import com.liulishuo.okdownload.DownloadTask;

import java.io.File;

/**
 * Builds a download task for url into the folder and sends its events to
 * DownloadTaskListener. The activity's ringtone path is also passed to the builder.
 */
class DownloadRunnable implements Runnable {

    final DownloadClickListener clickListener;
    final String url;
    final File dir;

    DownloadRunnable(DownloadClickListener clickListener, String url, File dir) {
        this.clickListener = clickListener;
        this.url = url;
        this.dir = dir;
    }

    @Override
    public void run() {
        DownloadTask downloadTask = new DownloadTask.Builder(url, dir)
                .setFilename(clickListener.activity.ringtoneUrl)
                .setMinIntervalMillisCallbackProcess(30)
                .setPassIfAlreadyCompleted(false)
                .build();

        downloadTask.enqueue(new DownloadTaskListener(this));
    }

}
