/*
 * onResourceReady shows the loaded bitmap in the holder's thumbnail, then starts a new thread with the
 * bitmap, the URI's string key and the holder, unless the adapter's top-left and bottom-right
 * preview caches already hold that key.
 */
package com.sydalio.iscan;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class BitmapLoadCallback extends CustomTarget<Bitmap> {

    public final ImageListAdapter adapter;

    public final ImageListViewHolder holder;

    public final Uri uri;

    public BitmapLoadCallback(ImageListAdapter listAdapter,
                              ImageListViewHolder itemHolder,
                              Uri imageUri) {
        this.adapter = listAdapter;
        this.holder  = itemHolder;
        this.uri     = imageUri;
    }

    @Override
    public final void onResourceReady(Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {

        holder.thumbnailImageView.setImageBitmap(bitmap);

        final String key = uri.toString();

        // Only a key present in both caches skips the thread; a key found in one cache alone still
        // starts a new thread.
        if (ImageListAdapter.getTopLeftPreviewCache(adapter).containsKey(key)
                && ImageListAdapter.getBottomRightPreviewCache(adapter).containsKey(key)) {
            return;
        }

        Thread previewThread = new Thread(
                new PreviewCropTask(this, bitmap, key, holder, 3));
        previewThread.start();
    }

    @Override
    public final void onLoadCleared(@Nullable android.graphics.drawable.Drawable placeholder) {
    }
}
