/*
 * Flattens a page between its top and bottom curves: each column is shifted so that both curves
 * become straight rows at their mean heights, blending the shift between them with RowBlender.
 * A null bottom curve counts as the last row.
 */
package com.sydalio.iscan;

import android.graphics.Bitmap;

import java.util.List;
import java.util.stream.IntStream;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public final class PageFlattener {
    public static Bitmap flatten(Bitmap bitmap, List<Point> top, List<Point> bottom) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        float[] topY = perColumn(top, w, 0), bottomY = perColumn(bottom, w, h - 1);
        float topMean = mean(topY), bottomMean = mean(bottomY);
        float[] topOff = new float[w], bottomOff = new float[w];
        for (int x = 0; x < w; x++) {
            topOff[x] = topY[x] - topMean;
            bottomOff[x] = bottomY[x] - bottomMean;
        }
        float[] mapX = new float[w * h], mapY = new float[w * h];
        IntStream.range(0, h).parallel().forEach(new RowBlender(w, mapX, topMean, topOff,
                Math.max(bottomMean, topMean + 1), bottomOff, mapY));
        Mat src = new Mat(), dst = new Mat();
        Utils.bitmapToMat(bitmap, src);
        Mat mx = new Mat(h, w, CvType.CV_32FC1), my = new Mat(h, w, CvType.CV_32FC1);
        mx.put(0, 0, mapX);
        my.put(0, 0, mapY);
        Imgproc.remap(src, dst, mx, my, Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT,
                new Scalar(255, 255, 255, 255));
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(dst, out);
        src.release(); dst.release(); mx.release(); my.release();
        return out;
    }

    /** One height per column, linear between the curve's points; flat at fallback without points. */
    private static float[] perColumn(List<Point> curve, int w, float fallback) {
        float[] ys = new float[w];
        java.util.Arrays.fill(ys, fallback);
        if (curve == null || curve.isEmpty()) return ys;
        Point[] pts = curve.toArray(new Point[0]);
        java.util.Arrays.sort(pts, (a, b) -> Double.compare(a.x, b.x));
        int j = 0;
        for (int x = 0; x < w; x++) {
            while (j < pts.length - 1 && pts[j + 1].x <= x) j++;
            Point a = pts[j], b = pts[Math.min(j + 1, pts.length - 1)];
            if (x <= a.x || b.x == a.x) ys[x] = (float) a.y;
            else ys[x] = (float) (a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x));
        }
        return ys;
    }

    private static float mean(float[] v) {
        double s = 0;
        for (float f : v) s += f;
        return (float) (s / v.length);
    }
}
