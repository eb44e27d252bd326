/*
 * A bitmap cut from a larger image with the x and y offset of its top-left corner there;
 * extractRedStamp makes them for overlayBitmap.
 */
package com.sydalio.iscan;

import android.graphics.Bitmap;

public class BitmapInfo {
    public final int x;
    public final Bitmap bitmap;
    public final int y;

    public BitmapInfo(int x, Bitmap bitmap, int y) {
        this.x = x;
        this.bitmap = bitmap;
        this.y = y;
    }
}
