// Stand-in for Google Mobile Ads: no ad network here; every load fails and nothing is shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        AdListener.failLater(listener);
    }

    /**
     * Always false, because no load ever succeeds, so show never displays anything.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
