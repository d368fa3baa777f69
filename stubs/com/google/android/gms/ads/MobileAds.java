// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK, not available here):
// there is no ads SDK to start, so initialize does nothing and never calls the listener.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}
