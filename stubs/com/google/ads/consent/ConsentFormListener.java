// Stand-in for com.google.ads.consent.ConsentFormListener (Google consent SDK, not available
// here): never called, since the stand-in ConsentForm never loads.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {
    }

    public void onConsentFormError(String reason) {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }
}
