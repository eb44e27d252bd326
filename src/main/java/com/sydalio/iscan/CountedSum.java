/*
 * Running count and total of a group of samples; the mean is total / count. ImageProcessActivity
 * also uses it as a plain pair of a colour (count) and its brightness (total).
 */
package com.sydalio.iscan;

public final class CountedSum {
    public int count;
    public double total;
}
