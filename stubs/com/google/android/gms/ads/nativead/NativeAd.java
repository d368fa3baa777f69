// Stand-in for com.google.android.gms.ads.nativead.NativeAd (Google Mobile Ads SDK, not available
// here): the type only; no native ad is ever loaded, so no instance ever exists.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract String getHeadline();

    public abstract Image getIcon();

    public abstract String getAdvertiser();

    public abstract String getCallToAction();

    public abstract void destroy();

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
