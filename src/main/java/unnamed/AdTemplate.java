/*
 * Holds the template id, orientation and close-button position of an ad, parsed by Gson; AdUnit
 * equality and hashing compare the id ignoring case.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public final class AdTemplate implements Serializable {

    @SerializedName("id")
    @Expose
    public String templateId;

    @SerializedName("orientation")
    @Expose
    public String orientation;

    @SerializedName("close_position")
    @Expose
    public String closePosition;
}
