package com.google.ads.consent;

/**
 * Stand-in for the consent library's ConsentStatus (the library is not served).
 */
public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
