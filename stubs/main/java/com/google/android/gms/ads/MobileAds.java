package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.reward.RewardedVideoAd;

/**
 * Stand-in for the Google Mobile Ads SDK's MobileAds (the SDK is not served). It serves no real
 * ads: a request with a unit id fills, one without fails as an invalid request. Results come on
 * the main thread after the load call has returned, as the SDK's do.
 */
public final class MobileAds {
    private static String applicationId;

    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
        applicationId = appId;
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // A new ad on each call, while the SDK's returns one shared instance.
        return new RewardedVideoAd();
    }

    /**
     * Runs the result on the main thread later: loaded when the request names a unit, else the
     * error code for an invalid request.
     */
    public static void deliver(String unitId, AdRequest request, final Result result) {
        final boolean filled = request != null && !TextUtils.isEmpty(unitId) && !TextUtils.isEmpty(applicationId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (filled) {
                    result.loaded();
                } else {
                    result.failed(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }

    /**
     * What a load reports to its ad.
     */
    public interface Result {
        void loaded();

        void failed(int errorCode);
    }
}
