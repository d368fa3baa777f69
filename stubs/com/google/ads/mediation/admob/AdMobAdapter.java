// Stand-in for com.google.ads.mediation.admob.AdMobAdapter (Google Mobile Ads SDK, not available
// here): only its class is used, as the key of the non-personalized ads extras bundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
