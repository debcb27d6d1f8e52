package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd (the SDK is not served): loads through
 * MobileAds' plain rule and keeps whether an ad is loaded; show() uses it up and opens it in
 * AdActivity, whose closing reports onAdClosed.
 */
public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * A missing unit id fails here with the invalid-request code, while the SDK throws
     * IllegalStateException instead.
     */
    public void loadAd(AdRequest request) {
        MobileAds.deliver(adUnitId, request, new MobileAds.Result() {
            @Override
            public void loaded() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void failed(int errorCode) {
                loaded = false;
                if (listener != null) {
                    listener.onAdFailedToLoad(errorCode);
                }
            }
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        AdActivity.opening = listener;
        context.startActivity(new Intent(context, AdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
