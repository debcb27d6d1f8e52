/*
 * Requests an ad by posting device, network, SIM, battery, memory and screen details to an
 * endpoint chosen by AppHelper. The same request carries the ids of recently shown ads and the
 * tracked installed packages, and the JSON reply arrives in onCompleted. A successful reply
 * becomes currentAd, and unless an inactive state makes it request another, preloadWebView loads
 * the ad's page in hidden WebViews until the shared adLoaded flag turns true. showInterstitial
 * opens TeqnipubAdView with that ad once adLoaded is true and more than two minutes have passed
 * since the last show, then records the impression and requests the next ad. Failed requests and
 * failed pages lead back to requestAd after 30 seconds through scheduleRetry, and a preload that
 * never finishes leads back to it after four 15-second attempts.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.fenveza.teqnipub.TeqnipubAdView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Receives the ad server's answer to its own requests in onCompleted.
 */
public final class TeqnipubAdManager implements FutureCallback<JsonObject> {

    /**
     * Always the application context (see initContext), so startActivity from it needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;
    /**
     * Holds the ad from the latest successful reply. It is set to null once the ad is shown, so
     * the next showInterstitial call requests a new ad instead of showing.
     */
    private AdUnit currentAd;
    /**
     * Persisted records of shown ads. Only the records that AppHelper.filterValidAds keeps count
     * toward the ra[] fields and toward isCurrentAdRecent.
     */
    private List<ImpressionRecord> recentAds;
    private List<String> installedPackages;
    /**
     * Starts at zero, so isIntervalElapsed is true on the first call.
     */
    private long lastShownTime;
    /**
     * This flag is shared by every preload attempt and by every ad. onCompleted resets it for each
     * new ad and onPageFinished sets it, while the preload timers and showInterstitial read it.
     */
    private boolean adLoaded;
    /**
     * Equals 30000 ms, or 30 s, the delay before scheduleRetry calls requestAd. The field is
     * package-private and not final, so other classes in the package can change it.
     */
    long retryDelayMs = 30_000;
    /**
     * Equals 2 * 60 * 1000 = 120000 ms, the gap that must be exceeded between two shown
     * interstitials.
     */
    long adIntervalMs = 2 * 60 * 1000;

    public TeqnipubAdManager(Context context) {
        Logger.debug("Ads_TeqniPubManager", "TeqniPubManager: ");
        // This runs first because the two loads and requestAd all read this.context.
        initContext(context);
        installedPackages = AppHelper.loadInstalledPackages(this.context);
        recentAds = AppHelper.loadRecentAds(this.context);
        requestAd();
    }

    void initContext(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The comparison is strictly greater. For a show at t = 1000000 ms, a call at 1120000 gives
     * 120000, which is not more than adIntervalMs, so the result is false; one millisecond later
     * it is true.
     */
    private boolean isIntervalElapsed() {
        return (System.currentTimeMillis() - lastShownTime) > adIntervalMs;
    }

    private void requestAd() {
        Logger.debug("Ads_TeqniPubManager", "requestAd: ");
        TimeWindowEndpoint endpoint = AppHelper.currentEndpoint();
        // With no endpoint the method returns without sending a request and without scheduling a
        // retry. Nothing is fetched until another path calls requestAd again.
        if (endpoint == null) {
            return;
        }
        String endpointUrl = AppHelper.requestUrl(endpoint);
        Logger.debug("Ads_TeqniPubManager", "requestAd: " + endpointUrl);
        Builders.Any.B builder = Ion.with(context.getApplicationContext())
                .load("POST", endpointUrl);
        // Each parameter is sent as a form field of the POST body, and the short keys are the
        // field names the server receives.
        builder.setBodyParameter("p", String.valueOf(AppHelper.isInactive()));
        builder.setBodyParameter("c", AppHelper.simOperator());
        builder.setBodyParameter("cn", AppHelper.simOperatorName());
        builder.setBodyParameter("cc", AppHelper.simCountryIso());
        builder.setBodyParameter("nt", AppHelper.networkType());
        builder.setBodyParameter("bl", String.valueOf(AppHelper.getBatteryLevel()));
        builder.setBodyParameter("cs", String.valueOf(AppHelper.isCharging()));
        builder.setBodyParameter("b", AppHelper.deviceBrand());
        builder.setBodyParameter("m", AppHelper.deviceModel());
        builder.setBodyParameter("lc", AppHelper.country());
        builder.setBodyParameter("l", AppHelper.language());
        builder.setBodyParameter("tm", String.valueOf(AppHelper.totalMemory()));
        builder.setBodyParameter("am", String.valueOf(AppHelper.availableMemory()));
        // The sh field takes the y of getScreenSize and the sw field takes its x.
        builder.setBodyParameter("sh", String.valueOf(AppHelper.getScreenSize().y));
        builder.setBodyParameter("sw", String.valueOf(AppHelper.getScreenSize().x));
        builder.setBodyParameter("ss", String.valueOf(AppHelper.getScreenDiagonal()));
        builder.setBodyParameter("s", String.valueOf(AppHelper.sdkVersion()));

        // The set removes repeated ids. For example, records for ids 7, 7 and 9 send ra[]=7 and
        // ra[]=9 once each, in HashSet iteration order, which is unspecified.
        Set<String> recentIds = new HashSet<>();
        for (ImpressionRecord record : AppHelper.filterValidAds(recentAds)) {
            recentIds.add(String.valueOf(record.ad.id));
        }
        for (String id : recentIds) {
            builder.setBodyParameter("ra[]", id);
        }
        for (String app : AppHelper.filterInstalledPackages(context, installedPackages)) {
            builder.setBodyParameter("ia[]", app);
        }
        // Tagging the request with a group lets Ion cancel every request of that group together.
        // setCallback(this) routes the reply to onCompleted.
        builder.group("ion_tag")
                .asJsonObject()
                .setCallback(this);
    }

    @Override
    public void onCompleted(Exception e, JsonObject response) {
        // On failure the response is null and the last else branch handles it.
        if (e != null) {
            Logger.debug("Ads_TeqniPubManager", "onCompleted error: " + Log.getStackTraceString(e));
        }
        if (response != null) {
            // Any non-null reply is counted before success is checked, and the reply must contain
            // a boolean success field.
            Analytics.reportRequest(context);
            if (response.get("success").getAsBoolean()) {
                // Gson returns null when the data field is absent, and that null case reaches the
                // retry in the inner else branch.
                currentAd = new Gson().fromJson(response.getAsJsonObject("data"), AdUnit.class);
                // Reset before preloading the new ad, so a page finished for the previous ad does
                // not count as this one being ready. A WebView from an earlier preload that is
                // still loading can still set the flag to true later.
                adLoaded = false;
                Analytics.reportFill(context, currentAd);
                JsonObject settings = response.getAsJsonObject("settings");
                // Endpoints are saved only when both settings and its endpoints array are present.
                if (settings != null) {
                    List<TimeWindowEndpoint> endpoints = new Gson().fromJson(
                            settings.getAsJsonArray("endpoints"),
                            new TypeToken<List<TimeWindowEndpoint>>(){}.getType()
                    );
                    if (endpoints != null) {
                        AppHelper.saveEndpoints(context, endpoints);
                    }
                }
                if (currentAd != null) {
                    Logger.debug("Ads_TeqniPubManager", "handleIncomingAd: ");
                    // Check if it was installed
                    if (currentAd.type.equalsIgnoreCase("application") &&
                            AppHelper.isPackageInstalled(context, currentAd.packageName)) {
                        Logger.debug("Ads_TeqniPubManager", "handleIncomingAd: is App");
                        // When AppHelper.isInactive is true, an already-installed application ad
                        // is replaced by a fresh request. Otherwise the ad goes on to the recency
                        // check and is still preloaded.
                        installedPackages.add(currentAd.packageName);
                        AppHelper.saveInstalledPackages(context, installedPackages);
                        if (AppHelper.isInactive()) {
                            requestAd();
                            return;
                        }
                    }
                    // Check if it was shown recently
                    if (isCurrentAdRecent()) {
                        // The same rule applies to an ad found in the recent list: a new request
                        // is made only when inactive, and otherwise preloading continues.
                        Logger.debug("Ads_TeqniPubManager", "handleIncomingAd: is Recent");
                        if (AppHelper.isInactive()) {
                            requestAd();
                            return;
                        }
                    }
                    // Cache an ad
                    preloadWebView(0);
                } else {
                    Logger.debug("Ads_TeqniPubManager", "onCompleted: mCurrentAd is null");
                    scheduleRetry();
                }
            } else {
                Logger.debug("Ads_TeqniPubManager", "onCompleted: No Success");
                scheduleRetry();
            }
        } else {
            Logger.debug("Ads_TeqniPubManager", "onCompleted: Failure");
            scheduleRetry();
        }
    }

    private void scheduleRetry() {
        Logger.debug("Ads_TeqniPubManager", "retryRequest: ");
        // The no-argument Handler binds to the calling thread's Looper and throws on a thread that
        // has none. Each call posts its own timer, so several failures in a row leave several
        // requests pending, each one 30 s after its failure.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestAd();
            }
        }, retryDelayMs);
    }

    private boolean isCurrentAdRecent() {
        // Matching uses AdUnit.equals, applied only to the records that filterValidAds keeps; with
        // no such records the result is false.
        for (ImpressionRecord record : AppHelper.filterValidAds(recentAds)) {
            if (record.ad.equals(currentAd)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each attempt builds a new WebView and checks again 15 s later, unless its page failed, which
     * asks for a new ad instead. Attempts 0 to 3 give up to four loads, then a new ad request.
     * adLoaded is one shared field, so any earlier WebView finishing also counts.
     */
    private void preloadWebView(final int attempt) {
        Logger.debug("Ads_TeqniPubManager", "preloadWebView: [" + attempt + "]");
        final WebView webView = new WebView(context);
        AppHelper.configureWebView(context, webView);
        // If not loaded after a while, try again
        final Handler timer = new Handler();
        // For a page that never finishes, attempts start at 0, 15, 30 and 45 s, and the check at
        // 60 s sees attempt 3 and calls requestAd.
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!adLoaded) {
                    if (attempt < 3) {
                        preloadWebView(attempt + 1);
                    } else {
                        requestAd();
                    }
                }
            }
        }, 15_000);
        webView.setWebViewClient(new WebViewClient() {
            // The WebView still calls onPageFinished after onReceivedError.
            private boolean failed;

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.debug("Ads_TeqniPubManager", "TeqniPubManager Interstitial ERROR: NOT ready");
                failed = true;
                // The next call clears only this attempt's Handler, so timers from earlier
                // attempts still fire and may preload again if the flag stays false.
                adLoaded = false;
                // The retry asks for a new ad, so this page is not loaded again.
                timer.removeCallbacksAndMessages(null);
                scheduleRetry();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.debug("Ads_TeqniPubManager", "TeqniPubManager Interstitial is ready");
                // Because failed belongs to this attempt's client, an error on this page makes its
                // finish report false, while another attempt's successful page can still set true.
                adLoaded = !failed;
                // Only loaded to fill the cache; the ad screen shows the page in its own WebView.
                view.destroy();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels every navigation the page starts itself, so the preload
                // stays on currentAd.url.
                return true;
            }
        });
        // currentAd is read at call time, and onCompleted starts this chain only after checking
        // that currentAd is not null.
        webView.loadUrl(currentAd.url);
    }

    boolean showInterstitial() {
        Logger.debug("Ads_TeqniPubManager", "showInterstitial");
        // With no ad, or with one that AdUnit.isRecent rejects, a new ad is requested and the
        // method reports not shown.
        if (currentAd == null || !currentAd.isRecent()) {
            requestAd();
            return false;
        }
        // Both conditions are needed. If either fails, nothing is requested and false is returned,
        // which leaves any pending preload timers to carry on.
        if (adLoaded && isIntervalElapsed()) {
            Logger.debug("Ads_TeqniPubManager", "showInterstitial is ready");
            lastShownTime = System.currentTimeMillis();
            recentAds.add(new ImpressionRecord(currentAd));
            AppHelper.saveRecentAds(context, recentAds);
            // putExtra with an AdUnit compiles only because AdUnit is Serializable or Parcelable.
            // The NEW_TASK flag is required since context is the application context, not an
            // Activity.
            Intent intent = new Intent(context, TeqnipubAdView.class);
            intent.putExtra("teqnipub_intent_ad", currentAd);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Analytics.reportImpression(context, currentAd);
            // With currentAd null, a showInterstitial call made before the next reply arrives
            // takes the first branch and requests again.
            currentAd = null;
            requestAd();
            return true;
        }
        return false;
    }
}
