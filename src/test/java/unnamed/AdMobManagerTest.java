/*
 * AdMobManager and AdItem are checked through real app starts under Robolectric, covering consent
 * by status and place, the non-personalized flag on requests, load chances, retry and reload
 * timing, the interval shared by full-screen ads with the house ad as fallback, saved remote
 * settings, screen-view tracking and error strings. setUp saves settings with every ad on and 1 s
 * delays, so loads go ahead and timers stay short. start() resets static state and sets consent
 * before building MainActivity, because the manager is made and consent read during startup.
 */
package unnamed;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.fenveza.pdfreader.AppHost;
import com.fenveza.pdfreader.MainActivity;
import com.fenveza.pdfreader.PDFReaderApp;
import com.fenveza.pdfreader.R;
import com.fenveza.teqnipub.TeqnipubAdView;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import standin.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdMobManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConsentInformation consent = ConsentInformation.getInstance(app);

    @Before
    public void setUp() throws Exception {
        AppHost.freshApp();
        MediaStoreProvider.install(folder.getRoot());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // DISABLED removes the debug override; the tests treat it as a place known neither as EEA
        // nor as outside it.
        consent.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_DISABLED);
        AppHost.saveAdSettings(true);
    }

    private MainActivity start(ConsentStatus status, DebugGeography geography) throws Exception {
        // One test calls start several times, and each call needs a manager built anew from the
        // current consent.
        AppHost.freshApp();
        consent.setConsentStatus(status);
        consent.setDebugGeography(geography);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        AppHost.idle(0);
        return activity;
    }

    private AdMobManager admob() {
        return PDFReaderApp.getAdManager(app).adMobManager;
    }

    /**
     * Reads the AdMob adapter's extras on the request; "1" marks a non-personalized request, and
     * null means no bundle or no key.
     */
    private static String npa(AdMobManager manager) {
        Bundle extras = manager.adRequest.getNetworkExtrasBundle(AdMobAdapter.class);
        return extras == null ? null : extras.getString("npa");
    }

    @Test
    public void knownConsentRequestsAdsAtOnceNonPersonalizedInTheEea() throws Exception {
        DebugGeography[] places = {DebugGeography.DEBUG_GEOGRAPHY_DISABLED, DebugGeography.DEBUG_GEOGRAPHY_EEA,
                DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA};
        // Rows follow places and columns statuses. Only non-personalized consent in the EEA or at
        // an unknown place gets "1"; outside the EEA both statuses give personalized requests.
        String[][] expected = {{null, "1"}, {null, "1"}, {null, null}};
        for (int place = 0; place < places.length; place++) {
            ConsentStatus[] statuses = {ConsentStatus.PERSONALIZED, ConsentStatus.NON_PERSONALIZED};
            for (int s = 0; s < statuses.length; s++) {
                start(statuses[s], places[place]);
                AdMobManager manager = admob();
                // With known consent no dialog opens, and all three kinds load at once because
                // each chance is 100.
                assertNull(ShadowAlertDialog.getLatestAlertDialog());
                assertTrue(manager.interstitialAd.isLoaded());
                assertTrue(manager.videoInterstitialAd.isLoaded());
                assertTrue(manager.rewardedVideoAd.isLoaded());
                assertEquals(expected[place][s], npa(manager));
                // Test ad units are in use, so no test devices.
                assertTrue(manager.adRequest.getTestDevices().isEmpty());
            }
        }
    }

    @Test
    public void unknownConsentAsksInTheEeaOrAtAnUnknownPlaceElseRequestsAtOnce() throws Exception {
        for (DebugGeography place : new DebugGeography[]{DebugGeography.DEBUG_GEOGRAPHY_DISABLED,
                DebugGeography.DEBUG_GEOGRAPHY_EEA}) {
            start(ConsentStatus.UNKNOWN, place);
            AdMobManager manager = admob();
            // With unknown consent no request exists until the form is answered; the form lists
            // two choices.
            assertNull(manager.adRequest);
            AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(2, form.getListView().getCount());

            // The first item picks personalized; the request is then built without npa and the
            // interstitial loads.
            shadowOf(form).clickOnItem(0);
            AppHost.idle(0);
            assertEquals(ConsentStatus.PERSONALIZED, consent.getConsentStatus());
            assertNull(npa(manager));
            assertTrue(manager.interstitialAd.isLoaded());
            // Without the reset, the next pass would see this form again.
            ShadowAlertDialog.reset();
        }

        // Outside the EEA, unknown consent asks nothing and requests personalized ads at once.
        start(ConsentStatus.UNKNOWN, DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(admob().interstitialAd.isLoaded());
        assertNull(npa(admob()));
    }

    @Test
    public void aFailedConsentUpdateLoadsNothing() throws Exception {
        MainActivity activity = start(ConsentStatus.PERSONALIZED, DebugGeography.DEBUG_GEOGRAPHY_DISABLED);
        // A manager built directly with an empty first array and made-up ids. Even after 60 s of
        // looper time its consent update has not succeeded, so it has no request and loads
        // nothing.
        AdMobManager manager = new AdMobManager(activity, new String[0], "app", "https://privacy.example/",
                "interstitial", "video", "rewarded");
        AppHost.idle(60_000);
        assertFalse(manager.consentUpdated);
        assertNull(manager.adRequest);
        assertFalse(manager.interstitialAd.isLoaded());
        assertFalse(manager.rewardedVideoAd.isLoaded());
    }

    @Test
    public void loadsFollowTheRollRetryAfterAFailureAndReloadOnClose() throws Exception {
        start(ConsentStatus.PERSONALIZED, DebugGeography.DEBUG_GEOGRAPHY_DISABLED);
        AdMobManager manager = admob();
        // Showing uses up the loaded interstitial; the AdActivity it started is kept to be closed
        // later.
        assertTrue(manager.showInterstitial());
        assertFalse(manager.interstitialAd.isLoaded());
        ActivityController<AdActivity> shown = Robolectric.buildActivity(AdActivity.class, AppHost.lastStarted()).setup();

        // Out-of-range and zero chances never load.
        for (double chance : new double[]{1.5, -0.1, 0}) {
            manager.interstitialProbability = chance;
            manager.loadInterstitial(true, true);
            AppHost.idle(5_000);
            assertFalse(manager.interstitialAd.isLoaded());
        }
        // Restores a chance of 1 so the loads below always go ahead.
        manager.interstitialProbability = 1;

        // A failed load is tried again after interstitialDelay.
        MobileAds.initialize(app, "");
        manager.loadInterstitial(true, true);
        AppHost.idle(0);
        assertFalse(manager.interstitialAd.isLoaded());
        // With a usable app id back, the retry fires exactly one interstitialDelay (1 s) after the
        // failure: not loaded at 999 ms, loaded at 1,000 ms.
        MobileAds.initialize(app, "TEST_ADMOB_APP_ID");
        AppHost.idle(999);
        assertFalse(manager.interstitialAd.isLoaded());
        AppHost.idle(1);
        assertTrue(manager.interstitialAd.isLoaded());

        // Closing an ad reloads the kinds that are not loaded.
        AppHost.idle(1_001);
        // Each 1,001 ms wait passes the 1 s minimum interval, so both shows are allowed and both
        // kinds are left unloaded.
        assertTrue(manager.showVideoInterstitial());
        AppHost.idle(1_001);
        assertTrue(manager.showInterstitial());
        shown.get().finish();
        shown.pause().stop().destroy();
        // One second after the ad closes, both unloaded kinds have reloaded.
        AppHost.idle(1_000);
        assertTrue(manager.interstitialAd.isLoaded());
        assertTrue(manager.videoInterstitialAd.isLoaded());
    }

    @Test
    public void fullScreenAdsShareTheIntervalAndTheHouseAdStandsInForNone() throws Exception {
        start(ConsentStatus.PERSONALIZED, DebugGeography.DEBUG_GEOGRAPHY_DISABLED);
        AdItem item = PDFReaderApp.getAdManager(app);
        AdMobManager manager = item.adMobManager;
        // With a 60 s interval, one show blocks all three AdMob show calls until it passes.
        manager.minShowInterval = 60_000;

        // SHOW tries AdMob first, which starts AdActivity.
        item.performAction(AdAction.SHOW);
        assertEquals(AdActivity.class.getName(), AppHost.lastStarted().getComponent().getClassName());
        assertFalse(manager.showVideoInterstitial());
        assertFalse(manager.showInterstitial());
        assertFalse(manager.showAd());

        // AdMob shows nothing within the interval, so the house ad that is ready shows instead.
        AdUnit ad = new Gson().fromJson("{\"id\":\"7\",\"type\":\"web\",\"show_interval\":60,"
                + "\"url\":\"https://ads.example/7\",\"template\":{\"id\":\"t\",\"close_position\":\"right\","
                + "\"orientation\":\"portrait\"}}", AdUnit.class);
        set(item.teqnipubAdManager, "currentAd", ad);
        set(item.teqnipubAdManager, "adLoaded", true);
        item.performAction(AdAction.DESTROY);
        assertNull(AppHost.lastStarted());
        // AdMob is held back by the interval and the house manager's current ad is forced loaded,
        // so SHOW starts the house-ad view with that same AdUnit as its serializable extra.
        item.performAction(AdAction.SHOW);
        Intent house = AppHost.lastStarted();
        assertEquals(TeqnipubAdView.class.getName(), house.getComponent().getClassName());
        assertEquals(ad, house.getSerializableExtra("teqnipub_intent_ad"));

        // 60,001 ms passes the 60 s interval, so AdMob may show again.
        AppHost.idle(60_001);
        assertTrue(manager.showAd());
    }

    /**
     * Finds the field only on the object's own class; a field declared in a superclass makes
     * getDeclaredField throw.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void consentMenuAsksInTheEeaOrAtAnUnknownPlaceElseSaysEuroOnly() throws Exception {
        MainActivity activity = start(ConsentStatus.NON_PERSONALIZED, DebugGeography.DEBUG_GEOGRAPHY_EEA);
        // Kept to show that answering the menu's form builds a new request object.
        Object firstRequest = admob().adRequest;
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        // In the EEA the consent menu reopens the form. Choosing the first item sets personalized
        // consent and rebuilds the request without npa, and no toast appears.
        bar.getMenu().performIdentifierAction(R.id.eugdpr, 0);
        AppHost.idle(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppHost.idle(0);
        assertEquals(ConsentStatus.PERSONALIZED, consent.getConsentStatus());
        assertNotSame(firstRequest, admob().adRequest);
        assertNull(npa(admob()));
        assertNull(ShadowToast.getLatestToast());

        // Outside the EEA the menu shows the eugdpr_euro_only toast instead of a form.
        consent.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA);
        ShadowAlertDialog.reset();
        bar.getMenu().performIdentifierAction(R.id.eugdpr, 0);
        AppHost.idle(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.eugdpr_euro_only), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // With no AdMob manager the menu does nothing, even in the EEA: no form and no toast.
        PDFReaderApp.getAdManager(app).adMobManager = null;
        consent.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        bar.getMenu().performIdentifierAction(R.id.eugdpr, 0);
        AppHost.idle(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void savedSettingsOfTheLastDayApplyAtOnceZeroDelaysKeepTheDefaults() throws Exception {
        // ft is now, so the settings apply at start. rd 5 gives 5,000 ms for both the interstitial
        // delay and the house retry delay. isi 60 gives a 60,000 ms interval for both. rip 50, vip
        // 25 and rwp 0 give chances of 0.5, 0.25 and 0, and b, ri, vi and rw set the enabled
        // flags.
        AppHost.saveAdSettings(System.currentTimeMillis(), "\"rd\":5,\"isi\":60,\"b\":false,\"ri\":false,"
                + "\"rip\":50,\"vi\":true,\"vip\":25,\"rw\":false,\"rwp\":0");
        start(ConsentStatus.PERSONALIZED, DebugGeography.DEBUG_GEOGRAPHY_DISABLED);
        AdItem item = PDFReaderApp.getAdManager(app);
        assertEquals(5_000, item.adMobManager.interstitialDelay);
        assertEquals(60_000, item.adMobManager.minShowInterval);
        assertFalse(item.adMobManager.bannersEnabled);
        assertFalse(item.adMobManager.interstitialEnabled);
        assertTrue(item.adMobManager.videoInterstitialEnabled);
        assertFalse(item.adMobManager.rewardedEnabled);
        assertEquals(0.5, item.adMobManager.interstitialProbability, 0);
        assertEquals(0.25, item.adMobManager.videoProbability, 0);
        assertEquals(0, item.adMobManager.rewardedProbability, 0);
        assertEquals(5_000, item.teqnipubAdManager.retryDelayMs);
        assertEquals(60_000, item.teqnipubAdManager.adIntervalMs);

        // Zero values keep the defaults: 30,000 ms delays and 120,000 ms intervals in both
        // managers. rip 100 gives 1.0.
        AppHost.saveAdSettings(System.currentTimeMillis(), "\"rd\":0,\"isi\":0,\"b\":true,\"ri\":true,\"rip\":100");
        start(ConsentStatus.PERSONALIZED, DebugGeography.DEBUG_GEOGRAPHY_DISABLED);
        item = PDFReaderApp.getAdManager(app);
        assertEquals(30_000, item.adMobManager.interstitialDelay);
        assertEquals(120_000, item.adMobManager.minShowInterval);
        assertEquals(30_000, item.teqnipubAdManager.retryDelayMs);
        assertEquals(120_000, item.teqnipubAdManager.adIntervalMs);
        assertEquals(1.0, item.adMobManager.interstitialProbability, 0);

        // Settings older than a day are not applied; they are fetched again.
        AppHost.saveAdSettings(System.currentTimeMillis() - 25 * 3600 * 1000L, "\"rd\":5,\"rip\":50");
        // Settings 25 hours old are ignored, so rd 5 and rip 50 do not apply and the defaults of
        // 30,000 ms and 0.8 stay.
        start(ConsentStatus.PERSONALIZED, DebugGeography.DEBUG_GEOGRAPHY_DISABLED);
        assertEquals(30_000, admob().interstitialDelay);
        assertEquals(0.8, admob().interstitialProbability, 0);
    }

    @Test
    public void eachResumeSendsAScreenViewThroughOneTracker() throws Exception {
        // pause then resume makes a second MainActivity resume after the one in setup.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().resume();
        // The same tracker comes back for the app and the activity context, and automatic tracking
        // is off, so only the app's own screen views are sent.
        assertEquals(PDFReaderApp.getDefaultTracker(app), PDFReaderApp.getDefaultTracker(main.get()));
        assertFalse(PDFReaderApp.getDefaultTracker(app).isAutoActivityTrackingEnabled());
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(AppHost.pdf(folder.getRoot(), "a.pdf", 1)));
        Robolectric.buildActivity(com.fenveza.pdfreader.ReaderActivity.class, view).setup();

        int mainViews = 0;
        int readerViews = 0;
        // Every hit must be a screenview. The &cd screen names count two MainActivity resumes and
        // one ReaderActivity resume.
        for (java.util.Map<String, String> hit : PDFReaderApp.getDefaultTracker(app).getSentHits()) {
            assertEquals("screenview", hit.get("&t"));
            mainViews += "MainActivity".equals(hit.get("&cd")) ? 1 : 0;
            readerViews += "ReaderActivity".equals(hit.get("&cd")) ? 1 : 0;
        }
        assertEquals(2, mainViews);
        assertEquals(1, readerViews);
    }

    @Test
    public void errorMessages() {
        // Codes 0 to 3 have names; any other code, negative ones included, gives "UNKNOWN".
        assertEquals("Internal Error", AdMobManager.errorMessage(0));
        assertEquals("Invalid Request", AdMobManager.errorMessage(1));
        assertEquals("Network Error", AdMobManager.errorMessage(2));
        assertEquals("No Fill", AdMobManager.errorMessage(3));
        assertEquals("UNKNOWN", AdMobManager.errorMessage(4));
        assertEquals("UNKNOWN", AdMobManager.errorMessage(-1));
    }
}
