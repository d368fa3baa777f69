// Stand-in for com.google.ads.consent.ConsentInfoUpdateListener (Google consent SDK, not available
// here): the stand-in ConsentInformation only ever calls onFailedToUpdateConsentInfo.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
