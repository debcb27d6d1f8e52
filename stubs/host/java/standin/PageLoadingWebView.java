package standin;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Device stand-in for a WebView's page load, which Robolectric's WebView does not do: the page is
 * fetched off the main thread, then the view's client hears onReceivedError when the fetch failed,
 * and onPageFinished in any case, on the main thread, as on a device. Nothing is rendered.
 * robolectric.properties names it for the tests and the start example.
 */
@Implements(WebView.class)
public class PageLoadingWebView extends ShadowWebView {

    @RealObject
    private WebView realWebView;

    @Override
    @Implementation
    protected void loadUrl(final String url) {
        super.loadUrl(url);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean loaded;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // A status of 400 or more goes to onReceivedError here. A real WebView reports it
                // through onReceivedHttpError, and also calls onPageStarted, which this stub never
                // does.
                loaded = connection.getResponseCode() < 400;
                connection.disconnect();
            } catch (IOException e) {
                loaded = false;
            }
            final boolean finished = loaded;
            main.post(() -> {
                WebViewClient client = getWebViewClient();
                if (client == null) {
                    return;
                }
                if (!finished) {
                    client.onReceivedError(realWebView, WebViewClient.ERROR_CONNECT, "Page not loaded", url);
                }
                client.onPageFinished(realWebView, url);
            });
        }, "PageLoadingWebView").start();
    }
}
