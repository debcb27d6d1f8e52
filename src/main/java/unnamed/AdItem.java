/*
 * Holds one ad configuration and the two managers built from it, and dispatches ad actions to
 * them. isValid and isConfigured check different groups of fields independently. attachContext
 * passes a Context to whichever managers exist. performAction maps an AdAction code to a manager
 * call and does nothing when the needed manager is null or the code is unknown. Instances are made
 * only through Builder, whose adItem fields are filled in directly.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

public final class AdItem {

    public String type;
    public String name;
    public String id;
    public String[] packages;
    public String link;
    public String title;
    public TeqnipubAdManager teqnipubAdManager;
    public AdMobManager adMobManager;
    public String[] publisherIds;
    public String appId;
    public String privacyPolicyUrl;
    public String bannerUnitId;
    public String interstitialUnitId;
    public String rewardedUnitId;

    private AdItem() {
    }

    /**
     * True only when at least one package is listed and both name and id are non-empty. The ad
     * network fields are not checked here.
     */
    public boolean isValid() {
        return (
                packages != null &&
                        packages.length != 0 &&
                        !TextUtils.isEmpty(name) &&
                        !TextUtils.isEmpty(id)
        );
    }

    /**
     * Requires a non-empty publisherIds array plus appId and the three unit ids. privacyPolicyUrl,
     * link and title play no part in this check.
     */
    public boolean isConfigured() {
        return (
                publisherIds != null &&
                        publisherIds.length != 0 &&
                        !TextUtils.isEmpty(appId) &&
                        !TextUtils.isEmpty(bannerUnitId) &&
                        !TextUtils.isEmpty(interstitialUnitId) &&
                        !TextUtils.isEmpty(rewardedUnitId)
        );
    }

    public void performAction(int action) {
        switch (action) {
            case AdAction.SHOW_INTERSTITIAL:
                if (this.adMobManager != null) {
                    adMobManager.showInterstitial();
                }
                break;
            case AdAction.SHOW_VIDEO_INTERSTITIAL:
                if (this.adMobManager != null) {
                    adMobManager.showVideoInterstitial();
                }
                break;
            case AdAction.SHOW_AD:
                if (this.adMobManager != null) {
                    adMobManager.showAd();
                }
                break;
            case AdAction.SHOW_TEQNIPUB_INTERSTITIAL:
                if (this.teqnipubAdManager != null) {
                    teqnipubAdManager.showInterstitial();
                }
                break;
            case AdAction.SHOW_AD_OR_TEQNIPUB:
                // Falls back to the Teqnipub interstitial only when an AdMob manager exists but shows nothing
                if (this.adMobManager != null && !adMobManager.showAd()) {
                    if (this.teqnipubAdManager != null) {
                        teqnipubAdManager.showInterstitial();
                    }
                }
                break;
        }
    }

    public void attachContext(Context context) {
        if (teqnipubAdManager != null) {
            teqnipubAdManager.initContext(context);
        }
        // adMobManager takes the context as a plain field, while the Teqnipub manager receives it
        // through initContext.
        if (adMobManager != null) {
            adMobManager.context = context;
        }
    }

    public static final class Builder {

        public AdItem adItem = new AdItem();

    }
}
