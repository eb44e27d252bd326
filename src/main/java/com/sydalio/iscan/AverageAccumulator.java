/*
 * One text line followed across the slices of measureTextLines: the bands matched to it and the
 * running sum of their heights, whose mean average() gives the line's height.
 */
package com.sydalio.iscan;

import java.util.ArrayList;

import org.opencv.core.Rect;

public class AverageAccumulator {
    public ArrayList<Rect> values = new ArrayList<>();
    public double sum;

    public double average() {
        return sum / values.size();
    }
}
