/*
 * Returns a new AppPreferences bound to the given context on each call.
 */
package com.sollazo.assistivetouch.utils;

import android.content.Context;

public final class AsTouchPref {

    public static final AppPreferences asTouchPref(Context context) {
        return new AppPreferences(context);
    }
}
