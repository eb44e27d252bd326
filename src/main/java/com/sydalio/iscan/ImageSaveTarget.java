/*
 * When the loaded bitmap arrives in onResourceReady, it is passed with the stored path to a ThreeArgTask of kind 7
 * started on a new thread, keeping that work off the calling thread.
 */
package com.sydalio.iscan;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class ImageSaveTarget extends CustomTarget<Bitmap> {
    public final ImageListAdapter imageListAdapter;
    public final String path;
    public ImageSaveTarget(ImageListAdapter imageListAdapter, String path) {
        super();
        this.imageListAdapter = imageListAdapter;
        this.path = path;
    }
    @Override
    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
        new Thread(new ThreeArgTask(this, bitmap, path, 7)).start();
    }
    @Override
    public void onLoadCleared(Drawable placeholder) {
    }
}
