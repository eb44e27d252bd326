/*
 * The listener PdfCreatorActivity hands to both image adapters. It only carries the activity:
 * the adapters cast it back to reach PdfCreatorActivity for edit, delete and preview.
 */
package com.sydalio.iscan;

public final class ImageActionListener implements PdfSelectionMarker {
    public final PdfCreatorActivity activity;

    public ImageActionListener(PdfCreatorActivity activity) {
        this.activity = activity;
    }
}
