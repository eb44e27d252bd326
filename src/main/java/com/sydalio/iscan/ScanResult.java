/*
 * Pairs a bitmap with a list of items; both references are fixed at construction.
 */
package com.sydalio.iscan;

import android.graphics.Bitmap;

import java.util.List;

import org.opencv.core.Rect;

public final class ScanResult {
    public final Bitmap bitmap;
    public final List<Rect> items;

    public ScanResult(List<Rect> items, Bitmap bitmap) {
        this.items = items;
        this.bitmap = bitmap;
    }
}
