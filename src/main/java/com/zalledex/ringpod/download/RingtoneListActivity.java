/*
 * Shows a list of downloadable ringtones that grows page by page, plays a preview when a row is
 * tapped, opens a detail screen from a row's choice icon, and can show a banner ad. loadNextPage
 * runs fetchRingtones on a worker thread, which reads one JSON page through RingtoneParser, sets
 * the shared status field and posts the new rows to the main thread. handlePageResult then runs on
 * the main thread, enables loading again and advances page. Playback state lives in playingId and
 * playingPosition: playRingtone and stopPlayback change them and call notifyItemChanged, and
 * onBindViewHolder reads playingId to pick each row's icon.
 */
package com.zalledex.ringpod.download;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.zalledex.ringpod.R;
import com.zalledex.ringpod.util.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * The activity is its own completion listener, set in playRingtone, so a preview that plays to the
 * end goes through stopPlayback and its row loses the playing icon.
 */
public class RingtoneListActivity extends Activity implements MediaPlayer.OnCompletionListener {
    private AdView adView;
    private FrameLayout adContainer;
	private Toolbar toolbar;
	private Handler handler;
	/**
	 * Stopped and reset by stopPlayback, released and set to null by onDestroy; playRingtone makes
	 * a new one if it finds null.
	 */
	MediaPlayer mediaPlayer;
	private RecyclerView recyclerView;
	RingtoneAdapter adapter;
	/**
	 * The same list object the adapter holds, so rows are added only on the main thread, in
	 * appendRingtones, followed by the adapter notify.
	 */
	private ArrayList<Ringtone> ringtones;
	private boolean resumed = true;
	/**
	 * False while a page load is running; the scroll listener starts a load only when this is
	 * true, and handlePageResult sets it back.
	 */
	private boolean canLoadMore = true;
	private boolean hasMoreRecords = true;
	private boolean loadFailed = false;
	/**
	 * One-based page number put into the request URL; it advances only after a successful page, so
	 * a failed or empty page is asked for again on the next load.
	 */
	private int page = 1;
	/**
	 * Outcome of the last fetch, set by fetchRingtones on the worker thread and read by
	 * handlePageResult on the main thread.
	 */
	enum ResponseStatus {
		SUCCESS, TIMEOUT, NO_RECORD, MAL_URL, ERROR, OFFSET
	}
	private ResponseStatus status = ResponseStatus.MAL_URL;

	private HashMap<Integer, String> cache = new HashMap<Integer, String>();
	/**
	 * Id of the ringtone now playing, or -1 when none; onBindViewHolder compares each row's id
	 * with it to choose the animated or the plain icon.
	 */
	long playingId = -1;
	private int playingPosition = -1;

	boolean playbackActive = false;
	/**
	 * Built while the activity is constructed on the main thread, so runnables posted here from
	 * the loader thread run on the main thread.
	 */
	final Handler mainHandler = new Handler();
	final Runnable pageResultRunnable = new Runnable() {
		@Override
		public void run() {
			handlePageResult();
		}
	};

	/**
	 * Treats length as seconds, turns it into milliseconds and formats it in GMT so no local zone
	 * offset is added. For 95 it formats 95000 ms as 01:35; since mm is the minute within the
	 * hour, 3700 seconds shows as 01:40.
	 */
	private String formatDuration(int length) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
		return dateFormat.format(length * 1000);
	}

    /**
     * Converts the screen width from pixels to density-independent units, which the adaptive
     * banner size takes; for example 1080 pixels at density 3.0 give 360.
     */
    private AdSize createAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /*
     * Loads ringtone list from web
     */
    private boolean fetchRingtones(String url) {
        // Uses a 3-second connect timeout and a 20-second read timeout. Each path sets status:
        // SUCCESS when rows came back, NO_RECORD for an empty page, and MAL_URL, TIMEOUT or ERROR
        // from the matching exception. A true result means rows were queued, not yet shown.
        try {
            URLConnection con = new URL(url).openConnection();
            con.setConnectTimeout(3000);
            con.setReadTimeout(20000);
            InputStream stream = con.getInputStream();
            List<Ringtone> fetched = RingtoneParser.parseStream(stream);
            int size = fetched.size();
            if (size > 0) {
                status = ResponseStatus.SUCCESS;
                return appendRingtones(fetched);
            } else {
                // An empty JSON array ends the automatic chain in handlePageResult, and page is
                // not advanced.
                hasMoreRecords = false;
                status = ResponseStatus.NO_RECORD;
                return false;
            }
        } catch (java.net.MalformedURLException e) {
            e.printStackTrace();
            // These two catches must come before the one for Exception, since Java rejects a
            // subclass catch after its superclass; any other failure, including a parse error,
            // counts as ERROR.
            status = ResponseStatus.MAL_URL;
            Log.d("App_debug", "getFromWebDatabase: RESPONSE.MAL_URL");
        } catch (java.net.SocketTimeoutException e) {
            e.printStackTrace();
            status = ResponseStatus.TIMEOUT;
            Log.d("App_debug", "getFromWebDatabase: RESPONSE.TIMEOUT");
        } catch (Exception e) {
            e.printStackTrace();
            status = ResponseStatus.ERROR;
            Log.d("App_debug", "getFromWebDatabase: RESPONSE.ERROR");
        }
        return false;
    }

	/*
	 * Append new items into the ringtone list. The adapter shows that list, so it changes on the
	 * main thread, together with the adapter's notify.
	 */
    private boolean appendRingtones(final List<Ringtone> list){
		// The worker thread must not touch the list the adapter draws, so the add and
		// notifyDataSetChanged run together in one main-thread runnable.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				int size = list.size();
				for(int i = 0; i < size; i++) {
					Ringtone ringtone = list.get(i);
					ringtones.add(ringtone);
				}
				adapter.notifyDataSetChanged();
			}
		});
		return true;
    }

	// Load next page in a separate thread. No other load starts until handlePageResult has run.
	protected void loadNextPage() {
		// Cleared on the calling thread before the worker starts, so another scroll to the bottom
		// cannot start a second load of the same page.
		canLoadMore = false;
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				// Reset so handlePageResult never sees the previous page's outcome.
				status = ResponseStatus.MAL_URL;
				String url = AppConfig.ringtoneServer + page + ".json";
				fetchRingtones(url);
				// Posted to the same handler after appendRingtones' runnable, so queue order makes
				// the new rows appear before handlePageResult runs.
				mainHandler.post(pageResultRunnable);
			}
		}.start();
	}

	private void handlePageResult() {
		canLoadMore = true;
		switch (status) {
			case SUCCESS:
				loadFailed = false;
				// appendRingtones has already shown the new rows.
				page++;
				// Chains one extra load at start-up: page 1 succeeding moves page to 2 and fetches
				// it; page 2 succeeding moves it to 3, and later pages wait for a scroll to the
				// bottom.
				if(page <= 2) {
					// Load the next page.
					loadNextPage();
				}
				break;
			case NO_RECORD:
				loadFailed = false;
				break;
			// TIMEOUT, MAL_URL and ERROR land here; page stays the same, so the next load retries
			// it.
			default:
				loadFailed = true;
				break;
		}
	}

	// Adapter for the ringtone rows.
	public class RingtoneAdapter extends RecyclerView.Adapter<RingtoneAdapter.RingtoneViewHolder> {
		/**
		 * Written by the row click handlers just before playRingtone or openDetail, which act on
		 * the row it names.
		 */
		public int selectedPosition;
		private List<Ringtone> ringtones;

		public RingtoneAdapter(List<Ringtone> ringtones) {
			this.ringtones = ringtones;
		}

		@Override
		public int getItemCount() {
			return ringtones.size();
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		@Override
		public void onBindViewHolder(RingtoneViewHolder holder, int position) {
			Ringtone ringtone = ringtones.get(holder.getAdapterPosition());
			String title = ringtone.getTitle();
			holder.titleView.setText(title);
			holder.durationView.setText(formatDuration(ringtone.getLength()));
			holder.artistView.setText(ringtone.getAuthor());

			ImageView iconView = holder.iconView;
			Resources res = getResources();
			// Rebinding is what swaps the icons: playRingtone and stopPlayback call
			// notifyItemChanged on the affected rows, and this test picks the look.
			if (ringtone.getId() == playingId) {
				// Show animation only when it is playing.
				ColorStateList tint = ColorStateList.valueOf(res.getColor(R.color.media_item_icon_playing));
				AnimationDrawable animationDrawable = (AnimationDrawable) ContextCompat.getDrawable(RingtoneListActivity.this, R.drawable.ic_equalizer_white_36dp);
				DrawableCompat.setTintList(animationDrawable, tint);
				iconView.setImageDrawable(animationDrawable);
				animationDrawable.start();
			} else{
				// mutate() gives this row its own drawable state, so the color filter does not
				// change the same icon drawn elsewhere.
				Drawable buttonDrawable = res.getDrawable(R.drawable.ic_music_note_black_24dp).mutate();
				buttonDrawable.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
				// Show the music note icon otherwise.
				iconView.setImageDrawable(buttonDrawable);
			}
			holder.choiceView.setTag(ringtone);
		}

		@Override
		public RingtoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_select_row, parent, false);
			return new RingtoneViewHolder(v);
		}

		public class RingtoneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			public TextView durationView;
			public TextView titleView;
			public TextView artistView;
			ImageView iconView;
			ImageView choiceView;

			public RingtoneViewHolder(View itemView) {
				super(itemView);
				durationView = itemView.findViewById(R.id.duration);
				titleView = itemView.findViewById(R.id.row_title);
				artistView = itemView.findViewById(R.id.row_artist);
				iconView = itemView.findViewById(R.id.row_icon);
				choiceView = itemView.findViewById(R.id.ivChoice);
				registerForContextMenu(choiceView);

				choiceView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Reads the position at click time, so it still points at the right row
						// after rows are appended.
						RingtoneAdapter.this.selectedPosition = getAdapterPosition();
						openDetail(RingtoneAdapter.this.selectedPosition);
					}
				});

				// A tap elsewhere on the row plays the preview; the choice icon has its own
				// listener and opens the detail screen instead.
				itemView.setOnClickListener(this);
				iconView.setImageResource(R.drawable.ic_music_note_black_24dp);
			}

			@Override
			public void onClick(View v) {
				RingtoneAdapter.this.selectedPosition = getAdapterPosition();
				playRingtone();
			}
		}

	}

	private void openDetail(int position) {
		Ringtone ringtone = ringtones.get(position);
		Intent intent = new Intent(RingtoneListActivity.this, RingtoneDetailActivity.class);
		intent.setClassName("com.zalledex.ringpod", "com.zalledex.ringpod.download.RingtoneDetailActivity");
		intent.putExtra("title", ringtone.getTitle());
		intent.putExtra("length", ringtone.getLength());
		intent.putExtra("ringtoneUrl", ringtone.getRingtoneUrl());
		intent.putExtra("author", ringtone.getAuthor());
		intent.putExtra("link", ringtone.getLink());
		intent.putExtra("license", ringtone.getLicense());
		startActivity(intent);
	}

	public void onCompletion(MediaPlayer mp) {
		stopPlayback();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringtone_activity_main);
		toolbar = findViewById(R.id.toolbar);
		setTitle(R.string.download_title);

		mediaPlayer = new MediaPlayer();
		handler = new Handler();
		ringtones = new ArrayList<>();

		recyclerView = findViewById(R.id.rvRingtone);
		adapter = new RingtoneAdapter(ringtones);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		// The list and adapter exist before this call, because the worker's posted runnable adds
		// to that list and notifies that adapter.
		loadNextPage();

		// Load more items when the list is scrolled to the bottom.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState){
				if(newState == RecyclerView.SCROLL_STATE_IDLE){
					super.onScrollStateChanged(recyclerView, newState);
					// canScrollVertically(1) is false once the list cannot move further down,
					// which also holds for a list shorter than the screen.
					if(!recyclerView.canScrollVertically(1)) {
						if(canLoadMore){
							loadNextPage();
						}
					}
				}
			}
		});

		// Created even when ads are off, so the lifecycle methods have an object to pause, resume
		// and destroy.
		adView = new AdView(this);
		adContainer = findViewById(R.id.ad_view_container);
		if (AppConfig.adsDisabled) {
			adView.setVisibility(View.GONE);
		} else {
			setupAds();
		}
	}

	private void setupAds() {
		AdSize adSize;
		adView.setAdUnitId(getString(R.string.adaptive_banner_ad_unit_id));
		adContainer.removeAllViews();
		adContainer.addView(adView);


        // Add test device ID's
        List<String> testDeviceIds = new ArrayList<>();
        // Devices listed here receive test ads; the configuration is set before loadAd so the
        // request uses it.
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
        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(requestConfiguration);

        adSize = createAdSize();
		adView.setAdSize(adSize);
		adView.loadAd(new AdRequest.Builder().build());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:{
				super.finish();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

    @Override
    protected void onPause() {
        super.onPause();
		resumed = false;
        stopPlayback();
        if (adView != null) {
            adView.pause();
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
        resumed = true;
        if (adView != null) {
            adView.resume();
        }
	}

	@Override
	protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
		super.onDestroy();
		resumed = false;
		if(mediaPlayer != null){
			// The release runs later on the main thread, so it checks for null again when it runs.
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
     * Acts as a toggle. Tapping the playing row stops it; tapping another row stops the current
     * one and starts the new one. previousPosition is read before stopPlayback resets
     * playingPosition to -1.
     */
    void playRingtone(){
        // Example: with row 3 playing, tapping row 3 stops it and starts nothing, because position
        // equals previousPosition; tapping row 5 stops row 3 and starts row 5.
        int position = adapter.getSelectedPosition();
		int previousPosition = playingPosition;
		Ringtone ringtone = ringtones.get(position);
        if(-1 != playingPosition){
            stopPlayback();
        }
        if(position != previousPosition){
            playingId = ringtone.getId();
			playingPosition = position;
            // Redraws the row with the animated icon right away, before any audio is ready.
            adapter.notifyItemChanged(position);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
						// ringtoneUrl is a path relative to the bucket prefix.
						final String url = AppConfig.ringtoneBucket + ringtones.get(position).getRingtoneUrl();
						if (mediaPlayer == null) {
							mediaPlayer = new MediaPlayer();
						}
						mediaPlayer.setDataSource(url);
						mediaPlayer.setOnCompletionListener(RingtoneListActivity.this);
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						// prepareAsync returns at once; the prepared listener set after it is
						// still in time, because the player belongs to the main thread and its
						// callback cannot arrive until this runnable returns.
						mediaPlayer.prepareAsync();
						mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								mp.start();
							}
						});
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Nothing plays, so the row loses its playing look.
                        stopPlayback();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Clears the playing state and redraws the old row at once. The player is stopped and reset
     * here too, so it is idle before playRingtone hands it the next source. IllegalStateException
     * is caught because stop() throws when nothing was prepared.
     */
    void stopPlayback() {
		// With nothing playing, position is -1, so no row is redrawn and only the player is
		// stopped and reset.
		playingId = -1;
		int position = playingPosition;
		if(position != -1) {
			adapter.notifyItemChanged(position);
			playingPosition = -1;
		}
		try {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.reset();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
}
