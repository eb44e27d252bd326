/*
 * Finds a four-cornered outline in an Android bitmap and returns its corners in original-image
 * pixels, smoothed against earlier calls. FindQuad shrinks the image so its longer side is at most
 * 512 and blurs a grayscale copy. It then runs two detectors on that copy: contour polygons from
 * twelve fixed binarization levels, and quads built from intersecting groups of Hough lines. The
 * Hough stage starts from the contour stage's best candidate, so one winner by score survives.
 * Every candidate must pass aspect, right-angle and non-parallelogram checks and is ranked by
 * scoreQuad. The winner is scaled back and passed through stabilizeQuad, whose static fields carry
 * a smoothed window and hit/miss counters between calls, so calls are expected in frame order from
 * one image stream.
 */
package com.sydalio.iscan;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Only static members, so no instance is needed; the three tracking fields below are shared by
 * every caller in the process.
 */
public class QuadFinder {
    private static final String TAG = "QuadFinder";
    // --- 静态帧间稳定状态 ---
    private static List<android.graphics.Point> sLastStableQuad = null; // 上一稳定窗口角点(TL,TR,BR,BL)
    /**
     * Count of recent consistent detections, kept between 1 and 10 while a window exists and reset
     * to 0 when tracking is dropped; it selects the smoothing weight in stabilizeQuad.
     */
    private static int sStableCount = 0;     // 连续稳定计数
    /**
     * Consecutive calls without a detection; zeroed on each hit, and once it passes 5 the stored
     * window is cleared.
     */
    private static int sMissCount = 0;       // 连续丢失计数
    /**
     * Returns TL, TR, BR, BL corners in original pixels, or null. Inputs that are null, recycled
     * or under 50 px on either side return before the tracking state is touched, so they do not
     * count as misses.
     */
    public static List<android.graphics.Point> FindQuad(Bitmap bitmap, Context context){

        if (bitmap == null || bitmap.isRecycled()) return null;
        int originalW = bitmap.getWidth();
        int originalH = bitmap.getHeight();
        if (originalW < 50 || originalH < 50) return null;

        // 生成OpenCV RGBA Mat
        Mat srcBgra = new Mat(originalH, originalW, CvType.CV_8UC4);
        // bitmapToMat yields RGBA channel order, hence the RGBA2BGR conversion next; every Mat
        // allocated in this method is released before it returns.
        Utils.bitmapToMat(bitmap, srcBgra);
        Mat srcBgr = new Mat();
        Mat srcSmall = new Mat();
        Mat srcSmallGray = new Mat();
        Mat blurred = new Mat();
        ArrayList<MatOfPoint> foundContours = new ArrayList<>();
        List<android.graphics.Point> detectedQuad = null;
        Imgproc.cvtColor(srcBgra, srcBgr, Imgproc.COLOR_RGBA2BGR);
        int workMaxSide = 512;
        double workScale;

        // Only downscaling happens: a 2000x1500 frame gets workScale 512/2000 = 0.256 and a
        // 512x384 work image, while an image whose longer side is 512 or less is copied with
        // workScale 1. INTER_AREA averages source pixels, which suits shrinking.
        if (Math.max(originalW, originalH) > workMaxSide) {
            workScale = (double) workMaxSide / Math.max(originalW, originalH);
            Imgproc.resize(srcBgr, srcSmall, new Size(originalW * workScale, originalH * workScale), 0, 0, Imgproc.INTER_AREA);
        } else {
            workScale = 1.0;
            srcBgr.copyTo(srcSmall);
        }
        // ===== 缩小处理 (目标: <=512) =====

        int smallW = srcSmall.cols();
        // The resized size is read back rather than recomputed because resize rounds the
        // fractional target size.
        int smallH = srcSmall.rows();
        // ===== 预处理：转换灰度、模糊、形态学准备 =====
        Imgproc.cvtColor(srcSmall, srcSmallGray, Imgproc.COLOR_BGR2GRAY);
        // The 5x5 Gaussian blur feeds both detectors; it damps noise so thresholding and Canny
        // produce fewer tiny fragments.
        Imgproc.GaussianBlur(srcSmallGray, blurred, new Size(5, 5), 1.0);
        Mat morphKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3));
        // Twelve thresholds from 20 to 240 in steps of 20, used by both detectors.
        int[] thresholds = computeThresholds(Core.mean(srcSmallGray).val[0]);
        // Total work-image area, e.g. 512*384 = 196608, used for the 5% size cut and for the area
        // term of the score.
        double areaSmall = (double) smallW * smallH;
        // 多阈值开闭运算后找轮廓
        QuadCandidate candidate = detectByContours(
                 blurred,
                 morphKernel,
                 areaSmall,
                 smallW,
                 smallH,
                 thresholds,
                 foundContours);

        // Hough 增强
        Mat blurredEnh = dustAndScratches(blurred, 20,10);// 中值去斑点
        // The Hough stage runs on a despeckled copy: a 41x41 median replaces pixels that differ
        // from it by more than 10 gray levels. The contour result is passed in as the starting
        // best, so a Hough candidate replaces it only with a strictly higher score, and the
        // returned holder owns whichever contour won.
        candidate = detectByHough( blurredEnh,
                 areaSmall,
                 smallW,
                 smallH,
                 foundContours,
                 candidate,
                 thresholds);
        // dustAndScratches returns a new Mat, so this caller releases it.
        blurredEnh.release();
        MatOfPoint bestQuad = candidate.contour;
        double bestScore = candidate.score;
        // A zero score means neither stage kept a candidate; detectedQuad then stays null and
        // stabilizeQuad counts a miss.
        if (bestQuad != null && bestScore > 0) {
            // 坐标映射回原图
            detectedQuad = convertSmallToOriginal(bestQuad, workScale, originalW, originalH);
        }
        // foundContours holds copies of every accepted candidate from both stages, separate from
        // the winner, so each copy is released here along with the winner.
        for (MatOfPoint c : foundContours) c.release();
        if (bestQuad != null) bestQuad.release();

        srcSmallGray.release();
        morphKernel.release();
        srcSmall.release();
        srcBgr.release();
        srcBgra.release();
        blurred.release();
        // Smoothing runs for every valid frame, including misses, so a brief dropout still returns
        // the last window.
        return stabilizeQuad(detectedQuad, originalW, originalH);

    }
    /**
     * Sort key for orderPoints: x+y, smallest at the top-left of an upright quad.
     */
    public static double pointSum(org.opencv.core.Point pt){ return pt.x + pt.y; }
    /**
     * Sort key for orderPoints: y-x, smallest at the top-right of an upright quad.
     */
    public static double pointDiff(org.opencv.core.Point pt){ return pt.y - pt.x; }
    /**
     * 简化版霍夫线分类：
     * - 水平线：theta 接近 90° （即接近 π/2）
     * - 垂直线：theta 接近 0 或 180° （即接近 π）
     * 通过与图像中线的交点 y（水平线）或 x（垂直线）分到前/后两组，排序后每类最多保留 5 条。
     *
     * @param lines          (rho, theta, len) 组成的 N x 1 CV_64FC3 矩阵
     * @param smallW         缩放后宽度
     * @param smallH         缩放后高度
     * @return LineGroups 包含 top(上)、bottom(下)、left(左)、right(右)
     */
    private static LineGroups buildLineGroups(Mat lines,
                                               int smallW,
                                               int smallH) {
        LineGroups out = new LineGroups();
        out.top = new ArrayList<>();
        out.bottom = new ArrayList<>();
        out.left = new ArrayList<>();     // 左边缘
        out.right = new ArrayList<>();    // 右边缘

        // Each family accepts theta within 8 degrees of its axis, so lines tilted further, such as
        // diagonals, are dropped.
        double thetaVerticalTol = Math.toRadians(8); // 容差 8 度
        // 分类依据：交点位置
        // 水平线划分标准：交点 y < 0.35H -> 上组；> 0.65H -> 下组；中间忽略
        // 垂直线划分标准：交点 x < 0.35W -> 左组；> 0.65W -> 右组；中间忽略
        double yTopThresh = smallH * 0.35;
        // The middle 30% band is excluded so that a line crossing near the centre is not taken as
        // an edge; for H=384 the bands are y<134.4 and y>249.6.
        double yBottomThresh = smallH * 0.65;
        double xLeftThresh = smallW * 0.35;
        double xRightThresh = smallW * 0.65;

        // Crossings are measured on the centre lines, so a slightly tilted edge is classed by
        // where it passes mid-image.
        org.opencv.core.Point imgCenter = new org.opencv.core.Point(smallW / 2.0, smallH / 2.0);
        // 分类所有线段 (极坐标 rho, theta)
        for (int i = 0; i < lines.rows(); i++) {
            double[] r = lines.get(i, 0);
            // Rows with fewer than two values carry no rho/theta and are skipped.
            if (r == null || r.length < 2) continue;
            double rho = r[0];
            double theta = r[1];

            // 水平：theta ~ π/2
            if (Math.abs(theta - (Math.PI / 2)) <= thetaVerticalTol) {
                // Solves rho = x cos(theta) + y sin(theta) for y at x = W/2: theta = pi/2 with rho
                // = 50 gives y = 50, which lands in the top group when H = 384.
                double sT = Math.sin(theta);
                double cT = Math.cos(theta);
                // Within 8 degrees of pi/2 sin(theta) stays near 1; the guard only protects the
                // division.
                if (Math.abs(sT) < 1e-6) continue;
                double xt=0.0;
                double yt=0.0;
                xt = imgCenter.x; // 在竖直中线上求交点
                yt = (rho - xt * cT) / sT;
                if (Double.isNaN(yt) || Double.isInfinite(yt)) continue;
                // 按交点 y 分到上组或下组
                if (yt < yTopThresh) {
                    out.top.add(r);
                } else if (yt > yBottomThresh) {
                    out.bottom.add(r);
                }
            } else if (Math.min(theta, Math.PI - theta) <= thetaVerticalTol){//垂直 theta ~ 0
                // Solves for x on the horizontal centre line y = H/2; for theta = 0 this reduces
                // to x = rho. Theta near pi is accepted too because nearly vertical lines with
                // theta in [0, pi) sit at either end of that range.
                double sT = Math.sin(theta);
                double cT = Math.cos(theta);
                if (Math.abs(cT) < 1e-6) continue;
                double xt=0.0;
                double yt=0.0;
                yt = imgCenter.y; // 在水平中线上求交点
                xt = (rho - yt * sT) / cT;
                if (Double.isNaN(xt) || Double.isInfinite(xt)) continue;
                // 按交点 x 分到左组或右组
                if (xt < xLeftThresh) {
                    out.left.add(r);
                } else if (xt > xRightThresh) {
                    out.right.add(r);
                }
            }
        }
        // Caps each group at five lines so the four nested loops over the groups try at most 5^4 =
        // 625 corner sets.
        int maxCandidate = 5;
        // 若类别过多先合并再截取
        if (out.left.size() > maxCandidate) { // 左边缘线集合
            // Vertical groups are first merged by position and angle, which can bring them to five
            // or fewer; any surplus is then cut by the sort below.
            out.left = mergeSimilarVerticalLines(out.left, smallW, smallH);
        }
        if (out.right.size() > maxCandidate) { // 右边缘线集合
            out.right = mergeSimilarVerticalLines(out.right, smallW, smallH);
        }

        double baseCenterX = imgCenter.x;
        double baseCenterY = imgCenter.y;

        // 上边缘线（模式 0）
        if (out.top.size() > maxCandidate) {
            // Sorted with LineIntersectComparator in mode 0 against the centre x, then only the
            // first five kept; subList returns a view over the sorted list.
            Collections.sort(out.top,new LineIntersectComparator(baseCenterX, 0));
            out.top = out.top.subList(0, maxCandidate);
        }
        // 下边缘线（模式 1）
        if (out.bottom.size() > maxCandidate) {
            Collections.sort(out.bottom,new LineIntersectComparator(baseCenterX, 1));
            out.bottom = out.bottom.subList(0, maxCandidate);
        }
        // 左边缘线（模式 2）
        if (out.left.size() > maxCandidate) {
            Collections.sort(out.left, new LineIntersectComparator(baseCenterY, 2));
            out.left = out.left.subList(0, maxCandidate);
        }
        // 右边缘线（模式 3）
        if (out.right.size() > maxCandidate) {
            Collections.sort(out.right,new LineIntersectComparator(baseCenterY, 3));
            out.right = out.right.subList(0, maxCandidate);
        }

        // Any of the four lists may be empty, in which case evaluateHoughCombinations tries no
        // combination.
        return out;
    }

    /**
     * 多阈值二值化 + 闭运算/开运算后提取轮廓，返回得分最高的四边形。
     */
    private static QuadCandidate detectByContours(Mat gray,
                                                Mat morphKernel,
                                                double areaSmall,
                                                int smallW,
                                                int smallH,
                                                int[] thresholds,
                                                List<MatOfPoint> foundContours) {
        // binary and closed are reused across thresholds; each pass overwrites them.
        Mat binary = new Mat();
        Mat closed = new Mat();
        QuadCandidate best = new QuadCandidate(null, 0.0);
        for (int t : thresholds) {
            // THRESH_BINARY turns pixels brighter than t white, so at some level a region brighter
            // than its surroundings becomes one white blob.
            Imgproc.threshold(gray, binary, t, 255, Imgproc.THRESH_BINARY);
            // Closing with the 3x3 kernel fills dark pin-holes and one-pixel gaps inside white
            // regions, then opening removes isolated white specks; the result lands back in binary
            // for the contour search.
            Imgproc.morphologyEx(binary, closed, Imgproc.MORPH_CLOSE, morphKernel);
            Imgproc.morphologyEx(closed, binary, Imgproc.MORPH_OPEN, morphKernel);
            // Each threshold can only raise best, since replacement needs a strictly greater
            // score.
            evaluateContoursInBinary(binary, areaSmall, smallW, smallH, foundContours, best);
        }
        closed.release();
        binary.release();
        return best;
    }

    /**
     * 多阈值二值化 + Canny + HoughLinesP 提取线段，转为极坐标后按上下左右分组，
     * 组合交点得到候选四边形；初始最优值取自 prev。
     */
    private static QuadCandidate detectByHough(Mat gray,
                                             double areaSmall,
                                             int smallW,
                                             int smallH,
                                             List<MatOfPoint> foundContours,
                                             QuadCandidate prev,
                                             int[] thresholds) {
        // A new holder that shares prev's contour reference: if a Hough quad wins, that shared
        // contour is released, so prev must not be used afterwards.
        QuadCandidate best = new QuadCandidate(prev != null ? prev.contour : null, prev != null ? prev.score : 0.0);
        List<double[]> polarLines = new ArrayList<>();
        if (thresholds != null && thresholds.length > 0) {
            Mat binary = new Mat();
            // For each threshold the binary image goes through Canny (hysteresis 50/150) and the
            // probabilistic Hough transform, and the segments from all levels are pooled in
            // polarLines.
            for (int t : thresholds) {
                Imgproc.threshold(gray, binary, t, 255, Imgproc.THRESH_BINARY);
                Mat edges = new Mat();
                Imgproc.Canny(binary, edges, 50, 150, 3, false);
                Mat segments = new Mat();
                // Accumulator resolution is 1 px and 1 degree, 45 votes are needed, any length is
                // accepted, and gaps up to max(10, 2% of the shorter side) are bridged, e.g. 10 px
                // for a 512x384 image.
                Imgproc.HoughLinesP(edges, segments, 1, Math.PI / 180, 45, 1,
                        Math.max(10, (int) (Math.min(smallW, smallH) * 0.02)));
                for (int i = 0; i < segments.rows(); i++) {
                    double[] seg = segments.get(i, 0);
                    if (seg == null || seg.length < 4) continue;
                    double x1 = seg[0];
                    double y1 = seg[1];
                    double x2 = seg[2];
                    double y2 = seg[3];
                    double dx = x2 - x1;
                    double dy = y2 - y1;
                    // Segment length is kept as a third value so that merging can average it.
                    double len = Math.hypot(dx, dy);
                    // 线段方向转为法线角度，规范到 [0, π)
                    double theta = Math.atan2(dy, dx) + Math.PI / 2;
                    while (theta < 0) theta += Math.PI;
                    while (theta >= Math.PI) theta -= Math.PI;
                    // The normal angle is the segment direction plus pi/2, wrapped into [0, pi): a
                    // horizontal segment (dx>0, dy=0) gets theta = pi/2 and rho = y1, and a
                    // vertical one (dx=0, dy>0) gets theta = 0 after wrapping and rho = x1.
                    double rho = x1 * Math.cos(theta) + y1 * Math.sin(theta);
                    if (rho < 0) {
                        rho = -rho;
                        theta += Math.PI;
                        while (theta >= Math.PI) theta -= Math.PI;
                    }
                    polarLines.add(new double[]{rho, theta, len});
                }
                segments.release();
                edges.release();
            }
            binary.release();
        }
        // 打包成 N x 1 的 (rho, theta, len) 矩阵
        Mat lines;
        // An empty Mat has zero rows, so the rows >= 4 check below skips grouping.
        if (polarLines.isEmpty()) {
            lines = new Mat();
        } else {
            // CV_64FC3 packs rho, theta and length into one element per row, the layout
            // buildLineGroups reads with get(i, 0).
            lines = new Mat(polarLines.size(), 1, CvType.CV_64FC3);
            for (int i = 0; i < polarLines.size(); i++) {
                lines.put(i, 0, polarLines.get(i));
            }
        }
        // Fewer than four pooled lines cannot supply one per side, so grouping is skipped and
        // prev's result returns unchanged.
        if (lines.rows() >= 4) {
            evaluateHoughCombinations(buildLineGroups(lines, smallW, smallH), smallW, smallH, areaSmall, foundContours, best);
        }
        lines.release();
        return best;
    }

    /**
     * Renders a diagnostic image: each candidate's first four points, scaled by 1/workScale, in a
     * random colour with corner indices, and bestQuad in red with a BEST label. overlay must be
     * 3-channel BGR for the BGR2RGBA step and sized smallW x smallH for matToBitmap, and each
     * contour needs at least four points.
     */
    private static Bitmap drawDebugOverlay(Mat bgraSmall,
                                           int smallW, int smallH,
                                           double workScale,
                                           List<MatOfPoint> allContours,
                                           List<android.graphics.Point> bestQuad) {
        Mat overlay = bgraSmall.clone(); // 复制当前彩色图像
        // 随机颜色生成器：保证每个轮廓用不同颜色绘制
        java.util.Random rnd = new java.util.Random();

        // ===== 1. 绘制所有轮廓 =====
        for (int ci = 0; ci < allContours.size(); ci++) {

            // 将 MatOfPoint → Point[]，方便逐点处理
            org.opencv.core.Point[] declaredPts = allContours.get(ci).toArray();

            // ===== 2. 从缩小图映射回原始尺寸 =====
            org.opencv.core.Point[] originPts = new org.opencv.core.Point[4];
            // Guards the division; the workScale that FindQuad computes is 1 or 512 over the
            // longer side.
            double invScale = (workScale == 0) ? 1 : (1.0 / workScale); // workScale 是缩放倍数

            for (int k = 0; k < 4; k++) {
                originPts[k] = new org.opencv.core.Point(
                        declaredPts[k].x * invScale,
                        declaredPts[k].y * invScale
                );
            }

            // 随机颜色，rnd 用来生成 R G B
            Scalar color = new Scalar(
                    rnd.nextInt(256),
                    rnd.nextInt(256),
                    rnd.nextInt(256)
            );

            // 打包成 MatOfPoint 以画多边形
            MatOfPoint poly2f = new MatOfPoint(originPts);

            // polylines 参数为 List<MatOfPoint>
            java.util.ArrayList<MatOfPoint> one = new java.util.ArrayList<>();
            one.add(poly2f);

            // 粗线条（6px）画出轮廓
            Imgproc.polylines(overlay, one, true, color, 6);

            // ===== 3. 计算中心点，以便放置编号 =====
            double cx = 0, cy = 0;
            for (org.opencv.core.Point p : originPts) { cx += p.x; cy += p.y; }
            // The mean of the four corners is the anchor for pulling labels inward.
            cx /= 4; cy /= 4; // 得到四点的重心

            // ===== 4. 文字沿“点 → 中心”方向往内推 10 像素 =====
            for (int k = 0; k < 4; k++) {

                // Labels move 10 px from the corner toward the centroid: a corner at (100,0) with
                // centroid (50,50) has unit vector (0.707,-0.707) away from the centre, so its
                // label lands near (92.9, 7.1).
                double vx = originPts[k].x - cx;
                double vy = originPts[k].y - cy;

                double len = Math.hypot(vx, vy); // 向量模长
                // A corner at the centroid would give a zero vector; len 1 keeps the division
                // finite.
                if (len < 1e-3) len = 1;

                // 单位向量乘以 10，实现“内偏移”
                org.opencv.core.Point label = new org.opencv.core.Point(
                        originPts[k].x + (vx / len) * -10,
                        originPts[k].y + (vy / len) * -10
                );

                // 绘制编号文字 0 1 2 3
                Imgproc.putText(overlay,
                        String.valueOf(k),
                        label,
                        Imgproc.FONT_HERSHEY_SIMPLEX,
                        0.6,
                        color,
                        2);
            }
            poly2f.release();
        }

// ===== 5. 绘制 bestQuad（最终选中的四边形，用红色突出） =====
        if (bestQuad != null && bestQuad.size() == 4) {

            // List<android.graphics.Point> → org.opencv.core.Point[]
            org.opencv.core.Point[] bestPts = new org.opencv.core.Point[4];
            // bestQuad holds integer android Points, and only a list of exactly four is drawn.
            for (int k = 0; k < 4; k++)
                bestPts[k] = new org.opencv.core.Point(bestQuad.get(k).x, bestQuad.get(k).y);

            // 打包为 MatOfPoint
            MatOfPoint poly2f = new MatOfPoint(bestPts);

            // polylines 同样需要 List<MatOfPoint>
            java.util.ArrayList<MatOfPoint> polyList = new java.util.ArrayList<>();
            polyList.add(poly2f);

            // 绘制红色（B=0,G=0,R=255）4 px 粗线
            Imgproc.polylines(
                    overlay,
                    polyList,
                    true,
                    new Scalar(0, 0, 255),
                    4
            );

            // ===== 写"BEST"文字标签 =====
            double cx = 0, cy = 0;
            for (org.opencv.core.Point p : bestPts) { cx += p.x; cy += p.y; }
            cx /= 4; cy /= 4;

            Imgproc.putText(overlay,
                    "BEST",
                    new org.opencv.core.Point(cx - 60, cy - 30),
                    Imgproc.FONT_HERSHEY_SIMPLEX,
                    2.5,
                    new Scalar(0, 0, 255),
                    4);

            // 4 个角点编号（红色大字体）
            // ===== 红色 BEST 四个点编号，整体往外推 24px =====
            Scalar red = new Scalar(0, 0, 255);              // BGR: 0,0,255 是红色

            // Unlike the candidate labels, these move 24 px outward along the centre-to-corner
            // direction, so they fall outside the red outline.
            for (int k = 0; k < 4; k++) {

                // 中心到 k 角点的向量
                double vx = bestPts[k].x - cx;   // 点到中心的 x 偏移
                double vy = bestPts[k].y - cy;   // 点到中心的 y 偏移

                double len = Math.hypot(vx, vy); // 得到点离中心的像素距离
                if (len < 1e-3) len = 1;         // 防止除 0

                // 外移：沿着“中心→点”方向往外推 24 像素
                org.opencv.core.Point labelPt2 = new org.opencv.core.Point(
                        bestPts[k].x + (vx / len) * 24,   // 往外推 x
                        bestPts[k].y + (vy / len) * 24    // 往外推 y
                );

                // 打印红色大字体编号
                Imgproc.putText(
                        overlay,                               // 输出图像
                        String.valueOf(k),                     // 数字 0/1/2/3
                        labelPt2,                              // 往外推后的文字坐标
                        Imgproc.FONT_HERSHEY_SIMPLEX,          // 字体
                        1.6,                                   // 字号：可自行调大/调小
                        red,                                   // 颜色：红
                        3                                      // 字体线宽
                );
            }
            poly2f.release();
        }

        // ===== BGR → RGBA =====
        Mat rgba = new Mat();
        // Drawing used BGR order, which is why red is Scalar(0,0,255); Bitmap expects RGBA.
        Imgproc.cvtColor(overlay, rgba, Imgproc.COLOR_BGR2RGBA);

        // ===== Mat(RGBA) → Bitmap 回传 =====
        Bitmap dbg = Bitmap.createBitmap(smallW, smallH,
                Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(rgba, dbg);

        // ===== 释放图像 Mat 资源 =====
        rgba.release();
        overlay.release();

        // The caller owns the returned bitmap; every temporary Mat has been released.
        return dbg;
    }

    /**
     * Pixels that differ from a median-filtered copy by more than delta take the median value, and
     * all others keep their original value. With FindQuad's arguments, diameter 20 gives a 41x41
     * median and delta 10 replaces pixels more than 10 gray levels from it. The returned Mat is
     * new and owned by the caller, and gray is not modified.
     */
    private static Mat dustAndScratches(Mat gray, int diameter, int delta) {

        // ===== 1. 强制 diameter 为奇数 =====
        // 因为 medianBlur 要求核必须是奇数（如 3、5、7）
        int k = diameter * 2 + 1;     // 用传入值 * 2 + 1 得到核大小
        // Only a negative diameter can drive k below 1.
        if (k < 1) k = 1;             // 防止核大小小于 1（极端情况）
        if ((k & 1) == 0) k++;        // 如果核大小是偶数，则加 1 变成奇数

        // ===== 2. 创建输出图像 =====
        Mat filtered = new Mat();

        // ===== 3. 执行中值滤波 =====
        // 中值滤波属于极强的“抗噪点”方法，可有效消除斑点/划痕
        Imgproc.medianBlur(gray, filtered, k);   // filtered 变成“已平滑版本”

        // ===== 4. 若无需做差异筛选（delta <= 0），直接返回滤波图像 =====
        if (delta <= 0) return filtered;         // 不做划痕提取，直接返回平滑后的图像

        // ===== 5. 计算差异图 diff = |gray - filtered| =====
        Mat diff = new Mat();
        // absdiff on unsigned 8-bit values does not wrap, so diff is the true distance; the
        // threshold then marks pixels whose distance is strictly greater than delta with 255.
        Core.absdiff(gray, filtered, diff);      // diff 逐像素求“原图像与滤波图像”的差异
        //差异小的像素保留原值，差异大的像素用滤波值替换
        // ===== 6. 用差异阈值提取真正的划痕 =====
        Mat mask = new Mat();

        // mask = 255 的位置为“需要替换的划痕 / 斑点”
        Imgproc.threshold(diff, mask, delta, 255, Imgproc.THRESH_BINARY);

        // ===== 7. 创建最终输出图像（原图的复制） =====
        Mat result = new Mat();
        // result starts as the untouched input, and the masked copy then overwrites only the
        // marked pixels: a single dust pixel of 200 on a 120 background has a median near 120, a
        // diff of 80 > 10, and becomes 120.
        gray.copyTo(result);                     // 先让 result 成为原图

        // ===== 8. 只在 mask 指定区域用平滑图像替换原图（即消除划痕） =====
        filtered.copyTo(result, mask);           // 所有 mask 的位置都直接用 filtered 替换原图像

        // ===== 9. 释放临时 Mat（节省内存） =====
        diff.release();
        mask.release();
        filtered.release();

        // ===== 10. 返回最终处理后的干净图像 =====
        return result;
    }

    /**
     * 判断四边形是否有一条边贴在图像边界上（容差 5 像素）。
     */
    private static boolean edgeOverlapsImageBorder(MatOfPoint quad, int smallW, int smallH) {
        // A side counts only when both of its endpoints lie within 5 px of the same border: with
        // W=512, points at x=508 and x=510 are both within 5 of 511. A quad that meets the border
        // at a single corner passes. Sides run from pts[i] to pts[(i+1) mod 4] in stored order.
        org.opencv.core.Point[] pts = quad.toArray();
        if (pts.length != 4) return false;
        for (int i = 0; i < 4; i++) {
            org.opencv.core.Point p1 = pts[i];
            org.opencv.core.Point p2 = pts[(i + 1) % 4];
            // 上边界
            if (Math.abs(p1.y - 0.0) <= 5.0 && Math.abs(p2.y - 0.0) <= 5.0) return true;
            // 下边界
            double bottom = smallH - 1;
            if (Math.abs(p1.y - bottom) <= 5.0 && Math.abs(p2.y - bottom) <= 5.0) return true;
            // 左边界
            if (Math.abs(p1.x - 0.0) <= 5.0 && Math.abs(p2.x - 0.0) <= 5.0) return true;
            // 右边界
            double right = smallW - 1;
            if (Math.abs(p1.x - right) <= 5.0 && Math.abs(p2.x - right) <= 5.0) return true;
        }
        return false;
    }

    /**
     * 在二值图中查找外轮廓，筛选出近似矩形的凸四边形并更新最优结果。
     */
    private static void evaluateContoursInBinary(Mat binary,
                                                 double areaSmall,
                                                 int smallW,
                                                 int smallH,
                                                 List<MatOfPoint> foundContours,
                                                 QuadCandidate best) {
        // Candidates pass, in order, a 5% area floor, a four-vertex polygon fit, convexity, a
        // rotated-box aspect of at most 1.5, isRightAngled, isTrapezoidOrRect and the border
        // check; each survivor is copied into foundContours and scored.
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        // RETR_EXTERNAL keeps only outermost contours, so holes inside a white blob are not
        // candidates; the hierarchy is not needed and is freed at once.
        Imgproc.findContours(binary, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        hierarchy.release();
        for (MatOfPoint contour : contours) {
            // 面积小于 5% 直接丢弃
            if (Imgproc.contourArea(contour) < 0.05 * areaSmall) {
                // A blob under 5% of the work image, e.g. 9830 px for 512x384, is dropped before
                // any fitting.
                contour.release();
                continue;
            }
            MatOfPoint2f contour2f = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f approx = new MatOfPoint2f();
            // The polygon tolerance is 2% of the closed perimeter, e.g. 24 px for a 1200 px
            // outline; only fits that collapse to exactly four vertices go on.
            Imgproc.approxPolyDP(contour2f, approx, Imgproc.arcLength(contour2f, true) * 0.02, true);
            org.opencv.core.Point[] pts = approx.toArray();
            if (pts.length == 4) {
                MatOfPoint quad = new MatOfPoint(pts);
                if (Imgproc.isContourConvex(quad)) {
                    // 纵横比不超过 1.5
                    RotatedRect rot = Imgproc.minAreaRect(contour2f);
                    double ww = Math.max(1, rot.size.width);
                    double hh = Math.max(1, rot.size.height);
                    if (Math.max(ww / hh, hh / ww) <= 1.5 && isRightAngled(quad) && isTrapezoidOrRect(quad)) {
                        if (edgeOverlapsImageBorder(quad, smallW, smallH)) {
                            quad.release();
                        } else {
                            // A fresh copy is stored so that foundContours owns its own Mat,
                            // independent of quad, which may be released or kept as best.
                            foundContours.add(new MatOfPoint(pts.clone()));
                            double score = scoreQuad(quad, areaSmall, smallW, smallH);
                            // The previous best contour is released before it is replaced, so
                            // the holder owns exactly one Mat.
                            if (score > best.score) {
                                if (best.contour != null) best.contour.release();
                                best.contour = quad;
                                best.score = score;
                            } else {
                                quad.release();
                            }
                        }
                    } else {
                        quad.release();
                    }
                } else {
                    quad.release();
                }
            }
            approx.release();
            contour2f.release();
            contour.release();
        }
    }

    /**
     * 上、下、左、右四组线两两组合求交点，构成候选四边形并更新最优结果。
     */
    private static void evaluateHoughCombinations(LineGroups groups,
                                                  int smallW,
                                                  int smallH,
                                                  double areaSmall,
                                                  List<MatOfPoint> foundContours,
                                                  QuadCandidate best) {
        // Every choice of one top, one bottom, one left and one right line is tried; with five
        // lines per group that is 625 sets. Corners are intersections of neighbouring sides, so
        // each quad is built in TL, TR, BR, BL order.
        for (double[] top : groups.top) {
            for (double[] bottom : groups.bottom) {
                for (double[] left : groups.left) {
                    for (double[] right : groups.right) {
                        org.opencv.core.Point tl = intersectRhoTheta(top, left);
                        org.opencv.core.Point tr = intersectRhoTheta(top, right);
                        org.opencv.core.Point br = intersectRhoTheta(bottom, right);
                        org.opencv.core.Point bl = intersectRhoTheta(bottom, left);
                        // A null corner means two of the chosen lines are nearly parallel.
                        if (tl == null || tr == null || br == null || bl == null) continue;
                        // 四个交点必须都在图像内
                        if (tl.x < 0 || tl.x >= smallW || tl.y < 0 || tl.y >= smallH
                                || tr.x < 0 || tr.x >= smallW || tr.y < 0 || tr.y >= smallH
                                || br.x < 0 || br.x >= smallW || br.y < 0 || br.y >= smallH
                                || bl.x < 0 || bl.x >= smallW || bl.y < 0 || bl.y >= smallH) {
                            continue;
                        }
                        // Corners must lie inside the work image, x in [0, W) and y in [0, H),
                        // before the four points become a candidate.
                        MatOfPoint quad = new MatOfPoint(tl, tr, br, bl);
                        // 凸包必须仍是 4 个点
                        MatOfInt hull = new MatOfInt();
                        // If one corner lies inside the triangle of the other three, the hull
                        // keeps three points and the set is dropped.
                        Imgproc.convexHull(quad, hull);
                        if (hull.rows() != 4) {
                            quad.release();
                            hull.release();
                            continue;
                        }
                        hull.release();
                        MatOfPoint2f quad2f = new MatOfPoint2f(quad.toArray());
                        RotatedRect rot = Imgproc.minAreaRect(quad2f);
                        double ww = Math.max(1, rot.size.width);
                        double hh = Math.max(1, rot.size.height);
                        // Same shape filters as the contour path plus a 100 px area floor; unlike
                        // that path, there is no border-overlap check here.
                        if (Math.max(ww / hh, hh / ww) > 1.5
                                || Math.abs(Imgproc.contourArea(quad)) < 100
                                || !isRightAngled(quad)
                                || !isTrapezoidOrRect(quad)) {
                            quad2f.release();
                            quad.release();
                            continue;
                        }
                        // As in the contour path, a copy goes to foundContours and the original is
                        // either kept as best or released.
                        foundContours.add(new MatOfPoint(quad.toArray()));
                        double score = scoreQuad(quad, areaSmall, smallW, smallH);
                        if (score > best.score) {
                            if (best.contour != null) best.contour.release();
                            best.contour = quad;
                            best.score = score;
                        } else {
                            quad.release();
                        }
                        quad2f.release();
                    }
                }
            }
        }
    }

    /**
     * 返回固定的二值化阈值序列（平均亮度当前未参与计算）。
     */
    private static int[] computeThresholds(double meanIntensity) {
        // 固定阈值组
        return new int[]{ 20, 40, 60, 80, 100, 120, 140, 160, 180, 200, 220, 240 };
    }

    /**
     * 将轮廓坐标从缩小图映射回原始图像坐标。
     * P_orig = P_small / workScale
     * 边界裁剪保证不越界。
     */
    private static List<android.graphics.Point> convertSmallToOriginal(
            MatOfPoint bestQuad,
            double workScale,
            int originalW,
            int originalH) {
        if (bestQuad == null) return null;

        // Each coordinate is divided by workScale, rounded and clamped to [0, W-1] x [0, H-1]:
        // with workScale 0.256, (100, 50) becomes (391, 195), and x = 511 in a 2000-wide image
        // maps to 1996. Point order is preserved; stabilizeQuad orders the corners later.
        double invScale = (workScale == 0) ? 1.0 : (1.0 / workScale);

        org.opencv.core.Point[] pts = bestQuad.toArray();
        List<android.graphics.Point> quadLocal  = new ArrayList<>(4);
        for (org.opencv.core.Point pt : pts) {
            double px = pt.x;
            double py = pt.y;

            // 原始点是 double，这里先取整
            int ox = (int) Math.round(px * invScale);
            int oy = (int) Math.round(py * invScale);

            if (ox < 0) ox = 0;
            if (oy < 0) oy = 0;
            if (ox >= originalW) ox = originalW - 1;
            if (oy >= originalH) oy = originalH - 1;

            quadLocal.add(new android.graphics.Point(ox, oy));
        }

        return quadLocal;
    }
    /**
     * 按相对中心点的角度对四个点排序
     */
    public static List<org.opencv.core.Point> orderPoints(MatOfPoint2f contour) {
        // Reads pts[3] and divides the centre by four, so the input is expected to hold exactly
        // four points.
        org.opencv.core.Point[] pts = contour.toArray();
        // 1. 按 x+y 排序
        java.util.Arrays.sort(pts, java.util.Comparator.comparingDouble(QuadFinder::pointSum));
        org.opencv.core.Point leftMost = pts[0];
        org.opencv.core.Point rightMost = pts[3];
        // 2. 按 y-x 排序
        java.util.Arrays.sort(pts, java.util.Comparator.comparingDouble(QuadFinder::pointDiff));
        org.opencv.core.Point topMost = pts[0];
        org.opencv.core.Point bottomMost = pts[3];
        // 3. 计算中心点
        org.opencv.core.Point center = new org.opencv.core.Point(0, 0);
        for (org.opencv.core.Point p : pts) {
            center.x += p.x;
            center.y += p.y;
        }
        center.x /= 4;
        center.y /= 4;
        // 4. 计算每点相对于中心点的角度，按角度升序排序
        java.util.Arrays.sort(pts, java.util.Comparator.comparingDouble(p -> Math.atan2(p.y - center.y, p.x - center.x)));
        // Arrays.asList wraps the sorted array, so the returned list has a fixed size.
        return java.util.Arrays.asList(pts);
    }


    /**
     * 将 4 个角点排序为 TL,TR,BR,BL。
     * 使用经典方法： sum=x+y 最小为 TL，sum 最大为 BR；diff=y-x 最小为 TR，最大为 BL。
     * 若角点输入不是 4 个或为空，直接原样返回。
     */
    private static List<android.graphics.Point> orderTLTRBRBL(List<android.graphics.Point> pts) {
        // Inputs not of size four, including null, pass through unchanged, so callers must check
        // the size themselves.
        if (pts == null || pts.size() != 4) return pts;
        int tl = -1, tr = -1, br = -1, bl = -1;
        double minSum = Double.POSITIVE_INFINITY, maxSum = Double.NEGATIVE_INFINITY;
        double minDiff = Double.POSITIVE_INFINITY, maxDiff = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 4; i++) {
            android.graphics.Point p = pts.get(i);
            double s = p.x + p.y; // sum 判定 TL (最小) / BR (最大)
            double d = p.y - p.x; // diff 判定 TR (最小) / BL (最大)
            // Strict comparisons keep the earliest index on a tie. The square (0,0), (10,0),
            // (10,10), (0,10) has sums 0, 10, 20, 10 and diffs 0, -10, 0, 10, so TL=0, BR=2, TR=1
            // and BL=3. For a diamond with two equal sums, the same point can fill two slots.
            if (s < minSum)  { minSum = s; tl = i; }
            if (s > maxSum)  { maxSum = s; br = i; }
            if (d < minDiff) { minDiff = d; tr = i; }
            if (d > maxDiff) { maxDiff = d; bl = i; }
        }
        List<android.graphics.Point> ordered = new ArrayList<>(4);
        // New Point objects are built, so the result does not share point instances with the input
        // list.
        ordered.add(new android.graphics.Point(pts.get(tl).x, pts.get(tl).y)); // TL
        ordered.add(new android.graphics.Point(pts.get(tr).x, pts.get(tr).y)); // TR
        ordered.add(new android.graphics.Point(pts.get(br).x, pts.get(br).y)); // BR
        ordered.add(new android.graphics.Point(pts.get(bl).x, pts.get(bl).y)); // BL
        return ordered;
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 through MediaStore under displayName. On Android
     * 10 and later it is filed under Pictures via RELATIVE_PATH, a column older releases lack. If
     * insert returns null, nothing is written.
     */
    private static void saveToGallery(Context context, Bitmap bitmap, String displayName) {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }

        try {
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri != null) {
                try (OutputStream os = context.getContentResolver().openOutputStream(uri)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                }
                // 通知媒体库刷新
                Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                // The scanner broadcast is sent for the new content URI after try-with-resources
                // has closed the stream.
                scan.setData(uri);
                context.sendBroadcast(scan);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 计算四边形得分（面积、矩形度、角度、居中、纵横比），纵横比过大时压缩，靠边的角点扣分。
     */
    private static double scoreQuad(MatOfPoint quad,
                                    double areaSmall,
                                    int smallW,
                                    int smallH) {
        // Weights are 0.4 area ratio, 0.1 rotated-box fill, 0.4 worst-corner angle, 0.05 centring
        // and 0.05 squareness. A centred, upright square covering half the image with every corner
        // inside the margins scores 0.2 + 0.1 + 0.4 + 0.05 + 0.05 = 0.8.
        org.opencv.core.Point[] pts = quad.toArray();
        if (pts.length != 4) return 0;

        // 面积比 0-1
        double areaQuad = Imgproc.contourArea(quad);
        // contourArea returns the unsigned area by default, so vertex order does not affect the
        // ratio.
        double areaRatio = areaQuad / areaSmall;

        // 矩形度
        MatOfPoint2f src = new MatOfPoint2f(pts);
        RotatedRect rot = Imgproc.minAreaRect(src);
        double rectArea = Math.max(1, rot.size.width * rot.size.height);
        // Fill is 1 for a true rectangle and lower for a trapezoid, whose rotated bounding box
        // covers more than the quad itself.
        double rectFill = areaQuad / rectArea;
        src.release();

        // 角度分
        double angleScore = 1.0;
        for (int i = 0; i < 4; i++) {
            org.opencv.core.Point p1 = pts[i];
            org.opencv.core.Point p2 = pts[(i+1)%4];
            org.opencv.core.Point p3 = pts[(i+2)%4];
            double vx1 = p1.x - p2.x;
            double vy1 = p1.y - p2.y;
            double vx2 = p3.x - p2.x;
            double vy2 = p3.y - p2.y;
            double dot = vx1 * vx2 + vy1 * vy2;
            double cross = vx1 * vy2 - vy1 * vx2;
            // A corner angle of 100 folds to 80; the deviation is capped at 15, so 80 scores 1 -
            // 10/15 = 0.33 and anything 15 or more off scores 0. The worst corner sets angleScore.
            double deg = Math.toDegrees(Math.atan2(Math.abs(cross), dot));
            if (deg > 90) deg = 180 - deg;
            double dev = Math.abs(deg - 90);
            if (dev > 15) dev = 15;
            double devScore = Math.max(0, 1.0 - dev / 15.0);
            angleScore = Math.min(angleScore, devScore);
        }

        // 居中
        double cx = 0, cy = 0;
        for (org.opencv.core.Point p : pts) {
            cx += p.x;
            cy += p.y;
        }
        cx /= 4;
        cy /= 4;
        org.opencv.core.Point sc = new org.opencv.core.Point(smallW / 2.0, smallH / 2.0);
        double dist = Math.hypot(cx - sc.x, cy - sc.y);
        double maxDist = Math.hypot(smallW / 2.0, smallH / 2.0);
        // The distance of the vertex mean from the image centre is divided by the half-diagonal,
        // giving 1 when centred and 0 at an image corner.
        double centerScore = Math.max(0, 1.0 - dist / maxDist);

        // 纵横比
        double ww = Math.max(1, rot.size.width);
        double hh = Math.max(1, rot.size.height);
        double ratio2 = Math.max(ww / hh, hh / ww); // 宽高比/高宽比
        // Ratio 1 scores 1, ratio 1.5 scores 0.75, and the score reaches 0 at ratio 3.
        double aspectScore = Math.max(0, 1.0 - (ratio2 - 1.0) / 2.0); // 比值越接近1越好

        double score = 0.0;
        score += areaRatio * 0.4;
        score += rectFill * 0.1;
        score += angleScore * 0.4;
        score += centerScore * 0.05;
        score += aspectScore * 0.05;

        // 边距约束（小图 5%）
        double marginX = smallW * 0.05;
        double marginY = smallH * 0.05;
        // Each corner within 5% of any image edge costs 0.1, where 5% is e.g. 25.6 px horizontally
        // on a 512-wide image.
        int outCount = 0;
        for (org.opencv.core.Point p : pts) {
            if (p.x < marginX || p.x > smallW * 0.95 || p.y < marginY || p.y > smallH * 0.95)
                outCount++;
        }

        // Ratios over 1.5 scale the score down linearly to a floor of 0.5: ratio 2.25 gives over =
        // 0.5 and a factor of 0.5. Scaling comes before the margin penalty, and the final value is
        // clamped at 0.
        if (ratio2 > 1.5) {
            double over = (ratio2 - 1.5) / 1.5; // >1.5 才惩罚
            double shrink = Math.max(0.5, 1.0 - over); // 最低压到 0.5
            score *= shrink;
        }
        score -= outCount * 0.1;
        return Math.max(0, score);
    }

    /**
     * 使用已选定的最终四边形（原图坐标系）做帧间稳定：
     * 维护静态 sLastStableQuad + 连续计数，根据稳定度决定平滑权重。
     */
    public static List<android.graphics.Point> stabilizeQuad(List<android.graphics.Point> finalQuad,
                                                             int originalW,
                                                             int originalH) {
        // 阈值像素偏移随图像对角线 2% 变化，最少 8 像素
        double diag = Math.hypot(originalW, originalH);
        // The mean per-corner movement allowed for a stable frame is 2% of the diagonal with an 8
        // px floor: 2000x1500 gives 50 px, and 300x200 gives 8 px where 2% would be 7.2.
        double stabilityThreshold = Math.max(8.0, diag * 0.02);
        if (finalQuad != null && finalQuad .size() == 4) {
            // 统一排序（按 TL,TR,BR,BL）
            List<android.graphics.Point> curQuad = orderTLTRBRBL(finalQuad);
            // Any hit ends a miss streak.
            sMissCount = 0;
            // The first hit, or the first after a reset, is adopted as it is; the list returned is
            // the stored window itself.
            if (sLastStableQuad  == null || sLastStableQuad .size() != 4) {
                // 初始化稳定窗口
                sLastStableQuad  = new ArrayList<>(curQuad);
                sStableCount = 1;
                return sLastStableQuad ;
            }
            // The stored window is reordered so that corner i is compared with corner i of
            // curQuad.
            sLastStableQuad = orderTLTRBRBL(sLastStableQuad);
            // 计算与上一稳定四边形总平均欧氏偏差
            double totalDist = 0.0;
            for (int i = 0; i < 4; i++) {
                android.graphics.Point lp = sLastStableQuad .get(i);
                android.graphics.Point cp = curQuad.get(i);
                totalDist += Math.hypot(cp.x - lp.x, cp.y - lp.y);
            }
            // Mean displacement over the four corner pairs.
            double avgDist = totalDist / 4.0;//偏移均值
            boolean stable = avgDist <= stabilityThreshold;
            if (stable) {
                // Stable frames raise the count to at most 10, and unstable ones lower it to no
                // less than 1.
                sStableCount = Math.min(10, sStableCount + 1);//稳定性连续次数
            } else {
                sStableCount = Math.max(1, sStableCount - 1);
            }

            // 根据稳定度调整上一帧权重：稳定多则更快跟随
            double lerp = 0.0;
            // lerp is the weight on the previous window: 0.6 after three or more stable frames,
            // 0.75 for a stable frame with fewer, and 0.85 when the jump exceeds the threshold, so
            // large jumps move the window least.
            if (stable) {
                if (sStableCount >= 3) {
                    lerp = 0.6; // 已经很稳定，快速跟随
                } else {
                    lerp = 0.75; // 一般稳定
                }
            } else {
                lerp = 0.85; // 方框跳动大，保留更多上一稳定窗口的结果
            }

            // 渐进更新
            List<android.graphics.Point> refined = new ArrayList<>(4);
            for (int i = 0; i < 4; i++) {
                android.graphics.Point sp = sLastStableQuad.get(i);
                android.graphics.Point cp = curQuad.get(i);
                // Each coordinate is blended and rounded: previous x=100 and current x=200 with
                // lerp 0.6 give 100*0.6 + 200*0.4 = 140, so repeated frames approach the new
                // position geometrically.
                int nx = (int) Math.round(sp.x * lerp + cp.x * (1.0 - lerp));
                int ny = (int) Math.round(sp.y * lerp + cp.y * (1.0 - lerp));
                refined.add(new android.graphics.Point(nx, ny));
            }
            // The blended result, not the raw detection, becomes the reference for the next call.
            sLastStableQuad  = refined;//"最终可视四边形点"
            return refined;
        } else {
            // 未找到四边形：计数并决定是否维持上一稳定窗口。
            sMissCount++;
            // For up to five consecutive misses the last window is returned unchanged. The sixth
            // miss clears the window and the stable count, and from then on misses return null
            // until a detection arrives.
            if (sLastStableQuad  != null && sMissCount <= 5) {//连续5帧找不到矩形则认为丢失
                return sLastStableQuad ;
            } else if (sMissCount > 5) {
                // 连续丢失后清空稳定窗口，重新开始跟踪
                sLastStableQuad = null;
                sStableCount = 0;
            }
        }
        return null;
    }
    /**
     * 生成所有可能的组合。
     *
     * @param elements 所有可用的元素。
     * @param k        每个组合的元素个数。
     * @param start    起始索引。
     * @param current  当前组合。
     * @param out      最终所有组合列表。
     */
    private static void generateCombinations(List<Integer> elements, int k, int start, int[] current, List<int[]> out) {
        // Fills current from the left, slot length-k, so current needs at least k slots; it holds
        // element values, not indices, and is reused across branches, hence the clone. Elements
        // [a,b,c] with k=2 and a two-slot current emit [a,b], [a,c], [b,c].
        if (k == 0) {
            out.add(current.clone());
            return;
        }
        // The upper bound leaves room for the k-1 later picks, so the loop does not run when fewer
        // than k elements remain.
        for (int i = start; i <= elements.size() - k; i++) {
            current[current.length - k] = elements.get(i);
            generateCombinations(elements, k - 1, i + 1, current, out);
        }
    }
    /**
     * 计算两条极坐标直线的交点 (rho=x cosθ + y sinθ)
     * 由 rho1 = x cosθ1 + y sinθ1
     *     rho2 = x cosθ2 + y sinθ2
     * 解得 x,y。若平行或近平行返回 null。
     */
    private static org.opencv.core.Point intersectRhoTheta(double[] r1, double[] r2) {
        double rho1 = r1[0], th1 = r1[1];
        double rho2 = r2[0], th2 = r2[1];
        double cos1 = Math.cos(th1), sin1 = Math.sin(th1);
        double cos2 = Math.cos(th2), sin2 = Math.sin(th2);
        // det equals sin(th2 - th1), so it measures the angle between the lines; below 1e-3 means
        // they are less than about 0.06 degrees apart.
        double det = cos1 * sin2 - sin1 * cos2; // 0 表示平行
        if (Math.abs(det) < 1e-3) return null;  // 近平行
        // By Cramer's rule, x = 10 (rho 10, theta 0) and y = 20 (rho 20, theta pi/2) give det = 1,
        // x = 10 and y = 20.
        double x = (rho1 * sin2 - rho2 * sin1) / det;
        double y = (-rho1 * cos2 + rho2 * cos1) / det;
        if (Double.isNaN(x) || Double.isNaN(y) || Double.isInfinite(x) || Double.isInfinite(y)) return null;
        return new org.opencv.core.Point(x, y);
    }

    /**
     * 判断四边形是否接近直角：
     * 1. 四个点中至少 3 个内角接近 90°（容差 ±12°）
     */
    private static boolean isRightAngled(MatOfPoint quad) {
        // The angle is measured at pts[i+1] between its stored neighbours, so the result depends
        // on the points running in sequence around the polygon. Three near-right corners out of
        // four are enough, which tolerates one distorted corner.
        org.opencv.core.Point[] pts = quad.toArray();
        if (pts.length != 4) return false;

        int rightCount = 0;
        for (int i = 0; i < 4; i++) {
            org.opencv.core.Point p1 = pts[i];
            org.opencv.core.Point p2 = pts[(i + 1) % 4]; // 中心点
            org.opencv.core.Point p3 = pts[(i + 2) % 4];

            // 两个向量
            double vx1 = p1.x - p2.x;
            double vy1 = p1.y - p2.y;
            double vx2 = p3.x - p2.x;
            double vy2 = p3.y - p2.y;

            // 夹角
            double dot = vx1 * vx2 + vy1 * vy2;
            double cross = vx1 * vy2 - vy1 * vx2;
            double angle = Math.toDegrees(Math.atan2(Math.abs(cross), dot));
            if (angle > 90) angle = 180 - angle; // 转到 0~90 范围

            // Counts any angle from 78 to 102 degrees.
            if (Math.abs(angle - 90) <= 12) { // 接近直角
                rightCount++;
            }
        }

        // 至少 3 个点接近直角就算合理
        return rightCount >= 3;
    }

    /**
     * 判断四边形是否可接受：
     * - 必须是凸四边形且面积不为 0
     * - 对边角相等、相邻角互补但四角不接近 90°（误差容忍 3°）的平行四边形视为不合理
     */
    private static boolean isTrapezoidOrRect(MatOfPoint quad) {
        if (quad == null) return false;

        // 转成 MatOfPoint（用于 isContourConvex）
        org.opencv.core.Point[] pts = quad.toArray();
        if (pts.length != 4) return false;

        MatOfPoint pts2 = new MatOfPoint(pts);
        // Convexity and a non-zero area are required before the angles are checked; a degenerate
        // quad with area under 0.01 is refused.
        boolean convex = Imgproc.isContourConvex(pts2);
        pts2.release();
        if (!convex) return false;
        // 面积为0
        pts2 = new MatOfPoint(pts);
        double area = Math.abs(Imgproc.contourArea(pts2));
        pts2.release();
        if (area < 0.01) return false;
        // 计算四个内角
        double[] angles = new double[4];
        for (int i = 0; i < 4; i++) {
            org.opencv.core.Point p1 = pts[(i + 3) % 4];
            org.opencv.core.Point p2 = pts[i];
            org.opencv.core.Point p3 = pts[(i + 1) % 4];

            double vx1 = p1.x - p2.x;
            double vy1 = p1.y - p2.y;
            double vx2 = p3.x - p2.x;
            double vy2 = p3.y - p2.y;

            double dot = vx1 * vx2 + vy1 * vy2;
            double cross = vx1 * vy2 - vy1 * vx2;
            // Angle at pts[i] between its two neighbours, in [0, 180]; for a convex quad these are
            // the interior angles.
            double ang = Math.toDegrees(Math.atan2(Math.abs(cross), dot));
            angles[i] = ang;
        }

        double tolDeg = 3.0; // 允许 ±3 度误差

        // 对边角度
        boolean oppEqual =
                Math.abs(angles[0] - angles[2]) <= tolDeg &&
                        Math.abs(angles[1] - angles[3]) <= tolDeg;

        // 相邻角之和为 180°
        boolean sumGood =
                Math.abs((angles[0] + angles[1]) - 180) <= tolDeg &&
                        Math.abs((angles[1] + angles[2]) - 180) <= tolDeg &&
                        Math.abs((angles[2] + angles[3]) - 180) <= tolDeg &&
                        Math.abs((angles[3] + angles[0]) - 180) <= tolDeg;

        // 接近矩形：四角均 ~90°
        boolean nearRect =
                Math.abs(angles[0] - 90) <= tolDeg &&
                        Math.abs(angles[1] - 90) <= tolDeg &&
                        Math.abs(angles[2] - 90) <= tolDeg &&
                        Math.abs(angles[3] - 90) <= tolDeg;

        // 非矩形的平行四边形
        boolean isParallelogram = oppEqual && !nearRect && sumGood;
        // Only parallelograms that are not rectangles are refused. A 60/120/60/120 rhombus meets
        // both the opposite and adjacent tests and fails, a rectangle passes through nearRect, and
        // a trapezoid such as 80/100/110/70 has unequal opposite angles and passes.
        return !isParallelogram;
    }
    // 候选超过 5 条时合并相似的竖线
    private static List<double[]> mergeSimilarVerticalLines(List<double[]> lines, int smallW, int smallH) {
        // Returns the input unchanged when it holds five or fewer lines.
        final int N = 5;
        if (lines == null) return null;
        if (lines.size() <= N) return lines;

        // 允许的倾角差异
        double thetaTol = Math.toRadians(6.0);
        // 在中线 y 上比较边界位置
        double yMid = smallH / 2.0;

        List<Item> items = new ArrayList<>(lines.size());
        for (double[] r : lines) {
            if (r == null || r.length < 2) continue;
            double rho = r[0], th = r[1];
            double len = (r.length >= 3) ? r[2] : 0.0;
            // theta 规范到 (-π/2, π/2]
            double[] std = canonicalizeRhoTheta(rho, th);
            // Nearly vertical lines sit at both ends of [0, pi); moving theta above pi/2 to
            // negative values (178 degrees becomes -2 with rho negated) places them side by side,
            // so averaging 179 and 1 degrees gives 0 rather than 90.
            rho = std[0]; th = std[1];
            double sin = Math.sin(th); double cos = Math.cos(th);
            // The x where the line crosses the horizontal centre line; cos is non-negative in the
            // canonical range, and the floor keeps the division finite.
            double xAtMid = (rho - sin * yMid) / Math.max(1e-6, cos);
            Item item = new Item();
            item.rho = rho;
            item.theta = th;
            item.xAtMid = xAtMid;
            item.len = len;
            items.add(item);
        }
        // Malformed rows were skipped, so the count is checked again.
        if (items.size() <= N) {
            return lines;
        }

        // 排序后合并相邻项
        Collections.sort(items, new MidCrossingComparator());

        // 合并相邻相似项：条件 |Δx|<=10 px 与 |Δθ|<=tol
        List<double[]> merged = new ArrayList<>();
        // A single pass over the sorted items: an item joins the running cluster if it lies within
        // 10 px of the cluster's mean crossing and within 6 degrees of its mean angle; otherwise
        // the cluster is emitted as its averages and a new one starts. Only neighbours in sort
        // order merge, so crossings 100, 104, 130 with equal angles give clusters at 102 and 130.
        double accRho=0, accTh =0, accX=0; int cnt=0; double lenSum=0;
        for (Item it : items) {
            if (cnt==0) {
                // 初始化累积簇
                accRho = it.rho; accTh = it.theta; accX = it.xAtMid; lenSum = it.len; cnt=1;
            } else {
                double xAvg = accX / cnt;
                double thAvg = accTh / cnt;
                double dx = Math.abs(it.xAtMid - xAvg);
                double dth = Math.abs(it.theta - thAvg);
                double maxDx = 10.0; // 像素
                double thTol = thetaTol;
                if (dx <= maxDx && dth <= thTol) {
                    // 合并
                    accRho += it.rho;
                    accTh += it.theta;
                    accX += it.xAtMid;
                    lenSum += it.len;
                    cnt++;
                } else {
                    // 输出当前簇的平均
                    double finalRho = accRho / cnt;
                    double finalTh = accTh / cnt;
                    double finalLen = lenSum / Math.max(1,cnt);
                    // 归一化角度到 [0,π)
                    double[] st = toStandardRhoTheta(finalRho, finalTh);
                    // Averages are mapped back to theta in [0, pi) so that merged rows follow
                    // buildLineGroups' convention; rho and theta are averaged, not refitted.
                    merged.add(new double[]{st[0], st[1], finalLen});
                    // 起新簇
                    accRho = it.rho; accTh = it.theta; accX = it.xAtMid; lenSum = it.len; cnt=1;
                }
            }
        }
        // The last open cluster is flushed after the loop.
        if (cnt>0) {
            double finalRho = accRho / cnt;
            double finalTh = accTh / cnt;
            double finalLen = lenSum / Math.max(1,cnt);
            double[] st = toStandardRhoTheta(finalRho, finalTh);
            merged.add(new double[]{st[0], st[1], finalLen});
        }
        // Merging can still leave more than five lines; buildLineGroups trims the excess
        // afterwards.
        if (merged.size() > 0) {
            return merged;
        }
        return lines; // 安全回退
    }

    // 工具：若 theta<0 则 rho=-rho, theta+=π
    private static double[] toStandardRhoTheta(double rho, double th){
        // Inverse of canonicalizeRhoTheta for theta in (-pi, 0): adding pi and negating rho
        // describes the same line.
        if (th < 0){ th += Math.PI; rho = -rho; }

        return new double[]{rho, th};
    }
    // 工具：若 theta>π/2 则 rho=-rho, theta-=π
    private static double[] canonicalizeRhoTheta(double rho, double th){
        // Describes the same line with theta moved from (pi/2, pi) into (-pi/2, 0): rho 5 at 170
        // degrees becomes -5 at -10 degrees.
        if (th > Math.PI/2){ th = th-Math.PI; rho = -rho; }
        return new double[]{rho, th};
    }
}
