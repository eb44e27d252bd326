/*
 * Stand-in for the HMS Ads SDK's BannerView, which is not served: a plain empty view that takes
 * the banner's place in layouts and shows nothing.
 */
package com.huawei.hms.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
