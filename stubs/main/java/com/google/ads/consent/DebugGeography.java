package com.google.ads.consent;

/**
 * Stand-in for the consent library's DebugGeography (the library is not served): the location a
 * test tells ConsentInformation to assume.
 */
public enum DebugGeography {
    DEBUG_GEOGRAPHY_DISABLED,
    DEBUG_GEOGRAPHY_EEA,
    DEBUG_GEOGRAPHY_NOT_EEA
}
