/*
 * Brightness profile figures of one sampled line from PageDetector.scanLineProfile: counts of
 * local peaks and valleys, mean peak minus mean valley, mean peak-to-valley slope, and the slope at
 * about the 60th percentile.
 */
package com.sydalio.iscan;

public final class ScanLineStats {
    public final int peakCount;
    public final int valleyCount;
    public final double contrast;
    public final double meanSlope;
    public final double highSlope;

    public ScanLineStats(int peakCount, int valleyCount, double contrast, double meanSlope, double highSlope) {
        this.peakCount = peakCount;
        this.valleyCount = valleyCount;
        this.contrast = contrast;
        this.meanSlope = meanSlope;
        this.highSlope = highSlope;
    }
}
