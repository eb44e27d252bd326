/*
 * Double-tap handler for two kinds of target, chosen by the type code. Type 0 casts the target to
 * ImageListTouchListener and opens a full-size preview of the tapped row in PdfCreatorActivity.
 * Any other type casts it to ZoomableImageView and toggles its zoom. The target is stored as
 * Object, so a type that does not match its target throws ClassCastException on the first double
 * tap.
 */
package com.sydalio.iscan;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
    public final int type;
    public final Object target;

    public DoubleTapListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent motionEvent) {
        switch (this.type) {
            case 0:
                ImageListTouchListener imageListTouchListener = (ImageListTouchListener) this.target;
                int adapterPosition = imageListTouchListener.holder.getAdapterPosition();
                // NO_POSITION is returned while the holder is not bound to a row; indexing the
                // image list with it would throw.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    ImageListAdapter imageListAdapter = imageListTouchListener.adapter;
                    if (ImageListAdapter.getListener(imageListAdapter) != null) {
                        PdfCreatorActivity pdfCreatorActivity = ((ImageActionListener) ImageListAdapter.getListener(imageListAdapter)).activity;
                        PdfCreatorActivity.getPreviewContainer(pdfCreatorActivity).setVisibility(View.VISIBLE);
                        // The adapter position indexes PdfCreatorActivity's image pair list, so
                        // both must stay in the same order; the preview shows the edited URI.
                        PdfCreatorActivity.getPreviewImageView(pdfCreatorActivity).setImageURI(PdfCreatorActivity.getImageUriPairs(pdfCreatorActivity).get(adapterPosition).getEditedUri());
                    }
                }
                return super.onDoubleTap(motionEvent);
            default:
                ZoomableImageView zoomableImageView = (ZoomableImageView) this.target;
                // The float comparison is exact: only a view at precisely its minimum scale zooms
                // to 3x around the tap point, and any other scale animates back to the minimum.
                if (ZoomableImageView.accessSaveScale(zoomableImageView) == ZoomableImageView.accessMinScale(zoomableImageView)) {
                    ZoomableImageView.accessAnimateZoom(zoomableImageView, 3.0f, motionEvent.getX(), motionEvent.getY());
                } else {
                    ZoomableImageView.accessAnimateZoom(zoomableImageView, ZoomableImageView.accessMinScale(zoomableImageView), motionEvent.getX(), motionEvent.getY());
                }
                PreviewDoubleTapCallback doubleTapCallback = (PreviewDoubleTapCallback) ZoomableImageView.accessDoubleTapListener(zoomableImageView);
                // When a double-tap callback is set, the event is also passed to
                // PdfCreatorActivity.onPreviewTouch after the zoom starts.
                if (doubleTapCallback != null) {
                    PdfCreatorActivity.onPreviewTouch(doubleTapCallback.activity, motionEvent);
                }
                return true;
        }
    }
}
