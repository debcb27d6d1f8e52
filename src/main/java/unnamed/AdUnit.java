/*
 * Describes one ad as parsed from JSON: its show interval, close delay, target URL and template.
 * Two units count as the same ad when their ids and their template ids match ignoring case. The
 * matching hash lets such units be deduplicated in sets.
 */
package unnamed;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AdUnit implements Serializable {
    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("package")
    @Expose
    public String packageName;

    @SerializedName("type")
    @Expose
    public String type;

    @SerializedName("show_interval")
    @Expose
    private int showInterval;

    @SerializedName("close_delay")
    @Expose
    public float closeDelay;

    @SerializedName("url")
    @Expose
    public String url;

    @SerializedName("template")
    @Expose
    public AdTemplate template;

    /**
     * Set when the object is built. AppHelper's plain Gson writes and reads this field with the
     * others, so a unit restored from preferences keeps its stored time.
     */
    private long loadedAt = System.currentTimeMillis();

    /**
     * Converts the interval from seconds, so 300 gives 300000 ms.
     */
    public final int getShowIntervalMillis() {
        return showInterval * 1000;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof AdUnit)) {
            return false;
        }
        AdUnit that = (AdUnit) obj;
        return this.id.equalsIgnoreCase(that.id)
               && this.template.templateId.equalsIgnoreCase(that.template.templateId);
    }

    /**
     * Folds case per character as equalsIgnoreCase does, so units equal to each other hash alike.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        for (char c : (id + '\n' + template.templateId).toCharArray()) {
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(c));
        }
        return hash;
    }

    public final boolean isRecent() {
        // True while less than one hour, 3,600,000 ms, has passed since loadedAt.
        return System.currentTimeMillis() - loadedAt < (1000 * 60 * 60);
    }
}
