/*
 * Shows one ringtone named by the intent: it streams it with MediaPlayer, shows the position on a
 * circular seek bar, lets the user pause, resume, view credits and download, and shows a banner
 * ad. playbackState is shared by the play button, DownloadClickListener, the timer tasks and the
 * prepared callback. Two timers feed progressHandler: a loading sweep while the stream prepares
 * and a 100 ms position poll once it plays. Stream setup runs on its own thread, and download
 * progress arrives through DownloadTaskListener into the package-private seekBar and text fields.
 */
package com.zalledex.ringpod.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.zalledex.ringpod.R;
import com.zalledex.ringpod.util.AppConfig;

import io.feeeei.circleseekbar.CircleSeekBar;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class RingtoneDetailActivity extends Activity implements MediaPlayer.OnCompletionListener {

    /**
     * Appended to AppConfig.ringtoneBucket for both the stream and download URLs, and used as the
     * downloaded file's name.
     */
    String ringtoneUrl;
    CircleSeekBar seekBar;
    TextView infoText;
    TextView progressText;
    private ImageButton downloadButton;
    private ImageButton infoButton;
    private ImageButton playButton;
    private MediaPlayer mediaPlayer;
    private Timer loadingTimer;
    private Timer progressTimer;
    private String title;
    private int length;
    private String author;
    private String link;
    private String license;
    private AdView adView;
    private FrameLayout adContainer;
    PlaybackState playbackState = PlaybackState.IDLE;
    /**
     * The loading task raises this by 2 and wraps it to 0 on reaching 100, so it sends 2, 4, ...
     * 98, 0 in turn.
     */
    private int loadingProgress = 0;

    /**
     * Puts the ad view into the container, replacing anything there, then sizes it to the screen
     * width and requests a banner; the listed devices get test ads. Must run after onCreate has
     * set adView and adContainer.
     */
    private void loadAd() {

        adView.setAdUnitId(getString(R.string.adaptive_banner_ad_unit_id));
        adContainer.removeAllViews();
        adContainer.addView(adView);


        // Devices that receive test ads.
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("9FA33A3C00F9A7E36F1FE57F336CAD1F");
        testDeviceIds.add("C9B77239D3D4E4D839582CCB88225B99");
        testDeviceIds.add("5D57D3BB34BAF8EEF10E4E398EA5210B");
        testDeviceIds.add("DF30721B128E952CF4C1E203401348F0");
        testDeviceIds.add("C04D033CFB8C2B3E595606933CD522A0");
        testDeviceIds.add("D9693244A63D46F2F80694D152B352AE");
        testDeviceIds.add("2D3DFCFBB3A2A3EAA9B3EB3B1246CD76");
        testDeviceIds.add("2D3FB257AFC9941644D4BE8A6ED68AD6");
        testDeviceIds.add("45DF61E68FEDA604DF206D172C192FA5");
        testDeviceIds.add("5A47EC1DCB60E913E74E9EAE132DFD77");
        testDeviceIds.add("59F552073B2643D83BE8711E77DBD7B7");
        testDeviceIds.add("EC63AE284733CF5CF66479B9BB6B8C02");
        testDeviceIds.add("62226CF1573B20E802EA3C0DC14578B6");
        testDeviceIds.add("B346A34096EFA107C826D8CBC34F9755");
        testDeviceIds.add("EF4F8AA81D306A01C597C8812BDD78FF");
        testDeviceIds.add("C013DDB120A2663B17D055AD3E8F8E08");
        testDeviceIds.add("536384E02BCA4D2C3FC7461C06689E86");
        testDeviceIds.add("AFE9F308F6E49691F4EE5BBB0DA035C3");
        testDeviceIds.add("8F7A56259448A9A52FC9A689CF72DBE4");
        testDeviceIds.add("10492791AA67C8EBB99AD6D357C37511");
        testDeviceIds.add("1EA208A7CB3691934F953F09D10B9C4C");
        testDeviceIds.add("6C3A174931701D6D0CEC13BD70D028DF");
        testDeviceIds.add("BD1531E13BA8617998DE6A624F1195E8");
        testDeviceIds.add("C8D2120766008E083EC35F50F5FA56A7");
        testDeviceIds.add("7C8A575E8A95ADA319BD64250703A68C");
        testDeviceIds.add("9B462AC6764D9B94627CF41ED220BF11");
        testDeviceIds.add("6BCAB044E76D12209CCF12F718C7D332");
        testDeviceIds.add("216372061892BBF2A05FCB44B7F8433B");
        testDeviceIds.add("855A1B1571B2456426554B706ADF68C7");

        // The configuration is global to the ads SDK, so it applies to every later request, not
        // only this banner.
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        // The size is set before loadAd, as the ad view needs one to load.
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    /**
     * STREAM while the player prepares, PLAY or PAUSE after it starts, DOWNLOAD while a download
     * runs, IDLE otherwise; the play button reacts only in PLAY, PAUSE with a player, and IDLE, so
     * taps during STREAM or DOWNLOAD do nothing.
     */
    public enum PlaybackState {
        IDLE,
        STREAM,
        PLAY,
        PAUSE,
        DOWNLOAD
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ringtone_activity_detail);

        title = this.getIntent().getStringExtra("title");
        length = this.getIntent().getIntExtra("length", 0);
        ringtoneUrl = this.getIntent().getStringExtra("ringtoneUrl");
        author = this.getIntent().getStringExtra("author");
        link = this.getIntent().getStringExtra("link");
        license = this.getIntent().getStringExtra("license");

        setTitle(title);

        seekBar = this.findViewById(R.id.seekbar);
        seekBar.setCurProcess(0);
        infoText = this.findViewById(R.id.tvInfo);
        progressText = this.findViewById(R.id.tvProgress);
        infoButton = this.findViewById(R.id.ibInfo);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The credits show the author name linked to link and the license name linked to
                // the page picked by getLicenseUrl; the movement method makes those links open on
                // tap.
                final TextView message = new TextView(RingtoneDetailActivity.this);
                message.setText(new SpannableString(Html.fromHtml(
                        "<br>&nbsp;&nbsp;&nbsp;<a href=\"" + link + "\">" + author + "</a>" +
                                "<br><br>&nbsp;&nbsp;&nbsp;<a href=\"" + getLicenseUrl(license) + "\">" + license + "</a>"

                )));
                message.setMovementMethod(LinkMovementMethod.getInstance());

                AlertDialog.Builder builder = new AlertDialog.Builder(RingtoneDetailActivity.this);
                builder.setTitle(R.string.text_dialog_title)
                        .setView(message)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        playButton = this.findViewById(R.id.ibPlay);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pauses only if the player is really running; in PLAY with a stopped player the
                // tap changes nothing.
                if (PlaybackState.PLAY == playbackState) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        playbackState = PlaybackState.PAUSE;
                        playButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.play_icon));
                    }
                } else if (PlaybackState.PAUSE == playbackState && mediaPlayer != null) {
                    mediaPlayer.start();
                    playbackState = PlaybackState.PLAY;
                    playButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.pause_icon));
                } else if (PlaybackState.IDLE == playbackState) {
                    // IDLE follows completion, stopPlayback, a stream error or a finished
                    // download, and each time a new player is streamed.
                    startStreaming();
                }
            }
        });
        downloadButton = this.findViewById(R.id.ibDownload);
        downloadButton.setOnClickListener(new DownloadClickListener(this));

        // Both timers must exist before anything schedules on them, as stopPlayback and onDestroy
        // cancel them without a null check.
        loadingTimer = new Timer();
        progressTimer = new Timer();

        // The sweep runs until the prepared callback, a stream error or stopPlayback cancels it.
        startLoadingTimer();
        infoText.setTextSize(20);
        infoText.setText(getString(R.string.text_stream));
        if (PlaybackState.IDLE == playbackState) {
            startStreaming();
        }

        adView = new AdView(this);
        adContainer = findViewById(R.id.ad_view_container);

        // With ads off the view is hidden and never added or loaded; the lifecycle methods below
        // still call into it.
        if (AppConfig.adsDisabled) {
            adView.setVisibility(View.GONE);
        } else {
            loadAd();
        }

    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        // Cancelling stops both timer threads so no task posts to the handler after the screen is
        // gone; the null loadingTimer also tells the stream error path to skip its updates.
        loadingTimer.cancel();
        loadingTimer = null;
        progressTimer.cancel();
        progressTimer = null;
        // Stop, reset, release, in that order, so the player does not keep streaming after the
        // screen is gone. stop() throws when the stream failed or is still preparing.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    // Message.what carries the progress value to show on the seek bar.
    private Handler progressHandler = new Handler() {
        // Created with the activity on the UI thread, so the timer threads reach views only
        // through this handler; updateElapsedText acts only during PLAY, so loading-sweep values
        // move just the bar.
        public void handleMessage(Message msg) {
            seekBar.setCurProcess(msg.what);
            updateElapsedText();
        }
    };

    /**
     * Swaps in a fresh Timer each time, because a cancelled Timer rejects new tasks; called once
     * playback starts.
     */
    private void startProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        progressTimer = new Timer();
        TimerTask progressTask = new TimerTask() {
            @Override
            public void run() {
                // During a download the bar shows bytes received, so position polling stays off.
                if (PlaybackState.DOWNLOAD == playbackState) {
                    return;
                }
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    int current = mediaPlayer.getCurrentPosition();
                    progressHandler.sendEmptyMessage(current);
                }
            }
        };
        // First run after 100 ms, then every 100 ms, giving ten position updates a second.
        progressTimer.schedule(progressTask, 100, 100);
    }

    /**
     * A max of 100 makes the sweep cover the whole ring; the prepared callback later sets the max
     * to the track duration.
     */
    private void startLoadingTimer() {
        seekBar.setMaxProcess(100);
        TimerTask loadingTask = new TimerTask() {
            @Override
            public void run() {
                loadingProgress = loadingProgress + 2;
                if (loadingProgress >= 100) {
                    loadingProgress = 0;
                }
                progressHandler.sendEmptyMessage(loadingProgress);
            }
        };
        // One step every 10 ms after a 100 ms delay, so a full lap of 50 steps takes about half a
        // second.
        loadingTimer.schedule(loadingTask, 100, 10);
    }

    /**
     * Builds and prepares a new player on a separate thread, since prepare() blocks while it
     * fetches the stream; STREAM is set first so the play button ignores taps meanwhile.
     */
    private void startStreaming() {
        Thread streamThread = new Thread() {
            @Override
            public void run() {
                try {
                    playbackState = PlaybackState.STREAM;
                    mediaPlayer = new MediaPlayer();
                    // The path from the intent is appended to the storage base; DownloadClickListener
                    // builds the same URL.
                    String url = AppConfig.ringtoneBucket + ringtoneUrl;
                    mediaPlayer.setDataSource(url);

                    mediaPlayer.setOnCompletionListener(RingtoneDetailActivity.this);

                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // Returns once the player is ready, or throws IOException for a source that
                    // can't be read, which the handler below reports.
                    mediaPlayer.prepare();

                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer player) {
                            // The sweep stops as soon as the stream is ready, whether or not it
                            // will play.
                            loadingTimer.cancel();
                            // A download begun while the stream was preparing wins: the new player
                            // is released and nothing plays.
                            if (PlaybackState.DOWNLOAD == playbackState) {
                                mediaPlayer.stop();
                                mediaPlayer.reset();
                                mediaPlayer.release();
                                mediaPlayer = null;
                            } else {
                                infoText.setText("");
                                playButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.pause_icon));

                                progressHandler.sendEmptyMessage(0);
                                startProgressTimer();
                                player.start();
                                playbackState = PlaybackState.PLAY;
                                // From here the bar max and position are both in milliseconds: a
                                // 30000 ms track at 15000 ms fills half the ring.
                                seekBar.setMaxProcess(mediaPlayer.getDuration());
                            }
                        }
                    });

                } catch (IOException e) {
                    // The stream can't be had: the sweep stops, the user is told, and the play
                    // button can try again.
                    e.printStackTrace();
                    // Views may only be touched on the UI thread, so the error display is posted
                    // through the handler.
                    progressHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped once onDestroy has nulled the timer, since the screen is
                            // gone.
                            if (loadingTimer != null) {
                                loadingTimer.cancel();
                                playbackState = PlaybackState.IDLE;
                                infoText.setText(R.string.play_error);
                            }
                        }
                    });
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

            }
        };

        streamThread.start();
    }

    /**
     * Back to IDLE so the play button can stream again; the smaller text fits the folder path on
     * its second line.
     */
    final void onDownloadComplete(String pathname) {
        infoText.setText(getString(R.string.text_download_complete) + "\n" + pathname);
        infoText.setTextSize(15);
        playbackState = PlaybackState.IDLE;
    }

    /**
     * Fills the ring by setting the position to the full duration, then stopPlayback sets IDLE and
     * queues the release.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        seekBar.setCurProcess(mediaPlayer.getDuration());
        stopPlayback();
    }

    /**
     * Cancels both timers and sets IDLE at once, while the player is stopped and released in a
     * posted runnable that checks for null again, as onDestroy or an earlier posted stop may have
     * released it first.
     */
    final void stopPlayback() {
        loadingTimer.cancel();
        progressTimer.cancel();
        playbackState = PlaybackState.IDLE;
        playButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.play_icon));
        if (mediaPlayer != null) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                            mediaPlayer.reset();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Acts only during real playback; the position is formatted as hours, minutes and seconds in
     * UTC so no zone offset is added, then the hours are cut: 75000 ms gives 00:01:15, shown as
     * 01:15.
     */
    private void updateElapsedText() {
        if (playbackState != PlaybackState.PLAY || mediaPlayer == null || !mediaPlayer.isPlaying()) {
            return;
        }
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
        String elapsed = formatter.format(mediaPlayer.getCurrentPosition());
        elapsed = elapsed.substring(elapsed.indexOf(":") + 1, elapsed.length());
        progressText.setText(elapsed);
        progressText.setTextSize(30);
    }

    /**
     * Width in dp is pixels over density: 1080 px at density 3.0 gives 360, which the SDK turns
     * into an anchored adaptive banner for the current orientation.
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get the ad size for this width and return it for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }


    /**
     * Picks a Creative Commons attribution page by the first version found in the license text,
     * checked in the order 3.0, 4.0, 2.0, 1.0; any other text maps to the public-domain dedication
     * page. For example "CC BY 4.0" gives the 4.0 page.
     */
    private String getLicenseUrl(String license) {
        if (license.contains("3.0")) {
            return "https://creativecommons.org/licenses/by/3.0/";
        } else if (license.contains("4.0")) {
            return "https://creativecommons.org/licenses/by/4.0/";
        } else if (license.contains("2.0")) {
            return "https://creativecommons.org/licenses/by/2.0/";
        } else if (license.contains("1.0")) {
            return "https://creativecommons.org/licenses/by/1.0/";
        } else {
            return "https://creativecommons.org/publicdomain/zero/1.0/";
        }
    }
}
