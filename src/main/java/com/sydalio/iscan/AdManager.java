/*
 * Loads the banner of one screen. A banner is loaded only when the user allowed ads; the banner
 * itself is the SDK's BannerView. loadPlacementAd switches to a named placement and shows it while
 * work is running (show = true) and hides it again after.
 */
package com.sydalio.iscan;

import android.content.Context;

public class AdManager {
    public final Context context;
    private String placementId;
    private boolean bannerLoaded;
    private boolean placementShown;

    public AdManager(Context context) {
        this.context = context;
    }

    public void loadBanner() {
        if (!AdsConsentManager.isHwAdsConsentGranted(context)) {
            bannerLoaded = false;
            return;
        }
        AdInitializer.getInstance(context);
        bannerLoaded = true;
    }

    public void loadPlacementAd(String placementId, boolean show) {
        this.placementId = placementId;
        placementShown = show && AdsConsentManager.isHwAdsConsentGranted(context);
        if (placementShown) {
            AdInitializer.getInstance(context);
        }
    }

    public boolean isBannerLoaded() {
        return bannerLoaded;
    }

    public boolean isPlacementShown() {
        return placementShown;
    }

    public String getPlacementId() {
        return placementId;
    }
}
