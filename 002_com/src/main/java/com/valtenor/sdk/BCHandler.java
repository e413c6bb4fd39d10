package com.valtenor.sdk;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Main-looper handler that holds only a weak reference to its owner.
 */
public class BCHandler<T> extends Handler {
    public final WeakReference<T> mReference;

    public BCHandler(T reference) {
        // Bound to the main looper, so handleMessage always runs on the UI thread.
        super(Looper.getMainLooper());
        // Callers must check for null, because the owner may already have been collected.
        mReference = new WeakReference<>(reference);
    }
}
