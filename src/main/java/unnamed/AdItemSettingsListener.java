/*
 * Copies loaded ad settings into the managers held by one AdItem and skips any manager that is
 * null. Retry delays and show intervals replace a manager's values only when positive, so a zero
 * or negative setting keeps the earlier value. Enable flags and probabilities are always
 * overwritten.
 */
package unnamed;

public final class AdItemSettingsListener implements AdSettingsManager.SettingsListener {

    final AdItem item;

    public AdItemSettingsListener(AdItem item) {
        this.item = item;
    }

    @Override
    public void onSettingsLoaded(AdMobSettings settings) {
        if (this.item.adMobManager != null) {
            AdMobManager adMobManager = this.item.adMobManager;
            long retryDelay = settings.getRetryDelayMillis();
            if (retryDelay > 0) {
                adMobManager.interstitialDelay = retryDelay;
            }
            long minShowInterval = settings.getInterstitialShowIntervalMillis();
            if (minShowInterval > 0) {
                adMobManager.minShowInterval = minShowInterval;
            }
            adMobManager.bannersEnabled = settings.bannerEnabled;
            adMobManager.interstitialEnabled = settings.interstitialEnabled;
            adMobManager.videoInterstitialEnabled = settings.videoInterstitialEnabled;
            adMobManager.rewardedEnabled = settings.rewardedEnabled;
            // Percentages become fractions by dividing by 100.0, so 25 gives 0.25. The 100.0
            // divisor keeps the result fractional even for whole-number percents.
            adMobManager.interstitialProbability = settings.interstitialPercent / 100.0;
            adMobManager.videoProbability = settings.videoInterstitialPercent / 100.0;
            adMobManager.rewardedProbability = settings.rewardedPercent / 100.0;
        }

        if (this.item.teqnipubAdManager != null) {
            TeqnipubAdManager teqnipubAdManager = this.item.teqnipubAdManager;
            // The same retry delay and show interval drive the second manager. Here the delay is
            // held in an int and the interval in a long.
            int retryDelay = settings.getRetryDelayMillis();
            if (retryDelay > 0) {
                teqnipubAdManager.retryDelayMs = retryDelay;
            }
            long adInterval = settings.getInterstitialShowIntervalMillis();
            if (adInterval > 0) {
                teqnipubAdManager.adIntervalMs = adInterval;
            }
        }
    }
}
