/*
 * The tests call these helpers before and during each test. freshApp clears the app's cached ad
 * manager and tracker, so the next getAdManager or getDefaultTracker call builds them from
 * whatever settings are saved by then. saveAdSettings writes the JSON the ad code reads at start.
 * The idle and await helpers advance the main looper. Hence the usual order is freshApp, then
 * saveAdSettings, then building activities.
 */
package com.fenveza.pdfreader;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: real PDF files, the app's saved ad settings, and a fresh start of the
 * app's static state, which Robolectric keeps from one test to the next.
 */
public final class AppHost {

    /**
     * Writes a PDF of blank default-size pages, replacing any file with that name.
     * Try-with-resources closes the document even if save throws.
     */
    public static File pdf(File dir, String name, int pages) throws Exception {
        File file = new File(dir, name);
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage());
            }
            document.save(file);
        }
        return file;
    }

    /**
     * Also sets Robolectric's clock, which the app's System.currentTimeMillis() follows, to the
     * wall clock's time, as on a device.
     */
    public static void freshApp() throws Exception {
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        // Both static fields are set to null by reflection. A renamed field makes getDeclaredField
        // throw NoSuchFieldException, which fails every test that calls this.
        for (String name : new String[]{"adManager", "defaultTracker"}) {
            Field field = PDFReaderApp.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Saves remote ad settings as fetched now: every full-screen ad on, always loaded, 1 s delays.
     */
    public static void saveAdSettings(boolean banners) {
        // rd and isi are given in seconds; the settings test shows rd 5 becoming a 5,000 ms delay.
        // Each chance field takes 100, which the settings test shows becomes 1.0.
        saveAdSettings(System.currentTimeMillis(), "\"rd\":1,\"isi\":1,\"b\":" + banners
                + ",\"ri\":true,\"rip\":100,\"vi\":true,\"vip\":100,\"rw\":true,\"rwp\":100");
    }

    /**
     * The fields text is spliced in verbatim after the ft member, so it must be comma-separated
     * JSON members without braces.
     */
    public static void saveAdSettings(long fetchedAt, String fields) {
        RuntimeEnvironment.getApplication().getSharedPreferences("teqnipub_prefs", Context.MODE_PRIVATE).edit()
                .putString("teqnipub_prefs_admob", "{\"ft\":" + fetchedAt + "," + fields + "}")
                .commit();
    }

    /**
     * Idles the main looper, with short sleeps, until the condition holds (at most 20 s).
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 1000 passes with 20 ms sleeps bound the wait at about 20 s of real time. The looper
        // idles before each check, so work already posted counts on the first pass.
        for (int i = 0; i < 1000; i++) {
            idle(0);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Waited 20 s in vain");
    }

    /**
     * The last activity started since the last call, by the app or any of its activities.
     */
    public static Intent lastStarted() {
        Intent last = null;
        // getNextStartedActivity removes one intent per call, so the loop empties the queue and
        // keeps only the last. It returns null when nothing was started.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    public static void idle(long millis) {
        // idleFor moves the main looper's clock forward by millis and runs everything due by then;
        // 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
