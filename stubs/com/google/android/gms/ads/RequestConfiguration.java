// Stand-in for the Google Mobile Ads request settings (com.google.android.gms.ads.RequestConfiguration).
package com.google.android.gms.ads;

import java.util.List;

/** The request settings; the stand-in ads never load, so the test device ids are not kept. */
public final class RequestConfiguration {
    private RequestConfiguration() {
    }

    public static final class Builder {
        public Builder setTestDeviceIds(List<String> ids) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
