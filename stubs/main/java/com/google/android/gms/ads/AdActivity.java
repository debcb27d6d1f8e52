package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the Google Mobile Ads SDK's AdActivity (the SDK is not served), the screen that a
 * full-screen ad shows in: a plain placeholder. Closing it reports onAdClosed to the ad that
 * opened it.
 */
public final class AdActivity extends Activity {
    static AdListener opening;
    private AdListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = opening;
        opening = null;
        TextView placeholder = new TextView(this);
        placeholder.setText("Ad");
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.rgb(0x30, 0x60, 0xA0));
        placeholder.setGravity(Gravity.CENTER);
        setContentView(placeholder);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only onAdClosed is reported, on finishing. The SDK also reports onAdOpened when the ad
        // shows.
        if (isFinishing() && listener != null) {
            listener.onAdClosed();
        }
    }
}
