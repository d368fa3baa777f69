/*
 * Forwards error-level Timber logs to Firebase Crashlytics as non-fatal reports.
 */
package com.sollazo.assistivetouch.logging;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

/**
 * Timber tree to submit message to Firebase Crashlytics
 */
public final class CrashlyticsTree extends Timber.Tree {
    @Override
    protected boolean isLoggable(String tag, int priority) {
        // Only ERROR and ASSERT priorities pass; lower levels are dropped.
        return priority >= Log.ERROR;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(message);
        // With no throwable, the message is wrapped in a new exception so that a report is still
        // recorded.
        crashlytics.recordException(t != null ? t : new Exception(message));
    }
}
