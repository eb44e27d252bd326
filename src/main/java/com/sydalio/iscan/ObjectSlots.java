/*
 * Seven untyped slots filled by PageBorderDetector.detectPageBorders: first top, second bottom,
 * third left, fourth right, fifth top0 and sixth veryBottom point lists, and seventh the four
 * corner Points. getBorderPoints reads them by name.
 */
package com.sydalio.iscan;

public final class ObjectSlots {
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;
    public Object fifth;
    public Object sixth;
    public Object seventh;
}
