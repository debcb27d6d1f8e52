package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the Google Mobile Ads SDK's AdView (the SDK is not served): loads through
 * MobileAds' plain rule and, once loaded, shows a plain placeholder banner.
 */
public final class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the ad size and never throws, while the SDK throws IllegalStateException when the
     * size or unit id is unset before loadAd.
     */
    public void loadAd(AdRequest request) {
        MobileAds.deliver(adUnitId, request, new MobileAds.Result() {
            @Override
            public void loaded() {
                removeAllViews();
                TextView banner = new TextView(getContext());
                banner.setText("Ad");
                banner.setTextColor(Color.WHITE);
                banner.setBackgroundColor(Color.rgb(0x30, 0x60, 0xA0));
                banner.setGravity(Gravity.CENTER);
                banner.setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
                addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void failed(int errorCode) {
                if (listener != null) {
                    listener.onAdFailedToLoad(errorCode);
                }
            }
        });
    }
}
