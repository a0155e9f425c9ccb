/*
 * Delivers messages on the main looper to a weakly held Handler.Callback. Once the callback has
 * been collected, messages are dropped silently, so the owner must keep its own strong reference
 * to the callback.
 */
package com.fm.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its callback weakly, so pending messages don't keep an
 * activity alive.
 */
public class WeakHandler<T extends Handler.Callback> extends Handler {

    private final WeakReference<T> callbackRef;

    public WeakHandler(T callback) {
        super(Looper.getMainLooper());
        callbackRef = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        T callback = callbackRef.get();
        if (callback != null) {
            callback.handleMessage(msg);
        }
    }
}
