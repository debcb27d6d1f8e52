/*
 * Every step before buildActivity has to happen first, because the activity reads the permission,
 * the file listing and the saved endpoints while it starts. After launch, the app's posted work
 * runs only when the main looper is idled. So the code idles once before reading the list. At the
 * end it keeps idling until the ad traffic has arrived, then prints everything the server recorded
 * and stops it.
 */
package com.fenveza.pdfreader;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

import standin.AdServer;
import standin.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as the host. The host's part: it grants
 * READ_EXTERNAL_STORAGE, puts the MediaStore stand-in over the folder named by -Dpdf.dir, starts the
 * ad server stand-in and points the app's saved time window at it, and starts the launcher
 * activity. It prints the rows the list shows and what reached the ad server, and writes the
 * screen to target/start-screen.png. An example, not a test: run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Without -Dpdf.dir, the current working directory is the folder that gets listed.
        File folder = new File(System.getProperty("pdf.dir", "."));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaStoreProvider.install(folder);
        AdServer server = new AdServer(0);
        // NanoHTTPD's start(timeout, daemon) with false runs the server on non-daemon threads, so
        // the stop() at the end is what shuts them down.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        // commit() writes synchronously rather than in the background like apply(), so the
        // endpoints are saved before the activity built below reads them.
        app.getSharedPreferences("teqnipub_prefs", Context.MODE_PRIVATE).edit()
                .putString("teqnipub_prefs_endpoints", server.endpointsJson()).commit();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Robolectric's setup() drives the activity through create, start, resume and visible, so
        // the list has been laid out when it is read below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs the callbacks the activity posted during startup, so the rows exist before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.files_list);
        System.out.println("Rows shown for " + folder.getAbsolutePath() + ":");
        // getChildCount counts only rows laid out on screen, so a folder with more files than fit
        // prints only the visible ones.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(row, R.id.file_item_title) + " | " + text(row, R.id.file_item_size)
                    + " | " + text(row, R.id.file_item_modified));
        }
        // With no PDFs the list is GONE and the empty view shows instead, so a hidden list with no
        // children is reported here.
        if (list.getVisibility() != View.VISIBLE) {
            System.out.println("  (none: the empty view shows)");
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw put
        // real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws FileNotFoundException.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());

        // The house ad's request and its analytics come back on the main thread.
        for (int i = 0; i < 500 && server.analytics.size() < 2; i++) {
            // Each pass runs the main looper's pending callbacks, then sleeps 20 ms. There are at
            // most 500 passes, about 10 s, and the loop stops early once two analytics events are
            // in. If they never come, whatever did arrive is still printed.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Ad server " + server.authority() + " received:");
        for (Map<String, List<String>> request : server.adRequests) {
            System.out.println("  ad request: " + request);
        }
        for (Map<String, List<String>> event : server.analytics) {
            System.out.println("  analytics: " + event);
        }
        // Runs only if nothing above threw, so a failure leaves the server running.
        server.stop();
    }

    /**
     * Expects every id to be a TextView inside the row; a missing view or another view type
     * throws.
     */
    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
