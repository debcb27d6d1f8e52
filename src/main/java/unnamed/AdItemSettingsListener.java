package unnamed;

public final class AdItemSettingsListener implements AdSettingsManager.SettingsListener {

    final AdItem item;

    public AdItemSettingsListener(AdItem item) {
        this.item = item;
    }

    @Override
    public void onSettingsLoaded(AdMobSettings settings) {
        if (this.item.stats != null) {
            AdMobManager stats = this.item.stats;
            long retryDelay = settings.getRetryDelayMillis();
            if (retryDelay > 0) {
                stats.interstitialDelay = retryDelay;
            }
            long minShowInterval = settings.getInterstitialShowIntervalMillis();
            if (minShowInterval > 0) {
                stats.minShowInterval = minShowInterval;
            }
            stats.bannersEnabled = settings.bannerEnabled;
            stats.interstitialEnabled = settings.interstitialEnabled;
            stats.videoInterstitialEnabled = settings.videoInterstitialEnabled;
            stats.rewardedEnabled = settings.rewardedEnabled;
            stats.interstitialProbability = ((double) settings.interstitialPercent) / 100.0;
            stats.videoProbability = ((double) settings.videoInterstitialPercent) / 100.0;
            stats.rewardedProbability = ((double) settings.rewardedPercent) / 100.0;
        }

        if (this.item.settings != null) {
            TeqnipubAdManager ads = this.item.settings;
            int retryDelay = settings.getRetryDelayMillis();
            if (retryDelay > 0) {
                ads.retryDelayMs = retryDelay;
            }
            long adInterval = settings.getInterstitialShowIntervalMillis();
            if (adInterval > 0) {
                ads.adIntervalMs = adInterval;
            }
        }
    }
}
