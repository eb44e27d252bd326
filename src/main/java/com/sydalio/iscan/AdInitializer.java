/*
 * Starts the ad SDK (HwAds) once ads are allowed. getInstance may be called before every banner
 * load; the SDK is started at most once per process.
 */
package com.sydalio.iscan;

import android.content.Context;

import com.huawei.hms.ads.HwAds;

public final class AdInitializer {
    private static AdInitializer instance;

    private AdInitializer() {
    }

    public static synchronized AdInitializer getInstance(Context context) {
        if (instance == null && AdsConsentManager.isHwAdsConsentGranted(context)) {
            HwAds.init(context.getApplicationContext());
            instance = new AdInitializer();
        }
        return instance != null ? instance : new AdInitializer();
    }
}
