/*
 * A count together with a measured value; measureTextLines returns the number of text lines as
 * index and their mean height as value.
 */
package com.sydalio.iscan;

public class IndexedValue {
    public final int index;
    public final double value;

    public IndexedValue(int index, double value) {
        this.index = index;
        this.value = value;
    }
}
