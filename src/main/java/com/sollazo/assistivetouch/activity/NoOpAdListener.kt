/*
 * Gives the Google Mobile Ads SDK one shared initialization-complete callback that ignores the
 * reported adapter status.
 */
package com.sollazo.assistivetouch.activity

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

internal object NoOpAdListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(initializationStatus: InitializationStatus) {
        // no op
    }
}
