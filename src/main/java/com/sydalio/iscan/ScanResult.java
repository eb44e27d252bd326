/*
 * Pairs a bitmap with a list of items; both references are fixed at construction.
 */
package com.sydalio.iscan;

import android.graphics.Bitmap;

import java.util.ArrayList;

public final class ScanResult {
    public final Bitmap bitmap;
    public final ArrayList items;

    public ScanResult(ArrayList items, Bitmap bitmap) {
        this.items = items;
        this.bitmap = bitmap;
    }
}
