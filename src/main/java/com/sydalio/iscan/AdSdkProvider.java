/*
 * Names the banner placements of the screens that show ads.
 */
package com.sydalio.iscan;

import android.content.Context;

public final class AdSdkProvider {
    private static final AdSdkProvider INSTANCE = new AdSdkProvider();

    private AdSdkProvider() {
    }

    public static AdSdkProvider getInstance(Context context) {
        return INSTANCE;
    }

    public String getImageProcessBannerPlacementId() {
        return "image_process_banner";
    }
}
