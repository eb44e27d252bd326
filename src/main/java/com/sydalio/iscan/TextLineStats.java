/*
 * What measureTextLines finds: the number of text lines and their mean height.
 */
package com.sydalio.iscan;

public class TextLineStats {
    public final int count;
    public final double meanHeight;

    public TextLineStats(int count, double meanHeight) {
        this.count = count;
        this.meanHeight = meanHeight;
    }
}
