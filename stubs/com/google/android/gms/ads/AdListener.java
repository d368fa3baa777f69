// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK, not available here):
// only onAdFailedToLoad is ever called by the stand-in AdLoader.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
