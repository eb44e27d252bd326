/*
 * Stores whether the user allowed ads, in a private SharedPreferences file. HomeFragment sets it to
 * true on Agree and false on Decline; the ad loaders read it before showing a banner. Nothing is
 * granted until the user agrees.
 */
package com.sydalio.iscan;

import android.content.Context;
import android.content.SharedPreferences;

public final class AdsConsentManager {
    private static final String PREF_NAME = "ads_consent";
    private static final String KEY_HW_ADS_CONSENT = "hw_ads_consent";

    private final Context context;

    private AdsConsentManager(Context context) {
        this.context = context.getApplicationContext();
    }

    // Callers only use it to make sure the store is reachable; consent is read and written statically.
    public static AdsConsentManager getInstance(Context context) {
        return new AdsConsentManager(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void setHwAdsConsent(Context context, boolean granted) {
        prefs(context).edit().putBoolean(KEY_HW_ADS_CONSENT, granted).apply();
    }

    public static boolean isHwAdsConsentGranted(Context context) {
        return prefs(context).getBoolean(KEY_HW_ADS_CONSENT, false);
    }
}
