/*
 * When a loaded resource arrives in h, it is cast to Bitmap, so any other type throws a
 * ClassCastException. The bitmap is passed with the stored path and the value 7 to a runnable
 * started on a new thread, keeping that work off the calling thread.
 */
package com.sydalio.iscan;

import android.graphics.Bitmap;

public final class ImageSaveTarget extends i2.c_2 {
    public final ImageListAdapter imageListAdapter;
    public final String path;
    public ImageSaveTarget(ImageListAdapter imageListAdapter, String path) {
        super();
        this.imageListAdapter = imageListAdapter;
        this.path = path;
    }
    @Override
    public void h(Object resource) {
        Bitmap bitmap = (Bitmap) resource;
        new Thread(new androidx.camera.core.processing.c_2(this, bitmap, path, 7)).start();
    }
}
