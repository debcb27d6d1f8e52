/*
 * Pairs an ad with the moment it was shown, so AppHelper can drop impressions whose show interval
 * has passed.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public final class ImpressionRecord {

    @SerializedName("ad")
    @Expose
    public AdUnit ad;

    @SerializedName("impressionTime")
    @Expose
    private Date impressionTime;

    public ImpressionRecord() {
        // default constructor for gson
    }

    public ImpressionRecord(AdUnit ad) {
        this.ad = ad;
        this.impressionTime = new Date();
    }

    /**
     * Valid while elapsed time is at most the interval: an interval of 300 s allows 300000 ms.
     */
    public final boolean isStillValid() {
        int showInterval = ad.getShowIntervalMillis();
        long timeSinceImp = System.currentTimeMillis() - impressionTime.getTime();
        return timeSinceImp <= showInterval;
    }
}
