/*
 * Integer codes naming what AdItem.performAction does.
 */
package unnamed;

/**
 * The actions that AdItem.performAction takes.
 */
public final class AdAction {
    public static final int SHOW_INTERSTITIAL = 0;
    public static final int SHOW_VIDEO_INTERSTITIAL = 1;
    public static final int SHOW_AD = 2;
    public static final int SHOW_TEQNIPUB_INTERSTITIAL = 3;
    /**
     * AdMob first, then the house ad.
     */
    public static final int SHOW_AD_OR_TEQNIPUB = 4;
    /**
     * SHOW and SHOW_AD_OR_TEQNIPUB are the same value, so callers can use either.
     */
    public static final int SHOW = SHOW_AD_OR_TEQNIPUB;
    /**
     * Has no branch in performAction.
     */
    public static final int DESTROY = 5;
}
