/*
 * Orders Items by the x where they cross the horizontal centre line, so neighbouring lines end up
 * side by side. QuadFinder.mergeSimilarVerticalLines is its one caller.
 */
package com.sydalio.iscan;

import java.util.Comparator;

public final class MidCrossingComparator implements Comparator<Item> {
    @Override
    public int compare(Item a, Item b) {
        return Double.compare(a.xAtMid, b.xAtMid);
    }
}
