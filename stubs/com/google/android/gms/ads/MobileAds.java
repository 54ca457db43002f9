// Stand-in for the Google Mobile Ads entry point (com.google.android.gms.ads.MobileAds).
package com.google.android.gms.ads;

/** Takes the global request configuration; no ads SDK runs behind it, so it is dropped. */
public final class MobileAds {
    private MobileAds() {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
