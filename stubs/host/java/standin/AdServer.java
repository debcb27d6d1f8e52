package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoWSD;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;

/**
 * Plain stand-in for the app's own ad server, an ad service that can't be had here. It listens on
 * 127.0.0.1 over TLS (the build's certificate, see pom.xml), and the app reaches it through its
 * saved time windows (endpointsJson()). It serves the ads in ads.json and the AdMob settings in
 * admob-settings.json beside it, its ad pages, and keeps what the app sends:
 * POST /api/adnet/request answers the first ad whose id is not among ra[] and whose package is not
 * among ia[] (else "success": false); GET /api/admob/request?id= answers the settings; POST
 * /api/adnet/analytics and the WebSocket /client keep the events.
 */
public final class AdServer extends NanoWSD {

    public final List<Map<String, List<String>>> adRequests = Collections.synchronizedList(new ArrayList<>());
    public final List<String> settingsRequests = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, List<String>>> analytics = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> socketMessages = Collections.synchronizedList(new ArrayList<>());

    private final JsonArray ads = read("ads.json").getAsJsonArray();
    private final JsonElement settings = read("admob-settings.json");

    public AdServer(int port) throws Exception {
        super("127.0.0.1", port);
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("adserver.keystore", "target/adserver-key.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        makeSecure(makeSSLSocketFactory(keyStore, keys), null);
    }

    private static JsonElement read(String name) {
        try (InputStream in = AdServer.class.getResourceAsStream(name)) {
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonElement.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String authority() {
        return "127.0.0.1:" + getListeningPort();
    }

    /**
     * One window over the whole day that names this server, as the app saves its windows.
     */
    public String endpointsJson() {
        return "[{\"authority\":\"" + authority() + "\",\"start_time\":0,\"end_time\":1440}]";
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        Map<String, List<String>> params;
        try {
            if (session.getMethod() == Method.POST) {
                session.parseBody(new HashMap<>());
            }
            params = session.getParameters();
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", e.toString());
        }
        String uri = session.getUri();
        JsonObject answer = new JsonObject();
        if (uri.equals("/api/adnet/request") && session.getMethod() == Method.POST) {
            adRequests.add(params);
            JsonObject ad = pick(params);
            answer.addProperty("success", ad != null);
            if (ad != null) {
                answer.add("data", ad);
                JsonObject answerSettings = new JsonObject();
                answerSettings.add("endpoints", new Gson().fromJson(endpointsJson(), JsonArray.class));
                answer.add("settings", answerSettings);
            }
        } else if (uri.equals("/api/admob/request")) {
            settingsRequests.add(first(params, "id"));
            answer.addProperty("success", true);
            answer.add("data", settings);
        } else if (uri.equals("/api/adnet/analytics") && session.getMethod() == Method.POST) {
            analytics.add(params);
            answer.addProperty("success", true);
        } else if (uri.startsWith("/ads/")) {
            return newFixedLengthResponse(Response.Status.OK, "text/html",
                    "<html><body><h1>House ad " + uri.substring(5) + "</h1></body></html>");
        } else {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found: " + uri);
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", answer.toString());
    }

    private JsonObject pick(Map<String, List<String>> params) {
        List<String> recent = params.getOrDefault("ra[]", Collections.emptyList());
        List<String> installed = params.getOrDefault("ia[]", Collections.emptyList());
        for (JsonElement element : ads) {
            JsonObject ad = element.getAsJsonObject().deepCopy();
            if (!recent.contains(ad.get("id").getAsString()) && !installed.contains(ad.get("package").getAsString())) {
                ad.addProperty("url", "https://" + authority() + ad.get("url").getAsString());
                return ad;
            }
        }
        return null;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new WebSocket(handshake) {
            @Override
            protected void onOpen() {
                if (!"/client".equals(handshake.getUri())) {
                    try {
                        close(WebSocketFrame.CloseCode.PolicyViolation, "Not found", false);
                    } catch (IOException ignored) {
                        // the client is gone
                    }
                }
            }

            @Override
            protected void onMessage(WebSocketFrame message) {
                socketMessages.add(new Gson().fromJson(message.getTextPayload(), JsonObject.class));
            }

            @Override
            protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            }

            @Override
            protected void onPong(WebSocketFrame pong) {
            }

            @Override
            protected void onException(IOException exception) {
            }
        };
    }
}
