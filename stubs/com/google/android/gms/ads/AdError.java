// Stand-in for the Google Mobile Ads error (com.google.android.gms.ads.AdError).
package com.google.android.gms.ads;

/** Why an ad did not load or show. */
public class AdError {
    private final String message;

    /**
     * Takes only a message here; the real AdError also carries a code and a domain.
     */
    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
