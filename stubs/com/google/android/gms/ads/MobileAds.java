// Stand-in for Google Mobile Ads: no ad network here; initialising does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    /**
     * The app id is ignored.
     */
    public static void initialize(Context context, String appId) {
    }
}
