/*
 * Orders (rho, theta, len) lines by where they cross a centre line of the image, outermost first,
 * so QuadFinder.buildLineGroups keeps the lines nearest each image side. Modes 0 (top) and 1
 * (bottom) take y on the vertical line x = center; modes 2 (left) and 3 (right) take x on the
 * horizontal line y = center. Top and left sort by ascending crossing, bottom and right by
 * descending crossing.
 */
package com.sydalio.iscan;

import java.util.Comparator;

public final class LineIntersectComparator implements Comparator<double[]> {
    public final double center;
    public final int mode;

    public LineIntersectComparator(double center, int mode) {
        this.center = center;
        this.mode = mode;
    }

    /**
     * Crossing coordinate of the line rho = x cos(theta) + y sin(theta) with the centre line.
     */
    private double crossing(double[] r) {
        double s = Math.sin(r[1]), c = Math.cos(r[1]);
        if (mode < 2) return (r[0] - center * c) / (Math.abs(s) < 1e-6 ? 1e-6 : s);
        return (r[0] - center * s) / (Math.abs(c) < 1e-6 ? 1e-6 : c);
    }

    @Override
    public int compare(double[] a, double[] b) {
        int cmp = Double.compare(crossing(a), crossing(b));
        return (mode == 1 || mode == 3) ? -cmp : cmp;
    }
}
