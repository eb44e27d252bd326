/*
 * Four lists of (rho, theta, len) lines filled by QuadFinder.buildLineGroups: rawPoints holds the
 * top edge group, sortedPoints the bottom group, corners the left group and edges the right group.
 */
package com.sydalio.iscan;

import java.util.List;

public final class ImageLists {
    public List<double[]> rawPoints;
    public List<double[]> sortedPoints;
    public List<double[]> corners;
    public List<double[]> edges;
}
