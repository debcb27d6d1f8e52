/*
 * Reloads a failed banner's AdView with whatever adRequest the manager holds when the retry runs.
 */
package unnamed;

final class BannerRetryRunnable implements Runnable {
    final BannerAdListener owner;

    BannerRetryRunnable(BannerAdListener adListener) {
        this.owner = adListener;
    }

    public final void run() {
        Logger.debug("Ads_AdmobManager", "Banner sending request again()");
        this.owner.view.loadAd(this.owner.manager.adRequest);
    }
}
