// Stand-in for Google Mobile Ads: no ad network here; every load fails.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** An empty view; loadAd only reports "no fill" to the listener on the main thread. */
public class AdView extends View {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Nothing is fetched; the listener only ever hears no fill, unlike Google Mobile Ads, which
     * requests an ad.
     */
    public void loadAd(AdRequest request) {
        AdListener.failLater(listener);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
