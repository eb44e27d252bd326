/*
 * Hosts a one-image editor. It takes a repository index from the launching Intent, loads the
 * original and edited bitmaps for that index, shows the edited one and lets the user run filters,
 * crop, rotate, two erasers, spot removal and a brightness slider. Most tools read
 * processedBitmap, falling back to originalBitmap, and write their result back to processedBitmap.
 * Many of them first copy the old state into lastProcessedBitmap for a one-step undo, while the
 * eraser and spot modes keep their own undo stacks. Slow work runs on new threads and returns to
 * the UI thread through ImageProcessTask and ImageProcessErrorTask objects built with numeric
 * selectors. The public static dispatch, accessor and assign methods expose private members to
 * those helpers and to the listener objects. On Done the result is saved as JPEG and reported back
 * in the result Intent.
 */
package com.sydalio.iscan;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.opencv.android.OpenCVLoader;

/**
 * Owns every bitmap it creates and recycles them in onDestroy. processedBitmap may point at the
 * same object as originalBitmap after several entry paths (restore original, eraser entry, crop
 * entry), so code that recycles processedBitmap must keep this sharing in mind.
 */
public class ImageProcessActivity extends AppCompatActivity {
    // 日志标签
    private static final String TAG = "ImageProcessActivity";

    // 广告管理器
    private AdManager adManager;

    // UI 组件
    private ZoomableImageView bigImageView;
    /**
     * testProcessButton shows a page-analysis toast and doneButton saves and closes. Both are
     * hidden by turnOffGroup1, and only doneButton is made visible again by turnOnGroup1.
     */
    private Button testProcessButton, doneButton;
    /**
     * These tool buttons are shown and hidden together by turnOffGroup1/turnOnGroup1 and enabled
     * and disabled together by setEnableGroup1/setUnEnableGroup1. A new tool button has to be
     * added to all four methods to follow the mode switches.
     */
    private RelativeLayout btnProcessAuto, btnProcessAuto2, btnProcessBw, btnProcessBrighten,
            btnProcessOriginal, btnProcessVivid, btnProcessStraighten, btnProcessRotate,
            btnProcessEraser, btnProcessSpotsRemover, btnProcessSmartEraser;
    /**
     * Every visibility change of the progress bar goes through updateProgressBarVisibility, which
     * also asks the ad manager to reload the banner with a processing flag.
     */
    private ProgressBar progressBar;
    private FrameLayout bannerAdContainer;

    // 亮度调节相关
    private LinearLayout brightnessSliderContainer;
    /**
     * Runs from 0 to 100, and 50 is the neutral point shown as "0%". initializeImageDisplay and
     * onBrightenClick reset it to 50, and the plus and minus buttons step it by one within these
     * bounds.
     */
    private SeekBar brightnessSeekBar;
    /**
     * brightnessPercentageText is reset to "0%" whenever the slider is reset to 50, so the label
     * and the slider position agree on opening.
     */
    private TextView brightnessPlusBtn, brightnessMinusBtn, brightnessPercentageText;

    // 裁剪相关
    private LinearLayout cropToolsContainer;
    /**
     * Confirm maps the crop corners into bitmap space and replaces processedBitmap. Cancel only
     * hides the overlay and redisplays processedBitmap unchanged.
     */
    private Button btnCropCancel, btnCropConfirm;
    /**
     * Created on first entry into crop mode and then reused, which is why it can be null before
     * that. onCropConfirmClick reads its cornerPoints in view coordinates.
     */
    private CropView cropView;
    /**
     * The rotate-left button turns the current bitmap by -90 degrees in one step, without taking
     * an undo snapshot.
     */
    private ImageButton btnRotateLeft;
    /**
     * btnProcessUndo swaps lastProcessedBitmap back in once. btnEraserUndo pops eraserUndoStack
     * while in eraser mode.
     */
    private Button btnProcessUndo, btnEraserUndo;

    // 橡皮擦相关
    private LinearLayout eraserToolsContainer;
    /**
     * Its progress sets the plain eraser stroke width: applyEraserEffect adds 5 and scales the
     * result by screen density and by the image zoom.
     */
    private SeekBar eraserBrushSizeSeekBar;
    private TextView eraserBrushSizeText;
    private Button btnEraserCancel, btnEraserConfirm;

    // 去灰点相关
    private LinearLayout spotsRemoverToolsContainer;
    /**
     * spotsRemoverSizeSeekBar's progress is passed unchanged as the level argument to
     * OpenCVUtil.removeSmallSpotsCV3 in runSpotsClean.
     */
    private SeekBar spotsRemoverSizeSeekBar;
    private TextView spotsRemoverSizeText;
    /**
     * The three spot-mode buttons are disabled while the background removal on entry or a clean
     * runs and re-enabled by both its finished and its failed handler, so the user cannot start a
     * second clean, undo or exit during one.
     */
    private Button btnSpotsRemoverDoit, btnSpotsRemoverExit, btnSpotsRemoverUndo;
    /**
     * After each clean the stack holds the state before it at the bottom and the state after it on
     * top. Undo only pops while more than one entry remains, so the bottom entry is never removed
     * by undo.
     */
    private Stack<Bitmap> spotsRemoverUndoStack = new Stack<>();

    // 视口相关
    private ImageView floatingViewport;
    /**
     * floatingViewportContainer is a square frame with a rounded border. adjustViewportPosition
     * moves it to the screen corner opposite the finger.
     */
    private FrameLayout floatingViewportContainer;
    /**
     * Record the last touch position passed to updateFloatingViewport, in the same view
     * coordinates used to sample the magnifier.
     */
    private float currentTouchX, currentTouchY;

    // 橡皮擦视图
    private EraserView eraserView;

    // 图片相关
    private Bitmap originalBitmap, processedBitmap, brightnessPreview;
    /**
     * tempErasedBitmap is the mutable working copy the erasers draw on until confirm.
     * lastProcessedBitmap is the one-level undo snapshot, also used by eraser cancel to restore
     * the state from before the mode was entered.
     */
    private Bitmap tempErasedBitmap, lastProcessedBitmap;
    /**
     * Filled on eraser entry with a copy of the unchanged working image as its base. Undo peeks
     * and copies the new top, so entries on the stack are never drawn on directly.
     */
    private Stack<Bitmap> eraserUndoStack = new Stack<>();

    // 图片容器
    private FrameLayout imageContainer;

    // 图片URI和状态
    private Uri originalImageUri, editedImageUri;
    /**
     * -1 means no valid index. loadImage closes the activity when the Intent extra is missing or
     * negative, and saveOrFinish uses the index to update the repository entry.
     */
    private int imagePosition = -1;
    /**
     * Set by almost every tool, in several cases on mode entry alone. saveOrFinish writes a file
     * only when this flag is true and processedBitmap is non-null.
     */
    private boolean isModified = false;

    // 供监听器和后台任务调用的入口
    public static void dispatchNoImageLoaded(ImageProcessActivity activity) {
        // Each dispatch method below has a single statement that forwards its arguments unchanged
        // to the matching private method, so the listener and task helpers that hold an activity
        // reference can reach those methods.
        activity.onNoImageLoaded();
    }

    public static void dispatchStraightenClick(ImageProcessActivity activity, View view) {
        activity.onStraightenClick(view);
    }

    public static void dispatchSpotsRemoverUndoClick(ImageProcessActivity activity, View view) {
        activity.onSpotsRemoverUndoClick(view);
    }

    public static void dispatchBrightenClick(ImageProcessActivity activity, View view) {
        activity.onBrightenClick(view);
    }

    public static void dispatchAuto2Click(ImageProcessActivity activity, View view) {
        activity.onAuto2Click(view);
    }

    public static void dispatchSpotsCleanFinished(ImageProcessActivity activity) {
        activity.onSpotsCleanFinished();
    }

    public static void dispatchSpotsRemoverClick(ImageProcessActivity activity, View view) {
        activity.onSpotsRemoverClick(view);
    }

    public static void dispatchSpotsRemoverDoitClick(ImageProcessActivity activity, View view) {
        activity.onSpotsRemoverDoitClick(view);
    }

    public static void dispatchRunSpotsClean(ImageProcessActivity activity) {
        activity.runSpotsClean();
    }

    public static void dispatchBrightnessMinusClick(ImageProcessActivity activity, View view) {
        activity.onBrightnessMinusClick(view);
    }

    public static void dispatchDoneClick(ImageProcessActivity activity, View view) {
        activity.onDoneClick(view);
    }

    public static void dispatchCropCancelClick(ImageProcessActivity activity, View view) {
        activity.onCropCancelClick(view);
    }

    public static void dispatchAutoClick(ImageProcessActivity activity, View view) {
        activity.onAutoClick(view);
    }

    public static void dispatchRunAutoProcess2(ImageProcessActivity activity) {
        activity.runAutoProcess2();
    }

    public static void dispatchAutoProcess2Failed(ImageProcessActivity activity, Exception e) {
        activity.onAutoProcess2Failed(e);
    }

    public static void dispatchSpotsCleanFailed(ImageProcessActivity activity, Exception e) {
        activity.onSpotsCleanFailed(e);
    }

    public static void dispatchAutoProcessCompleted(ImageProcessActivity activity) {
        activity.onAutoProcessCompleted();
    }

    public static void dispatchBlackWhiteClick(ImageProcessActivity activity, View view) {
        activity.onBlackWhiteClick(view);
    }

    public static void dispatchTestClick(ImageProcessActivity activity, View view) {
        activity.onTestClick(view);
    }

    public static void dispatchSmartEraserClick(ImageProcessActivity activity, View view) {
        activity.onSmartEraserClick(view);
    }

    public static void dispatchBackgroundRemovalFailed(ImageProcessActivity activity, Exception e) {
        activity.onBackgroundRemovalFailed(e);
    }

    public static void dispatchRotateLeftClick(ImageProcessActivity activity, View view) {
        activity.onRotateLeftClick(view);
    }

    public static void dispatchOriginalClick(ImageProcessActivity activity, View view) {
        activity.onOriginalClick(view);
    }

    public static void dispatchAutoProcess2Finished(ImageProcessActivity activity) {
        activity.onAutoProcess2Finished();
    }

    public static void dispatchBrightnessPlusClick(ImageProcessActivity activity, View view) {
        activity.onBrightnessPlusClick(view);
    }

    public static void dispatchRunBackgroundRemoval(ImageProcessActivity activity) {
        activity.runBackgroundRemoval();
    }

    public static void dispatchUndoClick(ImageProcessActivity activity, View view) {
        activity.onUndoClick(view);
    }

    public static void dispatchSpotsRemoverExitClick(ImageProcessActivity activity, View view) {
        activity.onSpotsRemoverExitClick(view);
    }

    public static void dispatchEraserClick(ImageProcessActivity activity, View view) {
        activity.onEraserClick(view);
    }

    public static void dispatchEraserUndoClick(ImageProcessActivity activity, View view) {
        activity.onEraserUndoClick(view);
    }

    public static void dispatchEraserCancelClick(ImageProcessActivity activity, View view) {
        activity.onEraserCancelClick(view);
    }

    public static void dispatchVividClick(ImageProcessActivity activity, View view) {
        activity.onVividClick(view);
    }

    public static void dispatchAutoProcessFailed(ImageProcessActivity activity, Exception e) {
        activity.onAutoProcessFailed(e);
    }

    public static void dispatchRotateModeClick(ImageProcessActivity activity, View view) {
        activity.onRotateModeClick(view);
    }

    public static void dispatchBackgroundRemovalFinished(ImageProcessActivity activity) {
        activity.onBackgroundRemovalFinished();
    }

    public static void dispatchRunAutoProcess(ImageProcessActivity activity) {
        activity.runAutoProcess();
    }

    public static void dispatchCropConfirmClick(ImageProcessActivity activity, View view) {
        activity.onCropConfirmClick(view);
    }

    public static void dispatchAutoProcessFinished(ImageProcessActivity activity) {
        activity.onAutoProcessFinished();
    }

    public static void dispatchEraserConfirmClick(ImageProcessActivity activity, View view) {
        activity.onEraserConfirmClick(view);
    }

    /**
     * The static getters below return the field object itself, not a copy, so a caller that draws
     * on or recycles the result changes the activity's state directly.
     */
    public static ZoomableImageView getBigImageView(ImageProcessActivity activity) {
        return activity.bigImageView;
    }

    public static TextView getBrightnessPercentageText(ImageProcessActivity activity) {
        return activity.brightnessPercentageText;
    }

    public static TextView getEraserBrushSizeText(ImageProcessActivity activity) {
        return activity.eraserBrushSizeText;
    }

    public static Stack<Bitmap> getEraserUndoStack(ImageProcessActivity activity) {
        return activity.eraserUndoStack;
    }

    public static EraserView getEraserView(ImageProcessActivity activity) {
        return activity.eraserView;
    }

    public static ImageView getFloatingViewport(ImageProcessActivity activity) {
        return activity.floatingViewport;
    }

    public static boolean isImageModified(ImageProcessActivity activity) {
        return activity.isModified;
    }

    public static Bitmap getOriginalBitmap(ImageProcessActivity activity) {
        return activity.originalBitmap;
    }

    public static Bitmap getProcessedBitmap(ImageProcessActivity activity) {
        return activity.processedBitmap;
    }

    public static Bitmap getBrightnessPreview(ImageProcessActivity activity) {
        return activity.brightnessPreview;
    }

    public static TextView getSpotsRemoverSizeText(ImageProcessActivity activity) {
        return activity.spotsRemoverSizeText;
    }

    public static Bitmap getTempErasedBitmap(ImageProcessActivity activity) {
        return activity.tempErasedBitmap;
    }

    /**
     * Unlike setLastProcessedBitmap, this assigns without recycling the previous snapshot, so the
     * old bitmap stays alive until it is collected or recycled elsewhere.
     */
    public static void assignLastProcessedBitmap(ImageProcessActivity activity, Bitmap lastProcessedBitmap) {
        activity.lastProcessedBitmap = lastProcessedBitmap;
    }

    /**
     * Plain assignment with no recycling and no redisplay. The caller must call setImageBitmap
     * itself if the new bitmap is to appear on screen.
     */
    public static void assignProcessedBitmap(ImageProcessActivity activity, Bitmap processedBitmap) {
        activity.processedBitmap = processedBitmap;
    }

    /**
     * Stores the brightness preview that applyBrightnessAdjustment and onBrightenClick later copy
     * into processedBitmap and then clear.
     */
    public static void assignBrightnessPreview(ImageProcessActivity activity, Bitmap brightnessPreview) {
        activity.brightnessPreview = brightnessPreview;
    }

    /**
     * The call* methods forward to the private eraser, magnifier and viewport helpers. The path
     * consumers registered in the eraser setup methods hold an activity reference and can reach
     * those helpers through them.
     */
    public static void callApplyEraserEffect(ImageProcessActivity activity, Path path) {
        activity.applyEraserEffect(path);
    }

    public static void callApplySmartEraserEffect(ImageProcessActivity activity, Path path) {
        activity.applySmartEraserEffect(path);
    }

    public static Bitmap callCreateMagnifiedBitmap(ImageProcessActivity activity, float touchX, float touchY) {
        return activity.createMagnifiedBitmap(touchX, touchY);
    }

    public static void callHideFloatingViewport(ImageProcessActivity activity) {
        activity.hideFloatingViewport();
    }

    public static void callUpdateFloatingViewport(ImageProcessActivity activity, float touchX, float touchY) {
        activity.updateFloatingViewport(touchX, touchY);
    }

    /**
     * 调整视口位置，根据触摸位置选择最佳显示位置
     * @param clickScreenX 触摸点X坐标
     * @param clickScreenY 触摸点Y坐标
     */
    private void adjustViewportPosition(float clickScreenX, float clickScreenY) {
        // Screen size comes from display metrics in physical pixels. The touch coordinates are
        // compared against half of each dimension to find the quadrant the finger is in.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // 30dp converted to pixels; at density 3.0 this is 90 px from the chosen screen edges.
        int marginPixels = (int) (30 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) floatingViewportContainer.getLayoutParams();
        // The magnifier goes to the quadrant diagonally opposite the touch so the finger does not
        // cover it. Example on a 1080x2340 screen: a touch at (200, 300) is left and top of the
        // halves (540, 1170), so the box is placed bottom-right.
        if (clickScreenX < screenWidth / 2 && clickScreenY < screenHeight / 2) {
            containerParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            containerParams.bottomMargin = marginPixels;
            containerParams.rightMargin = marginPixels;
        } else if (clickScreenX < screenWidth / 2 && clickScreenY >= screenHeight / 2) {
            containerParams.gravity = Gravity.TOP | Gravity.RIGHT;
            containerParams.topMargin = marginPixels;
            containerParams.rightMargin = marginPixels;
        } else if (clickScreenX >= screenWidth / 2 && clickScreenY < screenHeight / 2) {
            containerParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            containerParams.bottomMargin = marginPixels;
            containerParams.leftMargin = marginPixels;
        } else {
            containerParams.gravity = Gravity.TOP | Gravity.LEFT;
            containerParams.topMargin = marginPixels;
            containerParams.leftMargin = marginPixels;
        }
        // Re-applying the modified params asks the parent to lay the container out again in its
        // new corner.
        floatingViewportContainer.setLayoutParams(containerParams);
    } // 根据触摸位置调整视口在屏幕四角的位置

    /**
     * 应用亮度调整效果
     */
    private void applyBrightnessAdjustment() {
        // Commits a pending brightness preview only while the slider is open and a preview exists.
        // Otherwise processedBitmap is left unchanged.
        if (brightnessSliderContainer.getVisibility() == View.VISIBLE && brightnessPreview != null) {
            // Copying gives processedBitmap its own mutable ARGB_8888 bitmap. Clearing
            // brightnessPreview next keeps a second call from committing the same preview again.
            processedBitmap = brightnessPreview.copy(Bitmap.Config.ARGB_8888, true);
            brightnessPreview = null;
            // Closing the slider here lets each filter button that calls this method start from
            // the committed result with the slider hidden.
            brightnessSliderContainer.setVisibility(View.GONE);
        }
    }

    /**
     * 应用橡皮擦效果
     * @param eraserPath 橡皮擦路径
     */
    private void applyEraserEffect(Path eraserPath) {
        // Does nothing without an eraser overlay, a working bitmap, or a non-empty stroke path, so
        // a tap with no movement leaves the image unchanged.
        if (eraserView != null && tempErasedBitmap != null && !eraserPath.isEmpty()) {
            // A Canvas can only draw into a mutable bitmap, so an immutable working copy is
            // replaced by a mutable ARGB_8888 copy first.
            if (!tempErasedBitmap.isMutable()) {
                tempErasedBitmap = tempErasedBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            // The stroke is recorded in view coordinates. Inverting the image matrix maps it back
            // into bitmap pixels, so it lands on the same content at any zoom or pan.
            Matrix invertMatrix = new Matrix();
            bigImageView.getImageMatrix().invert(invertMatrix);
            Path transformedPath = new Path();
            eraserPath.transform(invertMatrix, transformedPath);
            float[] matrixValues = new float[9];
            bigImageView.getImageMatrix().getValues(matrixValues);
            // The horizontal scale entry is treated as the zoom factor used to convert the
            // on-screen brush width into bitmap pixels.
            float currentScale = matrixValues[Matrix.MSCALE_X];
            // Worked example: progress 15, density 3.0 and zoom 2.0 give (15 + 5) * 3.0 / 2.0 = 30
            // bitmap pixels. The +5 keeps the brush wider than zero at progress 0.
            float brushSize = (eraserBrushSizeSeekBar.getProgress() + 5) * getResources().getDisplayMetrics().density / currentScale;
            // The fill colour is sampled from processedBitmap, not from the working copy, so
            // earlier strokes in this session do not affect the colour that is picked.
            int brushColor = getSmartFillColor(transformedPath, brushSize);
            Canvas canvas = new Canvas(tempErasedBitmap);
            Paint brushPaint = new Paint();
            brushPaint.setColor(brushColor);
            brushPaint.setAntiAlias(true);
            // A round-capped, round-joined stroke of the brush width paints over the touched area
            // with the fill colour instead of making it transparent.
            brushPaint.setStyle(Paint.Style.STROKE);
            brushPaint.setStrokeJoin(Paint.Join.ROUND);
            brushPaint.setStrokeCap(Paint.Cap.ROUND);
            brushPaint.setStrokeWidth(brushSize);
            canvas.drawPath(transformedPath, brushPaint);
            // Setting the same bitmap again makes the image view pick up the pixels that were just
            // drawn.
            bigImageView.setImageBitmap(tempErasedBitmap);
            bigImageView.invalidate();
            isModified = true;
        }
    } // 应用橡皮擦效果到图像

    /**
     * 应用智能橡皮擦效果
     * @param eraserPath 橡皮擦路径
     */
    private void applySmartEraserEffect(Path eraserPath) {
        if (eraserView != null && tempErasedBitmap != null && !eraserPath.isEmpty()) {
            if (!tempErasedBitmap.isMutable()) {
                tempErasedBitmap = tempErasedBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }

            // askBackAndStrockColor returns the most common quantised colour first and the colour
            // whose brightness is farthest from it second. Here the first is used as the
            // background fill and the second as the text colour.
            int[] colors = askBackAndStrockColor(tempErasedBitmap);
            int backgroundColor = colors[0];
            int textColor = colors[1];

            double strockBrightness = calBrightness(textColor);
            double backBrightness = calBrightness(backgroundColor);
            // The two thresholds lie one third and two thirds of the way from text brightness to
            // background brightness. Example: text 40 and background 220 give diff 180, so the
            // thresholds are 99.4 and 158.8.
            double diff = backBrightness - strockBrightness;

            Matrix invertMatrix = new Matrix();
            bigImageView.getImageMatrix().invert(invertMatrix);

            Path transformedPath = new Path();
            // Both thresholds go to applySmartEraserEffectNew: pixels darker than the first are
            // darkened, pixels brighter than the second become the background colour, and pixels
            // in between are brightened.
            Paint strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(eraserView.getBrushSize());
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            // getFillPath turns the stroke into the filled outline it would cover at the overlay's
            // brush width, measured in screen pixels. The outline must be built before the matrix
            // transform so that the width follows the zoom.
            strokePaint.getFillPath(eraserPath, transformedPath);
            // Mapping the outline through the inverse image matrix puts the brushed area into
            // bitmap pixel coordinates. applySmartEraserEffectNew expects its region in those
            // coordinates.
            transformedPath.transform(invertMatrix);

            // If the background is darker than the text, diff is negative and the first threshold
            // is higher than the second. Then every pixel is either darkened or replaced by the
            // background, and the middle band is never used.
            applySmartEraserEffectNew(tempErasedBitmap, transformedPath, backgroundColor, textColor,
                    strockBrightness + diff * 0.33, strockBrightness + diff * 0.66);

            bigImageView.setImageBitmap(tempErasedBitmap);
            bigImageView.invalidate();

            isModified = true;
        }
    } // 应用智能橡皮擦效果

    /**
     * 获取图像的主要背景色和文字色
     * @param inputBitmap 输入图像
     * @return 包含背景色和文字色的数组
     */
    public static int[] askBackAndStrockColor(Bitmap inputBitmap) {
        // A null input yields {0, 0}, that is two fully transparent black colours, instead of
        // throwing.
        if (inputBitmap == null) return new int[] { 0, 0 };
        // Scaling to 30x30 leaves 900 samples. This bounds the cost for any photo size and smooths
        // fine detail before colours are counted.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(inputBitmap, 30, 30, true);
        // With 256 requested, quantizeColors uses floor(cbrt(256)) = 6 levels per channel. Near
        // shades fall into the same bucket, which lets one background colour win the count.
        Bitmap quantizedBitmap = quantizeColors(resizedBitmap, 256);
        Map<Integer, Integer> colorCountMap = new HashMap<>();
        List<CountedSum> colors = new ArrayList<>();
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 30; x++) {
                int color = quantizedBitmap.getPixel(x, y);
                double lum = calBrightness(color);
                // Counts how often each exact quantised colour appears. The most frequent one
                // becomes the main colour returned first.
                colorCountMap.put(color, colorCountMap.getOrDefault(color, 0) + 1);
                // CountedSum is reused as a pair here: the count field holds the colour and the
                // total field holds its brightness.
                CountedSum sum = new CountedSum();
                sum.count = color;
                sum.total = lum;
                colors.add(sum);
            }
        }
        int mainColor = 0;
        int maxCount = 0;
        // Only a strictly larger count replaces the leader, so among tied colours the first one
        // met in HashMap iteration order wins.
        for (Map.Entry<Integer, Integer> entry : colorCountMap.entrySet()) {
            if (entry.getValue() > maxCount) {
                maxCount = entry.getValue();
                mainColor = entry.getKey();
            }
        }
        double mainLum = calBrightness(mainColor);
        double diff = 0;
        int anomalyColor = mainColor;
        // Finds the sample whose brightness differs most from the main colour. If every sample has
        // the main colour's brightness, anomalyColor stays equal to mainColor.
        for (CountedSum sum : colors) {
            double currDiff = Math.abs(sum.total - mainLum);
            if (currDiff > diff) {
                diff = currDiff;
                anomalyColor = sum.count;
            }
        }
        // The identity check keeps the caller's bitmap from being recycled if scaling hands back
        // the input itself.
        if (resizedBitmap != inputBitmap) {
            resizedBitmap.recycle();
        }
        // quantizeColors always allocates a new bitmap, so the quantised copy is always recycled
        // here.
        if (quantizedBitmap != resizedBitmap) {
            quantizedBitmap.recycle();
        }
        return new int[] { mainColor, anomalyColor };
    } // 获取图像的主要背景色和文字色

    /**
     * 自动处理图像，第二种方式
     */
    private void autoProcessImage2() {
        // Without an original image nothing starts. Otherwise the work goes to a new thread
        // running ImageProcessTask with selector 2, and this method returns at once.
        if (originalBitmap == null) {
            Toast.makeText(this, "原始图片不存在", Toast.LENGTH_SHORT).show();
            return;
        }

        // 启动新线程处理图片
        new Thread(new ImageProcessTask(this, 2)).start();
    } // 使用第二种算法自动处理图像

    /**
     * 计算图像的亮度
     * @param color 输入颜色
     * @return 亮度值
     */
    private static double calBrightness(int color) {
        // Rec. 601 luma weights on 0..255 channels. White gives 255 and pure red gives 255 * 0.299
        // = 76.245, so results fall in 0..255.
        return ImageUtils.ColorRed(color) * 0.299 + ImageUtils.ColorGreen(color) * 0.587 + ImageUtils.ColorBlue(color) * 0.114;
    } // 计算图像的亮度

    /**
     * 计算图像的快速亮度
     * @param color 输入颜色
     * @return 快速亮度值
     */
    private double calBrightnessFast(int color) {
        // Same weighting as calBrightness, but the channels are taken directly with shifts and
        // masks and alpha is ignored. This keeps the per-pixel loop in applySmartEraserEffectNew
        // free of helper calls.
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        return red * 0.299 + green * 0.587 + blue * 0.114;
    } // 计算图像的快速亮度

    /**
     * 创建放大镜效果
     * @param touchX 触摸X坐标
     * @param touchY 触摸Y坐标
     * @return 放大后的图像
     */
    private Bitmap createMagnifiedBitmap(float touchX, float touchY) {
        // The viewport width is zero until the view has been laid out. In that case the method
        // returns null instead of building a zero-sized bitmap.
        int viewportSize = floatingViewport.getWidth();
        if (viewportSize <= 0) return null;
        // The source square is twice sampleSize wide and is scaled to the full viewport, which
        // gives about 1.5x zoom. Example: a 432 px viewport samples 288 px around the touch.
        int sampleSize = viewportSize / 3;
        Bitmap finalBitmap = Bitmap.createBitmap(viewportSize, viewportSize, Bitmap.Config.ARGB_8888);
        Canvas finalCanvas = new Canvas(finalBitmap);
        // A light grey background stays visible wherever no sample is drawn, for example when the
        // touch lies completely off the image view.
        finalCanvas.drawColor(Color.LTGRAY);
        // The image view and then the eraser overlay are each drawn into off-screen bitmaps, so
        // the magnified area matches what is on screen, including the stroke in progress. Both
        // views are expected to share one coordinate space and size.
        Bitmap mainImageBitmap = Bitmap.createBitmap(bigImageView.getWidth(), bigImageView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mainImageCanvas = new Canvas(mainImageBitmap);
        bigImageView.draw(mainImageCanvas);
        Bitmap eraserCanvasBitmap = Bitmap.createBitmap(eraserView.getWidth(), eraserView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas eraserCanvas = new Canvas(eraserCanvasBitmap);
        eraserView.draw(eraserCanvas);
        // Near an edge the source rectangle is clipped. Example: touch x 50 with sampleSize 144
        // gives srcX 0 and srcRight 194, so a 194 px wide strip is stretched across the whole
        // viewport.
        int srcX = (int) Math.max(0, touchX - sampleSize);
        int srcY = (int) Math.max(0, touchY - sampleSize);
        int srcRight = (int) Math.min(mainImageBitmap.getWidth(), touchX + sampleSize);
        int srcBottom = (int) Math.min(mainImageBitmap.getHeight(), touchY + sampleSize);
        // Skips sampling when clipping leaves an empty rectangle, which would make
        // Bitmap.createBitmap throw.
        if (srcRight > srcX && srcBottom > srcY) {
            int sampleWidth = srcRight - srcX;
            int sampleHeight = srcBottom - srcY;
            Bitmap mainSample = Bitmap.createBitmap(mainImageBitmap, srcX, srcY, sampleWidth, sampleHeight);
            Bitmap eraserSample = Bitmap.createBitmap(eraserCanvasBitmap, srcX, srcY, sampleWidth, sampleHeight);
            Canvas sampleCanvas = new Canvas(mainSample);
            // Draws the overlay sample on top of the image sample before scaling, so the stroke is
            // scaled together with the image.
            sampleCanvas.drawBitmap(eraserSample, 0, 0, null);
            Bitmap scaledSample = Bitmap.createScaledBitmap(mainSample, viewportSize, viewportSize, true);
            finalCanvas.drawBitmap(scaledSample, 0, 0, null);
            mainSample.recycle();
            eraserSample.recycle();
            scaledSample.recycle();
        }
        // Only the returned bitmap survives. The caller shows it in floatingViewport, and
        // hideFloatingViewport recycles it later.
        mainImageBitmap.recycle();
        eraserCanvasBitmap.recycle();
        return finalBitmap;
    } // 创建放大镜效果

    /**
     * 创建圆角边框效果
     * @param cornerRadius 圆角半径
     * @param borderColor 边框颜色
     * @param borderWidth 边框宽度
     * @param backgroundColor 背景颜色
     * @return 圆角边框 Drawable
     */
    private Drawable createRoundedBorderDrawable(int cornerRadius, int borderColor, int borderWidth, int backgroundColor) {
        // The corner radius and border width are taken as raw pixels, not dp. initViews passes 20
        // and 4.
        GradientDrawable gradient = new GradientDrawable();
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setCornerRadius(cornerRadius);
        gradient.setStroke(borderWidth, borderColor);
        gradient.setColor(backgroundColor);
        return gradient;
    } // 创建圆角边框效果

    /**
     * 应用智能橡皮擦效果（新版本）
     * @param bitmap 输入图像
     * @param eraserPath 橡皮擦路径
     * @param backgroundColor 背景颜色
     * @param textColor 文字颜色
     * @param brightnessThreshold1 亮度阈值1
     * @param brightnessThreshold2 亮度阈值2
     */
    public void applySmartEraserEffectNew(Bitmap bitmap, Path eraserPath, int backgroundColor, int textColor, double brightnessThreshold1, double brightnessThreshold2) {
        // Returns without changes for a missing or recycled bitmap or an empty path.
        if (bitmap == null || bitmap.isRecycled() || eraserPath.isEmpty()) {
            return;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // The scratch bitmap starts fully transparent. Only pixels inside the brushed region are
        // set, so drawing it over the source in the end changes nothing outside the stroke.
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        try {
            RectF bounds = new RectF();
            // The exact bounds are rounded outward to whole pixels and then clipped to the bitmap.
            // A stroke completely off the image ends here after the scratch bitmap is recycled.
            eraserPath.computeBounds(bounds, true);
            Rect pathBounds = new Rect();
            bounds.roundOut(pathBounds);
            boolean intersects = pathBounds.intersect(0, 0, width, height);
            if (!intersects) {
                resultBitmap.recycle();
                return;
            }
            // The region is the path rasterised and clipped to the bitmap, so contains() can test
            // each candidate pixel quickly.
            Region clip = new Region(0, 0, width, height);
            Region pathRegion = new Region();
            pathRegion.setPath(eraserPath, clip);
            // All pixels are read once into an int array to avoid a getPixel call per pixel. A
            // 3000x4000 image needs 12 million ints, about 48 MB, for as long as this method runs.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            // 确保任何未明确设置的像素是透明的
            for (int y = pathBounds.top; y < pathBounds.bottom; y++) {
                for (int x = pathBounds.left; x < pathBounds.right; x++) {
                    // Only pixels inside the bounding box are visited, and only those that the
                    // rasterised stroke really covers are rewritten.
                    if (pathRegion.contains(x, y)) {
                        int originalPixel = pixels[y * width + x];
                        double brightness = calBrightnessFast(originalPixel);
                        int newPixel;

                        // Brightness decides the band: below the first threshold the pixel is
                        // treated as text and darkened, above the second it is replaced by the
                        // background colour, and in between it is brightened.
                        if (brightness < brightnessThreshold1) {
                            // 低亮度：强调文字，增强保留
                            int r = Color.red(originalPixel);
                            int g = Color.green(originalPixel);
                            int b = Color.blue(originalPixel);
                            // 增加对比度，使文字更清晰
                            float[] components = new float[3];
                            // Color.colorToHSV splits the pixel into hue, saturation and value.
                            // Saturation is raised by 50% and value lowered to 70%, then both are
                            // clamped to 0..1. Example: 0.8 * 1.5 = 1.2 is clamped to 1.0.
                            Color.colorToHSV(originalPixel, components);
                            // 增加饱和度和对比度 (根据亮度调整)
                            components[1] = (float) (components[1] * 1.5); // 增加饱和度
                            components[2] = (float) (components[2] * 0.7); // 降低值（变暗）
                            components[1] = Math.max(0.0f, Math.min(components[1], 1.0f));
                            components[2] = Math.max(0.0f, Math.min(components[2], 1.0f));
                            newPixel = Color.HSVToColor(components);
                        } else if (brightness > brightnessThreshold2) {
                            // 高亮度：使用背景色覆盖，让文字自然消失
                            newPixel = backgroundColor; // 使用算法检测到的背景色
                        } else {
                            // 中亮度：仅增强文字区域
                            float[] components = new float[3];
                            Color.colorToHSV(originalPixel, components);
                            // 增加饱和度和亮度
                            components[1] = (float) (components[1] * 1.5);
                            // In the middle band index 2 is raised by 20% instead of lowered.
                            // Example: 0.9 * 1.2 = 1.08 is clamped to 1.0.
                            components[2] = (float) (components[2] * 1.2);
                            components[1] = Math.max(0.0f, Math.min(components[1], 1.0f));
                            components[2] = Math.max(0.0f, Math.min(components[2], 1.0f));
                            newPixel = Color.HSVToColor(components);
                        }
                        // Pixels are written one at a time into the scratch bitmap, leaving the
                        // source untouched until the single composite step that follows.
                        resultBitmap.setPixel(x, y, newPixel);
                    }
                }
            }
            // Drawing the scratch bitmap over the source, which must be mutable, puts the
            // rewritten pixels in place. Transparent scratch pixels leave the source pixels as
            // they were.
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(resultBitmap, 0, 0, null);
            // Recycled right after use. The finally block then sees isRecycled() as true and does
            // not recycle it a second time.
            resultBitmap.recycle();
        } finally {
            // 确保resultBitmap始终被回收，防止内存泄漏
            if (resultBitmap != null && !resultBitmap.isRecycled()) {
                resultBitmap.recycle();
            }
        }
    } // 应用智能橡皮擦效果（新版本）

    /**
     * 执行裁剪、旋转和拉直操作
     */
    private void enterCropMode() {
        // 保存当前状态用于撤销
        lastProcessedBitmap = (processedBitmap != null) ? processedBitmap.copy(Bitmap.Config.ARGB_8888, true) : originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // When there is no edit yet, processedBitmap becomes the same object as originalBitmap
        // instead of a copy.
        if (processedBitmap == null) {
            processedBitmap = originalBitmap;
        }// 初始化裁剪视图
        // The crop overlay is created only once and added over the image at full size. Later
        // entries reuse it.
        if (cropView == null) {
            cropView = new CropView(this);
            imageContainer.addView(cropView,
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
        }
        cropView.setVisibility(View.VISIBLE);
        // initCropRect resets the corner handles on every entry, so a crop from an earlier session
        // does not carry over.
        cropView.initCropRect();
        // Hides the main tools so that only the crop confirm and cancel controls remain.
        turnOffGroup1();
        cropToolsContainer.setVisibility(LinearLayout.VISIBLE);
        // Marked as modified on entry, so saving on Done happens even if the crop is later
        // cancelled.
        isModified = true;
    } // 初始化裁剪、旋转和拉直设置

    /**
     * 执行橡皮擦操作
     */
    private void enterEraserMode() {
        // Makes processedBitmap share originalBitmap if needed, so the following two null checks
        // find it non-null unless both fields are null.
        if (processedBitmap == null) processedBitmap = originalBitmap;
        // This snapshot is what eraser cancel restores and what the main undo falls back to after
        // confirm.
        lastProcessedBitmap = (processedBitmap != null) ? processedBitmap.copy(Bitmap.Config.ARGB_8888, true) : originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // The eraser draws on this mutable copy. processedBitmap is only replaced when the user
        // confirms.
        tempErasedBitmap = (processedBitmap != null) ? processedBitmap.copy(Bitmap.Config.ARGB_8888, true) : originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        eraserUndoStack.clear();
        // The base entry is a separate copy of the unchanged working image. Eraser undo only pops
        // while more than one entry remains, so this base is never popped.
        eraserUndoStack.push(tempErasedBitmap.copy(Bitmap.Config.ARGB_8888, true));
        // 显示橡皮擦分析的参数设置
        eraserToolsContainer.setVisibility(View.VISIBLE);
        turnOffGroup1();
        // 初始化橡皮擦视图
        if (eraserView != null) imageContainer.removeView(eraserView);
        eraserView = new EraserView(this, null);
        imageContainer.addView(eraserView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        eraserView.setVisibility(View.VISIBLE);
        // 设置橡皮擦监听器
        eraserView.setOnEraseListener(new ImageProcessPathConsumer(this,0));
        eraserView.setOnTouchUpdateListener(new ImageProcessPathConsumer(this,1));
        eraserView.setVisibility(View.VISIBLE);
        eraserToolsContainer.setVisibility(View.VISIBLE);
        eraserView.clearCanvas();
        turnOffGroup1();
        // 设置笔刷大小 SeekBar 的监听器
        eraserBrushSizeSeekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this, 1));
    } // 执行橡皮擦操作

    /**
     * 执行智能橡皮擦操作
     */
    private void enterSmartEraserMode() {
        // Same preparation as plain eraser mode: share the original if needed, take an undo
        // snapshot, make a working copy and seed the undo stack with a base entry.
        if (processedBitmap == null) processedBitmap = originalBitmap;
        lastProcessedBitmap = (processedBitmap != null) ? processedBitmap.copy(Bitmap.Config.ARGB_8888, true) : originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        tempErasedBitmap = (processedBitmap != null) ? processedBitmap.copy(Bitmap.Config.ARGB_8888, true) : originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        eraserUndoStack.clear();
        eraserUndoStack.push(tempErasedBitmap.copy(Bitmap.Config.ARGB_8888, true));
        // 显示橡皮擦分析的参数设置
        eraserToolsContainer.setVisibility(View.VISIBLE);
        turnOffGroup1();
        // 初始化橡皮擦视图
        if (eraserView != null) imageContainer.removeView(eraserView);
        eraserView = new EraserView(this, null);
        imageContainer.addView(eraserView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // 设置橡皮擦监听器
        eraserView.setOnEraseListener(new ImageProcessPathConsumer(this,2));
        eraserView.setVisibility(View.VISIBLE);
        eraserToolsContainer.setVisibility(View.VISIBLE);
        eraserView.clearCanvas();
        turnOffGroup1();
        // 设置笔刷大小 SeekBar 的监听器
        eraserBrushSizeSeekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this, 3));
        // Unlike plain eraser entry, this marks the image as modified as soon as the mode is
        // entered.
        isModified = true;
    } // 执行智能橡皮擦操作

    /**
     * 执行去除小点操作
     */
    private void enterSpotsRemoverMode() {
        // The main tools are hidden first so that no other tool can start while the background
        // thread set up below works on processedBitmap.
        turnOffGroup1();

        updateProgressBarVisibility(View.VISIBLE);
        if (processedBitmap == null) {
            // This mode makes a real copy of the original, not a shared reference, so the work
            // that follows does not write into originalBitmap.
            processedBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        // The snapshot is taken before the worker starts, so the base of the spot undo stack is
        // the image as it was on entry.
        lastProcessedBitmap = (processedBitmap != null) ? processedBitmap.copy(Bitmap.Config.ARGB_8888, true) : originalBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // The spot-mode buttons stay disabled until the background removal has finished or failed.
        btnSpotsRemoverDoit.setEnabled(false);
        btnSpotsRemoverExit.setEnabled(false);
        btnSpotsRemoverUndo.setEnabled(false);
        // 启动新线程处理图片
        new Thread(new ImageProcessTask(this,5)).start();
        spotsRemoverUndoStack.clear();
        spotsRemoverUndoStack.push(lastProcessedBitmap.copy(Bitmap.Config.ARGB_8888, true));
        // 显示 spotsRemover 分析的参数设置
        spotsRemoverToolsContainer.setVisibility(View.VISIBLE);
        // 设置笔刷大小 SeekBar 的监听器
        spotsRemoverSizeSeekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this, 2));
    } // 执行去除小点操作

    /**
     * 获取终点坐标
     * @param path 路径
     * @return 终点坐标
     */
    private static float[] getEndPoint(Path path) {
        // PathMeasure with forceClosed false measures only the first contour. Asking for the
        // position at its full length gives the end point of that contour.
        float[] endPoint = new float[2];
        PathMeasure pm = new PathMeasure(path, false);
        pm.getPosTan(pm.getLength(), endPoint, null);
        return endPoint;
    } // 获取终点坐标

    /**
     * 获取智能填充颜色
     * @param eraserPath 橡皮擦路径
     * @param brushSize 笔刷大小
     * @return 智能填充颜色
     */
    private int getSmartFillColor(Path eraserPath, float brushSize) {
        // The background estimate comes from processedBitmap as a whole, not from the area around
        // the stroke.
        int[] colors = askBackAndStrockColor(processedBitmap);
        int backgroundColor = colors[0];
        double mostBrightness = calBrightness(backgroundColor);
        // 320 - 132 = 188. A dominant colour brighter than 188 is taken as light paper and
        // returned directly. Example: (230, 230, 230) has brightness 230 and is returned without
        // sampling.
        if (mostBrightness > 320 - 132) {
            return backgroundColor;
        }
        try {
            // The sample point lies 1.2 brush radii, or 0.6 brush widths, from the stroke.
            // Example: brush 30 gives radius 15 and offset 18.
            float brushRadius = brushSize / 2.0f;
            float brushEdgeOffset = brushRadius * 1.2f;
            int width = processedBitmap.getWidth();
            int height = processedBitmap.getHeight();
            List<Integer> sampledColors = new ArrayList<>();
            PathMeasure pathMeasure = new PathMeasure(eraserPath, false);
            float[] point = new float[2];
            float[] tan = new float[2];
            // Reads the start point and unit tangent of the stroke. Stepping backwards along the
            // tangent by the offset samples just behind where the stroke began, outside the
            // brushed area.
            pathMeasure.getPosTan(0, point, tan);
            float leftX = point[0] - tan[0] * brushEdgeOffset;
            float leftY = point[1] - tan[1] * brushEdgeOffset;
            // Samples only when the point lies inside the bitmap, otherwise the list stays empty.
            if (leftX >= 0 && leftX < width && leftY >= 0 && leftY < height) {
                int leftColor = processedBitmap.getPixel((int)leftX, (int)leftY);
                sampledColors.add(leftColor);
            }
            // With an empty list get(0) throws IndexOutOfBoundsException. The catch then passes
            // control to the dominant-colour fallback at the end.
            int bestColor = sampledColors.get(0);
            if (!sampledColors.isEmpty()) {
                return bestColor;
            }
        } catch (Exception e) {
        }
        // Fallback when the paper is dark and no usable sample was taken: the dominant colour of
        // the whole image.
        return backgroundColor;
    } // 获取智能填充颜色

    /**
     * 获取智能填充颜色（第二种算法）
     * @param eraserPath 橡皮擦路径
     * @param brushSize 笔刷大小
     * @return 智能填充颜色
     */
    private int getSmartFillColor1(Path eraserPath, float brushSize) {
        RectF pathBounds = new RectF();
        eraserPath.computeBounds(pathBounds, true);
        // The dominant colour and its brightness are later used to reject a sampled colour that
        // differs too much from the background.
        int backgroundColor = askBackAndStrockColor(processedBitmap)[0];
        double mostBrightness = calBrightness(backgroundColor);
        float brushRadius = brushSize / 2.0f;
        // Samples lie 0.6 brush widths from the path centre line, just outside the area the brush
        // covers.
        float brushEdgeOffset = brushRadius * 1.2f;
        int width = processedBitmap.getWidth();
        int height = processedBitmap.getHeight();
        List<Integer> sampledColors = new ArrayList<>();
        PathMeasure pathMeasure = new PathMeasure(eraserPath, false);
        float pathLength = pathMeasure.getLength();
        float[] point = new float[2];
        float[] tan = new float[2];
        pathMeasure.getPosTan(0, point, tan);
        float leftX = point[0] - tan[0] * brushEdgeOffset;
        float leftY = point[1] - tan[1] * brushEdgeOffset;
        if (leftX >= 0 && leftX < width && leftY >= 0 && leftY < height) {
            int leftColor = processedBitmap.getPixel((int)leftX, (int)leftY);
            sampledColors.add(leftColor);
        }
        // Walks the path at fractions 0, 1/12 … 11/12 of its length and samples on the side given
        // by rotating the tangent, (-ty, tx), at each point.
        for (int i = 0; i < 12; i++) {
            float distance = pathLength / 12.0f * i;
            pathMeasure.getPosTan(distance, point, tan);
            float perpX = -tan[1] * brushEdgeOffset;
            float perpY = tan[0] * brushEdgeOffset;
            float rightX = point[0] + perpX;
            float rightY = point[1] + perpY;

            int rx = (int)rightX;
            int ry = (int)rightY;

            if (rx >= 0 && rx < width && ry >= 0 && ry < height) {
                int rightColor = processedBitmap.getPixel(rx, ry);
                sampledColors.add(rightColor);
            }
        }
        // One more sample ahead of the end point along the final tangent, so the ring of samples
        // also covers the stroke's end cap.
        pathMeasure.getPosTan(pathLength, point, tan);
        float endPerpX = tan[0] * brushEdgeOffset;
        float endPerpY = tan[1] * brushEdgeOffset;
        float endRightX = point[0] + endPerpX;
        float endRightY = point[1] + endPerpY;
        if (endRightX >= 0 && endRightX < width && endRightY >= 0 && endRightY < height) {
            int endColor = processedBitmap.getPixel((int)endRightX, (int)endRightY);
            sampledColors.add(endColor);
        }
        // Walks back from 11/12 to 0 on the opposite side, (ty, -tx). Together with the first
        // sample this gives up to 26 samples around the stroke.
        for (int i = 11; i >= 0; i--) {
            float distance = pathLength / 12.0f * i;
            pathMeasure.getPosTan(distance, point, tan);
            float perpX = tan[1] * brushEdgeOffset;
            float perpY = -tan[0] * brushEdgeOffset;
            float leftX2 = point[0] + perpX;
            float leftY2 = point[1] + perpY;
            int lx = (int)leftX2;
            int ly = (int)leftY2;
            if (lx >= 0 && lx < width && ly >= 0 && ly < height) {
                int leftColor = processedBitmap.getPixel(lx, ly);
                sampledColors.add(leftColor);
            }
        }
        // If every sample point fell outside the bitmap, the result is white.
        if (sampledColors.isEmpty()) return Color.WHITE;
        Map<Integer, Integer> colorFrequency = new HashMap<>();
        for (int color : sampledColors) {
            colorFrequency.put(color, colorFrequency.getOrDefault(color, 0) + 1);
        }
        int mostFrequentColor = -1;
        int maxFrequency = 0;
        // If any exact colour occurs at least twice, the most frequent exact colour is returned.
        // Grouping is only used when every sample is different.
        boolean noDuplicates = true;
        for (Map.Entry<Integer, Integer> entry : colorFrequency.entrySet()) {
            if (entry.getValue() > maxFrequency) {
                maxFrequency = entry.getValue();
                mostFrequentColor = entry.getKey();
            }
            if (entry.getValue() > 1) {
                noDuplicates = false;
            }
        }
        if (!noDuplicates && mostFrequentColor != -1) {
            return mostFrequentColor;
        }
        // Greedy grouping: each unassigned sample starts a group and takes every later unassigned
        // sample whose Color.luminance (0..1) is within 0.15 of it.
        List<List<Integer>> colorGroups = new ArrayList<>();
        boolean[] processed = new boolean[sampledColors.size()];
        for (int i = 0; i < sampledColors.size(); i++) {
            if (processed[i]) continue;
            List<Integer> group = new ArrayList<>();
            group.add(sampledColors.get(i));
            processed[i] = true;
            float hue1 = Color.luminance(sampledColors.get(i));
            for (int j = i + 1; j < sampledColors.size(); j++) {
                if (processed[j]) continue;
                float hue2 = Color.luminance(sampledColors.get(j));
                if (Math.abs(hue1 - hue2) < 0.15) {
                    group.add(sampledColors.get(j));
                    processed[j] = true;
                }
            }
            colorGroups.add(group);
        }
        // The largest group wins. On a tie the earlier group is kept, because only a strictly
        // larger size replaces it.
        List<Integer> largestGroup = new ArrayList<>();
        for (List<Integer> group : colorGroups) {
            if (group.size() > largestGroup.size()) {
                largestGroup = group;
            }
        }
        int resultColor;
        if (!largestGroup.isEmpty()) {
            // The channels are summed in longs and averaged with integer division. Alpha is
            // dropped, and Color.rgb builds an opaque result.
            long sumR = 0, sumG = 0, sumB = 0;
            for (int color : largestGroup) {
                sumR += ImageUtils.ColorRed(color);
                sumG += ImageUtils.ColorGreen(color);
                sumB += ImageUtils.ColorBlue(color);
            }
            int avgR = (int)(sumR / largestGroup.size());
            int avgG = (int)(sumG / largestGroup.size());
            int avgB = (int)(sumB / largestGroup.size());
            resultColor = Color.rgb(avgR, avgG, avgB);
        } else {
            resultColor = sampledColors.get(0);
        }
        double brightnessValue = calBrightness(resultColor);
        double difference = Math.abs(brightnessValue - mostBrightness);
        // The averaged colour is rejected when its brightness is more than 30 (on 0..255) away
        // from the dominant colour. Example: dominant 200 and average 160 differ by 40, so the
        // dominant colour is returned.
        if (difference > 30) {
            return backgroundColor;
        } else {
            return resultColor;
        }
    } // 获取智能填充颜色（第二种算法）

    /**
     * 获取起始点坐标
     * @param path 路径
     * @return 起始点坐标
     */
    private static float[] getStartPoint(Path path) {
        // Position at distance 0 of the first contour. The tangent is not requested.
        float[] startPoint = new float[2];
        PathMeasure pm = new PathMeasure(path, false);
        pm.getPosTan(0, startPoint, null);
        return startPoint;
    } // 获取起始点坐标

    /**
     * 隐藏视口
     */
    private void hideFloatingViewport() {
        // The container is hidden before its bitmap is recycled and then the drawable is cleared,
        // so the view no longer holds a recycled bitmap when it draws next.
        floatingViewportContainer.setVisibility(View.GONE);
        Drawable drawable = floatingViewport.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        floatingViewport.setImageDrawable(null);
    } // 隐藏视口

    /**
     * 初始化视图组件
     */
    private void initViews() {
        // Every findViewById result is used later without a null check, so each of these ids must
        // exist in activity_image_process.
        bigImageView = findViewById(R.id.image_view);
        testProcessButton = findViewById(R.id.test_button);
        doneButton = findViewById(R.id.done_button);

        btnProcessAuto = findViewById(R.id.btn_process_auto);
        btnProcessAuto2 = findViewById(R.id.btn_process_auto2);
        // 隐藏第二个AutoAlignment按钮
        btnProcessAuto2.setVisibility(View.GONE);
        btnProcessBw = findViewById(R.id.btn_process_bw);
        btnProcessBrighten = findViewById(R.id.btn_process_brighten);
        btnProcessOriginal = findViewById(R.id.btn_process_original);
        btnProcessVivid = findViewById(R.id.btn_process_vivid);
        btnProcessStraighten = findViewById(R.id.btn_process_straighten);
        progressBar = findViewById(R.id.progress_bar);
        // Banner ad container
        bannerAdContainer = findViewById(R.id.hw_banner_ad_process);

        brightnessSliderContainer = findViewById(R.id.brightness_slider_container);
        brightnessSeekBar = findViewById(R.id.brightness_seekbar);
        brightnessPlusBtn = findViewById(R.id.brightness_plus_btn);
        brightnessMinusBtn = findViewById(R.id.brightness_minus_btn);
        brightnessPercentageText = findViewById(R.id.brightness_percentage_text);

        // 创建一个 FrameLayout 作为 bigImageView 的父容器
        imageContainer = new FrameLayout(this);
        // 替换 bigImageView 为 imageContainer
        ViewGroup parent = (ViewGroup) bigImageView.getParent();
        int index = parent.indexOfChild(bigImageView);
        parent.removeViewAt(index);
        imageContainer.addView(bigImageView);
        parent.addView(imageContainer, index);
        // Rotate, Straighten
        btnProcessRotate = findViewById(R.id.btn_process_rotate);
        cropToolsContainer = findViewById(R.id.crop_tools_container);
        btnCropCancel = findViewById(R.id.btn_crop_cancel);
        btnCropConfirm = findViewById(R.id.btn_crop_confirm);
        btnRotateLeft = findViewById(R.id.btn_rotate_left);

        // Eraser, SPotsRemover
        btnProcessEraser = findViewById(R.id.btn_process_eraser);
        btnProcessSmartEraser = findViewById(R.id.btn_process_smart_eraser);
        eraserToolsContainer = findViewById(R.id.eraser_tools_container);
        eraserBrushSizeSeekBar = findViewById(R.id.eraser_brush_size_seekbar);
        eraserBrushSizeText = findViewById(R.id.eraser_brush_size_text);
        btnEraserCancel = findViewById(R.id.btn_eraser_cancel);
        btnEraserConfirm = findViewById(R.id.btn_eraser_confirm);
        btnProcessSpotsRemover = findViewById(R.id.btn_process_remover);
        spotsRemoverToolsContainer = findViewById(R.id.spotsRemover_tools_container);
        spotsRemoverSizeSeekBar = findViewById(R.id.spotsRemover_size_seekbar);
        spotsRemoverSizeText = findViewById(R.id.spotsRemover_size_text);
        btnSpotsRemoverDoit = findViewById(R.id.btn_spotsRemover_doit);
        btnSpotsRemoverExit = findViewById(R.id.btn_spotsRemover_exit);
        btnSpotsRemoverUndo = findViewById(R.id.btn_spotsRemover_undo);
        btnProcessUndo = findViewById(R.id.process_undo);
        btnEraserUndo = findViewById(R.id.btn_eraser_undo);

        // 初始化浮动视口
        int viewportSize = (int) (getResources().getDisplayMetrics().widthPixels / 4 * 1.6f);
        floatingViewportContainer = new FrameLayout(this);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(viewportSize, viewportSize);
        floatingViewportContainer.setLayoutParams(containerParams);
        floatingViewportContainer.setVisibility(View.GONE);
        // A transparent fill with a dark grey 4 px border and 20 px corners frames the magnifier
        // image.
        floatingViewportContainer.setBackground(createRoundedBorderDrawable(20, Color.DKGRAY, 4, Color.TRANSPARENT));
        floatingViewport = new ImageView(this);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // 10dp of padding keeps the magnified image inside the rounded border. The light grey
        // background fills the padding area.
        int paddingPx = (int) (10 * getResources().getDisplayMetrics().density);
        floatingViewport.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        floatingViewport.setLayoutParams(imageParams);
        floatingViewport.setScaleType(ImageView.ScaleType.FIT_CENTER);
        floatingViewport.setBackgroundColor(Color.LTGRAY);
        floatingViewportContainer.addView(floatingViewport);
        // Added to the wrapper right after the image. Overlays added later, such as the crop and
        // eraser views, stack above it.
        imageContainer.addView(floatingViewportContainer);
    } // 初始化所有视图组件

    /**
     * 初始化图片显示
     */
    private void initializeImageDisplay() {
        // Nothing is reset when neither bitmap exists.
        if (originalBitmap != null || processedBitmap != null) {
            // MATRIX scale type with an identity matrix draws the bitmap unscaled from the
            // top-left corner. The eraser and crop code map touches back through getImageMatrix,
            // so they depend on this matrix.
            bigImageView.setScaleType(ImageView.ScaleType.MATRIX);
            bigImageView.setImageMatrix(new Matrix());
            // Puts the brightness slider back to the neutral midpoint and hides it, so a newly
            // shown image starts with no pending brightness change.
            if (brightnessSeekBar != null) brightnessSeekBar.setProgress(50);
            if (brightnessPercentageText != null) brightnessPercentageText.setText("0%");
            if (brightnessSliderContainer != null) brightnessSliderContainer.setVisibility(View.GONE);
        }
    } // 初始化图片显示

    /**
     * 判断点是否在路径附近
     * @param x 点x坐标
     * @param y 点y坐标
     * @param pathMeasure 路径测量对象
     * @param pathLength 路径长度
     * @param threshold 阈值
     * @return 是否在路径附近
     */
    private boolean isPointNearPathFast(int x, int y, PathMeasure pathMeasure,
                                        float pathLength, float threshold) {
        float[] pos = new float[2];
        // The number of samples grows with path length, one per 10 units, and is clamped to
        // 10..50. Example: length 300 gives 30 steps and 31 positions including both ends.
        int sampleCount = Math.min(50, Math.max(10, (int)(pathLength / 10)));
        float minDistanceSq = Float.MAX_VALUE;
        for (int i = 0; i <= sampleCount; i++) {
            float distance = pathLength / sampleCount * i;
            pathMeasure.getPosTan(distance, pos, null);
            float dx = x - pos[0];
            float dy = y - pos[1];
            // Squared distances avoid a square root. The threshold is squared to match.
            float distanceSq = dx * dx + dy * dy;
            if (distanceSq < minDistanceSq) {
                minDistanceSq = distanceSq;
            }
            // Returns as soon as any sample is close enough. The check after the loop only repeats
            // the same test on the smallest distance found.
            if (distanceSq <= threshold * threshold) {
                return true;
            }
        }
        return minDistanceSq <= threshold * threshold;
    } // 判断点是否在路径附近

    /**
     * 显示第二种自动处理的结果
     */
    private void onAutoProcess2Finished() {
        // Runs on the UI thread after the second automatic process. A null result leaves the view
        // unchanged and only shows a failure toast.
        if (processedBitmap != null) {
            bigImageView.setImageBitmap(processedBitmap);
            Toast.makeText(ImageProcessActivity.this, "图片处理完成", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ImageProcessActivity.this, "图片处理失败", Toast.LENGTH_SHORT).show();
        }
    }
    

    /**
     * 第二种自动处理失败提示
     */
    private void onAutoProcess2Failed(Exception e) {
        Toast.makeText(ImageProcessActivity.this, "图片处理失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }
    

    /**
     * 自动处理图片（第二种算法）
     */
    private void runAutoProcess2() {
        // Runs on a worker thread and always starts from originalBitmap, so edits made before are
        // not part of the input. No undo snapshot is taken.
        try {
            // setProcessedBitmap recycles the previous processedBitmap unless it is the same
            // object as the new result or originalBitmap.
            setProcessedBitmap(ImageUtils.autoProcessBitmap2(originalBitmap));
            isModified = true;
            // On success ImageProcessTask with selector 4 is posted to the UI thread. On any
            // exception ImageProcessErrorTask with selector 1 is posted instead.
            runOnUiThread(new ImageProcessTask(this, 4));
        } catch (Exception e) {
            runOnUiThread(new ImageProcessErrorTask(this, e, 1));
        }
    }
    

    /**
     * 去污第一步完成后更新界面
     */
    private void onBackgroundRemovalFinished() {
        // Always hides the progress bar and re-enables the spot-mode buttons first, whether or not
        // a result was produced.
        updateProgressBarVisibility(View.GONE);
        btnSpotsRemoverDoit.setEnabled(true);
        btnSpotsRemoverExit.setEnabled(true);
        btnSpotsRemoverUndo.setEnabled(true);
        if (processedBitmap != null) {
            bigImageView.setImageBitmap(processedBitmap);
            isModified = true;
            // 提示用户继续去除小点
            Toast.makeText(ImageProcessActivity.this,"去污完成了第一步，可继续去除小污点", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(ImageProcessActivity.this, "去污第一步失败", Toast.LENGTH_SHORT).show();
            // Restores the snapshot taken on spot-mode entry, so a null result does not leave
            // processedBitmap empty.
            processedBitmap = lastProcessedBitmap;
        }
    }
    

    /**
     * 去污第一步失败提示
     */
    private void onBackgroundRemovalFailed(Exception e) {
        updateProgressBarVisibility(View.GONE);
        btnSpotsRemoverDoit.setEnabled(true);
        btnSpotsRemoverExit.setEnabled(true);
        btnSpotsRemoverUndo.setEnabled(true);
        Toast.makeText(ImageProcessActivity.this, "去污第一步失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }
    

    /**
     * 后台执行去污第一步
     */
    private void runBackgroundRemoval() {
        // Runs on a worker thread and writes processedBitmap without synchronisation. Two steps
        // run in order, each falling back to originalBitmap when processedBitmap is null.
        try {
            // 补齐页面边角
            processedBitmap = ImageUtils.removeEdges((processedBitmap != null ? processedBitmap : originalBitmap), 4);
            // 去掉背景图案和污点
            processedBitmap = OpenCVUtil.removeBackgroundCV((processedBitmap != null ? processedBitmap : originalBitmap), 2.0);
            // On success ImageProcessTask selector 3 goes to the UI thread. On failure
            // ImageProcessErrorTask selector 0 goes instead, and processedBitmap keeps whatever
            // the last finished step produced.
            runOnUiThread(new ImageProcessTask(this, 3));
        } catch (Exception e) {
            runOnUiThread(new ImageProcessErrorTask(this, e, 0));
        }
    }
    

    /**
     * 向左旋转90度
     */
    private void onRotateLeftClick(View v) {
        // 旋转操作
        Bitmap bitmap = (processedBitmap != null) ? processedBitmap : originalBitmap;
        // Rotating by -90 degrees turns the image a quarter turn counter-clockwise and swaps its
        // dimensions: 3000x4000 becomes 4000x3000. No undo snapshot is taken.
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(-90f);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The old bitmap is replaced without being recycled. It may still be
            // lastProcessedBitmap or originalBitmap.
            processedBitmap = rotated;
            bigImageView.setImageBitmap(processedBitmap);
            isModified = true;
        }
    }
    

    /**
     * 撤销处理
     */
    private void onUndoClick(View v) {
        // 撤销上一步并重绘图片
        if (lastProcessedBitmap != null) {
            // Undo has a single level. The snapshot becomes the current image, and clearing it
            // means a second press reports that nothing is left to undo instead of swapping back
            // and forth.
            processedBitmap = lastProcessedBitmap;
            bigImageView.setImageBitmap(processedBitmap);
            lastProcessedBitmap = null; // 避免多次连续回退
            Toast.makeText(ImageProcessActivity.this, "已回退上一步", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ImageProcessActivity.this, "无上一步可回退", Toast.LENGTH_SHORT).show();
        }
    }
    

    /**
     * 污点清理完成后更新界面
     */
    private void onSpotsCleanFinished() {
        // 去污第二步完成
        updateProgressBarVisibility(View.GONE);
        // These buttons were disabled by onSpotsRemoverDoitClick. Both this handler and the
        // failure handler turn them back on.
        btnSpotsRemoverDoit.setEnabled(true);
        btnSpotsRemoverExit.setEnabled(true);
        btnSpotsRemoverUndo.setEnabled(true);
        if (processedBitmap != null) {
            isModified = true;
            bigImageView.setImageBitmap(processedBitmap);
            Toast.makeText(ImageProcessActivity.this, "污点清理完成", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ImageProcessActivity.this, "污点清理失败", Toast.LENGTH_SHORT).show();
        }
    }
    

    /**
     * 污点清理失败提示
     */
    private void onSpotsCleanFailed(Exception e) {
        // 处理错误
        updateProgressBarVisibility(View.GONE);
        btnSpotsRemoverDoit.setEnabled(true);
        btnSpotsRemoverExit.setEnabled(true);
        btnSpotsRemoverUndo.setEnabled(true);
        Toast.makeText(ImageProcessActivity.this, "污点清理失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }
    

    /**
     * 后台清理小污点
     */
    private void runSpotsClean() {
        // 去除小点操作
        try {
            // Runs on a worker thread. The stack is rebuilt each run so that it holds the image
            // before this clean and then the image after it, and undo returns to the state before
            // the latest clean.
            spotsRemoverUndoStack.clear();
            spotsRemoverUndoStack.push(processedBitmap.copy(Bitmap.Config.ARGB_8888, true));
            // The slider is read from the worker thread. Its progress value is passed straight
            // through as the clean level.
            int selectedLevel = spotsRemoverSizeSeekBar.getProgress();
            Bitmap newBitmap = OpenCVUtil.removeSmallSpotsCV3(processedBitmap, selectedLevel);
            // The previous bitmap is recycled only if the clean returned a new object. Its
            // pre-clean state survives as the copy already pushed onto the stack.
            if (processedBitmap != null && processedBitmap != newBitmap && !processedBitmap.isRecycled()) {
                processedBitmap.recycle();
            }
            processedBitmap = newBitmap;
            spotsRemoverUndoStack.push(processedBitmap.copy(Bitmap.Config.ARGB_8888, true));
            // On success ImageProcessTask selector 9 goes to the UI thread. On failure
            // ImageProcessErrorTask selector 3 goes instead.
            runOnUiThread(new ImageProcessTask(this, 9));
        } catch (Exception e) {
            runOnUiThread(new ImageProcessErrorTask(this, e, 3));
        }
    }
    

    /**
     * 执行小污点清理
     */
    private void onSpotsRemoverDoitClick(View v) {
        // Reports an analytics event, shows progress and disables the spot-mode buttons before
        // starting the worker, so the user cannot start a second clean or undo during this one.
        Analytics analytics = Analytics.getInstance(this);
        analytics.report(Analytics.createEvent(1,"access_dust"));
        updateProgressBarVisibility(View.VISIBLE);
        btnSpotsRemoverDoit.setEnabled(false);
        btnSpotsRemoverExit.setEnabled(false);
        btnSpotsRemoverUndo.setEnabled(false);
        // 启动新线程处理图片
        new Thread(new ImageProcessTask(this,0)).start();
    }
    

    /**
     * 进入裁剪旋转模式
     */
    private void onRotateModeClick(View v) {
        // 启动裁剪、旋转和拉直设置
        enterCropMode();
        Toast.makeText(this, "进入裁剪旋转模式，拖动角点调整，拖动手柄旋转", Toast.LENGTH_SHORT).show();
    }
    

    /**
     * 确认裁剪
     */
    private void onCropConfirmClick(View v) {
        // 统计点击裁剪按钮事件
        Analytics analytics = Analytics.getInstance(this);
        analytics.report(Analytics.createEvent(1, "access_crop"));
        // 隐藏裁剪UI元素
        cropToolsContainer.setVisibility(View.GONE);

        // 校验 processedBitmap
        if (processedBitmap == null) {
            return;
        }

        // 获取图片矩阵
        Matrix matrix = new Matrix();
        // invert() returns false for a matrix that cannot be inverted, for example one with zero
        // scale. The corners then cannot be mapped into bitmap space and a toast is shown instead.
        if (bigImageView.getImageMatrix().invert(matrix)) {
            // 获取裁剪点 (映射到 processedBitmap 坐标系)
            Point[] mappedPoints = new Point[4];
            // The four corner PointF objects are flattened into [x0, y0, x1, y1, …] because
            // mapPoints works on such a float array in place.
            float[] pointsArray = new float[8];
            for (int i = 0; i < 4; i++) {
                PointF p = cropView.cornerPoints[i];
                pointsArray[i * 2] = p.x;
                pointsArray[i * 2 + 1] = p.y;
            }
            matrix.mapPoints(pointsArray);
            for (int i = 0; i < 4; i++) {
                // Mapped coordinates are truncated to whole pixels before
                // ImageUtils.bilinearMapBySize receives the quadrilateral.
                mappedPoints[i] = new Point((int) pointsArray[i * 2], (int) pointsArray[i * 2 + 1]);
            }

            // 执行裁剪逻辑
            processedBitmap = ImageUtils.bilinearMapBySize(processedBitmap, mappedPoints, new Size(0, 0));
            bigImageView.setImageBitmap(processedBitmap);
            // The result is shown with an identity matrix, so the cropped bitmap appears unscaled
            // from the top-left corner.
            bigImageView.setImageMatrix(new Matrix());
        } else {
            Toast.makeText(this, "无法计算图像变换，裁剪失败", Toast.LENGTH_SHORT).show();
        }

        // 隐藏裁剪视图，恢复主界面，并标记已修改
        cropView.setVisibility(View.GONE);
        turnOnGroup1();
        isModified = true;
    }
    

    /**
     * 取消裁剪
     */
    private void onCropCancelClick(View v) {
        // 取消裁剪,恢复图像
        cropView.setVisibility(View.GONE);
        cropToolsContainer.setVisibility(View.GONE);
        bigImageView.setImageBitmap(processedBitmap);
        turnOnGroup1();
    }
    

    /**
     * 恢复原图显示
     */
    private void onOriginalClick(View v) {
        // 应用亮度调整
        applyBrightnessAdjustment();

        // 保存当前状态用于撤销
        if (processedBitmap != null) {
            // Snapshots the current edit so that the main undo can return from the original to it.
            lastProcessedBitmap = processedBitmap.copy(Bitmap.Config.ARGB_8888, true);
        } else if (originalBitmap != null) {
            lastProcessedBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (originalBitmap != null) {
            bigImageView.setImageBitmap(originalBitmap);
            // processedBitmap now points at the same object as originalBitmap, not a copy.
            processedBitmap = originalBitmap;
            Toast.makeText(ImageProcessActivity.this, "已恢复原图", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ImageProcessActivity.this, "没有原始图片可恢复", Toast.LENGTH_SHORT).show();
        }
        brightnessSliderContainer.setVisibility(View.GONE); // 隐藏亮度滑块
        isModified = true;
    }
    

    /**
     * 显示自动处理结果
     */
    private void onAutoProcessFinished() {
        // 设置处理后的图片到视图
        bigImageView.setImageBitmap(processedBitmap);
        Toast.makeText(ImageProcessActivity.this, "自动处理完成", Toast.LENGTH_SHORT).show();
        brightnessSliderContainer.setVisibility(View.GONE); // 隐藏亮度滑块
    }
    

    /**
     * 提示先加载图片
     */
    private void onNoImageLoaded() {
        Toast.makeText(ImageProcessActivity.this, "请先加载图片", Toast.LENGTH_SHORT).show();
    }
    

    /**
     * 启动橡皮擦
     */
    private void onEraserClick(View v) {
        // 统计点击橡皮擦按钮事件
        Analytics analytics = Analytics.getInstance(this);
        analytics.report(Analytics.createEvent(1, "access_eraser"));

        // 启动橡皮擦设置
        enterEraserMode();
    }
    

    /**
     * 自动处理失败提示
     */
    private void onAutoProcessFailed(Exception e) {
        // 处理异常
        Toast.makeText(ImageProcessActivity.this, "自动处理失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }
    

    /**
     * 自动处理结束，恢复按钮
     */
    private void onAutoProcessCompleted() {
        // 任务结束，
        updateProgressBarVisibility(View.GONE);
        setEnableGroup1();
    }
    

    /**
     * 执行自动分析
     */
    private void runAutoProcess() {
        // 执行自动，取最后一组opencv算法的分析
        try {
            // Runs on a worker thread. Without an original image, selector 7 is posted instead of
            // processing.
            if (originalBitmap != null) {
                // setLastProcessedBitmap recycles the previous snapshot before storing this new
                // copy as the undo state.
                setLastProcessedBitmap((processedBitmap != null ? processedBitmap : originalBitmap).copy(Bitmap.Config.ARGB_8888, true));
                // setProcessedBitmap recycles the old processedBitmap unless
                // ImageUtils.autoProcessBitmap returns the same object or it is originalBitmap. The
                // input was read before it is recycled.
                setProcessedBitmap(ImageUtils.autoProcessBitmap(ImageProcessActivity.this, (processedBitmap != null ? processedBitmap : originalBitmap)));
                runOnUiThread(new ImageProcessTask(this, 6));
                isModified = true;
            }else {
                runOnUiThread(new ImageProcessTask(this, 7));
            }
        } catch (Exception e) {
            runOnUiThread(new ImageProcessErrorTask(this, e, 2));
        } finally {
            // Selector 8 is posted in finally, so it runs after success, after the no-image case
            // and after failure. This follows selector 6, 7 or error selector 2 respectively.
            runOnUiThread(new ImageProcessTask(this, 8));
        }
    }
    

    /**
     * 第一种自动处理
     */
    private void onAutoClick(View v) {
        // The analytics event and the brightness commit happen on the UI thread before the main
        // tools are disabled and the worker starts.
        Analytics analytics = Analytics.getInstance(this);
        analytics.report(Analytics.createEvent(1, "access_auto"));
        applyBrightnessAdjustment();
        updateProgressBarVisibility(View.VISIBLE);
        setUnEnableGroup1();

        // 启动新线程执行自动处理
        new Thread(new ImageProcessTask(this,1)).start();
    }
    

    /**
     * 新做AutoAlignment
     */
    private void onAuto2Click(View v) {
        // 点击
        Analytics analytics = Analytics.getInstance(this);
        analytics.report(Analytics.createEvent(1,"access_auto"));
        // Any open brightness preview is committed before the second automatic process starts.
        // That process reads originalBitmap and so does not use the committed result.
        applyBrightnessAdjustment();
        if (originalBitmap != null) {
            autoProcessImage2();
            brightnessSliderContainer.setVisibility(View.GONE); // 隐藏亮度滑块
            Toast.makeText(ImageProcessActivity.this, "自动处理完成", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ImageProcessActivity.this, "请先加载图片", Toast.LENGTH_SHORT).show();
        }
        brightnessSliderContainer.setVisibility(View.GONE); // 隐藏亮度滑块
        isModified = true;
    }
    

    /**
     * 应用黑白效果
     */
    private void onBlackWhiteClick(View v) {
        // 点击
        Analytics analytics = Analytics.getInstance(this);
        analytics.report(Analytics.createEvent(1,"access_blackwhite"));
        applyBrightnessAdjustment();
        if (originalBitmap != null) {
            // Snapshot for the main undo, then ImageUtils.toBlackAndWhite replaces processedBitmap
            // with its result for the current image.
            lastProcessedBitmap = (processedBitmap != null ? processedBitmap : originalBitmap).copy(Bitmap.Config.ARGB_8888, true);
            processedBitmap = ImageUtils.toBlackAndWhite((processedBitmap != null ? processedBitmap : originalBitmap));
            bigImageView.setImageBitmap(processedBitmap);
            Toast.makeText(ImageProcessActivity.this, "已应用黑白效果", Toast.LENGTH_SHORT).show();
        }
        brightnessSliderContainer.setVisibility(View.GONE); // 隐藏亮度滑块
        isModified = true;
    }
    

    /**
     * 应用清晰效果
     */
    private void onVividClick(View v) {
        // 点击
        Analytics analytics = Analytics.getInstance(this);
        analytics.report(Analytics.createEvent(1,"access_vivid"));
        applyBrightnessAdjustment();
        if (originalBitmap != null) {
            // Snapshot for the main undo, then OpenCVUtil.vividImage2 replaces processedBitmap
            // with its result for the current image.
            lastProcessedBitmap = (processedBitmap != null ? processedBitmap : originalBitmap).copy(Bitmap.Config.ARGB_8888, true);
            processedBitmap = OpenCVUtil.vividImage2((processedBitmap != null ? processedBitmap : originalBitmap));
            bigImageView.setImageBitmap(processedBitmap);
            Toast.makeText(ImageProcessActivity.this, "已应用清晰效果", Toast.LENGTH_SHORT).show();
        }
        brightnessSliderContainer.setVisibility(View.GONE); // 隐藏亮度滑块
        isModified = true;
    }
    

    /**
     * 应用拉直效果
     */
    private void onStraightenClick(View v) {
        // The whole handler is in one try block, so any exception from the processing calls ends
        // with a toast and leaves processedBitmap unchanged.
        try {
            // 点击
            Analytics analytics = Analytics.getInstance(this);
            analytics.report(Analytics.createEvent(1,"access_straighten"));
            applyBrightnessAdjustment();
            if (originalBitmap != null) {
                lastProcessedBitmap = (processedBitmap != null ? processedBitmap : originalBitmap).copy(Bitmap.Config.ARGB_8888, true);
                Bitmap bitmap = (processedBitmap != null ? processedBitmap : originalBitmap);
                if (bitmap != null) {
                    int height = bitmap.getHeight();
                    int width = bitmap.getWidth();
                    List<org.opencv.core.Point> ansUp = PageCurves.topCurve(bitmap);
                    List<org.opencv.core.Point> ansDown = PageCurves.bottomCurve(bitmap);
                    // A null upper point list is replaced by a flat line at y = 0 with one point
                    // per pixel column. Example: a 1000 px wide image gives points (0,0) …
                    // (999,0).
                    if(ansUp == null) {
                        List<org.opencv.core.Point> points = new ArrayList<>();
                        for (int i = 0; i < width; i++) {
                            points.add(new org.opencv.core.Point(i, 0.0));
                        }
                        ansUp = points;
                    }
                    Bitmap newImg = PageFlattener.flatten(bitmap, ansUp, ansDown);
                    processedBitmap=newImg;
                }
                // Shows the result. isModified is set only if no exception was thrown before that
                // point.
                bigImageView.setImageBitmap(processedBitmap);
                Toast.makeText(ImageProcessActivity.this, "已应用拉直效果", Toast.LENGTH_SHORT).show();
            }
            brightnessSliderContainer.setVisibility(View.GONE); // 隐藏亮度滑块
            isModified = true;
        }catch (Exception e){
            Toast.makeText(ImageProcessActivity.this, "拉直无效", Toast.LENGTH_SHORT).show();
        }
    }
    

    /**
     * 显示或隐藏亮度调节
     */
    private void onBrightenClick(View v) {
        // 点击
        Analytics analytics = Analytics.getInstance(this);
        analytics.report(Analytics.createEvent(1,"access_brighten"));
        // Without an image this only shows a toast, yet isModified is still set at the end.
        if (originalBitmap != null) {
            // Pressing while the slider is open closes it and commits any preview into
            // processedBitmap. Pressing while it is closed takes an undo snapshot and opens it.
            if (brightnessSliderContainer.getVisibility() == View.VISIBLE) {
                if (brightnessPreview != null) {
                    processedBitmap = brightnessPreview.copy(Bitmap.Config.ARGB_8888, true);
                    brightnessPreview = null;
                }
            } else {
                lastProcessedBitmap = (processedBitmap != null ? processedBitmap : originalBitmap).copy(Bitmap.Config.ARGB_8888, true);
            }
            // The visibility is toggled after the branch above, so the test just after it sees the
            // new state.
            brightnessSliderContainer.setVisibility(brightnessSliderContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            if (brightnessSliderContainer.getVisibility() == View.VISIBLE) {
                // On opening the slider, it and its label are reset to the neutral midpoint, so
                // each brightness session starts from no change.
                brightnessSeekBar.setProgress(50);
                brightnessPercentageText.setText("0%");
            }
        } else {
            Toast.makeText(ImageProcessActivity.this, "请先加载图片", Toast.LENGTH_SHORT).show();
        }
        isModified = true;
    }
    

    /**
     * 亮度加一
     */
    private void onBrightnessPlusClick(View v) {
        // Steps up by one, stopping at 100. Setting the progress from code also notifies the
        // slider's change listener, so the preview updates as if the slider had been dragged.
        int progress = brightnessSeekBar.getProgress();
        if (progress < 100) {
            brightnessSeekBar.setProgress(progress + 1);
        }
    }
    

    /**
     * 启动智能橡皮擦
     */
    private void onSmartEraserClick(View v) {
        // 统计点击智能橡皮擦按钮事件
        Analytics analytics = Analytics.getInstance(this);
        analytics.report(Analytics.createEvent(1, "access_smarteraser"));
        // 启动智能橡皮擦设置
        enterSmartEraserMode();
    }
    

    /**
     * 亮度减一
     */
    private void onBrightnessMinusClick(View v) {
        // Steps down by one, stopping at 0. The slider listener receives this change as well.
        int progress = brightnessSeekBar.getProgress();
        if (progress > 0) {
            brightnessSeekBar.setProgress(progress - 1);
        }
    }
    

    /**
     * 显示页面分析结果
     */
    private void onTestClick(View v){
        Bitmap bmap = processedBitmap;
        if(bmap==null){
            bmap = originalBitmap;
        }
        // Analyses processedBitmap, or the original if no edit exists. The four result values are
        // shown as line count, text height, orientation flag and text-or-image flag.
        int[] mes = ImageUtils.askPageLinesAndTextHight(bmap);
        Toast.makeText(ImageProcessActivity.this, "文字行数="+mes[0]+", 文字高度="+mes[1]
                +", 横0竖1="+mes[2]+", 文字0图像1="+mes[3], Toast.LENGTH_LONG).show();
    }

    /**
     * 保存并退出
     */
    private void onDoneClick(View v){
        // A brightness preview still open is committed first, so the saved image is the one shown.
        // saveOrFinish already calls finish(). Hiding the slider afterwards only changes a view on
        // an activity that is closing.
        applyBrightnessAdjustment();
        saveOrFinish();
        brightnessSliderContainer.setVisibility(View.GONE); // 隐藏亮度滑块
    }

    /**
     * 橡皮擦撤销
     */
    private void onEraserUndoClick(View v) {
        // The top entry is popped and the new top is copied. The copy keeps later strokes from
        // drawing into stack entries.
        if (eraserUndoStack.size() > 1) {
            eraserUndoStack.pop();
            tempErasedBitmap = eraserUndoStack.peek().copy(Bitmap.Config.ARGB_8888, true);
            bigImageView.setImageBitmap(tempErasedBitmap);
        } else {
            Toast.makeText(ImageProcessActivity.this, "No more undo steps", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 确认橡皮擦
     */
    private void onEraserConfirmClick(View v) {
        turnOnGroup1();
        // The working bitmap becomes processedBitmap without a copy, so both fields refer to the
        // same object after confirm.
        processedBitmap = tempErasedBitmap;
        eraserView.clearCanvas();
        eraserView.setVisibility(View.GONE);
        eraserToolsContainer.setVisibility(View.GONE);
        // Clearing the stack ends this eraser session's history. Entering the mode again seeds a
        // new base entry.
        eraserUndoStack.clear();
    }

    /**
     * 取消橡皮擦，恢复上一步图片
     */
    private void onEraserCancelClick(View v) {
        turnOnGroup1();
        // Restores a copy of the snapshot taken on entry. lastProcessedBitmap itself is kept, so
        // the main undo can still use it.
        processedBitmap = lastProcessedBitmap.copy(Bitmap.Config.ARGB_8888, true);
        bigImageView.setImageBitmap(processedBitmap);
        eraserView.clearCanvas();
        eraserView.setVisibility(View.GONE);
        eraserToolsContainer.setVisibility(View.GONE);
    }

    /**
     * 启动去污
     */
    private void onSpotsRemoverClick(View v) {
        // 启动去灰点设置
        enterSpotsRemoverMode();
    }

    /**
     * 去污撤销
     */
    private void onSpotsRemoverUndoClick(View v) {
        // Undo is allowed only while more than one entry exists, so the bottom entry, the image
        // before the latest clean, remains.
        if (spotsRemoverUndoStack.size() > 1) {
            spotsRemoverUndoStack.pop();
            // Copying the new top keeps the stack entry separate from later changes to
            // processedBitmap.
            processedBitmap = spotsRemoverUndoStack.peek().copy(Bitmap.Config.ARGB_8888, true);
            bigImageView.setImageBitmap(processedBitmap);
        } else {
            Toast.makeText(ImageProcessActivity.this, "No more undo steps", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 退出去污
     */
    private void onSpotsRemoverExitClick(View v) {
        // Leaves processedBitmap as it is, so the current spot-clean result stays in effect after
        // leaving the mode.
        turnOnGroup1();
        spotsRemoverToolsContainer.setVisibility(View.GONE);
        spotsRemoverUndoStack.clear();
    }

    /**
     * 加载原图和编辑后的图片
     */
    private void loadImage() {
        // The index selects an entry in the shared ImageRepository list. A missing extra gives -1
        // and closes the activity.
        imagePosition = getIntent().getIntExtra("imagePosition", -1);
        if (imagePosition >= 0) {
            ImageRepository repository = ImageRepository.getInstance();
            ImageUriPair pair = repository.getImageUriPairs().get(imagePosition);
            originalImageUri = pair.getOriginalUri();
            editedImageUri = pair.getEditedUri();

            // 加载原始Bitmap
            String originalImagePath = originalImageUri.getPath();
            try (InputStream originalIs = getContentResolver().openInputStream(originalImageUri)) {
                BitmapFactory.Options originalOptions = new BitmapFactory.Options();
                originalOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Asks for a mutable ARGB_8888 decode, so the bitmap can be drawn on later without
                // an extra copy.
                originalOptions.inMutable = true;
                Bitmap decodedOriginal = BitmapFactory.decodeStream(originalIs, null, originalOptions);
                if (decodedOriginal != null) {
                    // --- 确保加载的Bitmap是可变的 ---
                    if (!decodedOriginal.isMutable() || decodedOriginal.getConfig() != Bitmap.Config.ARGB_8888) {
                        Bitmap mutableOriginal = decodedOriginal.copy(Bitmap.Config.ARGB_8888, true);
                        if (mutableOriginal != null) {
                            originalBitmap = mutableOriginal;
                            // 回收原始解码的Bitmap，如果它与返回的不同
                            if (mutableOriginal != decodedOriginal) {
                                decodedOriginal.recycle();
                            }
                        } else {
                            Toast.makeText(this, "Failed to prepare originalBitmap", Toast.LENGTH_SHORT).show();
                            // Any failure to prepare the original closes the activity and returns
                            // at once, so the edited image is never loaded without an original.
                            finish();
                            return; // 提前返回，不继续加载processedBitmap
                        }
                    } else {
                        originalBitmap = decodedOriginal; // 直接使用可变的Bitmap
                    }
                    // --- 可变性处理结束 ---
                } else {
                    Toast.makeText(this, "Failed to decode originalBitmap", Toast.LENGTH_SHORT).show();
                    finish();
                    return; // 提前返回
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Failed to load originalBitmap: " + e.getMessage(), Toast.LENGTH_LONG).show();
                finish();
                return; // 提前返回
            }

            // The edited image is decoded the same way and becomes processedBitmap. This edited
            // version, not the original, is what the user sees first.
            try (InputStream is = getContentResolver().openInputStream(editedImageUri)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inMutable = true;
                Bitmap decodedBitmap = BitmapFactory.decodeStream(is, null, options);
                if (decodedBitmap != null) {
                    if (!decodedBitmap.isMutable() || decodedBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                        Bitmap mutableCopy = decodedBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        if (mutableCopy != null) {
                            processedBitmap = mutableCopy;
                            if (mutableCopy != decodedBitmap) {
                                decodedBitmap.recycle();
                            }
                        } else {
                            Toast.makeText(this, "Failed to prepare processedBitmap", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                    } else {
                        processedBitmap = decodedBitmap;
                    }

                    bigImageView.setImageBitmap(processedBitmap);
                    // Runs after both bitmaps are set, so its non-null check passes and the view
                    // is set up with an identity matrix.
                    initializeImageDisplay();

                } else {
                    Toast.makeText(this, "Failed to decode image", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Failed to load image: " + e.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            Toast.makeText(this, "Invalid image position", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * 对Bitmap中的颜色进行量化处理
     * @param bitmap 输入的Bitmap
     * @param numColors 量化后的颜色数量
     * @return 量化处理后的Bitmap
     */
    private static Bitmap quantizeColors(Bitmap bitmap, int numColors) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Copy the bitmap (simplified quantization)
        Bitmap quantized = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Simple RGB quantization
        int levels = (int)Math.cbrt(numColors);
        if (levels < 2) levels = 2;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int r = ImageUtils.ColorRed(pixel);
                int g = ImageUtils.ColorGreen(pixel);
                int b = ImageUtils.ColorBlue(pixel);
                int alpha = Color.alpha(pixel);

                // Quantize to levels
                r = (r * (levels - 1) / 255) * 255 / (levels - 1);
                g = (g * (levels - 1) / 255) * 255 / (levels - 1);
                b = (b * (levels - 1) / 255) * 255 / (levels - 1);

                // Alpha is copied unchanged, so transparency survives quantisation.
                quantized.setPixel(x, y, Color.argb(alpha, r, g, b));
            }
        }

        return quantized;
    }

    /**
     * 安全地回收Bitmap资源
     * @param bitmap 需要回收的Bitmap
     */
    private static void safeRecycle(Bitmap bitmap) {
        // Skips null and already recycled bitmaps, so calling it twice on the same bitmap is
        // harmless.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * 安全地回收Bitmap栈中的所有Bitmap
     * @param bitmaps Bitmap栈
     */
    private static void safeRecycleAll(Stack<Bitmap> bitmaps) {
        if (bitmaps != null) {
            // Empties the stack while recycling each entry, so afterwards it is empty and holds no
            // recycled references.
            while (!bitmaps.isEmpty()) {
                safeRecycle(bitmaps.pop());
            }
        }
    }

    /**
     * 保存或完成操作
     */
    private void saveOrFinish() {
        // A file is written only for a modified image. An unmodified session closes with
        // RESULT_CANCELED.
        if (isModified && processedBitmap != null) {
            Uri savedUri = saveProcessedImage();
            if (savedUri != null) {
                // The repository entry at the same index gets the saved URI, so other screens that
                // read the repository see the new file.
                ImageUriPair pair = ImageRepository.getInstance().getImageUriPairs().get(imagePosition);
                pair.setEditedUri(savedUri);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("new_image_uri", savedUri.toString());
                resultIntent.putExtra("image_position", imagePosition);
                setResult(Activity.RESULT_OK, resultIntent);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        // The activity closes on every path, whether saving worked, failed or was skipped.
        finish();
    } // 保存处理后的图片或关闭活动

    /**
     * 保存处理后的图片
     * @return 保存后的URI，如果保存失败则返回null
     */
    private Uri saveProcessedImage() {
        // Without an edited URI nothing is saved at all, and the new-file path below is not tried
        // either.
        if (processedBitmap == null || editedImageUri == null) {
            Toast.makeText(this, "没有可保存的图片", Toast.LENGTH_SHORT).show();
            return null;
        }

        // 方案1：尝试覆盖编辑后的文件
        if (editedImageUri != null && !editedImageUri.equals(originalImageUri)) {
            // Mode "w" opens the existing document for writing. Quality 90 JPEG replaces its
            // content.
            try (OutputStream out = getContentResolver().openOutputStream(editedImageUri, "w")) {
                if (out != null) {
                    processedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    Toast.makeText(this, "图片已保存到原位置", Toast.LENGTH_SHORT).show();
                    // 把原始文件中的 EXIF 拷贝到覆盖后的文件（保持其它 EXIF 不变）
                    try {
                        // EXIF is copied from the original without the UserComment tag, then the
                        // app's own tag is written. Errors here are swallowed because the image
                        // data is already saved.
                        ImageUtils.copyExifExceptUserComment(this, originalImageUri, editedImageUri);
                        ImageUtils.writeIscanAutoExif(this, editedImageUri);
                    } catch (Exception ignored) {
                        // 不阻塞主流程
                    }
                    return editedImageUri;
                }
            } catch (Exception e) {
                // 覆盖失败，继续方案2
            }
        }

        // 方案2：作为新文件保存到媒体库
        ContentValues values = new ContentValues();
        // The file name comes from the current time in milliseconds, so two saves normally get
        // different names.
        String fileName = "iScan_" + System.currentTimeMillis() + ".jpg";
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        // From Android Q on, the file goes under Pictures/iScan and is marked pending, which keeps
        // other apps from seeing it until the write is finished.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/iScan");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        } // Pictures/iScan

        Uri newUri = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        if (newUri != null) {
            try (OutputStream out = getContentResolver().openOutputStream(newUri)) {
                if (out == null) {
                    throw new IOException("ContentResolver.openOutputStream returned null");
                }

                processedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

                // Clearing IS_PENDING after the JPEG is written makes the finished file visible in
                // the media store.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    getContentResolver().update(newUri, values, null, null);
                }
                // 保存文件后拷贝 EXIF（来自 originalImageUri），并写入 UserComment
                try {
                    ImageUtils.copyExifExceptUserComment(this, originalImageUri, newUri);
                    ImageUtils.writeIscanAutoExif(this, newUri);
                } catch (Exception ignored) {
                    // 不阻塞主流程
                }
                Toast.makeText(this, "图片已作为新文件保存", Toast.LENGTH_SHORT).show();
                return newUri;
            } catch (Exception e) {
                Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
                // If writing fails the inserted row is deleted, so the media store is not left
                // with an empty entry.
                getContentResolver().delete(newUri, null, null);
                return null;
            }
        }

        Toast.makeText(this, "创建新文件失败", Toast.LENGTH_SHORT).show();
        return null;
    }

    /**
     * 设置功能组1的启用状态
     */
    private void setEnableGroup1() {
        // Re-enables the main tools. brightnessSliderContainer.setEnabled changes only the
        // container view, not the slider or buttons inside it.
        doneButton.setEnabled(true);
        btnProcessAuto.setEnabled(true);
        btnProcessAuto2.setEnabled(true);
        btnProcessBw.setEnabled(true);
        btnProcessBrighten.setEnabled(true);
        btnProcessOriginal.setEnabled(true);
        btnProcessVivid.setEnabled(true);
        btnProcessStraighten.setEnabled(true);
        brightnessSliderContainer.setEnabled(true);
        btnProcessEraser.setEnabled(true);
        btnProcessSpotsRemover.setEnabled(true);
        btnProcessSmartEraser.setEnabled(true);
        btnProcessRotate.setEnabled(true);
        btnProcessUndo.setEnabled(true);
        // Hiding the progress bar here also triggers the banner reload in
        // updateProgressBarVisibility.
        updateProgressBarVisibility(View.GONE);
    } // 启用所有功能组按钮

    /**
     * 设置上一步处理的图像
     * @param lastProcessedBitmap 上一步处理的图像
     */
    private void setLastProcessedBitmap (Bitmap lastProcessedBitmap){
        // The old snapshot is recycled unless it is the same object as the new one. Callers must
        // make sure no other field still uses the old snapshot.
        if (this.lastProcessedBitmap != null && this.lastProcessedBitmap != lastProcessedBitmap && !this.lastProcessedBitmap.isRecycled()) {
            this.lastProcessedBitmap.recycle();
        }
        this.lastProcessedBitmap = lastProcessedBitmap;
    } // 设置上一步处理的图像

    /**
     * 设置处理后的图像
     * @param processedBitmap 处理后的图像
     */
    private void setProcessedBitmap (Bitmap processedBitmap){
        // The same recycle rule applies to processedBitmap, except when it currently points at
        // originalBitmap, which stays alive for Restore Original and the other tools.
        if (this.processedBitmap != null && this.processedBitmap != processedBitmap && this.processedBitmap != originalBitmap && !this.processedBitmap.isRecycled()) {
            this.processedBitmap.recycle();
        }
        this.processedBitmap = processedBitmap;
    } // 设置处理后的图像

    /**
     * 设置功能组1的禁用状态
     */
    private void setUnEnableGroup1() {
        doneButton.setEnabled(false);
        btnProcessAuto.setEnabled(false);
        btnProcessAuto2.setEnabled(false);
        btnProcessBw.setEnabled(false);
        btnProcessBrighten.setEnabled(false);
        btnProcessOriginal.setEnabled(false);
        btnProcessVivid.setEnabled(false);
        btnProcessStraighten.setEnabled(false);
        brightnessSliderContainer.setEnabled(false);
        btnProcessEraser.setEnabled(false);
        btnProcessSpotsRemover.setEnabled(false);
        btnProcessSmartEraser.setEnabled(false);
        btnProcessRotate.setEnabled(false);
        btnProcessUndo.setEnabled(false);
        // This disable path shows the progress bar while the work runs; setEnableGroup1 hides it.
        updateProgressBarVisibility(View.VISIBLE);
    } // 禁用所有功能组按钮

    /**
     * 设置点击监听器
     */
    private void setupClickListeners() {
        // 旋转、拉直、橡皮擦，去小点，智能橡皮擦
        btnRotateLeft.setOnClickListener(new ImageProcessClickListener(this,0)); // 向左旋转90度
        btnProcessUndo.setOnClickListener(new ImageProcessClickListener(this,11)); // 撤销
        btnProcessEraser.setOnClickListener(new ImageProcessClickListener(this,17)); // 启动橡皮擦设置
        btnProcessSmartEraser.setOnClickListener(new ImageProcessClickListener(this,18)); // 启动智能橡皮擦设置
        btnEraserUndo.setOnClickListener(new ImageProcessClickListener(this,19)); // 橡皮擦撤销
        btnEraserConfirm.setOnClickListener(new ImageProcessClickListener(this,20)); // 确认橡皮擦
        btnEraserCancel.setOnClickListener(new ImageProcessClickListener(this,21)); // 取消橡皮擦，恢复上一步图片
        btnProcessSpotsRemover.setOnClickListener(new ImageProcessClickListener(this,22)); // 启动去除小点设置
        btnSpotsRemoverUndo.setOnClickListener(new ImageProcessClickListener(this,23)); // 去污撤销
        btnSpotsRemoverExit.setOnClickListener(new ImageProcessClickListener(this,24)); // 退出去污
        btnSpotsRemoverDoit.setOnClickListener(new ImageProcessClickListener(this,1)); // 执行小污点清理
        btnProcessRotate.setOnClickListener(new ImageProcessClickListener(this,2)); // 启动裁剪、旋转和拉直设置
        btnCropConfirm.setOnClickListener(new ImageProcessClickListener(this,3)); // 确认裁剪
        btnCropCancel.setOnClickListener(new ImageProcessClickListener(this,4)); // 取消裁剪
        btnProcessOriginal.setOnClickListener(new ImageProcessClickListener(this,5)); // 恢复原图显示
        btnProcessAuto.setOnClickListener(new ImageProcessClickListener(this,6)); // 第一个AutoAlignment
        btnProcessAuto2.setOnClickListener(new ImageProcessClickListener(this,7)); // 第二个AutoAlignment
        btnProcessBw.setOnClickListener(new ImageProcessClickListener(this,8)); // 黑白效果
        btnProcessVivid.setOnClickListener(new ImageProcessClickListener(this,9)); // 清晰效果
        btnProcessStraighten.setOnClickListener(new ImageProcessClickListener(this,10)); // 拉直
        btnProcessBrighten.setOnClickListener(new ImageProcessClickListener(this,12)); // 亮度调节
        // Selector 0 binds the brightness slider's listener. The eraser and spot-mode setups later
        // give their own sliders selectors 1, 3 and 2.
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this, 0));// 拖拽监听
        brightnessPlusBtn.setOnClickListener(new ImageProcessClickListener(this,13)); // 亮度加一
        brightnessMinusBtn.setOnClickListener(new ImageProcessClickListener(this,14)); // 亮度减一
        testProcessButton.setOnClickListener(new ImageProcessClickListener(this,15)); // 显示页面分析结果
        doneButton.setOnClickListener(new ImageProcessClickListener(this,16)); // 保存并退出
    } // 设置所有按钮的点击监听器

    /**
     * 关闭中间功能组按钮
     */
    private void turnOffGroup1() {
        // Hides every main tool, closes the brightness slider and hides progress, leaving only the
        // controls of the mode being entered.
        testProcessButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
        btnProcessAuto.setVisibility(View.GONE);
        btnProcessAuto2.setVisibility(View.GONE);
        btnProcessBw.setVisibility(View.GONE);
        btnProcessBrighten.setVisibility(View.GONE);
        btnProcessOriginal.setVisibility(View.GONE);
        btnProcessVivid.setVisibility(View.GONE);
        btnProcessStraighten.setVisibility(View.GONE);
        brightnessSliderContainer.setVisibility(View.GONE);
        updateProgressBarVisibility(View.GONE);
        btnProcessEraser.setVisibility(View.GONE);
        btnProcessSpotsRemover.setVisibility(View.GONE);
        btnProcessSmartEraser.setVisibility(View.GONE);
        btnProcessRotate.setVisibility(View.GONE);
        btnProcessUndo.setVisibility(View.GONE);
    } // 隐藏所有功能组按钮

    /**
     * 开启中间功能组按钮
     */
    private void turnOnGroup1() {
        // Shows the main tools again. testProcessButton, btnProcessAuto2 and the brightness slider
        // stay hidden.
        doneButton.setVisibility(View.VISIBLE);
        btnProcessAuto.setVisibility(View.VISIBLE);
        btnProcessBw.setVisibility(View.VISIBLE);
        btnProcessBrighten.setVisibility(View.VISIBLE);
        btnProcessOriginal.setVisibility(View.VISIBLE);
        btnProcessVivid.setVisibility(View.VISIBLE);
        btnProcessStraighten.setVisibility(View.VISIBLE);
        btnProcessEraser.setVisibility(View.VISIBLE);
        btnProcessSpotsRemover.setVisibility(View.VISIBLE);
        btnProcessSmartEraser.setVisibility(View.VISIBLE);
        btnProcessRotate.setVisibility(View.VISIBLE);
        btnProcessUndo.setVisibility(View.VISIBLE);
    } // 显示所有功能组按钮

    /**
     * 更新视口
     * @param clickScreenX 触摸点X坐标
     * @param clickScreenY 触摸点Y坐标
     */
    private void updateFloatingViewport(float clickScreenX, float clickScreenY) {
        // The position is stored and the box is moved before it is shown, so it appears in the
        // corner opposite the finger at once.
        currentTouchX = clickScreenX;
        currentTouchY = clickScreenY;
        adjustViewportPosition(clickScreenX, clickScreenY);
        floatingViewportContainer.setVisibility(View.VISIBLE);
        // Posting defers the magnified bitmap build to a later turn of the UI message queue, after
        // this visibility change, so the viewport has a chance to be laid out with a non-zero
        // width first.
        floatingViewportContainer.post(new BitmapUpdateRunnable(this, clickScreenX, clickScreenY));
    } // 更新视口显示

    /**
     * 更新进度条可见性
     * @param visibility 可见性
     */
    private void updateProgressBarVisibility(int visibility) {
        // Every progress change reloads the image-process banner placement and passes whether work
        // is running.
        progressBar.setVisibility(visibility);
        boolean isProcessing = (visibility == View.VISIBLE);
        adManager.loadPlacementAd(AdSdkProvider.getInstance(this).getImageProcessBannerPlacementId(), isProcessing);
    } // 更新进度条可见性

    /**
     * 创建活动
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_process);
        // Registers a back-press callback bound to this activity on the dispatcher.
        getOnBackPressedDispatcher().addCallback(this, new ImageProcessBackCallback(this));

        // The ad manager must exist before any call to updateProgressBarVisibility, which uses it.
        adManager = new AdManager(this);

        // Loads the OpenCV native libraries before any OpenCVUtil call can run.
        OpenCVLoader.initDebug();

        // initViews must run before loadImage and setupClickListeners, because both use the views
        // it finds and the image container it builds.
        initViews();
        loadImage();
        setupClickListeners();
    } // 创建活动

    /**
     * 销毁活动
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The drawable is cleared before the bitmaps are recycled, so the view does not keep a
        // recycled bitmap.
        if (bigImageView != null) {
            try {
                bigImageView.setImageDrawable(null);
            } catch (Exception ignored) {}
        }
        // Recycles the five bitmap fields and then clears them. Because processedBitmap can point
        // at the same object as originalBitmap or tempErasedBitmap, the helper receives the same
        // bitmap more than once in those cases.
        ImageUtils.safeRecycle(originalBitmap, processedBitmap, brightnessPreview, tempErasedBitmap, lastProcessedBitmap);
        originalBitmap = null;
        processedBitmap = null;
        brightnessPreview = null;
        tempErasedBitmap = null;
        lastProcessedBitmap = null;

        // Undo stack entries are separate copies, so they are recycled one by one here.
        safeRecycleAll(eraserUndoStack);
        safeRecycleAll(spotsRemoverUndoStack);

        // The magnifier may still show a bitmap if the activity closes during a stroke, so that
        // bitmap is recycled and cleared as well.
        if (floatingViewport != null) {
            Drawable drawable = floatingViewport.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            floatingViewport.setImageDrawable(null);
        }
    }


}
