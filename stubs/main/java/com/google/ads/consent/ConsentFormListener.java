package com.google.ads.consent;

/**
 * Stand-in for the consent library's ConsentFormListener (the library is not served): every
 * callback does nothing unless overridden.
 */
public abstract class ConsentFormListener {
    /**
     * Lacks the library's onConsentFormOpened callback.
     */
    public void onConsentFormLoaded() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String reason) {
    }
}
