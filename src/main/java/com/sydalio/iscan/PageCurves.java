/*
 * Top and bottom page curves of a bitmap for straightening, as OpenCV point lists read from the
 * borders that PageBorderDetector finds; null when that border is not found.
 */
package com.sydalio.iscan;

import android.graphics.Bitmap;

import java.util.List;

import org.opencv.core.Point;

public final class PageCurves {
    public static List<Point> topCurve(Bitmap bitmap) {
        return border(bitmap, true);
    }

    public static List<Point> bottomCurve(Bitmap bitmap) {
        return border(bitmap, false);
    }

    @SuppressWarnings("unchecked")
    private static List<Point> border(Bitmap bitmap, boolean top) {
        ObjectSlots slots = PageBorderDetector.detectPageBorders(bitmap, false);
        if (slots == null) return null;
        List<Point> points = (List<Point>) (top ? slots.first : slots.second);
        return points == null || points.isEmpty() ? null : points;
    }
}
