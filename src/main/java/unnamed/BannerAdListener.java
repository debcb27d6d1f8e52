/*
 * Listens to each banner AdView that refreshBanners creates. It reveals the view when it loads and
 * passes load results on to the slot's own listener. On failure it schedules a reload after the
 * manager's interstitialDelay.
 */
package unnamed;

import android.os.Handler;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

final class BannerAdListener extends AdListener {
    final AdMobManager manager;
    final AdView view;
    final AdMobManager.BannerSlot slot;

    BannerAdListener(AdMobManager manager, AdView adView, AdMobManager.BannerSlot bannerSlot) {
        this.manager = manager;
        this.view = adView;
        this.slot = bannerSlot;
    }

    public final void onAdLoaded() {
        Logger.debug("Ads_AdmobManager", "Banner onAdLoaded()");
        super.onAdLoaded();
        // The view was created GONE, so a banner appears only after a successful load.
        this.view.setVisibility(View.VISIBLE);
        if (this.slot.hasListener()) {
            this.slot.listener.onAdLoaded();
        }
    }

    public final void onAdFailedToLoad(int errorCode) {
        Logger.debug("Ads_AdmobManager", "Banner onAdFailedToLoad: [" + AdMobManager.errorMessage(errorCode) + "]");
        if (this.slot.hasListener()) {
            this.slot.listener.onAdFailedToLoad(errorCode);
        }
        // The retry reads the manager's adRequest when it runs, not when it is scheduled.
        new Handler().postDelayed(new BannerRetryRunnable(this), this.manager.interstitialDelay);
    }
}
