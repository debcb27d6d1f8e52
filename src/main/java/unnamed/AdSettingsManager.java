/*
 * Supplies AdMobSettings to a listener, either from the stored copy or from a network fetch. The
 * constructor loads the saved settings and delivers them at once if their firstLaunchTime is less
 * than a day from now. Otherwise it calls fetchSettings, which requests JSON through Ion, stores a
 * successful result stamped with the current time and then delivers it. A null result schedules
 * another fetch 15 seconds later, so the listener can be called late or not at all.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

public final class AdSettingsManager {

    private final String tag = "Ads_AdmobSettingsManager";

    final SettingsListener listener;

    public interface SettingsListener {
        void onSettingsLoaded(AdMobSettings settings);
    }

    public AdSettingsManager(Context context, SettingsListener listener) {
        this.listener = listener;

        AdMobSettings settings = AppHelper.loadAdMobSettings(context);
        // One day in milliseconds, 86,400,000, which is small enough for the int product before it
        // widens to long.
        long oldMs = 24 * 3600 * 1000;
        // Math.abs treats a stored time in the future the same as one in the past, so both count
        // as fresh within a day; this covers cases such as the device clock being set back.
        long distanceMs = Math.abs(System.currentTimeMillis() - settings.firstLaunchTime);
        if (distanceMs < oldMs) {
            Logger.debug("Ads_AdmobSettingsManager", "AdSettingsManager: Not Old");
            listener.onSettingsLoaded(settings); // use old settings

        } else {
            Logger.debug("Ads_AdmobSettingsManager", "AdSettingsManager: Too Old (Fetching)");
            fetchSettings(context);
        }
    }

    final void fetchSettings(final Context context) {
        TimeWindowEndpoint endpoint = AppHelper.currentEndpoint();
        // With no current endpoint, nothing is fetched and the listener is never called.
        if (endpoint == null) {
            return;
        }

        String urlString = AppHelper.admobRequestUrl(endpoint);
        String url = Uri.parse(urlString)
                .buildUpon()
                .appendQueryParameter("id", context.getPackageName())
                .build()
                .toString();
        Logger.debug(tag, "fetchData  url: " + url);

        Builders.Any.B builder = Ion.with(context.getApplicationContext()).load(url);
        builder.group("ion_tag").asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e != null) {
                    Logger.debug(tag, "fetchData onCompleted error: " + Log.getStackTraceString(e));
                }

                if (result != null) {
                    // A response marked unsuccessful is dropped without a retry. Only a null
                    // result is retried below.
                    boolean success = result.get("success").getAsBoolean();
                    Logger.debug(tag, "fetchData onCompleted Result Success: " + success);

                    if (success) {
                        JsonObject dataJson = result.getAsJsonObject("data");
                        Gson gson = new Gson();

                        AdMobSettings settings = gson.fromJson(dataJson, AdMobSettings.class);
                        // Stamped here, so the one-day freshness test in the constructor measures
                        // from the last successful fetch.
                        settings.firstLaunchTime = System.currentTimeMillis();

                        AppHelper.saveAdMobSettings(context, settings);

                        if (listener != null) {
                            listener.onSettingsLoaded(settings); // use retrieved settings
                        }
                    }

                } else {
                    Logger.debug(tag, "fetchData onCompleted Result Null: ");

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fetchSettings(context);
                        }
                    }, 15000);
                }
            }
        });
    }
}
