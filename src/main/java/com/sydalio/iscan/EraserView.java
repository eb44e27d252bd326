/*
 * Transparent overlay for the eraser modes of ImageProcessActivity. It draws the stroke being made
 * with a half-transparent round brush, reports every touch position to the touch-update listener
 * (touching true while down, false on lift) and hands the finished stroke, in view coordinates, to
 * the erase listener when the finger lifts. The stroke is then cleared from the overlay.
 */
package com.sydalio.iscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class EraserView extends View {

    public interface OnEraseListener {
        void onErase(Path path);
    }

    public interface OnTouchUpdateListener {
        void onTouchUpdate(float x, float y, boolean touching);
    }

    private final Path path = new Path();
    private final Paint paint = new Paint();
    // Stroke width in screen pixels; 20dp until the brush slider sets it.
    private float brushSize;
    private OnEraseListener onEraseListener;
    private OnTouchUpdateListener onTouchUpdateListener;

    public EraserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        brushSize = 20 * context.getResources().getDisplayMetrics().density;
        paint.setColor(Color.argb(128, 255, 0, 0));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(brushSize);
    }

    public float getBrushSize() {
        return brushSize;
    }

    public void setBrushSize(float brushSize) {
        this.brushSize = brushSize;
        paint.setStrokeWidth(brushSize);
        invalidate();
    }

    public void setOnEraseListener(OnEraseListener listener) {
        this.onEraseListener = listener;
    }

    public void setOnTouchUpdateListener(OnTouchUpdateListener listener) {
        this.onTouchUpdateListener = listener;
    }

    public void clearCanvas() {
        path.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                if (onTouchUpdateListener != null) {
                    onTouchUpdateListener.onTouchUpdate(x, y, false);
                }
                if (onEraseListener != null) {
                    onEraseListener.onErase(new Path(path));
                }
                clearCanvas();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (onTouchUpdateListener != null) {
                    onTouchUpdateListener.onTouchUpdate(x, y, false);
                }
                clearCanvas();
                return true;
            default:
                return true;
        }
        invalidate();
        if (onTouchUpdateListener != null) {
            onTouchUpdateListener.onTouchUpdate(x, y, true);
        }
        return true;
    }
}
