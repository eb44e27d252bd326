/*
 * A bitmap cut from a larger image with the offset of its top-left corner there: width holds the
 * x offset and height the y offset, as extractRedStamp fills them for overlayBitmap.
 */
package com.sydalio.iscan;

import android.graphics.Bitmap;

public class BitmapInfo {
    public final int width;
    public final Bitmap bitmap;
    public final int height;

    public BitmapInfo(int width, Bitmap bitmap, int height) {
        this.width = width;
        this.bitmap = bitmap;
        this.height = height;
    }
}
