/*
 * ReaderActivity is opened under Robolectric with real PDFs, covering page count, intents from
 * other apps, bar toggling on tap and zoom, cropping to share, back handling and banner placement.
 * NATIVE graphics gives the view and the shared JPEG real pixels. open() writes the file, builds
 * the activity with a VIEW intent and polls until the document view shows. The poll both sleeps
 * and idles, so work on other threads and its main-thread callbacks both get time.
 */
package com.fenveza.pdfreader;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import com.fenveza.pdfreader.view.ZoomPDFView;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Tracker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.freshApp();
        // Known consent keeps the consent form out of the way at start.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
    }

    /**
     * As the list opens a file: VIEW, file:// URI, explicit class; waits for the document.
     */
    private ReaderActivity open(int pages) throws Exception {
        // Each call rewrites doc.pdf in the same folder with the new page count.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(AppHost.pdf(folder.getRoot(), "doc.pdf", pages)));
        intent.setClass(app, ReaderActivity.class);
        return loaded(Robolectric.buildActivity(ReaderActivity.class, intent).setup().get());
    }

    /**
     * Polls at most 250 × 20 ms, about 5 s, and returns even if the view never showed, leaving the
     * failure to the assertions.
     */
    private static ReaderActivity loaded(ReaderActivity activity) throws InterruptedException {
        View doc = activity.findViewById(R.id.doc_view);
        for (int i = 0; i < 250 && doc.getVisibility() != View.VISIBLE; i++) {
            AppHost.idle(0);
            Thread.sleep(20);
        }
        return activity;
    }

    private static boolean fullscreen(ReaderActivity activity) {
        // The tap toggles FLAG_FULLSCREEN on the window, so the flag shows which state the bars
        // are in.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void opensTheDocumentWithItsRealPageCount() throws Exception {
        // Two page counts show that the count comes from the file.
        for (int pages = 2; pages <= 3; pages++) {
            ReaderActivity activity = open(pages);
            assertEquals(pages, ((ZoomPDFView) activity.findViewById(R.id.doc_view)).getPageCount());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.doc_view).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.doc_loading).getVisibility());
        }
    }

    @Test
    public void anotherAppOpensItWithOrWithoutTheArabicExtra() throws Exception {
        File file = AppHost.pdf(folder.getRoot(), "other.pdf", 2);
        // No class is set: resolveActivity shows that a VIEW of application/pdf reaches
        // ReaderActivity through the manifest.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf");
        assertEquals(ReaderActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // This is the app's single tracker, so hits from both activities collect in it.
        Tracker tracker = PDFReaderApp.getDefaultTracker(app);

        ReaderActivity plain = loaded(Robolectric.buildActivity(ReaderActivity.class, intent).setup().get());
        assertEquals(2, ((ZoomPDFView) plain.findViewById(R.id.doc_view)).getPageCount());
        // Without the extra, no hit with the "PDF Open" event category is sent.
        for (Map<String, String> hit : tracker.getSentHits()) {
            assertFalse("PDF Open".equals(hit.get("&ec")));
        }

        intent.putExtra("com.fenveza.pdfreader.ARABIC", true);
        ReaderActivity arabic = loaded(Robolectric.buildActivity(ReaderActivity.class, intent).setup().get());
        assertEquals(2, ((ZoomPDFView) arabic.findViewById(R.id.doc_view)).getPageCount());
        // With the extra, the "PDF Open" event is second from last, so exactly one hit follows it.
        Map<String, String> event = tracker.getSentHits().get(tracker.getSentHits().size() - 2);
        assertEquals("event", event.get("&t"));
        assertEquals("PDF Open", event.get("&ec"));
    }

    @Test
    public void aViewIntentWithoutDataCloses() {
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(app, ReaderActivity.class);
        // A VIEW without data finishes the activity during setup.
        assertTrue(Robolectric.buildActivity(ReaderActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void tapFlipsTheBarsZoomHidesThemAndUpCloses() throws Exception {
        ReaderActivity activity = open(2);
        View doc = activity.findViewById(R.id.doc_view);
        View margin = activity.findViewById(R.id.toolbar_margin);
        View banner = activity.findViewById(R.id.reader_banner_adview_holder);

        // The first tap sets fullscreen and hides the action bar and the margin; the second tap
        // restores all three.
        tap(doc);
        assertTrue(fullscreen(activity));
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, margin.getVisibility());
        tap(doc);
        assertFalse(fullscreen(activity));
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, margin.getVisibility());

        AppHost.idle(11_000); // past the banner's placement
        ZoomPDFView view = (ZoomPDFView) doc;
        // Zooming past 1.0 hides the banner, the action bar and the margin.
        view.zoomTo(2f);
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, margin.getVisibility());
        // Back at 1.0 twice: the banner comes back once, 45 s after the last.
        view.zoomTo(1f);
        AppHost.idle(30_000);
        view.zoomTo(1f);
        // Counted from the second zoomTo(1f): the banner is still gone at 44 s and shows at 45 s.
        // The first call would have shown it 15 s into this wait, so it was put off rather than
        // kept.
        AppHost.idle(44_000);
        assertEquals(View.GONE, banner.getVisibility());
        AppHost.idle(1_000);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner comes back while the action bar stays hidden.
        assertFalse(activity.getSupportActionBar().isShowing());

        // The home (up) item finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    /**
     * DOWN and UP 50 ms apart at one point make a single tap; the 1 s idle runs any delayed
     * handling the view posts for it.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        AppHost.idle(1_000);
    }

    @Test
    public void shareCropsThePageIntoAJpegForOtherApps() throws Exception {
        ReaderActivity activity = open(2);
        View doc = activity.findViewById(R.id.doc_view);
        Toolbar toolbar = activity.findViewById(R.id.reader_toolbar);

        // The share item swaps the document view for the crop layout.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.reader_menu_share, 0));
        assertEquals(View.GONE, doc.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.crop_layout).getVisibility());

        activity.findViewById(R.id.crop_ok_button).performClick();
        Intent chooser = null;
        // Sharing finishes off the main thread, so this polls about 5 s for the chooser; by then
        // the document view is back.
        for (int i = 0; i < 250 && chooser == null; i++) {
            Thread.sleep(20);
            AppHost.idle(0);
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(View.VISIBLE, doc.getVisibility());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The read grant lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.fenveza.pdfreader.shareprovider/shared_images/shared_page.jpg", stream.toString());

        // The content URI maps to shared_images in the cache dir.
        File jpeg = new File(activity.getCacheDir(), "shared_images/shared_page.jpg");
        ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(jpeg)) {
            reader.setInput(in);
            assertEquals("JPEG", reader.getFormatName().toUpperCase());
            // The default crop is the whole document view, so the JPEG has exactly its width and
            // height.
            assertEquals(doc.getWidth(), reader.getWidth(0));
            assertEquals(doc.getHeight(), reader.getHeight(0));
        }
    }

    @Test
    public void backWhileCroppingReturnsToTheDocumentElseLeaves() throws Exception {
        ReaderActivity activity = open(2);
        // Calling onOptionsItemSelected directly enters crop mode, the same as the toolbar path.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.reader_menu_share));

        // The first back leaves crop mode without sharing; the second back leaves the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.doc_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.crop_layout).getVisibility());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBannerIsPlacedAfterTenSecondsAndMovedToTheNextReader() throws Exception {
        AppHost.saveAdSettings(true);
        ReaderActivity first = open(2);
        ViewGroup firstHolder = first.findViewById(R.id.reader_banner_adview_holder);
        // At 9 s the holder is empty; at 10 s it holds a visible AdView that already has content.
        AppHost.idle(9_000);
        assertEquals(0, firstHolder.getChildCount());
        AppHost.idle(1_000);
        AdView banner = (AdView) firstHolder.getChildAt(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildCount() > 0);

        // After a second reader waits 10 s, the same AdView instance sits in its holder and is
        // gone from the first, so one banner moves between readers.
        ReaderActivity second = open(2);
        AppHost.idle(10_000);
        ViewGroup secondHolder = second.findViewById(R.id.reader_banner_adview_holder);
        assertSame(banner, secondHolder.getChildAt(0));
        assertEquals(0, firstHolder.getChildCount());
    }

    @Test
    public void noBannerWhenBannersAreOffOrThereIsNoAdMob() throws Exception {
        // With banners off in the saved settings, no banner is placed.
        AppHost.saveAdSettings(false);
        ReaderActivity off = open(2);
        AppHost.idle(10_000);
        assertEquals(0, ((ViewGroup) off.findViewById(R.id.reader_banner_adview_holder)).getChildCount());

        AppHost.freshApp();
        AppHost.saveAdSettings(true);
        // Banners are on but the AdMob manager is removed, and then no banner is placed either.
        PDFReaderApp.getAdManager(app).adMobManager = null;
        ReaderActivity none = open(2);
        AppHost.idle(10_000);
        assertEquals(0, ((ViewGroup) none.findViewById(R.id.reader_banner_adview_holder)).getChildCount());
    }
}
