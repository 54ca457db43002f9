// Stand-in for the Google Mobile Ads banner size (com.google.android.gms.ads.AdSize).
package com.google.android.gms.ads;

import android.content.Context;

/** A banner size; the stand-in banner never fills, so it holds nothing. */
public final class AdSize {
    private AdSize() {
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Ignores width, unlike the real method, which returns a size of that width.
        return new AdSize();
    }
}
