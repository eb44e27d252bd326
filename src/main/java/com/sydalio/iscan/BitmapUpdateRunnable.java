/*
 * Posted by ImageProcessActivity.updateFloatingViewport: builds the magnified view around the
 * touch point and shows it in the floating viewport, recycling the bitmap shown before.
 */
package com.sydalio.iscan;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public final class BitmapUpdateRunnable implements Runnable {
    public final ImageProcessActivity activity;
    public final float touchX;
    public final float touchY;

    public BitmapUpdateRunnable(ImageProcessActivity imageProcessActivity, float touchX, float touchY) {
        this.activity = imageProcessActivity;
        this.touchX = touchX;
        this.touchY = touchY;
    }

    @Override
    public final void run() {
        // A null result means the viewport is not laid out yet; the old image then stays.
        Bitmap magnified = ImageProcessActivity.callCreateMagnifiedBitmap(this.activity, this.touchX, this.touchY);
        if (magnified == null) {
            return;
        }
        ImageView viewport = ImageProcessActivity.getFloatingViewport(this.activity);
        Drawable old = viewport.getDrawable();
        viewport.setImageBitmap(magnified);
        if (old instanceof BitmapDrawable) {
            Bitmap oldBitmap = ((BitmapDrawable) old).getBitmap();
            if (oldBitmap != null && oldBitmap != magnified && !oldBitmap.isRecycled()) {
                oldBitmap.recycle();
            }
        }
    }
}
