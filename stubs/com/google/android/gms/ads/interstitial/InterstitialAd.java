// Stand-in for the Google Mobile Ads interstitial (com.google.android.gms.ads.interstitial.InterstitialAd):
// there is no ad server, so every load reports that no ad was found.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/** A loaded full-screen ad. The stand-in never loads one, so no instance is ever made. */
public abstract class InterstitialAd {

    /** Always answers onAdFailedToLoad with "No ad found". */
    public static void load(Context context, String adUnitId, AdRequest request,
            InterstitialAdLoadCallback callback) {
        // Calls back before load returns; the real load answers asynchronously on the main thread.
        callback.onAdFailedToLoad(new LoadAdError("No ad found"));
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
