/*
 * Lists the PDF files that MediaStore knows about, lets the user filter them by name from the
 * action bar search, and opens a tapped file in ReaderActivity. onCreate checks storage permission
 * and loads at once when it is granted; otherwise loading waits for onRequestPermissionsResult.
 * allFiles keeps every loaded file, while displayedFiles is the list the adapter wraps, so loading
 * and filtering refill displayedFiles in place and then call notifyDataSetChanged. Each return
 * from the reader advances an ad counter in onActivityResult, and the shared ad item from
 * PDFReaderApp is also used for teardown and for the consent menu entry.
 */
package com.fenveza.pdfreader;

import android.Manifest;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AdAction;
import unnamed.AdItem;
import unnamed.AdMobManager;
import unnamed.FileListAdapter;

public class MainActivity extends AppCompatActivity {

    private ListView listView;
    private ViewGroup emptyView;
    /**
     * The same list object given to the adapter; it is cleared and refilled but never replaced, so
     * the adapter always shows its current content.
     */
    private ArrayList<File> displayedFiles;
    /**
     * Every file from the MediaStore query; search reads from it and never changes it.
     */
    private ArrayList<File> allFiles;
    private FileListAdapter adapter;
    /**
     * Starts at 2 so that the very first return from the reader brings it to 3 and triggers an ad.
     */
    private int resultCount = 2;
    /**
     * Ads shown by this activity instance, capped at 4 in onActivityResult.
     */
    private int adShownCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        PDFReaderApp.prepareAdManager(this);

        emptyView = findViewById(R.id.no_files);
        listView = findViewById(R.id.files_list);
        allFiles = new ArrayList<>();
        displayedFiles = new ArrayList<>();

        adapter = new FileListAdapter(MainActivity.this, displayedFiles);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::onFileClick);

        // 1245 is the request code that onRequestPermissionsResult checks for.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1245);
        } else {
            loadPdfFiles();
        }
    }

    private void onFileClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes displayedFiles, which is exactly what the adapter shows, so it stays
        // correct while a search filter is active.
        File selected = displayedFiles.get(position);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(selected));
        // setClass makes the intent explicit for ReaderActivity while it keeps ACTION_VIEW and the
        // file URI as its data.
        intent.setClass(this, ReaderActivity.class);
        // Started for a result only so that onActivityResult runs when the reader closes.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults can be empty when the permission request is interrupted, so it is checked
        // before index 0 is read.
        if (requestCode == 1245 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadPdfFiles();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.permission_explanation)
                        .show();
            } else {
                // On a denial without a rationale allFiles stays empty, so this shows the no-files
                // view.
                updateListVisibility();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Worked example: returns 1, 4, 7 and 10 give counts 3, 6, 9 and 12 and show ads; after
        // the fourth ad none are shown.
        resultCount++;
        if (resultCount % 3 == 0 && adShownCount < 4) {
            adShownCount++;
            PDFReaderApp.getAdManager(this).performAction(AdAction.SHOW);
        }
    }

    private void loadPdfFiles() {
        // Matches rows whose mime type is the one MimeTypeMap gives for the "pdf" extension,
        // sorted by title, and reads only the DATA column.
        Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.Files.FileColumns.DATA}, "mime_type=?",
                new String[]{MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf")}, "title ASC");
        // displayedFiles is refilled only when rows came back; with no rows both lists stay as
        // they were.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // DATA holds the file's path on storage, which becomes the File later passed to
                // the reader.
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                File f = new File(path);
                allFiles.add(f);
                cursor.moveToNext();
            }
            displayedFiles.clear();
            displayedFiles.addAll(allFiles);
        }
        if (cursor != null) {
            cursor.close();
        }
        updateListVisibility();
    }

    /**
     * Checks allFiles, not displayedFiles, so a search that matches nothing keeps the list
     * showing, empty, instead of the no-files view.
     */
    private void updateListVisibility() {
        if (allFiles != null && allFiles.size() > 0) {
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // The ad item is told to tear down before the activity finishes its own destruction.
        PDFReaderApp.getAdManager(this).performAction(AdAction.DESTROY);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A screen view is sent on every resume, because the tracker has automatic activity
        // tracking turned off.
        Tracker t = PDFReaderApp.getDefaultTracker(this);
        t.setScreenName(getClass().getSimpleName());
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

        // The SearchView is taken from the menu item only when it expands, and the query listener
        // is attached at that point.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            SearchView searchView = null;

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (item != null) {
                    searchView = (SearchView) item.getActionView();
                }
                if (searchView != null) {
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            // Submitting runs the same filter as typing.
                            return onQueryTextChange(query);
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            displayedFiles.clear();
                            List<File> temp = new ArrayList<>();
                            if (allFiles != null && allFiles.size() > 0) {
                                if (!TextUtils.isEmpty(newText)) {
                                    for (File file : allFiles) {
                                        // Case-insensitive substring match on the file name only,
                                        // not the path; for example "rep" matches "Annual
                                        // Report.pdf".
                                        if (file.getName().toLowerCase().contains(newText.toLowerCase())) {
                                            temp.add(file);
                                        }
                                    }
                                } else {
                                    // An empty query restores the full list.
                                    temp.addAll(allFiles);
                                }
                            }
                            displayedFiles.addAll(temp);
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    });
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Setting an empty query with submit true fires the listener, which puts the full
                // list back when search closes.
                searchView.setQuery("", true);
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Consent menu entry; it is consumed here whether or not an AdMobManager exists.
        if (id == R.id.eugdpr) {
            AdItem adManager = PDFReaderApp.getAdManager(this);
            // adMobManager is only created when the ad item is configured, so it may be null here.
            if (adManager.adMobManager != null) {
                AdMobManager adMobManager = adManager.adMobManager;
                String euroOnly = adMobManager.context.getApplicationContext().getString(R.string.eugdpr_euro_only);
                // The consent form is only offered to users in the EEA or of unknown location
                adMobManager.inEeaOrUnknown = adMobManager.getConsentInformation().isRequestLocationInEeaOrUnknown();
                if (adMobManager.inEeaOrUnknown) {
                    // The EEA-or-unknown result is saved on the manager before the consent request
                    // runs.
                    adMobManager.requestConsent();
                } else {
                    Toast.makeText(adMobManager.context.getApplicationContext(), euroOnly, Toast.LENGTH_LONG).show();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
