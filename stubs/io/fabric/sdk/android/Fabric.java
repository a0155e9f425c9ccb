// Stand-in for Fabric: kits are ignored and crash reports go nowhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private Fabric() {
    }

    /**
     * Each call gives a new instance, unlike Fabric's single shared one.
     */
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
