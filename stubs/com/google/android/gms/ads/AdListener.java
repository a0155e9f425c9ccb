// Stand-in for Google Mobile Ads: no ad network here; every load fails.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }

    /** Reports "no fill" to the listener, if any, on the main thread. */
    static void failLater(final AdListener listener) {
        if (listener == null) {
            return;
        }
        // The failure is posted, so listeners hear it only after the main looper runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
