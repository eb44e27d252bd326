/*
 * Crop overlay of ImageProcessActivity. It holds four corner handles in view coordinates (top
 * left, top right, bottom right, bottom left), draws the quadrilateral with its handles and lets
 * the user drag the nearest handle. initCropRect puts the corners on the shown image, clipped to
 * the view.
 */
package com.sydalio.iscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

public class CropView extends View {
    public final PointF[] cornerPoints = new PointF[4];
    private final Paint linePaint = new Paint();
    private final Paint handlePaint = new Paint();
    private final float handleRadius;
    // Index of the handle being dragged, or -1.
    private int activeCorner = -1;

    public CropView(Context context) {
        super(context);
        for (int i = 0; i < 4; i++) {
            cornerPoints[i] = new PointF();
        }
        float density = context.getResources().getDisplayMetrics().density;
        handleRadius = 12 * density;
        linePaint.setColor(Color.GREEN);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setAntiAlias(true);
        handlePaint.setColor(Color.GREEN);
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setAntiAlias(true);
    }

    /**
     * Places the corners on the bounds of the image as drawn by the editor's image view. Before
     * layout the view size is zero, so only the image bounds are used then.
     */
    public void initCropRect() {
        RectF rect = new RectF();
        ZoomableImageView imageView = ImageProcessActivity.getBigImageView((ImageProcessActivity) getContext());
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            Matrix matrix = imageView.getImageMatrix();
            matrix.mapRect(rect);
        } else {
            rect.set(0, 0, getWidth(), getHeight());
        }
        if (getWidth() > 0 && getHeight() > 0) {
            rect.intersect(0, 0, getWidth(), getHeight());
        }
        cornerPoints[0].set(rect.left, rect.top);
        cornerPoints[1].set(rect.right, rect.top);
        cornerPoints[2].set(rect.right, rect.bottom);
        cornerPoints[3].set(rect.left, rect.bottom);
        activeCorner = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path path = new Path();
        path.moveTo(cornerPoints[0].x, cornerPoints[0].y);
        for (int i = 1; i < 4; i++) {
            path.lineTo(cornerPoints[i].x, cornerPoints[i].y);
        }
        path.close();
        canvas.drawPath(path, linePaint);
        for (PointF p : cornerPoints) {
            canvas.drawCircle(p.x, p.y, handleRadius, handlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = Math.max(0, Math.min(event.getX(), getWidth()));
        float y = Math.max(0, Math.min(event.getY(), getHeight()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Grabs the nearest corner within three handle radii.
                activeCorner = -1;
                float best = handleRadius * 3;
                for (int i = 0; i < 4; i++) {
                    float d = (float) Math.hypot(cornerPoints[i].x - x, cornerPoints[i].y - y);
                    if (d < best) {
                        best = d;
                        activeCorner = i;
                    }
                }
                return activeCorner >= 0;
            }
            case MotionEvent.ACTION_MOVE:
                if (activeCorner >= 0) {
                    cornerPoints[activeCorner].set(x, y);
                    invalidate();
                }
                return true;
            default:
                activeCorner = -1;
                return true;
        }
    }
}
