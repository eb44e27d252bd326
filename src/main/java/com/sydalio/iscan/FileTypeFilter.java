/*
 * Accepts files by a mode fixed at construction: 0 defers to PdfListActivity.isPdfFile, 1 accepts
 * names ending in .cache, and any other value accepts names ending in .wav, matched
 * case-sensitively.
 */
package com.sydalio.iscan;

import java.io.File;
import java.io.FilenameFilter;

public final class FileTypeFilter implements FilenameFilter {
    public final int type;
    public FileTypeFilter(int type) {
        this.type = type;
    }
    @Override
    public boolean accept(File dir, String filename) {
        switch(type) {
            case 0:
                return PdfListActivity.isPdfFile(dir, filename);
            case 1:
                return filename.endsWith(".cache");
            default:
                return filename.endsWith(".wav");
        }
    }
}
