/*
 * Stand-in for the HMS Ads SDK's HwAds, which is not served. init only marks the SDK as started;
 * it makes no network call and loads nothing.
 */
package com.huawei.hms.ads;

import android.content.Context;

public final class HwAds {
    private static volatile boolean initialized;

    private HwAds() {
    }

    public static void init(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
