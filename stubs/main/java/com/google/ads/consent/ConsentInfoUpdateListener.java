package com.google.ads.consent;

/**
 * Stand-in for the consent library's ConsentInfoUpdateListener (the library is not served).
 */
public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
