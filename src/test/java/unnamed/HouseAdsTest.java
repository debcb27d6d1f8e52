/*
 * Runs Robolectric tests of the house-ad flow against a local AdServer that records ad, settings,
 * analytics and socket traffic. setUp resets the app, sets AdMob consent to unknown so AdMob shows
 * nothing, and seeds saved settings plus an endpoint list with an extra entry that a server fetch
 * should replace. start() sets a SIM and launches MainActivity; ready() then polls the manager's
 * private fields through reflection until an ad page has loaded. The tests cover request
 * parameters, show intervals, retries, staleness, time-window endpoints, the ad view's layout, and
 * its link handling.
 */
package unnamed;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.fenveza.pdfreader.AppHost;
import com.fenveza.pdfreader.MainActivity;
import com.fenveza.pdfreader.PDFReaderApp;
import com.fenveza.teqnipub.TeqnipubAdView;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

import fi.iki.elonen.NanoHTTPD;
import standin.AdServer;
import standin.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HouseAdsTest {

    /**
     * Gives each test a fresh directory, which setUp hands to MediaStoreProvider as its root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file the ad code uses. The tests read and write its keys
     * (endpoints, recent, admob) directly to seed or check state.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("teqnipub_prefs", Context.MODE_PRIVATE);
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed here, so a test that must restart on the same port reads the real one
        // back with getListeningPort.
        server = new AdServer(0);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        AppHost.freshApp();
        MediaStoreProvider.install(folder.getRoot());
        // Grants storage read on the shadow application so the launched activity sees the
        // permission as already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // AdMob waits for consent, so it shows nothing.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.UNKNOWN);
        // The EEA debug geography together with the unknown status above leaves consent pending.
        ConsentInformation.getInstance(app).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        // Saves ad settings stamped with the current time. Tests that need a settings fetch remove
        // the teqnipub_prefs_admob key first.
        AppHost.saveAdSettings(System.currentTimeMillis(), "\"rd\":0");
        // Appends an old.example window covering minutes 0 to 1440, the whole day. The first test
        // asserts the stored list later equals the server's list exactly, which proves the manager
        // replaced it.
        prefs.edit().putString("teqnipub_prefs_endpoints", server.endpointsJson().replace("]",
                ",{\"authority\":\"old.example\",\"start_time\":0,\"end_time\":1440}]")).commit();
    }

    @After
    public void tearDown() {
        // Stops whichever server is current, including one a test started as a replacement.
        server.stop();
    }

    private TeqnipubAdManager start() {
        // Sets SIM values on the shadow TelephonyManager; the first test expects operator 20801
        // and name Orange in the c and cn request parameters.
        ShadowTelephonyManager sim = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        sim.setSimOperator("20801");
        sim.setSimOperatorName("Orange");
        sim.setSimCountryIso("fr");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Launches through the package's launcher intent; setup() drives the activity through
        // create, start and resume.
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        return PDFReaderApp.getAdManager(app).teqnipubAdManager;
    }

    /**
     * Only fields declared on the runtime class itself are found, not inherited ones. An unknown
     * name throws NoSuchFieldException.
     */
    private static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Waits until the manager holds the ad with this id and an ad page has loaded.
     */
    private static AdUnit ready(TeqnipubAdManager manager, String id) throws Exception {
        // The lambda cannot throw checked reflection exceptions, so it rethrows them wrapped as
        // IllegalStateException. It passes only when the ad id matches and adLoaded is true.
        AppHost.await(() -> {
            try {
                AdUnit ad = (AdUnit) get(manager, "currentAd");
                return ad != null && ad.id.equals(id) && (boolean) get(manager, "adLoaded");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return (AdUnit) get(manager, "currentAd");
    }

    private static List<String> values(Map<String, List<String>> params, String name) {
        // A missing parameter yields an empty list, so the size checks fail with a count of 0
        // instead of a NullPointerException.
        return params.getOrDefault(name, Collections.emptyList());
    }

    @Test
    public void requestsPreloadsAndShowsTheHouseAdWhenAdMobShowsNothing() throws Exception {
        TeqnipubAdManager manager = start();
        AdItem item = PDFReaderApp.getAdManager(app);

        AdUnit first = ready(manager, "ad-1");
        Map<String, List<String>> request = server.adRequests.get(0);
        // Each of these parameters must appear exactly once in the first ad request.
        for (String fact : new String[]{"p", "c", "cn", "cc", "nt", "bl", "cs", "b", "m", "lc", "l", "tm", "am", "sh", "sw", "ss", "s"}) {
            assertEquals(fact, 1, values(request, fact).size());
        }
        // The app is active here, so p is false. The inactive test expects true after
        // AppHelper.deactivate().
        assertEquals("false", values(request, "p").get(0));
        assertEquals(Arrays.asList("20801"), values(request, "c"));
        assertEquals(Arrays.asList("Orange"), values(request, "cn"));
        // No recent ads are saved yet, so the first request lists none under ra[].
        assertTrue(values(request, "ra[]").isEmpty());
        assertEquals(server.endpointsJson(), prefs.getString("teqnipub_prefs_endpoints", null));

        // Showing starts TeqnipubAdView with the loaded ad in the teqnipub_intent_ad extra and
        // records ad-1 as recent.
        item.performAction(AdAction.SHOW);
        Intent shown = AppHost.lastStarted();
        assertEquals(TeqnipubAdView.class.getName(), shown.getComponent().getClassName());
        assertEquals(first, shown.getSerializableExtra("teqnipub_intent_ad"));
        assertTrue(prefs.getString("teqnipub_prefs_recent", "").contains("ad-1"));

        // After a show the manager preloads the next ad; that request lists the shown ad-1 under
        // ra[].
        AdUnit second = ready(manager, "ad-2");
        assertEquals(Arrays.asList("ad-1"), values(server.adRequests.get(1), "ra[]"));

        // The interval blocks a second show until it has passed.
        item.performAction(AdAction.SHOW);
        assertNull(AppHost.lastStarted());
        // Advancing 120,001 ms, just past 120 s, is enough for the next show to go through.
        AppHost.idle(120_001);
        item.performAction(AdAction.SHOW);
        assertEquals(second, AppHost.lastStarted().getSerializableExtra("teqnipub_intent_ad"));

        // request, fill, impression, request, fill, impression: each as a POST and a socket message.
        AppHost.await(() -> server.analytics.size() >= 6 && server.socketMessages.size() >= 6);
        for (Map<String, List<String>> event : server.analytics) {
            String type = values(event, "eventType").get(0);
            assertEquals(Arrays.asList(app.getPackageName()), values(event, "host"));
            assertEquals(1, values(event, "os").size());
            // Request events carry neither ad nor template, while fill and impression events carry
            // one of each.
            assertEquals(type.equals("request") ? 0 : 1, values(event, "ad").size());
            assertEquals(type.equals("request") ? 0 : 1, values(event, "template").size());
        }
        // Every socket message must share the session value of the first one.
        String session = server.socketMessages.get(0).get("session").getAsString();
        int impressions = 0;
        for (JsonObject message : server.socketMessages) {
            assertEquals(app.getPackageName(), message.get("host").getAsString());
            assertEquals(session, message.get("session").getAsString());
            impressions += message.get("eventType").getAsString().equals("impression") ? 1 : 0;
        }
        assertEquals(2, impressions);
    }

    /**
     * Builds a successful ad response whose url points at the local server's /ads/<id> page, with
     * a show_interval of 600 and template tpl. Tests pass it straight to onCompleted as if the
     * server had answered.
     */
    private JsonObject answer(String id, String type, String packageName) {
        return new Gson().fromJson("{\"success\":true,\"data\":{\"id\":\"" + id + "\",\"type\":\"" + type
                + "\",\"package\":\"" + packageName + "\",\"show_interval\":600,\"url\":\"https://" + server.authority()
                + "/ads/" + id + "\","
                + "\"template\":{\"id\":\"tpl\"}}}", JsonObject.class);
    }

    /**
     * Wraps the AdUnit parsed from the response's data object in an ImpressionRecord, the form in
     * which recent ads are saved.
     */
    private ImpressionRecord shown(String id) {
        return new ImpressionRecord(new Gson().fromJson(answer(id, "web", "p").getAsJsonObject("data"), AdUnit.class));
    }

    @Test
    public void whileInactiveAnInstalledAppsOrARecentAdIsSkippedAndAnHourOldOneNotShown() throws Exception {
        // Saving ad-2 as recent makes the first request list it under ra[].
        AppHelper.saveRecentAds(app, Collections.singletonList(shown("ad-2")));
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(app.getPackageManager()).installPackage(installed);

        // AdUnit equality ignores the case of the id: an AD-2 unit is found in a set holding ad-2,
        // so its hashCode agrees case-insensitively as well.
        assertTrue(new HashSet<>(Collections.singleton(shown("AD-2").ad)).contains(shown("ad-2").ad));
        // Active: the installed app's ad is kept.
        TeqnipubAdManager manager = start();
        ready(manager, "ad-1");
        assertEquals(Arrays.asList("ad-2"), values(server.adRequests.get(0), "ra[]"));

        // Once inactive, an application ad for an installed package is skipped. The next request
        // lists that package under ia[], sends p as true, and gets ad-3.
        AppHelper.deactivate();
        manager.onCompleted(null, answer("ad-1", "application", "com.example.installed"));
        ready(manager, "ad-3");
        assertEquals(Arrays.asList("com.example.installed"), values(server.adRequests.get(1), "ia[]"));
        assertEquals("true", values(server.adRequests.get(1), "p").get(0));
        // ad-2 is recent, so it is rejected while inactive. A third request follows and the
        // current ad stays ad-3.
        manager.onCompleted(null, answer("ad-2", "web", "com.example.other"));
        AppHost.await(() -> server.adRequests.size() == 3);
        ready(manager, "ad-3");

        // After prepare() the same recent ad-2 is accepted without a new request, leaving the
        // count at 3.
        AppHelper.prepare();
        manager.onCompleted(null, answer("ad-2", "web", "com.example.other"));
        ready(manager, "ad-2");
        assertEquals(3, server.adRequests.size());

        // An hour later the ad is stale: nothing shows, a new one is asked for.
        AppHost.idle(3600_000);
        // An ad loaded an hour ago is stale, so SHOW starts nothing and triggers a fourth request.
        PDFReaderApp.getAdManager(app).performAction(AdAction.SHOW);
        assertNull(AppHost.lastStarted());
        AppHost.await(() -> server.adRequests.size() == 4);
    }

    private long requestEvents() {
        // Locks the list while streaming it, because server threads append to it concurrently.
        synchronized (server.analytics) {
            return server.analytics.stream().filter(e -> values(e, "eventType").contains("request")).count();
        }
    }

    @Test
    public void noSuccessAsksAgainAfterTheRetryDelayAndAMissingAdShowsNothing() throws Exception {
        // With ad-1, ad-2 and ad-3 all recent the server has nothing to answer, so the response is
        // not a success.
        AppHelper.saveRecentAds(app, Arrays.asList(shown("ad-1"), shown("ad-2"), shown("ad-3")));
        start();
        AppHost.await(() -> requestEvents() == 1);
        assertEquals(new TreeSet<>(Arrays.asList("ad-1", "ad-2", "ad-3")), new TreeSet<>(values(server.adRequests.get(0), "ra[]")));
        // At 29 s no second request has gone out. One more second reaches 30 s, and the retry
        // sends a second request event.
        AppHost.idle(29_000);
        assertEquals(1, server.adRequests.size());
        AppHost.idle(1_000);
        AppHost.await(() -> requestEvents() == 2);

        // With no ad loaded, SHOW starts nothing and asks for another ad at once.
        PDFReaderApp.getAdManager(app).performAction(AdAction.SHOW);
        assertNull(AppHost.lastStarted());
        AppHost.await(() -> server.adRequests.size() == 3);
    }

    @Test
    public void anAdWhosePageFailsIsNotShownAndAnotherIsAskedFor() throws Exception {
        TeqnipubAdManager manager = start();
        ready(manager, "ad-1");
        // Advances 15 s before injecting an ad whose page path does not exist on the server.
        AppHost.idle(15_000);
        JsonObject broken = answer("ad-2", "web", "p");
        broken.getAsJsonObject("data").addProperty("url", "https://" + server.authority() + "/gone");
        manager.onCompleted(null, broken);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Waits until the main looper holds a task at least 29 s ahead, which is the retry
        // scheduled after the page failure.
        AppHost.await(() -> looper.getLastScheduledTaskTime().toMillis() >= SystemClock.uptimeMillis() + 29_000);
        PDFReaderApp.getAdManager(app).performAction(AdAction.SHOW);
        assertNull(AppHost.lastStarted());
        // Once the retry fires the server serves ad-1 again. The injected response never reached
        // the server, so it counted only two requests.
        AppHost.idle(30_000);
        ready(manager, "ad-1");
        assertEquals(2, server.adRequests.size());
    }

    @Test
    public void failuresAskAgainSettingsAfter15sAdsAfterTheRetryDelay() throws Exception {
        // Nothing listens at first.
        prefs.edit().remove("teqnipub_prefs_admob").commit();
        // The port is saved so the replacement server below listens where the app already points.
        int port = server.getListeningPort();
        server.stop();
        TeqnipubAdManager manager = start();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Waits for the failure's retry to be scheduled at least 29 s ahead.
        AppHost.await(() -> looper.getLastScheduledTaskTime().toMillis() >= SystemClock.uptimeMillis() + 29_000);
        server = new AdServer(port);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        // By 15 s only settings have been asked for again, once, and no ad request has been made
        // yet.
        AppHost.idle(15_000);
        AppHost.await(() -> server.settingsRequests.size() == 1);
        assertTrue(server.adRequests.isEmpty());
        // At 30 s in total the ad request is retried, and it now succeeds.
        AppHost.idle(15_000);
        ready(manager, "ad-1");
    }

    @Test
    public void settingsOlderThanADayAreFetchedSavedAndApplied() throws Exception {
        prefs.edit().remove("teqnipub_prefs_admob").commit();
        start();
        // Waits until the fetched settings, which contain rip 70, have been saved to preferences.
        AppHost.await(() -> prefs.getString("teqnipub_prefs_admob", "").contains("\"rip\":70"));
        // The settings request carries exactly the app's package name.
        assertEquals(Arrays.asList(app.getPackageName()), server.settingsRequests);
        AdMobSettings saved = AppHelper.loadAdMobSettings(app);
        // firstLaunchTime is set to now during this launch, so it must be within a minute of the
        // clock.
        assertTrue(Math.abs(System.currentTimeMillis() - saved.firstLaunchTime) < 60_000);
        AdItem item = PDFReaderApp.getAdManager(app);
        // Checks that the fetched values were applied to both managers, not only saved.
        assertEquals(20_000, item.adMobManager.interstitialDelay);
        assertEquals(90_000, item.adMobManager.minShowInterval);
        assertFalse(item.adMobManager.videoInterstitialEnabled);
        assertEquals(0.7, item.adMobManager.interstitialProbability, 0);
        assertEquals(20_000, item.teqnipubAdManager.retryDelayMs);
    }

    @Test
    public void currentEndpointTakesTheFirstWindowHoldingTheUtcMinute() throws Exception {
        start();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int minute;
        // If the current minute is 0, sleeps until it changes, because the wraps window needs a
        // start of 1 or later.
        do { // a wrapping window holding the minute must start at 1 or later
            Thread.sleep(minuteOf(utc) == 0 ? 1000 : 0);
        } while (minuteOf(utc) == 0);
        do {
            minute = minuteOf(utc);
            // Example at minute 600: later covers 660–720, ended covers 599–600 and excludes 600
            // because end is exclusive, wraps covers 600 through midnight, and starts covers
            // 600–601. The first window in list order holding the minute wins, which is wraps.
            List<TimeWindowEndpoint> windows = Arrays.asList(
                    window("later", (minute + 60) % 1440, (minute + 120) % 1440),
                    window("ended", minute - 1, minute),
                    window("wraps", minute, 0),
                    window("starts", minute, minute + 1));
            AppHelper.saveEndpoints(app, windows);
            assertEquals("wraps", AppHelper.currentEndpoint().authority);
            // overnight runs from minute+2 around midnight to minute+1, for example 602 to 601, so
            // it holds the current minute.
            AppHelper.saveEndpoints(app, Arrays.asList(windows.get(1), window("overnight", minute + 2, minute + 1)));
            assertEquals("overnight", AppHelper.currentEndpoint().authority);
            AppHelper.saveEndpoints(app, Arrays.asList(windows.get(0), windows.get(1), windows.get(3)));
            assertEquals("starts", AppHelper.currentEndpoint().authority);
            AppHelper.saveEndpoints(app, windows.subList(0, 2));
            // When no window holds the minute, the default authority ads-server.example is used.
            assertEquals("ads-server.example", AppHelper.currentEndpoint().authority);
        } while (minute != minuteOf(utc));
    }

    private static int minuteOf(Calendar utc) {
        // Returns the UTC minute of day, 0 to 1439, matching the endpoint windows' start and end
        // units.
        utc.setTimeInMillis(new Date().getTime());
        return utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
    }

    private static TimeWindowEndpoint window(String authority, int start, int end) {
        TimeWindowEndpoint window = new TimeWindowEndpoint();
        window.authority = authority;
        window.startTime = start;
        window.endTime = end;
        return window;
    }

    /**
     * Launches the ad view for an ad whose template sets the close position and orientation, and
     * whose close_delay sets how long the close button stays hidden.
     */
    private TeqnipubAdView adView(String closePosition, String orientation, float closeDelay) {
        AdUnit ad = new Gson().fromJson("{\"id\":\"ad-9\",\"type\":\"web\",\"package\":\"p\",\"close_delay\":" + closeDelay
                + ",\"url\":\"https://" + server.authority() + "/ads/ad-9\",\"template\":{\"id\":\"tpl-9\","
                + "\"orientation\":\"" + orientation + "\",\"close_position\":\"" + closePosition + "\"}}", AdUnit.class);
        Intent intent = new Intent(app, TeqnipubAdView.class).putExtra("teqnipub_intent_ad", ad);
        return Robolectric.buildActivity(TeqnipubAdView.class, intent).setup().get();
    }

    @Test
    public void adViewPlacesTheCloseButtonTurnsAndShowsTheButtonAfterTheDelay() {
        TeqnipubAdView none = adView("none", "portrait", 2);
        // The close position none keeps the button hidden, and portrait requests sensor portrait.
        assertEquals(View.GONE, none.findViewById(Resources.Id.interstitial_ad_close_btn).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, none.getRequestedOrientation());

        TeqnipubAdView left = adView("left", "landscape", 2);
        View button = left.findViewById(Resources.Id.interstitial_ad_close_btn);
        int[] rules = ((RelativeLayout.LayoutParams) button.getLayoutParams()).getRules();
        // The left position sets only the ALIGN_PARENT_LEFT rule and clears the right one.
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_LEFT]);
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, left.getRequestedOrientation());
        assertEquals(View.GONE, button.getVisibility());
        // close_delay is in seconds: with a delay of 2 the button is still hidden at 1.5 s and
        // visible by 2.5 s.
        AppHost.idle(1_500);
        assertEquals(View.GONE, button.getVisibility());
        AppHost.idle(1_000);
        assertEquals(View.VISIBLE, button.getVisibility());
        // With none, the button stays hidden even after its delay has passed.
        assertEquals(View.GONE, none.findViewById(Resources.Id.interstitial_ad_close_btn).getVisibility());

        TeqnipubAdView right = adView("right", "both", 0);
        button = right.findViewById(Resources.Id.interstitial_ad_close_btn);
        rules = ((RelativeLayout.LayoutParams) button.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_LEFT]);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The orientation both leaves either sensor orientation acceptable; a delay of 0 shows the
        // button at once.
        assertTrue(Arrays.asList(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT).contains(right.getRequestedOrientation()));
    }

    /**
     * Follows each link in a new ad: {link, package of the app it opens, data it opens or null}.
     */
    private void follow(String[][] links) {
        for (String[] link : links) {
            TeqnipubAdView view = adView("right", "portrait", 0);
            WebView web = view.findViewById(Resources.Id.interstitial_ad_webview);
            // The client must report every link as handled, so the WebView never loads it itself.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link[0]));
            Intent opened = shadowOf(view).getNextStartedActivity();
            // Takes the explicit package if one is set, otherwise the started component's package.
            // The link is the failure message.
            assertEquals(link[0], link[1], opened.getPackage() != null ? opened.getPackage() : opened.getComponent().getPackageName());
            assertEquals(link[0], link[2], opened.getDataString());
            // The view must finish exactly when a target package is expected; every table below
            // sets one.
            assertEquals(link[0], link[1] != null, view.isFinishing());
        }
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private long clickEvents() {
        synchronized (server.analytics) {
            return server.analytics.stream().filter(e -> values(e, "eventType").contains("click")).count();
        }
    }

    @Test
    public void adLinksOpenTheNamedAppElseTheWebInTheFirstBrowserAndReportAClick() throws Exception {
        start();
        // Chrome and Firefox are both installed and the web links are expected to open in Chrome.
        String chrome = "com.android.chrome";
        install(chrome);
        install("org.mozilla.firefox");
        // None of the named apps is installed yet, so each link falls back to its web or Play
        // Store form. A market link goes to com.android.vending.
        String[][] web = {
                {"fenveza://app?id=com.example.game", "com.android.vending", "https://play.google.com/store/apps/details?id=com.example.game"},
                {"fenveza://twitter?user=bob", chrome, "https://twitter.com/bob"},
                {"fenveza://twitter?query=pdf", chrome, "https://twitter.com/search?q=pdf"},
                {"fenveza://facebook?page=reader", chrome, "https://www.facebook.com/reader"},
                {"fenveza://instagram?user=bob", chrome, "http://instagram.com/bob"},
                {"fenveza://youtube?video=v1&playlist=l1", chrome, "https://www.youtube.com/watch?v=v1&list=l1"},
                {"fenveza://custom?package=com.example.reader&data=reader%3A%2F%2Fopen&fallback=https%3A%2F%2Freader.example%2F",
                        chrome, "https://reader.example/"},
                {"fenveza://web?url=market%3A%2F%2Fdetails%3Fid%3Dx", "com.android.vending", "market://details?id=x"},
                {"https://play.google.com/store/apps/details?id=y", "com.android.vending", "https://play.google.com/store/apps/details?id=y"},
                {"https://news.example/story", chrome, "https://news.example/story"}};
        follow(web);

        for (String app : new String[]{"com.twitter.android", "com.facebook.katana", "com.instagram.android",
                "com.google.android.youtube", "com.example.reader"}) {
            install(app);
        }
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        // The game gets a launcher activity so its app link opens it directly, with no data.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        String[][] apps = {
                {"fenveza://app?id=com.example.game", "com.example.game", null},
                {"fenveza://twitter?user=bob", "com.twitter.android", "twitter://user?screen_name=bob"},
                {"fenveza://facebook?page=reader", "com.facebook.katana", "fb://page/reader"},
                {"fenveza://instagram?user=bob", "com.instagram.android", "http://instagram.com/_u/bob"},
                {"fenveza://youtube?channel=c1", "com.google.android.youtube", "vnd.youtube://www.youtube.com/channel/c1"},
                {"fenveza://custom?package=com.example.reader&data=reader%3A%2F%2Fopen", "com.example.reader", "reader://open"}};
        follow(apps);
        // Each followed link must report exactly one click event.
        AppHost.await(() -> clickEvents() == web.length + apps.length);

        // Closing reports no click; a link nothing can follow leaves the ad open.
        TeqnipubAdView view = adView("right", "portrait", 0);
        WebView webView = view.findViewById(Resources.Id.interstitial_ad_webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The close link finishes the view, and the final count below shows it adds no click.
        client.shouldOverrideUrlLoading(webView, "fenveza://close");
        assertTrue(view.isFinishing());
        view = adView("right", "portrait", 0);
        webView = view.findViewById(Resources.Id.interstitial_ad_webview);
        client = shadowOf(webView).getWebViewClient();
        client.shouldOverrideUrlLoading(webView, "fenveza://twitter");
        client.shouldOverrideUrlLoading(webView, "fenveza://unknown");
        // From here a start with no resolving activity throws. The browser was installed only as
        // package info, so the news link cannot open; the view stays open and nothing is recorded
        // as started.
        shadowOf(app).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, "https://news.example/story");
        assertFalse(view.isFinishing());
        assertNull(shadowOf(view).getNextStartedActivity());
        // Sleeps in real time and then runs pending tasks so any stray click event has a chance to
        // arrive before the count is checked.
        Thread.sleep(500);
        AppHost.idle(0);
        assertEquals(web.length + apps.length, clickEvents());
    }
}
