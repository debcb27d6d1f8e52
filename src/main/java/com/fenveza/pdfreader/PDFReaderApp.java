/*
 * Keeps two lazily built, process-wide singletons: the ad item and the analytics tracker, each
 * behind static synchronized methods. prepareAdManager builds the AdItem once: it fills the ad
 * ids, switches to test values in test mode when the item is not configured, creates an
 * AdMobManager only for a configured item, and then sets up the helper, the second ad manager and
 * the settings listener. Every call to prepareAdManager or getAdManager re-attaches the caller's
 * context. MainActivity reaches both the ad item and the tracker through these methods.
 */
package com.fenveza.pdfreader;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import unnamed.AdItem;
import unnamed.AdMobManager;
import unnamed.AdItemSettingsListener;
import unnamed.AdSettingsManager;
import unnamed.AppHelper;
import unnamed.Logger;
import unnamed.TeqnipubAdManager;

public class PDFReaderApp extends Application {
    public static final int BANNER_SHOW_DELAY = 10000;
    public static final int BANNER_SHOW_AGAIN_DELAY = 45000;
    /**
     * The single AdItem shared by every caller, published only after it is fully built.
     */
    private static AdItem adManager = null;

    private static Tracker defaultTracker;

    /**
     * Synchronized on the class, so concurrent first calls build just one item.
     */
    public static synchronized void prepareAdManager(Context context) {
        if (adManager == null) {
            AdItem.Builder builder = new AdItem.Builder();

            /*
             * Config the set of AdMob unit ids to show your ads.
             */
            builder.adItem.publisherIds = new String[]{"YOUR_ADMOB_PUBLISHER_ID"};
            builder.adItem.appId = "YOUR_ADMOB_APP_ID";
            builder.adItem.privacyPolicyUrl = "http://privacy-policy.example/privacy-policy.html";
            builder.adItem.bannerUnitId = "YOUR_ADMOB_BANNER_UNIT_ID";
            // prepare runs before isTestMode is read just below.
            AppHelper.prepare();
            AdItem item = builder.adItem;
            // Switch to test ad units when the configured ones are not usable
            if (AppHelper.isTestMode() && !item.isConfigured()) {
                item.publisherIds = new String[]{"TEST_ADMOB_PUBLISHER_ID"};
                item.appId = "TEST_ADMOB_APP_ID";
                item.privacyPolicyUrl = "https://www.dummies.com/privacy-policy/";
                item.bannerUnitId = "TEST_ADMOB_BANNER_UNIT_ID";
                item.interstitialUnitId = "TEST_ADMOB_INTERSTITIAL_UNIT_ID";
                item.rewardedUnitId = "TEST_ADMOB_REWARDED_UNIT_ID";
                AppHelper.onTestAdsApplied();
            }
            // Without a configured item, adMobManager stays null and consent handling is skipped
            // by callers.
            if (item.isConfigured()) {
                // Built from whatever values the item holds at this point, which are the test
                // values if the branch above ran.
                item.adMobManager = new AdMobManager(context, item.publisherIds, item.appId, item.privacyPolicyUrl,
                        item.bannerUnitId, item.interstitialUnitId, item.rewardedUnitId);
            }
            Logger.debug("Ads_AdManager", "build: ");
            AppHelper.init(context);
            item.teqnipubAdManager = new TeqnipubAdManager(context);
            // No reference is kept; the settings manager reports to the item through the listener
            // that wraps it.
            new AdSettingsManager(context, new AdItemSettingsListener(item));
            adManager = item;
        }
        // This runs even when the item already exists, so the item always holds the most recent
        // caller's context.
        adManager.attachContext(context);
    }

    public static synchronized AdItem getAdManager(Context context) {
        if (adManager == null) {
            // Calling the other synchronized method on the same class lock is allowed because the
            // lock is reentrant.
            prepareAdManager(context);
        }

        adManager.attachContext(context);
        return adManager;
    }

    public static synchronized Tracker getDefaultTracker(Context c) {
        if (defaultTracker == null) {
            GoogleAnalytics ga = GoogleAnalytics.getInstance(c);
            defaultTracker = ga.newTracker("UA-00000000-0");
            // Automatic activity tracking is off because MainActivity sends its own screen views
            // in onResume.
            defaultTracker.enableAutoActivityTracking(false);
            defaultTracker.enableExceptionReporting(true);
            defaultTracker.enableAdvertisingIdCollection(true);
            defaultTracker.setUseSecure(true);
        }
        return defaultTracker;
    }

    public static synchronized void gc() {
        // System.gc only requests a collection from the runtime, so five calls do not guarantee
        // that any collection runs.
        for (int i = 0; i < 5; i++) {
            System.gc();
        }
    }

}
