package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's AdListener (the SDK is not served): the callbacks the
 * stand-in ads report to.
 */
public abstract class AdListener {
    /**
     * Lacks the SDK's onAdOpened callback.
     */
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
