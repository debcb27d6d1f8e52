/*
 * Holds a server authority with a daily window in UTC minutes after midnight, chosen by
 * AppHelper.currentEndpoint.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class TimeWindowEndpoint {

    @SerializedName("authority")
    @Expose
    public String authority;

    @SerializedName("start_time")
    @Expose
    public int startTime;

    @SerializedName("end_time")
    @Expose
    public int endTime;
}
