/*
 * One row of the PDF list: its 1-based display index, file name, page count, the file itself and
 * whether it is a favourite. The index and favourite flag change in place as the list is
 * renumbered or the star is toggled.
 */
package com.sydalio.iscan;

import java.io.File;

public class PdfItem {
    public int index;
    public final String name;
    public final int pageCount;
    public final File file;
    public boolean favorite;

    public PdfItem(int index, String name, int pageCount, File file, boolean favorite) {
        this.index = index;
        this.name = name;
        this.pageCount = pageCount;
        this.file = file;
        this.favorite = favorite;
    }
}
