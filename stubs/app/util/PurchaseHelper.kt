// Stand-in for the Google Play Billing purchase helper (no store connection here): it always
// reports "not purchased" and launchBillingFlow does nothing. `purchased` is for tests only; main
// code never writes it.
package app.util

import android.app.Activity
import androidx.annotation.VisibleForTesting
import com.android.billingclient.api.SkuDetails

class PurchaseHelper(activity: Activity, private val listener: Listener, includeSubs: Boolean) {

    interface Listener {
        fun onAdsChanged(productPurchased: Boolean) {}
        fun onSkuDetailsLoaded(skuDetails: List<SkuDetails>) {}
        fun onPremiumChanged(premium: Boolean) {}
    }

    interface Callback : Listener

    fun connect() {
        listener.onAdsChanged(purchased)
        listener.onPremiumChanged(purchased)
    }

    fun start() = connect()

    fun launchBillingFlow(skuDetails: SkuDetails) {}

    companion object {
        @VisibleForTesting
        @JvmField
        var purchased = false
    }
}
