// Stand-in for the Google Mobile Ads banner view (com.google.android.gms.ads.AdView): the ads
// SDK is not served, so this view loads nothing and takes no space.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner that never fills: it always measures 0 x 0. */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    /**
     * The id is dropped here; the real loadAd throws unless an id and a size are set.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /** Loads nothing: there is no ad server behind this stand-in. */
    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
