// Stand-in for Crashlytics: crash reports go nowhere.
package com.crashlytics.android;

/**
 * An empty class: none of Crashlytics' logging or reporting methods exist here.
 */
public class Crashlytics {
    public Crashlytics() {
    }
}
