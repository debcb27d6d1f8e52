/*
 * Holds AdMob switches and percentages that Gson reads from short JSON keys.
 * AppHelper.saveAdMobSettings and loadAdMobSettings save and load the whole object. Two delays are
 * stored in seconds and exposed only in milliseconds.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AdMobSettings {

    @SerializedName("ft")
    @Expose
    public long firstLaunchTime = 0;

    @SerializedName("rd")
    @Expose
    private int retryDelaySeconds;

    @SerializedName("b")
    @Expose
    public boolean bannerEnabled;

    @SerializedName("vi")
    @Expose
    public boolean videoInterstitialEnabled;

    @SerializedName("vip")
    @Expose
    public int videoInterstitialPercent;

    @SerializedName("rw")
    @Expose
    public boolean rewardedEnabled;

    @SerializedName("rwp")
    @Expose
    public int rewardedPercent;

    @SerializedName("ri")
    @Expose
    public boolean interstitialEnabled;

    @SerializedName("rip")
    @Expose
    public int interstitialPercent;

    @SerializedName("isi")
    @Expose
    private int interstitialShowIntervalSeconds;

    /**
     * Converts with int arithmetic, so a stored 30 gives 30000.
     */
    public final int getRetryDelayMillis() {
        return retryDelaySeconds * 1000;
    }

    /**
     * Uses the same seconds-to-milliseconds conversion as the retry delay.
     */
    public final int getInterstitialShowIntervalMillis() {
        return interstitialShowIntervalSeconds * 1000;
    }
}
