// Stand-in for Google Mobile Ads: no ad network here; a request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    /** Error code for "no fill", the only result a load ever gets here. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /**
     * Only build is offered; the real builder's keyword and test-device setters are absent.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
