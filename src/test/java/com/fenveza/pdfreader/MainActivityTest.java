/*
 * MainActivity is driven under Robolectric through listing, permission answers, search, opening a
 * file and the ad shown on return; the ChooserDialog and the adapter's size strings are checked
 * too. setUp resets the app's static state and puts MediaStoreProvider over a fresh temporary
 * folder. It also sets personalized consent, because AdMobManagerTest shows that unknown consent
 * brings up a form at launch. launch() sets the permission before building the activity, because
 * the activity asks for it or reads it while starting.
 */
package com.fenveza.pdfreader;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.fenveza.pdfreader.dialog.ChooserDialog;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.MediaStoreProvider;
import unnamed.FileListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.freshApp();
        MediaStoreProvider.install(folder.getRoot());
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
    }

    /**
     * The permission state must be fixed before buildActivity; idle(0) afterwards runs what the
     * activity posted during setup.
     */
    private MainActivity launch(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        AppHost.idle(0);
        return activity;
    }

    /**
     * Reads the adapter's items rather than child views, so rows that are filtered out are missing
     * and rows off screen still count.
     */
    private static List<String> titles(MainActivity activity) {
        ListView list = activity.findViewById(R.id.files_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((File) list.getAdapter().getItem(i)).getName());
        }
        return titles;
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void launcherListsThePdfFilesByTitle() throws Exception {
        File zebra = AppHost.pdf(folder.getRoot(), "zebra.pdf", 2);
        AppHost.pdf(folder.getRoot(), "Alpha.pdf", 1);
        // The .txt file must not appear, so only PDF files are listed.
        new File(folder.getRoot(), "notes.txt").createNewFile();

        MainActivity activity = launch(true);

        ListView list = activity.findViewById(R.id.files_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, visibility(activity, R.id.no_files));
        assertEquals(Arrays.asList("Alpha.pdf", "zebra.pdf"), titles(activity));
        View row = list.getChildAt(1);
        assertEquals("zebra.pdf", ((TextView) row.findViewById(R.id.file_item_title)).getText().toString());
        // Expects plain bytes, which holds while the file stays within the byte range;
        // fileSizeStrings shows that range reaches at least 1,000.
        assertEquals(zebra.length() + " B", ((TextView) row.findViewById(R.id.file_item_size)).getText().toString());
        // Uses the default locale's yyyy/MM/dd pattern, the same as the row.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date(zebra.lastModified())),
                ((TextView) row.findViewById(R.id.file_item_modified)).getText().toString());
        // getCreatedFromResId tells which drawable resource the icon was made from.
        assertEquals(R.drawable.pdf_icon, shadowOf(((android.widget.ImageView) row.findViewById(R.id.file_item_icon))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutPdfsTheEmptyViewShows() {
        MainActivity activity = launch(true);

        assertEquals(View.GONE, visibility(activity, R.id.files_list));
        assertEquals(View.VISIBLE, visibility(activity, R.id.no_files));
    }

    @Test
    public void permissionAnswers() throws Exception {
        AppHost.pdf(folder.getRoot(), "a.pdf", 1);
        MainActivity activity = launch(false);
        String[] asked = {Manifest.permission.READ_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // Denied at launch, the activity asked with request code 1245; the answers below react
        // only to that code, and nothing is listed yet.
        assertEquals(1245, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(titles(activity).isEmpty());

        // Another request code or an empty answer changes nothing.
        activity.onRequestPermissionsResult(1, asked, denied);
        activity.onRequestPermissionsResult(1245, new String[0], new int[0]);
        assertEquals(View.GONE, visibility(activity, R.id.no_files));
        assertNull(ShadowDialog.getLatestDialog());

        // When a rationale should be shown, a denial opens a dialog with permission_explanation
        // and keeps the empty view hidden.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        activity.onRequestPermissionsResult(1245, asked, denied);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.permission_explanation),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, visibility(activity, R.id.no_files));

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], false);
        // With no rationale to show, a denial goes straight to the empty view and hides the list.
        activity.onRequestPermissionsResult(1245, asked, denied);
        assertEquals(View.VISIBLE, visibility(activity, R.id.no_files));
        assertEquals(View.GONE, visibility(activity, R.id.files_list));

        // The grant is recorded in the shadow before the answer arrives, so the activity's own
        // check also passes and a.pdf is listed.
        shadowOf(app).grantPermissions(asked[0]);
        activity.onRequestPermissionsResult(1245, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("a.pdf"), titles(activity));
        assertEquals(View.VISIBLE, visibility(activity, R.id.files_list));
        assertEquals(View.GONE, visibility(activity, R.id.no_files));
    }

    @Test
    public void searchFiltersByNameAndCollapsingRestores() throws Exception {
        AppHost.pdf(folder.getRoot(), "Report-2024.pdf", 1);
        AppHost.pdf(folder.getRoot(), "summary report.pdf", 1);
        AppHost.pdf(folder.getRoot(), "invoice.pdf", 1);
        MainActivity activity = launch(true);
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        MenuItem search = bar.getMenu().findItem(R.id.action_search);

        assertTrue(search.expandActionView());
        SearchView view = (SearchView) search.getActionView();
        // "REPORT" matches both report files, so matching ignores case and finds the text anywhere
        // in the name.
        view.setQuery("REPORT", false);
        assertEquals(Arrays.asList("Report-2024.pdf", "summary report.pdf"), titles(activity));
        // Submitting filters the same way as typing; "voice" matches in the middle of invoice.pdf.
        view.setQuery("voice", true);
        assertEquals(Arrays.asList("invoice.pdf"), titles(activity));
        view.setQuery("nothing like it", false);
        assertTrue(titles(activity).isEmpty());
        // An empty search result keeps the list VISIBLE instead of switching to the empty view as
        // when there are no PDFs.
        assertEquals(View.VISIBLE, visibility(activity, R.id.files_list));

        assertTrue(search.collapseActionView());
        // Collapsing restores all three rows. The order ignores case, since a case-sensitive order
        // would put Report-2024.pdf before invoice.pdf.
        assertEquals(Arrays.asList("invoice.pdf", "Report-2024.pdf", "summary report.pdf"), titles(activity));
    }

    @Test
    public void aRowOpensTheReaderAndEveryThirdReturnShowsAnAd() throws Exception {
        File file = AppHost.pdf(folder.getRoot(), "doc.pdf", 1);
        // Banners on, every full-screen ad at full chance, 1 s delays and a 1 s interval.
        AppHost.saveAdSettings(true);
        MainActivity activity = launch(true);

        ListView list = activity.findViewById(R.id.files_list);
        // The reader is started for a result, so each return below is delivered with
        // receiveResult.
        shadowOf(list).performItemClick(0);
        Intent reader = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, reader.getAction());
        assertEquals(Uri.fromFile(file), reader.getData());
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());

        List<Integer> adReturns = new ArrayList<>();
        for (int i = 1; i <= 13; i++) {
            // Clears what was started earlier, including the reader, so the drain after the result
            // sees only what the return started.
            drainStartedActivities();
            shadowOf(activity).receiveResult(reader, Activity.RESULT_OK, null);
            Intent ad = drainStartedActivities();
            if (ad != null) {
                adReturns.add(i);
                // The user closes the ad; the ads reload 1 s later.
                ActivityController<AdActivity> shown = Robolectric.buildActivity(AdActivity.class, ad).setup();
                // Finishing before pause, stop and destroy closes the ad as a user would, which
                // leads to the reload.
                shown.get().finish();
                shown.pause().stop().destroy();
            }
            // The 2 s wait covers the 1 s reload and the 1 s minimum interval before the next
            // return.
            AppHost.idle(2000);
        }
        // The first return shows an ad, then every third one after it: returns 1, 4, 7 and 10 out
        // of 13.
        assertEquals(Arrays.asList(1, 4, 7, 10), adReturns);
    }

    /**
     * Empties the started queue and keeps the last AdActivity intent. Intents without a component
     * are passed over, and null means no ad was started.
     */
    private Intent drainStartedActivities() {
        Intent ad = null;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(AdActivity.class.getName())) {
                ad = next;
            }
        }
        return ad;
    }

    @Test
    public void chooserDialogHandsTheDirectionAndCancelClosesTheActivity() {
        // A plain Activity owns the dialog, so isFinishing shows what cancelling does to its
        // owner.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> chosen = new ArrayList<>();
        ChooserDialog dialog = new ChooserDialog(host);
        // Each button hands its direction constant to the listener and dismisses the dialog.
        dialog.setChooserDialogListener(chosen::add);

        dialog.show();
        dialog.findViewById(R.id.choose_dialog_ltr).performClick();
        assertFalse(dialog.isShowing());
        dialog.show();
        dialog.findViewById(R.id.choose_dialog_rtl).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(ChooserDialog.DIRECTION_LTR, ChooserDialog.DIRECTION_RTL), chosen);

        // Without a listener, a click still dismisses the dialog and leaves the host running.
        ChooserDialog silent = new ChooserDialog(host);
        silent.show();
        silent.findViewById(R.id.choose_dialog_ltr).performClick();
        assertFalse(silent.isShowing());
        assertFalse(host.isFinishing());

        silent.show();
        // Cancelling finishes the host once the looper runs the cancel callback, hence idle(0)
        // before the check.
        silent.cancel();
        AppHost.idle(0);
        assertTrue(host.isFinishing());
    }

    @Test
    public void fileSizeStrings() throws Exception {
        // getFileSizeString is private and static, so it is reached by reflection and invoked with
        // a null target.
        Method format = FileListAdapter.class.getDeclaredMethod("getFileSizeString", long.class);
        format.setAccessible(true);
        // Negative sizes give "?". Bytes are shown grouped up to at least 1,000. 1536 is 1.5 ×
        // 1024, so KB is counted in 1024s, and an exact 3 MB prints without a fraction.
        assertEquals("?", format.invoke(null, -1L));
        assertEquals("0 B", format.invoke(null, 0L));
        assertEquals("1,000 B", format.invoke(null, 1000L));
        assertEquals("1.5 KB", format.invoke(null, 1536L));
        assertEquals("3 MB", format.invoke(null, 3L * 1024 * 1024));
    }
}
