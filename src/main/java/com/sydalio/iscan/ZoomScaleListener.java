/*
 * Pinch handler for ZoomableImageView: it scales the view's matrix by each gesture step, keeps
 * saveScale within the view's minimum and maximum, and calls fixTrans after every step.
 * onScaleBegin sets mode ZOOM, which ZoomTouchListener treats as not dragging.
 */
package com.sydalio.iscan;

import android.view.ScaleGestureDetector;

public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final ZoomableImageView zoomView;

    public ZoomScaleListener(ZoomableImageView zoomableImageView) {
        this.zoomView = zoomableImageView;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        float scaleFactor = scaleGestureDetector.getScaleFactor();
        float saveScale = ZoomableImageView.accessSaveScale(this.zoomView);
        ZoomableImageView.accessSetSaveScale(this.zoomView, ZoomableImageView.accessSaveScale(this.zoomView) * scaleFactor);
        // Clamp to the allowed range and shrink the applied factor to match
        if (ZoomableImageView.accessSaveScale(this.zoomView) > ZoomableImageView.accessMaxScale(this.zoomView)) {
            ZoomableImageView.accessSetSaveScale(this.zoomView, ZoomableImageView.accessMaxScale(this.zoomView));
            // The applied factor becomes whatever reaches the bound: saveScale 4, max 5 and factor
            // 1.5 give 6, clamped to 5, so the matrix scales by 5/4 = 1.25 and stays in step with
            // saveScale.
            scaleFactor = ZoomableImageView.accessMaxScale(this.zoomView) / saveScale;
        } else if (ZoomableImageView.accessSaveScale(this.zoomView) < ZoomableImageView.accessMinScale(this.zoomView)) {
            ZoomableImageView.accessSetSaveScale(this.zoomView, ZoomableImageView.accessMinScale(this.zoomView));
            scaleFactor = ZoomableImageView.accessMinScale(this.zoomView) / saveScale;
        }
        // If the scaled image is no larger than the view in either dimension, scaling pivots on
        // the view centre; otherwise it pivots on the pinch focus.
        if (this.zoomView.origWidth * ZoomableImageView.accessSaveScale(this.zoomView) <= ZoomableImageView.accessViewWidth(this.zoomView) || this.zoomView.origHeight * ZoomableImageView.accessSaveScale(this.zoomView) <= ZoomableImageView.accessViewHeight(this.zoomView)) {
            ZoomableImageView.accessMatrix(this.zoomView).postScale(scaleFactor, scaleFactor, ZoomableImageView.accessViewWidth(this.zoomView) / 2, ZoomableImageView.accessViewHeight(this.zoomView) / 2);
        } else {
            ZoomableImageView.accessMatrix(this.zoomView).postScale(scaleFactor, scaleFactor, scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY());
        }
        this.zoomView.fixTrans();
        return true;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        ZoomableImageView.accessSetMode(this.zoomView, ZoomableImageView.ZOOM);
        return true;
    }
}
