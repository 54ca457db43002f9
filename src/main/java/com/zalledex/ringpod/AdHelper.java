/*
 * One static field holds the loaded ad between calls. Each call shows and clears it if it is set,
 * then always requests a replacement, so the first call in a process shows nothing and only starts
 * a load.
 */
package com.zalledex.ringpod;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.zalledex.ringpod.util.AppConfig;

/**
 * Shows an interstitial after an edit when one has loaded, and asks for the next one. With no ad
 * loaded, nothing is shown and the edit goes on.
 */
final class AdHelper {
    private static InterstitialAd interstitialAd;

    private AdHelper() {
    }

    static void showInterstitial(Activity activity) {
        if (AppConfig.adsDisabled) {
            return;
        }

        if (interstitialAd != null) {
            interstitialAd.show(activity);
            // Cleared right after show, so the same ad object is never shown twice.
            interstitialAd = null;
        }

        // A new load starts on every call, even while an earlier one may still be pending;
        // whichever callback runs last sets the field.
        InterstitialAd.load(activity, "ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd = null;
                    }
                });
    }
}
