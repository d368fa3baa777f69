// Stand-in for com.google.ads.consent.ConsentInformation (Google consent SDK, not available here):
// the consent service cannot be reached, so every update reports a failure and no user is treated
// as being in the EEA.
package com.google.ads.consent;

import android.content.Context;

public final class ConsentInformation {
    private static final ConsentInformation instance = new ConsentInformation();

    private ConsentInformation() {
    }

    public static ConsentInformation getInstance(Context context) {
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onFailedToUpdateConsentInfo("Consent service is not available in this build");
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return false;
    }
}
