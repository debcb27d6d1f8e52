/*
 * Shows a PDF from a VIEW intent in a horizontally swiping, zoomable viewer, and lets the user
 * capture the visible page, crop it and share it as a JPEG. onCreate sets up the window, toolbar
 * margin, cropper and a delayed banner task, then openDocument and loadDocument configure the
 * viewer's zoom and tap handling. The share menu item draws the viewer into a bitmap and switches
 * to crop mode; the crop OK button or Back leaves it. When the crop finishes, its listener saves
 * the image with saveSharedImage and opens a share chooser through a FileProvider URI. cropMode,
 * barsVisible and the two main-thread handlers are shared across these callbacks, and onDestroy
 * clears pending handler work before recycling the viewer.
 */
package com.fenveza.pdfreader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.fenveza.pdfreader.view.ZoomPDFView;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.AdItem;
import unnamed.AdMobManager;
import unnamed.AppHelper;
import unnamed.Logger;

public class ReaderActivity extends AppCompatActivity {

    private final String tag = this.getClass().getSimpleName();

    private ZoomPDFView docView;
    private ProgressBar docLoading;
    private View toolbarMargin;
    /**
     * Whether the toolbar and status bar are shown; each tap flips it and zooming away from 1.0
     * clears it, so the next tap after a zoom brings the bars back.
     */
    private boolean barsVisible = true;

    private ScrollHandle scrollHandle;

    private ViewGroup cropLayout;
    private CropImageView cropView;
    private Button cropOkButton;
    /**
     * True while the crop layout replaces the viewer; Back and the OK button both clear it and
     * restore the viewer.
     */
    private boolean cropMode;

    private ViewGroup bannerAdHolder;

    /**
     * handler carries only the one-time banner setup and uiHandler only showBannerTask; both use
     * the main looper so their tasks may touch views.
     */
    private Handler handler;
    private Handler uiHandler;
    private Runnable showBannerTask;

    //=====================================================================================
    // Activity events
    //=====================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reader);
        PDFReaderApp.prepareAdManager(this);

        final Window window = this.getWindow();
        final WindowManager.LayoutParams windowAttrs = window.getAttributes();

        // Lets the layout extend under the status bar; the toolbar_margin view sized below pushes
        // the toolbar back down by the status bar height.
        windowAttrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        windowAttrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        window.setAttributes(windowAttrs);

        // Setup toolbar => custom toolbar
        Toolbar toolbar = findViewById(R.id.reader_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Calculate system margin
        toolbarMargin = findViewById(R.id.toolbar_margin);
        ViewGroup.LayoutParams params = toolbarMargin.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;

        // getIdentifier returns 0 when the platform has no status_bar_height dimension, and the
        // margin then collapses to zero height.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            params.height = getResources().getDimensionPixelSize(resourceId);
        } else {
            params.height = 0;
        }

        toolbarMargin.setLayoutParams(params);

        // Setup pdf viewer & cropper controls
        docView = findViewById(R.id.doc_view);
        docLoading = findViewById(R.id.doc_loading);

        cropLayout = findViewById(R.id.crop_layout);
        cropView = findViewById(R.id.crop_view);
        cropOkButton = findViewById(R.id.crop_ok_button);

        cropView.setGuidelines(CropImageView.Guidelines.ON);
        cropView.setAutoZoomEnabled(true);
        // Runs once getCroppedImageAsync finishes; a null file from saveSharedImage gives no URI
        // and no share intent, so nothing visible happens.
        cropView.setOnCropImageCompleteListener((view, result) -> {
            Bitmap bitmap = result.getBitmap();
            File file = saveSharedImage(bitmap);

            Uri uri = file == null ? null : FileProvider.getUriForFile(this, "com.fenveza.pdfreader.shareprovider", file);

            if (uri != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // The receiving app reads the file through the content URI, so it needs this
                // temporary read grant.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setDataAndType(uri, getContentResolver().getType(uri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                startActivity(Intent.createChooser(shareIntent, "Choose an app"));
            }

        });
        cropOkButton.setOnClickListener(v -> {
            // The crop runs asynchronously; the layout switches back to the viewer at once and the
            // result arrives in the listener above.
            cropView.getCroppedImageAsync();

            docView.setVisibility(View.VISIBLE);
            cropLayout.setVisibility(View.GONE);
            setFullscreen(false);
            cropMode = false;
        });

        bannerAdHolder = findViewById(R.id.reader_banner_adview_holder);

        handler = new Handler(Looper.getMainLooper());
        // Banner setup is deferred by BANNER_SHOW_DELAY, 10 seconds. No banner is added when the
        // AdMob manager is missing or banners are disabled.
        handler.postDelayed(() -> {
            AdItem adItem = PDFReaderApp.getAdManager(this);
            AdSize adSize = AdSize.SMART_BANNER;
            ViewGroup container = bannerAdHolder;

            if (adItem.adMobManager == null || !adItem.adMobManager.bannersEnabled) {
                return;
            }

            AdMobManager manager = adItem.adMobManager;
            final String unitId = "ca-app-pub-0000000000000000/0000000000";
            Logger.debug("Ads_AdmobManager", "addBanner: [" + adSize + "]");

            // Reuse an existing banner of the same size by moving it into this container
            if (manager.banners.containsKey(unitId)) {
                AdMobManager.BannerSlot slot = manager.banners.get(unitId);
                if (slot != null) {
                    // Sizes are compared by their string form, ignoring case; a slot with another
                    // size falls through and is replaced under the same key below.
                    boolean sameSize = slot.adSize.toString().equalsIgnoreCase(adSize.toString());
                    if (sameSize) {
                        AdView banner = slot.view;
                        if (banner != null) {
                            // Both the slot's old container and the banner's current parent are
                            // emptied, because addView throws IllegalStateException for a view
                            // that still has a parent.
                            slot.container.removeAllViews();

                            ViewParent parent = banner.getParent();
                            if (parent != null && parent instanceof ViewGroup) {
                                ((ViewGroup)parent).removeAllViews();
                            }

                            container.addView(banner);
                            return;
                        }
                    }
                }
            }

            AdMobManager.BannerSlot slot = manager.new BannerSlot();
            // The slot's unit id depends on AppHelper.isPaused(), while the map key stays unitId,
            // so the reuse lookup above finds the slot either way.
            slot.unitId = AppHelper.isPaused() ? "ca-app-pub-3940256099942544/6300978111" : unitId;
            slot.adSize = adSize;
            slot.container = container;
            slot.listener = null;

            manager.banners.put(unitId, slot);
            manager.refreshBanners();

        }, PDFReaderApp.BANNER_SHOW_DELAY);

        this.uiHandler = new Handler(Looper.getMainLooper());
        // Only makes the holder visible again; it does not reload or re-add the banner.
        showBannerTask = new Runnable() {
            @Override
            public void run() {
                bannerAdHolder.setVisibility(View.VISIBLE);
            }
        };

        final Intent intent = this.getIntent();
        // Only ACTION_VIEW intents open a document; for any other action nothing is loaded.
        if (Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())) {
            Uri data = intent.getData();
            // Both branches open the same URI; the extra only adds an analytics event before
            // opening.
            if (!intent.hasExtra("com.fenveza.pdfreader.ARABIC")) {
                openDocument(data);
            } else {
                PDFReaderApp.getDefaultTracker(this).send(new HitBuilders.EventBuilder()
                        .setCategory("PDF Open")
                        .setAction("DZ Journaux").build());

                openDocument(data);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sent on every resume, so coming back from the share chooser counts as another screen
        // view.
        PDFReaderApp.getDefaultTracker(this).setScreenName(getClass().getSimpleName());
        PDFReaderApp.getDefaultTracker(this).send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onDestroy() {
        // Pending banner tasks would keep this closed screen and add a banner to its views.
        handler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacks(showBannerTask);
        docView.recycle();
        PDFReaderApp.gc();

        super.onDestroy();
    }

    //=====================================================================================
    // Doc methods
    //=====================================================================================

    private void openDocument(final Uri data) {
        // A VIEW intent without data closes the screen instead of showing an empty viewer.
        if (data == null) {
            finish();
            return;
        }

        // Kept in a field because the share action hides the handle before drawing the page.
        scrollHandle = new DefaultScrollHandle(this);

        loadDocument(data);
    }

    private void loadDocument(final Uri data) {
        // Zooming in hides the banner and bars. Back at 1.0 only the banner returns, after
        // BANNER_SHOW_AGAIN_DELAY, 45 seconds. The bars stay hidden until a tap. Removing the
        // pending task first keeps a single timer when zoom-outs repeat.
        docView.setZoomListener(new ZoomPDFView.ZoomListener() {
            @Override
            public void onZoomChanged(float zoom) {
                // Exact float comparison, so any zoom not precisely 1.0, such as 1.01 during a
                // pinch, hides the banner and bars.
                if (zoom != 1.0f) {
                    bannerAdHolder.setVisibility(View.GONE);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().hide();
                    }
                    setFullscreen(true);
                    barsVisible = false;
                } else {
                    uiHandler.removeCallbacks(showBannerTask);
                    uiHandler.postDelayed(showBannerTask, PDFReaderApp.BANNER_SHOW_AGAIN_DELAY);
                }
            }
        });
        docView.fromUri(data)
                .onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int nbPages) {
                        // The viewer is revealed and the spinner hidden only once loading
                        // completes.
                        docView.setVisibility(View.VISIBLE);
                        docLoading.setVisibility(View.GONE);
                    }
                })
                .enableAntialiasing(true)
                .enableDoubletap(true)
                .enableSwipe(true)
                .swipeHorizontal(true)
                .scrollHandle(scrollHandle)
                .spacing(4)
                .onTap(new OnTapListener() {
                    @Override
                    public boolean onTap(MotionEvent e) {
                        // Returning true consumes the tap after flipping the bars.
                        if (barsVisible) {
                            barsVisible = false;
                            setFullscreen(true);
                        } else {
                            barsVisible = true;
                            setFullscreen(false);
                        }
                        return true;
                    }
                })
                .load();
    }

    //=====================================================================================
    // Ui methods
    //=====================================================================================

    private void setFullscreen(final boolean fullscreen) {
        // The two window flags are set as an opposite pair on each call so the last call wins, and
        // the margin view hides with the toolbar so no gap stays above the page.
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            toolbarMargin.setVisibility(View.GONE);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
            toolbarMargin.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.reader_menu_share:
                // Hidden first so the scroll handle is not drawn into the captured page.
                scrollHandle.hide();

                // Captures what the viewer shows at its current size and zoom, not the whole PDF
                // page; an ARGB_8888 bitmap takes width × height × 4 bytes, so 1080 × 1920 is
                // about 8.3 MB.
                Bitmap bitmap = Bitmap.createBitmap(docView.getWidth(), docView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                docView.draw(canvas);

                docView.setVisibility(View.GONE);
                cropLayout.setVisibility(View.VISIBLE);
                setFullscreen(true);

                cropView.setImageBitmap(bitmap);
                cropMode = true;
                return true;
        }

        // Unhandled items are reported as consumed too.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reader, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // In crop mode Back only leaves the cropper, undoing the share action without cropping; a
        // second Back finishes as usual.
        if (cropMode) {
            docView.setVisibility(View.VISIBLE);
            cropLayout.setVisibility(View.GONE);
            setFullscreen(false);
            cropMode = false;

            return;
        }

        super.onBackPressed();
    }


    //=====================================================================================
    // Private methods
    //=====================================================================================

    private File saveSharedImage(final Bitmap bitmap) {
        File dir = new File(this.getCacheDir(), "shared_images");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The name is fixed, so each share overwrites the previous image in the cache directory.
        File file = new File(dir, "shared_page.jpg");

        try (FileOutputStream stream = new FileOutputStream(file)) {
            // compress returns false when encoding fails; the file may then exist but is not
            // offered.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
                file = null;
            }
            stream.flush();

        } catch (IOException e) {
            e.printStackTrace();
            file = null;

        } catch (Throwable e) {
            file = null;
        }

        // Recycled on every path, so callers must not use the bitmap after this call.
        bitmap.recycle();

        PDFReaderApp.gc();

        // Null when writing failed, so an empty file or an earlier share is not offered.
        return file;
    }

}
