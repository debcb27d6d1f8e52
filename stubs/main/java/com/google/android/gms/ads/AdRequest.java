package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Google Mobile Ads SDK's AdRequest (the SDK is not served): keeps the test
 * devices and the network extras bundles it was built with.
 */
public final class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    /**
     * Keeps only test devices and extras, while the SDK's builder also takes keywords, a content
     * URL and more.
     */
    private final Set<String> testDevices;
    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        testDevices = Collections.unmodifiableSet(new HashSet<>(builder.testDevices));
        networkExtras = Collections.unmodifiableMap(new HashMap<>(builder.networkExtras));
    }

    public Set<String> getTestDevices() {
        return testDevices;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    public static final class Builder {
        private final Set<String> testDevices = new HashSet<>();
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
