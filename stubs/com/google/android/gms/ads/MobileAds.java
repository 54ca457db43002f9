// Stand-in for the Google Mobile Ads entry point (com.google.android.gms.ads.MobileAds).
package com.google.android.gms.ads;

/** Holds the global request configuration; no ads SDK runs behind it. */
public final class MobileAds {
    private static RequestConfiguration requestConfiguration;

    private MobileAds() {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
