/*
 * Reports ad events (request, fill, impression, click) to an analytics server over two channels.
 * First comes an HTTP POST with the event type, the package name, the OS release and, for ad
 * events, the ad and template ids. Then a WebSocket message follows with the event type, the
 * package name and a per-process session id. Both are sent only when AppHelper.currentEndpoint()
 * returns an endpoint.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public final class Analytics {
    /**
     * Generated once when the class loads, so every event from one process carries the same
     * session.
     */
    private static final String sessionId = UUID.randomUUID().toString();

    static void reportRequest(Context context) {
        Logger.debug("Ads_Analytics", "reportRequest: ");
        // No ad is attached, so the POST leaves out the ad and template fields.
        sendEvent(context, "request", null);
    }

    static void reportFill(Context context, AdUnit ad) {
        Logger.debug("Ads_Analytics", "reportFill: ");
        sendEvent(context, "fill", ad);
    }

    static void reportImpression(Context context, AdUnit ad) {
        Logger.debug("Ads_Analytics", "reportImpression: ");
        sendEvent(context, "impression", ad);
    }

    public static void reportClick(Context context, AdUnit ad) {
        Logger.debug("Ads_Analytics", "reportClick: ");
        sendEvent(context, "click", ad);
    }

    private static void sendEvent(Context context, String eventType, AdUnit ad) {
        TimeWindowEndpoint ep = AppHelper.currentEndpoint();
        if (ep != null) {
            String url = AppHelper.analyticsUrl(ep);
            Logger.debug("Ads_Analytics", "sendEvent: " + url);
            Builders.Any.B builder = Ion.with(context).load("POST", url);
            builder.setBodyParameter("eventType", eventType);
            builder.setBodyParameter("host", context.getApplicationContext().getPackageName());
            builder.setBodyParameter("os", Build.VERSION.RELEASE);
            if (ad != null) {
                builder.setBodyParameter("ad", ad.id);
                builder.setBodyParameter("template", ad.template.templateId);
            }
            // The request starts asynchronously, and its returned future is not kept, so the
            // result is ignored.
            builder.asString().withResponse();
            // The WebSocket event is sent only after a POST is started, and it looks up the
            // endpoint again.
            sendWebSocketEvent(context, eventType);
        }
    }

    private static void sendWebSocketEvent(final Context context, final String eventType) {
        TimeWindowEndpoint ep = AppHelper.currentEndpoint();
        if (ep != null) {
            try {
                String url = AppHelper.socketUrl(ep);
                Logger.debug("Ads_Analytics", "sendWSEvent: " + url);
                // Every event opens a new connection; onOpen sends one JSON message and then
                // closes it.
                new WebSocketClient(new URI(url)) {
                    public final void onOpen(ServerHandshake handshakedata) {
                        Logger.debug("Ads_Analytics", "ws [" + eventType + "] onOpen: ");
                        JsonObject content = new JsonObject();
                        content.addProperty("eventType", eventType);
                        content.addProperty("host", context.getApplicationContext().getPackageName());
                        content.addProperty("session", Analytics.sessionId);
                        send(new Gson().toJson(content));
                        close();
                    }

                    public final void onMessage(String message) {
                    }

                    public final void onClose(int code, String reason, boolean remote) {
                        Logger.debug("Ads_Analytics", "ws [" + eventType + "] onClose: ");
                    }

                    public final void onError(Exception ex) {
                        Logger.debug("Ads_Analytics", "ws onError: ");
                    }
                }.connect();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }
}
