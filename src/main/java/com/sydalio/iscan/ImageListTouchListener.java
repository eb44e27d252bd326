/*
 * Adds double-tap detection to one image-list row; the detector's type-0 DoubleTapListener holds
 * this object, so it reads the row's holder and adapter back through these public fields.
 */
package com.sydalio.iscan;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class ImageListTouchListener implements View.OnTouchListener {
    public final ImageListAdapter adapter;
    public final ImageListViewHolder holder;
    public final GestureDetector gestureDetector;

    public ImageListTouchListener(ImageListAdapter imageListAdapter, ImageListViewHolder imageListViewHolder) {
        this.adapter = imageListAdapter;
        this.holder = imageListViewHolder;
        this.gestureDetector = new GestureDetector(ImageListAdapter.getContext(imageListAdapter), new DoubleTapListener(0, this));
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning true consumes every touch; GestureDetector must see ACTION_DOWN consumed to
        // receive the later events of a double tap.
        this.gestureDetector.onTouchEvent(motionEvent);
        return true;
    }
}
