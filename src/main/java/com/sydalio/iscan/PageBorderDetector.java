/*
 * Finds the outer edge of the content on a page bitmap, paints everything outside that edge with a
 * fill color, and can straighten the page with a perspective warp. detectPageBorders binarizes and
 * morphologically closes the image with OpenCV. It then casts rays outward from an inner rectangle
 * through findEdgePoints and scanForEdge, and thins the hits with sampleBorderPoints and
 * filterInsidePoints. Each side is fitted with fitBorder (repeated B-spline fits plus an outer
 * envelope), and the four corners come from intersectPolylines; all results are stored in an
 * ObjectSlots. processPageBitmap runs that detection, masks the margins while sparing text-like
 * contours, and may run detection again and warp the result. The static debug fields are shared
 * mutable state: detectPageBorders resets them on each call, and several helpers draw on them when
 * debugEnabled is set.
 */
package com.sydalio.iscan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * 页面边框检测类
 * 检测页面上的内容边框
 */
public abstract class PageBorderDetector {

    static {
        // Runs once when the class is first loaded. An UnsatisfiedLinkError from loading the
        // OpenCV native library is caught, so class initialization still completes. Every
        // Mat-based method below needs that native library to be available.
        try {
            System.loadLibrary("opencv_java4");
        } catch (UnsatisfiedLinkError e) {
        }
    }

    // 静态调试变量
    public static boolean debugEnabled = false;
    /**
     * Writable copy of the input made by detectPageBorders when debugging. The scanning and
     * fitting helpers draw hit points, rays and fitted curves onto it through debugCanvas.
     */
    public static Bitmap debugBitmap;
    /**
     * Canvas over debugBitmap. It is only created when debugging is on, which is why each drawing
     * site checks it for null before use.
     */
    public static Canvas debugCanvas;
    /**
     * A single Paint shared by every debug drawing site. Each site sets color, stroke width and
     * style again before drawing, because the previous site may have changed them.
     */
    public static Paint debugPaint;

    /** 三点加权平滑（1/4, 1/2, 1/4），原地修改 */
    public static void smooth(double[] line) {
        // Arrays shorter than three have no interior element and are returned unchanged. The first
        // and last elements are never rewritten.
        if (line.length < 3) return;

        // prev keeps the unsmoothed value of the left neighbour, because line[i-1] has already
        // been overwritten in place. Example: {0, 4, 8, 0} gives i=1: 8*0.25 + 4*0.5 + 0*0.25 = 4,
        // then i=2: 0*0.25 + 8*0.5 + 4*0.25 = 5, so the result is {0, 4, 5, 0}.
        double prev = line[0];
        for (int i = 1; i < line.length - 1; i++) {
            double curr = line[i];
            line[i] = line[i + 1] * 0.25 + (0.5 * curr + prev * 0.25);
            prev = curr;
        }
    }

    /**
     * 在四条边线外侧各画一块遮罩
     * 边线离图像边缘超过宽度的1/8时，改用贴近边缘的直线
     * exclude 为 true 时，遮罩中扣除 excludePath 覆盖的区域
     */
    public static void drawOutsideMasks(Canvas canvas, Paint paint, Bitmap bitmap, List<Point> top, List<Point> bottom,
                                        List<Point> left, List<Point> right, Path excludePath, boolean exclude) {
        // Margins are measured in pixels of the given bitmap. Each side's polyline is assumed to
        // be ordered along its edge: left to right for top and bottom, top to bottom for left and
        // right.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The depth limit for all four sides is derived from the width, with a floor of 1.
        // Example: width 800 gives maxOffset 100 for the top and bottom as well as for the sides.
        int maxOffset = Math.max(1, width / 8);

        List<Point> topLine = top;
        // If any top point lies deeper than maxOffset below the top edge, the whole polyline is
        // replaced by a straight two-point line at y = maxOffset. Lists with fewer than two points
        // are used as given.
        if (top != null && top.size() >= 2) {
            int maxDist = 0;
            for (Point p : top) {
                if (p != null) {
                    // For the top side the distance from the edge is the point's y. Null entries
                    // are skipped.
                    maxDist = Math.max(maxDist, p.y);
                }
            }
            if (maxDist > maxOffset) {
                // clamp keeps the replacement line inside short images. Example: width 800 and
                // height 60 give maxOffset 100, which is clamped to y = 59.
                int y = clamp(maxOffset, height - 1);
                topLine = new ArrayList<>(Arrays.asList(new Point(0, y), new Point(width - 1, y)));
            }
        }

        List<Point> bottomLine = bottom;
        // Same rule for the bottom side, with the distance measured as height - y. Unlike top,
        // this list is not checked for null.
        if (bottom.size() >= 2) {
            int maxDist = 0;
            for (Point p : bottom) {
                if (p != null) {
                    maxDist = Math.max(maxDist, height - p.y);
                }
            }
            if (maxDist > maxOffset) {
                // Example: height 1000 and width 800 put the replacement bottom line at y = 900.
                int y = clamp(height - maxOffset, height - 1);
                bottomLine = new ArrayList<>(Arrays.asList(new Point(0, y), new Point(width - 1, y)));
            }
        }

        List<Point> leftLine = left;
        // Left side: the distance is the point's x, and a too-deep polyline becomes a vertical
        // line at x = maxOffset.
        if (left.size() >= 2) {
            int maxDist = 0;
            for (Point p : left) {
                if (p != null) {
                    maxDist = Math.max(maxDist, p.x);
                }
            }
            if (maxDist > maxOffset) {
                int x = clamp(maxOffset, width - 1);
                leftLine = new ArrayList<>(Arrays.asList(new Point(x, 0), new Point(x, height - 1)));
            }
        }

        List<Point> rightLine = right;
        // Right side: the distance is width - x, and the replacement line sits maxOffset in from
        // the right edge.
        if (right.size() >= 2) {
            int maxDist = 0;
            for (Point p : right) {
                if (p != null) {
                    maxDist = Math.max(maxDist, width - p.x);
                }
            }
            if (maxDist > maxOffset) {
                int x = clamp(width - maxOffset, width - 1);
                rightLine = new ArrayList<>(Arrays.asList(new Point(x, 0), new Point(x, height - 1)));
            }
        }

        // 顶部遮罩，边线向外偏移50像素
        Path topMask = new Path();
        // Traces a polygon from the top-left corner along the image's top edge, down to the last
        // border point, back along the border from last to first, and up at the left. Every border
        // point is raised 50 px, so the filled area stops 50 px outside the detected line.
        topMask.moveTo(0.0f, 0.0f);
        topMask.lineTo(bitmap.getWidth(), 0.0f);
        // Uses the last point first, which assumes the list runs left to right so that its last
        // point is nearest the right edge.
        topMask.lineTo(bitmap.getWidth(), topLine.get(topLine.size() - 1).y - 50);
        for (int i = topLine.size() - 1; i >= 0; i--) {
            Point p = topLine.get(i);
            topMask.lineTo(p.x, p.y - 50);
        }
        topMask.lineTo(0.0f, topLine.get(0).y - 50);
        topMask.close();
        // With exclude set, regions of excludePath are subtracted from a copy of the mask, so
        // those pixels keep their original content.
        if (exclude) {
            topMask = new Path(topMask);
            topMask.op(excludePath, Path.Op.DIFFERENCE);
        }
        // Fills the remaining top region with the paint's color. The same build, subtract and fill
        // steps follow for the other three sides.
        canvas.drawPath(topMask, paint);

        // 底部遮罩
        Path bottomMask = new Path();
        // The bottom mask mirrors the top one: it runs along the image's bottom edge, and the
        // border points are lowered by 50 px instead of raised.
        bottomMask.moveTo(0.0f, bitmap.getHeight());
        bottomMask.lineTo(bitmap.getWidth(), bitmap.getHeight());
        bottomMask.lineTo(bitmap.getWidth(), bottomLine.get(bottomLine.size() - 1).y + 50);
        for (int i = bottomLine.size() - 1; i >= 0; i--) {
            Point p = bottomLine.get(i);
            bottomMask.lineTo(p.x, p.y + 50);
        }
        bottomMask.lineTo(0.0f, bottomLine.get(0).y + 50);
        bottomMask.close();
        if (exclude) {
            bottomMask = new Path(bottomMask);
            bottomMask.op(excludePath, Path.Op.DIFFERENCE);
        }
        canvas.drawPath(bottomMask, paint);

        // 左侧遮罩
        Path leftMask = new Path();
        // The left mask runs down the image's left edge, and each border point is moved 50 px to
        // the left. The last point is taken as the bottom end of the line.
        leftMask.moveTo(0.0f, 0.0f);
        leftMask.lineTo(0.0f, bitmap.getHeight());
        leftMask.lineTo(leftLine.get(leftLine.size() - 1).x - 50, bitmap.getHeight());
        for (int i = leftLine.size() - 1; i >= 0; i--) {
            Point p = leftLine.get(i);
            leftMask.lineTo(p.x - 50, p.y);
        }
        leftMask.lineTo(leftLine.get(0).x - 50, 0.0f);
        leftMask.close();
        if (exclude) {
            leftMask = new Path(leftMask);
            leftMask.op(excludePath, Path.Op.DIFFERENCE);
        }
        canvas.drawPath(leftMask, paint);

        // 右侧遮罩
        Path rightMask = new Path();
        // The right mask runs down the image's right edge, and each border point is moved 50 px to
        // the right.
        rightMask.moveTo(bitmap.getWidth(), 0.0f);
        rightMask.lineTo(bitmap.getWidth(), bitmap.getHeight());
        rightMask.lineTo(rightLine.get(rightLine.size() - 1).x + 50, bitmap.getHeight());
        for (int i = rightLine.size() - 1; i >= 0; i--) {
            Point p = rightLine.get(i);
            rightMask.lineTo(p.x + 50, p.y);
        }
        rightMask.lineTo(rightLine.get(0).x + 50, 0.0f);
        rightMask.close();
        if (exclude) {
            rightMask = new Path(rightMask);
            rightMask.op(excludePath, Path.Op.DIFFERENCE);
        }
        canvas.drawPath(rightMask, paint);
    }

    /**
     * Returns the vertical extent of a point list, max y minus min y.
     */
    public static double getYSpan(List<org.opencv.core.Point> pts) {
        // An empty list returns positive infinity, so it can never win the smallest-span
        // comparison in findEdgePoints.
        if (pts.isEmpty()) return Double.POSITIVE_INFINITY;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (org.opencv.core.Point p : pts) {
            if (p.y < min) min = p.y;
            if (p.y > max) max = p.y;
        }
        return max - min;
    }

    /**
     * Scores how well peak positions line up across neighbouring sample lines. Each peak in one
     * line is matched to the nearest peak in the next, the mean of those distances is normalized
     * by maxDist, and the result is inverted. A score of 1 means the peaks stack exactly; 0 means
     * they are maxDist or more apart on average.
     */
    public static double computeAlignmentScore(ArrayList<java.util.List<Integer>> series, int maxDist) {
        // With fewer than two lines there are no adjacent pairs to compare, so the score is 0.
        if (series.size() < 2) return 0;

        double totalDist = 0;
        int pairCount = 0;

        for (int i = 0; i < series.size() - 1; i++) {
            java.util.List<Integer> s1 = series.get(i);
            java.util.List<Integer> s2 = series.get(i + 1);

            if (s1.isEmpty() || s2.isEmpty()) {
                // A pair in which either line has no peaks counts as fully misaligned. It adds a
                // single maxDist to the total but max(1, s1.size()) to the count. Example: s1 has
                // 3 peaks, s2 has none, maxDist 20: the total rises by 20 and the count by 3.
                totalDist += maxDist; // 如果其中一行没有峰值，添加最大距离
                pairCount += Math.max(1, s1.size());
                continue;
            }

            for (int x1 : s1) {
                // Starting minDist at maxDist caps each match distance at maxDist, so the
                // normalized distance stays in [0,1].
                int minDist = maxDist;
                for (int x2 : s2) {
                    int d = Math.abs(x1 - x2);
                    if (d < minDist) minDist = d;
                }
                totalDist += minDist;
                pairCount++;
            }
        }

        if (pairCount == 0) return 0;

        double avgDist = totalDist / pairCount;
        // Example: maxDist 20 and match distances 2 and 4 give an average of 3, a normalized
        // distance of 0.15, and a score of 0.85.
        double normDist = avgDist / Math.max(1, maxDist); // 距离归一化到[0,1]

        return 1.0 - Math.min(1.0, normDist);
    }

    /** 最大弦偏差（点到首尾直线的距离，android.graphics.Point 版，单位像素，四舍五入） */
    public static int getMaxChordDeviation(java.util.List<Point> pts) {
        // Measures how far a polyline bows away from the straight chord joining its first and last
        // points. Null input, or fewer than three points, returns 0, so such lists always pass the
        // straightness checks in processPageBitmap.
        if (pts == null || pts.size() < 3) return 0;
        Point a = pts.get(0);
        Point b = pts.get(pts.size() - 1);
        double maxDev = 0;
        for (int i = 1; i < pts.size() - 1; i++) {
            // Points are passed through OpenCVUtil.toCvPoint so they can go to the OpenCV-point
            // overload of pointToLineDistance.
            double dev = pointToLineDistance(OpenCVUtil.toCvPoint(pts.get(i)), OpenCVUtil.toCvPoint(a), OpenCVUtil.toCvPoint(b));
            if (dev > maxDev) maxDev = dev;
        }
        // Example: (0,0), (5,3), (10,0) has a chord along y=0, so the middle point deviates by 3
        // and the method returns 3.
        return (int) Math.round(maxDev);
    }

    /** 最大弦偏差（OpenCV 点版） */
    public static int getMaxChordDeviationCv(java.util.List<org.opencv.core.Point> pts) {
        // OpenCV-point version of the same measure. Unlike the method above, it does not accept a
        // null list.
        if (pts.size() < 3) return 0;
        org.opencv.core.Point a = pts.get(0);
        org.opencv.core.Point b = pts.get(pts.size() - 1);
        double maxDev = 0;
        for (int i = 1; i < pts.size() - 1; i++) {
            double dev = pointToLineDistance(pts.get(i), a, b);
            if (dev > maxDev) maxDev = dev;
        }
        return (int) Math.round(maxDev);
    }

    /** 点到直线距离（OpenCV 点版） */
    public static double pointToLineDistance(org.opencv.core.Point p,
                                             org.opencv.core.Point a,
                                             org.opencv.core.Point b) {
        // Writes the line through a and b as Ax + By + C = 0; the distance is then |A*px + B*py +
        // C| / sqrt(A² + B²). Example: a=(0,0), b=(10,0), p=(5,3) gives A=0, B=-10, C=0, and a
        // distance of |-30|/10 = 3.
        double A = b.y - a.y, B = a.x - b.x, C = b.x * a.y - a.x * b.y;
        double norm = Math.sqrt(A * A + B * B);
        // When a and b coincide there is no line, so the straight distance from p to a is returned
        // instead.
        if (norm == 0) return Math.sqrt(Math.pow(p.x - a.x, 2) + Math.pow(p.y - a.y, 2));
        return Math.abs(A * p.x + B * p.y + C) / norm;
    }

    /**
     * Walks pixel by pixel from (xStart, yStart) in the named direction, remembering the last
     * pixel brighter than 218. Once maxGap consecutive non-bright pixels follow, it returns that
     * pixel, or null if no bright pixel was seen. Example: maxGap 3 and values 230, 230, 100, 100,
     * 100 return the second pixel.
     */
    public static org.opencv.core.Point scanForEdge(Mat gray, int xStart, int yStart, String direction, int maxGap) {
        int width = gray.cols();
        int height = gray.rows();

        int dx = 0, dy = 0;
        // Each direction names the side being searched and moves away from the page centre: "top"
        // walks upward and "left" walks leftward.
        switch (direction) {
            case "top":
                dy = -1;
                break; // 从下往上扫描找顶部边缘
            case "bottom":
                dy = 1;
                break; // 从上往下扫描找底部边缘
            case "left":
                dx = -1;
                break; // 从右往左扫描找左侧边缘
            case "right":
                dx = 1;
                break; // 从左往右扫描找右侧边缘
        }

        int x = xStart;
        int y = yStart;
        int gapCount = 0; // 当前空洞数
        org.opencv.core.Point lestPoint = null;
        while (x >= 0 && x < width && y >= 0 && y < height) {
            double[] pixel = gray.get(y, x);
            // Only the first channel is compared, and a null read is treated as a non-bright
            // pixel.
            if (pixel != null && pixel[0] > 218) {
                lestPoint = new org.opencv.core.Point(x, y);
                gapCount = 0;
            } else {
                gapCount++;
                // Bright pixels reset gapCount, so a dark run shorter than maxGap between two
                // bright runs is crossed and scanning continues.
                if (gapCount >= maxGap && lestPoint != null) {
                    // 发现边缘
                    return lestPoint;
                }
                if (gapCount >= maxGap && lestPoint == null) {
                    return null;
                }
            }
            x += dx;
            y += dy;
        }

        // If the walk leaves the image before a long enough gap appears, the last bright pixel,
        // which may be null, is returned.
        return lestPoint;
    }

    /**
     * Limits val to the range [0, max]; negative values become 0.
     */
    public static int clamp(int val, int max) {
        if (val < 0) return 0;
        if (val > max) return max;
        return val;
    }

    /**
     * Returns the input bitmap itself when it is null, when detection fails, or when the top0,
     * bottom, left or right border or a corner is missing. Otherwise it returns a new masked
     * bitmap, possibly warped.
     */
    public static Bitmap processPageBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int height = bitmap.getHeight();
        int weight = bitmap.getWidth();
        // Detection runs with debugging enabled, so each call also makes a debug copy of the
        // bitmap.
        ObjectSlots slots = PageBorderDetector.detectPageBorders(bitmap, true);
        if (slots != null) {
            java.util.List<Point> t = (java.util.List<Point>) PageBorderDetector.getBorderPoints(slots, "top");
            java.util.List<Point> t0 = (java.util.List<Point>) PageBorderDetector.getBorderPoints(slots, "top0");
            java.util.List<Point> b = (java.util.List<Point>) PageBorderDetector.getBorderPoints(slots, "bottom");
            java.util.List<Point> l = (java.util.List<Point>) PageBorderDetector.getBorderPoints(slots, "left");
            java.util.List<Point> r = (java.util.List<Point>) PageBorderDetector.getBorderPoints(slots, "right");
            if (t0 != null && b != null && l != null && r != null
                    && !Arrays.asList((Point[]) getBorderPoints(slots, "4")).contains(null)) {
                // Element 0 of ImageProcessActivity.askBackAndStrockColor supplies the fill color
                // used to paint the margins outside the borders.
                int[] askBackAndStrockColor = ImageProcessActivity.askBackAndStrockColor(bitmap);
                Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(out);
                Paint textPaint = new Paint();
                textPaint.setColor(askBackAndStrockColor[0]);
                textPaint.setStyle(Paint.Style.FILL);
                Path textPath = new Path();

                // 计算缩放比例
                final int TARGET_SIZE = 1000;
                int origWidth = bitmap.getWidth();
                int origHeight = bitmap.getHeight();

                // 宽度缩放到TARGET_SIZE，高度等比缩放
                int processHeight = Math.max(1, (int) Math.round(origHeight * (double) TARGET_SIZE / origWidth));

                // 缩放bitmap进行处理
                Bitmap scaledBitmap0 = Bitmap.createScaledBitmap(bitmap, TARGET_SIZE, processHeight, true);
                Canvas scaleCanvas = new Canvas(scaledBitmap0);
                Paint masPaint = new Paint();
                masPaint.setColor(Color.WHITE);
                masPaint.setStyle(Paint.Style.FILL);

                // Corners come in the order top-left, top-right, bottom-right, bottom-left, as
                // stored by detectPageBorders.
                Point[] pagePoints = (Point[]) PageBorderDetector.getBorderPoints(slots, "4");
                // 原图到缩放图的比例
                float scaleX = TARGET_SIZE / (float) origWidth;
                float scaleY = processHeight / (float) origHeight;

                // The corner quadrilateral is filled white on the scaled copy. After the inverted
                // threshold below, only marks outside that quadrilateral remain as foreground for
                // contour search.
                Path maskPath = new Path();
                maskPath.moveTo(pagePoints[0].x * scaleX, pagePoints[0].y * scaleY);
                maskPath.lineTo(pagePoints[1].x * scaleX, pagePoints[1].y * scaleY);
                maskPath.lineTo(pagePoints[2].x * scaleX, pagePoints[2].y * scaleY);
                maskPath.lineTo(pagePoints[3].x * scaleX, pagePoints[3].y * scaleY);
                maskPath.close();

                // 用白色填充四个角点围成的区域
                scaleCanvas.drawPath(maskPath, masPaint);

                Mat rgbMat = new Mat();
                Utils.bitmapToMat(scaledBitmap0, rgbMat);
                Mat blurMat = new Mat();
                // 转灰度后高斯降噪
                Imgproc.cvtColor(rgbMat, blurMat, Imgproc.COLOR_RGBA2GRAY);

                // A 3x3 blur before Otsu thresholding reduces isolated noise pixels that would
                // otherwise become tiny contours.
                Imgproc.GaussianBlur(blurMat, blurMat, new Size(3, 3), 0);

                // 二值化
                Mat binary = new Mat();
                // Otsu chooses the threshold automatically. THRESH_BINARY_INV turns dark marks
                // white, which findContours treats as the objects.
                Imgproc.threshold(blurMat, binary, 0, 255, Imgproc.THRESH_BINARY_INV | Imgproc.THRESH_OTSU);
                // 轮廓检测
                List<MatOfPoint> contours = new ArrayList<>();
                Mat hierarchy = new Mat();
                // RETR_EXTERNAL keeps only outermost contours. CHAIN_APPROX_SIMPLE stores straight
                // runs by their endpoints only.
                Imgproc.findContours(binary, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

                // 性能优化：如果轮廓数量太多，跳过文本检测
                boolean tooManyContours;
                // When more than 300 contours are found, the per-contour text scoring and the
                // outer-mask step below are both skipped.
                tooManyContours = contours.size() > 300;

                // 缩放图坐标映射回原图的比例
                float invScaleX = origWidth / (float) TARGET_SIZE;
                float invScaleY = origHeight / (float) processHeight;

                // 是否有轮廓加入textPath
                boolean hasTextNew = false;

                if (!tooManyContours) {
                    for (MatOfPoint contour : contours) {
                        // 获取边界框
                        Rect rect = Imgproc.boundingRect(contour);

                        // Only contours whose bounding box is 1 to 100 px on each side in the
                        // 1000-wide image are scored as text. Larger ones are passed to
                        // ImageUtils.isLine instead.
                        if (rect.width >= 1 && rect.width <= 100
                                && rect.height >= 1 && rect.height <= 100) {
                            // 基于单个轮廓的ROI计算文本特征
                            Mat contourGroupRoi = blurMat.submat(rect);
                            double contourTextFeatureScore = 0.0;
                            try {
                                int roiWidth = contourGroupRoi.width();
                                int roiHeight = contourGroupRoi.height();
                                // ROIs smaller than 3x3 keep a score of 0 and so are never marked
                                // as text.
                                if (roiWidth >= 3 && roiHeight >= 3) { // 只处理足够大的区域
                                    int sampleRows = Math.min(12, roiHeight);
                                    int sampleCols = Math.min(12, roiWidth);

                                    ArrayList<java.util.List<Integer>> rowPeakSeries = new ArrayList<>();
                                    ArrayList<java.util.List<Integer>> colPeakSeries = new ArrayList<>();

                                    // 采样行
                                    for (int i = 1; i <= sampleRows; i++) {
                                        // Picks interior rows evenly and never the ROI's first
                                        // row. Example: roiHeight 25 with 12 samples gives i=1 →
                                        // round(24/13) = 2 and i=12 → round(288/13) = 22.
                                        int y = (int) Math.round((roiHeight - 1.0) * i / (sampleRows + 1.0));
                                        double[] line = new double[roiWidth];
                                        for (int x = 0; x < roiWidth; x++) {
                                            double[] value = contourGroupRoi.get(y, x);
                                            line[x] = (value != null && value.length > 0) ? value[0] : 0.0;
                                        }
                                        // The sampled profile is smoothed before findPeaks so that
                                        // single-pixel noise is less likely to register as a peak
                                        // or valley.
                                        smooth(line);
                                        ArrayList<Integer> rowPeaks = findPeaks(line);
                                        rowPeakSeries.add(rowPeaks);
                                    }

                                    // 采样列
                                    for (int i = 1; i <= sampleCols; i++) {
                                        // Columns are chosen the same way as rows, using the ROI
                                        // width.
                                        int x = (int) Math.round((roiWidth - 1.0) * i / (sampleCols + 1.0));
                                        double[] line = new double[roiHeight];
                                        for (int y2 = 0; y2 < roiHeight; y2++) {
                                            double[] value = contourGroupRoi.get(y2, x);
                                            line[y2] = (value != null && value.length > 0) ? value[0] : 0.0;
                                        }
                                        smooth(line);
                                        ArrayList<Integer> colPeaks = findPeaks(line);
                                        colPeakSeries.add(colPeaks);
                                    }

                                    //检测短线段占比
                                    double rowShortSegRatio = shortSegmentRatio(rowPeakSeries);
                                    double colShortSegRatio = shortSegmentRatio(colPeakSeries);

                                    // 检测关键点跨行一致性
                                    double rowAlignScore = computeAlignmentScore(rowPeakSeries, roiWidth);
                                    // Alignment is normalized by the ROI size, so peaks drifting
                                    // by a full row or column width score 0.
                                    double colAlignScore = computeAlignmentScore(colPeakSeries, roiHeight);

                                    // The score is the mean of four values, each in [0,1]. A
                                    // contour is kept as text when it reaches 0.3.
                                    double averageScore = (rowShortSegRatio + colShortSegRatio + rowAlignScore + colAlignScore) / 4;

                                    // 计算文本特征分数
                                    contourTextFeatureScore = averageScore;
                                }
                                // Release happens before scoring is finished, because only the
                                // plain double score is needed afterwards.
                                contourGroupRoi.release();
                            } catch (Throwable e) {
                                contourGroupRoi.release();
                                throw e;
                            }

                            // 如果单个轮廓的文本特征分数足够高，则包含该轮廓
                            if (contourTextFeatureScore >= 0.3) {
                                // 计算轮廓在原始图像中的坐标
                                int x = rect.x;
                                int y = rect.y;
                                int rectWidth = rect.width;
                                int rectHeight = rect.height;
                                // 外扩4个原图像素单位，确保包含所有文本内容
                                float additionalBorder = Math.max(invScaleX, invScaleY) * 4;
                                // 创建轮廓的矩形路径
                                Path contourPath = new Path();
                                // Maps the box to original coordinates and pads it by 4 scaled
                                // pixels. Example: invScale 3 gives 12 px of padding, so box x
                                // 10..30 becomes 18..102.
                                contourPath.addRect(
                                        x * invScaleX - additionalBorder,
                                        y * invScaleY - additionalBorder,
                                        (x + rectWidth) * invScaleX + additionalBorder,
                                        (y + rectHeight) * invScaleY + additionalBorder,
                                        Path.Direction.CW
                                );

                                // 将轮廓路径添加到textPath
                                textPath.addPath(contourPath);
                                // hasTextNew decides whether textMask is built and whether
                                // drawOutsideMasks subtracts textPath from the margin masks.
                                hasTextNew = true;
                            }
                        } else if (ImageUtils.isLine(contour)) {
                            // A larger contour that ImageUtils.isLine accepts is added to textPath
                            // as a closed polygon through all of its points, scaled back to
                            // original coordinates.
                            org.opencv.core.Point[] textPoints = contour.toArray();
                            if (textPoints != null && textPoints.length > 1) {
                                // 使用 Path 绘制曲线
                                Path path = new Path();
                                path.moveTo((float) (textPoints[0].x * invScaleX), (float) (textPoints[0].y * invScaleY));

                                // 绘制曲线路径
                                for (int i = 1; i < textPoints.length; i++) {
                                    path.lineTo((float) (textPoints[i].x * invScaleX), (float) (textPoints[i].y * invScaleY));
                                }
                                // Closing the path turns the contour into a region that can be
                                // used for clipping and for path subtraction.
                                path.close(); // 闭合路径

                                // 将曲线路径添加到 textPath
                                textPath.addPath(path);
                                hasTextNew = true;
                            }
                        }
                    }
                }
                Bitmap maskedTextOnly = null;

                try {
                    if (!tooManyContours) {
                        // 获取边界点
                        java.util.List<Point> topPoints = (java.util.List<Point>) PageBorderDetector.getBorderPoints(slots, "top");
                        java.util.List<Point> bottomPoints = (java.util.List<Point>) PageBorderDetector.getBorderPoints(slots, "bottom");
                        java.util.List<Point> leftPoints = (java.util.List<Point>) PageBorderDetector.getBorderPoints(slots, "left");
                        java.util.List<Point> rightPoints = (java.util.List<Point>) PageBorderDetector.getBorderPoints(slots, "right");

                        if (topPoints != null && bottomPoints != null && leftPoints != null && rightPoints != null) {
                            // 创建遮罩位图
                            maskedTextOnly = Bitmap.createBitmap(weight, height, Bitmap.Config.ARGB_8888);
                            Canvas maskCanvas = new Canvas(maskedTextOnly);

                            // 创建画笔用于绘制masks
                            Paint whiteMaskPaint = new Paint();
                            whiteMaskPaint.setColor(Color.WHITE);
                            whiteMaskPaint.setStyle(Paint.Style.FILL);

                            // 直接绘制四个方向的outsideMask
                            Path backgroundMaskPath = new Path();
                            drawOutsideMasks(maskCanvas, whiteMaskPaint, bitmap, topPoints, bottomPoints, leftPoints, rightPoints, backgroundMaskPath, false);
                        }
                    }

                } catch (Exception e) {
                    maskedTextOnly = null;
                } finally {
                    // 释放OpenCV Mat对象
                    hierarchy.release();
                    // The finally block frees the native Mats and each contour whether or not mask
                    // creation threw, and then empties the list.
                    binary.release();
                    blurMat.release();
                    rgbMat.release();
                    for (MatOfPoint contour : contours) {
                        contour.release();
                    }
                    contours.clear();
                }
                // 释放缩放的位图
                if (scaledBitmap0 != null && !scaledBitmap0.isRecycled()) {
                    // The scaled copy is no longer needed after contour analysis, so it is
                    // recycled.
                    scaledBitmap0.recycle();
                }

                // 生成文字区域的mask
                Bitmap textMask = null;

                if (hasTextNew) {
                    // 用clipPath裁剪后绘制文字轮廓
                    textMask = Bitmap.createBitmap(origWidth, origHeight, Bitmap.Config.ARGB_8888);
                    // textMask starts fully transparent and receives the original pixels only
                    // inside textPath. Drawing it over out later therefore restores just those
                    // regions.
                    Canvas textMaskCanvas = new Canvas(textMask);

                    // 重要：先clipPath，再在裁剪后的区域画背景
                    textMaskCanvas.save();
                    // The clip must be set before drawBitmap, or the whole bitmap would be copied.
                    // restore then drops the clip.
                    textMaskCanvas.clipPath(textPath);
                    textMaskCanvas.drawBitmap(bitmap, 0, 0, null);
                    textMaskCanvas.restore();
                }

                // Paints out's margins with the fill color, using borders detected on the original
                // bitmap. textPath regions are left untouched when any text was found.
                drawOutsideMasks(canvas, textPaint, out, t, b, l, r, textPath, hasTextNew);
                // Straightness tolerance of 1% of the width. Example: width 2000 gives margin 20.
                int margin = (int) (bitmap.getWidth() / 100.0);
                // The lists returned by PageCurves.topCurve and bottomCurve are kept only if their
                // chord deviation passes the check below.
                List<org.opencv.core.Point> topFix = PageCurves.topCurve(out);
                List<org.opencv.core.Point> bottomFix = PageCurves.bottomCurve(out);

                // Example: with margin 20, a list that bows more than 40 px from its chord is
                // dropped. A null bottomFix scores 0 and is kept as null.
                if (topFix != null && getMaxChordDeviation(toAndroidPoints(topFix)) > margin * 2) topFix = null;
                if (getMaxChordDeviation(toAndroidPoints(bottomFix)) > margin * 2) bottomFix = null;
                // When both lists are dropped, the masked bitmap is returned at once, with no
                // second detection and no warp.
                if (topFix != null || bottomFix != null) {
                    // A dropped list is replaced by a flat row of points, one per pixel column, at
                    // y=0 for topFix or y=height-1 for bottomFix, so PageFlattener.flatten always
                    // receives two lists.
                    if (topFix == null) {
                        topFix = new ArrayList<>();
                        // 将 (0,0) 到 (width-1,0) 加入到 topFix 中
                        for (int i = 0; i < weight; i++) {
                            topFix.add(new org.opencv.core.Point(i, 0));  // 将每个点 (i, 0) 加入
                        }
                    }
                    if (bottomFix == null) {
                        bottomFix = new ArrayList<>();
                        // 将 (0,height-1) 到 (width-1,height-1) 加入到 bottomFix 中
                        for (int i = 0; i < weight; i++) {
                            bottomFix.add(new org.opencv.core.Point(i, height - 1));  // 将每个点 (i, height - 1) 加入
                        }
                    }
                    // 仅当文本边框提取成功（即已生成textMask）时才叠加
                    if (textMask != null) {
                        // SRC_OVER leaves out unchanged where textMask is transparent and draws
                        // the original text pixels elsewhere.
                        try {
                            Canvas overlayCanvas = new Canvas(out);
                            Paint overlayPaint = new Paint();
                            overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                            overlayCanvas.drawBitmap(textMask, 0, 0, overlayPaint);

                            // 清理资源
                            if (!textMask.isRecycled()) {
                                textMask.recycle();
                            }
                        } catch (Throwable _t) {
                            // Any Throwable from the overlay is swallowed, and out is kept in
                            // whatever state it reached.
                            _t.getMessage();
                        }
                    }
                    int[] bgAndTxt = ImageUtils.askPageLinesAndTextHight(out);
                    // PageFlattener.flatten is applied only when element 2 of
                    // ImageUtils.askPageLinesAndTextHight is 0.
                    if (bgAndTxt[2] == 0) {
                        out = PageFlattener.flatten(out, topFix, bottomFix);
                    }

                } else {
                    return out;
                }
                // Detection runs again on the adjusted bitmap. The warp below uses the corners
                // from this second run.
                ObjectSlots rotateObjectSlots2 = PageBorderDetector.detectPageBorders(out, true);
                if (rotateObjectSlots2 != null) {
                    java.util.List<Point> top = (java.util.List<Point>) getBorderPoints(rotateObjectSlots2, "top");
                    java.util.List<Point> top0 = (java.util.List<Point>) getBorderPoints(rotateObjectSlots2, "top0");
                    java.util.List<Point> bottom = (java.util.List<Point>) getBorderPoints(rotateObjectSlots2, "bottom");
                    java.util.List<Point> left = (java.util.List<Point>) getBorderPoints(rotateObjectSlots2, "left");
                    java.util.List<Point> right = (java.util.List<Point>) getBorderPoints(rotateObjectSlots2, "right");
                    if (top0 != null && bottom != null && left != null && right != null
                            && !Arrays.asList((Point[]) getBorderPoints(rotateObjectSlots2, "4")).contains(null)) {
                        // Each side must bow by no more than margin, which is half the tolerance
                        // used for topFix and bottomFix.
                        boolean topOk    = getMaxChordDeviation(top0)    <= margin;
                        boolean bottomOk = getMaxChordDeviation(bottom) <= margin;
                        boolean leftOk   = getMaxChordDeviation(left)   <= margin;
                        boolean rightOk  = getMaxChordDeviation(right)  <= margin;

                        // 任一边不够直则跳过透视校正
                        if (!topOk || !bottomOk || !leftOk || !rightOk) {
                            // 什么都不做
                        } else {
                            Point[] points = (Point[]) getBorderPoints(rotateObjectSlots2, "4");
                            int w = out.getWidth();
                            int h1 = out.getHeight();
                            // 角点偏差检测：角点到对应图像角的欧式距离不超过对角线的1/6
                            double maxDeviation = Math.hypot(w, h1) / 6.0;
                            // maxDeviation is one sixth of the diagonal. Example: 2000x3000 gives
                            // hypot ≈ 3605.6, so about 600.9 px.
                            boolean pointsEstimationOk = true;
                            {
                                // Example: top-left (100,100) and top-right (1900,300) give
                                // atan2(200, 1800) ≈ 6.3°, within the 12° limit for the top edge.
                                boolean topLineOk    = Math.abs(Math.toDegrees(Math.atan2(points[1].y - points[0].y, points[1].x - points[0].x))) <= 12;
                                boolean bottomLineOk = Math.abs(Math.toDegrees(Math.atan2(points[2].y - points[3].y, points[2].x - points[3].x))) <= 12;
                                // Taking the absolute angle before subtracting 90 accepts a side
                                // edge drawn either downward or upward.
                                boolean leftLineOk   = Math.abs(Math.abs(Math.toDegrees(Math.atan2(points[3].y - points[0].y, points[3].x - points[0].x))) - 90) <= 12;
                                boolean rightLineOk  = Math.abs(Math.abs(Math.toDegrees(Math.atan2(points[2].y - points[1].y, points[2].x - points[1].x))) - 90) <= 12;

                                pointsEstimationOk = topLineOk && bottomLineOk && leftLineOk && rightLineOk;

                                if (pointsEstimationOk) {
                                    // Each corner must also lie within maxDeviation of the
                                    // matching image corner.
                                    if (Math.hypot(points[0].x, points[0].y) > maxDeviation ||                 // 左上
                                            Math.hypot(points[1].x - (w - 1), points[1].y) > maxDeviation ||            // 右上
                                            Math.hypot(points[2].x - (w - 1), points[2].y - (h1 - 1)) > maxDeviation ||// 右下
                                            Math.hypot(points[3].x, points[3].y - (h1 - 1)) > maxDeviation) {           // 左下
                                        pointsEstimationOk = false;
                                    }
                                }
                            }
                            if (pointsEstimationOk && points.length == 4) {
                                Bitmap warpSource = out;
                                int width = warpSource.getWidth();
                                int height1 = warpSource.getHeight();

                                // The destination is a rectangle whose width and height are the
                                // means of the opposite edge lengths. It is centred horizontally,
                                // and its top is the mean y of the two top corners.
                                float avgWidth = ((float) Math.hypot(points[1].x - points[0].x, points[1].y - points[0].y) +
                                        (float) Math.hypot(points[2].x - points[3].x, points[2].y - points[3].y)) / 2.0f;
                                float avgHeight = ((float) Math.hypot(points[3].x - points[0].x, points[3].y - points[0].y) +
                                        (float) Math.hypot(points[2].x - points[1].x, points[2].y - points[1].y)) / 2.0f;
                                float newTop = (points[0].y + points[1].y) / 2.0f;

                                // Example: width 2000 and avgWidth 1800 give newLeft 100.
                                float newLeft = (width - avgWidth) / 2.0f;

                                // getPerspectiveTransform takes four 2-channel float points for
                                // source and destination, in matching corner order.
                                Mat srcPoints = new Mat(4, 1, CvType.CV_32FC2);
                                Mat dstPoints = new Mat(4, 1, CvType.CV_32FC2);
                                srcPoints.put(0, 0, new double[]{points[0].x, points[0].y});
                                srcPoints.put(1, 0, new double[]{points[1].x, points[1].y});
                                srcPoints.put(2, 0, new double[]{points[2].x, points[2].y});
                                srcPoints.put(3, 0, new double[]{points[3].x, points[3].y});

                                dstPoints.put(0, 0, new double[]{newLeft, newTop});
                                dstPoints.put(1, 0, new double[]{newLeft + avgWidth, newTop});
                                dstPoints.put(2, 0, new double[]{newLeft + avgWidth, newTop + avgHeight});
                                dstPoints.put(3, 0, new double[]{newLeft, newTop + avgHeight});

                                Mat M = Imgproc.getPerspectiveTransform(srcPoints, dstPoints);

                                Mat src = new Mat();
                                // bitmapToMat yields a 4-channel Mat for ARGB_8888 bitmaps, which
                                // is why the fill scalars below check the channel count.
                                Utils.bitmapToMat(warpSource, src);

                                // pad the background with white instead of replicating the edge pixels
                                Mat warped = new Mat(height1, width, src.type(),
                                        src.channels() == 4 ? new Scalar(255, 255, 255, 255) : new Scalar(255, 255, 255));

                                int interp = Imgproc.INTER_LINEAR;
                                // Pixels that map from outside the source are filled with white
                                // rather than copies of edge pixels. The output keeps the input's
                                // size.
                                int borderMode = org.opencv.core.Core.BORDER_CONSTANT;               // fill the outside region with white
                                Scalar borderValue = src.channels() == 4
                                        ? new Scalar(255, 255, 255, 255)
                                        : new Scalar(255, 255, 255);
                                Imgproc.warpPerspective(src, warped, M,
                                        new org.opencv.core.Size(width, height1), interp, borderMode, borderValue);

                                Bitmap resultBitmap = Bitmap.createBitmap(width, height1, Bitmap.Config.ARGB_8888);
                                // The warped result replaces out, and every Mat allocated for the
                                // warp is released first.
                                Utils.matToBitmap(warped, resultBitmap);

                                srcPoints.release();
                                dstPoints.release();
                                M.release();
                                src.release();
                                warped.release();
                                out = resultBitmap;
                            }
                        }
                    }
                }
                // Returns out whether or not the warp ran.
                return out;


            }

        }

        // Reached when detection or one of the required borders failed.
        return bitmap;
    }

    public static ArrayList<Point> toAndroidPoints(List<org.opencv.core.Point> cv) {
        if (cv == null) return null;
        ArrayList<Point> res = new ArrayList<>();
        for (org.opencv.core.Point p : cv) {
            // Casts truncate toward zero. Example: (3.9, -0.5) becomes (3, 0). A null list returns
            // null.
            res.add(new Point((int) p.x, (int) p.y));
        }
        return res;
    }

    /**
     * 沿起止点连线取200个起点，按方向扫描边缘点；
     * 扫不到时把扫描线向内平移，最多平移7次
     *
     * @param srs     起点x
     * @param srd     起点y
     * @param ens     终点x
     * @param end     终点y
     * @param border  位置: top bottom left right
     * @param maxGap  允许的最大连续空洞
     * @param recurse 上下边倾斜时是否再上下偏移一步搜索
     * @return 扫描到的边缘点
     */
    public static List<org.opencv.core.Point> findEdgePoints(Mat src, int srs, int srd, int ens, int end, String border, int maxGap, int width, int height, boolean recurse) {
        // Spreads 200 evenly spaced start points along the line and runs scanForEdge from each. If
        // a pass finds nothing, the line is moved inward by step and tried again, up to 7 times.
        // The first pass with any hit is returned.
        List<org.opencv.core.Point> scannedPoints = new ArrayList<>();
        // 生成扫描点坐标
        int step = width / 20;
        // The caller's original coordinates are kept, so each shift is measured from the first
        // line and shifts do not accumulate.
        int rs = srs;
        int rd = srd;
        int re = ens;
        int ra = end;
        // quantity is the number of shifted retries; together with pass 0 the loop runs at most
        // eight passes.
        int quantity = 7;
        for (int i = 0; i <= quantity; i++) {
            // 计算当前扫描位置
            int xStart, yStart, xEnd, yEnd;
            // "top" shifts down, "bottom" up, "left" right and "right" left. Each shift moves
            // further into the page, away from the side being searched.
            if (i > 0) {
                switch (border) {
                    case "bottom":
                        xStart = rs;
                        yStart = rd - step * i;  // 上移
                        xEnd = re;
                        yEnd = ra - step * i;
                        break;
                    case "top":
                        xStart = rs;
                        yStart = rd + step * i;  // 下移
                        xEnd = re;
                        yEnd = ra + step * i;
                        break;
                    case "left":
                        xStart = rs + step * i;  // 右移
                        yStart = rd;
                        xEnd = re + step * i;
                        yEnd = ra;
                        break;
                    case "right":
                        xStart = rs - step * i;  // 左移
                        yStart = rd;
                        xEnd = re - step * i;
                        yEnd = ra;
                        break;
                    default:
                        xStart = rs;
                        yStart = rd;
                        xEnd = re;
                        yEnd = ra;
                        break;
                }
                // Only shifted lines are clamped to the image; the first line is used as given.
                xStart = clamp(xStart, width - 1);  // 防止越界
                yStart = clamp(yStart, height - 1);
                xEnd = clamp(xEnd, width - 1);
                yEnd = clamp(yEnd, height - 1);
            } else {
                // 初始直线
                xStart = srs;
                // Example: width 1000 gives step 50, so retry 3 starts 150 px further into the
                // page.
                yStart = srd;
                xEnd = ens;
                yEnd = end;
            }


            List<org.opencv.core.Point> drop = new ArrayList<>();

            for (int j = 0; j < 200; j++) {
                // Dividing by 199 makes j=0 the exact start and j=199 the exact end.
                double ratio = j / 199.0; // 插值比例
                int x = (int) (xStart + ratio * (xEnd - xStart));   // 基于xStart和xEnd的线性插值
                int y = (int) (yStart + ratio * (yEnd - yStart));   // 基于yStart和yEnd的线性插值
                org.opencv.core.Point edP = scanForEdge(src, x, y, border, maxGap);
                if (edP != null) {
                    drop.add(edP);
                    scannedPoints.add(edP);
                    // With debugging on, each hit is marked with a red dot and its ray with a
                    // green line.
                    if (debugEnabled) {
                        if (debugCanvas != null) {
                            debugPaint.setColor(Color.RED);
                            debugPaint.setStyle(Paint.Style.FILL);
                            debugCanvas.drawCircle((float) edP.x, (float) edP.y, 5, debugPaint);
                        }
                        if (debugCanvas != null) {
                            debugPaint.setColor(Color.GREEN);
                            debugPaint.setStrokeWidth(1);
                            debugPaint.setStyle(Paint.Style.STROKE);
                            debugCanvas.drawLine(x, y, (float) edP.x, (float) edP.y, debugPaint);
                        }
                    }
                }
                // A pass with no hit among its first 50 start points stops early and moves on to
                // the next shift.
                if (j >= 49 && drop.size() == 0) break;
            }

            // The first pass with at least one hit ends the search. The last pass keeps its result
            // even if that result is empty.
            if (drop.size() > 0) break;

            if (i == quantity) break;

            scannedPoints.clear();
        }

        /* --------- 倾斜校正：扫描线上下各偏移一步再搜索，取Y跨度最小的结果 ---------- */
        if (recurse &&
                (border.equals("top") || border.equals("bottom")) &&
                scannedPoints.size() >= 2) {

            // 首尾点的Y差超过一步即视为倾斜
            boolean tilted = Math.abs(scannedPoints.get(0).y -
                    scannedPoints.get(scannedPoints.size() - 1).y) > step;

            // A top or bottom result counts as tilted when its first and last hits differ in y by
            // more than step.
            if (tilted) {
                double bestSpan = getYSpan(scannedPoints);
                int maxY = height - 1;
                // The line is re-run one step above and one step below, clamped to the image.
                // recurse=false stops those runs from splitting again.
                int bst = clamp(srd - step, maxY);
                int ben = clamp(end - step, maxY);
                List<org.opencv.core.Point> cand1 =
                        findEdgePoints(src, srs, bst, ens, ben, border, maxGap, width, height, false);

                int s     = clamp(srd + step, maxY);
                int e     = clamp(end + step, maxY);
                List<org.opencv.core.Point> cand2 =
                        findEdgePoints(src, srs, s, ens, e, border, maxGap, width, height, false);

                // The candidate with the smallest y span wins, and ties keep the earlier result.
                // Example: spans 80 (original), 60 (above) and 40 (below) return the list from
                // below.
                if (cand1.size() >= 2) {
                    double span1 = getYSpan(cand1);
                    if (span1 < bestSpan) { bestSpan = span1; scannedPoints = cand1; }
                }
                if (cand2.size() >= 2) {
                    double span2 = getYSpan(cand2);
                    if (span2 < bestSpan) { return cand2; }
                }
            }
        }
        // May be empty when every pass failed.
        return scannedPoints;
    }

    /**
     * From each fitted point, scans in the opposite direction to the original search and keeps the
     * last bright pixel before a gap of maxGap. Points with no hit are dropped, so the result can
     * be shorter than the input or empty.
     */
    public static ArrayList<org.opencv.core.Point> refineEdgePoints(Mat rotated, List<org.opencv.core.Point> fineBorderPoints, String border, int maxGap) {
        ArrayList<org.opencv.core.Point> refinedPoints = new ArrayList<>();

        for (org.opencv.core.Point p : fineBorderPoints) {
            int xStart = (int) p.x;
            int yStart = (int) p.y;
            // Each side maps to the opposite direction. Any other string falls back to scanning
            // "top".
            String refineSide = border == "top" ? "bottom" :       // 比边框内侧 → 再往外
                    border == "bottom" ? "top" :
                            border == "left" ? "right" :
                                    border == "right" ? "left" : "top";   // 万一传了别的字符串

            org.opencv.core.Point pt = scanForEdge(rotated, xStart, yStart, refineSide, maxGap);

            if (pt != null) {
                refinedPoints.add(pt);      // ➜ 收集起来
                if (debugEnabled) {
                    if (debugCanvas != null) {
                        debugPaint.setColor(Color.RED);
                        debugPaint.setStyle(Paint.Style.FILL);
                        debugCanvas.drawCircle((float) pt.x, (float) pt.y, 5, debugPaint);
                    }
                    if (debugCanvas != null) {
                        debugPaint.setColor(Color.GREEN);
                        debugPaint.setStrokeWidth(1);
                        debugPaint.setStyle(Paint.Style.STROKE);
                        debugCanvas.drawLine(xStart, yStart, (float) pt.x, (float) pt.y, debugPaint);
                    }
                }
            }
        }

        return refinedPoints;
    }

    /**
     * 高级页面边框检测方法
     *
     * @param bitmap  输入的位图
     * @param isDebug 是否在调试位图上绘制检测过程
     * @return 四条边线与四个角点
     */
    public static ObjectSlots detectPageBorders(Bitmap bitmap, boolean isDebug) {
        // A null bitmap gives a null result, and processPageBitmap then returns its input.
        if (bitmap == null) {
            return null;
        }
        Mat srcMat = new Mat(); // Mat 的类型与图像类型相同
        // Converts the bitmap into a Mat for the OpenCV steps below.
        Utils.bitmapToMat(bitmap, srcMat);
        // 转换为灰度图
        Mat grayMat = new Mat();
        Imgproc.cvtColor(srcMat, grayMat, Imgproc.COLOR_RGBA2GRAY);


        // 高斯模糊去噪
        Mat blurredMat = new Mat();
        Imgproc.GaussianBlur(grayMat, blurredMat, new org.opencv.core.Size(5, 5), 0);

        // 二值化处理
        Mat binaryMat = new Mat();
        // Otsu picks the threshold. The inverted output makes ink 255 and paper 0.
        Imgproc.threshold(blurredMat, binaryMat, 0, 255, Imgproc.THRESH_BINARY_INV + Imgproc.THRESH_OTSU);

        // 结构元素用于形态学操作
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(20, 20));
        // Dilating and then eroding with the 20x20 rectangle closes gaps of about the kernel size.
        // Nearby marks merge into solid blobs, so rays meet continuous content.
        Mat dilatedMat = new Mat();

        // 形态学处理
        // 膨胀：连接断开的线段
        Imgproc.dilate(binaryMat, dilatedMat, kernel);
        Mat closedMat = new Mat();
        // 腐蚀：去除噪点
        Imgproc.erode(dilatedMat, closedMat, kernel);

        // Only closedMat is needed from here on; it is released at the very end, after every scan
        // that reads it.
        srcMat.release();
        grayMat.release();
        blurredMat.release();
        binaryMat.release();
        kernel.release();
        dilatedMat.release();

        // 检测页面内容边界
        int weight = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Element 1 of ImageUtils.askPageLinesAndTextHight, capped at 100, becomes textHight.
        // fitBorder uses it as the distance beyond which points count as outliers.
        int[] askLinesAndTextHight = ImageUtils.askPageLinesAndTextHight(bitmap);
        int lines = Math.min(askLinesAndTextHight[0], 20);
        int textHight = Math.min(askLinesAndTextHight[1], 100);

        // 初始化调试状态
        debugEnabled = isDebug;

        // The debug flag and canvas are static, so each call replaces the previous call's debug
        // bitmap.
        if (debugEnabled) {
            debugBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            debugCanvas = new Canvas(debugBitmap);
            debugPaint = new Paint();
            debugPaint.setStyle(Paint.Style.STROKE);
        }
        ObjectSlots borders = new ObjectSlots();
        // seventh is preset to an empty four-element array and later replaced with the computed
        // corners.
        borders.seventh = new Point[4];

        int quantity = (int) (Math.min(weight, height) * 0.2);
        int rightSidePosition = weight - quantity;
        int bottomSidePosition = height - quantity;

        int maxGap = (int) (Math.min(weight, height) * 0.03);
        int dev = (int) (Math.min(weight, height) * 0.04);

        // 第一次检测原始边缘
        List<org.opencv.core.Point> topPoints          = findEdgePoints(closedMat, quantity, quantity,
                rightSidePosition, quantity,        "top",    maxGap, weight, height, true);

        // The top rays start on y = quantity and walk upward; the bottom rays start on y =
        // bottomSidePosition and walk downward.
        List<org.opencv.core.Point> bottomPoints       = findEdgePoints(closedMat, quantity, bottomSidePosition,
                rightSidePosition, bottomSidePosition, "bottom", maxGap, weight, height, true);

        // Left rays start on the vertical line x = quantity and walk left, from the top of the
        // inset rectangle down to its bottom.
        List<org.opencv.core.Point> leftPoints         = findEdgePoints(closedMat, quantity, quantity,
                quantity, bottomSidePosition,       "left",   maxGap, weight, height, true);

        // Right rays start on x = rightSidePosition and walk right.
        List<org.opencv.core.Point> rightPoints        = findEdgePoints(closedMat, rightSidePosition, quantity,
                rightSidePosition, bottomSidePosition, "right", maxGap, weight, height, true);
        // 采样8点
        ArrayList<org.opencv.core.Point> top = sampleBorderPoints("top", topPoints);
        // Lists with 16 or more points are reduced to at most eight extreme points per side;
        // shorter lists are kept as they are.
        ArrayList<org.opencv.core.Point> bottom = sampleBorderPoints("bottom", bottomPoints);
        ArrayList<org.opencv.core.Point> left = sampleBorderPoints("left", leftPoints);
        ArrayList<org.opencv.core.Point> right = sampleBorderPoints("right", rightPoints);

        // 过滤, 保留范围内的点集
        List<org.opencv.core.Point> topQualified = filterInsidePoints(top, dev, weight, height);
        // Drops points lying within dev of any image edge, which are likely hits on the image
        // border itself.
        List<org.opencv.core.Point> bottomQualified = filterInsidePoints(bottom, dev, weight, height);
        List<org.opencv.core.Point> leftQualified = filterInsidePoints(left, dev, weight, height);
        List<org.opencv.core.Point> rightQualified = filterInsidePoints(right, dev, weight, height);

        // Only the right side's filtered points are marked in debug mode.
        for (org.opencv.core.Point p : rightQualified) {
            if (debugEnabled && debugCanvas != null) {
                int pointRadius = 15;
                debugPaint.setColor(Color.RED);
                debugPaint.setStyle(Paint.Style.FILL);
                debugCanvas.drawCircle((float) p.x, (float) p.y, pointRadius, debugPaint);
            }
        }

        // 使用更精细的方法处理边框
        List<org.opencv.core.Point> fineTop = fitBorder("top", topQualified, weight, height, textHight);
        // Each side is fitted separately with fitBorder, which also extends the curve to the image
        // edges.
        List<org.opencv.core.Point> fineBottom = fitBorder("bottom", bottomQualified, weight, height, textHight);
        List<org.opencv.core.Point> fineLeft = fitBorder("left", leftQualified, weight, height, textHight);
        List<org.opencv.core.Point> fineRight = fitBorder("right", rightQualified, weight, height, textHight);

        // Slot layout: first and second hold the chosen top and bottom, third left, fourth right,
        // fifth and sixth the top and bottom after the outward shift, and seventh the corner
        // array.
        borders.third = fineLeft;
        borders.fourth = fineRight;

        // 二次精细化,在原始top和bottom找到之后, 向外边界检测细节
        ArrayList<org.opencv.core.Point> topRefinedPoints = refineEdgePoints(closedMat, fineTop, "top", maxGap);
        // Second pass for top and bottom: rays walk back from each fitted point toward the page
        // interior, and the results are fitted again.
        ArrayList<org.opencv.core.Point> bottomRefinedPoints = refineEdgePoints(closedMat, fineBottom, "bottom", maxGap);
        // 对内外扫描抵达的细节边缘再次拟合
        List<org.opencv.core.Point> topFine = fitBorder("top", topRefinedPoints, weight, height, textHight);
        List<org.opencv.core.Point> bottomFine = fitBorder("bottom", bottomRefinedPoints, weight, height, textHight);
        // 哪条线更“直”就用它；默认原始
        if (getMaxChordDeviationCv(fineTop) > getMaxChordDeviationCv(topFine))
            borders.first = topFine;
        else
            borders.first = fineTop;
        // For each of top and bottom, the straighter of the two fits by chord deviation is kept;
        // ties keep the first fit. Example: deviations 12 and 5 choose the refined fit.
        if (getMaxChordDeviationCv(fineBottom) > getMaxChordDeviationCv(bottomFine))
            borders.second = bottomFine;
        else
            borders.second = fineBottom;

        // fineTopLeft is the same list object as borders.first. The outward shift below moves its
        // points in place, so slots first and fifth end up identical.
        List<org.opencv.core.Point> fineTopLeft = (List<org.opencv.core.Point>) borders.first;
        ArrayList<org.opencv.core.Point> refTopPts = new ArrayList<>();
        // Every fifth column is probed.
        int samp = 5;       // compromise between speed & safety
        // For each probed column, records the first pixel darker than 218 within the top fifth of
        // closedMat.
        for (int x = 0; x < weight; x += samp) {
            for (int y = 0; y < height / 5; y++) {
                double[] ray = closedMat.get(y, x);
                if (ray != null && ray[0] < 218) {
                    refTopPts.add(new org.opencv.core.Point(x, y));
                    break;
                }
            }
        }
        // With more than 50 probe hits, only the tightest y band holding 70% of them is kept
        // before the shift.
        if (refTopPts.size() > 50) refTopPts = keepDensestBand(refTopPts);
        // Moves the whole top line up until no probe hit within 50 px horizontally lies above it.
        // The shift is at most 50 px.
        adjustBorderOutward(fineTopLeft, refTopPts, "top");
        borders.fifth = fineTopLeft;

        List<org.opencv.core.Point> bottoms = (List<org.opencv.core.Point>) borders.second;
        ArrayList<org.opencv.core.Point> bot = new ArrayList<>();
        int samp2 = 5;       // compromise between speed & safety
        for (int x = 0; x < weight; x += samp2) {
            // Probes each bottom column upward from the last row, stopping above the row at
            // height*4/5.
            for (int y = height - 1; y > height * 4 / 5; y--) {
                double[] ray = closedMat.get(y, x);
                if (ray != null && ray[0] < 218) {
                    bot.add(new org.opencv.core.Point(x, y));
                    break;
                }
            }
        }
        // Bottom probe hits are trimmed to their densest band, as for the top.
        if (bot.size() > 50) bot = keepDensestBand(bot);
        adjustBorderOutward(bottoms, bot, "bottom");
        // sixth is the same list object as second, so any shift applied here is visible in both
        // slots.
        borders.sixth = bottoms;

        // 计算四个角点
        List<org.opencv.core.Point> topLine = (List<org.opencv.core.Point>) borders.fifth;
        List<org.opencv.core.Point> leftLine = (List<org.opencv.core.Point>) borders.third;
        List<org.opencv.core.Point> rightLine = (List<org.opencv.core.Point>) borders.fourth;
        // 按 左上、右上、右下、左下 顺序保存角点
        Point[] arrPoint = new Point[4];
        // Corners use the top line after the outward shift, and the bottom list after its
        // adjustment call.
        try {
            arrPoint[0] = intersectPolylines(topLine, leftLine);    // 左上角
            arrPoint[1] = intersectPolylines(topLine, rightLine);   // 右上角
            arrPoint[2] = intersectPolylines(bottoms, rightLine);   // 右下角
            arrPoint[3] = intersectPolylines(bottoms, leftLine);    // 左下角
        } catch (Exception e) {
            // An exception is swallowed; any corner not yet assigned stays null.
            e.getMessage();
        }
        // The corner order matches the checks and warp in processPageBitmap.
        borders.seventh = arrPoint;

        // The debug drawing below outlines the four chosen border lines in red and marks the
        // corners with blue dots.
        if (debugEnabled && debugCanvas != null) {
            List<org.opencv.core.Point> borderLine = (List<org.opencv.core.Point>) borders.first;
            if (borderLine != null && borderLine.size() > 1) {
                // 设置线条样式
                debugPaint.setColor(Color.RED); // 设置颜色
                debugPaint.setStrokeWidth(3);   // 设置线条宽度
                debugPaint.setStyle(Paint.Style.STROKE); // 使用描边样式

                // 逐段绘制边线
                for (int i = 0; i < ((List<org.opencv.core.Point>) borders.first).size() - 1; i++) {
                    org.opencv.core.Point startPoint = ((List<org.opencv.core.Point>) borders.first).get(i);
                    org.opencv.core.Point endPoint = ((List<org.opencv.core.Point>) borders.first).get(i + 1);
                    // 绘制每段线
                    debugCanvas.drawLine(
                            (float) startPoint.x, (float) startPoint.y,
                            (float) endPoint.x, (float) endPoint.y,
                            debugPaint);
                }
            }
        }

        if (debugEnabled && debugCanvas != null) {
            List<org.opencv.core.Point> borderLine = (List<org.opencv.core.Point>) borders.sixth;
            if (borderLine != null && borderLine.size() > 1) {
                // 设置线条样式
                debugPaint.setColor(Color.RED); // 设置颜色
                debugPaint.setStrokeWidth(3);   // 设置线条宽度
                debugPaint.setStyle(Paint.Style.STROKE); // 使用描边样式

                // 逐段绘制边线
                for (int i = 0; i < ((List<org.opencv.core.Point>) borders.second).size() - 1; i++) {
                    org.opencv.core.Point startPoint = ((List<org.opencv.core.Point>) borders.second).get(i);
                    org.opencv.core.Point endPoint = ((List<org.opencv.core.Point>) borders.second).get(i + 1);
                    // 绘制每段线
                    debugCanvas.drawLine(
                            (float) startPoint.x, (float) startPoint.y,
                            (float) endPoint.x, (float) endPoint.y,
                            debugPaint);
                }
            }
        }

        if (debugEnabled && debugCanvas != null) {
            List<org.opencv.core.Point> borderLine = (List<org.opencv.core.Point>) borders.third;
            if (borderLine != null && borderLine.size() > 1) {
                // 设置线条样式
                debugPaint.setColor(Color.RED); // 设置颜色
                debugPaint.setStrokeWidth(3);   // 设置线条宽度
                debugPaint.setStyle(Paint.Style.STROKE); // 使用描边样式

                // 逐段绘制边线
                for (int i = 0; i < ((List<org.opencv.core.Point>) borders.third).size() - 1; i++) {
                    org.opencv.core.Point startPoint = ((List<org.opencv.core.Point>) borders.third).get(i);
                    org.opencv.core.Point endPoint = ((List<org.opencv.core.Point>) borders.third).get(i + 1);
                    // 绘制每段线
                    debugCanvas.drawLine(
                            (float) startPoint.x, (float) startPoint.y,
                            (float) endPoint.x, (float) endPoint.y,
                            debugPaint);
                }
            }
        }

        if (debugEnabled && debugCanvas != null) {
            List<org.opencv.core.Point> borderLine = (List<org.opencv.core.Point>) borders.fourth;
            if (borderLine != null && borderLine.size() > 1) {
                // 设置线条样式
                debugPaint.setColor(Color.RED); // 设置颜色
                debugPaint.setStrokeWidth(3);   // 设置线条宽度
                debugPaint.setStyle(Paint.Style.STROKE); // 使用描边样式

                // 逐段绘制边线
                for (int i = 0; i < ((List<org.opencv.core.Point>) borders.fourth).size() - 1; i++) {
                    org.opencv.core.Point startPoint = ((List<org.opencv.core.Point>) borders.fourth).get(i);
                    org.opencv.core.Point endPoint = ((List<org.opencv.core.Point>) borders.fourth).get(i + 1);
                    // 绘制每段线
                    debugCanvas.drawLine(
                            (float) startPoint.x, (float) startPoint.y,
                            (float) endPoint.x, (float) endPoint.y,
                            debugPaint);
                }
            }
        }

        if (debugEnabled) {
            Point[] borderLine = (Point[]) borders.seventh;
            if (borderLine != null && borderLine.length == 4) {
                for (int i = 0; i < 4; i++) {
                    if (debugCanvas != null) {
                        debugPaint.setColor(Color.BLUE);
                        debugPaint.setStyle(Paint.Style.FILL);
                        Point corner = ((Point[]) borders.seventh)[i];
                        if (corner != null) debugCanvas.drawCircle(corner.x, corner.y, 30, debugPaint);
                    }
                }
            }
        }


        // 释放OpenCV Mat对象
        closedMat.release();

        // The ObjectSlots holds OpenCV point lists; getBorderPoints converts them for callers.
        return borders;
    }

    /**
     * Orientation is taken from the bounding box of the points. Example: x spanning 100..900 and y
     * spanning 50..70 make the line horizontal.
     */
    public static List<org.opencv.core.Point> fitBorderLine(List<org.opencv.core.Point> points, int weight, int height) {
        // An empty list is returned as the same object, without copying.
        if (points.isEmpty()) {
            return points;
        }

        ArrayList<org.opencv.core.Point> result = new ArrayList<>(points);
        String direction;

        if (points.size() >= 2) {
            // 计算X和Y的范围来确定方向
            double minX = Double.MAX_VALUE, maxX = Double.MIN_VALUE;
            double minY = Double.MAX_VALUE, maxY = Double.MIN_VALUE;
            for (org.opencv.core.Point p : points) {
                minX = Math.min(minX, p.x);
                maxX = Math.max(maxX, p.x);
                minY = Math.min(minY, p.y);
                maxY = Math.max(maxY, p.y);
            }

            // A wider-than-tall box is horizontal, and a tie counts as vertical.
            double rangeX = maxX - minX;
            double rangeY = maxY - minY;

            // 宽比高大为横线段，否则为竖线段
            if (rangeX > rangeY) {
                direction = "horizontal";
            } else {
                direction = "vertical";
            }
        } else {
            // A single point is treated as horizontal. fitHorizontalLine leaves one-point lists
            // unextended, so a one-point copy comes back.
            direction = "horizontal";
        }

        List<org.opencv.core.Point> fitted;
        switch (direction) {
            case "horizontal":
                // 向左右边界扩展线段
                fitted = fitHorizontalLine(result, weight, height);
                break;
            case "vertical":
                // 向上下边界扩展线段
                fitted = fitVerticalLine(result, weight, height);
                break;
            default:
                fitted = fitHorizontalLine(result, weight, height);
                break;
        }

        return fitted;
    }

    /**
     * Sorts a copy by x, then adds points at the average spacing past both ends until x reaches 0
     * on the left and weight-1 on the right. The last added point may fall slightly outside that
     * range.
     */
    public static ArrayList<org.opencv.core.Point> fitHorizontalLine(ArrayList<org.opencv.core.Point> points, int weight, int height) {
        ArrayList<org.opencv.core.Point> result = new ArrayList<>(points);
        // 按X坐标排序
        Collections.sort(result, (a, b) -> Double.compare(a.x, b.x));

        // Example of the indices used below: 10 points use indices 0 and 2 for the left pair and 8
        // and 9 for the right pair.
        if (result.size() >= 2) {
            org.opencv.core.Point first = result.get(0);
            org.opencv.core.Point second = result.get((int) (result.size() * 0.2));
            org.opencv.core.Point secondLast = result.get((int) (result.size() * 0.8));
            // The slope is computed from the outer 20% of points at each end rather than from the
            // whole line.
            org.opencv.core.Point last = result.get(result.size() - 1);

            // 计算平均步长
            double stepX = Math.abs(last.x - first.x) / (result.size() - 1);

            // 计算左边斜率
            double leftAlpha;
            // Vertical pairs (dx near zero) give slope 0 here.
            if (Math.abs(second.x - first.x) > 1e-6) {
                leftAlpha = (second.y - first.y) / (second.x - first.x);
            } else {
                leftAlpha = 0.0;
            }

            // 右端斜率可算时，向左扩展改用右端斜率
            if (Math.abs(last.x - secondLast.x) > 1e-6) {
                // When the right-hand pair has a usable dx, its slope replaces the left-hand one
                // for the leftward extension.
                leftAlpha = (last.y - secondLast.y) / (last.x - secondLast.x);
            }
            // 向右扩展保持水平
            double rightAlpha = 0.0;

            // 向左侧边界扩展
            double currX = first.x;
            // Example: points at x 100..500 with 5 points give stepX 100, so a single point is
            // added at x=0.
            double currY = first.y;

            while (currX > 0.0) {
                currX -= stepX;
                currY -= leftAlpha * stepX;

                // 边界检查
                currY = Math.max(0.0, Math.min(height - 1, currY));

                // Each extension point is inserted at the front, so the list stays sorted by x. y
                // is clamped to [0, height-1] first.
                result.add(0, new org.opencv.core.Point(currX, currY));
            }

            // 向右侧边界扩展
            currX = last.x;
            currY = last.y;

            // Rightward extension uses slope 0, so the added points repeat the last point's y.
            while (currX < weight - 1) {
                currX += stepX;
                currY += rightAlpha * stepX;

                // 边界检查
                currY = Math.max(0.0, Math.min(height - 1, currY));

                // Appended at the end, which keeps the list sorted by x.
                result.add(new org.opencv.core.Point(currX, currY));
            }
        }

        return result;
    }

    /**
     * The vertical counterpart: it sorts by y and extends upward past y=0 and downward to
     * height-1, using the average y spacing.
     */
    public static ArrayList<org.opencv.core.Point> fitVerticalLine(ArrayList<org.opencv.core.Point> points, int weight, int height) {
        ArrayList<org.opencv.core.Point> result = new ArrayList<>(points);
        // 按Y坐标排序
        Collections.sort(result, (a, b) -> Double.compare(a.y, b.y));

        // Lines with fewer than two points are returned as a sorted copy with no extension.
        if (result.size() >= 2) {
            org.opencv.core.Point first = result.get(0);
            org.opencv.core.Point second = result.get((int) (result.size() * 0.2));
            org.opencv.core.Point secondLast = result.get((int) (result.size() * 0.8));
            org.opencv.core.Point last = result.get(result.size() - 1);

            // 计算平均步长
            double stepY = Math.abs(last.y - first.y) / (result.size() - 1);

            // 计算顶边斜率
            double topAlpha;
            // The slope here is dx per unit of y; the first 20% of points give the initial value.
            if (Math.abs(second.y - first.y) > 1e-6) {
                topAlpha = (second.x - first.x) / (second.y - first.y);
            } else {
                topAlpha = 0.0;
            }

            // 底端斜率可算时，向上扩展改用底端斜率
            if (Math.abs(last.y - secondLast.y) > 1e-6) {
                // When the bottom pair has a usable dy, its slope replaces the top pair's slope
                // for the upward extension.
                topAlpha = (last.x - secondLast.x) / (last.y - secondLast.y);
            }
            // 向下扩展保持竖直
            double bottomAlpha = 0.0;

            // 向顶部边界扩展
            double currX = first.x;
            double currY = first.y;

            // Unlike the horizontal version, the step has a floor of 10 px. Example: 30 points
            // spanning 150 px give 5.17, which is raised to 10.
            if (stepY < 10) stepY = 10;

            // Upward points are inserted at the front, so the list stays sorted by y.
            while (currY > 0.0) {
                currY -= stepY;
                currX -= topAlpha * stepY;

                // 边界检查
                currX = Math.max(0.0, Math.min(weight - 1, currX));

                result.add(0, new org.opencv.core.Point(currX, currY));
            }

            // 向底部边界扩展
            currX = last.x;
            currY = last.y;

            // The downward extension keeps x fixed at the last point's value.
            while (currY < height - 1) {
                currY += stepY;
                currX += bottomAlpha * stepY;

                // 边界检查
                currX = Math.max(0.0, Math.min(weight - 1, currX));

                result.add(new org.opencv.core.Point(currX, currY));
            }
        }

        return result;
    }

    /**
     * 筛选出符合要求的边点
     * @param points 当前边缘点组
     * @param th 安全空间
     * @param weight 图片宽度
     * @param height 图片高度
     * @return 过滤后的符合范围的点集
     */
    public static List<org.opencv.core.Point> filterInsidePoints(ArrayList<org.opencv.core.Point> points, int th, int weight, int height) {
        // An empty list is returned as the same object. The edge margin th is inclusive.
        if (points.isEmpty()) return points;
        List<org.opencv.core.Point> insideRange = new ArrayList<>();
        // Example: th 40 and width 1000 drop x=30 and x=961 but keep x=40 and x=960.
        for (org.opencv.core.Point pt : points) {
            if (pt.x < th || pt.x > weight - th) continue;
            if (pt.y < th || pt.y > height - th) continue;
            insideRange.add(pt);
        }

        // 如果范围内的点少于2个, 默认起始点和终点
        if (insideRange.size() < 2) {
            // When fewer than two points survive, the original first and last points are appended
            // to the survivors, so the result always has at least two points.
            insideRange.add(points.get(0));
            insideRange.add(points.get(points.size() - 1));
        }
        return insideRange;
    }

    /**
     * 八采样法
     * 将边缘点分成八份，每一份选择一个在该方向上的最外点
     * @param border 边框方向: top bottom left right
     * @param inside 边点组
     * @return ArrayList<Point> 八采样后的新点集
     */
    public static ArrayList<org.opencv.core.Point> sampleBorderPoints(String border, List<org.opencv.core.Point> inside) {
        // 八采样数量
        final int bin = 8;
        // Lists with fewer than 16 points are returned as a copy, unsampled.
        if (inside.size() < bin * 2) return new ArrayList<>(inside);

        ArrayList<org.opencv.core.Point> out = new ArrayList<>();
        // The string must be exactly one of the four sides; any other value returns a copy
        // unsampled.
        if (border.equals("top") || border.equals("bottom"))
            out = sampleTopBottom(border, inside); // 顶或底 →按X八段
        else if (border.equals("left") || border.equals("right"))
            out = sampleLeftRight(border, inside);        // 左或右 →按Y八段
        else
            out = new ArrayList<>(inside);

        return out;

    }

    // 保留占比达到 coverage 的最密集Y段
    public static ArrayList<org.opencv.core.Point>
    keepDensestBand(ArrayList<org.opencv.core.Point> pts) {

        // An empty list gives an empty list, and two or fewer points are copied unchanged.
        if (pts.isEmpty()) return new ArrayList<>();
        if (pts.size() <= 2) return new ArrayList<>(pts);
        // 先把所有 y 值取出并排序，方便均匀滑窗
        ArrayList<Double> ys = new ArrayList<>();
        // Sorted y values let a fixed-length window slide across them to find the narrowest band.
        for (org.opencv.core.Point p : pts) ys.add(p.y);
        Collections.sort(ys);

        final double coverage = 0.70;               // 要覆盖的最少点占比
        int n   = pts.size();                       // 总点数
        // Example: 10 points need ceil(7.0) = 7 points inside the band.
        int need = (int) Math.ceil(n * coverage);   // 覆盖点到的最少数量 = 总点数 * 70%
        if (need > n) need = n;                     // 边界保护
        if (need == 0) return new ArrayList<>();

        double bestLo = 0, bestHi = 0;              // 记录最紧Y带
        double bestSpan = Double.MAX_VALUE;         // 初始值：取极大才有利于比较“更窄”

        // 在排好序的 y 数组上，滑一个长度为 need 的固定窗口
        // 窗口：ys[i] … ys[i+need-1]
        for (int i = 0; i + need <= n; i++) {
            // Each window holds exactly need points. On a tie the first, lowest-y window wins.
            double span = ys.get(i + need - 1) - ys.get(i); // 当前窗口高度
            if (span < bestSpan) {                          // 找更窄的窗口
                bestSpan = span;
                bestLo = ys.get(i);                         // 更新上下界
                bestHi = ys.get(i + need - 1);
            }
        }

        // 把满足“最紧带”区间的点收集起来 → 最终输出
        ArrayList<org.opencv.core.Point> out = new ArrayList<>();
        // Every point whose y lies in the band is kept, so duplicate y values at its edges can
        // push the count above need.
        for (org.opencv.core.Point p : pts)
            if (p.y >= bestLo && p.y <= bestHi) out.add(p);
        return out;
    }


    /**
     * 上下采样
     * @param border 边缘: top bottom
     * @param inside 边点组
     * @return ArrayList<Point> 每段取最外点后的边点组
     */
    public static ArrayList<org.opencv.core.Point> sampleTopBottom(String border, List<org.opencv.core.Point> inside) {
        // Splits the x range into eight equal bins and keeps, for each bin, the highest point for
        // "top" or the lowest point for "bottom".
        double minX = Double.MAX_VALUE, maxX = Double.MIN_VALUE;
        for (org.opencv.core.Point p : inside) { minX = Math.min(minX, p.x); maxX = Math.max(maxX, p.x); }

        final int bin = 8;
        // Example: x spanning 0..800 gives bins 100 wide; x=100 falls in bin 1, and x=800 falls in
        // the last bin, which is closed on the right.
        double w = (maxX - minX) / bin;

        ArrayList<org.opencv.core.Point> out = new ArrayList<>();
        for (int b = 0; b < bin; b++) {
            double c1 = minX +  b    * w, c2 = minX + (b+1) * w;
            org.opencv.core.Point best = null;
            for (org.opencv.core.Point p : inside) {
                // Ties on y keep the first point met. A bin with no points contributes nothing, so
                // fewer than eight points can come back.
                if (p.x >= c1 && (b==bin-1 ? p.x <= c2 : p.x < c2))
                    if (best == null
                            || (border.equals("top")    && p.y < best.y)
                            || (border.equals("bottom") && p.y > best.y))
                        best = p;
            }
            // Output points are the original objects, not copies, in bin order from left to right.
            if (best != null) out.add(best);
        }
        return out;
    }

    public static ArrayList<org.opencv.core.Point> sampleLeftRight(String border, List<org.opencv.core.Point> inside) {
        // The left/right counterpart bins by y and keeps the smallest x for "left" or the largest
        // x for "right".
        double minY = Double.MAX_VALUE, maxY = Double.MIN_VALUE;
        for (org.opencv.core.Point p : inside) { minY = Math.min(minY, p.y); maxY = Math.max(maxY, p.y); }

        final int bin = 8;
        // When all y values are equal the bin height is 0. Only the last bin, closed on both ends,
        // then matches, and a single point comes back.
        double h = (maxY - minY) / bin;

        ArrayList<org.opencv.core.Point> out = new ArrayList<>();
        for (int b = 0; b < bin; b++) {
            double c1 = minY +  b    * h, c2 = minY + (b+1) * h;
            org.opencv.core.Point best = null;
            for (org.opencv.core.Point p : inside) {
                // The last bin includes its upper bound so that the point with the largest y is
                // not lost.
                if (p.y >= c1 && (b==bin-1 ? p.y <= c2 : p.y < c2))
                    if (best == null
                            || (border.equals("left")  && p.x < best.x)
                            || (border.equals("right") && p.x > best.x))
                        best = p;
            }
            if (best != null) out.add(best);
        }
        return out;
    }

    /**
     * 求两条折线的交点（参数内插法）
     * 没有线段相交时，取最近点对的中点
     * @param a 第一条折线
     * @param b 第二条折线
     * @return 交点，任一折线不足两点时为 null
     */
    public static Point intersectPolylines(List<org.opencv.core.Point> a,
                                           List<org.opencv.core.Point> b) {
        // Fewer than two points on either polyline returns null, which then becomes a null corner.
        if (a == null || b == null || a.size() < 2 || b.size() < 2) return null;
        // Segment pairs are tested in order along a, then along b. The first crossing found is
        // returned, not necessarily the only one.
        for (int i = 0; i < a.size()-1; i++) {
            org.opencv.core.Point p1 = a.get(i), p2 = a.get(i+1);
            for (int j = 0; j < b.size()-1; j++) {
                org.opencv.core.Point p3 = b.get(j), p4 = b.get(j+1);
                double x1 = p1.x, y1 = p1.y, x2 = p2.x, y2 = p2.y;
                double x3 = p3.x, y3 = p3.y, x4 = p4.x, y4 = p4.y;
                // Parallel or collinear segments have denom 0 and are skipped.
                double denom = (x1 - x2)*(y3 - y4) - (y1 - y2)*(x3 - x4);
                if (denom != 0) {
                    double t = ((x1 - x3)*(y3 - y4) - (y1 - y3)*(x3 - x4)) / denom;
                    double u = -((x1 - x2)*(y1 - y3) - (y1 - y2)*(x1 - x3)) / denom;
                    // t and u are the positions of the crossing along each segment. Example: a
                    // from (0,10) to (100,10) and b from (50,0) to (50,100) give denom 10000, t =
                    // 0.5 and u = 0.1, so the corner is (50,10).
                    if (t >= 0 && t <= 1 && u >= 0 && u <= 1) {
                        double xi = x1 + t * (x2 - x1);
                        double yi = y1 + t * (y2 - y1);
                        // Coordinates are truncated to int.
                        return new Point((int) xi, (int) yi);
                    }
                }
            }
        }
        // 如果没有线段交点，则找最近点对的中点
        double minDist = Double.MAX_VALUE;
        // Fallback when no segments cross: the midpoint of the closest pair of vertices, one from
        // each polyline, truncated to int.
        Point closestPoint = null;
        for (org.opencv.core.Point p1 : a) {
            for (org.opencv.core.Point p2 : b) {
                double dist = Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
                if (dist < minDist) {
                    minDist = dist;
                    // Ties keep the first closest pair found.
                    closestPoint = new Point((int) ((p1.x + p2.x) / 2), (int) ((p1.y + p2.y) / 2));
                }
            }
        }
        return closestPoint;
    }
    /**
     * 查找峰值与谷底的位置
     * @param lines 灰度采样线
     * @return 峰值/谷底下标
     */
    public static ArrayList<Integer> findPeaks(double[] lines) {
        // Records both local maxima and local minima. A neighbour with an equal value blocks
        // detection, so the centre of a plateau is never reported.
        ArrayList<Integer> peaks = new ArrayList<>();
        // Arrays shorter than three have no interior index and give an empty list.
        if (lines.length < 3) return peaks; // 数组太短，无法找峰值

        // Example: a 60-sample line gives minGap 2, and a 300-sample line gives 10.
        final int minGap = Math.max(2, lines.length / 30); // 最小间隔
        final double minHeight = 12;      // 最小峰值高度

        // Starting at -2*minGap lets index 1 qualify on the first extremum.
        int lastPeakIndex = -minGap * 2;

        for (int i = 1; i < lines.length - 1; i++) {
            double prev = lines[i - 1];
            double curr = lines[i];
            double next = lines[i + 1];

            boolean localPeak = false;
            boolean localValley = false;

            // 峰值条件：前升后降，并且有明显高度
            if (curr - prev > 0 && next - curr < 0) {
                // Strength is the rise plus the fall around the point. Example: [0, 20, 0] gives
                // 20 + 20 = 40 > 12, so index 1 is a peak.
                double leftRise = curr - prev;
                double rightFall = curr - next;
                if (leftRise + rightFall > minHeight) {
                    localPeak = true;
                }
            }

            // 谷底条件：前降后升，并且有明显深度（反过来理解就是凹）
            if (curr - prev < 0 && next - curr > 0) {
                // Valleys use the same combined-depth rule with the signs reversed.
                double leftDrop = prev - curr;
                double rightRise = next - curr;
                if (leftDrop + rightRise > minHeight) {
                    localValley = true;
                }
            }

            // An extremum closer than minGap to the last accepted one is dropped. Example: extrema
            // at 3 and 4 with minGap 2 keep only 3.
            if ((localPeak || localValley) && i - lastPeakIndex >= minGap) {
                peaks.add(i);
                lastPeakIndex = i;
            }
        }

        return peaks;
    }

    /**
     * 拟合一条边：迭代B样条剔除离群点，离群点按所在侧分别拟合，
     * 再取所有样条在该方向上的最外包络
     */
    public static List<org.opencv.core.Point> fitBorder(String border, List<org.opencv.core.Point> points, int weight, int height, int textHight) {
        // 如果边缘点太少，直接使用线性拟合
        if (points.size() < 5) {
            // With fewer than five points, no spline fitting or envelope step is attempted.
            return fitBorderLine(points, weight, height);
        }

        // 平滑曲线拟合：查找被 B 样条明显拉出的离群点并剔除
        int maxIter = 3;
        // A point counts as an outlier when it lies farther than textHight from every sampled
        // spline point.
        double medianThreshold = textHight * 1.0;
        java.util.ArrayList<org.opencv.core.Point> workPts = new java.util.ArrayList<>(points);
        // Despite its name, collectedInliers gathers the points each pass rejects. They are split
        // by side and refitted after the loop.
        java.util.ArrayList<org.opencv.core.Point> collectedInliers = new java.util.ArrayList<>();
        java.util.List<List<org.opencv.core.Point>> splineList = new java.util.ArrayList<>();
        java.util.List<org.opencv.core.Point> fittedLine = null;
        java.util.List<org.opencv.core.Point> lastSpline = null;
        int iter = 0;
        // Exit states: on convergence fittedLine is the extended spline. If too few points remain,
        // fittedLine is the previous spline. When passes run out, fittedLine is null and the
        // result later falls back to fitBorderLine(lastSpline).
        while (true) {
            // Three passes without convergence clear fittedLine, so the envelope result computed
            // below is replaced at the end.
            if (iter >= maxIter) {
                // 迭代次数用尽，之后用最后一次样条重新拟合
                lastSpline = fittedLine;
                fittedLine = null;
                break;
            }
            // Once rejections leave fewer than five points, the loop stops with the spline from
            // the previous pass.
            if (workPts.size() < 5) {
                lastSpline = fittedLine;
                break;
            }
            java.util.ArrayList<org.opencv.core.Point> sampleZ2;
            try {
                java.util.ArrayList<org.opencv.core.Point> spZ2 = new java.util.ArrayList<>();
                // Coordinates are truncated to int before fitting.
                for (org.opencv.core.Point p : workPts) spZ2.add(new org.opencv.core.Point((int) p.x, (int) p.y));
                BSplineCurve bsz2 = new BSplineCurve(spZ2, 5);
                bsz2.fit();
                // Each pass's 100 samples are added to splineList, so every intermediate spline
                // also takes part in the envelope.
                sampleZ2 = bsz2.sample(100);
                splineList.add(sampleZ2);
                lastSpline = new java.util.ArrayList<>(sampleZ2);
            } catch (Exception e) {
                // 样条拟合失败：沿用上一次的样条，没有则线性拟合
                lastSpline = fittedLine;
                // If spline fitting fails on the first pass, a straight extended line is used
                // instead.
                if (fittedLine == null) fittedLine = fitBorderLine(workPts, weight, height);
                break;
            }
            try {
                java.util.ArrayList<org.opencv.core.Point> nextPts = new java.util.ArrayList<>();
                java.util.ArrayList<org.opencv.core.Point> trimmed = new java.util.ArrayList<>();
                for (org.opencv.core.Point p : workPts) {
                    double dmin = Double.MAX_VALUE;
                    for (org.opencv.core.Point sp : sampleZ2) {
                        double d = Math.sqrt(Math.pow(p.x - sp.x, 2) + Math.pow(p.y - sp.y, 2));
                        if (d < dmin) dmin = d;
                    }
                    // The distance limit is inclusive. A textHight of 0 keeps only points lying
                    // exactly on a sampled spline point.
                    if (dmin <= medianThreshold) nextPts.add(p);
                    else trimmed.add(p);
                }
                collectedInliers.addAll(trimmed);
                // 若未再剔除离群点，可提前终止
                if (nextPts.size() == workPts.size()) {
                    // No points were rejected, so the spline is extended to the image edges and
                    // the loop ends.
                    fittedLine = fitBorderLine(sampleZ2, weight, height);
                    workPts = nextPts;
                    break;
                }
                // The spline from this pass becomes fittedLine, so a later early exit still has a
                // curve.
                iter++;
                workPts = nextPts;
                fittedLine = lastSpline;
            } catch (Exception e) {
                fittedLine = lastSpline;
                break;
            }
        }

        // 剔除的点按位于拟合线哪一侧分成两组，各自再拟合
        if (!collectedInliers.isEmpty() && fittedLine != null && fittedLine.size() > 0) {
            // The rejected points are split by which side of the fitted line they fall on, and
            // each group is fitted with fitBorderRefined.
            java.util.ArrayList<org.opencv.core.Point> sideA = new java.util.ArrayList<>();
            java.util.ArrayList<org.opencv.core.Point> sideB = new java.util.ArrayList<>();
            for (org.opencv.core.Point p : collectedInliers) {
                int nearestIdx = -1;
                org.opencv.core.Point nearest = null;
                double dmin = Double.MAX_VALUE;
                for (int k = 0; k < fittedLine.size(); k++) {
                    org.opencv.core.Point fp = fittedLine.get(k);
                    double d = Math.sqrt(Math.pow(p.x - fp.x, 2) + Math.pow(p.y - fp.y, 2));
                    if (d < dmin) {
                        dmin = d;
                        nearestIdx = k;
                        nearest = fp;
                    }
                }
                if (nearest != null) {
                    // 最近点处的切线方向
                    org.opencv.core.Point tangent;
                    // The tangent uses a one-sided difference at either end of the line and a
                    // central difference elsewhere.
                    if (nearestIdx == 0) {
                        tangent = new org.opencv.core.Point(fittedLine.get(1).x - fittedLine.get(0).x,
                                fittedLine.get(1).y - fittedLine.get(0).y);
                    } else if (nearestIdx == fittedLine.size() - 1) {
                        tangent = new org.opencv.core.Point(fittedLine.get(nearestIdx).x - fittedLine.get(nearestIdx - 1).x,
                                fittedLine.get(nearestIdx).y - fittedLine.get(nearestIdx - 1).y);
                    } else {
                        tangent = new org.opencv.core.Point(fittedLine.get(nearestIdx + 1).x - fittedLine.get(nearestIdx - 1).x,
                                fittedLine.get(nearestIdx + 1).y - fittedLine.get(nearestIdx - 1).y);
                    }
                    // The sign of the cross product of (p - nearest) and the tangent picks the
                    // side. Points exactly on the line go to sideB.
                    if ((p.x - nearest.x) * tangent.y - (p.y - nearest.y) * tangent.x > 0.0) {
                        sideA.add(p);
                    } else {
                        sideB.add(p);
                    }
                }
            }
            // Both side fits join splineList, so the outermost curve among all fits shapes the
            // envelope.
            List<org.opencv.core.Point> sideALine = fitBorderRefined(sideA, weight, height, textHight);
            List<org.opencv.core.Point> sideBLine = fitBorderRefined(sideB, weight, height, textHight);
            splineList.add(sideALine);
            splineList.add(sideBLine);
            // With debugging on, the two side fits are drawn in blue.
            if (debugEnabled && debugCanvas != null) {
                debugPaint.setColor(Color.BLUE);
                debugPaint.setStrokeWidth(3);
                debugPaint.setStyle(Paint.Style.STROKE);
                if (sideALine.size() > 1) {
                    for (int i = 0; i < sideALine.size() - 1; i++) {
                        org.opencv.core.Point sp = sideALine.get(i);
                        org.opencv.core.Point ep = sideALine.get(i + 1);
                        debugCanvas.drawLine((float) sp.x, (float) sp.y, (float) ep.x, (float) ep.y, debugPaint);
                    }
                }
                if (sideBLine.size() > 1) {
                    for (int i = 0; i < sideBLine.size() - 1; i++) {
                        org.opencv.core.Point sp = sideBLine.get(i);
                        org.opencv.core.Point ep = sideBLine.get(i + 1);
                        debugCanvas.drawLine((float) sp.x, (float) sp.y, (float) ep.x, (float) ep.y, debugPaint);
                    }
                }
            }
        }

        // 取所有样条在该方向上的最外包络
        java.util.List<org.opencv.core.Point> finalPoints;
        // Builds an envelope sample at every integer row (left/right) or column (top/bottom) by
        // taking the outermost value among all splines: smallest y for top, smallest x for left,
        // otherwise the largest.
        if (splineList.isEmpty()) {
            finalPoints = new ArrayList<>();
        } else {
            java.util.ArrayList<org.opencv.core.Point> envelope = new java.util.ArrayList<>();
            if (!"top".equals(border) && !"bottom".equals(border)) {
                for (int y = 0; y < height; y++) {
                    double best = "left".equals(border) ? Double.MAX_VALUE : Double.MIN_VALUE;
                    boolean found = false;
                    for (java.util.List<org.opencv.core.Point> sp : splineList) {
                        if (sp.size() < 2) {
                            continue;
                        }
                        // Each spline is sorted in place by y so that the bracketing segment can
                        // be found by a linear walk.
                        sp.sort(Comparator.comparingDouble((org.opencv.core.Point pt) -> pt.y));
                        // 在样条上按 y 线性插值求 x
                        double x = Double.NaN;
                        int k = 0;
                        // Finds the first segment whose end y values bracket the row.
                        while (k < sp.size() - 1 && !(sp.get(k).y <= y && sp.get(k + 1).y >= y)) {
                            k++;
                        }
                        if (k < sp.size() - 1) {
                            org.opencv.core.Point p0 = sp.get(k);
                            org.opencv.core.Point p1 = sp.get(k + 1);
                            if (p0.y == p1.y) {
                                x = p0.x;
                            } else {
                                x = (y - p0.y) * (p1.x - p0.x) / (p1.y - p0.y) + p0.x;
                            }
                        } else if (y < sp.get(0).y) {
                            // Rows outside a spline's y range take the nearest endpoint's x, so
                            // each spline is extended flat beyond its ends.
                            x = sp.get(0).x;
                        } else if (y > sp.get(sp.size() - 1).y) {
                            x = sp.get(sp.size() - 1).x;
                        }
                        // Example: for "left", splines giving x=120 and x=95 at one row keep 95.
                        if (!Double.isNaN(x) && ("left".equals(border) ? x < best : x > best)) {
                            best = x;
                            found = true;
                        }
                    }
                    if (found) {
                        envelope.add(new org.opencv.core.Point(best, y));
                    }
                }
            } else {
                // Columns are handled the same way for top and bottom. Example: a spline through
                // (0,10) and (10,20) gives y=15 at x=5.
                for (int x = 0; x < weight; x++) {
                    double best = "top".equals(border) ? Double.MAX_VALUE : Double.MIN_VALUE;
                    boolean found = false;
                    for (java.util.List<org.opencv.core.Point> sp : splineList) {
                        if (sp.size() < 2) {
                            continue;
                        }
                        sp.sort(Comparator.comparingDouble((org.opencv.core.Point pt) -> pt.x));
                        // 在样条上按 x 线性插值求 y
                        double y = Double.NaN;
                        int k = 0;
                        while (k < sp.size() - 1 && !(sp.get(k).x <= x && sp.get(k + 1).x >= x)) {
                            k++;
                        }
                        if (k < sp.size() - 1) {
                            org.opencv.core.Point p0 = sp.get(k);
                            org.opencv.core.Point p1 = sp.get(k + 1);
                            if (p0.x == p1.x) {
                                y = p0.y;
                            } else {
                                y = (x - p0.x) * (p1.y - p0.y) / (p1.x - p0.x) + p0.y;
                            }
                        } else if (x < sp.get(0).x) {
                            y = sp.get(0).y;
                        } else if (x > sp.get(sp.size() - 1).x) {
                            y = sp.get(sp.size() - 1).y;
                        }
                        if (!Double.isNaN(y) && ("top".equals(border) ? y < best : y > best)) {
                            best = y;
                            found = true;
                        }
                    }
                    if (found) {
                        envelope.add(new org.opencv.core.Point(x, best));
                    }
                }
            }
            // Fewer than four envelope samples leave the result empty.
            if (envelope.size() < 4) {
                finalPoints = new ArrayList<>();
            } else {
                // The envelope is smoothed by a B-spline with at most nine control points, sampled
                // at 30 points, and then extended to the image edges.
                BSplineCurve envelopeCurve = new BSplineCurve(envelope, Math.min(envelope.size(), 9));
                envelopeCurve.fit();
                java.util.ArrayList<org.opencv.core.Point> envelopeSample = envelopeCurve.sample(30);
                if (!"top".equals(border) && !"bottom".equals(border)) {
                    finalPoints = fitVerticalLine(envelopeSample, weight, height);
                } else {
                    finalPoints = fitHorizontalLine(envelopeSample, weight, height);
                }
            }
        }

        // Overrides the envelope result when fittedLine is null, using the last spline or, failing
        // that, the remaining points.
        if (fittedLine == null) {
            if (lastSpline != null) {
                finalPoints = fitBorderLine(lastSpline, weight, height);
            } else {
                finalPoints = fitBorderLine(workPts, weight, height);
            }
        }

        // The curve is drawn in red here, before the shift that follows, and in green afterwards.
        // The shift is measured against workPts and moves the whole curve rigidly by at most 50
        // px.
        if (debugEnabled && debugCanvas != null && finalPoints.size() > 1) {
            debugPaint.setColor(Color.RED);
            debugPaint.setStrokeWidth(8);
            debugPaint.setStyle(Paint.Style.STROKE);
            for (int i = 0; i < finalPoints.size() - 1; i++) {
                org.opencv.core.Point sp = finalPoints.get(i);
                org.opencv.core.Point ep = finalPoints.get(i + 1);
                debugCanvas.drawLine((float) sp.x, (float) sp.y, (float) ep.x, (float) ep.y, debugPaint);
            }
        }

        // 把曲线外扩到保留下来的点之外
        adjustBorderOutward(finalPoints, workPts, border);

        if (debugEnabled && debugCanvas != null && finalPoints.size() > 1) {
            debugPaint.setColor(Color.GREEN);
            debugPaint.setStrokeWidth(3);
            debugPaint.setStyle(Paint.Style.STROKE);
            for (int i = 0; i < finalPoints.size() - 1; i++) {
                org.opencv.core.Point sp = finalPoints.get(i);
                org.opencv.core.Point ep = finalPoints.get(i + 1);
                debugCanvas.drawLine((float) sp.x, (float) sp.y, (float) ep.x, (float) ep.y, debugPaint);
            }
        }

        // May be empty when the envelope had too few samples and fittedLine was not null.
        return finalPoints;
    }

    /**
     * 对点集迭代做B样条拟合，逐步剔除被拉离的异常点，得到边界坐标。
     */
    public static List<org.opencv.core.Point> fitBorderRefined(ArrayList<org.opencv.core.Point> points, int weight, int height, int textHight) {
        // 若点太少, 直接线性拟合
        if (points.size() < 5) return fitBorderLine(points, weight, height);

        // Knee threshold: points within this many pixels of the curve are still inliers
        double medianThreshold = textHight * 1.0;

        // Works on a copy, so the caller's list is not modified.
        java.util.List<org.opencv.core.Point> workPts = new java.util.ArrayList<>(points);
        java.util.List<org.opencv.core.Point> lastSpline = null;
        java.util.List<org.opencv.core.Point> finalPoints = null;


        // Iteratively fit B-spline, then keep only the points close to it
        final int maxIter = 3;
        int iter = 0;
        // Same loop as in fitBorder, but rejected points are discarded rather than refitted, and
        // there is no envelope step.
        while (true) {
            if (iter >= maxIter) break;
            // Returns the raw 100-sample spline, without extension to the image edges, when
            // rejections leave fewer than five points.
            if (workPts.size() < 5) {
                finalPoints = lastSpline;
                break;
            }
            try {
                java.util.ArrayList<org.opencv.core.Point> spZ2 = new java.util.ArrayList<>();
                for (org.opencv.core.Point p : workPts) spZ2.add(new org.opencv.core.Point((int) p.x, (int) p.y));
                BSplineCurve bsz2 = new BSplineCurve(spZ2, 5);
                bsz2.fit();
                java.util.ArrayList<org.opencv.core.Point> sampleZ2 = bsz2.sample(100);
                // lastSpline is the fallback if a later pass throws.
                lastSpline = new java.util.ArrayList<>(sampleZ2);  // snapshot every iteration

                java.util.ArrayList<org.opencv.core.Point> nextPts = new java.util.ArrayList<>();
                for (org.opencv.core.Point p : workPts) {
                    double dmin = Double.MAX_VALUE;
                    for (org.opencv.core.Point s : sampleZ2) {
                        double d = Math.sqrt(Math.pow(p.x - s.x, 2)
                                + Math.pow(p.y - s.y, 2));
                        if (d < dmin) dmin = d;
                    }
                    // The distance limit is inclusive, as in fitBorder.
                    if (dmin <= medianThreshold) nextPts.add(p);
                }
                if (nextPts.size() == workPts.size()) {
                    // On convergence the spline is extended to the image edges.
                    finalPoints = fitBorderLine(sampleZ2, weight, height);
                    break; // no further improvement
                }
                iter++;
                workPts = nextPts;
            } catch (Exception ex) {
                // A failure on the first pass falls back to a straight extended line; a later
                // failure returns the previous raw spline.
                ex.getMessage();
                if (lastSpline == null) {
                    finalPoints = fitBorderLine(workPts, weight, height);
                    break;
                }
                finalPoints = lastSpline;
                break;
            }
        }

        // 迭代用尽或未能拟合时，退回线性拟合
        if (finalPoints == null) {
            // Used when all three passes finish without convergence.
            if (lastSpline != null) finalPoints = fitBorderLine(lastSpline, weight, height);
            else finalPoints = fitBorderLine(workPts, weight, height);
        }
        return finalPoints;

    }

    /**
     * 计算短段占比（峰值数在1到10之间的采样线视为短段）
     * @param segments 各采样线的峰值
     * @return 比例
     */
    public static double shortSegmentRatio(ArrayList<java.util.List<Integer>> segments) {
        // An empty list gives 0.
        if (segments.isEmpty()) return 0.0;
        int shortCount = 0;
        for (java.util.List<Integer> seg : segments) {
            int len = seg.size();
            // A line with no extrema, or with more than ten, does not count.
            if (len >= 1 && len <= 10) shortCount++;
        }
        // Example: 12 sample lines, 9 of them with 1 to 10 extrema, give 0.75.
        return (double) shortCount / segments.size();
    }


    /**
     * 获取四边的边缘坐标
     * @param type top top0 bottom veryBottom left right 4
     * @return 获取到的边缘组坐标点, "4" 时为四个角点
     */
    public static Object getBorderPoints(ObjectSlots borders, String type) {
        // List cases return a new list of truncated android Points on every call, and a missing
        // slot gives null. "top" and "top0" read slots that detectPageBorders fills with the same
        // list object.
        switch (type) {
            case "top":
                return toAndroidPoints((List<org.opencv.core.Point>) borders.first);
            case "bottom":
                return toAndroidPoints((List<org.opencv.core.Point>) borders.second);
            case "left":
                return toAndroidPoints((List<org.opencv.core.Point>) borders.third);
            case "right":
                return toAndroidPoints((List<org.opencv.core.Point>) borders.fourth);
            case "top0":
                return toAndroidPoints((List<org.opencv.core.Point>) borders.fifth);
            case "veryBottom":
                return toAndroidPoints((List<org.opencv.core.Point>) borders.sixth);
            case "4":
                // The corner array is returned as-is, not copied, and may contain null corners.
                return (Point[]) borders.seventh;
        }
        // Unknown type strings return null; callers cast the result to the type they expect.
        return null;
    }

    /**
     * Moves an entire border outward, in place, so that no inlier near it lies outside it. Because
     * the Point objects are mutated, every list sharing those objects moves too.
     */
    public static void adjustBorderOutward(List<org.opencv.core.Point> border,
                                           ArrayList<org.opencv.core.Point> inliers,
                                           String side) {
        // TOL is the along-edge window for matching an inlier to a border point. MAX_SHIFT caps
        // the move.
        final double TOL = 50;   // Pixel Tolerance。将点映射在对应边的直线上
        final double MAX_SHIFT = 50;  // Prevent over-correction
        // A null border or an empty inlier list leaves the border unchanged.
        if (border == null || inliers.isEmpty()) return;

        double shift = 0.0;
        // For each inlier, the first border point within TOL along the edge that the inlier lies
        // beyond sets how far the inlier is outside.
        for (org.opencv.core.Point in : inliers) {
            double put = 0.0;
            switch (side) {
                case "top":
                    for (org.opencv.core.Point b : border)
                        if (Math.abs(b.x - in.x) < TOL && in.y < b.y) { put = b.y - in.y; break; }
                    break;
                case "bottom":
                    for (org.opencv.core.Point b : border)
                        if (Math.abs(b.x - in.x) < TOL && in.y > b.y) { put = in.y - b.y; break; }
                    break;
                case "left":
                    for (org.opencv.core.Point b : border)
                        if (Math.abs(b.y - in.y) < TOL && in.x < b.x) { put = b.x - in.x; break; }
                    break;
                case "right":
                    for (org.opencv.core.Point b : border)
                        if (Math.abs(b.y - in.y) < TOL && in.x > b.x) { put = in.x - b.x; break; }
                    break;
            }
            // The largest overshoot over all inliers decides the shift. Example: top border y=100
            // near x=200 and inlier (210,85) give 15.
            if (put > shift) shift = put;
        }
        // Example: a largest overshoot of 80 px is cut to 50.
        if (shift > MAX_SHIFT) shift = MAX_SHIFT;

        // With no inlier outside the border, nothing moves.
        if (shift <= 0.0) return;   // fully enclosed already
        // Every point is translated by the same amount, so the border's shape is preserved.
        switch (side) {
            case "top":    for (org.opencv.core.Point p : border) p.y -= shift; break;
            case "bottom": for (org.opencv.core.Point p : border) p.y += shift; break;
            case "left":   for (org.opencv.core.Point p : border) p.x -= shift; break;
            case "right":  for (org.opencv.core.Point p : border) p.x += shift; break;
        }
    }

}
