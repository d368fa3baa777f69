// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK, not available here):
// a request that carries nothing, since no ad is ever loaded.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
