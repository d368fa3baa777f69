package com.sollazo.assistivetouch.utils

import android.os.Build

/**
 * A screenshot can be taken through the accessibility service (Pie and later) or MediaProjection
 * (Lollipop and later).
 */
fun isScreenshotSupported(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
}
