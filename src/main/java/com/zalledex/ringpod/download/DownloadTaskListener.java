/*
 * Relays okdownload task events to the detail screen: a start clears the seek bar, each progress
 * callback sets the bar and the percentage text, and a completed end tells the activity where the
 * file went. It reaches the activity through the runnable and click listener that created it,
 * sharing their fields.
 */
package com.zalledex.ringpod.download;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;

import java.util.List;
import java.util.Map;

class DownloadTaskListener extends DownloadListener4WithSpeed {

    final DownloadRunnable runnable;

    DownloadTaskListener(DownloadRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void taskStart(DownloadTask task) {
        // The bar may still hold a loading-sweep or playback value, so the download starts it from
        // zero.
        runnable.clickListener.activity.seekBar.setCurProcess(0);
    }

    @Override
    public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, SpeedCalculator model) {
        // Canceled or failed ends report nothing, so the activity keeps its DOWNLOAD state and
        // download text.
        if (EndCause.COMPLETED == cause) {
            // The folder path is shown, not the file path; the file itself is named after the
            // ringtone path set in DownloadRunnable.
            runnable.clickListener.activity.onDownloadComplete(runnable.dir.getPath());
        }
    }

    /**
     * Block, connection and info callbacks stay empty; only task start, progress and end drive the
     * screen.
     */
    @Override
    public void blockEnd(DownloadTask task, int blockIndex, BlockInfo info, SpeedCalculator model) {

    }

    /**
     * The task's total length serves as the seek bar max and as the percent base: 50 of 200 gives 25,
     * truncated to int for display. Completion is reported once, by taskEnd.
     */
    @Override
    public void progress(DownloadTask task, long currentOffset, SpeedCalculator model) {
        long total = task.getInfo().getTotalLength();
        // Total length is cast to int for the bar, and the max is set again on every progress
        // callback.
        runnable.clickListener.activity.seekBar.setMaxProcess((int) total);
        float percent = currentOffset / (float) task.getInfo().getTotalLength() * 100.0f;
        runnable.clickListener.activity.seekBar.setCurProcess((int) currentOffset);
        runnable.clickListener.activity.progressText.setText((int) percent + "%");
        runnable.clickListener.activity.progressText.setTextSize(30);
    }

    @Override
    public void progressBlock(DownloadTask task, int blockIndex, long currentOffset, SpeedCalculator model) {

    }

    @Override
    public void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint, Listener4SpeedAssistExtend.Listener4SpeedModel model) {

    }

    @Override
    public void connectStart(DownloadTask task, int responseCode, Map<String, List<String>> responseHeaderFields) {

    }

    @Override
    public void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaderFields) {

    }

}
