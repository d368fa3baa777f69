/*
 * Singleton whose init plants the Crashlytics tree; each extra init call plants another tree,
 * which duplicates reports.
 */
package com.sollazo.assistivetouch.logging;

import timber.log.Timber;

public final class TimberSetup {
    public static final TimberSetup instance = new TimberSetup();

    private TimberSetup() {
    }

    public void init() {
        Timber.plant(new CrashlyticsTree());
    }
}
