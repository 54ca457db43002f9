/*
 * Starts a ringtone download on click: playback is halted, the activity enters DOWNLOAD state, the
 * download folder is created if absent, and a new thread runs a DownloadRunnable with the full
 * URL.
 */
package com.zalledex.ringpod.download;

import android.view.View;

import com.zalledex.ringpod.R;
import com.zalledex.ringpod.util.AppConfig;

import java.io.File;

class DownloadClickListener implements View.OnClickListener {

    final RingtoneDetailActivity activity;

    DownloadClickListener(RingtoneDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.stopPlayback();
        // Set after stopPlayback, which resets the state to IDLE, so the progress timer and any
        // stream still preparing see DOWNLOAD.
        activity.playbackState = RingtoneDetailActivity.PlaybackState.DOWNLOAD;
        activity.infoText.setText(activity.getString(R.string.text_download));
        activity.infoText.setTextSize(20);
        String url = AppConfig.ringtoneBucket + activity.ringtoneUrl;

        File dir = new File(AppConfig.downloadPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        new Thread(new DownloadRunnable(this, url, dir)).start();
    }

}
