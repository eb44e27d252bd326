/*
 * One near-vertical line in QuadFinder.mergeSimilarVerticalLines: canonical rho and theta, the x
 * where it crosses the horizontal centre line, and its segment length.
 */
package com.sydalio.iscan;

public final class Item {
    public double rho;
    public double theta;
    public double xAtMid;
    public double len;
}
