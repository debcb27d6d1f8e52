/*
 * Keeps process-wide ad-client state in static fields. init caches system services and SIM and
 * screen facts, registers a battery listener and loads the saved endpoint list; the static getters
 * then read those caches. Other methods persist recent impressions, installed package names,
 * endpoints and AdMob settings in one private preferences file, check installed packages and build
 * deep-link and web URIs. A server authority is picked by the current UTC minute and used to form
 * request, analytics, socket and AdMob URLs. init must run before any method that reads the cached
 * managers or the endpoint list.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public final class AppHelper {

    // region Fields

    private static boolean active;
    /**
     * Set by pause and onTestAdsApplied; nothing in this class clears it, so once true it stays
     * true for the life of the process.
     */
    private static boolean paused;
    /**
     * Battery charge as a percentage, 0.0 until the receiver registered in init has delivered a
     * usable reading.
     */
    private static double batteryLevel;
    private static boolean charging;
    /**
     * Cached by init; networkType, totalMemory and availableMemory use these managers without a
     * null check, so init has to run first.
     */
    private static ConnectivityManager connectivityManager;
    private static ActivityManager activityManager;
    /**
     * Read once in init and not refreshed, so a SIM change afterwards is not seen unless init runs
     * again.
     */
    private static String simOperator;
    private static String simOperatorName;
    private static String simCountryIso;
    /**
     * Measured at init time in the orientation current then, in pixels; the diagonal below is in
     * inches.
     */
    private static Point screenSize;
    private static double screenDiagonal;

    /**
     * Loaded in init and replaced by saveEndpoints; currentEndpoint walks it in order and may
     * rewrite the end times of its entries.
     */
    private static List<TimeWindowEndpoint> endpoints;

    /**
     * Covers the whole day, minute 0 to 1440, and is returned by currentEndpoint only when no
     * listed endpoint matches, including when the list is empty.
     */
    private static final TimeWindowEndpoint defaultEndpoint
            = new TimeWindowEndpoint();
    static {
        defaultEndpoint.authority = "ads-server.example";
        defaultEndpoint.startTime = 0;
        defaultEndpoint.endTime = 24 * 60;
    }

    // endregion

    public static void init(Context context) {
        // Battery changes are a sticky broadcast, so registering delivers the latest status at
        // once and the fields fill without waiting for a change.
        BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent batteryStatus) {
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

                // Any nonzero plug type, such as AC, USB or wireless, counts as charging.
                charging = plugged != 0;

                // Skips unknown readings: a missing scale extra defaults to 0, and dividing by it
                // would fail. Example: level 45 with scale 50 gives 90.0.
                if (level >= 0 && scale > 0) {
                    batteryLevel = (level * 100) / (double) scale;
                }
            }
        };
        // Registered on the application context, so the receiver is bound to the process rather
        // than to the component passed in.
        context
                .getApplicationContext()
                .registerReceiver(
                        batteryReceiver,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                );

        connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        simOperator = telephonyManager.getSimOperator();
        simOperatorName = telephonyManager.getSimOperatorName();
        simCountryIso = telephonyManager.getSimCountryIso();

        activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);

        WindowManager windowManager = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // Pixels divided by dots per inch give each side in inches, and Pythagoras gives the
        // diagonal. Example: 1080 by 1920 pixels at 420 dpi gives about 2.57 and 4.57 inches, a
        // diagonal near 5.25.
        screenDiagonal = Math.sqrt(
                Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2) +
                Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2)
        );

        // All persisted values share this private file, each under its own key.
        SharedPreferences prefs
                = context.getSharedPreferences("teqnipub_prefs", Context.MODE_PRIVATE);
        // With nothing saved, the default "[]" yields an empty list, so currentEndpoint returns
        // the default endpoint until saveEndpoints stores some.
        String endpointsStr = prefs.getString("teqnipub_prefs_endpoints", "[]");
        Type listType = new EndpointListToken().getType();
        Gson gson = new Gson();
        endpoints = gson.fromJson(endpointsStr, listType);
    }

    /**
     * Turns the helper on before the ad item is built: logging, test devices and every ad offered.
     */
    public static void prepare() {
        active = true;
    }

    /**
     * Reports the same flag as isActive: prepare sets it and deactivate clears it.
     */
    public static boolean isTestMode() {
        return active;
    }

    /**
     * Test ad units are in use, so no test devices are added and banners take the test unit.
     */
    public static void onTestAdsApplied() {
        pause();
    }

    public static void pause() {
        paused = true;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void deactivate() {
        active = false;
    }

    public static boolean isActive() {
        return active;
    }

    static boolean isInactive() {
        return !active;
    }

    static String language() {
        return Locale.getDefault().getLanguage();
    }

    static String country() {
        return Locale.getDefault().getCountry();
    }

    static double getBatteryLevel() {
        return batteryLevel;
    }

    static boolean isCharging() {
        return charging;
    }

    /**
     * Queries the activity manager afresh on each call, so the value is current; totalMem is in
     * bytes.
     */
    static long totalMemory() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    /**
     * Also reads a fresh MemoryInfo on each call; availMem is in bytes.
     */
    static long availableMemory() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    static Point getScreenSize() {
        return screenSize;
    }

    static double getScreenDiagonal() {
        return screenDiagonal;
    }

    static String simOperator() {
        return simOperator;
    }

    static String simOperatorName() {
        return simOperatorName;
    }

    static String simCountryIso() {
        return simCountryIso;
    }

    static String deviceBrand() {
        return Build.BRAND;
    }

    static String deviceModel() {
        return Build.MODEL;
    }

    static int sdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns "unknown" when there is no active network, and also for any active type other than
     * Wi-Fi or mobile, such as Ethernet.
     */
    static String networkType() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WiFi";
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "Mobile";
            }
        }
        return "unknown";
    }

    /**
     * Checks names in the order of BrowserPackages.browserPackages, so earlier entries win, and
     * returns null when none is installed. Each check re-reads the whole installed-package list.
     */
    public static String findFirstInstalledPackage(Context context) {
        for (String packageName : BrowserPackages.browserPackages) {
            if (isPackageInstalled(context, packageName)) {
                return packageName;
            }
        }
        return null;
    }

    /**
     * Matches the exact, case-sensitive package name against the list the package manager returns
     * to this app.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_META_DATA);
        for (PackageInfo pack : packages) {
            if (pack.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    static void saveInstalledPackages(Context context, List<String> packageNames) {
        SharedPreferences sharedPreferences
                = context.getSharedPreferences("teqnipub_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Copying into a set drops duplicate names and any order, so loaded names come back in no
        // fixed order.
        Set<String> packageSet = new HashSet<>(packageNames);
        editor.putStringSet("teqnipub_prefs_installed", packageSet);
        editor.apply();
    }

    static List<String> loadInstalledPackages(Context context) {
        SharedPreferences sharedPreferences
                = context.getSharedPreferences("teqnipub_prefs", Context.MODE_PRIVATE);
        Set<String> packageSet
                = sharedPreferences.getStringSet("teqnipub_prefs_installed", new HashSet<String>());
        // Names saved earlier but since uninstalled are filtered out here, yet they stay in
        // preferences until the next save.
        return filterInstalledPackages(context, packageSet);
    }

    static void saveRecentAds(Context context, List<ImpressionRecord> recentAds) {
        SharedPreferences sharedPreferences
                = context.getSharedPreferences("teqnipub_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        // A plain Gson writes every non-transient field, not only the @Expose ones, so each nested
        // AdUnit keeps its loadedAt through the round trip.
        String serialized = gson.toJson(recentAds);
        editor.putString("teqnipub_prefs_recent", serialized);
        editor.apply();
    }

    static List<ImpressionRecord> loadRecentAds(Context context) {
        SharedPreferences sharedPreferences
                = context.getSharedPreferences("teqnipub_prefs", Context.MODE_PRIVATE);
        String serialized = sharedPreferences.getString("teqnipub_prefs_recent", "[]");
        Gson gson = new Gson();
        // The anonymous token keeps the element type, so Gson builds ImpressionRecord objects
        // rather than maps.
        Type listType = new TypeToken<ArrayList<ImpressionRecord>>() {}.getType();
        ArrayList<ImpressionRecord> recentAds = gson.fromJson(serialized, listType);
        // Expired impressions are dropped on every load, but they remain in preferences until
        // saveRecentAds writes again.
        return filterValidAds(recentAds);
    }

    static List<ImpressionRecord> filterValidAds(List<ImpressionRecord> recentAds) {
        // ImpressionRecord does not override equals, so this set removes only repeated references
        // to one object, not two records of the same ad. The result order is arbitrary.
        Set<ImpressionRecord> validAds = new HashSet<>();
        // A null list gives an empty result rather than an exception.
        if (recentAds != null) {
            for (ImpressionRecord impression : recentAds) {
                if (impression.isStillValid()) {
                    validAds.add(impression);
                }
            }
        }
        return new ArrayList<>(validAds);
    }

    /**
     * Set membership by String equality removes duplicate names; each remaining name costs a full
     * installed-package scan.
     */
    static List<String> filterInstalledPackages(Context context, Collection<String> packageNames) {
        Set<String> validPackages = new HashSet<>();
        if (packageNames != null) {
            for (String packageName : packageNames) {
                if (isPackageInstalled(context, packageName)) {
                    validPackages.add(packageName);
                }
            }
        }
        return new ArrayList<>(validPackages);
    }

    static void saveEndpoints(Context context, List<TimeWindowEndpoint> endpoints) {
        // Replaces the in-memory list before persisting, so currentEndpoint sees the new endpoints
        // at once. clear and addAll act on the list Gson created in init, so init must have run.
        AppHelper.endpoints.clear();
        AppHelper.endpoints.addAll(endpoints);
        SharedPreferences sharedPreferences
                = context.getSharedPreferences("teqnipub_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String serialized = gson.toJson(AppHelper.endpoints);
        editor.putString("teqnipub_prefs_endpoints", serialized);
        editor.apply();
    }

    /**
     * Stored as JSON under its own key, which loadAdMobSettings reads back.
     */
    static void saveAdMobSettings(Context context, AdMobSettings admobSettings) {
        SharedPreferences sharedPreferences
                = context.getSharedPreferences("teqnipub_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String serialized = gson.toJson(admobSettings);
        editor.putString("teqnipub_prefs_admob", serialized);
        editor.apply();
    }

    static AdMobSettings loadAdMobSettings(Context context) {
        SharedPreferences sharedPreferences
                = context.getSharedPreferences("teqnipub_prefs", Context.MODE_PRIVATE);
        // With nothing stored, "{}" gives an object whose fields keep their defaults: zeros and
        // false, so every ad type reads as disabled.
        String serialized = sharedPreferences.getString("teqnipub_prefs_admob", "{}");
        Gson gson = new Gson();
        return gson.fromJson(serialized, AdMobSettings.class);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void configureWebView(Context context, WebView webView) {
        // Enables JavaScript, DOM storage and an application cache in the app cache directory;
        // zoom is off and the wide viewport is not used.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(false);
        // setMediaPlaybackRequiresUserGesture exists from API 17, so the call is skipped on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        webView.getSettings().setAppCacheEnabled(true);
        String appCachePath = context.getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
    }

    public static void openUri(Context context, Uri uri) {
        tryOpenUri(context, uri, true);
    }

    // Tries the Play Store app first, then any app that handles the URI
    private static void tryOpenUri(Context context, Uri uri, boolean playStoreFirst) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (playStoreFirst) {
                // Pinning the package makes startActivity throw if the Play Store app is absent or
                // cannot handle the URI, which leads to the fallback below.
                intent.setPackage("com.android.vending");
            }
            // Required because the context may not be an activity, and starting an activity from
            // outside one needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {
            // The retry passes false, so recursion stops after one fallback; a second failure is
            // swallowed and nothing opens.
            if (playStoreFirst) {
                tryOpenUri(context, uri, false);
            }
        }
    }

    public static Uri twitterUserUri(String userId) {
        Uri.Builder uriBuilder = Uri.parse("twitter://user").buildUpon();
        uriBuilder.appendQueryParameter("screen_name", userId);
        return uriBuilder.build();
    }

    public static Uri twitterProfileUri(String username) {
        Uri.Builder uriBuilder = Uri.parse("https://twitter.com/").buildUpon();
        uriBuilder.appendPath(username);
        return uriBuilder.build();
    }

    public static Uri twitterSearchUri(String query) {
        Uri.Builder uriBuilder = Uri.parse("twitter://search").buildUpon();
        uriBuilder.appendQueryParameter("query", query);
        return uriBuilder.build();
    }

    public static Uri twitterSearchWebUri(String query) {
        Uri.Builder uriBuilder = Uri.parse("https://twitter.com/search").buildUpon();
        uriBuilder.appendQueryParameter("q", query);
        return uriBuilder.build();
    }

    public static Uri facebookPageUri(String pageId) {
        Uri.Builder uriBuilder = Uri.parse("fb://page").buildUpon();
        uriBuilder.appendPath(pageId);
        return uriBuilder.build();
    }

    public static Uri facebookProfileUri(String username) {
        Uri.Builder uriBuilder = Uri.parse("https://www.facebook.com/").buildUpon();
        uriBuilder.appendPath(username);
        return uriBuilder.build();
    }

    public static Uri instagramUserUri(String userId) {
        Uri.Builder uriBuilder = Uri.parse("http://instagram.com/_u/").buildUpon();
        uriBuilder.appendPath(userId);
        return uriBuilder.build();
    }

    public static Uri instagramProfileUri(String username) {
        Uri.Builder uriBuilder = Uri.parse("http://instagram.com/").buildUpon();
        uriBuilder.appendPath(username);
        return uriBuilder.build();
    }

    /**
     * The vnd.youtube forms target the YouTube app, and each is paired with an https form that a
     * browser can open instead.
     */
    public static Uri youtubeUserUri(String username) {
        Uri.Builder uriBuilder = Uri.parse("vnd.youtube://www.youtube.com/user/").buildUpon();
        uriBuilder.appendPath(username);
        return uriBuilder.build();
    }

    public static Uri youtubeUserWebUri(String username) {
        Uri.Builder uriBuilder = Uri.parse("https://www.youtube.com/user/").buildUpon();
        uriBuilder.appendPath(username);
        return uriBuilder.build();
    }

    public static Uri youtubeChannelUri(String channelId) {
        Uri.Builder uriBuilder = Uri.parse("vnd.youtube://www.youtube.com/channel/").buildUpon();
        uriBuilder.appendPath(channelId);
        return uriBuilder.build();
    }

    public static Uri youtubeChannelWebUri(String channelId) {
        Uri.Builder uriBuilder = Uri.parse("https://www.youtube.com/channel/").buildUpon();
        uriBuilder.appendPath(channelId);
        return uriBuilder.build();
    }

    public static Uri youtubeWatchListUri(String videoId, String playlistId) {
        Uri.Builder uriBuilder = Uri.parse("vnd.youtube://www.youtube.com/watch").buildUpon();
        uriBuilder.appendQueryParameter("v", videoId);
        uriBuilder.appendQueryParameter("list", playlistId);
        return uriBuilder.build();
    }

    public static Uri youtubeWatchListWebUri(String videoId, String playlistId) {
        Uri.Builder uriBuilder = Uri.parse("https://www.youtube.com/watch").buildUpon();
        uriBuilder.appendQueryParameter("v", videoId);
        uriBuilder.appendQueryParameter("list", playlistId);
        return uriBuilder.build();
    }

    /**
     * Unlike the other builders, this one concatenates without encoding and yields an opaque URI,
     * so the id must already be URI-safe.
     */
    public static Uri youtubeVideoUri(String videoId) {
        return Uri.parse("vnd.youtube:" + videoId);
    }

    public static Uri youtubeVideoWebUri(String videoId) {
        Uri.Builder uriBuilder = Uri.parse("https://www.youtube.com/watch").buildUpon();
        uriBuilder.appendQueryParameter("v", videoId);
        return uriBuilder.build();
    }

    public static Uri youtubePlaylistUri(String playlistId) {
        Uri.Builder uriBuilder = Uri.parse("vnd.youtube://www.youtube.com/playlist").buildUpon();
        uriBuilder.appendQueryParameter("list", playlistId);
        return uriBuilder.build();
    }

    public static Uri youtubePlaylistWebUri(String playlistId) {
        Uri.Builder uriBuilder = Uri.parse("https://www.youtube.com/playlist").buildUpon();
        uriBuilder.appendQueryParameter("list", playlistId);
        return uriBuilder.build();
    }

    /**
     * Returns the first window containing the current UTC minute, start inclusive and end
     * exclusive, else the default. A window ending before it starts is treated as wrapping
     * midnight. For example, 1380 to 120 becomes 1380 to 1560, and this shift is written into the
     * endpoint object itself; a minute after midnight is then matched a day later, 30 as 1470.
     */
    static TimeWindowEndpoint currentEndpoint() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Minutes since midnight UTC, 0 to 1439. Example: 14:05 UTC gives 845.
        int time = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        for (TimeWindowEndpoint endpoint : endpoints) {
            if (endpoint.endTime < endpoint.startTime) {
                endpoint.endTime += 60 * 24;
            }
            // The second test lets a shifted window catch early-morning minutes. For a window of
            // 1320 to 1500, minute 45 fails the first test, but 45 plus 1440, which is 1485,
            // passes the second.
            if (endpoint.startTime <= time && endpoint.endTime > time
                    || endpoint.startTime <= time + 60 * 24 && endpoint.endTime > time + 60 * 24) {
                return endpoint;
            }
        }
        return defaultEndpoint;
    }

    private static Uri baseUri(TimeWindowEndpoint endpoint) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https");
        // encodedAuthority inserts the value without escaping, so a host:port authority passes
        // through unchanged.
        uriBuilder.encodedAuthority(endpoint.authority);
        return uriBuilder.build();
    }

    /**
     * Appends the segments api, adnet and request to the https base built from the endpoint's
     * authority.
     */
    static String requestUrl(TimeWindowEndpoint endpoint) {
        return baseUri(endpoint).buildUpon()
                .appendPath("api")
                .appendPath("adnet")
                .appendPath("request")
                .build()
                .toString();
    }

    static String analyticsUrl(TimeWindowEndpoint endpoint) {
        return baseUri(endpoint).buildUpon()
                .appendPath("api")
                .appendPath("adnet")
                .appendPath("analytics")
                .build()
                .toString();
    }

    /**
     * Uses the same authority as the HTTPS URLs, but with the wss scheme and the single path
     * segment client.
     */
    static String socketUrl(TimeWindowEndpoint endpoint) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("wss");
        uriBuilder.encodedAuthority(endpoint.authority);
        return uriBuilder.appendPath("client").build().toString();
    }

    /**
     * Mirrors requestUrl, but with admob in place of adnet.
     */
    static String admobRequestUrl(TimeWindowEndpoint endpoint) {
        return baseUri(endpoint).buildUpon()
                .appendPath("api")
                .appendPath("admob")
                .appendPath("request")
                .build()
                .toString();
    }

    /**
     * The package name goes into the query unescaped, and Locale.ENGLISH keeps the formatting
     * independent of the device locale. The Play Store app is tried first, then any handler of the
     * web URL.
     */
    public static void openPlayStore(Context context, String packageName) {
        String url = "https://play.google.com/store/apps/details?id=%s";
        String format = String.format(Locale.ENGLISH, url, packageName);
        Uri playStoreUri = Uri.parse(format);
        tryOpenUri(context, playStoreUri, true);
    }
}
