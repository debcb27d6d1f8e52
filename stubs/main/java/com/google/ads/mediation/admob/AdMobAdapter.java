package com.google.ads.mediation.admob;

/**
 * Stand-in for the Google Mobile Ads SDK's AdMobAdapter (the SDK is not served): the key under
 * which AdMob's own network extras, such as "npa", go into an AdRequest.
 */
public final class AdMobAdapter {
}
