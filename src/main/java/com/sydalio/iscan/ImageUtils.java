/*
 * Turns document images into cleaned-up page bitmaps through static routines. autoProcessBitmap
 * uses a stored mode or a page-border test to choose one of two paths: a plain colour-matrix
 * brightening, or a text pipeline. The text pipeline enhances the page, whitens its background
 * cell by cell, pastes red stamp pixels from the unprocessed input back on top, and can pass the
 * result to PageBorderDetector. A marker kept in the image's "UserComment" tag is written by
 * writeIscanAutoExif and read by hasIscanAutoExif, so the uri overload can skip images already
 * processed. Geometry helpers order four corners and map the quadrilateral to a rectangle; OpenCV
 * helpers binarise a page into text bands, count its lines and compare ray run lengths to guess
 * text orientation.
 */
package com.sydalio.iscan;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Besides the pipeline, the class removes small spots, covers page edges, overlays bitmaps and
 * paper textures, and copies tags between images. It keeps no mutable state: its only field is the
 * constant GRID_WIDTH, so each method works on its arguments and on whatever settings, assets or
 * content it reads through the given Context.
 */
public class ImageUtils {


    /**
     * 智能自动处理图片
     * 根据EXIF中的UserComment判定是否需要处理（避免重复处理），
     * 并调用模式选择逻辑执行实际的图像处理操作。
     * 
     * @param context 上下文，用于读取EXIF和用户设置
     * @param img 待处理的原始图片
     * @param uri 图片的URI路径，用于读取EXIF
     * @return Bitmap 处理后的图片；已处理过则返回原图；输入为null时返回null
     */
    public static Bitmap autoProcessBitmap(Context context, Bitmap img, Uri uri) {
        if (img == null) return null;

        // Any exception while opening or reading the image is swallowed here, so a failed marker
        // check falls through to full processing rather than aborting. A null uri also skips the
        // check and goes straight to processing.
        try {
            // 检查原始图片的EXIF，判定是否已处理
            if (uri!=null && hasIscanAutoExif(context, uri)) {
                // The same object the caller passed in is returned, not a copy, so the caller must
                // not recycle img while still expecting a separate result.
                return img;
            }
        }catch (Throwable ignored){
        }

        return autoProcessBitmap(context, img);
    }
    
    /**
     * 移除图像中的小斑点（去噪）
     * 进行像素级的连通域分析，识别并清除不超过阈值的非白色区域
     * 
     * @param context 上下文，用于读取用户设置的最大斑点大小
     * @param bitmap 待处理的位图
     * @return Bitmap 去噪后的新位图
     */
    public static Bitmap removeSmallSpots3(Context context, Bitmap bitmap) {
        GlobalSettings globalSettings = new GlobalSettings(context);
        int size = globalSettings.getMaxSpotSize();
        // The stored spot size goes through the two-argument overload, so a setting of 0 returns
        // the bitmap untouched and a negative value erases nothing.
        return removeSmallSpots3(bitmap, size);
    }
    
    /**
     * 智能图像处理（双模式）
     * 根据用户设置或检测到的图片特征，选择图像处理模式：
     * - 文本模式：专为文档/文字图片优化，清除背景、保留红色印章区域
     * - 图像模式：通用图像增强，提升亮度和对比度
     * 
     * @param context 上下文，用于读取用户设置的处理模式偏好
     * @param originalBitmap 待处理的原始位图
     * @return Bitmap 处理后的图像；输入为null或文本模式最后一步失败时返回null
     */
    public static Bitmap autoProcessBitmap(Context context, Bitmap originalBitmap) {

        Bitmap processedBitmap;

        GlobalSettings globalSettings = new GlobalSettings(context);
        // The mode string selects one of three paths. The image-mode value goes straight to the
        // colour-matrix boost, and the text-mode value forces the text pipeline. Any other value,
        // including null, lets PageDetector.hasPageBorder decide.
        String mode = globalSettings.getAutoProcessMode();

        if ("图像方式".equals(mode)) {
            // 直接使用通用图像增强
            return autoProcessBitmap2(originalBitmap);
        }

        boolean isText;
        if ("文本方式".equals(mode)) {
            // 直接视为文档
            isText = true;
        } else {
            // 默认：智能检测
            isText = PageDetector.hasPageBorder(originalBitmap);
        }

        // Images judged not to be pages take the same route as image mode and come back as a
        // brightened copy.
        if (!isText) {
            return autoProcessBitmap2(originalBitmap);
        }

        processedBitmap = null;

        if (originalBitmap!=null){

            // stepBitmap carries the result through the five steps. A step that throws leaves it
            // as the previous step set it, so the chain continues on the last good image. If
            // vividImage2 throws, stepBitmap stays null, and clearImageBackground and addRedStamp
            // both hand that null on.
            Bitmap stepBitmap = null;

            // 基础图像增强 - 失败时降级
            try {
                stepBitmap = OpenCVUtil.vividImage2(originalBitmap);
            } catch (Throwable e) {
                // 失败时降级
            }
            // 背景清除 - 失败时降级
            try {
                stepBitmap = clearImageBackground(stepBitmap);
            } catch (Throwable e) {
            }
            // 添加红印 - 失败时降级
            try {
                // The stamp is taken from originalBitmap, not stepBitmap. Background clearing has
                // already turned dark pixels gray and everything else white, so the red would be
                // gone. The stamp pixels are pasted back on top of the cleaned page at their own
                // positions.
                stepBitmap = addRedStamp(originalBitmap, stepBitmap);
            } catch (Throwable e) {
            }
            // 最终图像增强（OpenCV） - 失败时降级
            try {
                stepBitmap = OpenCVUtil.vividImage4(stepBitmap);
            } catch (Throwable e) {
            }
            // 文本校正（可选），此步失败时结果为null
            try {
                // With text correction switched off, processedBitmap is whatever the last
                // successful step produced.
                processedBitmap = globalSettings.isTryCorrectTextEnabled()
                        ? PageBorderDetector.processPageBitmap(stepBitmap)
                        : stepBitmap;
            } catch (Throwable e) {
            }
        }

        return processedBitmap;

    }

    /**
     * 移除图像中的小斑点（去噪）
     * 进行像素级的连通域分析，识别并清除不超过阈值的非白色区域
     */
    public static Bitmap removeSmallSpots3(Bitmap bitmap) {
        // 50 pixels is the spot size used when there is no Context to read the stored setting
        // from.
        return removeSmallSpots3(bitmap, 50);
    }
    
    /**
     * 移除图像中的小斑点（去噪）- 带自定义阈值
     * 
     * @param bitmap 待处理的位图
     * @param maxSize 最大斑点大小（像素数）- 不超过此值的非白色区域将被清除，为0时不处理
     * @return 清除斑点后的新位图
     */
    public static Bitmap removeSmallSpots3(Bitmap bitmap, int maxSize) {

        // The zero test comes before the null test, so maxSize 0 returns the input even when it is
        // null. A negative maxSize falls through but erases nothing, because no region size can be
        // at most a negative number.
        if (maxSize == 0) return bitmap;
        
        if (bitmap == null) return null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // 创建副本（兼容低版本：Bitmap.Config 可能为 null）
        Bitmap newBitmap = Bitmap.createBitmap(
                width,
                height, bitmap.getConfig() != null ? bitmap.getConfig() :
                        Bitmap.Config.ARGB_8888
        );
        // newBitmap starts as a drawn copy of the input, and only erased spots are painted onto
        // it. The pixel array searched below is read from the input bitmap, so erasing never
        // changes what the search sees.
        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setDither(true);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        Paint erasePaint = new Paint();
        erasePaint.setColor(Color.WHITE);
        erasePaint.setStyle(Paint.Style.FILL);

        // 像素数据
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // visited records pixels already taken by a component, so each non-white pixel seeds at
        // most one search.
        boolean[] visited = new boolean[width * height];

        // 查找所有非白色像素并进行连通域分析
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels are addressed row-major as y * width + x, matching the layout getPixels
                // filled with stride width.
                int currentPixelDivide = y * width + x;
                // 跳过已访问或白色像素
                if (visited[currentPixelDivide] || isWhite(pixels[currentPixelDivide])) continue;

                // 使用BFS进行连通域分析
                // 记录所有点的坐标（用于后续标记）
                ArrayList<Point> points = new ArrayList<>();
                int regionSize = 0;
                if (x >= 0 && x < width && y >= 0 && y < height &&
                        !visited[currentPixelDivide] && !isWhite(pixels[currentPixelDivide])) {
                    // The queues are sized to the whole image. A pixel is marked visited when it
                    // is queued, so each pixel enters the queue at most once.
                    int[] xQueue = new int[width * height];
                    int[] yQueue = new int[width * height];
                    int queueSize = 1;
                    xQueue[0] = x;
                    yQueue[0] = y;
                    visited[currentPixelDivide] = true;

                    int queueIndexDivide = 0;
                    while (queueIndexDivide < queueSize) {
                        int cx = xQueue[queueIndexDivide];
                        int cy = yQueue[queueIndexDivide++];

                        int divide = cy * width + cx;

                        if (cx < 0 || cx >= width || cy < 0 || cy >= height
                                || isWhite(pixels[divide])) {
                            continue;
                        }

                        // 记录点坐标
                        Point point = new Point();
                        point.x = cx;
                        point.y = cy;
                        points.add(point);
                        regionSize++;

                        // Once a component passes maxSize it can no longer be erased, so its point
                        // list is emptied to bound memory. Later pixels are still added and then
                        // cleared one at a time as the count keeps rising. For example, with
                        // maxSize 50 the list is empty from the 51st pixel on.
                        if (regionSize> maxSize){
                            points.clear();
                        }

                        // 4邻接连通域搜索
                        int[] dx = {-1, 1, 0, 0};
                        int[] dy = {0, 0, -1, 1};
                        // Only left, right, up and down neighbours are followed, so two dark
                        // pixels that touch only at a corner belong to separate components.
                        for (int i = 0; i < 4; i++) {
                            int nx = cx + dx[i];
                            int ny = cy + dy[i];
                            int nextPixelDivide = ny * width + nx;
                            if (nx < 0 || nx >= width
                                    || ny < 0 || ny >= height
                                    || visited[nextPixelDivide]
                                    || isWhite(pixels[nextPixelDivide])) continue;
                            visited[nextPixelDivide] = true;
                            xQueue[queueSize] = nx;
                            yQueue[queueSize] = ny;
                            queueSize++;
                        }
                    }
                }

                // 如果区域太小，标记为白色（移除）
                if (regionSize > 0 && regionSize <= maxSize) {
                    // 用白色覆盖小区域
                    if (!points.isEmpty()) {
                        // Each pixel of a small region is whitened with a 1x1 rectangle on the
                        // canvas. With maxSize 50, a 12-pixel speck is erased while a 51-pixel
                        // stroke stays.
                        for (Point p : points) {
                            canvas.drawRect(p.x, p.y, p.x + 1, p.y + 1, erasePaint);
                        }
                    }
                } else {
                    // 清空坐标数组
                    points.clear();
                }
            }
        }

        return newBitmap;
    }

    /**
     * 从ARGB颜色值中提取蓝色通道分量
     * 掩码0x000000FF提取最低8位（蓝色），无右移（已在最低位置）
     * 
     * @param color ARGB格式颜色值（32位整数）
     * @return 蓝色分量值，范围0-255
     */
    public static int ColorBlue(int color) {
        // For 0xFF336699, ColorBlue gives 0x99 = 153, ColorGreen gives 0x66 = 102 and ColorRed
        // gives 0x33 = 51. The unsigned shift plus the mask keeps the alpha byte out for any
        // input, including negative ints.
        return (color) & 0xFF;
    }

    /**
     * 从ARGB颜色值中提取绿色通道分量
     * 掩码0x0000FF00提取第二个8位（绿色），右移8位到最低位置
     * 
     * @param color ARGB格式颜色值（32位整数）
     * @return 绿色分量值，范围0-255
     */
    public static int ColorGreen(int color) {
        return (color >>> 8) & 0xFF;
    }

    /**
     * 从ARGB颜色值中提取红色通道分量
     * 掩码0x00FF0000提取第三个8位（红色），右移16位到最低位置
     * 
     * @param color ARGB格式颜色值（32位整数）
     * @return 红色分量值，范围0-255
     */
    public static int ColorRed(int color) {
        return (color >>> 16) & 0xFF;
    }

    /**
     * 测量输入图片的文本行数和行平均高度
     * 在图片的十个垂直切片中检测行（连续区域），然后将它们合并成“连续”的文本行
     * 执行基本的异常值过滤，仅返回平均高度不小于总平均值50%的行
     *
     * @param input 输入binary mat（文本为非零像素）
     * @return TextLineStats结构，包含文本行数和行平均高度
     */
    public static TextLineStats measureTextLines(Mat input) {

        // Each of ten vertical slices is searched for horizontal bands of text. Bands at similar
        // heights in neighbouring slices are chained into one line, so a line does not need to
        // appear in every slice.
        int SLICES = 10;

        // With width 512, sliceWidth is 51 and the slices cover x 0 to 509, so the last two
        // columns are not read. A width below 10 gives sliceWidth 1, and slices past the right
        // edge end the loop early.
        int sliceWidth = Math.max(1, input.width() / SLICES);
        //当前仍在追踪的行
        ArrayList<AverageAccumulator> active = new ArrayList<>();
        //已结束追踪的行
        ArrayList<AverageAccumulator> finished = new ArrayList<>();
        //该变量允许我们跟踪一个行在多少片中缺失
        HashMap<AverageAccumulator, Integer> missCount = new HashMap<>();

        // active holds the lines still being followed and finished holds the lines that have
        // stopped. missCount counts, for each active line, the consecutive slices in which no band
        // matched it, and is reset to 0 on every match.
        for (int s = 0; s < SLICES; ++s) {
            int sx = s * sliceWidth;
            int actualSliceWidth = Math.min(sliceWidth, input.width() - sx);

            if (actualSliceWidth <= 0) break;

            Mat slice = input.submat(new Rect(sx, 0, actualSliceWidth, input.height()));

            // 按行求和（结果为单列），得到每一行的像素总和
            Mat sums = new Mat();
            // Core.reduce with dim 1 sums each row of the slice into one CV_32F column. A row
            // therefore counts as text when any of its pixels in that slice is non-zero.
            Core.reduce(slice, sums, 1, Core.REDUCE_SUM, CvType.CV_32F);

            //检测行（沿y连续区域）
            ArrayList<Rect> rows = new ArrayList<>();

            boolean inRun = false;
            int startY = 0;
            // A run must be longer than contMinHeight, so a band needs at least 6 consecutive text
            // rows; thinner runs are dropped as noise.
            int contMinHeight = 5; //接受的最小连续性高度（以像素为单位）
            for (int y = 0; y < sums.rows(); ++y) {
                double[] v = sums.get(y, 0);

                boolean hasData = v[0] > 0;

                if (hasData) {
                    if (!inRun) {
                        inRun = true;
                        startY = y;
                    }
                } else {
                    if (inRun) {
                        inRun = false;

                        int len = y - startY;
                        if (len > contMinHeight) {
                            rows.add(new Rect(sx, startY, actualSliceWidth, len));
                        }
                    }
                }
            }
            // 行尾
            if (inRun) {
                // A run still open at the last row is closed at sums.rows(), so a band touching
                // the bottom edge is still recorded.
                int len = sums.rows() - startY;
                if (len > contMinHeight) {
                    rows.add(new Rect(sx, startY, actualSliceWidth, len));
                }
            }

            //检测到的行与活动行匹配
            ArrayList<AverageAccumulator> newActive = new ArrayList<>();
            // assinged marks bands already claimed in this slice, so each band joins at most one
            // line. Lines are matched in the order of the active list, so an earlier line can take
            // a band that a later line was closer to.
            boolean[] assinged = new boolean[rows.size()];

            for (AverageAccumulator rowStats : active) {
                //取该行最后一个矩形块作为参照
                ArrayList<Rect> rowRects = rowStats.values;
                Rect lastRect;

                if (!rowRects.isEmpty()) {
                    lastRect = rowRects.get(rowRects.size() - 1);
                } else {
                    lastRect = null;
                }

                double bestDist = Double.MAX_VALUE;
                int bestIdx = -1;
                // Each free band is scored by the distance between its centre and the centre of
                // the line's last band. For example, a last band at y 100 with height 20 has
                // centre 110. A band at y 104 with height 18 has centre 113, so the distance is 3,
                // which is under max(4, 15) and the band matches. A band 20 pixels away would not
                // match.
                for (int nr = 0; nr < rows.size(); ++nr) {
                    if (assinged[nr]) continue;

                    Rect nextRect = rows.get(nr);
                    //比较与最后一个矩形块中心的垂直距离
                    double dist = Math.abs((nextRect.y + nextRect.height / 2.0) - (lastRect.y + lastRect.height / 2.0));

                    // 宽松的阈值：如果之前的行高度大，则允许相对较大的差异
                    if (dist < Math.max(4, lastRect.height * 0.75) && dist < bestDist) {
                        bestDist = dist;
                        bestIdx = nr;
                    }
                }

                if (bestIdx != -1) {
                    Rect selected = rows.get(bestIdx);
                    rowStats.values.add(selected);
                    // sum collects the heights of every band the line has matched, alongside the
                    // bands themselves in values.
                    rowStats.sum += selected.height;

                    assinged[bestIdx] = true;
                    newActive.add(rowStats);
                    missCount.put(rowStats, 0);
                } else {
                    // 没有任何新的行
                    // 行可能在此切片中缺失
                    int cont = missCount.getOrDefault(rowStats, 0) + 1;

                    // A line may miss up to six slices in a row and stay active, which bridges
                    // gaps such as spaces between words. The seventh miss moves it to finished.
                    if (cont <= 6) {
                        // 缺失计数更新，行保持在此处用于下一次迭代
                        missCount.put(rowStats, cont);
                        newActive.add(rowStats);
                    } else {
                        // 该行缺失超过（6片）计数 - 完成该行
                        finished.add(rowStats);
                        missCount.remove(rowStats);
                    }
                }
            }
            //新检测到的行（不匹配任何现有行）
            for (int i = 0; i < rows.size(); ++i) {
                // A band that no existing line claimed starts a new line with a miss count of 0.
                if (!assinged[i]) {
                    AverageAccumulator na = new AverageAccumulator();
                    na.values = new ArrayList<>();
                    na.sum = 0;

                    Rect first = rows.get(i);
                    na.values.add(first);
                    na.sum += first.height;

                    newActive.add(na);
                    missCount.put(na, 0);
                }
            }

            // Both per-slice Mats are released on every pass to free native memory. slice is a
            // submat view, so releasing it leaves input intact.
            sums.release();
            slice.release();

            active = newActive;
        }

        // Lines still active after the last slice are counted as finished too, so a line first
        // seen in the final slice is included.
        finished.addAll(active);

        if (finished.isEmpty()) return new TextLineStats(0, 0.0);

        //异常值过滤：删除平均高度低于全局行平均高度50%的行
        double totalAv = 0;
        for (AverageAccumulator aa : finished) {
            totalAv += aa.average();
        }

        double avAv = totalAv / finished.size();
        // Outlier filter example: line heights of 20, 22 and 6 average 16, so minAv is 8. The 6 is
        // dropped, and the result is 2 lines with a height of 21.
        double minAv = avAv * 0.5;

        ArrayList<AverageAccumulator> accepted = new ArrayList<>();

        for (AverageAccumulator aa : finished) {
            if (aa.average() >= minAv) {
                accepted.add(aa);
            }
        }
        // 如果过滤后没有接受的行
        if (accepted.isEmpty()) {
            return new TextLineStats(0, 0.0);
        }

        double finalTotalAv = 0;
        for (AverageAccumulator aa : accepted) {
            finalTotalAv += aa.average();
        }

        double eavgh = finalTotalAv / accepted.size();

        return new TextLineStats(accepted.size(), eavgh);
    }

    /**
     * 在图像中添加红印效果
     * 从原始位图中提取红色印章区域，并叠加到处理后的图片上
     * 用于保留文档中的红色公章或签名等重要印记
     * 
     * @param bitmap 原始位图
     * @param processedBitmap 处理后的位图（将添加印章的目标图像）
     * @return Bitmap 添加印章后的处理图像
     */
    public static Bitmap addRedStamp(Bitmap bitmap, Bitmap processedBitmap) {
        // Only a null from extractRedStamp stops here. Its no-stamp results are non-null objects,
        // so they go on to overlayBitmap.
        BitmapInfo bitmapInfo = extractRedStamp(bitmap);
        if (bitmapInfo == null) return processedBitmap;
        return overlayBitmap(processedBitmap,
                bitmapInfo.bitmap,
                bitmapInfo.x,
                bitmapInfo.y
        );
    }

    /**
     * 检测页面是否有边框以及文本行数和文本高度（图片将被缩放，然后检测）
     * 识别文本行的数量、每行的高度
     * 还能判断文本方向（水平或垂直）
     * 
     * @param inputBitmap 输入位图（通常是裁切后的文档扫描内容）
     * @return int数组：[lineCount, lineHeight, orientation, noBorder]
     *         lineCount: 检测到的文本行数
     *         lineHeight: 平均行高度（像素）
     *         orientation: 文本方向（0=水平，1=垂直）
     *         noBorder: 是否无边框（检测到边框时为0）
     *         返回[-1,-1,-1]表示未检测到边框或处理失败
     */
    public static int[] askPageLinesAndTextHight(Bitmap inputBitmap) {
        // Failure arrays have three entries and a success has four, so callers should check the
        // first entry or the length before reading the fourth.
        if (inputBitmap == null) {

            return new int[]{-1, -1, -1};
        }

        // Measurement works at a fixed width of 512 pixels. For a 1024 x 1448 input, scale is 0.5
        // and th is 724.
        int tw = 512;

        int ow = inputBitmap.getWidth();
        int oh = inputBitmap.getHeight();

        double scale = ((double) tw) / ow;

        int th = (int) (scale * oh);
        // th reaches 0 only for inputs far wider than they are high. The fallback then keeps the
        // input height instead.
        if (th <= 0) th = Math.max(1, oh);

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(inputBitmap, tw, th, true);

        int hasBorder = PageDetector.hasPageBorder(scaledBitmap) ? 1 : 0;

        if (hasBorder == 0) {
            return new int[]{-1, -1, -1};
        }

        // In binMat, text is non-zero and nearby characters are merged into horizontal bands;
        // these bands are what measureTextLines counts.
        Mat binMat = toBinaryMat(scaledBitmap);

        // 检测原方向的文本行
        TextLineStats result = measureTextLines(binMat);

        // 旋转90度后再检测一次，用于判断文本方向
        Matrix m = new Matrix();
        m.postRotate(90);
        // A 90-degree turn swaps the axes, so rotated is th wide and 512 high. Bands counted in it
        // correspond to lines that run vertically on the page.
        Bitmap rotated = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), m, true);

        Mat rotatedBinMat = toBinaryMat(rotated);
        // Utils.bitmapToMat copies the pixels into the Mat, so the rotated bitmap can be recycled
        // before rotatedBinMat is used.
        if (rotated != null && !rotated.isRecycled() && rotated != scaledBitmap) {
            rotated.recycle();
        }

        TextLineStats rotatedResult = measureTextLines(rotatedBinMat);
        boolean rotate = false;
        boolean error = false;

        if (!binMat.empty() && !rotatedBinMat.empty()) {

            // The clones are blurred and re-thresholded with Otsu so that measureLineAngles sees
            // smoothed strokes, while binMat and rotatedBinMat stay unchanged. The finally block
            // frees both clones even if a measurement throws.
            Mat m1 = binMat.clone();
            Mat m2 = rotatedBinMat.clone();
            try {
                Imgproc.GaussianBlur(m1, m1, new org.opencv.core.Size(7, 7), 0);
                Imgproc.threshold(m1, m1, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
                org.opencv.core.Point angles = measureLineAngles(m1);
                // When the unrotated posX exceeds twice its posY, the unrotated orientation is
                // kept without looking at the rotated image. Otherwise the rotated image must pass
                // the same test for rotation to be chosen. If neither passes, the method fails.
                if (angles.x <= (angles.y * 2)) {
                    Imgproc.GaussianBlur(m2, m2, new org.opencv.core.Size(7, 7), 0);
                    Imgproc.threshold(m2, m2, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
                    org.opencv.core.Point angles2 = measureLineAngles(m2);
                    if (angles2.x > (angles2.y * 2)) {
                        rotate = true;
                    } else {
                        error = true;
                    }
                }
            } finally {
                m1.release();
                m2.release();
            }
        } else {
            error = true;
        }

        binMat.release();
        rotatedBinMat.release();

        if (error) {
            if (!scaledBitmap.isRecycled()) scaledBitmap.recycle();
            return new int[]{-1, -1, -1};
        }

        TextLineStats originalResult = result;
        if (rotate) {
            result = rotatedResult;
        }

        //以原始图像的比例计算缩放后的行高度
        double invS = oh / (double) th;
        int ah = (int) Math.max(0L, Math.round(invS * result.meanHeight));

        // ===== 无效情况检查 =====
        // 如果 (每行高度 × 行总数) 超出对应方向的图像尺寸
        // 表示行估计错误，改用另一个方向的结果
        if (!rotate) {
            // The long cast keeps the product from overflowing int. For example, 40 lines of
            // height 50 need 2000 pixels; with oh 1448 that estimate is rejected and the rotated
            // estimate is checked against ow instead.
            if (((long) ah) * result.count > oh) {
                // 尝试 rotatedResult（与选定方向相反）
                ah = (int) Math.max(0L, Math.round(invS * rotatedResult.meanHeight));
                if (((long) ah) * rotatedResult.count > ow) {
                    error = true;
                } else {
                    rotate = true;

                    result = rotatedResult;
                }
            }
        } else if (((long) ah) * result.count > ow) {
            // 旋转方向的估计超出图像宽度，改用原方向的结果
            ah = (int) Math.max(0L, Math.round(invS * originalResult.meanHeight));

            if (((long) ah) * originalResult.count > oh) {
                error = true;
            }

            // rotate and result fall back to the unrotated estimate even when it fails its own
            // check too; in that case error forces the failure result below.
            rotate = false;
            result = originalResult;
        }

        if (error) {
            if (!scaledBitmap.isRecycled()) scaledBitmap.recycle();
            return new int[]{-1, -1, -1};
        }

        if (!scaledBitmap.isRecycled()) scaledBitmap.recycle();

        // 第四项：已检测到边框时为0
        return new int[]{result.count, ah, rotate ? 1 : 0, hasBorder == 1 ? 0 : 1};
    }
    
    /**
     * 通用图像增强处理
     * 提升图片亮度和对比度，适用于一般图像和照片
     * 使用加性乘数进行简单的亮度和对比度调整
     * 
     * @param originalBitmap 原始位图
     * @return Bitmap 增强后的新位图
     */
    public static Bitmap autoProcessBitmap2(Bitmap originalBitmap) {
        if (originalBitmap == null) return null;

        // 提升亮度和对比度：创建新的Bitmap应用自定义变换
        Bitmap newBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), originalBitmap.getConfig());
        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();

        // 使用简单的加性乘数调整
        float bright = 1.25f;
        // Each colour channel becomes 1.25 * c + 6, clamped to 255 by the colour matrix, and alpha
        // is kept. A channel of 100 becomes 131, and any channel of 200 or more ends up at 255.
        float offset = 6f;
        cm.set(new float[]{
                bright, 0, 0, 0, offset,
                0, bright, 0, 0, offset,
                0, 0, bright, 0, offset,
                0, 0, 0, 1, 0});

        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(originalBitmap, 0, 0, paint);
        return newBitmap;
    }

    /**
     * 计算两个点之间的距离
     * 使用欧几里得距离公式 sqrt((x1-x2)^2 + (y1-y2)^2)
     * 
     * @param p1 第一个点
     * @param p2 第二个点
     * @return float 两点之间的距离（像素）
     */
    public static float distance(Point p1, Point p2) {
        return (float) Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }
    
    /**
     * Maps the quadrilateral given by four points onto a rectangle by blending the corners
     * bilinearly, which is not a true perspective transform, and samples the source with bilinear
     * filtering. Once points passes the first test, size must be non-null because it is read
     * without a check. If the points do not form a convex shape, an unwarped copy is returned.
     */
    public static Bitmap bilinearMapBySize(Bitmap bitmap, Point[] points, android.util.Size size) {
        if (bitmap == null || points == null || points.length != 4) {
            // Invalid input still produces a new immutable copy, so the caller always owns the
            // result; only a null bitmap gives null.
            return bitmap != null ? bitmap.copy(bitmap.getConfig(), false) : null;
        }

        Point[] orderedPoints = orderCorners(points);

        // 源宽高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // 结果宽高
        final int maxWidth = 3072;

        // Output width is the longer of the top and bottom edges, capped at 3072. Edges of 1000
        // and 980 give 1000.
        int retWidth = Math.min(Math.max(
                (int) distance(orderedPoints[0], orderedPoints[1]),
                (int) distance(orderedPoints[2], orderedPoints[3])),
                maxWidth);

        //目标宽高比：默认取原图比例，指定尺寸有效时取指定尺寸的比例
        float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
        // A requested size is used only when both of its sides exceed 100; otherwise the source
        // ratio applies. For example, a 3000 x 4000 source gives 0.75, so a 1000-wide result is
        // 1333 high.
        if (size.getWidth()>100 && size.getHeight()>100){
            ratio = (float) size.getWidth() / size.getHeight();
        }

        int retHeight = (int) (retWidth / ratio);

        //获取上边和下边的长度
        int topWidth = orderedPoints[1].x - orderedPoints[0].x;
        int bottomWidth = orderedPoints[2].x - orderedPoints[3].x;
        int[] widthArray = {topWidth, bottomWidth};

        //取平均值作为四边形的宽度
        int avgWidth = (widthArray[0] + widthArray[1]) / 2;

        //获取左边和右边的高度
        int leftHeight = orderedPoints[3].y - orderedPoints[0].y;
        int rightHeight = orderedPoints[2].y - orderedPoints[1].y;
        int[] heightArray = {leftHeight, rightHeight};

        //取平均值作为四边形的高度
        int avgHeight = (heightArray[0] + heightArray[1]) / 2;

        //计算平均宽高比，判断是否需要调整
        float newRatio = (float) avgWidth / avgHeight;

        // When the quadrilateral's own ratio differs from the target by more than 0.05, its
        // averaged spans replace the computed size. For example, average spans of 900 by 1000 give
        // 0.9 against a target of 0.75, so the output becomes 900 x 1000.
        float dif = Math.abs(newRatio - ratio);

        //差值超出阈值时使用四边形的平均宽高，否则使用按目标比例计算的尺寸
        if (dif > 0.05 && Math.abs(newRatio - ratio) > 0.05) {
            retWidth = avgWidth;
            retHeight = avgHeight;
        }

        // At each corner, the cross product of the edge leading to the next corner and the edge
        // after it gives the turn direction. All four turns must share one non-zero sign, so a
        // bow-tie or a shape with collinear corners returns an unwarped copy.
        int signDirection[] = {0, 0, 0, 0};
        for (int i = 0; i < 4; i++) {

            Point current = orderedPoints[i];
            Point next = orderedPoints[(i + 1) % 4];
            Point pn = orderedPoints[(i + 2) % 4];

            int vectorX = next.x - current.x;
            int vectorY = next.y - current.y;

            int vectorPnX = pn.x - next.x;
            int vectorPnY = pn.y - next.y;

            int crossProduct = vectorX * vectorPnY - vectorPnX * vectorY;
            signDirection[i] = Integer.signum(crossProduct);


        }
        // 四个顶点必须具有相同的符号
        if (signDirection[0] != signDirection[1] ||
                signDirection[1] != signDirection[2] ||
                signDirection[2] != signDirection[3] ||
                signDirection[0] == 0) {
            return bitmap.copy(bitmap.getConfig(), false);
        }

        Bitmap result = Bitmap.createBitmap(retWidth, retHeight, bitmap.getConfig());

        int[] srcPixels = new int[width * height];
        bitmap.getPixels(srcPixels, 0, width, 0, 0, width, height);

        int[] dstPixels = new int[retWidth * retHeight];

        // For each output pixel, the normalised position (xRatio, yRatio) blends the four corners
        // to find a source point. At (0, 0) that point is corner 0, and the far output corners
        // land on corners 1, 2 and 3.
        for (int dstY = 0; dstY < retHeight; dstY++) {
            for (int dstX = 0; dstX < retWidth; dstX++) {
                float xRatio = (float) dstX / (retWidth - 1);
                float yRatio = (float) dstY / (retHeight - 1);

                float srcX = (1 - xRatio) * (1 - yRatio) * orderedPoints[0].x
                        + xRatio * (1 - yRatio) * orderedPoints[1].x
                        + (1 - xRatio) * yRatio * orderedPoints[3].x
                        + xRatio * yRatio * orderedPoints[2].x;

                float srcY = (1 - xRatio) * (1 - yRatio) * orderedPoints[0].y
                        + xRatio * (1 - yRatio) * orderedPoints[1].y
                        + (1 - xRatio) * yRatio * orderedPoints[3].y
                        + xRatio * yRatio * orderedPoints[2].y;

                // The source point is filtered between its four neighbours. Points whose floor is
                // negative, or that lie past the image, keep the white default. On the last column
                // or row, x2 or y2 is clamped onto x1 or y1, so the edge pixel is repeated.
                int x1 = (int) Math.floor(srcX);
                int y1 = (int) Math.floor(srcY);
                int x2 = Math.min(x1 + 1, width - 1);
                int y2 = Math.min(y1 + 1, height - 1);

                int pixel = 0xFFFFFFFF;

                if (x1 >= 0 && x2 < width && y1 >= 0 && y2 < height) {
                    int p00 = getPixelSafe(width, height, x1, y1, srcPixels);
                    int p01 = getPixelSafe(width, height, x1, y2, srcPixels);
                    int p10 = getPixelSafe(width, height, x2, y1, srcPixels);
                    int p11 = getPixelSafe(width, height, x2, y2, srcPixels);

                    float dx = srcX - x1;
                    float dy = srcY - y1;

                    float alpha = (1 - dx) * (1 - dy);
                    float beta = dx * (1 - dy);
                    float gamma = (1 - dx) * dy;
                    float delta = dx * dy;

                    int r = (int) (alpha * ColorRed(p00) + beta * ColorRed(p10) + gamma * ColorRed(p01) + delta * ColorRed(p11));
                    int g = (int) (alpha * ColorGreen(p00) + beta * ColorGreen(p10) + gamma * ColorGreen(p01) + delta * ColorGreen(p11));
                    int b = (int) (alpha * ColorBlue(p00) + beta * ColorBlue(p10) + gamma * ColorBlue(p01) + delta * ColorBlue(p11));

                    // Color.rgb makes every sampled pixel fully opaque, so source alpha is not
                    // carried into the result.
                    pixel = Color.rgb(r, g, b);
                }

                dstPixels[dstY * retWidth + dstX] = pixel;
            }
        }

        result.setPixels(dstPixels, 0, retWidth, 0, 0, retWidth, retHeight);
        return result;
    }
    
    /**
     * 安全地读取指定位置的像素值
     * 如果位置越界则返回白色
     * 
     * @param width 图像宽度
     * @param height 图像高度
     * @param x x坐标
     * @param y y坐标
     * @param pixels 像素数组
     * @return int 该位置的像素值或白色
     */
    public static int getPixelSafe(int width, int height, int x, int y, int[] pixels) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            return 0xFFFFFFFF;
        }
        return pixels[y * width + x];
    }

    
    /**
     * 调整图像亮度
     */
    public static Bitmap changeBrightness(Bitmap bitmap, float brightness) {
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint();
        // Only R, G and B are multiplied, with no offset, and alpha is untouched. With brightness
        // 1.2, a channel of 100 becomes 120 and anything above about 212 clamps to 255. bitmap
        // must be non-null.
        ColorMatrix colorMatrix = new ColorMatrix();
        // Brightness adjustment: > 1.0 increases brightness, < 1.0 decreases
        colorMatrix.set(new float[] { 
            brightness, 0, 0, 0, 0, 
            0, brightness, 0, 0, 0, 
            0, 0, brightness, 0, 0, 
            0, 0, 0, 1, 0 
        });
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return newBitmap;
    }

    /**
     * 清除文档图像的背景
     * 检测背景类型（亮或暗），将纯背景网格设为白色（亮背景）或黑色（暗背景），
     * 亮背景下其余像素按网格阈值加深或置白
     * 
     * @param sourceBitmap 源位图
     * @return Bitmap 背景清除后的位图
     */
    public static Bitmap clearImageBackground(Bitmap sourceBitmap) {
        if (sourceBitmap == null) return null;

        final int imageWidth = sourceBitmap.getWidth();
        final int imageHeight = sourceBitmap.getHeight();

        //创建可变Bitmap副本用于后续处理
        Bitmap processedBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        //提取所有像素数据
        int[] pixels = new int[imageWidth * imageHeight];
        // All work happens on this int array, which is written back once at the end.
        // processedBitmap is a mutable ARGB_8888 copy, so sourceBitmap is never modified.
        processedBitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

        //===== 第一阶段：全图背景类型检测 =====
        //在整幅图像中进行稀疏采样（每隔sampleDistance个像素采一次）来确定整体背景是亮还是暗
        //通过计算所有采样点的平均亮度来判断背景类型
        long totalLuminance = 0;
        int sampleCount = 0;
        // The global test reads one pixel in every 50 along each axis, roughly 1 in 2500. An
        // average channel value above 127 marks the page as light.
        int sampleDistance = 50;
        for (int y = 0; y < imageHeight; y += sampleDistance) {
            for (int x = 0; x < imageWidth; x += sampleDistance) {
                int pixel =pixels[y * imageWidth + x];
                totalLuminance += (ColorRed(pixel) + ColorGreen(pixel) + ColorBlue(pixel));
                sampleCount++;
            }
        }
        // 平均亮度 > 127表示整体偏亮（白背景），否则偏暗（黑背景）
        boolean isLightBackground = sampleCount > 0 && (float) totalLuminance / (sampleCount * 3) > 127;

        //===== 第二阶段：网格划分 =====
        //将图像分为16列（GRID_WIDTH个）网格，行数按单元格宽度计算
        //每个网格将独立计算其背景亮度级别
        int gridCellWidth = imageWidth / GRID_WIDTH;
        // Grid example: a 1600 x 2250 image gives cells 100 wide and 22 rows 102 high. Those rows
        // cover y below 2244. The last 6 rows are never sampled in the analysis, but the colouring
        // pass maps them to the last row through its min.
        if (gridCellWidth == 0) gridCellWidth = 1;  // 防止除零
        int gridRows = imageHeight / gridCellWidth;
        if (gridRows == 0) gridRows = 1;
        int gridCellHeight = imageHeight / gridRows;
        if (gridCellHeight == 0) gridCellHeight = 1;

        //每个网格的背景亮度阈值
        float[][] bgLuminance = new float[GRID_WIDTH][gridRows];
        //网格背景/前景标记：true表示该网格应该被视为背景（全部设为白或黑）
        boolean[][] isGridBackground = new boolean[GRID_WIDTH][gridRows];

        //初始化网格：先假设所有网格都是背景网格
        for (int gy = 0; gy < gridRows; gy++) {
            // Every cell starts as background. The fine scan clears the flag as soon as one
            // sampled pixel falls on the foreground side of that cell's threshold.
            for (int gx = 0; gx < GRID_WIDTH; gx++) {
                isGridBackground[gx][gy] = true; // 默认全部为背景
            }
        }

        //===== 第三阶段：网格背景亮度分析 =====
        //对每个网格进行背景亮度估算和前景判定
        for (int gy = 0; gy < gridRows; gy++) {
            for (int gx = 0; gx < GRID_WIDTH; gx++) {
                // 计算当前网格在原图中的位置范围
                int regionStartX = gx * gridCellWidth;
                int regionStartY = gy * gridCellHeight;
                int regionEndX = Math.min(regionStartX + gridCellWidth, imageWidth);
                int regionEndY = Math.min(regionStartY + gridCellHeight, imageHeight);

                //===== 子阶段A：快速采样估算网格背景亮度 =====
                //通过采样该网格的稀疏像素点来估算背景亮度
                //采样步长为10来快速度量，精度足够用于粗略判定
                int coarseSampleCount = 0;
                long coarseLuminance = 0;
                int coarseStep = 10;

                for (int py = regionStartY; py < regionEndY; py += coarseStep) {
                    for (int px = regionStartX; px < regionEndX; px += coarseStep) {
                        int pixelValue = pixels[py * imageWidth + px];
                        coarseLuminance += (ColorRed(pixelValue) + ColorGreen(pixelValue) + ColorBlue(pixelValue));
                        coarseSampleCount++;
                    }
                }

                // A cell with no coarse samples keeps the level 108 and its background flag, and
                // its fine scan is skipped.
                if (coarseSampleCount == 0) {
                    bgLuminance[gx][gy] = 108; // 如果无采样，则使用默认灰度值
                    continue;
                }

                //计算当前网格的粗略背景亮度平均值
                float coarseBg = (float) coarseLuminance / (coarseSampleCount * 3);
                // 阈值向前景方向偏移10点
                float adjustedBgThreshold = isLightBackground ? (coarseBg - 10) : (coarseBg + 10);

                //===== 子阶段B：精细扫描和背景分区 =====
                //对该网格进行按5步长的精细扫描，分类哪些像素为前景
                //如果所有像素都被判为背景，则整个网格设为纯背景色
                int fineSampleCount = 0;
                long backgroundAccum = 0;
                int fineStep = 5;

                // The fine scan uses step 5. On a light page, a cell whose coarse mean is 200 uses
                // 190 as its threshold, and any sampled pixel at 190 or darker marks the cell as
                // holding content.
                for (int py = regionStartY; py < regionEndY; py += fineStep) {
                    for (int px = regionStartX; px < regionEndX; px += fineStep) {
                        int pixelValue = pixels[py * imageWidth + px];
                        int r = ColorRed(pixelValue);
                        int g = ColorGreen(pixelValue);
                        int b = ColorBlue(pixelValue);

                        //计算当前像素的亮度值
                        float pixelLuminance = (r + g + b) / 3.0f;


                        int strokeColor = Math.max(r, g);

                        strokeColor = Math.max(strokeColor, b);

                        // 根据背景类型判断像素分类
                        if (isLightBackground) {
                            if (pixelLuminance > adjustedBgThreshold) {
                                    fineSampleCount++;
                                    backgroundAccum += pixelLuminance;
                            } else {
                                isGridBackground[gx][gy] = false;
                            }
                        } else {
                            if (pixelLuminance < adjustedBgThreshold) {
                                    fineSampleCount++;
                                    backgroundAccum += pixelLuminance;
                            } else {
                                isGridBackground[gx][gy] = false;
                            }
                        }
                    }
                }

                //计算该网格的最终背景亮度阈值
                if (fineSampleCount > 0) {
                    // 整数除法
                    long adjustedBg = backgroundAccum / (fineSampleCount * 3);

                    // The stored level is the midpoint of the background mean and the threshold,
                    // minus half a step. With an integer mean of 215 and a threshold of 190 it is
                    // (215 + 190 - 1) / 2 = 202, and the colouring pass compares against that plus
                    // 10, which is 212.
                    bgLuminance[gx][gy] = ((adjustedBg + adjustedBgThreshold) - 1) / 2.0f;
                } else {
                    // 如果未采样到背景像素，则采用默认背景值
                    bgLuminance[gx][gy] = 108;
                }
            }
        }

        //===== 第四阶段：像素级背景/前景着色 =====
        //遍历所有像素（除边界外），根据其所属网格的背景类型和亮度阈值
        //将其转换为纯背景色或调整前景颜色
        for (int y = 1; y < imageHeight - 1; y++) {
            // These bounds skip the outer one-pixel frame, so it keeps its input colours. Grid
            // indices are clamped, so the columns and rows left over from integer division join
            // the last cell.
            for (int x = 1; x < imageWidth - 1; x++) {
                //计算当前像素所属的网格坐标
                int gridX = Math.min(x / gridCellWidth, GRID_WIDTH - 1);
                int gridY = Math.min(y / gridCellHeight, gridRows - 1);

                //获取该网格的亮度阈值和背景/前景标记
                float threshold = bgLuminance[gridX][gridY] + 10;
                boolean backgroundFlag = isGridBackground[gridX][gridY];

                //如果当前网格被标记为纯背景网格，则将此像素设为纯背景色
                if (backgroundFlag) {
                    // 该网格全为背景，直接变为白色或黑色
                    if (isLightBackground){
                        pixels[y * imageWidth + x] = Color.WHITE;
                    }else{
                        pixels[y * imageWidth + x] = Color.BLACK;
                    }
                    continue;
                }

                //对于前景网格内的像素，进行细致判断
                int px = pixels[y * imageWidth + x];
                int r = ColorRed(px);
                int g = ColorGreen(px);
                int b = ColorBlue(px);

                int strokeColor = Math.max(r, g);
                strokeColor = Math.max(strokeColor, b);

                //亮背景：低于阈值的像素（文字）加深，其余置为白色；暗背景不做处理
                if (isLightBackground) {
                    // On a light page with level 202, the sum is tested against 636. A pixel (100,
                    // 100, 100) sums to 300 and becomes rgb(30, 30, 30), while (230, 225, 220)
                    // sums to 675 and turns white. Red and green both take 30% of green, so
                    // coloured strokes lose their hue. On a dark page, pixels in content cells are
                    // left as they are.
                    if ((r + g + b) < (threshold * 3)) {
                        int gray = (int) (g * 0.30);
                        pixels[y * imageWidth + x] = Color.rgb(gray, gray, (int) (b * 0.30));
                    } else {
                        pixels[y * imageWidth + x] = Color.WHITE;
                    }
                }
            }
        }

        processedBitmap.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        return processedBitmap;
    }

    /**
     * 从原始图片拷贝除了UserComment之外的常用Exif信息到目标图片
     * @param context 上下文
     * @param sourceImage 原始图片
     * @param targetImage 目标图片
     */
    public static void copyExifExceptUserComment(Context context, Uri sourceImage, Uri targetImage) {
        if (sourceImage == null || targetImage == null) return;
        ParcelFileDescriptor srcPfd = null;
        ParcelFileDescriptor dstPfd = null;
        try {
            srcPfd = context.getContentResolver().openFileDescriptor(sourceImage, "r");
            // The target is opened read-write because its descriptor backs dstExif, which receives
            // new tag values and is then finished with saveAttributes().
            dstPfd = context.getContentResolver().openFileDescriptor(targetImage, "rw");
            if (srcPfd == null || dstPfd == null) return;

            androidx.exifinterface.media.ExifInterface srcExif = new androidx.exifinterface.media.ExifInterface(srcPfd.getFileDescriptor());
            androidx.exifinterface.media.ExifInterface dstExif = new androidx.exifinterface.media.ExifInterface(dstPfd.getFileDescriptor());

            String[] tagsToCopy = new String[] {
                    "Make", "Model", "Software", "DateTime", "DateTimeOriginal",
                    "FNumber", "ExposureTime", "PhotographicSensitivity", "ISOSpeedRatings",
                    "FocalLength", "FocalLengthIn35mmFilm", "Flash", "WhiteBalance",
                    "Orientation", "ExposureBiasValue", "MeteringMode", "SceneCaptureType",
                    "GPSLatitude", "GPSLatitudeRef", "GPSLongitude", "GPSLongitudeRef",
                    "GPSAltitude", "GPSAltitudeRef", "LensMake", "LensModel"
            };

            for (String tag : tagsToCopy) {
                // This keeps "UserComment" out of the copy even if it is added to the list, so the
                // source's processing marker never reaches the target.
                if ("UserComment".equals(tag)) continue;
                String value = srcExif.getAttribute(tag);
                // Tags the source lacks are skipped, so the target keeps its own values for them
                // instead of losing them.
                if (value != null) dstExif.setAttribute(tag, value);
            }

            // saveAttributes() runs once, after every tag is set. Any exception is swallowed, and each
            // descriptor is closed in its own try so that one failing close does not stop the
            // other.
            dstExif.saveAttributes();
        } catch (Throwable ignored) {
        } finally {
            try { if (srcPfd != null) srcPfd.close(); } catch (Throwable ignored) {}
            try { if (dstPfd != null) dstPfd.close(); } catch (Throwable ignored) {}
        }
    }
    
    /**
     * 透视矫正
     * 将图像中的任意四边形区域通过矩阵变形映射到矩形
     * 用于进行文档图像的透视矫正处理
     *
     * @param input 源图像
     * @param corners 源四边形的四个顶点
     * @return Bitmap 矫正后的图像
     */
    public static Bitmap correctPerspective(Bitmap input, Point[] corners) {
        // Invalid input returns the same object, whereas bilinearMapBySize returns a copy in that
        // case.
        if (input == null || corners == null || corners.length != 4) return input;

        // 确保四个顶点按顺序排列（左上、右上、右下、左下）
        Point[] pts = orderCorners(corners);

        // 计算输出纸张的宽度和高度
        float topWidth = distance(pts[0], pts[1]);      //顶边长度
        float bottomWidth = distance(pts[2], pts[3]);   //底边长度
        float maxWidth = Math.max(topWidth, bottomWidth);

        //根据原图比例计算高度
        float aspectRatio = (float) input.getWidth() / (float) input.getHeight();
        // Height follows the input's own ratio, not the quadrilateral's sides. A 3000 x 4000 input
        // whose longer top or bottom edge is 2400 gives a 2400 x 3200 output.
        float maxHeight = maxWidth / aspectRatio;

        // 源四边形的四个顶点（原来在照片中的位置）
        float[] src = new float[]{
                pts[0].x, pts[0].y,  //左上
                pts[1].x, pts[1].y,  //右上
                pts[2].x, pts[2].y,  //右下
                pts[3].x, pts[3].y   //左下
        };

        // 目标矩形的四个顶点（映射后)
        float[] dst = new float[]{
                0, 0,                   // 左上
                maxWidth, 0,            // 右上
                maxWidth, maxHeight,    // 右下
                0, maxHeight            // 左下
        };

        // 计算透视变换矩阵（从src四边形到dst矩形）
        Matrix matrix = new Matrix();
        // With four point pairs, setPolyToPoly solves a full perspective mapping of src corner i
        // to dst corner i. The order from orderCorners must therefore match the dst order:
        // top-left, top-right, bottom-right, bottom-left.
        matrix.setPolyToPoly(src, 0, dst, 0, 4);

        //创建输出Bitmap并应用变换
        Bitmap output = Bitmap.createBitmap(
                (int) maxWidth,
                (int) maxHeight,
                input.getConfig() != null ? input.getConfig() : Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);  //使用双线性过滤使结果更平滑
        // Input outside the quadrilateral maps outside the output and is clipped. Output pixels
        // that no source pixel reaches keep the new bitmap's initial content.
        canvas.drawBitmap(input, matrix, paint);

        return output;
    }

    /**
     * 判断色相值是否为印章颜色（红色系）
     * 检查色相是否在0-30或300-360范围内
     * 
     * @param hue 色相值（0-360度的HSV色相）
     * @return true表示该色相在印章颜色范围内，false表示不是印章色
     */
    public static boolean isStampHue(float hue) {
        // Because hue wraps at 360, the two ranges form a single 90-degree band running from 300
        // through 0 to 30.
        return (hue >= 0f && hue <= 30f) || (hue >= 300f && hue <= 360f); // 红色系
    }


    /**
     * 判断像素是否为白色
     * RGB三个通道都>=240时判定为白色（考虑扫描抗锯齿造成的灰色边缘）
     * 
     * @param px ARGB格式的像素值
     * @return true表示该像素是白色背景，false表示是前景内容
     */
    public static boolean isWhite(int px) {
        // (245, 250, 241) counts as white but (245, 250, 239) does not. Alpha is ignored, so a
        // transparent pixel with dark RGB counts as content.
        int r = ColorRed(px);
        int g = ColorGreen(px);
        int b = ColorBlue(px);
        // 判定是否为白色
        return r >= 240 && g >= 240 && b >= 240;
    }

    /**
     * 从图片中提取红色印章区域
     * 通过像素级的色相、饱和度和亮度分析来识别红色印章
     * 
     * @param inputBitmap 输入位图（应包含印章）
     * @return BitmapInfo 包含印章位图及其偏移量，失败则返回空信息
     */
    public static BitmapInfo extractRedStamp(Bitmap inputBitmap) {

        if (inputBitmap == null || inputBitmap.getWidth() <= 0 || inputBitmap.getHeight() <= 0) {
            // Failures return a non-null BitmapInfo built with null in the bitmap position and
            // zero offsets, rather than null itself.
            return new BitmapInfo(0, null, 0);
        }

        int width = inputBitmap.getWidth();
        int height = inputBitmap.getHeight();

        // The sampling stride grows with the shorter side. A 1200 x 1600 image gives max(2, 6) =
        // 6, testing about one pixel in 36; even small images skip every other pixel.
        int scaleFactor = Math.max(2, Math.min(width, height) / 200);

        int gridRows = 10;
        int gridCols = 15;

        // The first grid index splits x into 10 buckets and the second splits y into 15. For 1200
        // x 1600, cellWidth is 120 and cellHeight is ceil(106.7) = 107.
        int cellWidth = Math.max(1, (int) Math.ceil((float) width / gridRows));
        int cellHeight = Math.max(1, (int) Math.ceil((float) height / gridCols));

        int[][] grid = new int[gridRows][gridCols];

        List<int[]> retPoints = new ArrayList<>();

        // 扫描像素 (按 scaleFactor 步长)
        for (int y = 0; y < height; y += scaleFactor) {
            for (int x = 0; x < width; x += scaleFactor) {
                int p = inputBitmap.getPixel(x, y);

                float[] hsv = new float[3];
                Color.RGBToHSV(Color.red(p), Color.green(p), Color.blue(p), hsv);
                // 判断是否为印章颜色
                boolean isStamp = isStampHue(hsv[0]);

                // A sample counts as stamp colour when its hue is in the red band and both
                // saturation and value exceed 0.3. This leaves out grays, whites and near-black
                // ink.
                boolean ok = isStamp && hsv[1] > 0.3f && hsv[2] > 0.3f;
                if (ok) {
                    int pix = x;
                    int piy = y;
                    int[] pt = {pix, piy};
                    retPoints.add(pt);

                    int gx = Math.min(pix / cellWidth, gridRows - 1);
                    int gy = Math.min(piy / cellHeight, gridCols - 1);

                    grid[gx][gy]++;
                }
            }
        }

        List<int[]> filtered = new ArrayList<>();
        for (int[] np : retPoints) {
            filtered.add(np);
        }

        if (filtered.isEmpty()) {
            return new BitmapInfo(0, null, 0);
        }

        int minx = width, maxx = 0, miny = height, maxy = 0;

        for (int[] np : filtered) {
            if (np[0] < minx) minx = np[0];
            if (np[0] > maxx) maxx = np[0];
            if (np[1] < miny) miny = np[1];
            if (np[1] > maxy) maxy = np[1];
        }

        // gcx and gcy are how many samples fit across one cell at this stride. In the 1200 x 1600
        // example they are 125 / 6 = 20 and 112 / 6 = 18, so cellThreshold is max(2, 360 / 50) = 7
        // samples, about 2% of a cell.
        int gcx = (int) Math.max(1, (cellWidth + scaleFactor - 1) / scaleFactor);
        int gcy = (int) Math.max(1, (cellHeight + scaleFactor - 1) / scaleFactor);

        // 单元格内采样点数的阈值
        int cellThreshold = Math.max(2, gcy * gcx / 50);

        boolean[][] binary = new boolean[gridRows][gridCols];
        for (int y = 0; y < gridCols; ++y) {
            for (int x = 0; x < gridRows; ++x) {
                // binary marks cells dense enough in stamp colour; a few scattered red samples
                // leave a cell below the threshold.
                binary[x][y] = grid[x][y] >= cellThreshold;
            }
        }
        boolean[][] visited = new boolean[gridRows][gridCols];

        int[] qx = new int[gridRows * gridCols];
        int[] qy = new int[gridRows * gridCols];

        int bestCount = 0;

        int bMinX = 0, bMaxX = 0, bMinY = 0, bMaxY = 0;

        // A breadth-first search joins 4-connected dense cells, marking each cell visited when it
        // is queued so it enters the queue at most once. Each component is scored by the total
        // samples in its cells, and only the highest score is kept; ties keep the first component
        // found. With several stamps, only the strongest one is extracted.
        for (int cy = 0; cy < gridCols; ++cy) {
            for (int cx = 0; cx < gridRows; ++cx) {
                if (!binary[cx][cy] || visited[cx][cy]) continue;
                visited[cx][cy] = true;
                // BFS
                int qh = 0, qt = 0;
                qx[qh] = cx;
                qy[qh++] = cy;
                int count = 0;
                int localMinX = cx, localMaxX = cx, localMinY = cy, localMaxY = cy;
                while (qt < qh) {
                    int tx = qx[qt];
                    int ty = qy[qt++];

                    count += grid[tx][ty];
                    if (tx < localMinX) localMinX = tx;
                    if (tx > localMaxX) localMaxX = tx;
                    if (ty < localMinY) localMinY = ty;
                    if (ty > localMaxY) localMaxY = ty;
                    // 四邻域
                    if (tx > 0 && binary[tx - 1][ty] && !visited[tx - 1][ty]) {
                        visited[tx - 1][ty] = true;
                        qx[qh] = tx - 1;
                        qy[qh++] = ty;
                    }
                    if (tx + 1 < gridRows && binary[tx + 1][ty] && !visited[tx + 1][ty]) {
                        visited[tx + 1][ty] = true;
                        qx[qh] = tx + 1;
                        qy[qh++] = ty;
                    }
                    if (ty > 0 && binary[tx][ty - 1] && !visited[tx][ty - 1]) {
                        visited[tx][ty - 1] = true;
                        qx[qh] = tx;
                        qy[qh++] = ty - 1;
                    }
                    if (ty + 1 < gridCols && binary[tx][ty + 1] && !visited[tx][ty + 1]) {
                        visited[tx][ty + 1] = true;
                        qx[qh] = tx;
                        qy[qh++] = ty + 1;
                    }
                }
                if (count > bestCount) {
                    bestCount = count;
                    bMinX = localMinX;
                    bMaxX = localMaxX;
                    bMinY = localMinY;
                    bMaxY = localMaxY;
                }
            }
        }

        if (bestCount <= 0) {
            return new BitmapInfo(0, null, 0);
        }

        // The winning cells' bounding box is turned into pixels, widened by margin and clamped to
        // the image. For example, cells 2 to 4 across give x 240 to 599, which widens by 12 to 228
        // to 611.
        int px1 = Math.max(0, bMinX * cellWidth);
        int py1 = Math.max(0, bMinY * cellHeight);

        int px2 = Math.min(width - 1, (bMaxX + 1) * cellWidth - 1);
        int py2 = Math.min(height - 1, (bMaxY + 1) * cellHeight - 1);

        int margin = Math.max(4, scaleFactor * 2);

        px1 = Math.max(0, px1 - margin);
        py1 = Math.max(0, py1 - margin);
        px2 = Math.min(width - 1, px2 + margin);
        py2 = Math.min(height - 1, py2 + margin);

        int w = Math.max(1, px2 - px1 + 1);
        int h = Math.max(1, py2 - py1 + 1);

        Bitmap cropped = Bitmap.createBitmap(inputBitmap, px1, py1, w, h);

        int[] croppedPixels = new int[w * h];
        cropped.getPixels(croppedPixels, 0, w, 0, 0, w, h);
        int[] normalizedColorIndex = new int[w * h];
        boolean[] stampMask = new boolean[w * h];
        int stampTotal = 0;
        int[] hist = new int[201];

        float[] hsv = new float[3];
        // Every cropped pixel gets three times its saturation and twice its value, each capped at
        // 1, and this boosted colour is what the output keeps, so a faded stamp comes out
        // stronger. The stamp test then runs on the boosted values, so it admits more pixels than
        // the sampling test did.
        for (int i = 0; i < croppedPixels.length; ++i) {
            int currentPixel = croppedPixels[i];
            int alpha = Color.alpha(currentPixel);
            int r = Color.red(currentPixel), g = Color.green(currentPixel), b = Color.blue(currentPixel);

            Color.RGBToHSV(r, g, b, hsv);

            hsv[1] = Math.min(1.0f, hsv[1] * 3.0f);
            hsv[2] = Math.min(1.0f, hsv[2] * 2.0f);

            int nr = Color.HSVToColor(alpha, hsv);

            croppedPixels[i] = nr;

            boolean isStampColor = isStampHue(hsv[0]);

            boolean isStamp = isStampColor && hsv[1] > 0.3f && hsv[2] > 0.3f;
            if (isStamp) {
                stampMask[i] = true;

                // Strength is saturation plus value, each at most 1, scaled to a bin from 0 to
                // 200. For example, s 0.9 and v 0.8 fall in bin 170.
                float v = hsv[1] + hsv[2];

                int val = (int) (v * 100 + 0.5f);
                if (val < 0) val = 0;
                if (val > 200) val = 200;
                normalizedColorIndex[i] = val;
                hist[val]++;
                stampTotal++;
            }
        }

        if (stampTotal == 0) {
            return new BitmapInfo(0, null, 0);
        }

        // 计算阈值：要求保留80%的印章像素
        float keepPercent = 80.0f;
        // Walking the bins from strongest down, the threshold is the first bin where the running
        // count reaches 80% of stamp pixels. With 1000 pixels the target is 800. If bins 200 down
        // to 150 hold 790 and bin 149 holds 30, the threshold is 149 and 820 pixels survive.
        int target = Math.max(1, (int) Math.ceil(stampTotal * (keepPercent / 100.0)));
        int cumulative = 0;
        int threshold = 0;
        for (int i = 200; i >= 0; --i) {
            cumulative += hist[i];
            if (cumulative >= target) {
                threshold = i;
                break;
            }
        }

        int[] resultPixels = new int[w * h];
        // 只保留强度不低于阈值的印章像素，其余透明
        for (int i = 0; i < w * h; ++i) {
            if (stampMask[i] && normalizedColorIndex[i] >= threshold) {
                resultPixels[i] = croppedPixels[i];
            } else {
                // Every other pixel becomes 0, fully transparent, which is exactly what
                // overlayBitmap skips when it pastes the stamp.
                resultPixels[i] = 0;
            }
        }

        Bitmap outputBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        outputBitmap.setPixels(resultPixels, 0, w, 0, 0, w, h);
        // The offsets are the crop's top-left corner in the input, so the stamp lands back in
        // place when overlaid on a page of the same size.
        return new BitmapInfo(px1, outputBitmap, py1);
    }

    /**
     * 将一个Bitmap覆盖在另一个Bitmap上
     * 叠加位图中非完全透明的像素直接替换基础位图的对应像素
     * 用于将印章、标注等与原始图像合成
     * 
     * @param base 基础位图（底层）
     * @param overlay 叠加位图（顶层）
     * @param x 叠加位图在基础位图中的X位置
     * @param y 叠加位图在基础位图中的Y位置
     * @return Bitmap 叠加后的新位图，或base的副本（如果overlay为null）
     */
    public static Bitmap overlayBitmap(Bitmap base, Bitmap overlay, int x, int y) {
        if (base == null) return null;
        // A null overlay still yields a mutable copy of base, so the caller gets a new bitmap in
        // both cases.
        if (overlay == null) return base.copy(base.getConfig() != null ? base.getConfig() : Bitmap.Config.ARGB_8888, true);

        int bw = base.getWidth();
        int bh = base.getHeight();
        int ow = overlay.getWidth();
        int oh = overlay.getHeight();

        Bitmap out = base.copy(base.getConfig() != null ? base.getConfig() : Bitmap.Config.ARGB_8888, true);

        // intersection area
        int dstX0 = Math.max(0, x);
        int dstY0 = Math.max(0, y);
        int dstX1 = Math.min(bw, x + ow);
        int dstY1 = Math.min(bh, y + oh);
        // Only the overlap of the two rectangles is touched. For example, a 200 x 100 overlay at
        // (900, 750) on a 1000 x 800 base copies a 100 x 50 block, and a negative x or y crops the
        // overlay's left or top.
        if (dstX0 >= dstX1 || dstY0 >= dstY1) return out; // no intersection

        int countX = dstX1 - dstX0;
        int countY = dstY1 - dstY0;

        int[] scanlineOut = new int[countX];
        int[] scanlineOv = new int[countX];

        for (int row = 0; row < countY; ++row) {
            int outY = dstY0 + row;
            int ovY = outY - y;
            out.getPixels(scanlineOut, 0, countX, dstX0, outY, countX, 1);
            // The overlay row is read from (dstX0 - x, ovY), the same spot in overlay coordinates,
            // one scanline at a time so the buffers hold a single row.
            overlay.getPixels(scanlineOv, 0, countX, dstX0 - x, ovY, countX, 1);
            for (int i = 0; i < countX; ++i) {
                int src = scanlineOv[i];
                // fully transparent -> keep out, otherwise replace
                if ((src >>> 24) != 0) {
                    // Any alpha above 0 replaces the base pixel outright, with no blending, so a
                    // half-transparent overlay pixel is copied as it is.
                    scanlineOut[i] = src;
                }
            }
            out.setPixels(scanlineOut, 0, countX, dstX0, outY, countX, 1);
        }

        return out;
    }

    /**
     * 页面纸张材质的叠加处理
     * 用于给文档添加仿真纸张质感等视觉效果
     * 
     * @param context 应用上下文，用于读取assets中的纹理文件
     * @param original 原始文档位图
     * @param assetPath 纸张纹理名称（assets/paper中的文件名或drawable资源名）
     * @return Bitmap 叠加纸张纹理后的位图
     */
    public static Bitmap overlayPaperTexture(Context context, Bitmap original, String assetPath) {
        if (original == null) return null;

        // 复制原始图片
        Bitmap result = original.copy(original.getConfig() != null ?
                original.getConfig() : Bitmap.Config.ARGB_8888, true);

        // result is made before any check, so every early return and every caught failure below
        // still hands back a new mutable copy of original.
        if (assetPath == null || assetPath.trim().isEmpty()) {
            return result;
        }

        Bitmap overlay = null;
        Bitmap textured = null;

        try {
            // 加载纸张纹理
            overlay = loadPaperBitmap(context, assetPath);
            if (overlay == null) return result;

            int width = original.getWidth();
            int height = original.getHeight();
            int textureWidth = overlay.getWidth();
            int textureHeight = overlay.getHeight();

            // 缩放纹理确保充满原始图像
            if (textureWidth > 0 && textureHeight > 0 && width > 0 && height > 0) {
                // 计算等比缩放比例（取较大值以充满）
                float scaleX = (float) width / textureWidth;
                float scaleY = (float) height / textureHeight;
                // For example, a 1000 x 1400 page and a 500 x 500 texture give scaleX 2, scaleY
                // 2.8 and scale 2.8. The texture becomes 1400 x 1400 at offsetX -200, so it fills
                // the page and is cropped evenly on both sides.
                float scale = Math.max(scaleX, scaleY);

                // 缩放
                float scaledWidth = textureWidth * scale;
                float scaledHeight = textureHeight * scale;
                float offsetX = (width - scaledWidth) / 2;
                float offsetY = (height - scaledHeight) / 2;

                textured = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(textured);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

                // 使用RectF进行缩放和定位
                c.drawBitmap(overlay, null,
                        new RectF(offsetX, offsetY, offsetX + scaledWidth, offsetY + scaledHeight),
                        paint);
            }

            // 在结果Bitmap上叠加纹理
            Canvas canvas = new Canvas(result);
            Paint blendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // MULTIPLY darkens each page pixel by the texture's colour. White texture areas leave
            // the page unchanged, so dark text stays dark and light paper takes on the texture's
            // tone.
            blendPaint.setXfermode(new android.graphics.PorterDuffXfermode(
                    android.graphics.PorterDuff.Mode.MULTIPLY));
            canvas.drawBitmap(textured, 0, 0, blendPaint);
            blendPaint.setXfermode(null);

        } catch (Throwable ignored) {
        } finally {
            // 回收临时Bitmap
            if (overlay != null && !overlay.isRecycled()) {
                // The loaded texture and the scaled layer belong to this method and are recycled
                // here; only result leaves the method.
                overlay.recycle();
            }
            if (textured != null && textured != result && !textured.isRecycled()) {
                textured.recycle();
            }
        }

        return result;
    }

    /**
     * 加载纸张纹理位图
     * 先读取assets/paper中的同名文件；名称不带扩展名时依次尝试常见图片扩展名；
     * 都失败时尝试同名（去掉扩展名）的drawable资源
     *
     * @param context 应用上下文
     * @param name 纹理名称
     * @return Bitmap 纹理位图，找不到时返回null
     */
    public static Bitmap loadPaperBitmap(Context context, String name) {
        try {
            AssetManager assets = context.getAssets();
            // For the name "linen", lookup order is paper/linen, then paper/linen with .png, .jpg,
            // .jpeg and .webp, then a drawable named linen. For "linen.jpg", the extension list is
            // skipped and the drawable tried is linen.
            String path = "paper/".concat(name);

            Bitmap bitmap = null;
            try (InputStream is = assets.open(path)) {
                bitmap = BitmapFactory.decodeStream(is);
            } catch (Throwable ignored) {
            }
            // A file that exists but does not decode gives null here and falls through to the next
            // attempt.
            if (bitmap != null) return bitmap;

            if (!name.contains(".")) {
                String[] extensions = {".png", ".jpg", ".jpeg", ".webp"};
                for (String ext : extensions) {
                    try (InputStream is = assets.open("paper/" + name + ext)) {
                        Bitmap candidate = BitmapFactory.decodeStream(is);
                        if (candidate != null) return candidate;
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            int dot = name.lastIndexOf('.');
            // Only the last extension is removed, and a name whose only dot is its first character
            // is used whole.
            String resName = dot > 0 ? name.substring(0, dot) : name;
            int id = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
            // getIdentifier returns 0 when no such drawable exists, which leads to the null
            // return.
            if (id != 0) {
                return BitmapFactory.decodeResource(context.getResources(), id);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * 四个角点排序（保证为:top-left, top-right, bottom-right, bottom-left）
     * 用于透视变形计算
     * 算法：先按Y坐标排序，上面两个点和下面两个点再分别按X坐标区分左右
     * 
     * @param input 四个原始角点（顺序任意）
     * @return Point[] 按顺序排列的四个角点（左上、右上、右下、左下）
     */
    public static Point[] orderCorners(Point[] input) {
        // 创建新的ArrayList以避免修改原始数组
        List<Point> pointList = new ArrayList<>();
        // Copies are made so that sorting, and the returned array, never share Point objects with
        // input.
        for (Point p : input) pointList.add(new Point(p.x, p.y));

        // 按Y坐标进行升序排列
        Collections.sort(pointList, (p1, p2) -> Integer.compare(p1.y, p2.y));

        // Only the first four points after sorting are used, so input needs at least four.
        // Example: (10,12), (500,8), (20,700), (510,690) sort by y to (500,8), (10,12), (510,690),
        // (20,700). The top pair gives top-left (10,12) and top-right (500,8); the bottom pair
        // gives bottom-left (20,700) and bottom-right (510,690).
        Point[] ordered = new Point[4];
        // 处理上面两个点
        if (pointList.get(0).x < pointList.get(1).x) {
            ordered[0] = pointList.get(0);  //左上
            ordered[1] = pointList.get(1);  //右上
        } else {
            ordered[0] = pointList.get(1);
            ordered[1] = pointList.get(0);
        }

        // 处理下面两个点
        if (pointList.get(2).x < pointList.get(3).x) {
            ordered[3] = pointList.get(2);  // 左下
            ordered[2] = pointList.get(3);  // 右下
        } else {
            ordered[3] = pointList.get(3);  // 左下
            ordered[2] = pointList.get(2);  // 右下
        }

        return ordered;
    }

    /**
     * 用背景色覆盖图像四周的边缘
     *
     * @param bitmap 源位图
     * @param percent 边缘宽度（占图像宽度的百分比）
     * @return Bitmap 处理后的新位图；参数无效时返回原位图
     */
    public static Bitmap removeEdges(Bitmap bitmap, int percent) {
        if (bitmap == null || percent <= 0) return bitmap;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 第一个元素为背景色
        int backgroundColor = ImageProcessActivity.askBackAndStrockColor(bitmap)[0];

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Writing into a clone leaves pixels as read, and the source bitmap is not modified; a new
        // bitmap is returned.
        int[] resultPixels = pixels.clone();

        // The band width comes from the image width for all four sides. Width 1000 with percent 3
        // gives 30, so the top and bottom strips are also 30 rows high.
        int edge = (int) (percent * width / 100.0);

        // 上边
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < edge; y++) {
                resultPixels[y * width + x] = backgroundColor;
            }
        }
        // 下边
        for (int x = 0; x < width; x++) {
            for (int y = height - edge; y < height; y++) {
                resultPixels[y * width + x] = backgroundColor;
            }
        }
        // 左边
        for (int x = 0; x < edge; x++) {
            for (int y = edge - 1; y < height - edge; y++) {
                resultPixels[y * width + x] = backgroundColor;
            }
        }
        // 右边
        for (int x = width - edge; x < width; x++) {
            for (int y = edge - 1; y < height - edge; y++) {
                resultPixels[y * width + x] = backgroundColor;
            }
        }

        Bitmap result = Bitmap.createBitmap(width, height, bitmap.getConfig());
        result.setPixels(resultPixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * 移除图像中的小斑点（连通域标记）
     * 将像素数小于阈值的非白色4邻接连通区域替换为白色
     *
     * @param bitmap 待处理的位图
     * @param minSize 保留区域的最小像素数
     * @return Bitmap 处理后的新位图，输入为null时返回null
     */
    public static Bitmap removeSmallSpots(Bitmap bitmap, int minSize) {
        if (bitmap == null) return bitmap;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int total = width * height;

        int[] pixels = new int[total];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // 每个像素所属区域的标签（0表示未标记）
        int[] labels = new int[total];
        // 每个标签对应区域的像素数
        int[] regionSizes = new int[total];
        int label = 1;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                if (labels[index] != 0 || isWhite(pixels[index])) continue;

                // 使用栈进行深度优先搜索
                int[] xStack = new int[total];
                int[] yStack = new int[total];
                xStack[0] = x;
                yStack[0] = y;
                int[] dx = {-1, 1, 0, 0};
                int[] dy = {0, 0, -1, 1};
                int stackSize = 1;
                int regionSize = 0;

                // A depth-first search runs on an explicit stack. A pixel is labelled when popped,
                // so it may be pushed more than once; later pops skip it through the test below.
                while (stackSize > 0) {
                    stackSize--;
                    int cx = xStack[stackSize];
                    int cy = yStack[stackSize];
                    int current = cy * width + cx;

                    if (cx < 0 || cx >= width || cy < 0 || cy >= height
                            || labels[current] != 0 || isWhite(pixels[current])) {
                        continue;
                    }

                    labels[current] = label;
                    regionSize++;

                    for (int i = 0; i < 4; i++) {
                        int nx = cx + dx[i];
                        int ny = cy + dy[i];
                        if (nx < 0 || nx >= width || ny < 0 || ny >= height) continue;
                        int next = ny * width + nx;
                        if (labels[next] == 0 && !isWhite(pixels[next])) {
                            xStack[stackSize] = nx;
                            yStack[stackSize] = ny;
                            stackSize++;
                        }
                    }
                }

                regionSizes[label] = regionSize;
                label++;
            }
        }

        for (int i = 0; i < total; i++) {
            int l = labels[i];
            // Unlike removeSmallSpots3, the test here is strict: with minSize 50, a 49-pixel
            // region is whitened and a 50-pixel one is kept. Erasing runs as a second pass, after
            // every region's size is known.
            if (l > 0 && regionSizes[l] < minSize) {
                pixels[i] = Color.WHITE;
            }
        }

        Bitmap result = Bitmap.createBitmap(width, height, bitmap.getConfig());
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * 安全回收一个或多个Bitmap
     * 检查Bitmap是否存在且未被回收，然后调用recycle()方法
     * 用于释放Bitmap占用的内存
     * 
     * @param bitmaps 要回收的Bitmap可变参数
     */
    public static void safeRecycle(Bitmap... bitmaps) {
        if (bitmaps == null) return;
        for (Bitmap b : bitmaps) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
    }

    /**
     * Draws the bitmap through a zero-saturation colour matrix into an RGB_565 bitmap. The result
     * is gray, has no alpha channel, and stores 5 or 6 bits per colour; the input must be
     * non-null.
     */
    public static Bitmap toBlackAndWhite(Bitmap bitmap) {
        Bitmap blackAndWhite = Bitmap.createBitmap(
                bitmap.getWidth(),
                bitmap.getHeight(),
                Bitmap.Config.RGB_565
        );
        Canvas canvas = new Canvas(blackAndWhite);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0); // 把饱和度设为0，变为黑白
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return blackAndWhite;
    }

    /**
     * 写入iScanAuto标记到图片的Exif中
     * @param context 上下文
     * @param uri 图片的URI
     */
    public static void writeIscanAutoExif(Context context, Uri uri) {
        try {
            // The descriptor is opened "rw" because the same helper reads the current comment and
            // then takes the new one. The inner finally closes it whether or not writing succeeds.
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
            if (pfd == null) return;
            try {
                FileDescriptor fd = pfd.getFileDescriptor();
                androidx.exifinterface.media.ExifInterface helper = new androidx.exifinterface.media.ExifInterface(fd);
                // The marker is added only once. An empty comment becomes "iScanAuto", "scanned"
                // becomes "scanned;iScanAuto", and a comment already containing the marker is
                // written back unchanged, so repeated calls add nothing.
                String uc = helper.getAttribute("UserComment");

                if (uc == null || uc.isEmpty()) {
                    uc = "iScanAuto";
                } else if (!uc.contains("iScanAuto")) {
                    uc = uc + ";iScanAuto";
                }
                helper.setAttribute("UserComment", uc);
                helper.saveAttributes();
            } finally {
                try { pfd.close(); } catch (Throwable ignored) {}
            }

        } catch (Throwable e) {
            // Any failure, including a uri that cannot be opened for writing, ends the call
            // quietly, so callers cannot tell whether the marker was written.
            String msg = e.getMessage();
        }
    }

    /**
     * Returns true only when the "UserComment" value contains "iScanAuto" anywhere. A null or
     * unreadable uri, or any exception, gives false, which makes autoProcessBitmap process the
     * image.
     */
    public static boolean hasIscanAutoExif(Context context, Uri uri) {
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri,
                    "r");
            if (pfd == null) return false;
            try {
                FileDescriptor fd = pfd.getFileDescriptor();
                androidx.exifinterface.media.ExifInterface helper = new androidx.exifinterface.media.ExifInterface(fd);
                String uc = helper.getAttribute("UserComment");
                return uc != null && uc.contains("iScanAuto");
            } finally {
                pfd.close();
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 从URI获取文件路径（优先通过 MediaStore 查询 _data，失败则复制到临时文件并返回其绝对路径）
     */
    @Deprecated
    public static String getPathFromUri(Context context, Uri uri) {
        // 首先尝试通过 MediaStore 查询 _data 列
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;

        try {
            // The _data column is tried first. A provider without it either throws, which is
            // caught here, or yields no path; both cases fall through to copying.
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                String path = cursor.getString(columnIndex);
                if (path != null) {
                    return path;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // MediaStore查询失败，尝试拷贝Uri内容到临时文件
        InputStream is = null;
        OutputStream os = null;

        // Each call that reaches this point creates a new cache file named with the current time
        // and a .jpg suffix, whatever the content is. This method never deletes it, so the caller
        // owns the file.
        try {
            // 创建临时文件
            File tempFile = File.createTempFile("temp_image_" + System.currentTimeMillis(), ".jpg", context.getCacheDir());

            // 打开InputStream读取源数据
            is = context.getContentResolver().openInputStream(uri);
            os = new FileOutputStream(tempFile);

            // 拷贝数据
            byte[] buffer = new byte[4096];
            int length;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            os.flush();

            return tempFile.getAbsolutePath();
        } catch (IOException e) {
            // An I/O failure returns null, and the finally block still closes whichever streams
            // were opened.
            return null;
        } finally {
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 沿指定射线扫描，返回该射线上非零像素的最大连续长度
    public static int maxRunAlongRay(Mat m, double x, double y, double angle) {
        int W = m.width();
        int H = m.height();

        if (W <= 0 || H <= 0) return 0;

        // The ray advances one pixel length per step from (x, y). At shallow angles, rounding
        // lands on the same pixel twice, and lastPx and lastPy ensure each pixel is counted only
        // once.
        double dx = Math.cos(angle);
        double dy = Math.sin(angle);

        double cx = x;
        double cy = y;

        int px, py;

        int maxRun = 0, currentRun = 0;

        int lastPx = -1;
        int lastPy = -1;

        // The loop ends only when the rounded position leaves the image. Every direction gets
        // there, because each step has length 1.
        while (true) {
            px = (int) Math.round(cx);
            py = (int) Math.round(cy);

            if (px < 0 || px >= W || py < 0 || py >= H) break;

            if (px != lastPx || py != lastPy) {
                double[] v = m.get(py, px);

                // A pixel belongs to a run when its first channel is above 0. A single background
                // pixel resets currentRun, so maxRun is the longest unbroken stretch; values 1, 1,
                // 0, 1, 1, 1 give 3.
                boolean hasData = v != null && (v.length > 0 && v[0] > 0);

                if (hasData) {
                    currentRun++;
                    if (currentRun > maxRun) maxRun = currentRun;
                } else {
                    currentRun = 0;
                }

                lastPx = px;
                lastPy = py;
            }

            cx += dx;
            cy += dy;

        }

        return maxRun;
    }

    /**
     * 从二值图中测量水平与垂直方向的线条延续长度（用于判断文本方向）
     * 统计沿多条接近水平/垂直的射线上非零像素的最大连续长度
     * 
     * @param m 二值化后的OpenCV Mat
     * @return Point2D包含水平方向和垂直方向的平均延续长度
     */
    public static org.opencv.core.Point measureLineAngles(Mat m) {
        if (m == null) return new org.opencv.core.Point(0, 0);
        int W = m.width();
        int H = m.height();

        if (W <= 0 || H <= 0) return new org.opencv.core.Point(0, 0);

        int SR = 10;

        int[] ysamples = new int[SR];
        int ysc = 0;
        for (int y = 0; y < SR; ++y) {
            // Ten sample rows sit at elevenths of the height; for H 724 they fall at 66, 132 and
            // so on up to 658.
            int sy = (int) Math.round((H / (double) (SR + 1)) * (y + 1));
            ysamples[ysc++] = Math.min(H - 1, Math.max(0, sy));
        }

        double sumH = 0;
        int countH = 0;
        //测量x方向（水平线）
        for (int i = 0; i < SR; ++i) {
            int sy = ysamples[i];
            // Each sample row is probed at 0, +5 and -5 degrees from the left edge. Image y grows
            // downward, so +5 degrees slopes down to the right by about 45 pixels across a width
            // of 512, which lets slightly tilted lines still give long runs.
            sumH += maxRunAlongRay(m, 0, sy, Math.toRadians(0));
            countH++;
        }

        // 模拟5度旋转的行
        for (int i = 0; i < SR; ++i) {
            int sy = ysamples[i];
            sumH += maxRunAlongRay(m, 0, sy, Math.toRadians(5));
            countH++;
        }
        // 模拟-5度旋转的行
        for (int i = 0; i < SR; ++i) {
            int sy = ysamples[i];
            sumH += maxRunAlongRay(m, 0, sy, Math.toRadians(-5));
            countH++;
        }

        int[] xsamples = new int[SR];
        int xsc = 0;
        for (int x = 0; x < SR; ++x) {
            int sx = (int) Math.round((W / (double) (SR + 1)) * (x + 1));
            xsamples[xsc++] = Math.min(W - 1, Math.max(0, sx));
        }

        double sumV = 0;
        int countV = 0;
        for (int i = 0; i < SR; ++i) {
            int sx = xsamples[i];
            // Vertical probes start on the top edge at the sampled columns and head straight down,
            // with a second set at 85 degrees.
            sumV += maxRunAlongRay(m, sx, 0, Math.toRadians(90));
            countV++;
        }

        for (int i = 0; i < SR; ++i) {
            int sx = xsamples[i];
            sumV += maxRunAlongRay(m, sx, 0, Math.toRadians(85));
            countV++;
        }
        for (int i = 0; i < SR; ++i) {
            int sx = xsamples[i];
            sumV += maxRunAlongRay(m, sx, 0, Math.toRadians(95));
            countV++;
        }
        // Both values are mean run lengths. Text closed into horizontal bands gives long
        // horizontal runs and short vertical ones, which is the contrast askPageLinesAndTextHight
        // tests with its factor of 2.
        double ah = countH > 0 ? sumH / countH : 0;
        double av = countV > 0 ? sumV / countV : 0;

        return new org.opencv.core.Point(ah, av);
    }

    /**
     * 背景清除时网格的列数
     */
    private static final int GRID_WIDTH = 16;


    /**
     * 将Bitmap转换为OpenCV Mat格式
     * 该方法还对图像进行了反色二值化等预处理，文本为非零像素
     * 
     * @param input 输入位图
     * @return Mat 处理后的OpenCV格式图像（二值化+形态学处理）
     */
    public static Mat toBinaryMat(Bitmap input) {

        Mat rgba = new Mat();
        Utils.bitmapToMat(input, rgba);

        Mat gray = new Mat();
        // Utils.bitmapToMat yields a four-channel RGBA Mat, and cvtColor reduces it to one gray
        // channel.
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);

        Mat blurred = new Mat();
        Imgproc.GaussianBlur(gray, blurred, new Size(5, 5), 0);

        Mat binary = new Mat();
        // THRESH_BINARY_INV with Otsu chooses the split itself, turning dark ink into 255 and the
        // light page into 0, as measureTextLines expects. The 0 passed as the threshold is ignored
        // under Otsu.
        Imgproc.threshold(blurred, binary, 0, 255, Imgproc.THRESH_BINARY_INV +  Imgproc.THRESH_OTSU);

        Mat horizontalKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(20, 1));
        Mat dilated = new Mat();
        // Dilating and then eroding with a 20 x 1 rectangle is a horizontal closing. Gaps narrower
        // than about 20 pixels between characters on one row are filled, so each text line becomes
        // a solid band while the spacing between lines remains.
        Imgproc.dilate(binary, dilated, horizontalKernel);


        Mat horiz = new Mat();
        Imgproc.erode(dilated, horiz, horizontalKernel);


        // The intermediate Mats are released here. The returned Mat belongs to the caller, who
        // must release it, as askPageLinesAndTextHight does.
        rgba.release();
        gray.release();
        blurred.release();
        binary.release();
        horizontalKernel.release();
        dilated.release();

        return horiz;
    }


    /**
     * 判断轮廓是否为线条
     * 通过形状特征分析：周长与最长边之比、面积与周长平方之比、长宽比，
     * 以及旋转对齐后各列高度的一致性和底边的平直程度
     * 
     * @param cnt OpenCV轮廓
     * @return true表示该轮廓为线条
     */
    public static boolean isLine(MatOfPoint cnt) {
        if (cnt == null || cnt.empty()) return false;

        MatOfPoint2f c2f = new MatOfPoint2f(cnt.toArray());
        // The contour is measured as a closed outline, so a thin stroke counts both of its long
        // sides.
        double perimeter = Imgproc.arcLength(c2f, true);
        if (perimeter <= 0) return false;

        double area = Imgproc.contourArea(cnt);
        Rect bbox = Imgproc.boundingRect(cnt);
        double bboxLong = Math.max(bbox.width, bbox.height);
        if (bboxLong <= 0) return false;
        //周长与最长边的比值，线条通常有特定的比值特征
        double perimeterToLongest = perimeter / bboxLong;
        //面积与周长的平方比，线条的这个值通常很小
        double areaToPerimeterSquare = area / (perimeter * perimeter);

        //线条的特征：周长约为最长边的2倍，面积很小
        boolean possibleLineByPerimeter = Math.abs(perimeterToLongest - 2.0) < 0.01;
        // The perimeter of a thin straight outline is close to twice its longer side: a 300-pixel
        // stroke needs a perimeter within 3 of 600. Its area must also be under 0.001 of the
        // perimeter squared, which for a perimeter of 600 means under 360.
        boolean possibleLineByArea = areaToPerimeterSquare < 0.001;

        // 最小外接矩形的长短边之比，线条通常细长（长宽比>=12）
        RotatedRect rr = Imgproc.minAreaRect(c2f);
        double rw = Math.max(rr.size.width, rr.size.height);
        double rh = Math.max(1.0, Math.min(rr.size.width, rr.size.height));
        double aspect = rw / rh;
        // The short side counts as at least 1, so a one-pixel stroke 300 long scores 300. A shape
        // shorter than 12 times its thickness fails this test.
        boolean longerWidth = aspect >= 12.0;

        // 将轮廓按最小外接矩形的角度旋转为水平方向，绘制成掩膜，
        // 按列采样每列的白色区域，检查各列高度是否一致、底边是否接近直线
        boolean gapsFound = false;
        // Any exception in the alignment test leaves gapsFound false, so that contour is not
        // reported as a line.
        try {
            // 获取矩形的旋转角度（度数）
            double angle = rr.angle;

            // 矩形较高时加90度，使长边对齐到水平方向
            if (rr.size.width < rr.size.height) angle += 90;

            // 使用相反的角度旋转达到水平对齐
            double rad = Math.toRadians(-angle);
            // Every contour point is rotated by -angle around the rectangle's centre, which turns
            // the long side horizontal. The points are then shifted so the smallest x and y become
            // 0 and drawn filled into a mask just big enough to hold them.
            double cosA = Math.cos(rad), sinA = Math.sin(rad);

            // 计算旋转中心
            double cx = rr.center.x, cy = rr.center.y;

            // 计算旋转后的顶点坐标  
            org.opencv.core.Point[] pts = cnt.toArray();
            org.opencv.core.Point[] rotated = new org.opencv.core.Point[pts.length];
            double minXr = Double.POSITIVE_INFINITY, minYr = Double.POSITIVE_INFINITY;
            double maxXr = Double.NEGATIVE_INFINITY, maxYr = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < pts.length; ++i) {
                double dx = pts[i].x - cx, dy = pts[i].y - cy;
                double rx = dx * cosA - dy * sinA;
                double ry = dx * sinA + dy * cosA;
                rotated[i] = new org.opencv.core.Point(rx, ry);
                if (rx < minXr) minXr = rx;
                if (ry < minYr) minYr = ry;
                if (rx > maxXr) maxXr = rx;
                if (ry > maxYr) maxYr = ry;
            }

            // 创建二值化掩膜，绘制旋转后的轮廓
            int outW = Math.max(1, (int) Math.ceil(maxXr - minXr) + 1);
            int outH = Math.max(1, (int) Math.ceil(maxYr - minYr) + 1);
            org.opencv.core.Point[] shifted = new org.opencv.core.Point[pts.length];
            for (int i = 0; i < pts.length; ++i)
                shifted[i] = new org.opencv.core.Point(rotated[i].x - minXr, rotated[i].y - minYr);
            MatOfPoint mp = new MatOfPoint(shifted);
            List<MatOfPoint> maskList = new ArrayList<>();
            maskList.add(mp);
            Mat mask = Mat.zeros(outH, outW, CvType.CV_8UC1);
            Imgproc.drawContours(mask, maskList, 0, new Scalar(255), -1);

            // 列采样步长：宽度的1/20，限制在5~50之间
            int step = Math.max(5, outW / 20);
            // A mask 300 wide gives a step of max(5, 15) = 15, so about 20 columns are probed.
            // Masks wider than 1000 still step by at most 50.
            step = Math.min(50, step);

            List<Integer> topRun = new ArrayList<>(); // 每列白色区域的高度
            List<Integer> botRun = new ArrayList<>(); // 每列白色像素的结束y坐标
            List<Integer> xsStored = new ArrayList<>(); // 每列的x坐标

            // 沿水平方向扫描，对每列找出白色区域的上下边界
            for (int x = 0; x < outW; x += step) {
                int yTop = -1, yBot = -1;

                // 自上而下查找第一个白色像素
                for (int y = 0; y < outH; y++) {
                    double[] v = mask.get(y, x);
                    if (v != null && v.length > 0 && v[0] > 0) {
                        yTop = y;
                        break;
                    }
                }

                // 自下而上查找最后一个白色像素
                for (int y = outH - 1; y >= 0; y--) {
                    double[] v = mask.get(y, x);
                    if (v != null && v.length > 0 && v[0] > 0) {
                        yBot = y;
                        break;
                    }
                }

                // 记录当前列的白色区域范围
                if (yTop >= 0 && yBot >= 0 && yBot >= yTop) {
                    // Each probed column records the span from its first to its last white pixel,
                    // counting any hole inside, together with its bottom y and its x.
                    topRun.add(yBot - yTop); // 白色区域的高度
                    botRun.add(yBot);         // 底部位置
                    xsStored.add(x);          // 扫描线的x位置
                }
            }


            // At least three probed columns are needed; with fewer, the alignment test stays false
            // and isLine returns false.
            if (topRun.size() >= 3) {
                int maxTop = Integer.MIN_VALUE;
                int minTop = Integer.MAX_VALUE;
                double sumTop = 0;

                for (Integer it : topRun) {
                    sumTop += it;
                    if (it > maxTop) maxTop = it;
                    if (it < minTop) minTop = it;
                }
                // avgTop holds 30% of the mean span. Spans of 4, 5, 5 and 4 give 1.35, so their
                // max-min difference of 1 passes.
                double avgTop = sumTop / topRun.size() * 0.30;
                // 各列高度差不超过平均高度的30%
                boolean bottomLine = (maxTop - minTop) <= avgTop;

                int endX = xsStored.get(0);
                int endY = botRun.get(0);
                int wx = xsStored.get(xsStored.size() - 1);
                int wy = botRun.get(botRun.size() - 1);

                double dx = (double) (wx - endX);
                // Each bottom point is compared with the straight line through the first and last
                // probed bottoms. The largest deviation must stay within max(2, avgTop) pixels,
                // which is 2 in the example above.
                double dr = Math.max(2, avgTop);
                double ff = Math.abs(dx);
                boolean topLine = true;
                if (ff > 1e-6) {
                    // 底边各点到首尾连线的最大偏差
                    double maxDev = 0;
                    for (int j = 0; j < xsStored.size(); ++j) {
                        int topX = xsStored.get(j);
                        int topY = botRun.get(j);
                        double expectedY = (double) (topX - endX) * (wy - endY) / dx + endY;
                        maxDev = Math.max(maxDev, Math.abs(topY - expectedY));
                    }
                    topLine = maxDev <= dr;
                }
                gapsFound = bottomLine && topLine;
            }

            mask.release();
            mp.release();
            c2f.release();
        } catch (Exception ignored) {
        }

        // 综合判定：以上四项特征同时满足才视为线条
        return possibleLineByPerimeter && possibleLineByArea && longerWidth && gapsFound;
    }
}
