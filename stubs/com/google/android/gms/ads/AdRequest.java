// Stand-in for the Google Mobile Ads request (com.google.android.gms.ads.AdRequest).
package com.google.android.gms.ads;

/** An ad request; it carries nothing, since the stand-in ads never load. */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
