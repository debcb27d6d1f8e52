/*
 * Wraps the Google Mobile Ads and consent SDKs to load and show interstitial, video interstitial,
 * rewarded video and banner ads. The constructor builds each full-screen ad object that has a unit
 * id, then asks the consent SDK for the user's status. Once consent is known, refreshAds builds
 * the shared adRequest, fires first loads of every format and rebuilds the banners. Each load
 * method rolls a probability and posts a request to the main looper, and the posted task does
 * nothing until consentUpdated is true and adRequest exists. Closing any full-screen ad queues
 * delayed reloads of all three formats, and both show methods share one lastShownTime throttle.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

public final class AdMobManager {
    /**
     * Banner slots keyed by ad unit id; refreshBanners rebuilds the view of every slot and writes
     * it back under its unitId.
     */
    public HashMap<String, BannerSlot> banners;
    public Context context;
    /**
     * Taken from the consent SDK after each consent update; when true and the status is not
     * PERSONALIZED, refreshAds asks for non-personalized ads.
     */
    public boolean inEeaOrUnknown;
    /**
     * Kept because rewarded ads take the unit id on every loadAd call, while the interstitials set
     * theirs once in the constructor.
     */
    final String rewardedAdUnitId;
    InterstitialAd videoInterstitialAd;
    boolean interstitialEnabled = true;
    InterstitialAd interstitialAd;
    /**
     * One request shared by every format and banner; it is null until refreshAds runs, and load
     * tasks skip while it is null.
     */
    AdRequest adRequest;
    RewardItem rewardedItem;
    ConsentForm consentForm;
    /**
     * Gate for all ad loads and banner refreshes; set true only in the consent callbacks, whether
     * the status came from the info update or from the form.
     */
    boolean consentUpdated;
    ConsentStatus consentStatus;
    private final String logTag = "Ads_AdmobManager";
    RewardedVideoAd rewardedVideoAd;
    private String[] consentPublisherIds;
    /**
     * Milliseconds a non-immediate load waits before requesting, also used as the banner retry
     * delay: 30000 ms is 30 seconds.
     */
    long interstitialDelay = 30000;
    /**
     * Epoch millis of the last successful show; it starts at 0, so the first canShowAd check
     * passes.
     */
    private long lastShownTime;
    /**
     * Minimum gap between shown full-screen ads: 120000 ms, two minutes.
     */
    long minShowInterval = 120000;
    public boolean bannersEnabled = true;
    private final String privacyUrl;
    boolean videoInterstitialEnabled = true;
    boolean rewardedEnabled = true;
    /**
     * Chance that a load call goes ahead, checked in rollProbability; for example 0.8 lets about 8
     * in 10 interstitial load calls through.
     */
    double interstitialProbability = 0.8d;
    double videoProbability = 0.6d;
    double rewardedProbability = 0.4d;

    public AdMobManager(Context context, String[] publisherIds, String appId, String privacyPolicyUrl, String interstitialAdUnitId, String interstitialVideoAdUnitId, String rewardedVideoAdUnitId) {
        Logger.debug(this.logTag, "AdMobManager: Initialization");
        this.context = context;
        this.consentPublisherIds = publisherIds;
        this.privacyUrl = privacyPolicyUrl;
        this.rewardedAdUnitId = rewardedVideoAdUnitId;
        this.banners = new HashMap<>();
        // The SDK is initialized before any ad object is created.
        MobileAds.initialize(this.context.getApplicationContext(), appId);
        Logger.debug(this.logTag, "setupInterstitial()");
        // Without a unit id, interstitialAd stays null, and every later load or show of it returns
        // early.
        if (this.interstitialEnabled && !TextUtils.isEmpty(interstitialAdUnitId)) {
            this.interstitialAd = new InterstitialAd(this.context.getApplicationContext());
            this.interstitialAd.setAdUnitId(interstitialAdUnitId);
            this.interstitialAd.setAdListener(new AdListener() {
                public final void onAdLoaded() {
                    Logger.debug(AdMobManager.this.logTag, "Interstitial onAdLoaded()");
                }

                public final void onAdFailedToLoad(int errorCode) {
                    Logger.debug(AdMobManager.this.logTag, "Interstitial onAdFailedToLoad: [" + AdMobManager.errorMessage(errorCode) + "]");
                    // A failed load queues another delayed attempt, and each attempt rolls again,
                    // so retries go on until a roll fails.
                    AdMobManager.this.loadInterstitial(false, false);
                }

                public final void onAdClosed() {
                    Logger.debug(AdMobManager.this.logTag, "Interstitial onAdClosed()");
                    // forced is false here, so a format that is already loaded keeps its ad and
                    // only unloaded ones are requested again.
                    AdMobManager.this.loadInterstitial(false, false);
                    AdMobManager.this.loadVideoInterstitial(false, false);
                    AdMobManager.this.loadRewardedVideo(false, false);
                }
            });
        } else {
            Logger.debug(this.logTag, "setupInterstitial Aborted");
        }
        Logger.debug(this.logTag, "setupVideoInterstitial()");
        if (this.videoInterstitialEnabled && !TextUtils.isEmpty(interstitialVideoAdUnitId)) {
            this.videoInterstitialAd = new InterstitialAd(this.context.getApplicationContext());
            this.videoInterstitialAd.setAdUnitId(interstitialVideoAdUnitId);
            this.videoInterstitialAd.setAdListener(new AdListener() {
                public final void onAdLoaded() {
                    Logger.debug(AdMobManager.this.logTag, "Video Interstitial onAdLoaded()");
                }

                public final void onAdFailedToLoad(int errorCode) {
                    Logger.debug(AdMobManager.this.logTag, "Video Interstitial onAdFailedToLoad: [" + AdMobManager.errorMessage(errorCode) + "]");
                    AdMobManager.this.loadVideoInterstitial(false, false);
                }

                public final void onAdClosed() {
                    Logger.debug(AdMobManager.this.logTag, "Video Interstitial onAdClosed()");
                    AdMobManager.this.loadInterstitial(false, false);
                    AdMobManager.this.loadVideoInterstitial(false, false);
                    AdMobManager.this.loadRewardedVideo(false, false);
                }
            });
        } else {
            Logger.debug(this.logTag, "setupVideoInterstitial Aborted");
        }
        Logger.debug(this.logTag, "setupRewardedVideo()");
        if (this.rewardedEnabled && !TextUtils.isEmpty(this.rewardedAdUnitId)) {
            // The rewarded ad is the SDK's shared instance; its unit id is supplied at load time
            // in loadRewardedVideo.
            this.rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this.context);
            this.rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                public final void onRewarded(RewardItem rewardItem) {
                    Logger.debug(AdMobManager.this.logTag, "Rewarded Video onRewarded()");
                }

                public final void onRewardedVideoStarted() {
                }

                public final void onRewardedVideoAdClosed() {
                    Logger.debug(AdMobManager.this.logTag, "Rewarded Video onAdClosed()");
                    // The reward item is dropped before the three formats are queued to reload.
                    AdMobManager.this.rewardedItem = null;
                    AdMobManager.this.loadInterstitial(false, false);
                    AdMobManager.this.loadVideoInterstitial(false, false);
                    AdMobManager.this.loadRewardedVideo(false, false);
                }

                public final void onRewardedVideoCompleted() {
                }

                public final void onRewardedVideoAdLeftApplication() {
                }

                public final void onRewardedVideoAdFailedToLoad(int errorCode) {
                    Logger.debug(AdMobManager.this.logTag, "Rewarded Video onAdFailedToLoad: [" + AdMobManager.errorMessage(errorCode) + "]");
                    AdMobManager.this.loadRewardedVideo(false, false);
                }

                public final void onRewardedVideoAdLoaded() {
                    Logger.debug(AdMobManager.this.logTag, "Rewarded Video onAdLoaded()");
                }

                public final void onRewardedVideoAdOpened() {
                }
            });
        } else {
            Logger.debug(this.logTag, "setupRewardedVideo Aborted");
        }
        Logger.debug(this.logTag, "checkForConsent()");
        // The consent check comes last, after the ad objects exist, because its callback may call
        // refreshAds, which loads them.
        getConsentInformation().requestConsentInfoUpdate(this.consentPublisherIds, new ConsentInfoUpdateListener() {
            public final void onConsentInfoUpdated(ConsentStatus newStatus) {
                AdMobManager.this.consentUpdated = true;
                AdMobManager.this.inEeaOrUnknown = AdMobManager.this.getConsentInformation().isRequestLocationInEeaOrUnknown();
                AdMobManager.this.consentStatus = newStatus;
                AdMobManager.this.getConsentInformation().setConsentStatus(newStatus);
                Logger.debug(AdMobManager.this.logTag, "onConsentInfoUpdated: [" + newStatus + "], [" + AdMobManager.this.inEeaOrUnknown + "]");
                // PERSONALIZED and NON_PERSONALIZED refresh ads at once; UNKNOWN inside the EEA
                // opens the consent form, while UNKNOWN outside it refreshes at once; any other
                // value does nothing.
                switch (AdMobManager.this.consentStatus) {
                    case PERSONALIZED:
                    case NON_PERSONALIZED:
                        AdMobManager.refreshAds(AdMobManager.this);
                        return;
                    case UNKNOWN:
                        if (AdMobManager.this.inEeaOrUnknown) {
                            AdMobManager.this.requestConsent();
                            return;
                        } else {
                            AdMobManager.refreshAds(AdMobManager.this);
                            return;
                        }
                    default:
                        return;
                }
            }

            // On failure consentUpdated stays false, so no ad requests or banner refreshes happen.
            public final void onFailedToUpdateConsentInfo(String reason) {
                Logger.debug(AdMobManager.this.logTag, "onFailedToUpdateConsentInfo: [" + reason + "]");
            }
        });
    }

    /**
     * Looked up on every call from the SDK singleton, using the application context.
     */
    public final ConsentInformation getConsentInformation() {
        return ConsentInformation.getInstance(this.context.getApplicationContext());
    }

    /**
     * Builds a consent form offering the personalized and non-personalized options and starts
     * loading it; the form shows itself once loaded.
     */
    public final void requestConsent() {
        Logger.debug(this.logTag, "requestConsent()");
        URL url = null;
        try {
            // A malformed privacyUrl abandons the form, so consent stays unset and the ads stay
            // idle.
            url = new URL(this.privacyUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }
        ConsentForm.Builder builder = new ConsentForm.Builder(this.context, url);
        builder.withPersonalizedAdsOption();
        builder.withNonPersonalizedAdsOption();
        builder.withListener(new ConsentFormListener() {
            public final void onConsentFormLoaded() {
                super.onConsentFormLoaded();
                Logger.debug(AdMobManager.this.logTag, "onConsentFormLoaded()");
                // consentForm is assigned before load() is called, so it is set by the time this
                // callback runs.
                if (AdMobManager.this.consentForm != null) {
                    AdMobManager.this.consentForm.show();
                }
            }

            // Whatever the user picks, closing the form marks consent as updated and refreshes the
            // ads with the chosen status.
            public final void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                super.onConsentFormClosed(consentStatus, userPrefersAdFree);
                AdMobManager.this.consentUpdated = true;
                AdMobManager.this.inEeaOrUnknown = AdMobManager.this.getConsentInformation().isRequestLocationInEeaOrUnknown();
                AdMobManager.this.getConsentInformation().setConsentStatus(consentStatus);
                AdMobManager.this.consentStatus = consentStatus;
                Logger.debug(AdMobManager.this.logTag, "onConsentFormClosed: [" + consentStatus + "], [" + AdMobManager.this.inEeaOrUnknown + "]");
                AdMobManager.refreshAds(AdMobManager.this);
            }

            public final void onConsentFormError(String errorDescription) {
                super.onConsentFormError(errorDescription);
                Logger.debug(AdMobManager.this.logTag, "onConsentFormError: [" + errorDescription + "]");
            }
        });
        this.consentForm = builder.build();
        this.consentForm.load();
    }

    /**
     * immediate posts the request at once, otherwise after interstitialDelay; forced allows a
     * reload even when an ad is already loaded. The probability roll happens first on every call,
     * so at 0.8 about one call in five aborts even with a valid ad object.
     */
    final void loadInterstitial(boolean immediate, boolean forced) {
        boolean roll = rollProbability(this.interstitialProbability);
        if (this.interstitialAd == null || !this.interstitialEnabled || !roll || (this.interstitialAd.isLoaded() && !forced)) {
            Logger.info(this.logTag, "requestNewInterstitial Aborted");
            return;
        }
        Runnable requestTask = new Runnable() {
            public final void run() {
                // The conditions are checked again when the task runs, because consent or
                // adRequest may not be ready at post time; a task that fails this check is
                // dropped, not retried.
                if (AdMobManager.this.consentUpdated && AdMobManager.this.adRequest != null && AdMobManager.this.interstitialAd != null) {
                    Logger.debug(AdMobManager.this.logTag, "requestNewInterstitial()");
                    AdMobManager.this.interstitialAd.loadAd(AdMobManager.this.adRequest);
                }
            }
        };
        // Posting through the main looper puts the SDK call on the main thread whatever thread the
        // caller is on.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (immediate) {
            mainHandler.post(requestTask);
        } else {
            mainHandler.postDelayed(requestTask, this.interstitialDelay);
        }
    }

    /**
     * Works like loadInterstitial, but uses videoProbability (0.6) and the video interstitial
     * object; its delay also comes from interstitialDelay.
     */
    final void loadVideoInterstitial(boolean immediate, boolean forced) {
        boolean roll = rollProbability(this.videoProbability);
        if (this.videoInterstitialAd == null || !this.videoInterstitialEnabled || !roll || (this.videoInterstitialAd.isLoaded() && !forced)) {
            Logger.info(this.logTag, "requestNewVideoInterstitial Aborted");
            return;
        }
        Runnable requestTask = new Runnable() {
            public final void run() {
                if (AdMobManager.this.consentUpdated && AdMobManager.this.adRequest != null && AdMobManager.this.videoInterstitialAd != null) {
                    Logger.debug(AdMobManager.this.logTag, "requestNewVideoInterstitial()");
                    AdMobManager.this.videoInterstitialAd.loadAd(AdMobManager.this.adRequest);
                }
            }
        };
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (immediate) {
            mainHandler.post(requestTask);
        } else {
            mainHandler.postDelayed(requestTask, this.interstitialDelay);
        }
    }

    /**
     * Works like loadInterstitial, but uses rewardedProbability (0.4), checks the unit id again
     * and passes it into loadAd.
     */
    final void loadRewardedVideo(boolean immediate, boolean forced) {
        boolean roll = rollProbability(this.rewardedProbability);
        if (this.rewardedVideoAd == null || !this.rewardedEnabled || !roll || (this.rewardedVideoAd.isLoaded() && !forced)) {
            Logger.info(this.logTag, "requestNewRewardedVideo Aborted");
            return;
        }
        Runnable requestTask = new Runnable() {
            public final void run() {
                if (AdMobManager.this.consentUpdated && AdMobManager.this.adRequest != null && AdMobManager.this.rewardedVideoAd != null && !TextUtils.isEmpty(AdMobManager.this.rewardedAdUnitId)) {
                    Logger.debug(AdMobManager.this.logTag, "requestNewRewardedVideo()");
                    AdMobManager.this.rewardedVideoAd.loadAd(AdMobManager.this.rewardedAdUnitId, AdMobManager.this.adRequest);
                }
            }
        };
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (immediate) {
            mainHandler.post(requestTask);
        } else {
            mainHandler.postDelayed(requestTask, this.interstitialDelay);
        }
    }

    /**
     * Returns false with no side effects when no ad is loaded or when the throttle blocks it. On
     * success it stamps lastShownTime before showing, so any show within minShowInterval after
     * this one fails.
     */
    final boolean showInterstitial() {
        if (this.interstitialAd == null || !this.interstitialAd.isLoaded() || !canShowAd()) {
            Logger.debug(this.logTag, "showInterstitial: FAILED");
            return false;
        }
        Logger.debug(this.logTag, "showInterstitial: Success");
        this.lastShownTime = System.currentTimeMillis();
        this.interstitialAd.show();
        return true;
    }

    final boolean showVideoInterstitial() {
        if (this.videoInterstitialAd == null || !this.videoInterstitialAd.isLoaded() || !canShowAd()) {
            Logger.debug(this.logTag, "showVideoInterstitial: FAILED");
            return false;
        }
        Logger.debug(this.logTag, "showVideoInterstitial: Success");
        this.lastShownTime = System.currentTimeMillis();
        this.videoInterstitialAd.show();
        return true;
    }

    /**
     * Tries one format first, with equal odds, and falls back to the other. For example, if
     * nextBoolean gives true and no video is loaded, the plain interstitial is tried next; the
     * call returns as soon as one ad shows.
     */
    final boolean showAd() {
        if (!canShowAd()) {
            return false;
        }
        if (new Random().nextBoolean()) {
            if (showVideoInterstitial()) {
                return true;
            }
            return showInterstitial();
        } else if (showInterstitial()) {
            return true;
        } else {
            return showVideoInterstitial();
        }
    }

    /**
     * Does nothing until consent is known. For each slot it clears the container, makes it visible
     * and attaches a fresh AdView that BannerAdListener reveals on load.
     */
    public final void refreshBanners() {
        if (!this.consentUpdated) {
            Logger.debug(this.logTag, "refreshBanners: Consent not updated yet");
            return;
        }
        Logger.debug(this.logTag, "refreshBanners()");
        Iterator<BannerSlot> it = this.banners.values().iterator();
        while (it.hasNext()) {
            BannerSlot banner = it.next();
            ViewGroup adViewgroup = banner.container;
            try {
                adViewgroup.removeAllViews();
                adViewgroup.setVisibility(View.VISIBLE);
                Logger.debug(this.logTag, "getBanner()");
                if (banner != null && !TextUtils.isEmpty(banner.unitId)) {
                    // Hidden until the banner has loaded
                    AdView adView = new AdView(this.context.getApplicationContext());
                    adView.setVisibility(View.GONE);
                    // The listener handles visibility, forwards results to slot.listener and
                    // retries failed loads.
                    adView.setAdListener(new BannerAdListener(this, adView, banner));
                    adView.setAdSize(banner.adSize);
                    adView.setAdUnitId(banner.unitId);
                    Logger.debug(this.logTag, "Banner sending request()");
                    adView.loadAd(this.adRequest);
                    banner.container.addView(adView);
                    banner.view = adView;
                    // When unitId is already the slot's key, this put only replaces a value, which
                    // HashMap does not count as a structural change during iteration.
                    this.banners.put(banner.unitId, banner);
                }
            } catch (Exception ex) {
                Logger.debug(this.logTag, "refreshBanners: Exception: " + ex.toString());
            }
        }
    }

    /**
     * The test is strict: if the last show was at t, a show at t+120000 fails and one at t+120001
     * passes.
     */
    private boolean canShowAd() {
        return System.currentTimeMillis() - this.lastShownTime > this.minShowInterval;
    }

    /**
     * A probability outside 0 to 1 always fails; 0 never passes because nextDouble() is never
     * below 0, and 1.0 always passes because nextDouble() is always below 1.
     */
    private static boolean rollProbability(double probability) {
        return probability >= 0.0d && probability <= 1.0d && new Random().nextDouble() < probability;
    }

    /**
     * One banner position: the unit id, the size, the container to fill, the view created for it
     * and an optional listener told of load results. It is an inner class, so each instance
     * belongs to a manager instance.
     */
    public final class BannerSlot {
        public String unitId;
        public AdView view;
        public ViewGroup container;
        public AdSize adSize;
        public AdListener listener;

        public BannerSlot() {
        }

        final boolean hasListener() {
            return this.listener != null;
        }
    }

    /**
     * Builds the shared request from the current consent state, then forces immediate loads of
     * every format, replacing any loaded ad, and rebuilds the banners.
     */
    private static void refreshAds(AdMobManager manager) {
        Logger.debug(manager.logTag, "refreshAds()");
        Logger.debug(manager.logTag, "getAdRequest()");
        AdRequest.Builder builder = new AdRequest.Builder();
        // The test devices are added only while AppHelper.isActive() is true and
        // AppHelper.isPaused() is false.
        if (AppHelper.isActive() && !AppHelper.isPaused()) {
            builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
            builder.addTestDevice("9CAD58E79BA83B4FE1312B8814B7353E");
            builder.addTestDevice("866EE53A54BAA092D405373062256701");
            manager.getConsentInformation().addTestDevice("9CAD58E79BA83B4FE1312B8814B7353E");
            manager.getConsentInformation().addTestDevice("866EE53A54BAA092D405373062256701");
        }
        // Inside the EEA with NON_PERSONALIZED or UNKNOWN status, the extras are added; with
        // PERSONALIZED, or outside the EEA, no extras are added.
        if (manager.inEeaOrUnknown) {
            if (manager.consentStatus != ConsentStatus.PERSONALIZED) {
                // Ask for non-personalized ads
                Logger.debug(manager.logTag, "getAdRequest: Non Personalized");
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
        }
        // The request is stored before the loads because the posted tasks read adRequest when they
        // run.
        manager.adRequest = builder.build();
        manager.loadInterstitial(true, true);
        manager.loadVideoInterstitial(true, true);
        manager.loadRewardedVideo(true, true);
        manager.refreshBanners();
    }

    /**
     * Maps SDK load error codes 0 to 3 to log text; any other code gives "UNKNOWN".
     */
    static String errorMessage(int errorCode) {
        switch (errorCode) {
            case 0:
                return "Internal Error";
            case 1:
                return "Invalid Request";
            case 2:
                return "Network Error";
            case 3:
                return "No Fill";
            default:
                return "UNKNOWN";
        }
    }
}
