/*
 * The double-tap callback PdfCreatorActivity sets on its zoomed preview; DoubleTapListener reads
 * the activity back from it and passes the event to PdfCreatorActivity.onPreviewTouch.
 */
package com.sydalio.iscan;

public final class PreviewDoubleTapCallback implements DoubleTapCallback {
    public final PdfCreatorActivity activity;

    public PreviewDoubleTapCallback(PdfCreatorActivity activity) {
        this.activity = activity;
    }
}
