/*
 * Mutable holder for QuadFinder's best candidate: the quad contour and its value. Despite the name,
 * QuadFinder stores scoreQuad's score in area, so a larger value is a better candidate; a null
 * contour with 0 means nothing was found.
 */
package com.sydalio.iscan;

import org.opencv.core.MatOfPoint;

public final class ContourArea {
    public MatOfPoint contour;
    public double area;

    public ContourArea(MatOfPoint contour, double area) {
        this.contour = contour;
        this.area = area;
    }
}
