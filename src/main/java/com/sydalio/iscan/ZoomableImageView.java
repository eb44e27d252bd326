/*
 * Image view that fits its drawable centered in the view and lets touch listeners zoom and pan it
 * by editing an image matrix. The touch, scale and double-tap listeners are created in
 * sharedConstructing as separate classes, and they read and change this view's state only through
 * the static access methods. onMeasure fits the image at scale 1 and records its fitted size, and
 * saveScale holds the zoom relative to that fit. fixTrans pulls the translation back so the scaled
 * image stays inside the view when smaller and covers it when larger, and animateZoom smooths a
 * change to a target scale.
 */
package com.sydalio.iscan;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;

public class ZoomableImageView extends androidx.appcompat.widget.AppCompatImageView {

    private Matrix matrix = new Matrix();

    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;

    private static final int CLICK = 3;

    /**
     * Holds NONE, DRAG, ZOOM or CLICK; the listeners read and set it through accessMode and
     * accessSetMode.
     */
    private int mode = NONE;

    // Remember some things for zooming
    private PointF last = new PointF();
    private PointF start = new PointF();
    /**
     * These bounds are not applied in this class; they are exposed through accessMinScale and
     * accessMaxScale.
     */
    private float minScale = 0.9f;
    private float maxScale = 4f;
    private float[] matrixValues;
    private int viewWidth, viewHeight;
    private int oldMeasuredWidth, oldMeasuredHeight;
    /**
     * Size of the image as fitted at scale 1; fixTrans multiplies it by saveScale to get the
     * current content size.
     */
    protected float origWidth, origHeight;
    private float saveScale = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private DoubleTapCallback mDoubleTapListener;

    public ZoomableImageView(Context context) {
        super(context);
        sharedConstructing(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructing(context);
    }

    private void animateZoom(float targetScale, float x, float y) {
        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(saveScale, targetScale);
        scaleAnimator.setDuration(300);
        scaleAnimator.addUpdateListener(animation -> {
            float newScale = (float) animation.getAnimatedValue();
            // Each frame applies only the ratio to the previous value, so the factors multiply to
            // the target: going from 1 to 2 through 1.5 applies 1.5 and then about 1.333.
            float deltaScale = newScale / saveScale;
            saveScale =  newScale;

            matrix.postScale(deltaScale, deltaScale, x, y);
            // Translation is clamped after every frame so the image stays within bounds while it
            // scales around the focus point.
            fixTrans();
            setImageMatrix(matrix);
        });
        scaleAnimator.start();
    }

    // 供监听器访问内部状态
    public static PointF accessLast(ZoomableImageView view) {
        return view.last;
    }

    public static DoubleTapCallback accessDoubleTapListener(ZoomableImageView view) {
        return view.mDoubleTapListener;
    }

    public static GestureDetector accessGestureDetector(ZoomableImageView view) {
        return view.mGestureDetector;
    }

    public static ScaleGestureDetector accessScaleDetector(ZoomableImageView view) {
        return view.mScaleDetector;
    }

    public static Matrix accessMatrix(ZoomableImageView view) {
        return view.matrix;
    }

    public static float accessMaxScale(ZoomableImageView view) {
        return view.maxScale;
    }

    public static float accessMinScale(ZoomableImageView view) {
        return view.minScale;
    }

    public static int accessMode(ZoomableImageView view) {
        return view.mode;
    }

    public static float accessSaveScale(ZoomableImageView view) {
        return view.saveScale;
    }

    public static PointF accessStart(ZoomableImageView view) {
        return view.start;
    }

    public static int accessViewHeight(ZoomableImageView view) {
        return view.viewHeight;
    }

    public static int accessViewWidth(ZoomableImageView view) {
        return view.viewWidth;
    }

    public static void accessSetMode(ZoomableImageView view, int mode) {
        view.mode = mode;
    }

    public static void accessSetSaveScale(ZoomableImageView view, float saveScale) {
        view.saveScale = saveScale;
    }

    public static void accessAnimateZoom(ZoomableImageView view, float targetScale, float x, float y) {
        view.animateZoom(targetScale, x, y);
    }

    private void sharedConstructing(Context context) {
        super.setClickable(true);
        mScaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener(this));
        mGestureDetector = new GestureDetector(context,
                new DoubleTapListener(1, this));
        matrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(matrix);
        // ImageView only honours the image matrix in MATRIX scale type, so without this the zoom
        // and pan would not be drawn.
        setScaleType(ScaleType.MATRIX); // 必须设置为 Matrix
        setOnTouchListener(new ZoomTouchListener(this)); // 添加触摸事件监听器

    }

    public void fixTrans() {
        matrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];

        // The bounds use the tracked saveScale rather than the matrix itself, so saveScale must
        // stay in step with the matrix.
        float fixTransX = getFixTrans(transX, viewWidth, origWidth * saveScale);
        float fixTransY = getFixTrans(transY, viewHeight, origHeight * saveScale);

        if (fixTransX != 0 || fixTransY != 0) {
            matrix.postTranslate(fixTransX, fixTransY);
        }
    }


    /**
     * Drag deltas are dropped on any axis where the content fits the view, so only oversized
     * content can be panned.
     */
    public float getFixDragTrans(float delta, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return 0;
        }
        return delta;
    }

    /**
     * Returns the correction to add, not the new translation. With view width 1000 and content
     * 1500 the allowed range is -500 to 0, so 100 is corrected by -100 and -600 by 100. With
     * content 800 the range is 0 to 200, so 250 is corrected by -50.
     */
    public float getFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;

        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }

        if (trans < minTrans)
            return -trans + minTrans;
        if (trans > maxTrans)
            return -trans + maxTrans;
        return 0;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        if ((oldMeasuredWidth != viewWidth || oldMeasuredHeight != viewHeight) && viewWidth != 0 && viewHeight != 0) {
            oldMeasuredWidth = viewWidth;
            oldMeasuredHeight = viewHeight;

            // The fit is redone only at scale 1, so a zoomed view keeps its matrix when measured
            // again; with no drawable or a zero intrinsic size the method returns before fixTrans.
            if (saveScale == 1) {
                Drawable d = getDrawable();
                if (d == null || d.getIntrinsicWidth() == 0 || d.getIntrinsicHeight() == 0) {
                    return;
                }

                int imageWidth = d.getIntrinsicWidth();
                int imageHeight = d.getIntrinsicHeight();

                // Example: a 1000 by 2000 view and a 500 by 500 image give scale 2 and a 1000 by
                // 1000 image. That leaves 500 spare pixels above and below and none at the sides,
                // so origWidth and origHeight are both 1000.
                float scale = Math.min(viewWidth / (float) imageWidth, viewHeight / (float) imageHeight);
                matrix.setScale(scale, scale);

                float redundantYSpace = (viewHeight - (scale * imageHeight)) / 2;
                float redundantXSpace = (viewWidth - (scale * imageWidth)) / 2;

                matrix.postTranslate(redundantXSpace, redundantYSpace);

                origWidth = viewWidth - 2 * redundantXSpace;
                origHeight = viewHeight - 2 * redundantYSpace;

                setImageMatrix(matrix);
            }
            fixTrans();
        }
    }

    // 提供设置最大缩放比例的方法
    public void setMaxZoom(float maxZoom) {
        // Read back through accessMaxScale; nothing here clamps the current scale to the new
        // value.
        this.maxScale = maxZoom;  // 修改最大缩放比例
    }

    // 设置双击事件监听器
    public void setOnDoubleTapListener(DoubleTapCallback listener) {
        this.mDoubleTapListener = listener;
    }

}
