/*
 * Worker started by BitmapLoadCallback for kind 3: cuts both corner previews of a loaded
 * thumbnail, stores them in the adapter's caches under the URI key, and posts them to the row's
 * preview views on the UI thread (ThreeArgTask kind 8).
 */
package com.sydalio.iscan;

import android.graphics.Bitmap;

public final class PreviewCropTask implements Runnable {
    public final int kind;
    public final BitmapLoadCallback callback;
    public final Bitmap bitmap;
    public final String key;
    public final ImageListViewHolder holder;

    public PreviewCropTask(BitmapLoadCallback callback, Bitmap bitmap, String key, ImageListViewHolder holder, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.bitmap = bitmap;
        this.key = key;
        this.holder = holder;
    }

    @Override
    public final void run() {
        if (kind != 3) {
            return;
        }
        ImageListAdapter adapter = callback.adapter;
        Bitmap topLeft = ImageListAdapter.cropPreview(adapter, bitmap, true);
        Bitmap bottomRight = ImageListAdapter.cropPreview(adapter, bitmap, false);
        ImageListAdapter.getTopLeftPreviewCache(adapter).put(key, topLeft);
        ImageListAdapter.getBottomRightPreviewCache(adapter).put(key, bottomRight);
        holder.itemView.post(new ThreeArgTask(holder, topLeft, bottomRight, 8));
    }
}
