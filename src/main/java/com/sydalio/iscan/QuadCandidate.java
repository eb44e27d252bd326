/*
 * Mutable holder for QuadFinder's best candidate: the quad contour and its scoreQuad score, so a
 * larger score is a better candidate; a null contour with 0 means nothing was found.
 */
package com.sydalio.iscan;

import org.opencv.core.MatOfPoint;

public final class QuadCandidate {
    public MatOfPoint contour;
    public double score;

    public QuadCandidate(MatOfPoint contour, double score) {
        this.contour = contour;
        this.score = score;
    }
}
