/*
 * Four lists of (rho, theta, len) lines filled by QuadFinder.buildLineGroups: the top, bottom, left
 * and right edge groups.
 */
package com.sydalio.iscan;

import java.util.List;

public final class LineGroups {
    public List<double[]> top;
    public List<double[]> bottom;
    public List<double[]> left;
    public List<double[]> right;
}
