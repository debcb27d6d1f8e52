package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's AdSize (the SDK is not served): the smart banner, as
 * wide as the screen.
 */
public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize("smart_banner");

    /**
     * Lacks the SDK's width and height.
     */
    private final String name;

    private AdSize(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
