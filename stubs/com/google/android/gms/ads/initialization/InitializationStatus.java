// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (Google Mobile Ads
// SDK, not available here): the type only; the stand-in MobileAds never reports a status.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
