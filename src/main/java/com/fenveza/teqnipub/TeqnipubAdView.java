package com.fenveza.teqnipub;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.Random;

import unnamed.AdUnit;
import unnamed.AppHelper;
import unnamed.Analytics;
import unnamed.Logger;
import unnamed.Resources;

public class TeqnipubAdView extends Activity {

    /**
     * Deserialized from the "teqnipub_intent_ad" extra in onCreate. onResume reads it again, and
     * the link handler reads it when it reports a click.
     */
    private AdUnit adConfig;
    /**
     * Counts onResume calls so the delayed close button runs only on the first resume, not when
     * the activity is resumed again later.
     */
    private int resumeCount;
    /**
     * True unless the template's closePosition is "none". onResume only delays a button that is
     * meant to be shown.
     */
    private boolean closeButtonVisible;
    private ImageButton closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Resources.Layout.interstitial_ad_layout);
        final WebView webView = findViewById(Resources.Id.interstitial_ad_webview);
        closeButton = findViewById(Resources.Id.interstitial_ad_close_btn);

        // The launching code must put a serializable AdUnit under this key. The template, url and
        // closeDelay used below all come from it.
        adConfig = (AdUnit) getIntent().getSerializableExtra("teqnipub_intent_ad");

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        // Visible is the default. Any closePosition other than "none", "left" or "right" keeps the
        // button where the layout placed it.
        closeButton.setVisibility(View.VISIBLE);
        closeButtonVisible = true;
        switch (adConfig.template.closePosition) {
            case "none":
                closeButton.setVisibility(View.GONE);
                closeButtonVisible = false;
                break;
            case "left":
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // From API 17 the start or end rule is also added and the opposite-side rules are
                // removed, so the button is pinned to one edge only, even if the params already
                // carried the other side's rule.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
                break;
            case "right":
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }
                break;
            default:
                break;
        }
        // Reassigning the params makes the button lay out again with the changed rules.
        closeButton.setLayoutParams(layoutParams);

        // landscape, portrait, both
        int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        // The default is sensor portrait. "landscape" switches to sensor landscape, and "portrait"
        // or any unknown value keeps the default. "both" picks one of the two with a fresh Random
        // coin flip, so the same unit can show either way on different launches.
        if (adConfig != null) {
            switch (adConfig.template.orientation) {
                case "landscape":
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                    break;
                case "portrait":
                    break;
                case "both":
                    int[] orientation = new int[]{
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                    };
                    requestedOrientation = new Random().nextBoolean() ? orientation[0] : orientation[1];
                    break;
            }
        }
        // Applied before the page loads. A change from the current orientation can make the system
        // recreate the activity, which runs onCreate again and rolls the "both" choice again.
        setRequestedOrientation(requestedOrientation);

        AppHelper.configureWebView(this, webView);
        // shouldOverrideUrlLoading always returns true, so the WebView never loads a link itself.
        // A link that handleUri cannot act on is simply dropped, and the ad stays open.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.debug("Ads_TeqnipubAdView", "shouldOverrideUrlLoading url = [" + url + "]");

                // Only a link that handleUri acted on ends the ad. The url is parsed again to tell
                // a plain close from a real click, so closing through the page is not reported to
                // Analytics.
                if (handleUri(Uri.parse(url))) {
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    String host = uri.getAuthority();
                    boolean excludeFromReport = (scheme != null && host != null && scheme.equalsIgnoreCase("fenveza") && host.equalsIgnoreCase("close"));
                    if (!excludeFromReport) {
                        Analytics.reportClick(TeqnipubAdView.this, adConfig);
                    }
                    finish();
                }
                return true;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Loading starts only after the client is installed, so redirects and links from the ad
        // page all pass through handleUri.
        webView.loadUrl(adConfig.url);
    }

    /**
     * When positivePackage is installed, opens positiveData in it. Otherwise opens fallbackData in
     * the package from AppHelper.findFirstInstalledPackage, or leaves the system to resolve it
     * when that returns null. Returns false only when no activity accepts the intent, and
     * handleUri passes that result back to its caller.
     */
    private boolean openWithPackage(String positivePackage, Uri positiveData, Uri fallbackData) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (AppHelper.isPackageInstalled(this, positivePackage)) {
            intent.setPackage(positivePackage);
            intent.setData(positiveData);
        } else {
            String firstPackage = AppHelper.findFirstInstalledPackage(TeqnipubAdView.this);
            if (firstPackage != null) {
                intent.setPackage(firstPackage);
            }
            intent.setData(fallbackData);
        }
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private boolean handleUri(Uri uri) {
        // A uri without a scheme, such as a relative path, skips the loop and goes straight to the
        // generic intent below.
        while (uri.getScheme() != null) {
            if (uri.getScheme().equalsIgnoreCase("fenveza")) {
                String host = uri.getAuthority();
                // "fenveza:close" without "//" is opaque, has no authority and is rejected here.
                if (host == null) {
                    return false;
                }

                if (host.equalsIgnoreCase("close")) {
                    return true;
                } else if (host.equalsIgnoreCase("app")) {
                    String packageName = uri.getQueryParameter("id");
                    if (packageName == null || TextUtils.isEmpty(packageName)) {
                        return false;
                    }

                    Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                    // An app with no launcher activity opens in the store, as one not installed.
                    if (AppHelper.isPackageInstalled(this, packageName) && intent != null) {
                        startActivity(intent);
                    } else {
                        AppHelper.openPlayStore(this, packageName);
                    }
                    return true;
                } else if (host.equalsIgnoreCase("twitter")) {
                    String user = uri.getQueryParameter("user");
                    String query = uri.getQueryParameter("query");
                    // user wins over query when both are present. For example, "?user=a&query=b"
                    // opens the profile of a.
                    if (user != null) {
                        return openWithPackage(
                                "com.twitter.android",
                                AppHelper.twitterUserUri(user),
                                AppHelper.twitterProfileUri(user)
                        );
                    } else if (query != null) {
                        return openWithPackage(
                                "com.twitter.android",
                                AppHelper.twitterSearchUri(query),
                                AppHelper.twitterSearchWebUri(query)
                        );
                    } else {
                        return false;
                    }
                } else if (host.equalsIgnoreCase("facebook")) {
                    String page = uri.getQueryParameter("page");
                    if (page != null) {
                        return openWithPackage(
                                "com.facebook.katana",
                                AppHelper.facebookPageUri(page),
                                AppHelper.facebookProfileUri(page)
                        );
                    } else {
                        return false;
                    }
                } else if (host.equalsIgnoreCase("instagram")) {
                    String user = uri.getQueryParameter("user");
                    // Without a user, this branch falls through to the final return false below.
                    if (user != null) {
                        return openWithPackage(
                                "com.instagram.android",
                                AppHelper.instagramUserUri(user),
                                AppHelper.instagramProfileUri(user)
                        );
                    }
                } else if (host.equalsIgnoreCase("youtube")) {
                    String user = uri.getQueryParameter("user");
                    String channel = uri.getQueryParameter("channel");
                    String video = uri.getQueryParameter("video");
                    String playlist = uri.getQueryParameter("playlist");
                    // Parameters are tried in a fixed order: user, channel, video with playlist,
                    // video alone, then playlist. A link carrying both video and playlist
                    // therefore opens the video within the list.
                    if (user != null) {
                        return openWithPackage(
                                "com.google.android.youtube",
                                AppHelper.youtubeUserUri(user),
                                AppHelper.youtubeUserWebUri(user)
                        );
                    } else if (channel != null) {
                        return openWithPackage(
                                "com.google.android.youtube",
                                AppHelper.youtubeChannelUri(channel),
                                AppHelper.youtubeChannelWebUri(channel)
                        );
                    } else if (video != null && playlist != null) {
                        return openWithPackage(
                                "com.google.android.youtube",
                                AppHelper.youtubeWatchListUri(video, playlist),
                                AppHelper.youtubeWatchListWebUri(video, playlist)
                        );
                    } else if (video != null) {
                        return openWithPackage(
                                "com.google.android.youtube",
                                AppHelper.youtubeVideoUri(video),
                                AppHelper.youtubeVideoWebUri(video)
                        );
                    } else if (playlist != null) {
                        return openWithPackage(
                                "com.google.android.youtube",
                                AppHelper.youtubePlaylistUri(playlist),
                                AppHelper.youtubePlaylistWebUri(playlist)
                        );
                    } else {
                        return false;
                    }
                } else if (host.equalsIgnoreCase("custom")) {
                    String packageName = uri.getQueryParameter("package");
                    String url = uri.getQueryParameter("data");
                    String fallbackData = uri.getQueryParameter("fallback");
                    // Both package and data must be non-empty. An empty or missing fallback reuses
                    // data, so the same uri is tried in another app when the named package is
                    // absent.
                    if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(url)) {
                        return openWithPackage(
                                packageName,
                                Uri.parse(url),
                                Uri.parse(TextUtils.isEmpty(fallbackData) ? url : fallbackData)
                        );
                    }
                    return false;
                } else if (host.equalsIgnoreCase("web")) {
                    String url = uri.getQueryParameter("url");
                    if (url == null || TextUtils.isEmpty(url)) {
                        return false;
                    }

                    uri = Uri.parse(url);
                    continue;
                }
                // Reached by unknown hosts and by the instagram host with no user.
                return false;
            } else {
                String host = uri.getAuthority();
                // Store links, recognised by the market scheme or the play.google.com host, go to
                // AppHelper.openUri and always count as handled.
                if (uri.getScheme().equalsIgnoreCase("market")
                        || (host != null && host.equalsIgnoreCase("play.google.com"))
                ) {
                    AppHelper.openUri(this, uri);
                    return true;
                } else {
                    // Any other scheme, such as http or https, leaves the loop with uri holding
                    // the last unwrapped target.
                    break;
                }
            }
        }

        // Generic fallback: views the uri, pinned to the package from
        // AppHelper.findFirstInstalledPackage when it returns one. Returns false only when no
        // activity can take the intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        String firstPackage = AppHelper.findFirstInstalledPackage(this);
        if (firstPackage != null) {
            intent.setPackage(firstPackage);
        }
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Incremented before the check, so only the first resume hides and delays the button.
        // Later resumes leave it as it is.
        resumeCount++;
        // closeDelay is in seconds: 2.5 gives 2500 ms. Anything below 0.001 truncates to 0, which
        // leaves the button visible at once.
        int closeDelay = (int) (adConfig.closeDelay * 1000);
        if (resumeCount == 1 && adConfig != null && closeButtonVisible && closeDelay > 0) {
            closeButton.setVisibility(View.GONE);

            // Handler() binds to the looper of the calling thread. onResume runs on the main
            // thread, so the runnable already runs there, and runOnUiThread executes the inner
            // block directly.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Fades the button from fully transparent to opaque over 1100 ms,
                            // played once.
                            AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                            fadeInAnimation.setDuration(1100);
                            fadeInAnimation.setRepeatCount(0);

                            closeButton.setVisibility(View.VISIBLE);
                            closeButton.startAnimation(fadeInAnimation);
                        }
                    });
                }
            }, closeDelay);
        }
    }


}
