/*
 * The banner loader of HomeFragment and PdfCreatorActivity: the same loader as AdManager under the
 * name those screens use.
 */
package com.sydalio.iscan;

import android.content.Context;

public class BannerAdLoader extends AdManager {
    public BannerAdLoader(Context context) {
        super(context);
    }
}
