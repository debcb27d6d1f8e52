package com.google.android.gms.ads.reward;

/**
 * Stand-in for the Google Mobile Ads SDK's RewardItem (the SDK is not served): what a rewarded
 * video grants.
 */
public interface RewardItem {
}
