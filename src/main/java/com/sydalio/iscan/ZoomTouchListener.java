/*
 * Touch handler for ZoomableImageView that feeds every event to the view's scale and gesture
 * detectors and then handles one-finger panning itself. A press records the start and last points
 * and sets mode DRAG. A move in mode DRAG translates the view's matrix by the finger delta. A
 * release resets the mode and turns a near-stationary touch into a click. Pinching sets mode ZOOM
 * through ZoomScaleListener, which stops panning until the mode is reset.
 */
package com.sydalio.iscan;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public final class ZoomTouchListener implements View.OnTouchListener {
    public final ZoomableImageView zoomView;

    public ZoomTouchListener(ZoomableImageView zoomableImageView) {
        this.zoomView = zoomableImageView;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        ZoomableImageView.accessScaleDetector(this.zoomView).onTouchEvent(motionEvent);
        ZoomableImageView.accessGestureDetector(this.zoomView).onTouchEvent(motionEvent);
        PointF pointF = new PointF(motionEvent.getX(), motionEvent.getY());
        int action = motionEvent.getAction();
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_UP) {
                ZoomableImageView.accessSetMode(this.zoomView, ZoomableImageView.NONE);
                int dx = (int) Math.abs(pointF.x - ZoomableImageView.accessStart(this.zoomView).x);
                int dy = (int) Math.abs(pointF.y - ZoomableImageView.accessStart(this.zoomView).y);
                // A release within 3px of the press counts as a click
                if (dx < 3 && dy < 3) {
                    this.zoomView.performClick();
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                // When zoomed past 1x, the parent is told not to intercept, so a drag pans the
                // image; at 1x or below the parent may take the gesture.
                if (ZoomableImageView.accessSaveScale(this.zoomView) > 1.0f) {
                    this.zoomView.getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    this.zoomView.getParent().requestDisallowInterceptTouchEvent(false);
                }
                if (ZoomableImageView.accessMode(this.zoomView) == ZoomableImageView.DRAG) {
                    float x = pointF.x - ZoomableImageView.accessLast(this.zoomView).x;
                    float y = pointF.y - ZoomableImageView.accessLast(this.zoomView).y;
                    float viewWidth = ZoomableImageView.accessViewWidth(this.zoomView);
                    // The delta goes through getFixDragTrans with the view size and the scaled
                    // content size before being applied; fixTrans then runs on the result.
                    float fixDragTrans = this.zoomView.getFixDragTrans(x, viewWidth, this.zoomView.origWidth * ZoomableImageView.accessSaveScale(this.zoomView));
                    float viewHeight = ZoomableImageView.accessViewHeight(this.zoomView);
                    ZoomableImageView.accessMatrix(this.zoomView).postTranslate(fixDragTrans, this.zoomView.getFixDragTrans(y, viewHeight, this.zoomView.origHeight * ZoomableImageView.accessSaveScale(this.zoomView)));
                    this.zoomView.fixTrans();
                    // Updating last makes each move's delta relative to the previous event, not to
                    // the press.
                    ZoomableImageView.accessLast(this.zoomView).set(pointF.x, pointF.y);
                }
            } else if (action == MotionEvent.ACTION_POINTER_UP) {
                ZoomableImageView.accessSetMode(this.zoomView, ZoomableImageView.NONE);
            }
            this.zoomView.setImageMatrix(ZoomableImageView.accessMatrix(this.zoomView));
            this.zoomView.invalidate();
            return true;
        }
        ZoomableImageView.accessLast(this.zoomView).set(pointF);
        ZoomableImageView.accessStart(this.zoomView).set(ZoomableImageView.accessLast(this.zoomView));
        ZoomableImageView.accessSetMode(this.zoomView, ZoomableImageView.DRAG);
        this.zoomView.setImageMatrix(ZoomableImageView.accessMatrix(this.zoomView));
        this.zoomView.invalidate();
        return true;
    }
}
